/*
 * Runs the About screen: it shows the app version, an optional website button and two hidden tap
 * gestures. Seven taps on the version number open a dialog that turns on server debug logging.
 * When keywords are enabled, seven taps on the about image open a promocode dialog. Both gestures
 * share mDevHitCountdown, mDevHitLastTime and one snackbar, so taps on either count toward the
 * same total, and the dialog buttons reset it with renewClickCounter. A static reference to the
 * live screen lets showMessage post a snackbar from outside until onDestroy clears it.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.callsautoresponder.utils.KeywordUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class About extends BaseActivity {

	private static final String TAG = "About";

	/**
	 * Taps needed per gesture; the counter starts here and a dialog opens when it reaches zero.
	 */
	static final int TAPS_TO_START_DEBUG = 7;
	/**
	 * Milliseconds allowed between counted taps once fewer than five remain; a longer pause resets
	 * the counter to TAPS_TO_START_DEBUG.
	 */
	static final long TAP_WAIT_TIME = 4000;

	/**
	 * Request code matched in onRequestPermissionsResult after the debug dialog's flush button
	 * asks for storage permission.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 111;

	private TextView versionNumber;
	private ImageView aboutImageView;
	/**
	 * Target of the website button, read from resources; the button does nothing when it is empty.
	 */
	private String aboutUrl = null;
	private Button btn_cancel, btn_visit_web;
	/**
	 * One snackbar shared by both gestures and the debug confirmation; each new one dismisses the
	 * previous one, so countdown messages don't stack.
	 */
	private Snackbar mDevHitSnackbar;

	/* package */int mDevHitCountdown;
	/* package */long mDevHitLastTime;

	/**
	 * Created in initialization and used to post the delayed tap-timeout checks.
	 */
	private Handler handler;

	/**
	 * Set in initialization and cleared in onDestroy; showMessage does nothing while it is null.
	 */
	private static About _instance;
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		}
        switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// The log is flushed only when the requested permission was granted; a denial
				// leaves the log unflushed.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					WriteLogService.flushLogToFile(_context);
				}
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		_instance = this;
		handler = new Handler();
		// The counter starts at TAPS_TO_START_DEBUG each time the screen is built.
		renewClickCounter();

		setContentView(R.layout.about);
		if (Log.IS_LOG) {
			Log.i(TAG, "initialization About");
        }
		initToolBar(R.string.app_label, R.drawable.ic_home_white, false);
		versionNumber = (TextView) findViewById(R.id.about_version_number);
		versionNumber.setText(CallsAutoresponderApplication.getVersion(this));
		aboutUrl = getResources().getString(R.string.about_url);

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_visit_web = (Button) findViewById(R.id.btn_visit_web);
		// The website button is hidden when links are turned off, and the image tap listener is
		// only attached when keywords are enabled.
		if (!UiConst.getShowLinks(_context)) {
			btn_visit_web.setVisibility(View.GONE);
		}
		if (UiConst.getHasKeywords(_context)) {
            initInsertPromocodeProcess();
        }

		initStartDebugListener();

		initButtonListeners();
		return true;
	}

	@Override
	protected void onDestroy() {
		_instance = null;
		super.onDestroy();
	}

	private void initInsertPromocodeProcess() {
		if (Log.IS_LOG) {
			Log.i(TAG, "initInsertPromocodeProcess");
		}

		aboutImageView = (ImageView) findViewById(R.id.about_image);
		aboutImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "click on about image mDevHitCountdown=" + mDevHitCountdown);
				}
				// Count taps towards the promocode dialog
				if (mDevHitCountdown > 0) {
					// Starting from 7, the first two taps only decrement. The taps that leave 4
					// down to 1 each show the remaining count and schedule a timeout, and the tap
					// that reaches 0 opens the dialog. At 0 further taps do nothing until a dialog
					// button resets the counter.
					mDevHitCountdown--;
					if (mDevHitCountdown == 0) {
						if (mDevHitSnackbar != null) {
							mDevHitSnackbar.dismiss();
						}
						showInsertPromocodeDialog();
					} else if (mDevHitCountdown > 0 && mDevHitCountdown < 5) {
						mDevHitLastTime = System.currentTimeMillis();
						// Each posted check compares against the latest tap time, so an older
						// check cannot reset a gesture still in progress. If one tap comes at 0 s
						// and the next at 3 s, the check firing at 4 s sees under 4 s since the
						// last tap and does nothing.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (System.currentTimeMillis() > mDevHitLastTime + TAP_WAIT_TIME) {
									renewClickCounter();
									if (mDevHitSnackbar != null) {
										mDevHitSnackbar.dismiss();
									}
									if (Log.IS_LOG) {
										Log.i(TAG, "Break turn debug On process.");
									}
								}
							}
						}, TAP_WAIT_TIME);
						if (mDevHitSnackbar != null) {
							mDevHitSnackbar.dismiss();
						}
						String toastText = _context.getResources().getString(R.string.show_promocode_countdown);
						// Every literal %s in the string is replaced with the taps left, e.g. 3.
						toastText = toastText.replace("%s", String.valueOf(mDevHitCountdown));
						mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content), toastText, Snackbar.LENGTH_SHORT);
						mDevHitSnackbar.show();
					}
				}
			}
		});
	}
	private void initStartDebugListener() {
		versionNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With server logging already on, taps only show the already-on snackbar and the
				// counter is not touched.
				boolean startDebug = UiConst.getSendServerLog(_context);
				if (startDebug) {
					showAlreadyDebugToast();
				} else {
					if (Log.IS_LOG) {
						Log.i(TAG, "click on version number mDevHitCountdown=" + mDevHitCountdown);
					}
					// Start debug process
					if (mDevHitCountdown > 0) {
						mDevHitCountdown--;
						if (mDevHitCountdown == 0) {
							if (mDevHitSnackbar != null) {
								mDevHitSnackbar.dismiss();
							}
							showStartDebugModeDialog();
						} else if (mDevHitCountdown > 0 && mDevHitCountdown < 5) {
							mDevHitLastTime = System.currentTimeMillis();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (System.currentTimeMillis() > mDevHitLastTime + TAP_WAIT_TIME) {
										renewClickCounter();
										if (mDevHitSnackbar != null) {
											mDevHitSnackbar.dismiss();
										}
										if (Log.IS_LOG) {
											Log.i(TAG, "Break turn debug On process.");
										}
									}
								}
							}, TAP_WAIT_TIME);
							if (mDevHitSnackbar != null) {
								mDevHitSnackbar.dismiss();
							}
							String toastText = _context.getResources().getString(R.string.show_debug_countdown);
							toastText = toastText.replace("%s", String.valueOf(mDevHitCountdown));
							mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content), toastText, Snackbar.LENGTH_SHORT);
							mDevHitSnackbar.show();
						}
					} else if (mDevHitCountdown < 0) {
						showAlreadyDebugToast();
					}
				}
			}
		});
	}

	private void initButtonListeners() {
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_visit_web.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty URL makes the button a no-op, and a missing browser is only logged.
				if (!TextUtils.isEmpty(aboutUrl)) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl)));

					} catch (ActivityNotFoundException anfe) {
						if (Log.IS_LOG) {
							Log.e(TAG, "btn_visit_web.onClick ActivityNotFoundException=" + anfe.getMessage(), anfe);
						}
					}
				}
			}
		});
	}

	private void showInsertPromocodeDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.insert_promocode, null);

		final EditText promocodeEdit = (EditText) dialoglayout.findViewById(R.id.promo_code);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.insert_promocode_title);
		builder.setView(dialoglayout);
		// The dialog can only be closed with its buttons, and both of them reset the counter.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.btn_assign, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The counter is reset before validation, so another attempt needs the full seven
				// taps again.
				renewClickCounter();

				String promocode = promocodeEdit.getText().toString();

				if (Log.IS_LOG) {
					Log.i(TAG, "PromocodeDialog click on positive button");
				}

				// Duplicates are rejected before insertPromoCode runs. A null result from the
				// insert means failure; otherwise index 0 holds the keyword count and index 1 the
				// period passed to getMonthesPeriodString.
				if (KeywordUtils.promocodeExist(_context, promocode)) {
					AlertDialogFragment.newInstance(71, R.string.error, R.string.promocode_duplication_error, R.string.btn_close, 0)
							.show(getSupportFragmentManager(), "alertdialog");
				} else {

					Integer[] insertData = KeywordUtils.insertPromoCode(_context, promocode);
					if (insertData == null) {
						AlertDialogFragment.newInstance(71, R.string.error, R.string.promocode_insert_error, R.string.btn_close, 0)
								.show(getSupportFragmentManager(), "alertdialog");
					} else {
						String keywordCountStr = UiUtils.getKeywordsCountString(_context, insertData[0], true);
						String s = _context.getResources().getString(R.string.promocode_inserted_sucessfull);

						// Only the first %s takes the keyword count, and the period text plus a
						// full stop are appended after a space.
						s = s.replaceFirst("%s", keywordCountStr);
						String monthesPeriodString = UiUtils.getMonthesPeriodString(_context, insertData[1], R.string.unlimited_promocode);

						AlertDialogFragment.newInstance(70, R.string.info_title, s + " " + monthesPeriodString + ".", R.string.btn_ok, 0)
								.show(getSupportFragmentManager(), "alertdialog");
					}
				}
			}
		});

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Log.IS_LOG) {
					Log.i(TAG, "PromocodeDialog on Button cancel push");
				}
				renewClickCounter();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Log.IS_LOG) {
					Log.i(TAG, "PromocodeDialog cancel dialog");
				}
			}
		});

		builder.create().show();
	}

	private void showStartDebugModeDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.start_debug_mode, null);

		final EditText userNameEdit = (EditText) dialoglayout.findViewById(R.id.debug_user_name);
		final EditText userEmailEdit = (EditText) dialoglayout.findViewById(R.id.debug_user_email);
		final EditText bugDescriptionEdit = (EditText) dialoglayout.findViewById(R.id.bug_description);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.debug_on_title);
		builder.setView(dialoglayout);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				renewClickCounter();

				String userName = userNameEdit.getText().toString();
				String userEmail = userEmailEdit.getText().toString();
				String bugDescription = bugDescriptionEdit.getText().toString();

				if (Log.IS_LOG) {
					Log.i(TAG, "start Debug Mode userName=" + userName + " userEmail=" + userEmail + " bugDescription=" + bugDescription);
				}

				// All three fields are required; otherwise a DLG_MISSING_DATA alert appears. A
				// negative click on that alert reaches doNegativeClick, which shows a freshly
				// inflated dialog, so earlier entries are not kept.
				if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(bugDescription)) {
					AlertDialogFragment.newInstance(DlgStatic.DLG_MISSING_DATA, R.string.error, R.string.missing_debug_data, 0, R.string.btn_close).show(getSupportFragmentManager(),
							"alertdialog");
				} else {
					// Keeps the last five digits of the current time in milliseconds and appends
					// them to the name: a time ending in ...12345 turns user into user12345.
					String time = String.valueOf(System.currentTimeMillis());
					time = time.substring(time.length() - 5, time.length());
					userName = userName + time;

					// Switches server logging on and stores the tagged name and start time before
					// Log.init and the server report run.
					mSettings.saveInSettings("send_server_log", true, false);
					mSettings.saveInSettings("debug_user_name", userName, false);

					mSettings.saveInSettings("send_log_by_wifi", false, true);

					mSettings.saveInSettings("debug_mode_start_time", System.currentTimeMillis(), true);

					Log.init(About.this);

					// The same text goes to the local log and to the server as a bug message.
					StringBuilder debugInfo = new StringBuilder();
					debugInfo.append("appVersion=").append(CallsAutoresponderApplication.getVersion(_context)).append(" ");
					debugInfo.append("userName=").append(userName).append(" ");
					debugInfo.append("userEmail=").append(userEmail).append(" ");
					debugInfo.append("bugDescription=").append(bugDescription).append(" ");

					Log.i("Start Debug Mode", debugInfo.toString());

					CallsAutoresponderApplication.checkInstalledApps(_context);

					ServerRequestService.sendMessageToServer(_context, "bug", debugInfo.toString());

					if (mDevHitSnackbar != null) {
						mDevHitSnackbar.dismiss();
					}
					mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_on, Snackbar.LENGTH_SHORT);
					mDevHitSnackbar.show();
				}
			}
		});

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Log.IS_LOG) {
					Log.i(TAG, "on Button cancel push");
				}
				renewClickCounter();
			}
		});
		builder.setNeutralButton(R.string.btn_flash_log_to_file, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without storage permission, the flush waits for onRequestPermissionsResult; with
				// it, the log is written at once.
				int permissionCheck = ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
				} else {
					CallsAutoresponderApplication.checkInstalledApps(_context);
					WriteLogService.flushLogToFile(_context);
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Log.IS_LOG) {
					Log.i(TAG, "cancel dialog");
				}
			}
		});

		builder.create().show();
	}

	/**
	 * Reopens the debug dialog after the missing-data alert; other dialog ids go to the base
	 * class.
	 */
	@Override
    protected void doNegativeClick(int id) {
	    switch (id) {
            case DlgStatic.DLG_MISSING_DATA:
                showStartDebugModeDialog();
                break;
            default:
                super.doNegativeClick(id);
        }
    }

	private void showAlreadyDebugToast() {
		if (mDevHitSnackbar != null) {
			mDevHitSnackbar.dismiss();
		}
		mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.show_debug_already, Snackbar.LENGTH_SHORT);
		mDevHitSnackbar.show();
    }

	/**
	 * Refresh click counter.
	 */
	protected void renewClickCounter() {
		// Called from initialization, from the tap timeout and from every dialog button, so each
		// of these paths returns the gestures to seven taps.
		mDevHitCountdown = TAPS_TO_START_DEBUG;
    }

	private void showSnackbar(final int strRes) {
		// Posts to the UI thread, so showMessage can be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Snackbar.make(findViewById(android.R.id.content), strRes, Snackbar.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Entry point for code outside the screen; it does nothing when no About screen is alive.
	 */
	public static void showMessage(int strRes) {
		// Read once: onDestroy may clear the field between a check and a use.
		About instance = _instance;
		if (instance != null) {
			instance.showSnackbar(strRes);
		}
	}
}
