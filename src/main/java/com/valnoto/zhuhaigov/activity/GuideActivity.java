/*
 * Shows a swipeable guide of full-screen images, then moves to the main screen. onStart schedules
 * AutoScrollTask on a single background thread. Each run bumps currentPage and posts a message to
 * pageHandler, which sets the pager item on the main thread. A swipe of over 60 pixels, or onStop,
 * cancels the schedule through stopAutoScroll. The start button shows only on the last page and
 * calls clickStart, as the end of auto-scroll does.
 */
package com.valnoto.zhuhaigov.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.adapter.ViewListPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

	/**
	 * The length of this array sets the page count and the index of the last page, where the start
	 * button shows.
	 */
	private int[] guideImages = new int[]{ R.drawable.guide1, R.drawable.guide2 };
	List<View> pageViews;
	private Button startButton;
	ViewPager viewPager;
	// 当前的页码
	int currentPage = 0;
	float touchDownX = 0;
	float touchUpX = 0;
	private ScheduledExecutorService scheduler;
	/**
	 * Used as both the first delay and the gap between runs. With two images, the second page
	 * shows after about 2 s and the main screen opens after about 4 s, when currentPage reaches 2.
	 */
	private final int intervalMillis = 2000;
	
	private void bindViews() {
		viewPager = (ViewPager)findViewById(R.id.vp_guide);
		startButton = (Button)findViewById(R.id.btn_start);  
	}
	
	
	 
	private void initPager(){	
		pageViews = new ArrayList<View>();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		for(int image : guideImages){
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(params);
			imageView.setBackgroundResource(image);
			pageViews.add(imageView);
		}
		ViewListPagerAdapter adapter = new ViewListPagerAdapter(pageViews);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 手动滑动之后停止自动翻页
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
				}
				if (MotionEvent.ACTION_UP == event.getAction()) {
					touchUpX = event.getX();
					// Only more than 60 pixels of travel between down and up counts as a manual
					// swipe, so a tap keeps auto-scrolling.
					if (Math.abs(touchDownX-touchUpX) > 60) {
						stopAutoScroll();
					}
				}
				// Returning false lets the pager still handle the touch itself.
				return false;
			}
		});
	}
	// 在主线程切换到当前页面
	Handler pageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {  
            viewPager.setCurrentItem(currentPage);
        }
    };
    /**
     * Synchronized because it is reached from the scheduler thread and from the main thread.
     * Removing queued messages drops any page change already posted.
     */
    final synchronized void stopAutoScroll() {
    	if (scheduler!=null) {
    		scheduler.shutdown();
			scheduler = null;
		}
    	if (pageHandler != null) {
			pageHandler.removeCallbacksAndMessages(null);
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		if (position == guideImages.length-1) {
			startButton.setVisibility(View.VISIBLE);
		}else {
			startButton.setVisibility(View.GONE);
		}
	}
	
	public void clickStart(View v) {
		startActivity(new Intent(GuideActivity.this,MainActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_guide);
		bindViews();
		initPager();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// 开启定时器自动翻页
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleWithFixedDelay(new AutoScrollTask(this), intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopAutoScroll();
	}
	
}
