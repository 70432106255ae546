/*
 * Shows the app's main screen: a bottom tab bar built from a menu fetched over HTTP, where each
 * menu entry becomes one tab view and one WebViewFragment in a non-swiping pager. onCreate
 * registers a broadcast receiver, reads any push entity from the launching intent and requests the
 * menu. A non-empty reply replaces menuItems, selects the first tab and builds the tabs.
 * menuItems, tabViews and fragments are parallel lists indexed by tab position, and each tab
 * view's id is its index. Two Handlers route work back to the UI: messageHandler opens push URLs
 * in the current page, and uiHandler carries requests to show the bars, pick a file or scan; file
 * and camera results come back through onActivityResult into uploadMessage.
 */
package com.valnoto.zhuhaigov.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.base.util.StringHelper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.adapter.FragmentListPagerAdapter;
import com.valnoto.zhuhaigov.config.AppConfig;
import com.valnoto.zhuhaigov.fragment.BaseWebViewFragment;
import com.valnoto.zhuhaigov.fragment.WebViewFragment;
import com.valnoto.zhuhaigov.model.MenuItemModel;
import com.valnoto.zhuhaigov.model.MessageEntity;
import com.valnoto.zhuhaigov.model.OpenFileChooserModel;
import com.valnoto.zhuhaigov.model.TitleBarModel;
import com.valnoto.zhuhaigov.update.BitmapUtilsFactory;
import com.valnoto.zhuhaigov.update.UpdateChecker;
import com.valnoto.zhuhaigov.update.text.TextHelper;
import com.valnoto.zhuhaigov.view.NoScrollViewPager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Reset to false when messageHandler handles message 0.
	 */
	static boolean requestInFlight = false;
	/**
	 * Request codes tell the results apart in onActivityResult; SCAN_REQUEST_CODE is also the
	 * message code that makes uiHandler launch the scanner.
	 */
	public static int SCAN_REQUEST_CODE = 1000;
	public static int REQUEST_CODE_RESERVED = 1001;
	private static int FILE_CHOOSER_REQUEST_CODE = 1002;
	private static int CAMERA_REQUEST_CODE = 1003;

	/**
	 * True between onResume and onPause; static so other classes can read it without a reference
	 * to this activity.
	 */
	public static boolean isResumed = false;
	/**
	 * Holds the tab views; it and bottomContainBack are hidden while the soft keyboard is up and
	 * shown again through uiHandler message 0.
	 */
	LinearLayout bottomContain;
	LinearLayout bottomContainBack;
	private LinearLayout netErrorLayout;
	private RelativeLayout contentLayout;

	NoScrollViewPager contentPager;

	private Button reloadButton;
	
	/**
	 * Pending callback for a page's file request, set by uiHandler message 1. The picker cancel,
	 * file result and camera result paths each hand it a Uri or null and then clear it.
	 */
	ValueCallback uploadMessage;

	private FragmentListPagerAdapter pagerAdapter;

	private LayoutInflater inflater;

	BitmapUtils bitmapUtils;
	/**
	 * Display configs for the selected and normal icon of each of the four fixed tab positions,
	 * rebuilt each time bindTabView runs with status 0.
	 */
	private BitmapDisplayConfig homeSelectedConfig;
	private BitmapDisplayConfig homeNormalConfig;
	private BitmapDisplayConfig wybsSelectedConfig;
	private BitmapDisplayConfig wybsNormalConfig;
	private BitmapDisplayConfig bmfwSelectedConfig;
	private BitmapDisplayConfig bmfwNormalConfig;
	private BitmapDisplayConfig meSelectedConfig;
	private BitmapDisplayConfig meNormalConfig;
	Context activityContext;
	
	/**
	 * tabViews and fragments line up with menuItems by index, and buildTabs clears and refills
	 * both together.
	 */
	List<View> tabViews = new ArrayList<View>();
	List<Fragment> fragments = new ArrayList<Fragment>();
	private ProgressDialog progressDialog = null;
	public static String GO_OUT_ACTION = "intent.broadcase_goout";
	/**
	 * Replaced on each successful menu load; each item's isSelected decides which of its tab's two
	 * layouts is visible.
	 */
	public ArrayList<TitleBarModel> menuItems = new ArrayList<TitleBarModel>();

	/**
	 * Any value other than 0 or 1 leaves both layouts as they were.
	 */
	private void showContentOrError(int menuResult) {
		// 0: content, 1: network error
		if (menuResult == 0) {
			contentLayout.setVisibility(View.VISIBLE);
			netErrorLayout.setVisibility(View.GONE);
		} else if (menuResult == 1) {
			contentLayout.setVisibility(View.GONE);
			netErrorLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fills one tab from its menu item. Each tab has a top layout (image_s icon, pressed text
	 * colour) and a bottom layout (image icon, normal text colour), and isSelected decides which
	 * one shows. Status 0 also builds the display configs and starts loading the icons, but only
	 * for indexes 0 to 3; other statuses or higher indexes only refresh the text, colours and
	 * visibility.
	 */
	final void bindTabView(View tabView, TitleBarModel tabItem, int status,
			int index) {
		// Created on the first bind only, with its cache cleared once at creation.
		if (bitmapUtils == null) {
			bitmapUtils = BitmapUtilsFactory
					.getBitmapUtils(getApplicationContext());
			bitmapUtils.clearCache();
		}
		TextView topView = (TextView) tabView
				.findViewById(R.id.tv_top_title_bar);
		TextView bottomView = (TextView) tabView
				.findViewById(R.id.tv_bottom_title_bar);
		ImageView topImageView = (ImageView) tabView
				.findViewById(R.id.img_top_title_bar);
		ImageView bottomImageView = (ImageView) tabView
				.findViewById(R.id.img_bottom_title_bar);
		LinearLayout layoutTop = (LinearLayout) tabView.findViewById(R.id.ll_top);
		LinearLayout layoutBottom = (LinearLayout) tabView.findViewById(R.id.ll_bottom);

		// buildTabs passes status 0; tab clicks and selectTabForUrl pass 1, so the icons are not
		// reloaded when the selection changes.
		if (status == 0) {
			if(index==0){
				homeSelectedConfig = new BitmapDisplayConfig();
				homeSelectedConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				homeSelectedConfig.setBitmapMaxSize(BitmapCommonUtils
						.getScreenSize(this));
				homeSelectedConfig.setLoadFailedDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_home_press));
				homeSelectedConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_home_press));
				
				homeNormalConfig = new BitmapDisplayConfig();
				homeNormalConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				homeNormalConfig.setBitmapMaxSize(BitmapCommonUtils
				        .getScreenSize(this));
				homeNormalConfig
				        .setLoadFailedDrawable(getResources().getDrawable(
				                R.drawable.icon_menu_home));
				homeNormalConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_home));
				
				
				// The config is kept as the view's tag so that imageLoadCallBack can retry with
				// the same loading and failure drawables.
				topImageView.setTag(homeSelectedConfig);
				bottomImageView.setTag(homeNormalConfig);
				bitmapUtils.display(topImageView, tabItem.image_s,homeSelectedConfig,
						imageLoadCallBack);
				bitmapUtils.display(bottomImageView, tabItem.image, homeNormalConfig,
						imageLoadCallBack);
			}else if(index==1){
				wybsSelectedConfig = new BitmapDisplayConfig();
				wybsSelectedConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				wybsSelectedConfig.setBitmapMaxSize(BitmapCommonUtils
						.getScreenSize(this));
				wybsSelectedConfig.setLoadFailedDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_wybs_press));
				wybsSelectedConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_wybs_press));
				
				wybsNormalConfig = new BitmapDisplayConfig();
				wybsNormalConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				wybsNormalConfig.setBitmapMaxSize(BitmapCommonUtils
						.getScreenSize(this));
				wybsNormalConfig.setLoadFailedDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_wybs));
				wybsNormalConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_wybs));
				
				topImageView.setTag(wybsSelectedConfig);
				bottomImageView.setTag(wybsNormalConfig);
				bitmapUtils.display(topImageView, tabItem.image_s, wybsSelectedConfig,
						imageLoadCallBack);
				bitmapUtils.display(bottomImageView, tabItem.image, wybsNormalConfig,
						imageLoadCallBack);
			}else if(index==2){
				bmfwSelectedConfig = new BitmapDisplayConfig();
				bmfwSelectedConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				bmfwSelectedConfig.setBitmapMaxSize(BitmapCommonUtils
						.getScreenSize(this));
				bmfwSelectedConfig.setLoadFailedDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_bmfw_press));
				bmfwSelectedConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_bmfw_press));
				
				bmfwNormalConfig = new BitmapDisplayConfig();
				bmfwNormalConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				bmfwNormalConfig.setBitmapMaxSize(BitmapCommonUtils
						.getScreenSize(this));
				bmfwNormalConfig.setLoadFailedDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_bmfw));
				bmfwNormalConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_bmfw));
				
				topImageView.setTag(bmfwSelectedConfig);
				bottomImageView.setTag(bmfwNormalConfig);
				bitmapUtils.display(topImageView, tabItem.image_s, bmfwSelectedConfig,
						imageLoadCallBack);
				bitmapUtils.display(bottomImageView, tabItem.image, bmfwNormalConfig,
						imageLoadCallBack);
			}else if(index==3){
				meSelectedConfig = new BitmapDisplayConfig();
				meSelectedConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				meSelectedConfig.setBitmapMaxSize(BitmapCommonUtils
						.getScreenSize(this));
				meSelectedConfig.setLoadFailedDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_me_press));
				meSelectedConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_me_press));
				
				meNormalConfig = new BitmapDisplayConfig();
				meNormalConfig.setBitmapConfig(Bitmap.Config.RGB_565);
				meNormalConfig.setBitmapMaxSize(BitmapCommonUtils
						.getScreenSize(this));
				meNormalConfig.setLoadFailedDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_me));
				meNormalConfig.setLoadingDrawable(getResources().getDrawable(
						R.drawable.icon_menu_me));
				
				topImageView.setTag(meSelectedConfig);
				bottomImageView.setTag(meNormalConfig);
				bitmapUtils.display(topImageView, tabItem.image_s, meSelectedConfig,
						imageLoadCallBack);
				bitmapUtils.display(bottomImageView, tabItem.image, meNormalConfig,
						imageLoadCallBack);
			}
			
		}

		// The name and colours are set on both layouts on every call, so either layout can be
		// shown without rebinding.
		topView.setText(tabItem.name);
		bottomView.setText(tabItem.name);
		topView.setTextColor(getResources().getColor(
				R.color.menu_text_press));
		bottomView.setTextColor(getResources().getColor(
				R.color.menu_text));

		// Only one of the two layouts is ever visible, giving the selected or the normal look.
		if (tabItem.isSelected) {
			layoutTop.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
		} else {
			layoutTop.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.VISIBLE);
		}
	}
	BitmapLoadCallBack<ImageView> imageLoadCallBack = new DefaultBitmapLoadCallBack<ImageView>() {
		@Override
		public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
		    super.onLoadFailed(container, uri, drawable);
			
		    // retry once with the config stored on the view
		    BitmapDisplayConfig config = (BitmapDisplayConfig) container.getTag();
		    if (config != null) {
		        // Clearing the tag before displaying again limits the retry: a second failure
		        // reads a null tag and stops, so each view retries at most once.
		        container.setTag(null);
		        bitmapUtils.display(container, uri, config, MainActivity.this.imageLoadCallBack);
		    }
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Shows the content layout first; loadMenu's callbacks switch back to the error layout if
		// the fetch or the parse fails.
		case R.id.btn_reload:
			showContentOrError(0);
			loadMenu();
			break;
		}
	}
	/**
	 * Handles three actions. GO_OUT_ACTION does nothing. AppConfig.BROADCAST_ACTION posts message
	 * 1, which messageHandler ignores. A push message whose JSON extras hold msg_url posts message
	 * 4 carrying that URL.
	 */
	private BroadcastReceiver pushReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (GO_OUT_ACTION.equals(action)) {
			      return;
			}else if (AppConfig.BROADCAST_ACTION.equals(action)) {
				messageHandler.sendEmptyMessage(1);
				return;
			}else if ("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				String extras = intent.getStringExtra("extras");
				StringBuilder showMsg = new StringBuilder();
				
				showMsg.append("message : " + intent.getStringExtra("message")
				                + "\n");
				// Without extras there is no URL to open, so only the text is assembled.
				if (!TextHelper.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
					JSONObject json = null;
					try {
						// Malformed JSON throws and is swallowed by the empty catch, so a bad push
						// is ignored.
						json = new JSONObject(extras);
						if (json != null && json.has("msg_url")) {
							String urlString = json.getString("msg_url");
							
							android.os.Message m = new android.os.Message();
							m.what = 4;
							Bundle data = new Bundle();
							data.putString("url", urlString);
							m.setData(data);
							// The URL travels in the message's Bundle under the key "url" and is
							// read back by message 4 after 800 ms.
							messageHandler.sendMessageDelayed(m, 800);
							
						}
					} catch (Exception e) {

					}
				}
				
			}
		}
	};
	
	/**
	 * Message 3 opens the URL from the launching intent's push entity; message 4 opens a URL
	 * delivered by broadcast. Both load it into the fragment on the pager's current page.
	 */
	Handler messageHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				requestInFlight = false;
			}else if (msg.what == 1 || msg.what == 2) {
				// no handling for these messages
			}else if (msg.what == 3) {
				if (pushMessage != null && !StringHelper.isEmpty(pushMessage.msg_url)) {
					BaseWebViewFragment fragment=(BaseWebViewFragment) fragments
                                  .get(contentPager.getCurrentItem());
					String messageUrl = pushMessage.msg_url;
					// pushMessage is cleared before loading. Both onResume and the menu success
					// path can post message 3, so the second message finds null and the URL is
					// opened only once.
					pushMessage=null;
					fragment.loadUrlSilently(messageUrl);
				}
			}else if (msg.what == 4) {
				// Message 4 can arrive before the menu has loaded, so an empty fragment list drops
				// it.
				if (fragments.size() > 0) {
					BaseWebViewFragment fragment=(BaseWebViewFragment) fragments
                          .get(contentPager.getCurrentItem());
			        String messageUrl=msg.getData().getString("url", "");
			        fragment.loadUrlSilently(messageUrl);
				}
				
			}
		}
	};
	/**
	 * Cuts the query string off for comparison, e.g. "list.do?page=2" becomes "list.do"; a URL
	 * without "?" comes back unchanged.
	 */
	private String stripQuery(String url) {
		if (url.contains("?")) {
			return url.substring(0, url.indexOf("?"));
		}
		return url;
	}

	MessageEntity pushMessage = null;

	/**
	 * Runs in onCreate before loadMenu, so the menu callback and onResume can see a pending push
	 * URL.
	 */
	private void readPushMessage() {
		Intent intent = getIntent();
		if (intent != null) {
			pushMessage = (MessageEntity) intent.getSerializableExtra("JPush_entity");
		}
	}

	/**
	 * Asynchronous GET of the menu. onStart shows the loading dialog and both outcomes dismiss it.
	 * An empty body, missing or empty data, or any exception while parsing leads to the error
	 * layout.
	 */
	private void loadMenu() {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.GET, "http://app.example/ZHAppWeb/getAppMenu.action", null,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						hideLoading();

						Log.i("wan", result.result);
						if (!"".equals(result.result)) {
							try {
								Gson gson=new Gson();
								MenuItemModel menuItemModel= gson.fromJson(
										result.result, MenuItemModel.class);
								// Any exception thrown while parsing or logging falls to the catch
								// below and shows the error layout.
								Log.i("wan", menuItemModel.ack_code + "\n"
										+ menuItemModel.data.size());
								if (menuItemModel != null
										&& menuItemModel.data != null
										&& menuItemModel.data.size() > 0) {
									menuItems.clear();
									menuItems.addAll(menuItemModel.data);
									showContentOrError(0);
									// initTabSelection must run before buildTabs so that
									// bindTabView already sees the first tab as selected.
									initTabSelection();
									buildTabs();
								} else {
									showContentOrError(1);
								}
							} catch (Exception e) {
								showContentOrError(1);
							}

						} else {
							showContentOrError(1);
						}
						// Once tabs exist, a pending push URL is opened 800 ms later through
						// message 3.
						if (fragments != null && fragments.size() > 0) {
							if (pushMessage != null
									&& !StringHelper.isEmpty(pushMessage.msg_url)) {
								messageHandler
										.sendEmptyMessageDelayed(3, 800);
							}
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						hideLoading();
						showContentOrError(1);
						Log.i("wan", "--result :error");
					}
				});
	}

	/**
	 * Must follow setContentView, since every lookup reads the inflated layout.
	 */
	private void initViews() {
		bottomContain = (LinearLayout) findViewById(R.id.ll_bottom_contain);
		bottomContainBack = (LinearLayout) findViewById(R.id.ll_bottom_contain_back);
		contentPager = (NoScrollViewPager) findViewById(R.id.nsv_content);
		inflater = LayoutInflater.from(this);
		contentLayout = (RelativeLayout) findViewById(R.id.ll_content);
		netErrorLayout = (LinearLayout) findViewById(R.id.ll_net_error);
		reloadButton = (Button) findViewById(R.id.btn_reload);
		reloadButton.setOnClickListener(this);
	}

	/**
	 * Inflates one tab per menu item and sets its view id to its index, which tabClickListener
	 * relies on to map a click to a position. Width 0 with weight 1 splits the bar evenly; four
	 * tabs each get a quarter. Each item's link seeds a WebViewFragment at the same index.
	 */
	final void buildTabs() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		tabViews.clear();
		fragments.clear();
		for (int i = 0; i < menuItems.size(); i++) {

			Log.i("wan", "data  : " + menuItems.get(i).image);
			TitleBarModel data = menuItems.get(i);
			View tabView = inflater.inflate(R.layout.layout_title_bar, null);
			tabView.setId(i);
			tabView.setOnClickListener(tabClickListener);
			bindTabView(tabView, data, 0, i);
			bottomContain.addView(tabView, params);
			tabViews.add(tabView);

			WebViewFragment fragment = WebViewFragment.newInstance(data.link);
			fragments.add(fragment);
		}

		pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(),
				fragments);
		contentPager.setAdapter(pagerAdapter);
		// Keeps up to 10 pages on each side of the current one alive, so switching tabs does not
		// recreate their pages.
		contentPager.setOffscreenPageLimit(10);
		contentPager.setCurrentItem(0, false);

		// An update check starts every time the tabs are built, including after a reload.
		new UpdateChecker(MainActivity.this, 1).checkUpdate();

	}

	/**
	 * Marks only the clicked tab as selected, rebinds every tab with status 1, jumps to that page
	 * without animation, then calls loadUrl with an empty string on its fragment.
	 */
	@SuppressLint("ShowToast")
	private OnClickListener tabClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < menuItems.size(); i++) {
				if (i == v.getId()) {
					menuItems.get(i).isSelected = true;
				} else {
					menuItems.get(i).isSelected = false;
				}
			}
			for (int i = 0; i < tabViews.size(); i++) {
				bindTabView(tabViews.get(i), menuItems.get(i), 1, i);
			}
			contentPager.setCurrentItem(v.getId(), false);
			
			BaseWebViewFragment fragment=(BaseWebViewFragment) fragments
                    .get(contentPager.getCurrentItem());
			
			fragment.loadUrl("");
		}
	};
	/**
	 * Numbers the items from one and selects the first; with three items the ids become "1", "2"
	 * and "3" and only item 0 is selected.
	 */
	final void initTabSelection() {
		for (int i = 0; i < menuItems.size(); i++) {
			TitleBarModel item = menuItems.get(i);
			item.id = (i + 1) + "";
			if (i == 0) {
				item.isSelected = true;
			} else {
				item.isSelected = false;
			}
		}
	}

	/**
	 * Order matters here: the views must exist before the receiver or any handler touches them,
	 * and readPushMessage runs before loadMenu so the menu success path can open the push URL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		activityContext=this;
		initViews();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(GO_OUT_ACTION);
		filter.addAction(AppConfig.BROADCAST_ACTION);
		filter.addAction("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
		// 只接收持有本应用签名权限的发送者(本应用的推送接收器)的广播
		registerReceiver(pushReceiver, filter, getPackageName() + ".permission.JPUSH_MESSAGE", null);
		
		readPushMessage();
		showContentOrError(0);
		loadMenu();
		
		setupKeyboardListener();

	}

	/**
	 * Window in milliseconds within which a second back press exits.
	 */
	private static final int DOUBLE_BACK_DELAY = 2000;
	private long lastBackPressTime;

	/**
	 * Lets fragments post requests to uiHandler for showing the bars, the file picker or the
	 * scanner.
	 */
	public Handler getUiHandler() {
		return uiHandler;
	}
	/**
	 * Message 0 shows the bars again. Message 1 carries an OpenFileChooserModel whose callback is
	 * stored before the picker opens. SCAN_REQUEST_CODE starts ErcodeScanActivity for a result.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				bottomContain.setVisibility(View.VISIBLE);
				bottomContainBack.setVisibility(View.VISIBLE);
			} else if (msg.what == 1) {
				OpenFileChooserModel openFileChooserModel = (OpenFileChooserModel) msg.obj;
				uploadMessage = openFileChooserModel.getUploadMsg();
				String acceptType = openFileChooserModel.getAcceptType();
				showPickerDialog(acceptType);

			}else if (msg.what==SCAN_REQUEST_CODE) {
				Intent intent = new Intent(activityContext,
						ErcodeScanActivity.class);
				startActivityForResult(intent, SCAN_REQUEST_CODE);
			}
		}
	};

	/**
	 * The first press shows a toast and records the time; a press within 2000 ms exits. For
	 * example, presses at 0 ms and 1500 ms finish the activity, while a press at 2500 ms only
	 * shows the toast again.
	 */
	private void exitOnDoubleBack() {
		if (System.currentTimeMillis() - lastBackPressTime > DOUBLE_BACK_DELAY) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT)
					.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	/**
	 * Compares the whole window's height with the activity root's height on every layout pass to
	 * track the soft keyboard.
	 */
	private void setupKeyboardListener() {

		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// a large height difference means the soft keyboard is shown
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// For example, a 1920 px window with a 1200 px root gives 720, above 100,
						// so both bars are hidden at once.
						if (heightDiff > 100) {
							bottomContain.setVisibility(View.GONE);
							bottomContainBack.setVisibility(View.GONE);
						} else if (heightDiff > 10) {
							// A gap between 11 and 100 brings the bars back after 300 ms; a gap of
							// 10 or less changes nothing.
							uiHandler.sendEmptyMessageDelayed(0, 300);
						}
					}
				});
	}

	/**
	 * The current page first gets to step back in its own history; only when it cannot does the
	 * double-press exit apply. Before the menu loads there are no fragments, so back always goes
	 * to the exit check.
	 */
	@Override
	public void onBackPressed() {
		
		if (fragments.size() > 0) {
			if (!((BaseWebViewFragment) fragments.get(contentPager
					.getCurrentItem())).goBackIfPossible()) {
				exitOnDoubleBack();
			}
		} else {
			exitOnDoubleBack();
		}
	}
	/**
	 * Item 0 opens the camera and any other item the file chooser. Cancelling hands null to
	 * uploadMessage so the page's pending request is completed.
	 */
	final void showPickerDialog(final String acceptType){
		String[] items={"拍照","文件上传"};
		AlertDialog dialog=new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					takePicture();
					break;

				default:
					openFileChooser(acceptType);
					break;
				}
			}
		}).create();
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				uploadMessage.onReceiveValue(null);
				uploadMessage=null;
			}
		});
		dialog.show();
		
	}
	final void openFileChooser(String acceptType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		String type = TextUtils.isEmpty(acceptType) ? "*/*" : acceptType;
		intent.setType(type);

		startActivityForResult(
				Intent.createChooser(intent, "上传文件"),
				FILE_CHOOSER_REQUEST_CODE);
	}
	/**
	 * No output Uri is given, so the camera returns only a small bitmap in the "data" extra, which
	 * onActivityResult saves to a file.
	 */
	final void takePicture(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}
	
	/**
	 * Keeps the dialog in progressDialog so that hideLoading can dismiss it; hideLoading needs
	 * showLoading to have run first.
	 */
	final void showLoading() {
		progressDialog = ProgressDialog.show(this, "提示", "正在加载数据...");
	}

	final void hideLoading() {
		progressDialog.dismiss();
	}
	//	跳转自定页面
	public void selectTabForUrl(String url) {
		// Takes the first menu item whose link matches the URL once both query strings are
		// removed; with no match nothing changes. For example, "list.do?page=2" matches the link
		// "list.do", and that tab's page then loads the full URL, query string included.
		TitleBarModel item = null;
		for (int i = 0; i < menuItems.size(); i++) {
			item = menuItems.get(i);
			if (stripQuery(url).equals(stripQuery(item.link))) {
				for (int j = 0; j < menuItems.size(); j++) {
					if (i == j) {
						menuItems.get(j).isSelected = true;
					} else {
						menuItems.get(j).isSelected = false;
					}
				}
				for (int j = 0; j < tabViews.size(); j++) {
					bindTabView(tabViews.get(j), menuItems.get(j), 1, j);
				}
				contentPager.setCurrentItem(i, false);
				
				BaseWebViewFragment fragment=(BaseWebViewFragment) fragments
                        .get(contentPager.getCurrentItem());
				fragment.loadUrl(url);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scan result carries "method", "url" and "data". For "post", the data is posted to the
		// URL, with an empty string when absent; any other method loads the URL.
		if (requestCode == SCAN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				BaseWebViewFragment fragment = (BaseWebViewFragment) fragments
						.get(contentPager.getCurrentItem());
				String method = data.getStringExtra("method");
				if ("post".equals(method)) {
					String postData = data.getStringExtra("data");
					fragment.postUrl(data.getStringExtra("url"),
							TextUtils.isEmpty(postData) ? "" : postData);
				} else {
					fragment.loadUrlSilently(data.getStringExtra("url"));
				}
			}
		} else if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
			// A cancelled pick or an empty result intent sends null, so the page's request still
			// completes.
			Uri result = data == null || resultCode != RESULT_OK ? null : data
					.getData();
			if (this.uploadMessage != null) {
			    this.uploadMessage.onReceiveValue(result);
			    this.uploadMessage = null;
			}
		}else if (requestCode == CAMERA_REQUEST_CODE) {
			// Saves the camera thumbnail as filechoosertmp.png in a tmp folder on external
			// storage, overwriting any earlier copy, and hands back a file Uri. If the result is
			// not OK, storage is not mounted or the save throws, the result stays null.
			Uri result = null;
			 if (resultCode == RESULT_OK
		                && Environment.getExternalStorageState().equals(
		                        Environment.MEDIA_MOUNTED)) {
				 FileOutputStream outfile=null;
				 try {
	                 File externalstoragedir=Environment.getExternalStorageDirectory();
	                 File tmpDir = new File(externalstoragedir, "tmp");
	                 // 判断文件夹是否存在
	                 if (!tmpDir.exists()) {
	                     // 创建文件夹
	                	 tmpDir.mkdirs();
	                 }
	                 // 创建文件
	                 File tempFile = new File(tmpDir, "filechoosertmp.png");
	                 Bitmap bitmap=(Bitmap) data.getExtras().get("data");
	                 //压缩图片
	                 outfile = new FileOutputStream(tempFile);
	                 bitmap.compress(Bitmap.CompressFormat.PNG,
	                         100, outfile);
	                 outfile.close();
	                 result = Uri.fromFile(tempFile);
	                 
				} catch (Exception e) {
					Log.e("MainActivity", String.format("处理TakePicture图片数据出错.%s", e.getMessage()));
				}finally{
					if (outfile!=null) {
						try {
							outfile.close();
						} catch (IOException e) {
							Log.e("MainActivity", String.format("关闭TakePicture图片数据出错.%s", e.getMessage()));
						}
					}
				}
	             
				
			}
			 // The callback gets the file Uri or null and is then cleared for the next request.
			 uploadMessage.onReceiveValue(result);
			 uploadMessage=null;
		}
	}

	@Override
	protected void onPause() {

		isResumed = false;
		super.onPause();		
	}

	@Override
	protected void onResume() {
		// With tabs already built, a pending push URL is opened here; before that, the menu
		// success path opens it instead.
		isResumed = true;
        if (fragments != null && fragments.size() > 0) {
			if (pushMessage != null
					&& !StringHelper.isEmpty(pushMessage.msg_url)) {
				messageHandler
						.sendEmptyMessageDelayed(3, 800);
			}
		}
		super.onResume();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(pushReceiver);
		super.onDestroy();
		
	}

}
