/*
 * Lists contact groups in one of two modes chosen from the launching intent. When both status_id
 * and list_type are 0 or absent, the screen manages groups. In that mode empty groups are listed,
 * a row click opens GroupContactsActivity, the add button opens AddGroupDialog and rows can be
 * deleted. Otherwise the screen picks a group: the add button returns the selected group id to the
 * caller and closes. In both modes initList loads the rows from ContactsHandler, and the list is
 * reloaded after edits and on every resume except the first.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SelectedData;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.screen.dialog.AddGroupDialog;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class GroupChooser extends ListSelectedActivity {
	private final static String TAG = "GroupChooser";
	
	/**
	 * Result extra key under which pickGroupAndClose returns the chosen group id.
	 */
	public static final String GROIP_ID = "GroupId";
	
	private ListView _contactList;
	private Button _assign_button;
	private Button _add_button;
	private Button _add_group;
	private View _topButtons;
	/**
	 * True for the managing mode. It is fixed in initialization and read by most overrides to
	 * choose the title, button text, row layout, list filter and delete support.
	 */
	private boolean isGeneral;
	/**
	 * Set during initialization so the first onResume after creation skips reQuery, because
	 * initialization has just loaded the list; every later resume reloads it.
	 */
	private boolean isCreateProcess = false;
	private ContactsHandler contactsHandler;

	@Override
	protected void onListItemClick() {
		// Only the managing mode opens group details from a click; in picking mode this method
		// does nothing.
		if (isGeneral) {
			ContactGroupData item = (ContactGroupData) _selectedListAdapter.getItemById(selectedItemId);
			
			Intent i = new Intent(_context, GroupContactsActivity.class);
			i.putExtra("groupId", selectedItemId);
			i.putExtra("groupName", item.getGroupName());
			i.putExtra("accountName", item.getAccountName());
			i.putExtra("accountType", item.getAccountType());
			
			startActivity(i);
		}
	}

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		isCreateProcess = true;
		
		setContentView(R.layout.contact_list);
		
		contactsHandler = ContactsHandler.getInstance(_context);
		
		Intent i = getIntent();
		
		int status_id = i.getIntExtra("status_id", 0);
		int list_type = i.getIntExtra("list_type", 0);
		
		// Both extras default to 0, so an intent without them opens the managing mode; for
		// example, status_id 3 with list_type 0 gives picking mode.
		isGeneral = status_id == 0 && list_type == 0;
		
		initToolBar(
				isGeneral 
				? R.string.group_management_title 
				: R.string.contact_group_title, 
				R.drawable.ic_home_white, 
				isGeneral);
		
		_contactList = (ListView) findViewById(R.id.contact_list);
		_assign_button = (Button) findViewById(R.id.assign_btn);
		_add_button = (Button) findViewById(R.id.adds_btn);
		_add_group = (Button) findViewById(R.id.add_group);
		_topButtons = findViewById(R.id.top_buttons);
		
		if (isGeneral) {
			_add_button.setText(R.string.btn_add_group);
		} else {
			_add_button.setText(R.string.btn_add);
		}
		
		_add_group.setVisibility(View.GONE);
		_assign_button.setVisibility(View.GONE);
		
		// ListView Adapter
		_selectedListAdapter = new MyArrayAdapter(this, R.layout.group_item);
		_contactList.setAdapter(_selectedListAdapter);
		_contactList.setEnabled(true);
		_contactList.setOnItemClickListener(new SelectItemOnClick());
		_contactList.setItemsCanFocus(false);
		
		// The adapter must already be set at this point, because initList calls
		// notifyDataSetChanged on it after loading.
		initList(savedInstanceState);
		
		_add_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "Click On Add Group button. isGeneral="+isGeneral+" selectedItemId="+selectedItemId);
				}

				if (isGeneral) {
					AddGroupDialog newFragment = new AddGroupDialog();
					newFragment.show(getSupportFragmentManager(), "addgroupdialog");
				} else {
					pickGroupAndClose();
				}
			}
		});
		
		// Called last, after the views, adapter, list and click listener are in place.
		super.initialization(savedInstanceState);
		return true;
	}

	@Override
	protected boolean isSelected() {
		// Picking mode reports its rows as selectable; the managing mode does not.
		return !isGeneral;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!isCreateProcess) {
			reQuery();
		}
		isCreateProcess = false;
	}

	private void pickGroupAndClose() {
		if (Log.IS_LOG) {
			Log.i(TAG, "pickGroupAndClose");
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra(GROIP_ID, selectedItemId);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Refuses a name that an existing group already has and shows a warning instead. After a
	 * successful insert the list is rebuilt from the database without saved state; if the insert
	 * fails, an error dialog is shown.
	 */
	public void addGroup(String groupName, String accountType, String accountName) {
		if (contactsHandler.hasGroupWithName(groupName)) {
			showMessageDialog(
					DlgStatic.GROUP_WITH_NAME_EXIST_DIALOG, 
					R.string.warning_title, 
					R.string.err_same_group_exist);
		} else {
			boolean result = contactsHandler.addNewContactGroup(groupName, accountType, accountName);
			
			if (Log.IS_LOG) {
				Log.i(TAG, "result="+result);
			}
			
			if (result) {
				initList(null);
			} else {
				showMessageDialog(
						DlgStatic.GROUP_CREATING_ERROR_DIALOG, 
						R.string.warning_title, 
						R.string.err_create_group);
			}
		}
	}

	private void initList(Bundle savedInstanceState) {
		// Empty groups are requested only in managing mode. getSelectedAllIds uses the same flag,
		// so its ids match the rows shown here.
		boolean showEmpty = isGeneral;
		ArrayList<ContactGroupData> groupList = contactsHandler.getContactsGroupList(showEmpty);
		initList(savedInstanceState, groupList);
		_selectedListAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getItemResourceId() {
		return isGeneral 
				? R.layout.simple_deleted_list_title_item 
				: R.layout.group_item;
	}

	@Override
	protected boolean isDeleteAvailable() {
		return isGeneral;
	}
	

	@Override
	protected ViewHolder createViewHolder() {
		return new GroupViewHolder();
	}

	@Override
	protected ViewHolder initViewHolder(LayoutInflater mInflater, View convertView, ViewGroup parent) {
		// The cast requires the holder from the base class to be a GroupViewHolder, the type
		// createViewHolder supplies; any other holder type throws ClassCastException.
		GroupViewHolder viewHolder = (GroupViewHolder) super.initViewHolder(mInflater, convertView, parent);
		
		viewHolder.accLayout = convertView.findViewById(R.id.title_layout);
		viewHolder.accLabel = (TextView) convertView.findViewById(R.id.account_label);
		viewHolder.accName = (TextView) convertView.findViewById(R.id.account_name);
		
		viewHolder.initDeletable(convertView);
		return viewHolder;
	}

	class GroupViewHolder extends ViewHolder {
		public View accLayout;
		public TextView accLabel;
		public TextView accName;
	}
	
	@Override
	protected void setAdapter() {
	}

	@Override
	public void showCustomData(ViewHolder viewHolder, SelectedData data) {
		if (Log.IS_LOG) {
			Log.i(TAG, "showCustomData isGeneral="+isGeneral+" data="+data.toString());
		}
		
		GroupViewHolder item = (GroupViewHolder) viewHolder;
		
		// Only items flagged to show a group name get the account header. The else branch hides
		// it, so a reused row never keeps a header from an earlier item.
		if (data.getShowGroupName()) {
			ContactGroupData cgd = (ContactGroupData) data;
			item.accLabel.setText(cgd.getAccountLabelString());
			item.accName.setText(cgd.getAccountName());
			item.accLayout.setVisibility(View.VISIBLE);
		} else {
			item.accLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		SelectedData item = null;
		// A failing lookup, such as an out-of-range position, is logged and then handled like a
		// null item, leaving deleteList unchanged.
		try {
			item = _selectedListAdapter.getItem(position);
		} catch (Exception exc) {
			if(Log.IS_LOG) {
				Log.i(TAG, "checkDeleteItem exception : " + exc.getMessage());
			}
		}
		
		if(item == null) {
			if(Log.IS_LOG) {
				Log.i(TAG, "checkDeleteItem null item");
			}
			return;
		}
		
		if(Log.IS_LOG) {
			Log.i(TAG, "checkDeleteItem isChecked="+isChecked+" position="+position+" item="+item);
		}

		if(isChecked) {
			// Checking the same row twice still stores its id only once.
			if(!deleteList.contains(item.getId())) {
				deleteList.add(Long.valueOf(item.getId()));
			}
		} else {
			// Wrapping the id in Long makes this call remove by value, not by index.
			deleteList.remove(Long.valueOf(item.getId()));
		}
	}

	@Override
	protected boolean processDelete() {
		// Passes every id collected in deleteList to a single delete call and reports success
		// without checking its outcome.
		ContactsHandler.getInstance(_context).deleteGroup(deleteList);
		return true;
	}

	@Override
	protected void onTurnDeleteMode(boolean toOn) {
		super.onTurnDeleteMode(toOn);
		// The top buttons stay hidden for as long as delete mode is on.
		if(toOn) {
			_topButtons.setVisibility(View.GONE);
		} else {
			_topButtons.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void reQuery() {
		initList(null);
	}
	
	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		boolean showEmpty = isGeneral;
		return contactsHandler.getAllGroupsIds(showEmpty);
	}
}
