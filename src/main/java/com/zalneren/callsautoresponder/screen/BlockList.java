/*
 * Shows and edits the block list of one status, whose id comes from the launching intent. Entries
 * are loaded from DbHandler into the inherited selection adapter. Adding starts with a chooser
 * dialog, and setShowState then swaps the bottom area between the main buttons, a single number
 * form and a range form. Every add or delete writes to the block list table, refreshes the current
 * profile through StatusHandler and reloads the list from the database. Deletion uses the
 * inherited deleteList, which checkDeleteItem fills and processDelete consumes.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class BlockList extends ListSelectedActivity{

	private static final String TAG = "BlockList";
	/**
	 * Visibility states for setShowState; any other value leaves all three areas as they are.
	 */
	private static final int SHOW_MAIN_VIEW = 1;
	private static final int SHOW_ADD_NUMBER = 2;
	private static final int SHOW_ADD_RANGE = 3;
	
	/**
	 * Status whose entries are shown, read, added and deleted; 0 when the intent has no
	 * "status_id" extra.
	 */
	private int _status_id;
	private DbHandler _dbHelper;
	private ListView _blockList;
	private EditText _block_number, _start_block_range, _end_block_range;
	private Button _addToBlockList, _addNumber, _addRange, _cancelAddNumber, _cancelAddRange, _cancelButton;
	private View _mainButtonView, _addBlockNumberView, _addBlockRangeView;
	/**
	 * Position checked in the chooser dialog: 0 selects the single number form, any other position
	 * the range form.
	 */
	private int _coosed_state;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		
		// The database handler has to exist before initList queries it further down.
		_dbHelper = DbHandler.getInstance(_context);
		
		setContentView(R.layout.block_list);
		initToolBar(R.string.block_list, R.drawable.ic_home_white, true);
		Intent prevIntent = getIntent();
		_status_id = prevIntent.getIntExtra("status_id", 0);
		
		_blockList = (ListView) findViewById(R.id.block_list);
		_block_number = (EditText) findViewById(R.id.block_number);
		_start_block_range = (EditText) findViewById(R.id.start_block_range);
		_end_block_range = (EditText) findViewById(R.id.end_block_range);
		_addToBlockList = (Button) findViewById(R.id.add_btn);
		_addNumber = (Button) findViewById(R.id.add_block_number);
		_addRange = (Button) findViewById(R.id.add_block_range);
		_cancelAddNumber = (Button) findViewById(R.id.cancel_add_btn);
		_cancelAddRange = (Button) findViewById(R.id.cancel_add_range_btn);
		_cancelButton = (Button) findViewById(R.id.cancel_Button);
		_addBlockNumberView = findViewById(R.id.add_block_number_layout);
		_addBlockRangeView = findViewById(R.id.add_block_range_layout);
		_mainButtonView = findViewById(R.id.main_button_layout);
		
		// The adapter is created before it is attached to the ListView and before initList fills
		// it.
		_selectedListAdapter = new MyArrayAdapter(this, 
				R.layout.simple_deleted_list_item);
		
		_blockList.setAdapter(_selectedListAdapter);
		_blockList.setEnabled(true);
		_blockList.setSelector(R.drawable.contacts_selector);
		_blockList.setOnItemClickListener(new SelectItemOnClick());
		_blockList.setItemsCanFocus(true);
		
		// The list is loaded and the listeners are attached before the main view state is set, and
		// the superclass initialization runs only after all of that.
		initList(savedInstanceState);
		initButtonListeners();
		setShowState(SHOW_MAIN_VIEW);
		
		super.initialization(savedInstanceState);
		return true;
	}
	
	
	/**
	 * Reloads the entries for _status_id from the database and passes them to the inherited
	 * overload. Callers that run after an edit pass null instead of a saved bundle.
	 */
	private void initList(Bundle savedInstanceState) {
		final ArrayList<BlockData> blockList = _dbHelper.getBlockListData(_status_id);
		
		initList(savedInstanceState, blockList);
		
		// Tells the ListView that the adapter data was replaced, so the rows are redrawn.
		_selectedListAdapter.notifyDataSetChanged();
	}

	
	private void initButtonListeners() {
		_addToBlockList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Log.IS_LOG) Log.i(TAG, "onClick addToBlockList");
				
				showChooseBlockTypeDialog();
			}
		});
		
		_cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		_addNumber.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Log.IS_LOG) Log.i(TAG, "onClick addNumber");
				addBlockNumber();
				
			}
		});
		
		_addRange.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Log.IS_LOG) Log.i(TAG, "onClick addRange");
				addBlockRangeNumbers();
				
			}
		});
		
		_cancelAddNumber.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Log.IS_LOG) Log.i(TAG, "onClick cancelAddNumber");
				
				setShowState(SHOW_MAIN_VIEW);
				// Hides the soft keyboard using the window token of the number field.
				closeKeyboard(_block_number.getWindowToken());
			}
		});
		
		_cancelAddRange.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Log.IS_LOG) Log.i(TAG, "onClick cancelAddRange");
				
				setShowState(SHOW_MAIN_VIEW);
				closeKeyboard(_end_block_range.getWindowToken());
			}
		});
		
		
	}


	private void showChooseBlockTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BlockList.this);
		builder.setTitle(R.string.choose_range_type);
		// The dialog opens with item 0 checked, so _coosed_state starts at 0 and is only updated
		// when the user taps an item.
		_coosed_state = 0;
		builder.setSingleChoiceItems(R.array.range_types, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The checked position is read from the dialog's own ListView and stays in the
				// field until OK is pressed.
				ListView lw = ((AlertDialog)dialog).getListView();

				_coosed_state = lw.getCheckedItemPosition();
				if(Log.IS_LOG) Log.i(TAG, "Coosed show state : "+_coosed_state);
				
			}
		});
		
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// Position 0 opens the single number form; any other position opens the range
				// form.
				int state = (_coosed_state == 0)?SHOW_ADD_NUMBER : SHOW_ADD_RANGE;
				setShowState(state);
			}
		});
		
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setShowState(SHOW_MAIN_VIEW);
			}
		});
		
		builder.create().show();
	}


	/**
	 * Each of the three known states makes exactly one of the main buttons, the number form and
	 * the range form visible and hides the other two.
	 */
	private void setShowState(int state) {
		if(Log.IS_LOG) Log.i(TAG, "setShowState : "+state);
		switch (state) {
		case SHOW_MAIN_VIEW:
			_mainButtonView.setVisibility(View.VISIBLE);
			_addBlockNumberView.setVisibility(View.GONE);
			_addBlockRangeView.setVisibility(View.GONE);
			break;
			
		case SHOW_ADD_NUMBER:
			_mainButtonView.setVisibility(View.GONE);
			_addBlockNumberView.setVisibility(View.VISIBLE);
			_addBlockRangeView.setVisibility(View.GONE);
			break;
			
		case SHOW_ADD_RANGE:
			_mainButtonView.setVisibility(View.GONE);
			_addBlockNumberView.setVisibility(View.GONE);
			_addBlockRangeView.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	
	private void addBlockNumber(){
		// The field is read and then cleared before the insert, so the form is empty the next time
		// it opens.
		String value = _block_number.getText().toString();
		_block_number.setText("");
		
		// Empty input is not checked here, so whatever the field holds goes through the formatter
		// and into the insert.
		String internationalFormatted = 
				CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(value);
		if(Log.IS_LOG) Log.i(TAG, "Add Block formatted number: " +
				internationalFormatted);
		
		_dbHelper.getBlockListTbl().insertDataToBlockList(_status_id, internationalFormatted);
		// Refreshes the current profile for this status after the table has changed.
		StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
		
		setShowState(SHOW_MAIN_VIEW);
		initList(null);
		
		closeKeyboard(_block_number.getWindowToken());
	};
	
	/**
	 * Formats both ends separately and stores them as one entry through the three argument insert;
	 * no check compares start and end.
	 */
	private void addBlockRangeNumbers(){
		String start = _start_block_range.getText().toString();
		String end = _end_block_range.getText().toString();
		_start_block_range.setText("");
		_end_block_range.setText("");
		
		String startInternationalFormatted = 
				CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(start);
		String endInternationalFormatted = 
				CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(end);
		if(Log.IS_LOG) Log.i(TAG, "Add Block formatted range: " +
				startInternationalFormatted + " - " + endInternationalFormatted);
		
		_dbHelper.getBlockListTbl().insertDataToBlockList(_status_id, 
				startInternationalFormatted, endInternationalFormatted);
		StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
		
		setShowState(SHOW_MAIN_VIEW);
		initList(null);
		
		// Closes the keyboard using the end field's token, since the range form shows both fields
		// together.
		closeKeyboard(_end_block_range.getWindowToken());
	};


	@Override
	protected void onListItemClick() {}


	@Override
	protected void setAdapter() {}


	@Override
	protected void reQuery() {
		// A requery reloads the entries from the database without a saved state.
		initList(null);		
	}


	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		
		if(Log.IS_LOG) Log.i(TAG, "getSelectedAllIds ");	
		// Returns the ids of every block entry for this status, not only the visible or checked
		// ones.
		return _dbHelper.getBlockListTbl().getBlockListIds(_status_id);
	}


	@Override
	protected boolean isDeleteAvailable() {
		return true;
	}


	@Override
	protected boolean processDelete() {
		if(Log.IS_LOG) Log.i(TAG, "processDelete");
		deleteBlock();
		return true;
	}


	private void deleteBlock() {
		if(Log.IS_LOG) Log.i(TAG, "deleteBlock");

		// With a null or empty deleteList, nothing is deleted, the profile is not refreshed and
		// the list is not reloaded.
		if(deleteList == null || deleteList.size() == 0) {
			return;
		}
		
		_dbHelper.getBlockListTbl().deleteDataFromBlockList(deleteList);				
		StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
			
		// Clears the remembered selection, because the selected row may be one of the deleted
		// entries.
		selectedItemId = -1;
		initList(null);
	}

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		if(Log.IS_LOG) Log.i(TAG, "checkDeleteItem position=" + position + 
																							" isChecked=" + isChecked);

		// A negative id is treated as a missing row, and deleteList is left unchanged.
		long itemId = _selectedListAdapter.getItemId(position);
		
		if (itemId < 0) {
			if(Log.IS_LOG) Log.i(TAG, "checkDeleteItem null item");
		}else {
			if(Log.IS_LOG) Log.i(TAG, "checkDeleteItem isChecked=" + 
																								isChecked + 
																								" position=" + position + 
																								" itemId=" + itemId);
			if (isChecked) {
				// The contains check keeps an id from being added twice when a row is checked
				// again.
				if(!deleteList.contains(itemId)) {
					deleteList.add(itemId);
				}
			}else {
				deleteList.remove(itemId);
			}
		}
	}
	
	@Override
	protected void onTurnDeleteMode(boolean toOn) {
		super.onTurnDeleteMode(toOn);
		if(Log.IS_LOG) Log.i(TAG, "onTurnDeleteMode toOn=" + toOn);
		// Turning delete mode on first hides both add forms through SHOW_MAIN_VIEW and then hides
		// the main buttons as well, leaving none of the three areas visible.
		if(toOn){
			setShowState(SHOW_MAIN_VIEW);
			_mainButtonView.setVisibility(View.GONE);
		} else {
			// Turning delete mode off shows only the main buttons; the add forms stay hidden.
			_mainButtonView.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected int getItemResourceId() {
		// Must match the row layout passed to the adapter in initialization.
		return R.layout.simple_deleted_list_item;
	}
}
