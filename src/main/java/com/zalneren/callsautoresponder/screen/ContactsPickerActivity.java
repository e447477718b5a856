/*
 * Lets the user tick contacts in a searchable list and hands their identifiers back to the calling
 * activity. A query is built from the search text and the optional account extras, and it runs
 * through the asynchronous query handler on resume, on every text change, on clearing the search
 * and on a granted read-contacts permission. The resulting cursor reaches the list through
 * setAdapter. Ticked identifiers collect in chooseList as checkboxes change, and the Add button
 * returns them as a string array under CONTACTS_IDS_STR, or warns when none is ticked.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class ContactsPickerActivity extends ListSelectedActivity {
    /**
     * Result extra key for a String[] of identifiers. These are lookup keys when native contacts
     * are listed, and raw contact row ids when an account was passed in.
     */
    public static final String CONTACTS_IDS_STR = "contactsIds";
    private static final String TAG = "ContactsPickerActivity";
    /**
     * Request code checked in onRequestPermissionsResult to recognise the read-contacts grant.
     */
    private static final int PERMISSION_REQUEST_READ_CONTACT = 10;
    private Button _add_button;
    private Button _add_group;
    private View _bottom_button;
    private EditText _search_edit;
    private ImageButton _cancel_search_button;
    /**
     * Current search text. It is null until the first edit, and every query treats it the same as
     * empty.
     */
    private String _searchStr;
    private LoaderAsyncQueryHandler queryHandler;
    /**
     * Identifiers ticked so far, in tick order. The checkbox listener keeps duplicates out.
     */
    private ArrayList<String> chooseList = new ArrayList<>();
    /**
     * When this extra is empty, native aggregated contacts are listed instead of one account's raw
     * contacts.
     */
    private String accountName;
    private String accountType;
    private ListView contactList;
    private ContactAdapter contactAdapter;

    @Override
    protected void setAdapter() {
        // changeCursor closes the cursor the adapter held before, so the list always shows only
        // the latest query result.
        contactAdapter.changeCursor(mCursor);
    }

    /**
     * True only when this exact identifier is currently ticked. bindView uses it to restore
     * checkbox state on recycled rows.
     */
    public boolean ifContactChoosed(String id) {
        return !(chooseList.isEmpty()) && chooseList.contains(id);
    }

    /**
     * Left empty because selection happens through each row's checkbox, not through row clicks.
     */
    @Override
    protected void onListItemClick() {
    }

    @Override
    protected boolean initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) Log.i(TAG, "initialization");
        // The permission request is asynchronous and setup carries on regardless. A query may run
        // before the grant, and the grant branch of onRequestPermissionsResult queries again.
        if (ContextCompat.checkSelfPermission(_context,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSION_REQUEST_READ_CONTACT);
        }

        setContentView(R.layout.contact_list);
        initToolBar(R.string.choose_contacts, R.drawable.ic_home_white, false);
        Intent intent = getIntent();
        accountName = intent.getStringExtra("accountName");
        accountType = intent.getStringExtra("accountType");
        View searchLayout = findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.VISIBLE);
        _search_edit = (EditText) findViewById(R.id.searchEdit);
        _cancel_search_button = (ImageButton) findViewById(R.id.cancelSearchButton);
        _add_button = (Button) findViewById(R.id.adds_btn);
        _add_group = (Button) findViewById(R.id.add_group);
        _bottom_button = findViewById(R.id.bottom_buttons);
        _bottom_button.setVisibility(View.GONE);
        _add_group.setVisibility(View.GONE);
        _add_button.setText(R.string.btn_add);

        //add text changed listener

        _search_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Re-queries on every keystroke, so the list follows the text as it is typed.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                _searchStr = s.toString();
                query();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //add listener for clean button
        _cancel_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _searchStr = "";
                _search_edit.setText("");
                query();
            }
        });
        //add on click listener for add button
        _add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) Log.i(TAG, "onClick Add button.");
                String[] ids = getContactIdsArray();
                // Null is what getContactIdsArray returns when nothing is ticked, so the user gets
                // a warning dialog instead of an empty result.
                if (ids == null) {
                    showMessageDialog(DlgStatic.DLG_NO_COOSED_CONTACT,
                            R.string.warning_title,
                            R.string.dlg_msg_no_selected_contacts);
                } else {
                    addChoosedContacts(ids);
                }
            }
        });

        // The handler and adapter must exist before onResume calls query() and before a cursor is
        // handed to setAdapter.
        queryHandler = new LoaderAsyncQueryHandler(_context, this);
        contactList = (ListView) findViewById(R.id.contact_list);
        contactAdapter = new ContactAdapter(_context);
        contactList.setAdapter(contactAdapter);

        super.initialization(savedInstanceState);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (Log.IS_LOG) Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_CONTACT: {
                // grantResults can be empty when the permission dialog is dismissed without an
                // answer. That case falls into the denial branch and shows the snackbar.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    query();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.read_contacts_denied, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        query();
    }

    /**
     * The ids travel back to the caller in the result intent, and finish closes the picker right
     * after.
     */
    private void addChoosedContacts(String[] ids) {
        final Intent intent = new Intent();
        intent.putExtra(CONTACTS_IDS_STR, ids);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Copies chooseList in tick order, or returns null when the list is empty.
     */
    private String[] getContactIdsArray() {
        String[] ids = null;
        if (chooseList != null && !chooseList.isEmpty()) {
            ids = new String[chooseList.size()];
            for (int i = 0; i < chooseList.size(); i++) {
                ids[i] = chooseList.get(i);
            }
        }
        return ids;
    }

    private void query() {
        // An empty account name selects the aggregated Contacts table; otherwise only that
        // account's raw contacts are queried.
        if (TextUtils.isEmpty(accountName)) {
            queryContacts();
        } else {
            queryRawContactsByAccount();
        }
    }

    private void queryContacts() {
        if (Log.IS_LOG) Log.i(TAG, "query native Contacts _searchStr=" + _searchStr);
        Uri uri;
        // A non-empty search uses the provider's filter URI with the text URI-encoded, so "Ann
        // Lee" becomes the path segment "Ann%20Lee".
        if (TextUtils.isEmpty(_searchStr)) {
            uri = ContactsContract.Contacts.CONTENT_URI;
        } else {
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(_searchStr));
        }
        if (Log.IS_LOG) Log.i(TAG, "query native uri=" + uri.toString());
        //create where
        StringBuilder builder = new StringBuilder(Contacts.HAS_PHONE_NUMBER).append("=1");
        String selection = builder.toString();
        String[] selectionArgs = null;
        // Upper-casing before the localized collation gives case-insensitive alphabetical order.
        String sortOrder = "Upper(" + Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC";
        // Column order matters: bindView reads 0 as the id, 1 as the name and 2 as the lookup key.
        String[] projection = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};
        queryHandler.startQuery(1, null, uri, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Appends a case-lowered substring match on the display name, with single quotes doubled. For
     * example, O'Neil adds " AND display_name LIKE '%o''neil%'". It is used only by the
     * raw-contacts query.
     */
    private void addSearchStrToWhere(StringBuilder builderWhere) {
        if (!TextUtils.isEmpty(_searchStr)) {
            builderWhere.append(" AND ");
            builderWhere.append(Contacts.DISPLAY_NAME);
            builderWhere.append(" LIKE '%").append(_searchStr.toLowerCase().replace("'", "''")).append("%'");
        }
    }

    private void queryRawContactsByAccount() {
        if (Log.IS_LOG) Log.i(TAG, "queryRawContactsByAccount accountName=" + accountName + " accountType="
                + accountType);
        // Account name and type are passed as URI query parameters, which restricts the raw
        // contacts to that account.
        Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(
                RawContacts.ACCOUNT_TYPE, accountType).build();
        StringBuilder builderWhere = new StringBuilder();
        // Rows flagged as deleted are excluded.
        builderWhere.append(RawContacts.DELETED)
                .append("<>1");
        addSearchStrToWhere(builderWhere);
        String selection = builderWhere.toString();
        String[] selectionArgs = null;
        String sortOrder = "Upper(" + RawContacts.DISPLAY_NAME_PRIMARY + ") COLLATE LOCALIZED ASC";
        // Only two columns are requested here. bindView reads column 2 only when accountName is
        // empty, so it never reaches past them on this path.
        String[] projection = {RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY};
        queryHandler.startQuery(1, null, uri, projection,
                selection, selectionArgs, sortOrder);


    }

    @Override
    protected void onTurnDeleteMode(boolean toOn) {
        super.onTurnDeleteMode(toOn);
    }

    /**
     * Caches the row's child views so bindView doesn't look them up on every bind.
     */
    protected class ViewHolder {
        CheckBox checkBox;
        TextView displayName;

    }

    private class ContactAdapter extends CursorAdapter {
        LayoutInflater inflater;

        ContactAdapter(Context context) {
            // Starts without a cursor; setAdapter supplies one once a query completes.
            super(context, null, false);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View rowView = inflater.inflate(R.layout.simple_list_item, parent, false);
            // Cache the children
            ViewHolder holder = new ViewHolder();
            holder.displayName = (TextView) rowView.findViewById(R.id.text);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.check);
            rowView.setTag(holder);
            return rowView;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Reads by position, matching the projections built in queryContacts and
            // queryRawContactsByAccount.
            String displName = cursor.getString(1);
            String id = cursor.getString(0);
            if (TextUtils.isEmpty(accountName)) {//load from native Contact: use the lookup key column
                id = cursor.getString(2);
            }
            viewHolder.displayName.setText(displName);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            final String finalId = id;
            // The listener is replaced before setChecked, so the callback fired by setChecked on a
            // recycled row only touches this row's id. Because setChecked re-applies the state
            // already stored in chooseList, it causes no net change.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (Log.IS_LOG) Log.i(TAG, "onCheckedChanged for id=" + finalId + " isChecked=" + isChecked);
                    if (isChecked) {
                        // The contains check keeps an id that is ticked again during rebinding
                        // from being added twice.
                        if (!chooseList.contains(finalId))
                            chooseList.add(finalId);
                    } else {
                        chooseList.remove(finalId);
                    }
                }
            });

            viewHolder.checkBox.setChecked(ifContactChoosed(finalId));

        }
    }
}
