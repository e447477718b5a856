/*
 * Lets the user buy a keyword billing plan from three tabs, one KeywordListFragment each for 1, 3
 * and 12 month periods, shown in a ViewPager linked to a TabLayout. The buy button takes the
 * checked billing id from the fragment of the selected tab, looks up its KeywordBillingData in the
 * database and passes it to runInAppBilling. When the launching intent sets SHOW_SPECIAL_DIALOG, a
 * special offer dialog may be shown once setup is done.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.dialog.SpecialOfferDialog;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class BuyKeywords extends KeywordBillingActivity {

	private static final String TAG = "BuyKeywords";

	/**
	 * Intent extra key; a missing extra counts as false.
	 */
	public static final String SHOW_SPECIAL_DIALOG = "showSpecialDialog";

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ViewPagerAdapter adapter;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if(Log.IS_LOG) Log.i(TAG, "initialization");

		boolean showSpecialDialog = getIntent().getBooleanExtra(SHOW_SPECIAL_DIALOG, false);

		setContentView(R.layout.buy_keyword);
		initToolBar(R.string.title_buy_keyword, R.drawable.ic_home_white, false);

		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter is set before setupWithViewPager, so the tabs take their titles from
		// getPageTitle.
		setupViewPager(viewPager);
		tabLayout.setupWithViewPager(viewPager);

		Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
		Button buyBtn = (Button) findViewById(R.id.buy_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				KeywordListFragment f = getCurrentFragment();
				// When no fragment is found, -1 is used, and that id still goes through the
				// database lookup and on to runInAppBilling.
				int choosedKeywordBillingId = f != null ? f.getCheckedKeywordBillingId() : -1;
				if(Log.IS_LOG) Log.i(TAG, "buyBtn.onClick choosedKeywordBillingId=" + choosedKeywordBillingId);

				KeywordBillingData billingData = 
						DbHandler.getInstance(_context).getKeywordIaBillingTbl().
						getKeywordBillingDataById(choosedKeywordBillingId);
				runInAppBilling(billingData);
			}
		});

		// The dialog is considered only after the pager and the buttons are set up.
		if(showSpecialDialog) showSpecialOfferDialog();
		return true;
	}

	/**
	 * Override some method from activity
	 */

	@Override
	protected void refresh() {}
	//not need refresh billing list here

	/**
	 * Shows the special offer dialog when the familiar billing is active
	 * and the dialog has not been switched off in the settings
	 */
	protected void showSpecialOfferDialog(){
		// The dialog needs both conditions: billing entry 2 must be active and the setting must be
		// on.
		boolean familiarBillingActive = DbHandler.getInstance(_context).
				getKeywordIaBillingTbl().isBillingActive(2);

		// The setting defaults to true, so the dialog is allowed until the setting is stored as
		// false.
		boolean needShowSpecialOffrDialog = SettingsHandler.getInstance(_context).
				getBooleanFromSettings("show_special_offer_dialog", true);

		if(familiarBillingActive && needShowSpecialOffrDialog){
			SpecialOfferDialog newFragment = new SpecialOfferDialog();
			newFragment.show(getSupportFragmentManager(), 
					"special_offer_dialog");
		}
	}

	//ViewPager&tabs functional

	private KeywordListFragment getCurrentFragment() {
		// The fragment the pager shows (after a re-creation a restored one, not the adapter's own),
		// found by FragmentPagerAdapter's tag; tab positions match adapter positions.
		return (KeywordListFragment) getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + viewPager.getId() + ":" + tabLayout.getSelectedTabPosition());
	}

	/**
	 * The adapter is also kept in a field, and tab positions map directly to its list positions.
	 */
	private void setupViewPager(ViewPager viewPager) {
		if(Log.IS_LOG) Log.i(TAG, "setupViewPager");
		adapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
		viewPager.setAdapter(adapter);
	}

	/**
	 * Fragments and titles sit in two parallel lists, where index 0 is 1 month, 1 is 3 months and
	 * 2 is 12 months.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private List<KeywordListFragment> mFragmentList = new ArrayList<>();
		private List<String> mTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager, Context context) {
			super(manager);
			// tabs for 1, 3 and 12 month periods
			mFragmentList.add(KeywordListFragment.getInstance(1));
			mFragmentList.add(KeywordListFragment.getInstance(3));
			mFragmentList.add(KeywordListFragment.getInstance(12));

			mTitleList.add(UiUtils.getMonthesPeriodString(context, 1));
			mTitleList.add(UiUtils.getMonthesPeriodString(context, 3));
			mTitleList.add(UiUtils.getMonthesPeriodString(context, 12));
		}

		@Override
		public KeywordListFragment getItem(int position) {
			// After clear has set the list to null, getItem returns null and getCount returns 0.
			return mFragmentList != null ? mFragmentList.get(position) : null;
		}

		@Override
		public int getCount() {
			return mFragmentList != null ? mFragmentList.size() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A position outside the title list gets an empty title instead of an exception.
			return (position >= 0 && position < mTitleList.size()) ? mTitleList.get(position) : "";
		}

		/**
		 * Empties and then discards the fragment list; the title list is kept, so getPageTitle
		 * keeps working.
		 */
		public void clear(){
			mFragmentList.clear();
			mFragmentList = null;
		}
	}

}
