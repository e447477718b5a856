package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Screen that edits a status's emergency (list_type 1) or sending (list_type 3) list: contacts are
 * added from the phone's contacts or a whole group at a time, through AddContactGroupIntentService,
 * and deleted in delete mode.
 */
public class EditContactList extends ListSelectedActivity {

	private static final String TAG = "EditContactList";

	private static final int PICK_CONTACTS = 1;
	private static final int PICK_GROUP = 2;

	private DbHandler _dbHelper;
	private ListView _contactList;
	private Button _add_button;
	private Button _add_group;
	private int _status_id;
	private int _list_type;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		_dbHelper = DbHandler.getInstance(_context);
		Intent intent = getIntent();
		_status_id = intent.getIntExtra("status_id", 0);
		_list_type = intent.getIntExtra("list_type", 0);
		if (Log.IS_LOG) Log.i(TAG, "initialization status_id=" + _status_id + " list_type=" + _list_type);

		setContentView(R.layout.contact_list);
		initToolBar(getTitleResId(), R.drawable.ic_home_white, true);
		_contactList = (ListView) findViewById(R.id.contact_list);
		_add_button = (Button) findViewById(R.id.adds_btn);
		_add_group = (Button) findViewById(R.id.add_group);
		_add_button.setText(R.string.btn_add_contact);

		_selectedListAdapter = new MyArrayAdapter(this, R.layout.simple_deleted_list_item);
		_contactList.setAdapter(_selectedListAdapter);
		_contactList.setOnItemClickListener(new SelectItemOnClick());

		initList(savedInstanceState);
		initButtonListeners();
		super.initialization(savedInstanceState);
		return true;
	}

	@Override
	protected int getItemResourceId() {
		return R.layout.simple_deleted_list_item;
	}

	private int getTitleResId() {
		switch (_list_type) {
			case ContactListsV2Tbl.LIST_TYPE_EMERGENCY:
				return R.string.emergency_list;
			case ContactListsV2Tbl.LIST_TYPE_PERSONALIZED:
				return R.string.personalized_list;
			case ContactListsV2Tbl.LIST_TYPE_SENDING:
				return R.string.sender_list;
		}
		return -1;
	}

	private void initList(Bundle savedInstanceState) {
		initList(savedInstanceState, _dbHelper.getContactsDataByStatus(_status_id, _list_type));
	}

	private void initButtonListeners() {
		// ContactsPickerActivity asks for READ_CONTACTS itself; without account extras it returns
		// lookup keys.
		_add_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick add contacts");
				startActivityForResult(new Intent(_context, ContactsPickerActivity.class), PICK_CONTACTS);
			}
		});
		_add_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick add group");
				Intent intent = new Intent(_context, GroupChooser.class);
				intent.putExtra("status_id", _status_id);
				intent.putExtra("list_type", _list_type);
				startActivityForResult(intent, PICK_GROUP);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PICK_CONTACTS) {
			String[] lookups = data.getStringArrayExtra(ContactsPickerActivity.CONTACTS_IDS_STR);
			if (lookups != null && lookups.length > 0) {
				AddContactGroupIntentService.insertContactsToStatusList(_context, _status_id, _list_type, lookups);
				showProcessProgress();
			}
		} else if (requestCode == PICK_GROUP) {
			long groupId = data.getLongExtra(GroupChooser.GROIP_ID, -1);
			if (groupId >= 0) {
				AddContactGroupIntentService.loadContactsFromGroup(_context, groupId, null, null, _status_id, _list_type);
				showProcessProgress();
			}
		}
	}

	private void showProcessProgress() {
		AddContactGroupIntentService.addUiProgressListener(new ListProgressListener());
		showStateLossProgressDialog(ProgressDialog.STYLE_HORIZONTAL, R.string.adding_contacts_to_group_process);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int processType = AddContactGroupIntentService.getProcessType();
		if (processType == AddContactGroupIntentService.TYPE_LOAD_CONTACTS
				|| processType == AddContactGroupIntentService.TYPE_ADD_CONTACTS_TO_STATUS_LIST) {
			showProcessProgress();
		}
	}

	@Override
	protected void onPause() {
		if (mProgressDialog != null) {
			AddContactGroupIntentService.removeUiProgressListener();
			dismissProgressDialog();
		}
		super.onPause();
	}

	/**
	 * Called on the service's worker thread.
	 */
	private class ListProgressListener implements ProgressListener {

		@Override
		public void onProgress(int percent) {
			if (mProgressDialog != null) {
				mProgressDialog.setProgress(percent);
			}
		}

		@Override
		public void onFinish(int errorCode, String msg) {
			if (Log.IS_LOG) Log.i(TAG, "onFinish errorCode=" + errorCode);
			dismissProgressDialog();
			StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initList(null);
				}
			});
		}
	}

	@Override
	protected void onListItemClick() {
	}

	@Override
	protected void setAdapter() {
	}

	@Override
	protected boolean isDeleteAvailable() {
		return true;
	}

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		long itemId = _selectedListAdapter.getItemId(position);
		if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem position=" + position + " itemId=" + itemId + " isChecked=" + isChecked);
		if (itemId < 0) {
			return;
		}
		if (isChecked) {
			if (!deleteList.contains(itemId)) {
				deleteList.add(itemId);
			}
		} else {
			deleteList.remove(itemId);
		}
	}

	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		return _dbHelper.getContactListsTbl().getContactIdsList(_status_id, _list_type);
	}

	@Override
	protected void reQuery() {
		initList(null);
	}

	@Override
	protected boolean processDelete() {
		if (Log.IS_LOG) Log.i(TAG, "processDelete " + deleteList);
		_dbHelper.getContactListsTbl().deleteContacts(deleteList);
		selectedItemId = -1;
		StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
		return true;
	}
}
