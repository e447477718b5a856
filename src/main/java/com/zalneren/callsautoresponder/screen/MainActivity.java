/*
 * Runs the main menu screen. On first run with help enabled, it opens the Help tutorial and
 * closes. If the profiles list is set as the main screen, it opens that list and closes. Otherwise
 * it builds the menu. Create, set time and activate either use the app's single status type or
 * first ask for a type in a single-choice dialog. That dialog writes the chosen type code into
 * _coosed_type, and the OK handler reads it and resets it to -1. Keyword and subscription flags
 * from UiConst decide which extra entries are shown and given click handlers. The activate screen
 * is opened for a result, and a result code of -10 from it closes this screen too.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Request code used when opening the activate screen and matched in onActivityResult.
	 */
	private static final int OPEN_ACTIVE_SCREEN = 10;

	private View _createView;
	private View _setTimeView;
	private View _activateView;

	private View _groupManagement;
	private View _subscrManagement;
	private View _buyCredits;
	private View _rewardsProgram;
	private View _reports;
	private View _help;
	
	private View _layoutSubcriptionOptions;
	private View _layoutKeywordsOptions;
	private View _buyKeywordCredits;
	private View _rewardsKeywordProgram;
		
	/**
	 * Type code picked in the type dialog, or -1 for none; showChooseTypeDialog sets it and each
	 * OK handler clears it after use.
	 */
	private int _coosed_type; 
	/**
	 * Preselected index of the type dialog; it is private and never assigned, so it stays 0, the
	 * first listed type.
	 */
	private int _firstIndex;
	
	protected int getLayoutResId() {
		return R.layout.main;
	}

	@Override
	protected boolean clickOnHomeBtn() {
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.IS_LOG)
			Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		// A -10 result from the activate screen closes this screen as well; any other result goes
		// to the base class.
		if (requestCode == OPEN_ACTIVE_SCREEN && resultCode == -10) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean initialization(Bundle savedInstanceState) {

		boolean showHelp = UiConst.needShowHelpScreenOnStart(_context);
		boolean isFirstRun = mSettings.getBooleanFromSettings("first_run", true);
		if (Log.IS_LOG)
			Log.i(TAG, "initialization showHelp=" + showHelp + " isFirstRun=" + isFirstRun);

		// first_run is saved as false before finishing, so the tutorial opens automatically only
		// once; both early-exit branches reach the final return false.
		if (showHelp && isFirstRun) {
			Intent showTutorial = new Intent(_context, Help.class);
			showTutorial.putExtra("first_start", true);
			startActivity(showTutorial);
			mSettings.saveInSettings("first_run", false, true);
			finish();
		} else {
			if (setProfileScreenUsedAsMain()) {
				CallsAutoresponderApplication.openProfilesListScreen(_context, false);
				finish();
				
			} else {
			
				setContentView(getLayoutResId());
				initToolBar(-1, R.drawable.ic_exit_white, false);

				_createView = findViewById(R.id.create_layout);
				_setTimeView = findViewById(R.id.set_time_layout);
				_activateView = findViewById(R.id.activate_layout);
	
				_groupManagement = findViewById(R.id.groups_management);
				_subscrManagement = findViewById(R.id.subscr_management);
				_buyCredits = findViewById(R.id.buy_credits);
				_rewardsProgram = findViewById(R.id.rewards_program);
				_reports = findViewById(R.id.reports);
				_help = findViewById(R.id.help);
				
				_layoutSubcriptionOptions = findViewById(R.id.subscription_layout);
				_layoutKeywordsOptions = findViewById(R.id.keyword_layout);
				
				_buyKeywordCredits = findViewById(R.id.keywords_buy_credits);
				_rewardsKeywordProgram = findViewById(R.id.keywords_rewards_program);
	
				_createView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (Log.IS_LOG)
							Log.i(TAG, "onClick on create");
	
						if (CallsAutoresponderApplication.isOneStatusTypeApp(_context)) {
							openCreateView(CallsAutoresponderApplication.getOneType(_context));
						} else {
							showChooseTypeDialog(new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Resetting to -1 after use keeps an old choice from being
									// reused by a later OK press.
									if (_coosed_type != -1) {
										openCreateView(_coosed_type);
										_coosed_type = -1;
									}
									if (dialog != null){
										dialog.cancel();
									}
								}
							});
						}
					}
	
				});
	
				_setTimeView.setOnClickListener(new View.OnClickListener() {
	
					public void onClick(View v) {
						if (Log.IS_LOG)
							Log.i(TAG, "onClick on set time");
	
						if (CallsAutoresponderApplication.isOneStatusTypeApp(_context)) {
							openSetTimeView(CallsAutoresponderApplication.getOneType(_context));
						} else {
							showChooseTypeDialog(new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Log.IS_LOG) Log.i(TAG, "onClick _coosed_type=" + _coosed_type);
									if (_coosed_type != -1) {
										
										openSetTimeView(_coosed_type);
										_coosed_type = -1;
									} 
									if (dialog != null) {
										dialog.cancel();
									}
								}
							});
						}
					}
				});
	
				_activateView.setOnClickListener(new View.OnClickListener() {
	
					public void onClick(View v) {
						if (Log.IS_LOG)
							Log.i(TAG, "onClick on activate");
	
						if (CallsAutoresponderApplication.isOneStatusTypeApp(_context)) {
							openActivateView(CallsAutoresponderApplication.getOneType(_context));
						} else {
							showChooseTypeDialog(new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (_coosed_type != -1) {
										openActivateView(_coosed_type);
										_coosed_type = -1;
									}
									if (dialog != null) {
										dialog.cancel();
									}
								}
							});
						}
					}
				});
				
				
				// The keyword block and its two entries are visible and clickable only when
				// keywords are enabled.
				if (UiConst.getHasKeywords(_context)) {
					_layoutKeywordsOptions.setVisibility(View.VISIBLE);
					_buyKeywordCredits.setVisibility(View.VISIBLE);
					_rewardsKeywordProgram.setVisibility(View.VISIBLE);
					
					_buyKeywordCredits.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(_context, BuyKeywords.class);
							intent.putExtra("showSpecialDialog", true);
							startActivity(intent);
						}
					});
					
					
					_rewardsKeywordProgram.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(_context, RewardsKeywords.class));
						}
					});
				} else {
					_layoutKeywordsOptions.setVisibility(View.GONE);
					_buyKeywordCredits.setVisibility(View.GONE);
					_rewardsKeywordProgram.setVisibility(View.GONE);
				}
				
				// With a subscription, the group and dashboard entries open screens; with keywords
				// only, the dashboard stays and the subscription block is hidden; with neither,
				// the subscription block is hidden and the dashboard view gets no handler here.
				if (UiConst.getHasSubscription(_context)) {
					_groupManagement.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity(new Intent(_context, GroupChooser.class));
						}
					});
					
					_subscrManagement.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(_context, KeywordDashboard.class));
						}
					});
					
					_buyCredits.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
					
					_rewardsProgram.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
				} else  if (UiConst.getHasKeywords(_context)) {
					_subscrManagement.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(_context, KeywordDashboard.class));
						}
					});
					
					//hide subscription options
					_layoutSubcriptionOptions .setVisibility(View.GONE);
					_groupManagement.setVisibility(View.GONE);
					_buyCredits.setVisibility(View.GONE);
					_rewardsProgram.setVisibility(View.GONE);
				} else {
					//hide subscription options
					_layoutSubcriptionOptions.setVisibility(View.GONE);
					_groupManagement.setVisibility(View.GONE);
					_buyCredits.setVisibility(View.GONE);
					_rewardsProgram.setVisibility(View.GONE);
				}
	
				_reports.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(_context, SentList.class));
					}
				});
				
				_help.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the Help screen only when showHelperSubmenu returns false.
						if (!showHelperSubmenu(getResources().getString(R.string.menu_help))) {
							startActivity(new Intent(_context, Help.class));
						}
					}
				});
				
				// The notice about the new main screen is checked only when no new-version dialog
				// was shown, and its flag is saved as false afterwards, so it appears at most
				// once.
				if (!showNewInVersionDlgIfNeed()) {
					if (mSettings.getBooleanFromSettings("show_ver_51_upd_news_dialog", false)) { //show dialog about the new main screen
						showMessageDialog(DlgStatic.DLG_SHOW_UPDATE_TO_51, R.string.info_title, R.string.new_main_screen_msg);
						mSettings.saveInSettings("show_ver_51_upd_news_dialog", false, true);
					} 
				}
				
				return true;
			}
		}
		return false;
	}

	private void showChooseTypeDialog(DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_status_type);

		final CharSequence[] typesNames = getTypesArr();
		// Seeds the choice from the preselected index, so pressing OK without touching the list
		// still opens the first listed type.
		_coosed_type = getChoosedType(typesNames, _firstIndex);
		builder.setSingleChoiceItems(typesNames, _firstIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				_coosed_type = getChoosedType(typesNames, which);
			}
		});
		builder.setPositiveButton(R.string.btn_ok, onClickListener);
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Lists only the enabled features, in the order responder, keywords, sender, subscription, so
	 * positions here can differ from positions in the resource array.
	 */
	private CharSequence[] getTypesArr() {
		ArrayList<String> list = new ArrayList<String>();
		String[] namesArr = getResources().getStringArray(R.array.status_types_names);
		if (UiConst.getIsResponder(_context)) {
			list.add(namesArr[0]);
		}
		if (UiConst.getHasKeywords(_context)) {
			list.add(namesArr[1]);
		}
		if (UiConst.getIsSender(_context)) {
			list.add(namesArr[2]);
		}
		if (UiConst.getHasSubscription(_context)) {
			list.add(namesArr[3]);
		}
		return list.toArray(new CharSequence[list.size()]);
	}

	/**
	 * Maps by name rather than index because getTypesArr skips entries. Example: with responder
	 * off and keywords on, position 0 is namesArr[1] and gives type 3. Names 0 to 3 map to codes
	 * 1, 3, 2 and 4, and a negative which gives -1.
	 */
	private int getChoosedType(CharSequence[] typesNames, int which) {
		int choosedType = -1;
		if (Log.IS_LOG) Log.i(TAG, "getChoosedType which=" + which);
		if (which >= 0) {
			CharSequence typeName = typesNames[which];
			String[] namesArr = getResources().getStringArray(R.array.status_types_names);
			if (typeName.equals(namesArr[0])) {
				choosedType = 1;
			} else if (typeName.equals(namesArr[1])) {
				choosedType = 3;
			} else if (typeName.equals(namesArr[2])) {
				choosedType = 2;
			} else if (typeName.equals(namesArr[3])) {
				choosedType = 4;
			}			
		}
		return choosedType;
	}

	protected void openCreateView(int type) {
		if (Log.IS_LOG)
			Log.i(TAG, "openCreateView type=" + type);

		// A null class means there is no edit screen for this type, and nothing opens.
		Class createEditClass = CallsAutoresponderApplication.getEditStatusClass(type);
		if (createEditClass != null) {
			startActivity(new Intent(_context, createEditClass).putExtra("status_type", type));
		}
	}

	protected void openSetTimeView(int type) {
		if (Log.IS_LOG)
			Log.i(TAG, "openSetTimeView type=" + type);

		Class setTimeClass = CallsAutoresponderApplication.getSetStatusTimeClass(_context, type);
		if (setTimeClass != null) {
			startActivity(new Intent(_context, setTimeClass));
		}
	}

	protected void openActivateView(int type) {
		if (Log.IS_LOG)
			Log.i(TAG, "openActivateView type=" + type);

		Class activateClass = CallsAutoresponderApplication.getActivateProfileClass(_context);

		Intent intent = new Intent(_context, activateClass);
		intent.putExtra("status_type", type);
		// Started for a result so that a -10 reply can close this screen in onActivityResult.
		startActivityForResult(intent, OPEN_ACTIVE_SCREEN);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
