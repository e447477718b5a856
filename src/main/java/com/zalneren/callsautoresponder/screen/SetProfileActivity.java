package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import com.zalneren.ad.AdHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.safedrivingsmsautoreplyfree.R;

/**
 * Adds ads to the profile screen unless ads were removed. It shows a banner on create and preloads
 * an interstitial on each resume until one is loaded. The interstitial is shown after a profile is
 * successfully turned on. The afterCreate flag skips refresh on the first resume after onCreate,
 * so data is reloaded only when the user comes back to the screen.
 */
public class SetProfileActivity extends SetProfile {
	private AdHandler adHandler;
	private boolean fullScreenAdsLoaded = false;
	/**
	 * Set in onCreate and cleared on the next onResume, so only that first resume skips refresh.
	 */
	private boolean afterCreate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		afterCreate = true;
		
		if(!UiConst.getIsAdsRemoved(_context)){
			adHandler = AdHandler.getInstance(this);
			
			 adHandler.showBanner(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!UiConst.getIsAdsRemoved(_context) && !fullScreenAdsLoaded){
			preloadFullScreen();
		}
		if(!afterCreate)
			this.refresh();
		afterCreate = false;
	}
	
	protected void preloadFullScreen() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// The activity is read from SetProfile's static _activity field, not from this
				// instance.
				fullScreenAdsLoaded = adHandler.preloadedFullScreen(SetProfile._activity);
			}
		}, 200);
	}

	/**
	 * Shows a loaded interstitial and clears the loaded flag; otherwise it starts a new preload
	 * whose result is not stored.
	 */
	protected void showFullScreen() {
		if(adHandler.showAdScreen(this)){
			fullScreenAdsLoaded = false;
		}else{
			adHandler.preloadedFullScreen(this);
		}
	}
	
	@Override
	protected boolean turnProfile(boolean on) {
		boolean success = super.turnProfile(on);
		// The ad is shown only when the profile was turned on and the switch succeeded; turning it
		// off never shows one.
		if(!UiConst.getIsAdsRemoved(_context) && on && success){
			showFullScreen();
		}
		return success;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.set_profile_with_ad;
	}

	@Override
	protected void onDestroy() {
		if(adHandler != null){
			adHandler.destroy();
		}
		super.onDestroy();
	}
	
}
