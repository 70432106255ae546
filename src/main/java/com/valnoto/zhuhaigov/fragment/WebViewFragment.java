/*
 * Hosts one web-page tab. It loads a home URL from its arguments, records the last URL it loaded
 * itself in currentUrl, and shows a failure view when loading errors. Navigation requests pass
 * through a WebViewClient that turns query markers into native actions: scanning, update checks,
 * dialing, APK downloads and cookie clearing. Other URLs are loaded normally, and MainActivity is
 * asked to select the matching tab. Page script reaches the device ID, the push registration ID
 * and cookie clearing through the "ncp" bridge, which replies only when the current page shares
 * the home URL's scheme and host. onCreateView must run before the other methods touch the view
 * fields.
 */
package com.valnoto.zhuhaigov.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.activity.DownloadService;
import com.valnoto.zhuhaigov.activity.MainActivity;
import com.valnoto.zhuhaigov.config.AppConfig;
import com.valnoto.zhuhaigov.update.UpdateChecker;
import com.valnoto.zhuhaigov.view.ProgressWebView;

import org.apache.http.util.EncodingUtils;

public class WebViewFragment extends BaseWebViewFragment implements View.OnClickListener {

    /**
     * Host activity captured in onCreateView, used for services, system services and shared
     * preferences.
     */
    FragmentActivity activity;
    ProgressWebView webView;

    private LinearLayout progressLayout;
    private LinearLayout noContentLayout;
    private Button reloadButton;
    /**
     * Home URL read from the "url" argument. An empty string passed to loadUrl or postUrl falls
     * back to it.
     */
    public String url = "";
    /**
     * Last URL loaded through this class. goBackIfPossible compares it with url to tell whether
     * the home page is showing.
     */
    public String currentUrl = "";
    /**
     * Set by onReceivedError and cleared when a page starts or the reload button is pressed.
     * pageHandler reads it after the post-finish delay.
     */
    boolean loadFailed = false;

    /**
     * Bound to the looper of the thread that constructs the fragment. It runs 500 ms after
     * onPageFinished, so an error reported after the finish callback still decides the final
     * state.
     */
    Handler pageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!loadFailed) {
                setLoadingState(2);
            } else {
                setLoadingState(1);
            }
        }
    };

    /**
     * 0正在加载1失败2成功(加载中状态)
     */
    private void setLoadingState(int state) {
        // Any value other than 0 or 1 is treated like 2. States 0 and 2 both hide both layouts, so
        // only state 1 changes what is visible.
        if (state == 0) {
            progressLayout.setVisibility(View.GONE);
            noContentLayout.setVisibility(View.GONE);
        } else if (state == 1) {
            progressLayout.setVisibility(View.GONE);
            noContentLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
            noContentLayout.setVisibility(View.GONE);
        }
    }

    private void bindViews(View view) {
        webView = view.findViewById(R.id.webview_content);
        progressLayout = view.findViewById(R.id.ll_progressBar);
        noContentLayout = view.findViewById(R.id.ll_no_content);
        reloadButton = view.findViewById(R.id.btn_reload);
    }

    public static WebViewFragment newInstance(String url) {
        WebViewFragment myWebViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        myWebViewFragment.setArguments(args);
        return myWebViewFragment;
    }

    // 去除url的所有query参数
    private String stripQuery(String url) {
        if (url.contains("?")) {
            return url.substring(0, url.indexOf("?"));
        } else {
            return url;
        }
    }

    @Override
    public void loadUrl(String loadurl) {
        // Does nothing before onCreateView has bound webView. An empty string reloads the home
        // URL. currentUrl is updated before loading so that back handling sees the new page.
        if (webView != null) {
            if ("".equals(loadurl)) {
                currentUrl = url;
                webView.loadUrl(url);
            } else {
                currentUrl = loadurl;
                webView.loadUrl(loadurl);
            }
        }
    }

    @Override
    public void postUrl(String loadurl, String data) {
        // An empty target falls back to the home URL. Any exception, including a null webView
        // before the view exists, is only logged.
        try {
            webView.postUrl("".equals(loadurl) ? url : loadurl, EncodingUtils.getBytes(data, "BASE64"));
        } catch (Exception e) {
            Log.e("postUrl", e.toString());
        }
    }

    @Override
    public boolean goBackIfPossible() {
        boolean hasGoBack = false;
        // 如果currentUrl == url, 说明在主页, 如果需要回退, 直接返回false, 回退工作给fragment处理
        if (webView != null && webView.canGoBack() && !stripQuery(currentUrl).equals(stripQuery(url))) {
            webView.goBack();
            hasGoBack = true;
        }
        return hasGoBack;
    }

    // 只有与本页签同一来源(协议和主机)的网页才能取得设备信息
    private boolean isOwnPage() {
        Uri page = Uri.parse(String.valueOf(webView.getUrl()));
        Uri home = Uri.parse(url);
        return TextUtils.equals(page.getScheme(), home.getScheme()) && TextUtils.equals(page.getHost(), home.getHost());
    }

    @Override
    public void loadUrlSilently(String url) {
        // Unlike loadUrl, this neither handles an empty argument nor updates currentUrl, so
        // goBackIfPossible's home check is unaffected. The parameter hides the field url.
        webView.loadUrl(url);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Requires the arguments set by newInstance. The home URL comes from the "url" key.
        url = getArguments().getString("url");

        View view = inflater.inflate(R.layout.frg_webview, null);
        bindViews(view);

        reloadButton.setOnClickListener(this);
        noContentLayout.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the JavaScriptInterface methods to page script as the global object ncp.
        webView.addJavascriptInterface(new JavaScriptInterface(), "ncp");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Set before the first loadUrl at the end of this method, so the initial page load already
        // goes through these callbacks.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                Log.i("app", "url : " + url);
                // Markers are matched as substrings anywhere in the URL, and the first matching
                // branch wins. Each special branch consumes the navigation, so the WebView never
                // loads those URLs itself.
                if (url.contains("function=scanCode")) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).getUiHandler().sendEmptyMessage(MainActivity.SCAN_REQUEST_CODE);
                    }
                } else if (url.contains("function=update")) {
                    UpdateChecker updateChecker = new UpdateChecker(activity, 0);
                    updateChecker.checkUpdate();
                } else if (url.contains("action=goback")) {
                    webView.goBack();
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.contains("zhfunction=download")) {
                    Intent intent = new Intent(activity, DownloadService.class);
                    intent.putExtra("apkUrl", url.substring(0, url.lastIndexOf("?")));
                    activity.startService(intent);
                } else {
                    // Clearing cookies does not stop the navigation: the URL is still loaded
                    // below.
                    if (url.contains("zhfunction=clearcookie")) {
                        CookieSyncManager.createInstance(activity);
                        CookieSyncManager.getInstance().startSync();
                        CookieManager.getInstance().removeSessionCookie();
                        CookieManager.getInstance().removeAllCookie();
                    }

                    // Navigations with no known hit target, such as redirects, get the default
                    // handling. currentUrl and the selected tab are then left unchanged.
                    if (webview.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                        return super.shouldOverrideUrlLoading(webview, url);
                    }

                    // Loads the URL explicitly and records it, so goBackIfPossible and the tab
                    // selection follow this navigation.
                    currentUrl = url;
                    webView.loadUrl(url);

                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).selectTabForUrl(url);
                    }
                    return true;
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Marks the failure immediately. pageHandler later sees loadFailed and keeps the
                // failure view.
                loadFailed = true;
                setLoadingState(1);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page starts clean, so an error from the previous page does not carry
                // over.
                loadFailed = false;
                setLoadingState(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                /**
                 *页面加载完成后发一个延迟500毫秒的消息，
                 *如果此时loadFailed仍为false，则显示正常的界面，否则显示加载失败状态
                 */
                pageHandler.sendEmptyMessageDelayed(0, 500);
            }
        });

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {

                // Takes everything after the first "=". For example, "attachment; filename=a.apk"
                // yields "a.apk", and quotes around the name are kept. The name stays null when
                // the header is empty.
                String downloadName = null;
                if (!TextUtils.isEmpty(contentDisposition)) {
                    downloadName = contentDisposition.substring(contentDisposition.indexOf("=") + 1);
                }

                Intent intent = new Intent(activity, DownloadService.class);
                String downloadUrl = url;
                // Removes the marker query exactly as written. URLs without it are passed on
                // unchanged.
                if (url.contains("?zhfunction=download&zhkey=vendor.example")) {
                    downloadUrl = url.replace("?zhfunction=download&zhkey=vendor.example", "");
                }
                intent.putExtra("apkUrl", downloadUrl);
                intent.putExtra("downloadName", downloadName);
                activity.startService(intent);
            }
        });

        loadFailed = false;
        webView.loadUrl(url);
        currentUrl = url;
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the reload button's id is handled. Other clicks, including those on
        // noContentLayout, fall through.
        switch (v.getId()) {
            case R.id.btn_reload:
                // Reload always returns to the home URL and resets both currentUrl and the failure
                // flag.
                loadFailed = false;
                currentUrl = url;
                webView.loadUrl(url);
                break;
        }
    }

    /**
     * 供网页调用的JS接口
     */
    final class JavaScriptInterface {

        /**
         * 获取设备唯一标识符并回调给网页
         */
        @JavascriptInterface
        public void getDeviceId() {
            // Bridge methods run on a WebView background thread, so the reply is posted to
            // webView. isOwnPage runs inside the post because the page URL is read on the UI
            // thread.
            final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (isOwnPage()) {
                        // The reply calls the page's global deviceIdCallBack function with the ID
                        // as a quoted string.
                        webView.loadUrl("javascript:deviceIdCallBack('" + telephonyManager.getDeviceId() + "')");
                    }
                }
            });
        }

        /**
         * 获取极光推送唯一标识
         */
        @JavascriptInterface
        public void get_jpush_registration_id() {
            // The page receives an empty string when no registration ID has been stored.
            SharedPreferences preferences = activity.getSharedPreferences(AppConfig.sharedPrefsName, Context.MODE_PRIVATE);
            final String registrationId = preferences.getString(AppConfig.registrationIdKey, "");
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (isOwnPage()) {
                        webView.loadUrl("javascript:RegistrationIdCallBack('" + registrationId + "')");
                    }
                }
            });
        }

        @JavascriptInterface
        public void clearCookie() {
            // Same cookie clearing as the clearcookie marker in shouldOverrideUrlLoading, but
            // without any navigation.
            CookieSyncManager.createInstance(activity);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
