/*
 * Shows and edits one contact list for a status, where status_id and list_type arrive as intent
 * extras and select the title and which rows are loaded from the database. Contacts are added
 * through the system contact picker once READ_CONTACTS is granted, checked for a phone number and
 * duplicates, inserted, and the list reloaded. For the personalized list type a text field holds
 * the selected contact's message; focus, click and back-key events swap the add button for an
 * assign button, and assigning stores the text as a new SMS message linked to that contact. Delete
 * mode, selection and rendering come from the ListSelectedActivity base, with this class supplying
 * ids and the delete action. Each database change is followed by a profile refresh for the status.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.ui.CustomEditText;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class PersonalizedContactList extends ListSelectedActivity {
  private final static String TAG = "PersonalizedContactList";

  private ContactsHandler _contactsHandler;
  /**
   * Request code for the contact picker, matched in onActivityResult.
   */
  private static final int PICK_CONTACT = 1;
  private ListView _contactList;
  private int _list_type;
  private DbHandler _dbHelper;
  private Button _add_button;
  private Button _assign_button;
  private Button _add_group;
  private Button _cancelButton;
  private CustomEditText _assignMsgText;
  private TextView _assignTitle;
  private int _status_id;
  /**
   * Static, so shared by every instance; filled by hasNoMessagePerson and read by canCloseScreen
   * for the alert text.
   */
  private static String noMsgContactName;
  /**
   * Request code for requestPermissions, matched in onRequestPermissionsResult.
   */
  private static final int PERMISSION_READ_CONTACTS = 11;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (Log.IS_LOG) Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
    switch (requestCode) {
      case PERMISSION_READ_CONTACTS:
        // If request cancelled, the result arrays are empty.
        if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // A grant continues straight to the picker, so the user need not tap add again.
          addContact();
        } else {
          Snackbar.make(findViewById(android.R.id.content),
                  R.string.read_contacts_denied,
                  Snackbar.LENGTH_SHORT).show();
        }
        return;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected boolean initialization(Bundle savedInstanceState) {
    // status_id and list_type default to 0 when the extras are missing.
    _dbHelper = DbHandler.getInstance(_context);
    _contactsHandler = ContactsHandler.getInstance(_context);
    Intent intent = getIntent();
    _status_id = intent.getIntExtra("status_id", 0);
    _list_type = intent.getIntExtra("list_type", 0);
    setContentView(R.layout.contact_list);
    initToolBar(getTitleResId(), R.drawable.ic_home_white, true);
    _contactList = (ListView) findViewById(R.id.contact_list);
    _assignTitle = (TextView) findViewById(R.id.assign_title);
    _assignMsgText = (CustomEditText) findViewById(R.id.message_title);
    _assign_button = (Button) findViewById(R.id.assign_btn);
    _add_button = (Button) findViewById(R.id.adds_btn);
    _add_group = (Button) findViewById(R.id.add_group);
    _cancelButton = (Button) findViewById(R.id.cancel_Button);
    _add_button.setText(R.string.btn_add_contact);
    _contactList.requestFocus();
    // for list manager only
    if (_list_type == ContactListsV2Tbl.LIST_TYPE_PERSONALIZED) {
      _assignTitle.setVisibility(View.VISIBLE);
      _assignMsgText.setVisibility(View.VISIBLE);
      _assign_button.setVisibility(View.GONE);
      _add_group.setVisibility(View.GONE);
      // The back key in the message field returns to the add button without assigning.
      _assignMsgText.setOnBackKeyListener(new CustomEditText.OnBackKeyListener() {
        @Override
        public void onBackPressed(View v) {
          changeButtons(false);
        }
      });

      _assignMsgText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (Log.IS_LOG) {
            Log.i(TAG, "Assign text focus change to " + hasFocus);
          }
          // A disabled field, which means no contact is selected, never enters assign mode on
          // focus.
          if (hasFocus && v.isEnabled()) {
            changeButtons(true);
          } else {
            changeButtons(false);
          }
        }
      });
      _assignMsgText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (Log.IS_LOG) {
            Log.i(TAG, "onClick Assign text ");
          }
          changeButtons(true);
        }
      });
      _assignMsgText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (Log.IS_LOG) {
            Log.i(TAG, "onEditorAction actionId : " + actionId);
          }
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            assignMessageProcess();
          }
          // Returning false leaves the action unconsumed, so the editor's default handling still
          // runs after the message is assigned.
          return false;
        }
      });
    }
    _selectedListAdapter = new MyArrayAdapter(this, R.layout.simple_deleted_list_item);
    _contactList.setAdapter(_selectedListAdapter);
    _contactList.setEnabled(true);
    _contactList.setOnItemClickListener(new SelectItemOnClick());
    _contactList.setItemsCanFocus(true);

    // The list is loaded and the buttons wired before the base class initialization runs.
    initList(savedInstanceState);
    initButtonListeners();
    super.initialization(savedInstanceState);
    return true;
  }

  @Override
  protected int getItemResourceId() {
    return R.layout.simple_deleted_list_item;
  }

  private void changeButtons(boolean assign_mode) {
    if (Log.IS_LOG) Log.i(TAG, "changeButtons assign_mode="+assign_mode
      + " deleteModeOn=" + deleteModeOn);
      // While delete mode is on, the button row stays as onTurnDeleteMode set it.
      if (!deleteModeOn) {
      if (assign_mode) {
        _add_button.setVisibility(View.GONE);
        _assign_button.setVisibility(View.VISIBLE);
      } else {
        _add_button.setVisibility(View.VISIBLE);
        _assign_button.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Hides the keyboard 300 ms after resuming, using the message field's window token.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        closeKeyboard(_assignMsgText.getWindowToken());
      }
    }, 300);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode=" + requestCode
      + " resultCode=" + resultCode
      + " data=" + data);
    // A null data intent skips the checks and only reloads the list.
    if (data != null) {
      switch (requestCode) {
        case PICK_CONTACT:
          Uri uri = data.getData();
          if (Log.IS_LOG) Log.i(TAG, "PICK_CONTACT uri=" + uri);
          // Index 0 is the key for the duplicate check and the insert, index 1 also goes into the
          // insert, and index 2 is parsed as an integer where below 1 means no phone number.
          String[] contactData = _contactsHandler.getContactLookup(uri);
          if (contactData != null) {
            String phoneNumber = contactData[2];
            // Example: "0" at index 2 parses to 0 and shows the no-phone dialog, "2" passes, and
            // null skips the check.
            if (phoneNumber != null && Integer.valueOf(phoneNumber) < 1) {
              BaseActivity.AlertDialogFragment.newInstance(DlgStatic.DLG_NO_PHONE_NUMBER, R.string.warning_title,
                R.string.contact_without_phone, R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
              // These early returns skip initList, so the list is not reloaded after a rejected
              // pick.
              return;
            }
            // The same contact already in this status and list type is rejected.
            if (_dbHelper.getContactListsTbl().isContactExist(contactData[0], _status_id, _list_type, true)) {
              BaseActivity.AlertDialogFragment.newInstance(DlgStatic.DLG_CONTACT_EXIST, R.string.warning_title,
                R.string.contact_exist_text, R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
              return;
            }
            long new_contact_id = _dbHelper.getContactListsTbl().insertContactToList(_status_id, _list_type,
              contactData[0], contactData[1]);
            // The new row becomes the selection, so the reload below fills and enables the message
            // field for it.
            selectedItemId = new_contact_id;
            StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);

          } else {
            if (Log.IS_LOG) Log.i(TAG, "contactData array is NULL!");
            BaseActivity.AlertDialogFragment.newInstance(DlgStatic.DLG_NO_PHONE_NUMBER, R.string.warning_title,
              R.string.contact_without_phone, R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
            return;
          }
          break;
        default:
          if (Log.IS_LOG) Log.i(TAG, "Unknown requestCod");
      }
    }
    initList(null);
  }

  @Override
  public void onBackPressed() {
    // Delete mode and non-personalized lists go straight to the base handling; the personalized
    // list first saves the message and may refuse to close.
    if (deleteModeOn) {
      super.onBackPressed();
    } else if (_list_type != ContactListsV2Tbl.LIST_TYPE_PERSONALIZED) {
      super.onBackPressed();
    } else if (canCloseScreen()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onListItemClick() {
    // Selecting a row loads that contact's message into the field and drops assign mode.
    setAssignMessage();
    changeButtons(false);
  }

  private int getTitleResId() {
    // Stays -1 for any other list type.
    int id = -1;
    switch (_list_type) {
      case ContactListsV2Tbl.LIST_TYPE_EMERGENCY:
        id = R.string.emergency_list;
        break;
      case ContactListsV2Tbl.LIST_TYPE_PERSONALIZED:
        id = R.string.personalized_list;
        break;
      case ContactListsV2Tbl.LIST_TYPE_SENDING:
        id = R.string.sender_list;
        break;
    }
    return id;
  }

  private void initList(Bundle savedInstanceState) {
    // Always reloads from the database, then refreshes the message field for the current
    // selection.
    ArrayList<ContactData> contactList = _dbHelper.getContactsDataByStatus(_status_id, _list_type);
    initList(savedInstanceState, contactList);
    setAssignMessage();
  }

  /**
   * put a message property to the text field
   */
  private void setAssignMessage() {
    if (_list_type == ContactListsV2Tbl.LIST_TYPE_PERSONALIZED) {
      // With no selection (id below 0) the field is emptied and disabled, so it cannot be used for
      // assigning.
      if (selectedItemId >= 0) {
        // A contact without a message, or with an empty one, leaves the field blank but still
        // editable.
        int msg_id = _dbHelper.getContactListsTbl().getMessageId(selectedItemId);
        Message message = _dbHelper.getMessagesTbl().getMessageById(msg_id);
        if (message != null && !TextUtils.isEmpty(message.getMessageText())) {
          _assignMsgText.setText(message.getMessageText());
        } else {
          _assignMsgText.setText("");
        }
        _assignMsgText.setEnabled(true);
      } else {
        _assignMsgText.setText("");
        _assignMsgText.setEnabled(false);
      }
    }
  }

  /**
   * assign the message and close keyboard
   */
  private void assignMessageProcess() {
    assignMessage();
    changeButtons(false);
    closeKeyboard(_assignMsgText.getWindowToken());
  }

  private void initButtonListeners() {
    _assign_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        assignMessageProcess();
      }
    });
    _add_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without READ_CONTACTS the picker waits for onRequestPermissionsResult; with it the
        // picker opens at once.
        if (ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS},
                  PERMISSION_READ_CONTACTS);
        } else {
          addContact();
        }
      }
    });
    _cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel closes without the message check that canCloseScreen makes on back.
        finish();
      }
    });
  }

  private boolean canCloseScreen() {
    boolean canClose = true;
    // With nothing selected, the check is skipped and the screen may close; otherwise the field is
    // saved first, then closing is blocked while any personalized contact of this status has no
    // message.
    if (selectedItemId >= 0) {
      assignMessage();
      if (hasNoMessagePerson()) {
        // alert - please set message text!
        String message = getString(R.string.assign_or_delete_text);
        // Example: the contact name found by hasNoMessagePerson replaces %s in the alert text, and
        // false is returned.
        message = message.replace("%s", noMsgContactName);
        BaseActivity.AlertDialogFragment.newInstance(DlgStatic.DLG_PLEASE_ASSING_MESSAGE, R.string.warning_title,
          message, R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
        canClose = false;
      } else {
        closeKeyboard(_assignMsgText.getWindowToken());
      }
    }
    return canClose;
  }

  private void assignMessage() {
    // Empty text assigns nothing, yet the profile refresh below still runs.
    if (selectedItemId >= 0) {
      String message = _assignMsgText.getText().toString();
      if (!TextUtils.isEmpty(message)) {
        // Each assignment inserts a new SMS message row; the contact's previous assignment is
        // removed before the new message id is linked.
        long msg_id = _dbHelper.getMessagesTbl().insertMessage(Message.TYPE_SMS, message, _status_id);
        _dbHelper.removeAssignedMessage((int) selectedItemId);
        _dbHelper.getContactListsTbl().assignMessage(selectedItemId, (int) msg_id);
        if (Log.IS_LOG)
          Log.i(TAG, "assign to contact id " + selectedItemId + " message " + msg_id + " : " + message);
      }
      StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
    }
  }

  private boolean hasNoMessagePerson() {
    // Always checks the personalized type, which matches _list_type because only onBackPressed's
    // personalized branch reaches canCloseScreen.
    noMsgContactName = _dbHelper.getContactListsTbl().noMessageContactName(_status_id, ContactListsV2Tbl.LIST_TYPE_PERSONALIZED);
    if (Log.IS_LOG) Log.i(TAG, "noMessagePerson find " + noMsgContactName);
    return !TextUtils.isEmpty(noMsgContactName);
  }

  private void addContact() {
    // ACTION_PICK on the contacts URI returns the chosen contact's URI to onActivityResult under
    // PICK_CONTACT.
    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

    try {
      startActivityForResult(contactPickerIntent, PICK_CONTACT);
    } catch (ActivityNotFoundException ex) {
      if (Log.IS_LOG) Log.i(TAG, "addContact catch ActivityNotFoundException");
    }
  }

  /**
   * Left empty because initialization attaches the adapter itself.
   */
  @Override
  protected void setAdapter() {
    // nothing!
  }

  /**
   * Delete a person from list
   */
  private void delete() {
    // Deletes every id collected in deleteList, clears the selection so the message field is
    // disabled, then reloads.
    _dbHelper.getContactListsTbl().deleteContacts(deleteList);
    selectedItemId = -1;
    initList(null);
    StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
  }

  @Override
  protected boolean isDeleteAvailable() {
    return true;
  }

  @Override
  protected void onTurnDeleteMode(boolean toOn) {
    if (Log.IS_LOG) Log.i(TAG, "onTurnDeleteMode toOn=" + toOn);
    super.onTurnDeleteMode(toOn);
    // Entering delete mode hides the editing controls; leaving restores them, with
    // changeButtons(false) then choosing between add and assign once delete mode is off.
    if (toOn) {
      _add_button.setVisibility(View.GONE);
      _assign_button.setVisibility(View.GONE);
      _assignTitle.setVisibility(View.GONE);
      _assignMsgText.setVisibility(View.GONE);
      _cancelButton.setVisibility(View.GONE);
    } else {
      _add_button.setVisibility(View.VISIBLE);
      _assign_button.setVisibility(View.VISIBLE);
      changeButtons(false);
      // The personal message belongs to the list manager's list (type 2) only.
      if (_list_type == ContactListsV2Tbl.LIST_TYPE_PERSONALIZED) {
        _assignTitle.setVisibility(View.VISIBLE);
        _assignMsgText.setVisibility(View.VISIBLE);
      }
      _cancelButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void checkDeleteItem(int position, boolean isChecked) {
    if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem position=" + position + " isChecked=" + isChecked);
    // Ids below 0 from the adapter are ignored; otherwise checking adds the id once and unchecking
    // removes it.
    long itemId = _selectedListAdapter.getItemId(position);
    if (itemId < 0) {
      if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem null item");
    } else {
      if (Log.IS_LOG)
        Log.i(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position + " itemId=" + itemId);
      if (isChecked) {
        if (!deleteList.contains(itemId)) {
          deleteList.add(itemId);
        }
      } else {
        deleteList.remove(itemId);
      }
    }
  }

  @Override
  protected ArrayList<Long> getSelectedAllIds() {
    if (Log.IS_LOG) Log.i(TAG, "getSelectedAllIds ");
    // Returns every contact id of this status and list type from the table.
    return _dbHelper.getContactListsTbl().getContactIdsList(_status_id, _list_type);
  }

  @Override
  protected void reQuery() {
    // Re-querying means a full reload from the database.
    initList(null);
  }

  @Override
  protected boolean processDelete() {
    if (Log.IS_LOG) Log.i(TAG, "processDelete");
    // Reports success whenever delete has run.
    delete();
    return true;
  }

}
