/*
 * A menu dialog that offers three ways to add contacts to a group: pick from device contacts, add
 * one manually, or import a file. The account name, account type and group id travel in the
 * fragment arguments, are read back in onCreateDialog and are sent as extras to the activity that
 * is started. Each choice starts its activity through the host activity's startActivityForResult
 * with a GroupContactsActivity request code, so the result arrives at the host rather than at this
 * fragment. show commits with state loss allowed.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.screen.AddContactActivity;
import com.zalneren.callsautoresponder.screen.ContactsPickerActivity;
import com.zalneren.callsautoresponder.screen.GroupContactsActivity;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class ChooseAddContactTypeDialog extends DialogFragment {
    private static String TAG = "ChooseAddContactTypeDialog";

    private String[] addContactsTypes;
    private String typePickFromContacts;
    private String typeAddManually;
    private String typeImport;

    private String accountName;
    private String accountType;
    private long groupId;

    /**
     * The framework recreates the fragment through this empty constructor; the values then come
     * from the restored arguments.
     */
    public ChooseAddContactTypeDialog() {
    }

    /**
     * Values go into the arguments Bundle rather than fields so they survive the fragment being
     * recreated.
     */
    public ChooseAddContactTypeDialog(Context context, String accName, String accType, long group){
        Bundle args = new Bundle();
        args.putString("accountName", accName);
        args.putString("accountType", accType);
        args.putLong("groupId", group);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(Log.IS_LOG)Log.i(TAG, "onCreateDialog");
        Context context = getActivity();
        // Read again each time the dialog is built, which fills the fields the click handlers
        // below rely on.
        accountName = getArguments().getString("accountName");
        accountType = getArguments().getString("accountType");
        groupId = getArguments().getLong("groupId");

        // A click is matched by comparing text, so array entries must equal these three strings
        // exactly. Any other entry does nothing.
        addContactsTypes = context.getResources().getStringArray(R.array.add_contacts_types);
        typePickFromContacts = context.getResources().getString(R.string.add_type_pick);
        typeAddManually = context.getResources().getString(R.string.add_type_manual);
        typeImport = context.getResources().getString(R.string.add_type_import);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(addContactsTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String clickType = addContactsTypes[which];
                if( clickType.equals(typePickFromContacts) ){
                    pickFromContacts();
                }else if ( clickType.equals(typeAddManually) ){
                    addContact();
                }else if ( clickType.equals(typeImport) ){
                    importContacts();
                }
            }
        });
        return builder.create();
    }

    protected void pickFromContacts(){
        if(Log.IS_LOG)Log.i(TAG, "pickFromContacts");
        // Picking sends the account name and type but, unlike addContact, no group id.
        Intent intent = new Intent(getActivity(), ContactsPickerActivity.class);
        intent.putExtra("accountName", accountName);
        intent.putExtra("accountType", accountType);
        getActivity().startActivityForResult(intent, GroupContactsActivity.REQUEST_CODE_PICK_CONTACTS);
    }

    protected void addContact(){
        if(Log.IS_LOG)Log.i(TAG, "addContact accountType="+accountType+" accountName="+accountName);
        Intent intent = new Intent(getActivity(), AddContactActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("accountName", accountName);
        intent.putExtra("accountType", accountType);
        getActivity().startActivityForResult(intent, GroupContactsActivity.REQUEST_CODE_ADD_CONTACT);
    }

    protected void importContacts() {
        if(Log.IS_LOG)Log.i(TAG, "importContacts");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        getActivity().startActivityForResult(Intent.createChooser(intent, "Open CSV"), GroupContactsActivity.REQUEST_CODE_IMPORT_CONTACT);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Same state-loss-tolerant commit as the other dialogs, so showing the menu after the host
        // has saved its state does not throw.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
