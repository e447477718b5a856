/*
 * Adds ads to the responder status screen unless ads were removed. A banner is shown on create. On
 * each resume an interstitial is preloaded after 200 ms until one is loaded. After a successful
 * set, the interstitial is shown, and then marked not loaded so the next resume preloads again.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import com.zalneren.ad.AdHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.safedrivingsmsautoreplyfree.R;
import com.zalneren.utils.Log;

public class RunStatusWithAdsActivity extends SetResponderStatus{

	private static final String TAG = "RunStatusWithAdsActivity";
	private AdHandler adHandler;
	/**
	 * True once a delayed preload reports success; reset after an interstitial is shown.
	 */
	private boolean fullScreenAdsLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.IS_LOG) Log.i(TAG, "RunStatusWithAdsActivity onCreate");
		
		if(!UiConst.getIsAdsRemoved(_context)){
			adHandler = AdHandler.getInstance(this);
			adHandler.showBanner(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!UiConst.getIsAdsRemoved(_context) && !fullScreenAdsLoaded) {
			preloadFullScreen();
		}
	}
	
	protected void preloadFullScreen() {
		// Delayed by 200 ms, and the result is written back only when the Runnable runs.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				fullScreenAdsLoaded = adHandler.preloadedFullScreen(mActivity);
			}
		}, 200);
	}
	
	@Override
	protected boolean set() {
		boolean success = super.set();
		if(!UiConst.getIsAdsRemoved(_context) && success){
			if(adHandler.showAdScreen(this)){
				fullScreenAdsLoaded = false;
			}else{
				// When no interstitial could be shown, a preload is started, but its result is not
				// stored in fullScreenAdsLoaded.
				adHandler.preloadedFullScreen(this);
			}
		}
		return success;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.run_status_with_ad;
	}

	@Override
	protected void onDestroy() {
		// adHandler stays null when ads were removed at creation time.
		if(adHandler != null){
			adHandler.destroy();
		}
		super.onDestroy();
	}
	
}
