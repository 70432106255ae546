/*
 * Advances the guide pager one page per scheduled run. Once it passes the last page, it stops
 * auto-scrolling and opens the main screen.
 */
package com.valnoto.zhuhaigov.activity;

// 定时的翻页任务，当所有的图片滑完之后 跳到主界面
class AutoScrollTask implements Runnable {  
	
	final GuideActivity activity;
	
    AutoScrollTask(GuideActivity guideActivity){
    	activity = guideActivity;
    }

	@Override  
	public void run() {  
		activity.currentPage++;  
		if (activity.currentPage>=activity.pageViews.size()) {
			activity.stopAutoScroll();
			activity.clickStart(null);
			return;
		}
		activity.pageHandler.sendEmptyMessage(0);
	}  
}
