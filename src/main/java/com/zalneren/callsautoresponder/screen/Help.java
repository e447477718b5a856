/*
 * Shows one page of a paged help guide per activity instance; the page index and a first-start
 * flag come from the intent. The image and text for that index are read from two parallel resource
 * arrays. The back and next buttons start a new Help for the neighbouring index and finish the
 * current one, carrying the first-start flag along. On the last page, or when the user confirms
 * leaving early, a first-start session opens the app's first screen before finishing. Page 0 also
 * calls checkInvites and may request permissions.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class Help extends BaseActivity {

	private final static String TAG = "Help";
	/**
	 * Request code that lets onRequestPermissionsResult tell this screen's permission request
	 * apart from others.
	 */
	private final static int PERMISSIONS_REQUEST = 0x0a;

	private Context _context;
	private int index;
	private boolean isFirstStartHelp;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		Intent i = getIntent();
		index = i.getIntExtra("help_index", 0);
		isFirstStartHelp = i.getBooleanExtra("first_start", false);

		if (Log.IS_LOG) {
			Log.i(TAG, "open help index " + index);
		}

		// Kept for the click listeners, the permission check and the permission callback, which
		// all need this activity as a Context.
		_context = this;

		if (index == 0) {
			checkInvites();
		}

		setContentView(R.layout.help);

		initToolBar(R.string.menu_help, R.drawable.ic_home_white, false);

		initData();

		// first page
		if (index == 0) {
			checkPermissions();
		}

		return true;
	}

	private void checkPermissions() {
		boolean hasAds = CallsAutoresponderApplication.getApplication().hasAds();

		if (Log.IS_LOG) {
			Log.i(TAG, "checkPermissions hasAds=" + hasAds);
		}

		// When hasAds is false, each of the three permissions counts as granted and nothing is
		// requested; otherwise the actual grant state is checked.
		boolean hasLocationPermission =
				!hasAds || (ContextCompat.checkSelfPermission(_context,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		boolean hasMicrophonePermissions =
				!hasAds || (ContextCompat.checkSelfPermission(_context,
						Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);

		boolean hasStoragePermissions =
				!hasAds || (ContextCompat.checkSelfPermission(_context,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		if (Log.IS_LOG) {
			Log.i(TAG, "checkPermissions hasLocationPermission=" + hasLocationPermission
					+ " hasMicrophonePermissions="
					+ hasMicrophonePermissions + " hasStoragePermissions=" + hasStoragePermissions);
		}

		if (!hasLocationPermission
				|| !hasMicrophonePermissions
				|| !hasStoragePermissions) {
			// Only the missing permissions go into one combined request. For example, with
			// location already granted, this asks for RECORD_AUDIO and WRITE_EXTERNAL_STORAGE.
			ArrayList<String> permissionsArr = new ArrayList<>();

			if (!hasLocationPermission) {
				permissionsArr.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (!hasMicrophonePermissions) {
				permissionsArr.add(Manifest.permission.RECORD_AUDIO);
			}

			if (!hasStoragePermissions) {
				permissionsArr.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			String[] permissionsStrArr = permissionsArr
					.toArray(new String[permissionsArr.size()]);

			ActivityCompat.requestPermissions(
					mActivity,
					permissionsStrArr,
					PERMISSIONS_REQUEST);
		}
	}

	private void initData() {
		Resources res = getResources();
		TypedArray imageArray = res.obtainTypedArray(R.array.help_images_array);
		String[] text = res.getStringArray(R.array.help_string_array);

		ImageView imageView = (ImageView) findViewById(R.id.help_img);
		TextView textView = (TextView) findViewById(R.id.help_text);

		// Both arrays are read at the same index, so index must lie within the bounds of each; if
		// no image resource is found, 0 is used.
		imageView.setImageResource(imageArray.getResourceId(index, 0));
		textView.setText(text[index]);

		ImageView backButton = (ImageView) findViewById(R.id.btn_back);
		ImageView nextButton = (ImageView) findViewById(R.id.btn_next);

		if (index == 0) {
			backButton.setVisibility(View.GONE);
		} else {
			backButton.setOnClickListener(new NavigationClickListener(index - 1));
		}

		// The image array's length decides which page is last; on that page the next button
		// finishes instead of advancing.
		if (index == imageArray.length() - 1) {
			nextButton.setOnClickListener(new FinishClickListener());
		} else {
			nextButton.setOnClickListener(new NavigationClickListener(index + 1));
		}

		// A TypedArray must be recycled once its values have been read.
		imageArray.recycle();
	}

	private class NavigationClickListener implements View.OnClickListener {
		private int _next_index;

		protected NavigationClickListener(int next_index) {
			_next_index = next_index;
		}

		@Override
		public void onClick(View v) {
			// Each page change replaces this activity with a new instance rather than updating the
			// current views in place.
			Intent i = new Intent(_context, Help.class);
			i.putExtra("help_index", _next_index);
			i.putExtra("first_start", isFirstStartHelp);
			startActivity(i);
			finish();
		}
	}

	private class FinishClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only a first-start session moves on to the app's first screen; otherwise help simply
			// closes.
			if (isFirstStartHelp) {
				CallsAutoresponderApplication.openFirstAppScreen(_context);
			}
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// During first-start help, Back asks for confirmation instead of closing; a positive
		// answer reaches doPositiveClick as DLG_EXIT.
		if (isFirstStartHelp) {
			AlertDialogFragment.newInstance(
					DlgStatic.DLG_EXIT,
					0,
					R.string.dlg_help_exit_msg,
					R.string.btn_ok,
					R.string.btn_cancel).show(getSupportFragmentManager(), "alertdialog");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		}
		switch (requestCode) {
			case (PERMISSIONS_REQUEST): {
				// The menu data is refreshed whatever the user granted or denied.
				DynamicMenuService.updateDynamicMenuData(_context, null);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);

				break;
			}
		}
	}

	@Override
	protected void doPositiveClick(int id) {
		if (Log.IS_LOG) {
			Log.i(TAG, "doPositiveClick id=" + id);
		}

		switch (id) {

			case DlgStatic.DLG_EXIT: {
				// exit from help on the first start pressed
				CallsAutoresponderApplication.openFirstAppScreen(_context);
				finish();
				break;
			}
			default:
				super.doPositiveClick(id);
				break;
		}
	}
}
