/*
 * Collects a first name, last name and mobile phone for a new contact and inserts it on a
 * background thread. The group id and the account name and type come as extras on the launching
 * intent. They pass unchanged through CreateContactTask to ContactsHandler.createContactInGroup.
 * Save checks the fields and starts the task. The task shows a progress dialog that cannot be
 * cancelled, sets RESULT_OK on success and finishes either way. Cancel finishes with
 * RESULT_CANCELED.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;

public class AddContactActivity extends BaseActivity {
    private static final String TAG = "AddContactActivity";

    private Button _save_button;
    private Button _cancel_button;

    private EditText _first_name;
    private EditText _last_name;
    private EditText _mobile_phone;
    /**
     * -1 means no group was given; getLongExtra also falls back to -1 when the intent has no
     * groupId extra.
     */
    private long groupId = -1;

    private String accountName;
    private String accountType;

    @Override
    protected boolean initialization(Bundle savedInstanceState) {

        final Intent intent = getIntent();

        groupId = intent.getLongExtra("groupId", -1);
        accountName = intent.getStringExtra("accountName");
        accountType = intent.getStringExtra("accountType");

        if (Log.IS_LOG)
            Log.i(TAG, "initialization AddContactActivity groupId=" + groupId + " accountName=" + accountName);

        setContentView(R.layout.add_contact);
        initToolBar(R.string.add_new_contact, R.drawable.ic_home_white, false);

        // fields
        _first_name = (EditText)findViewById(R.id.first_name);
        _last_name = (EditText)findViewById(R.id.last_name);
        _mobile_phone = (EditText)findViewById(R.id.mobile_phone);

        // buttons
        _save_button = (Button)findViewById(R.id.btn_save);
        _cancel_button = (Button)findViewById(R.id.btn_cancel);

        // Must run after the findViewById calls above, because the listeners are set on those
        // button fields.
        initButtonListeners();

        return true;
    }

    private void initButtonListeners() {
        _save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        _cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty intent goes back with the cancel, so the caller's onActivityResult gets
                // non-null data even here.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
    }

    protected void save() {
         String firstNameStr = _first_name.getText().toString();
         String lastNameStr =  _last_name.getText().toString();
         String mobilePhoneStr = _mobile_phone.getText().toString();

         // A contact needs at least one of the two names. First name "Ann" with an empty last name
         // passes this check; both empty shows the missing-name dialog and nothing is saved.
         if (TextUtils.isEmpty(firstNameStr) && TextUtils.isEmpty(lastNameStr)) {
             showMessageDialog(DlgStatic.DLG_MISSING_NAME, R.string.error, R.string.please_input_name);
         } else if (TextUtils.isEmpty(mobilePhoneStr)) {
             // The phone is checked only once a name is present, so with name and phone both
             // missing only the name dialog appears.
             showMessageDialog(DlgStatic.DLG_MISSING_PHONE, R.string.error, R.string.please_input_name);
         } else {
             // The values are read from the views here on the UI thread and copied into the task,
             // so doInBackground never touches the views.
             new CreateContactTask(_context, firstNameStr, lastNameStr, mobilePhoneStr, groupId, accountName, accountType).execute();
         }
     }

    private class CreateContactTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Built with the activity itself as its window context, not with the context passed to the
         * constructor.
         */
        private final ProgressDialog dialog = new ProgressDialog(AddContactActivity.this);

        /**
         * Only the context is held through a weak reference; the typed values are held as they are,
         * so nothing the insert needs can be collected before doInBackground runs.
         */
        private WeakReference<Context> contextRef = null;
        private String firstName = null;
        private String lastName = null;
        private String mobilePhone = null;
        private long groupId;
        private String accountName = null;
        private String accountType = null;


        CreateContactTask(Context context, String fName, String lName, String mPhone, long groupId, String accountName, String accountType) {
            contextRef = new WeakReference<Context>(context);
            firstName = fName;
            lastName = lName;
            mobilePhone = mPhone;
            this.groupId = groupId;

            this.accountName = accountName;
            this.accountType = accountType;
        };

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getResources().getString(R.string.wait));
            // Not cancelable, so the back key cannot dismiss it while the insert is running.
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = contextRef.get();

            // Runs on the worker thread, and the insert goes through the shared ContactsHandler
            // instance for that context.
            ContactsHandler contactsHandler = ContactsHandler.getInstance(context);
            return contactsHandler.createContactInGroup(firstName, lastName, mobilePhone, groupId, accountName, accountType);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing())
                dialog.dismiss();

            // On failure no result is set, so the caller sees the activity's default
            // RESULT_CANCELED; the screen finishes in both cases.
            if (success) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

}
