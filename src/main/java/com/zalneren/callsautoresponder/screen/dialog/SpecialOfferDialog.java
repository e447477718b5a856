/*
 * A dialog that promotes a special in-app offer with a buy button, a close button and a "don't
 * show again" checkbox. Ticking the checkbox at once stores show_special_offer_dialog as false,
 * and unticking it stores true. Buy loads the keyword billing entry with id 2 from the database
 * and hands it to the host's runInAppBilling, so the host must be a KeywordBillingActivity.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.KeywordBillingActivity;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SpecialOfferDialog extends DialogFragment {
    private static final String TAG = "SpecialOfferDialog";

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(Log.IS_LOG)Log.i(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.special_offer_dialog, null);

        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
        checkBox.setText(R.string.dont_show_again);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every change rather than on close, so the choice holds even if the
                // dialog is dismissed with back.
                SettingsHandler.getInstance(SpecialOfferDialog.this.getActivity()).saveInSettings("show_special_offer_dialog", !isChecked, true);
            }
        });

        Button buyOfferBtn = (Button) dialogView.findViewById(R.id.btn_buy_special_offer);
        buyOfferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Log.IS_LOG)Log.i(TAG, "buyOfferBtn.onClick");
                Activity activity = SpecialOfferDialog.this.getActivity();
                // With a detached fragment the click does nothing and the dialog stays open.
                if(activity!=null) {
                    // Looked up on each click, so the current database row is used.
                    KeywordBillingData billingData = DbHandler.getInstance(SpecialOfferDialog.this.getActivity()).getKeywordIaBillingTbl().getKeywordBillingDataById(2);
                    ((KeywordBillingActivity) activity).runInAppBilling(billingData);
                    dismiss();
                }
            }
        });

        Button closeBtn = (Button) dialogView.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Log.IS_LOG)Log.i(TAG, "closeBtn.onClick");
                // Only dismisses; the checkbox choice has already been saved.
                dismiss();
            }
        });

	    builder.setView(dialogView);

    	// The builder gets no buttons of its own; the layout's buttons call dismiss themselves.
    	return builder.create();
	}
}
