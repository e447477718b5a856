/*
 * Builds a dialog that creates a contact group. The user picks an account from a spinner filled
 * with ContactsHandler's accounts and types a name, and the Add button passes that name with the
 * account's type and name to the host activity's addGroup. The host must be a GroupChooser, or the
 * cast in the Add handler fails. show is overridden to commit with state loss allowed, so the
 * dialog can be added even after the host has saved its state.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalneren.callsautoresponder.data.AccountData;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.screen.GroupChooser;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class AddGroupDialog extends DialogFragment {
	private static String TAG = "AddGroupDialog";

    /**
     * Kept as a field so the Add handler can map the selected spinner position back to its
     * AccountData.
     */
    private ArrayAdapter<AccountData> _accountTypesAdapter;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    if(Log.IS_LOG)Log.i(TAG, "onCreateDialog");
	    ContactsHandler contactsHandler = ContactsHandler.getInstance(getActivity());

	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflated without a parent because the AlertDialog attaches it through setView.
	    View dialoglayout = inflater.inflate(R.layout.add_group, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.btn_add_group);

	    builder.setView(dialoglayout);

        if(Log.IS_LOG)Log.i(TAG, "dialoglayout");

        final Spinner sp = (Spinner) dialoglayout.findViewById(R.id.accounts);
        if(Log.IS_LOG)Log.i(TAG, "AppCompatSpinner");

	    ArrayList<AccountData> typesList = contactsHandler.getAllAccounts();

        // With simple_spinner_item, ArrayAdapter shows each AccountData as the text of its
        // toString.
        _accountTypesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, typesList);
        _accountTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if(Log.IS_LOG)Log.i(TAG, "setAdapter");
        sp.setAdapter(_accountTypesAdapter);
        final EditText input = (EditText) dialoglayout.findViewById(R.id.new_account_name);

	    builder.setPositiveButton(R.string.btn_add,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
                        // With an empty account list no group is added. Without this check the
                        // position lookup would have no item.
                        if(sp.getCount()>0) {
                            int position = sp.getSelectedItemPosition();
                            AccountData account = _accountTypesAdapter.getItem(position);
                            // The name is passed on unchecked, so an empty field gives an empty
                            // string.
                            String groupName = input.getText().toString();
                            ((GroupChooser)getActivity()).addGroup(groupName, account.getType(), account.getName());
                            dismiss();
                        }
	                }
	            });

	    builder.setNegativeButton(R.string.btn_cancel,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dismiss();
	                }
	            });

	    return builder.create();
	}

	@Override
    public void show(FragmentManager manager, String tag)
    { 
        // commitAllowingStateLoss avoids the exception a plain commit throws after the host saved
        // its state, but the dialog may then not be restored later.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
