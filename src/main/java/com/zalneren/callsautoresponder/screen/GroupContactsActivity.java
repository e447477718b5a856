/*
 * Shows the members of one contacts group as a list and lets the user open, add, import, export
 * and delete them. The group id, name and account come from the launching intent. query builds a
 * ContactsContract.Data selection for that group's membership rows and hands it to
 * LoaderAsyncQueryHandler; setAdapter later swaps the resulting mCursor into ContactAdapter, whose
 * item ids are contact ids. Add, export and import jobs run in AddContactGroupIntentService, which
 * reports through listeners registered with its static methods. The activity registers them when a
 * job starts and again in onResume, and removes the progress listener in onPause when a dialog is
 * open. Deletes run in DeleteContactsAsyncTask over the contact ids that checkDeleteItem gathers
 * in deleteList, and a successful delete ends in onFinishDeleting.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.screen.dialog.ChooseAddContactTypeDialog;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.ProcessListener;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Uses deleteList, mCursor, mProgressDialog, mActivity and the delete-mode hooks from its base
 * classes, which the overrides below plug into.
 */
public class GroupContactsActivity extends ListSelectedActivity {
    private static final String TAG = "GroupContactsActivity";

    /**
     * Request codes matched in onActivityResult; the pick and import codes start background
     * service jobs, while the add code is only logged.
     */
    public static final int REQUEST_CODE_ADD_CONTACT = 1;
    public static final int REQUEST_CODE_PICK_CONTACTS = 2;
    public static final int REQUEST_CODE_IMPORT_CONTACT = 3;

    /**
     * Delete variants passed as the single parameter of DeleteContactsAsyncTask; each one selects
     * a different ContactsHandler call in doInBackground.
     */
    private static final int DELETE_TYPE_FROM_ONE_GROUP = 1;
    private static final int DELETE_TYPE_FROM_ALL_GROUPS = 2;
    private static final int DELETE_TYPE_FROM_CONTACTS = 3;

    /**
     * Intent extra keys read in initialization.
     */
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String ACCOUNT_NAME = "accountName";
    public static final String ACCOUNT_TYPE = "accountType";

    /**
     * Stays -1 if the launching intent carries no group id, and the membership query then matches
     * that value.
     */
    private long groupId = -1;
    private String groupName;
    private String groupSourceId;

    private String accountName;
    private String accountType;

    private ContactsHandler contactsHandler;
    private ListView contactList;
    private ContactAdapter contactAdapter;
    private LoaderAsyncQueryHandler queryHandler;

    /**
     * The chosen dialog entry is identified by comparing its text with these three labels, so the
     * array entries must equal these strings for a delete task to start.
     */
    private String[] deleteContactsTypes;
    private String typeDeleteFromOneGroup;
    private String typeDeleteFromAllGroups;
    private String typeDeleteFromContctList;

    private Button _add_button;
    private Button _add_group;
    private View _topButtons;
    private View _bottomButtons;

    /**
     * Holds the service's finish message so the UI-thread runnable in
     * CustomProgressListener.onFinish can put it into the export result text.
     */
    private String dialogMsg;

    /**
     * Called from DeleteContactsAsyncTask.onPostExecute after a successful delete. It posts to the
     * UI thread, empties the selection, leaves delete mode, reloads the list and closes the
     * spinner opened in showChooseDeleteTypeDialog.
     */
    protected void onFinishDeleting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onFinishDeleting"
                    );
                }

                // Drops the ids just processed so a later delete starts from an empty selection.
                deleteList.clear();
                turnDeleteMode(false);
                reQuery();
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected void setAdapter() {
        // CursorAdapter.changeCursor closes the cursor it replaces, so a previous cursor must not
        // be read after this call.
        contactAdapter.changeCursor(mCursor);
    }

    @Override
    protected void onListItemClick() {
        // Only logs; row taps are handled by CustomItemOnClick, which is set on the list in
        // initialization.
        if (Log.IS_LOG) {
            Log.i(TAG, "onListItemClick selectedItemId="
                    + selectedItemId
            );
        }
    }

    @Override
    protected void onTurnDeleteMode(boolean isOn) {
        super.onTurnDeleteMode(isOn);
        // Delete mode swaps the add/export bar for the bottom bar, so only one of the two bars is
        // visible after this call.
        if (isOn) {
            _topButtons.setVisibility(View.GONE);
            _bottomButtons.setVisibility(View.VISIBLE);
        } else {
            _topButtons.setVisibility(View.VISIBLE);
            _bottomButtons.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean processDelete() {
        showChooseDeleteTypeDialog();
        return false;
    }

    /**
     * Opens the tapped contact in whatever app handles ACTION_VIEW for a Contacts URI; the id
     * comes from the CONTACT_ID column, not the data row id.
     */
    protected class CustomItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (Log.IS_LOG) {
                Log.i(TAG, "onItemClick position="
                        + position
                );
            }
            // getItemId returns -1 when the cursor read fails, and the URI then ends in -1.
            long contactID = contactAdapter.getItemId(position);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String
                        .valueOf(contactID));
                intent.setData(uri);
                _context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG) {
                    Log.e(TAG, "onItemClick ActivityNotFoundException="
                            + anfe.getMessage(), anfe);
                }
            }
        }
    }

    /**
     * Binds rows from the membership query: column 1 is DISPLAY_NAME and column 2 is CONTACT_ID,
     * in the order of the projection in query.
     */
    private class ContactAdapter extends CursorAdapter {
        LayoutInflater inflater;

        ContactAdapter(Context context) {
            // Starts with no cursor and without auto-requery; data arrives through changeCursor in
            // setAdapter.
            super(context, null, false);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Keeps the row's views in a ViewHolder tag so that bindView skips repeated
            // findViewById calls on recycled rows.
            final View rowView = inflater.inflate(R.layout.simple_deleted_list_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.displayName = (TextView) rowView.findViewById(R.id.text);
            holder.deleteCheckBox = (CheckBox) rowView.findViewById(R.id.delete_id);
            holder.checkBoxDelimiter = (View) rowView.findViewById(R.id.checkbox_delim);
            rowView.setTag(holder);
            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int position = cursor.getPosition();

            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            // The column indices follow the projection array in query; reordering that array
            // breaks this binding and getItemId.
            String displName = cursor.getString(1);
            viewHolder.displayName.setText(displName);
            // Recycled rows keep their old checkbox state, so each bind resets it from deleteList,
            // keyed by contact id, when bindMultipleDelete returns true.
            if (bindMultipleDelete(position, viewHolder)) {
                long id = cursor.getLong(2);
                boolean checked = deleteList.contains(Long.valueOf(id));
                viewHolder.deleteCheckBox.setChecked(checked);
            }
        }

        @Override
        public long getItemId(int position) {
            long contactId;
            try {
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                contactId = cursor.getLong(2);
            } catch (Exception e) {
                if (Log.IS_LOG) {
                    Log.e(TAG, e.getMessage());
                }
                contactId = -1;
            }

            return contactId;
        }
    }

    /**
     * Reads the group and account from the intent and wires the buttons, list and adapter. It then
     * runs the base initialization and the first query; queryHandler is created here before query
     * uses it.
     */
    protected boolean initialization(Bundle savedInstanceState) {
        mActivity = this;
        setContentView(R.layout.contact_list);
        Intent intent = getIntent();
        groupId = intent.getLongExtra(GroupContactsActivity.GROUP_ID, -1);
        groupName = intent.getStringExtra(GroupContactsActivity.GROUP_NAME);
        accountName = intent.getStringExtra(GroupContactsActivity.ACCOUNT_NAME);
        accountType = intent.getStringExtra(GroupContactsActivity.ACCOUNT_TYPE);
        initToolBar(groupName, R.drawable.ic_home_white, true);
        if (Log.IS_LOG) {
            Log.i(TAG, "initialization groupId=" + groupId + " groupName=" + groupName
                    + " groupSourceId=" + groupSourceId);
        }

        View bottomBtns = (View) findViewById(R.id.bottom_buttons);
        _add_button = (Button) findViewById(R.id.adds_btn);
        _add_group = (Button) findViewById(R.id.add_group);
        _topButtons = (View) findViewById(R.id.top_buttons);
        _bottomButtons = (View) findViewById(R.id.bottom_buttons);
        // The bottom bar starts hidden; onTurnDeleteMode shows it only in delete mode.
        bottomBtns.setVisibility(View.GONE);
        _add_button.setText(R.string.btn_add_contacts);
        _add_group.setText(R.string.btn_export_contacts);

        _add_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddContactsChooser();
            }
        });

        _add_group.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exportContacts();
            }
        });

        // The labels are loaded once here and reused by showChooseDeleteTypeDialog.
        deleteContactsTypes = getResources().getStringArray(R.array.delete_contacts_types);
        typeDeleteFromOneGroup = getResources().getString(R.string.delete_type_from_one_group);
        typeDeleteFromAllGroups = getResources().getString(R.string.delete_types_from_all_groups);
        typeDeleteFromContctList = getResources().getString(R.string.delete_types_from_contact_list);
        queryHandler = new LoaderAsyncQueryHandler(_context, this);
        contactList = (ListView) findViewById(R.id.contact_list);
        contactAdapter = new ContactAdapter(_context);
        contactList.setAdapter(contactAdapter);
        contactsHandler = ContactsHandler.getInstance(_context);
        contactList.setOnItemClickListener(new CustomItemOnClick());
        // Keeps rows from taking focus so that taps reach the list's item click listener even
        // though each row holds a checkbox.
        contactList.setItemsCanFocus(false);
        super.initialization(savedInstanceState);

        query();
        return true;
    }

    /**
     * Removes the service's progress listener and drops the dialog only when a dialog is open; the
     * job itself is not stopped, and onResume attaches a listener again.
     */
    protected void onPause() {
        if (Log.IS_LOG) {
            Log.i(TAG, "onPause");
        }
        if (mProgressDialog != null) {
            AddContactGroupIntentService.removeUiProgressListener();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        super.onPause();
    }

    /**
     * Reconnects the UI to a job that is still running in AddContactGroupIntentService. The job
     * type picks the listener and the dialog style, and when no job runs the service's
     * notification is removed. For example, an export started before a pause reports
     * TYPE_EXPORT_GROUP_CONTACTS here and gets a horizontal progress dialog again.
     */
    protected void onResume() {
        super.onResume();
        int processType = AddContactGroupIntentService.getProcessType();
        if (Log.IS_LOG) {
            Log.i(TAG, "onResume processType=" + processType);
        }
        if (processType == AddContactGroupIntentService.TYPE_NONE) {
            AddContactGroupIntentService.removeNotification(_context);
            if (Log.IS_LOG) {
                Log.i(TAG, "No background process. Remove notification.");
            }
        } else if (processType == AddContactGroupIntentService.TYPE_ADD_RAW_CONTACTS_TO_GROUP) {
            AddContactGroupIntentService
                    .addUiProgressListener(new CustomProgressListener(
                            PROCESS_TYPE_PICK_CONTACTS));
            showProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                    R.string.adding_contacts_to_group_process);
        } else if (processType == AddContactGroupIntentService.TYPE_EXPORT_GROUP_CONTACTS) {
            AddContactGroupIntentService.addUiProgressListener(new CustomProgressListener(
                    PROCESS_TYPE_EXPORT_CONTACTS));
            showProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                    R.string.adding_contacts_to_group_process);
        } else if (processType == AddContactGroupIntentService.TYPE_IMPORT_CONTACTS_TO_GROUP) {
            AddContactGroupIntentService.addUiProcessListener(new CustomProcessListener());
            showProgressDialog(ProgressDialog.STYLE_SPINNER, R.string.please_wait_title);
        }

    }

    /**
     * Supplies the ids of every contact in this group as ContactsHandler reports them.
     */
    protected ArrayList<Long> getSelectedAllIds() {
        return contactsHandler.getContactsIds(groupId);
    }

    /**
     * Passes the account and the group id to ChooseAddContactTypeDialog, shown under a fixed
     * fragment tag.
     */
    private void showAddContactsChooser() {
        ChooseAddContactTypeDialog dialog = new ChooseAddContactTypeDialog(this, accountName, accountType,
                groupId);
        dialog.show(getSupportFragmentManager(), "chooseaddcontacttypedialog");
    }

    /**
     * Starts the export job, then attaches a listener marked as an export so that onFinish shows a
     * result dialog, then opens a horizontal dialog that onProgress fills.
     */
    private void exportContacts() {
        if (Log.IS_LOG) {
            Log.i(TAG, "exportContacts groupId=" + groupId + " groupName=" + groupName);
        }
        AddContactGroupIntentService
                .exportGroupContacts(_context, groupId, groupName, accountName, accountType);
        AddContactGroupIntentService.addUiProgressListener(new CustomProgressListener(
                PROCESS_TYPE_EXPORT_CONTACTS));
        showProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                R.string.adding_contacts_to_group_process);
    }

    /**
     * Tags a CustomProgressListener with the job it follows; only PROCESS_TYPE_EXPORT_CONTACTS
     * gets a result dialog in onFinish.
     */
    private final static int PROCESS_TYPE_PICK_CONTACTS = 10;
    private final static int PROCESS_TYPE_EXPORT_CONTACTS = 20;

    protected class CustomProgressListener implements ProgressListener {
        private int processType;

        CustomProgressListener(int type) {
            processType = type;
        }

        @Override
        public void onProgress(int persent) {
            if (Log.IS_LOG) {
                Log.i("CustomProgressListener", "onProgress persent=" + persent);
            }
            // The percentage is applied only while the activity is alive and a dialog exists, so
            // callbacks that arrive after onPause or onDestroy are dropped.
            if (mActivity != null && !mActivity.isFinishing() && mProgressDialog != null) {
                mProgressDialog.setProgress(persent);
            }
        }

        @Override
        public void onFinish(final int errorCode, final String msg) {

            if (Log.IS_LOG) {
                Log.i("CustomProgressListener", "onFinish");
            }
            if (mActivity != null && !mActivity.isFinishing()) {
                dismissProgressDialog();
                reQuery();
                if (processType == PROCESS_TYPE_EXPORT_CONTACTS) {
                    dialogMsg = msg;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorCode == 1) {
                                String message = _context.getResources().getString(
                                        R.string.export_contacts_sucessfully);
                                // String.replace swaps each literal %s rather than applying a
                                // format; with a template "Exported to %s" and msg "Work", the
                                // alert reads "Exported to Work".
                                message = message.replace("%s", dialogMsg);

                                AlertDialogFragment.newInstance(
                                        DlgStatic.DLG_EXPORT_FINISHED_OK, R.string.info_title,
                                        message, R.string.btn_close, 0).show(
                                        getSupportFragmentManager(), "alertdialog");
                            } else if (errorCode == 2) {
                                showMessageDialog(DlgStatic.DLG_EXPORT_FINISHED_ERROR,
                                        R.string.error, R.string.export_contacts_error);

                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Follows a CSV import: onFinish copies the count and line lists into the fields that
     * createImportResultString reads, then shows the report on the UI thread.
     */
    protected class CustomProcessListener implements ProcessListener {
        @Override
        public void onFinish(int sucess, ArrayList<Integer> badData,
                             ArrayList<Integer> duplicate, ArrayList<Integer> error) {
            if (Log.IS_LOG) {
                Log.i("CustomProcessListener", "onFinish");
            }

            if (mActivity != null && !mActivity.isFinishing()) {
                importReportOkCount = sucess;
                importBadDataLines = badData;
                importDuplicateLines = duplicate;
                importErrorLines = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner closes before the report dialog opens, and the list reloads
                        // to show the imported contacts.
                        dismissProgressDialog();
                        showImportResultDialog();
                        reQuery();
                    }
                });
            }
        }

        @Override
        public void onError(final int errorCode) {
            if (Log.IS_LOG) {
                Log.i("CustomProcessListener", "onError errorCode=" + errorCode);
            }
            if (mActivity != null && !mActivity.isFinishing()) {
                // Only errorCode 1 is shown to the user; other codes are only logged.
                if (errorCode == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showMessageDialog(DlgStatic.DLG_IMPORT_FILE_ERROR,
                                    R.string.error, R.string.err_file_import_exception);
                        }
                    });

                }
            }
        }
    }

    /**
     * Selects the group-membership data rows of this groupId that lie in a visible group; groupId
     * is a long, so it goes into the text without quoting. Names sort case-insensitively,
     * uppercased under localized collation. Results arrive through queryHandler and reach the list
     * via setAdapter.
     */
    private void query() {
        String where = GroupMembership.GROUP_ROW_ID + "=" + groupId
                + " AND " + ContactsContract.Data.MIMETYPE + "='"
                + GroupMembership.CONTENT_ITEM_TYPE + "'" + " AND "
                + ContactsContract.Data.IN_VISIBLE_GROUP + "=1";
        String sort = "Upper(" + ContactsContract.Data.DISPLAY_NAME + ") COLLATE LOCALIZED ASC";
        // This order fixes the indices that ContactAdapter reads: 0 is _ID, 1 is DISPLAY_NAME, 2
        // is CONTACT_ID.
        String[] projection = new String[]{
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.CONTACT_ID,
        };

        queryHandler.startQuery(1, null,
                ContactsContract.Data.CONTENT_URI, projection, where, null, sort);
    }

    /**
     * Adds the name view to the base holder, whose checkbox and delimiter newView also fills.
     */
    protected class ViewHolder extends BaseActivity.DeletableViewHolder {
        TextView displayName;
    }

    /**
     * Lists the delete types from resources; the chosen entry's text picks the DELETE_TYPE
     * constant for a new DeleteContactsAsyncTask.
     */
    private void showChooseDeleteTypeDialog() {
        if (Log.IS_LOG) {
            Log.i(TAG, "showChooseDeleteTypeDialog");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(deleteContactsTypes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The spinner is shown before the task starts. It is dismissed in
                // onFinishDeleting when the delete result is true, else in onPostExecute.
                showProgressDialog(ProgressDialog.STYLE_SPINNER, -1);
                String clickType = deleteContactsTypes[which];
                if (clickType.equals(typeDeleteFromOneGroup)) {
                    new DeleteContactsAsyncTask((GroupContactsActivity) mActivity)
                            .execute(new Integer[]{DELETE_TYPE_FROM_ONE_GROUP});
                } else if (clickType.equals(typeDeleteFromAllGroups)) {
                    new DeleteContactsAsyncTask((GroupContactsActivity) mActivity)
                            .execute(new Integer[]{DELETE_TYPE_FROM_ALL_GROUPS});

                } else if (clickType.equals(typeDeleteFromContctList)) {
                    new DeleteContactsAsyncTask((GroupContactsActivity) mActivity)
                            .execute(new Integer[]{DELETE_TYPE_FROM_CONTACTS});
                }
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the contacts in deleteList off the UI thread. It holds the activity through a
     * WeakReference so a finished activity can be collected, and it checks the activity again at
     * each step.
     */
    class DeleteContactsAsyncTask extends AsyncTask<Integer, Void, Boolean> {

        private final WeakReference<GroupContactsActivity> activityRef;

        public DeleteContactsAsyncTask(GroupContactsActivity activity) {
            activityRef = new WeakReference<GroupContactsActivity>(activity);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            if (Log.IS_LOG) {
                Log.i("DeleteContactsAsyncTask", "doInBackground");
            }

            GroupContactsActivity activity = activityRef.get();
            boolean result = false;
            // Returns false, which onPostExecute treats as a failure, when the activity is gone or
            // finishing, or when the call carries anything other than exactly one type.
            if (activity == null || activity.isFinishing() || params == null || params.length != 1) {
                return result;
            }

            Integer deleteType = params[0];
            // Unboxes the type; an unknown value falls to default and yields false.
            switch (deleteType) {
                case DELETE_TYPE_FROM_ONE_GROUP:
                    result = activity.contactsHandler.deleteContactsFromGroup(activity.groupId,
                            activity.deleteList);
                    break;
                case DELETE_TYPE_FROM_ALL_GROUPS:
                    result = activity.contactsHandler.deleteContactsFromAllGroups(activity.deleteList);
                    break;
                case DELETE_TYPE_FROM_CONTACTS:
                    result = activity.contactsHandler.deleteContacts(activity.deleteList);
                    break;
                default:
                    break;
            }

            return result;

        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (Log.IS_LOG) {
                Log.i("DeleteContactsAsyncTask", "onPostExecute result=" + result);
            }
            // A false result or a cancelled task skips onFinishDeleting, so deleteList and delete
            // mode remain as they were; only the spinner shown before the task is dismissed.
            if (isCancelled() || !result) {
                GroupContactsActivity failed = activityRef.get();
                if (failed != null) failed.dismissProgressDialog();
                return;
            }

            // A successful result is applied only while the activity exists and is not finishing;
            // otherwise the selection and delete mode are left unchanged.
            GroupContactsActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.onFinishDeleting();
        }
    }

    /**
     * Import report data set by CustomProcessListener.onFinish and set to null in onDestroy.
     */
    ArrayList<Integer> importBadDataLines;
    ArrayList<Integer> importDuplicateLines;
    ArrayList<Integer> importErrorLines;
    int importReportOkCount = 0;

    /**
     * Shows the report built by createImportResultString; the close button only cancels the
     * dialog.
     */
    private void showImportResultDialog() {
        StringBuilder message = createImportResultString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.import_file_result_title);
        builder.setMessage(message.toString());
        builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Appends one section per non-empty result, in this order: the OK count, then the bad-data,
     * duplicate and error line numbers, each list joined with commas into its template's %s. For
     * example, bad-data lines [3, 7, 12] become "3,7,12". A null or empty list and a zero count
     * add nothing, so an import with no results gives an empty message.
     */
    private StringBuilder createImportResultString() {
        StringBuilder message = new StringBuilder();
        StringBuilder lines = new StringBuilder();

        if (importReportOkCount > 0) {
            String msgOk = getString(R.string.import_file_result_msg_ok);
            msgOk = msgOk.replace("%s", String.valueOf(importReportOkCount));
            message.append(msgOk);
        }

        if (importBadDataLines != null && importBadDataLines.size() > 0) {
            String msgBad = getString(R.string.import_file_result_msg_bad_data);
            for (int i = 0; i < importBadDataLines.size(); i++) {
                lines.append(importBadDataLines.get(i));
                if (i < importBadDataLines.size() - 1) {
                    lines.append(",");
                }
            }
            msgBad = msgBad.replace("%s", lines.toString());
            message.append(msgBad);
            // Empties the shared lines buffer so that the next section starts fresh.
            lines.delete(0, lines.length());
        }

        if (importDuplicateLines != null && importDuplicateLines.size() > 0) {
            String msgBad = getString(R.string.import_file_result_msg_duplicate);
            for (int i = 0; i < importDuplicateLines.size(); i++) {
                lines.append(importDuplicateLines.get(i));
                if (i < importDuplicateLines.size() - 1) {
                    lines.append(",");
                }
            }
            msgBad = msgBad.replace("%s", lines.toString());
            message.append(msgBad);
            lines.delete(0, lines.length());
        }

        if (importErrorLines != null && importErrorLines.size() > 0) {
            String msgBad = getString(R.string.import_file_result_msg_error);
            for (int i = 0; i < importErrorLines.size(); i++) {
                lines.append(importErrorLines.get(i));
                if (i < importErrorLines.size() - 1) {
                    lines.append(",");
                }
            }
            msgBad = msgBad.replace("%s", lines.toString());
            message.append(msgBad);
            lines.delete(0, lines.length());
        }
        if (Log.IS_LOG) {
            Log.i(TAG, "import result message : " + message);
        }

        return message;
    }

    @Override
    protected void checkDeleteItem(int position, boolean isChecked) {
        if (Log.IS_LOG) {
            Log.i(TAG, "checkDeleteItem position=" + position + " isChecked=" + isChecked);
        }
        long itemId = contactAdapter.getItemId(position);
        if (itemId < 0) {
            if (Log.IS_LOG) {
                Log.i(TAG, "checkDeleteItem null item");
            }
        } else {
            if (Log.IS_LOG) {
                Log.i(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position
                        + " itemId=" + itemId);
            }
            if (isChecked) {
                if (!deleteList.contains(Long.valueOf(itemId))) {
                    deleteList.add(Long.valueOf(itemId));
                }
            } else {
                // Removing an id that is not in the list leaves the list unchanged.
                deleteList.remove(Long.valueOf(itemId));
            }
        }
    }

    /**
     * Acts only on RESULT_OK. Picking contacts starts the add job and returns without a requery. A
     * file whose extension is exactly "csv" starts an import, and any other extension shows an
     * error. Every other path, including cancelled results, ends in reQuery.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.IS_LOG) {
            Log.i(TAG, "onActivityResult requestCode=" + requestCode +
                    " resultCode=" + resultCode);
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_CONTACT) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "Contact added sucessfully");
                }
            } else if (requestCode == REQUEST_CODE_PICK_CONTACTS) {
                // Raw contact ids arrive as a string array under the "contactsIds" extra and go to
                // the service unchanged.
                String[] rawContactsIds = data.getStringArrayExtra("contactsIds");

                AddContactGroupIntentService.loadContactsToGroup(_context, groupId, groupName,
                        accountName, accountType, rawContactsIds);
                AddContactGroupIntentService.addUiProgressListener(new CustomProgressListener(
                        PROCESS_TYPE_PICK_CONTACTS));
                // This runs from onActivityResult, which Android calls before onResume, so the
                // state-loss variant of the dialog call is used.
                showStateLossProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                        R.string.adding_contacts_to_group_process);
                return;
            } else if (requestCode == REQUEST_CODE_IMPORT_CONTACT) {
                Uri fileUri = data.getData();
                if (Log.IS_LOG) {
                    Log.i(TAG, "REQUEST_CODE_IMPORT_CONTACT fileUri=" + fileUri.toString());
                }

                String extention = Utils.getFileExtention(_context, fileUri);
                // The match is case-sensitive, so a file ending in "CSV" gets the wrong-type
                // dialog.
                if ("csv".equals(extention)) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "fileUri=" + fileUri);
                    }
                    AddContactGroupIntentService.importContactsToGroup(_context, accountName,
                            accountType, groupId, groupName, fileUri);
                    AddContactGroupIntentService.addUiProcessListener(new CustomProcessListener());
                    showStateLossProgressDialog(ProgressDialog.STYLE_SPINNER,
                            R.string.adding_contacts_to_group_process);
                } else {
                    showMessageDialog(DlgStatic.DLG_WRONG_FILE_TYPE, R.string.error,
                            R.string.err_wrong_file_type);
                }

            }
        }
        reQuery();
    }

    @Override
    protected void reQuery() {
        query();
    }

    @Override
    protected void onDestroy() {
        // Setting mActivity to null makes the listeners' null checks drop callbacks that arrive
        // after the activity is destroyed.
        mActivity = null;
        importBadDataLines = null;
        importDuplicateLines = null;
        importErrorLines = null;
        super.onDestroy();
    }

}
