/*
 * Shake screen that turns a device shake into a located URL returned to its caller. While the
 * screen is started, a shake detector calls LocateOnShakeListener, which starts XYCoodService. The
 * service's location broadcast reaches resultReceiver, which builds the URL from the coordinates
 * and the selected tab's mode. It then sets the URL as an OK result under the "url" extra, stops
 * the service and finishes. The receiver is registered in onCreate and unregistered in onDestroy,
 * so it covers the whole activity lifetime.
 */
package com.valnoto.zhuhaigov.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.update.ShakeDetector;

public class SharkActivity extends Activity implements View.OnClickListener {

	private TextView titleView;

	private ShakeDetector shakeManager;

	private Context context;

	/**
	 * Built in onCreate and shared by the shake listener and the receiver, so the same service is
	 * started and later stopped.
	 */
	Intent serviceIntent = null;
	// 基础
	static String baseUrl = "http://wap.cityportal.example/webapp/shakeProcess.action?coordinate=";

	/**
	 * Sent as the param value: the left tab sets "hall" and the right tab "item". It starts as
	 * "hall", the left tab's value.
	 */
	String mode = "hall";
	
	private LinearLayout backButton;
	
	private LinearLayout leftTab;
	
	private LinearLayout rightTab;

	/**
	 * Type 0 highlights the left tab and 1 the right; any other value changes nothing.
	 */
	private void switchTab(int type) {
		if (type == 0) {
			leftTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_yao_press));
			rightTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_yao_mornal));
		} else if (type == 1) {
			leftTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_yao_mornal));
			rightTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_yao_press));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_select_left:
			switchTab(0);
			mode = "hall";
			break;
		case R.id.ll_select_right:
			switchTab(1);
			mode = "item";
			break;
		case R.id.ll_title_back:
			finish();
			break;
		}
	}


	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The Y extra (longitude) goes first, then the X extra (latitude), e.g.
			// coordinate=113.5,22.2&param=hall.
			String url = baseUrl + intent.getStringExtra(XYCoodService.EXTRA_Y_COORD) + "," + intent.getStringExtra(XYCoodService.EXTRA_X_COORD) + "&param=" + mode;
			Intent resultIntent = new Intent();
            resultIntent.putExtra("url", url);
            SharkActivity.this.setResult(RESULT_OK, resultIntent);
			//获取数据后需要将服务停止
            stopService(serviceIntent);
			finish();
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shark);
		context = this;
		serviceIntent = new Intent(context, XYCoodService.class);//定位服务
		
		shakeManager = new ShakeDetector(this);
		shakeManager.setListener(new LocateOnShakeListener(this));
		
		//加载控件
		backButton = (LinearLayout) findViewById(R.id.ll_title_back);
		leftTab = (LinearLayout) findViewById(R.id.ll_select_left);
		rightTab = (LinearLayout) findViewById(R.id.ll_select_right);
		
		backButton.setOnClickListener(this);
		leftTab.setOnClickListener(this);
		rightTab.setOnClickListener(this);
		
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("摇一摇");
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(XYCoodService.ACTION_LOCATION);
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消接收广播
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shake detection runs only between onStart and onStop, so shakes while the screen is
		// hidden start nothing.
		shakeManager.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		shakeManager.stop();
	}

}
