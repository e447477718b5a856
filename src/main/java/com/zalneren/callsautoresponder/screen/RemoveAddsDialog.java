/*
 * Shows a dialog that asks how the user wants ads removed: upgrade to pro or send an invite. The
 * choice is reported to the target fragment through onActivityResult. Each time the dialog is
 * built, a stored counter goes up by one. From the third showing on, a "don't show again" checkbox
 * appears and writes its state to settings. The show override commits the transaction with state
 * loss allowed. onSaveInstanceState drops the target fragment, so a choice made after state is
 * saved is not delivered.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class RemoveAddsDialog extends DialogFragment {
	/**
	 * Log tag; it is used only when Log.IS_LOG is set.
	 */
	private static String TAG = "RemoveAddsDialog";
	/**
	 * Intent extra key under which the chosen option code is passed to the target fragment.
	 */
	public static final String TYPE = "remove_adds_type";
	
	public static final int TYPE_UPGRADE_TO_PRO = 100;
	public static final int TYPE_SENT_INVITE = 200;
	

	private RadioGroup radioGroup;
	private RadioButton upgradeToProButton;
	private RadioButton sendInviteButton;
	private SettingsHandler settHandler;
	


	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "onCreateDialog");
		settHandler = SettingsHandler.getInstance(getActivity());
		// Read, incremented and saved before any view work, so the counter also rises when the
		// dialog is rebuilt, for example on rotation. Stored 2 becomes 3 here, and this showing
		// displays the checkbox.
		int showCount = settHandler.getIntFromSettings(
				"count_remove_adds", 0);
		showCount++;
		settHandler.saveInSettings(
				"count_remove_adds", showCount, true);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater
				.inflate(R.layout.remove_adds, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_remove_adds_type);
		builder.setMessage(R.string.choose_remove_adds_type_msg);
		
		radioGroup = (RadioGroup) dialoglayout.findViewById(R.id.radioGroup);
		upgradeToProButton = (RadioButton) dialoglayout.findViewById(R.id.radioButton1);
		sendInviteButton = (RadioButton) dialoglayout.findViewById(R.id.radioButton2);
		
		String upgradeToProText = getResources().getString(R.string.upgrade_to_pro_version);
		String sendInviteText = getResources().getString(R.string.send_invite);
		// The radio choice is shown only when both option labels are non-empty; otherwise the
		// invite option is assumed when the button is pressed.
		if(!TextUtils.isEmpty(upgradeToProText) && !TextUtils.isEmpty(sendInviteText)){
			radioGroup.setVisibility(View.VISIBLE);
		}else{
			radioGroup.setVisibility(View.GONE);		
		}
		
		CheckBox checkBox = (CheckBox) dialoglayout.findViewById(R.id.checkbox);
		// Example: on the first and second showings the count is 1 and 2, so the checkbox stays
		// hidden; from 3 on it is visible.
		if(showCount >= 3){
			checkBox.setText(R.string.dont_show_again);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Saved on every toggle, so unchecking again writes false back.
					settHandler.saveInSettings(
							"dont_show_remove_adds_reminder", isChecked, true);
				}
			});
		}else{
			checkBox.setVisibility(View.GONE);
		}
		
		builder.setView(dialoglayout);
		builder.setPositiveButton(R.string.btn_invite,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Log.IS_LOG) Log.i(TAG, "onClick btn_invite");
						
						Intent intent = new Intent();
						// With the group visible but no button checked, the intent carries no TYPE
						// extra at all. The receiver then falls back to whatever default it uses.
						if(radioGroup.getVisibility() == View.VISIBLE){
	                    	int selectedId = radioGroup.getCheckedRadioButtonId();
	                    	if(selectedId == upgradeToProButton.getId()){
	                    		intent.putExtra(TYPE, TYPE_UPGRADE_TO_PRO);
	                    	}else if(selectedId == sendInviteButton.getId()){
	                    		intent.putExtra(TYPE, TYPE_SENT_INVITE);
	                    	}
	                    }else{
	                    	intent.putExtra(TYPE, TYPE_SENT_INVITE);
	                    }
						
						// The target is null after onSaveInstanceState, and then the result is
						// silently dropped.
						Fragment fragment = getTargetFragment();
						if(fragment != null)
							fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
						
						dismiss();
					}
				});
		builder.setNegativeButton(R.string.btn_later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismiss();

					}
				});
		return builder.create();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Unlike the base show, committing with state loss allowed does not throw when the
		// activity has already saved its state. The fragment may then not be restored after
		// recreation.
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
		 // Runs after super has saved the state; from here on getTargetFragment returns null.
		 setTargetFragment(null, -1);
	 }
}
