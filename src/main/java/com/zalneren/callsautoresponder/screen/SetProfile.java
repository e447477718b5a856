/*
 * Lists profiles in tabs, one per enabled status type, each a ProfileFragment built by
 * ProfilesPagerAdapter. addType fills _types and _addResIds in parallel before the adapter is
 * created, and pager position i maps to index i in both. The static _activity lets refreshScreen,
 * called from elsewhere, refresh every created fragment on the UI thread. turnProfile acts on
 * selectedProfile, which must be set before it is called, and refreshes afterwards. The
 * multi-delete hooks inherited from BaseActivity act on the current tab's fragment.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The profiles list: a tab per status type, each a ProfileFragment. A profile's switch turns it
 * on and off through StatusHandler; the menu edits, deletes or makes a profile the default, and
 * the delete mode deletes several.
 */
public class SetProfile extends BaseActivity {

	private static final String TAG = "SetProfile";

	/**
	 * Request code under which RemoveAddsDialog reports back to its target fragment.
	 */
	static final int REMOVE_ADDS_REQUEST = 11;
	/**
	 * With 5, the offer appears on the 5th, 10th, 15th opening, and so on.
	 */
	private static final int REMOVE_ADDS_EVERY = 5;

	/** The live instance, for StatusHandler's refresh; null when none is shown. */
	static Activity _activity;

	/**
	 * The profile that turnProfile acts on; when it is null, turnProfile returns false and does
	 * nothing.
	 */
	Profile selectedProfile;

	private ViewPager _viewPager;
	private ProfilesPagerAdapter _adapter;
	/**
	 * Status types of the tabs, in tab order; _addResIds holds each tab's add-button text at the
	 * same index.
	 */
	private final ArrayList<Integer> _types = new ArrayList<Integer>();
	private final ArrayList<Integer> _addResIds = new ArrayList<Integer>();

	@Override
	protected int getLayoutResId() {
		return R.layout.set_profile;
	}

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");
		setContentView(getLayoutResId());
		initToolBar(R.string.set_profile_title, R.drawable.ic_home_white, true);

		// the tabs in the order of the dashboard's type chooser
		addType(UiConst.getIsResponder(_context), 1, R.string.add_responder_profile);
		addType(UiConst.getHasKeywords(_context), 3, R.string.add_keyword_profile);
		addType(UiConst.getIsSender(_context), 2, R.string.add_sender_profile);
		addType(UiConst.getHasSubscription(_context), 4, R.string.add_subscription_profile);

		_viewPager = (ViewPager) findViewById(R.id.viewpager);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		_adapter = new ProfilesPagerAdapter(getSupportFragmentManager());
		_viewPager.setAdapter(_adapter);
		tabLayout.setupWithViewPager(_viewPager);
		// The tab strip is hidden when only one type is enabled.
		tabLayout.setVisibility(_types.size() > 1 ? View.VISIBLE : View.GONE);

		// The pager opens on the tab of the status_type extra; an absent or disabled type leaves
		// the first tab.
		int type = getIntent().getIntExtra("status_type", -1);
		if (_types.contains(type)) {
			_viewPager.setCurrentItem(_types.indexOf(type));
		}

		// This runs only on first creation, not on restore, so a rotation does not count as
		// another opening.
		if (savedInstanceState == null) {
			showRemoveAddsDialogIfNeed();
		}
		return true;
	}

	private void addType(boolean has, int type, int addResId) {
		if (has) {
			_types.add(type);
			_addResIds.add(addResId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The instance is registered while resumed. onDestroy clears it only if it is still this
		// instance, so an older instance being destroyed cannot unregister a newer one.
		_activity = this;
	}

	@Override
	protected void onDestroy() {
		if (_activity == this) {
			_activity = null;
		}
		super.onDestroy();
	}

	/**
	 * Requeries every tab.
	 */
	protected void refresh() {
		if (Log.IS_LOG) Log.i(TAG, "refresh");
		// Before initialization has built the adapter there is nothing to refresh.
		if (_adapter == null) {
			return;
		}
		// Only fragments the pager has instantiated and not yet destroyed are in the map.
		for (int i = 0; i < _adapter.fragments.size(); i++) {
			_adapter.fragments.valueAt(i).refresh();
		}
	}

	/**
	 * Refreshes the shown profiles list, if any; for changes made outside it.
	 */
	public static void refreshScreen() {
		// The field is read once into a local so the check and the use see the same instance;
		// runOnUiThread lets callers on other threads trigger the refresh.
		final Activity activity = _activity;
		if (activity instanceof SetProfile) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((SetProfile) activity).refresh();
				}
			});
		}
	}

	private ProfileFragment getCurrentFragment() {
		// Null when the current page's fragment has not been instantiated yet.
		return _adapter == null ? null : _adapter.fragments.get(_viewPager.getCurrentItem());
	}

	/**
	 * Turns selectedProfile on (now or at its time) or off. False when it can't be turned on.
	 */
	protected boolean turnProfile(boolean on) {
		Profile profile = selectedProfile;
		if (Log.IS_LOG) Log.i(TAG, "turnProfile on=" + on + " profile=" + (profile == null ? null : profile.getId()));
		if (profile == null) {
			return false;
		}
		boolean result = true;
		if (on) {
			DbHandler dbHandler = DbHandler.getInstance(_context);
			// The checks run in order: the status exists, a sender's sending list is not empty,
			// and StatusHandler accepts the profile. The first failure shows its dialog, and the
			// list is refreshed in every case so each switch shows the real state.
			if (dbHandler.getStatusesTbl().getStatus(profile.getStatusId()) == null) {
				showMessageDialog(52, R.string.error, R.string.status_not_exist);
				result = false;
			} else if (profile.getStatusType() == 2
					&& dbHandler.getContactListsTbl().getContactsCount(profile.getStatusId(), ContactListsV2Tbl.LIST_TYPE_SENDING) == 0) {
				showMessageDialog(53, R.string.warning, R.string.empty_send_list_message);
				result = false;
			} else if (!StatusHandler.turnProfileOn(_context, profile.getId())) {
				showMessageDialog(54, R.string.error, R.string.status_run_in_past);
				result = false;
			}
		} else {
			StatusHandler.turnProfileOff(_context, profile.getId());
		}
		refresh();
		return result;
	}

	void openAddProfileScreen(int type) {
		if (Log.IS_LOG) Log.i(TAG, "openAddProfileScreen type=" + type);
		// No screen is opened when no class is returned for the type.
		Class setClass = CallsAutoresponderApplication.getSetStatusTimeClass(_context, type);
		if (setClass != null) {
			startActivity(new Intent(_context, setClass));
		}
	}

	void openSetScreen(int type, int profileId, int statusId) {
		if (Log.IS_LOG) Log.i(TAG, "openSetScreen type=" + type + " profileId=" + profileId + " statusId=" + statusId);
		Class setClass = CallsAutoresponderApplication.getSetStatusTimeClass(_context, type);
		if (setClass != null) {
			Intent intent = new Intent(_context, setClass);
			intent.putExtra("profile_id", profileId);
			intent.putExtra("status_id", statusId);
			startActivity(intent);
		}
	}

	/**
	 * Every REMOVE_ADDS_EVERY-th opening of the list, while ads are shown, offers to remove them.
	 */
	private void showRemoveAddsDialogIfNeed() {
		boolean hasAds = CallsAutoresponderApplication.getApplication() != null
				&& CallsAutoresponderApplication.getApplication().hasAds();
		if (!hasAds || UiConst.getIsAdsRemoved(_context)
				|| mSettings.getBooleanFromSettings("dont_show_remove_adds_reminder", false)) {
			return;
		}
		// The counter is stored before the check, so every opening counts. Example: a stored 4
		// becomes 5, and 5 % 5 == 0 shows the offer; a stored 5 becomes 6, and nothing is shown.
		int count = mSettings.getIntFromSettings("count_open_profiles", 0) + 1;
		mSettings.saveInSettings("count_open_profiles", count, true);
		if (count % REMOVE_ADDS_EVERY != 0) {
			return;
		}
		// Posted so it runs after the pager has created its fragments; the dialog targets the
		// current fragment, which then receives the choice.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ProfileFragment fragment = getCurrentFragment();
				if (fragment == null || isFinishing()) {
					return;
				}
				RemoveAddsDialog dialog = new RemoveAddsDialog();
				dialog.setTargetFragment(fragment, REMOVE_ADDS_REQUEST);
				dialog.show(getSupportFragmentManager(), "remove_adds");
			}
		});
	}

	/**
	 * The choice of RemoveAddsDialog: the store page of the paid app, or an invitation.
	 */
	void onRemoveAddsDialogClicked(Intent data) {
		// Missing data or a missing extra gives -1.
		int type = data == null ? -1 : data.getIntExtra(RemoveAddsDialog.TYPE, -1);
		if (Log.IS_LOG) Log.i(TAG, "onRemoveAddsDialogClicked type=" + type);
		if (type == RemoveAddsDialog.TYPE_UPGRADE_TO_PRO) {
			try {
				// The market: URI opens this package's store page; if no app can handle it, a
				// snackbar is shown instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException e) {
				Snackbar.make(findViewById(android.R.id.content), R.string.no_market, Snackbar.LENGTH_LONG).show();
			}
		} else if (type == RemoveAddsDialog.TYPE_SENT_INVITE) {
			onInviteClicked();
		}
	}

	/*******************************************************
	 * Multi-delete mode
	 ******************************************************/

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		ProfileFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.checkDeleteItem(position, isChecked);
		}
	}

	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		ProfileFragment fragment = getCurrentFragment();
		// Select-all offers only profiles that are neither the default nor running now, so those
		// are never deleted in bulk.
		if (fragment == null || fragment.mCursorAdapter == null) {
			return ids;
		}
		for (int i = 0; i < fragment.mCursorAdapter.getCount(); i++) {
			Profile profile = (Profile) fragment.mCursorAdapter.getItem(i);
			if (profile != null && !profile.getIsDefault() && !profile.isWorkingNow()) {
				ids.add((long) profile.getId());
			}
		}
		return ids;
	}

	@Override
	protected boolean processDelete() {
		if (Log.IS_LOG) Log.i(TAG, "processDelete " + deleteList);
		DbHandler dbHandler = DbHandler.getInstance(_context);
		// Each profile is stopped and its settings rows removed before all the profile rows are
		// deleted in one call.
		for (Long id : deleteList) {
			StatusHandler.removeProfile(_context, id.intValue());
			dbHandler.getSettingsTbl().deleteByProfileId(id.intValue());
		}
		dbHandler.getProfilersTbl().deleteProfilesArr(deleteList);
		return true;
	}

	@Override
	protected void reQuery() {
		refresh();
	}

	private class ProfilesPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Fragments keyed by pager position, added in instantiateItem and removed in destroyItem.
		 * instantiateItem is used because FragmentPagerAdapter can reuse an existing fragment
		 * without calling getItem.
		 */
		final SparseArray<ProfileFragment> fragments = new SparseArray<ProfileFragment>();

		ProfilesPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			// Called only when the manager holds no fragment for this position; the type and
			// add-text come from the same index.
			return ProfileFragment.getInstance(_types.get(position), _addResIds.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ProfileFragment fragment = (ProfileFragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return _types.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The names array follows the tab order responder, keyword, sender, subscription; type
			// 4, and any other type, falls to names[3].
			String[] names = getResources().getStringArray(R.array.status_types_names);
			switch (_types.get(position)) {
				case 1:
					return names[0];
				case 3:
					return names[1];
				case 2:
					return names[2];
				default:
					return names[3];
			}
		}
	}
}
