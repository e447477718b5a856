/*
 * Shows how many contacts a single responder status has in its emergency, personalized and block
 * lists. Each row opens the matching list editor. The status id arrives as the "status_id" extra
 * and is passed on to every editor. Editors are started for a result, and onActivityResult rereads
 * all three counts from the database whatever the request or result code. Edits made in an editor
 * therefore show as soon as the user comes back. Tapping a row's tooltip icon shows its
 * description anchored to the rlc view.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class ReplayStatusListsEditor extends BaseActivity {

	private final static String TAG = "ReplayStatusListsEditor";

	/**
	 * Request codes for the three editors; onActivityResult does not tell them apart.
	 */
	private final static int EDIT_EMERGENCY_LIST = 2;
	private final static int EDIT_PERSONALIZED_LIST = 3;
	private final static int EDIT_BLOCK_LIST = 4;

	/**
	 * Defaults to -1 when the launching intent has no "status_id" extra, and the counters then
	 * query with -1.
	 */
	private int _status_id;
	private View _emergency;
	private View _personalized;
	private View _block;
	private Button _cancel_button;
	private ImageView _emergency_tooltip;
	private ImageView _block_tooltip;
	private ImageView _personalized_tooltip;
	private DbHandler _dbHelper;

	private TextView _emergency_count;
	private TextView _personilized_count;
	private TextView _block_count;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");

		// Must be set before initData below, which queries both list tables through it.
		_dbHelper = DbHandler.getInstance(_context);

		_status_id = getIntent().getIntExtra("status_id", -1);

		setContentView(R.layout.replay_status_lists_editor);
		initToolBar(R.string.choose_contacts, R.drawable.ic_home_white, false);

		_emergency = findViewById(R.id.emergency);
		_personalized = findViewById(R.id.personalized);
		_block = findViewById(R.id.block);

		_emergency_tooltip = (ImageView) findViewById(R.id.emergency_tooltip);
		_personalized_tooltip = (ImageView) findViewById(R.id.personalized_tooltip);
		_block_tooltip = (ImageView) findViewById(R.id.block_tooltip);

		_emergency_count = (TextView) findViewById(R.id.emergency_count);
		_personilized_count = (TextView) findViewById(R.id.personilized_count);
		_block_count = (TextView) findViewById(R.id.block_count);

		_cancel_button = ((Button) findViewById(R.id.btn_cancel));

		// Runs after all findViewById calls, because it writes into the count views.
		initData();
		initTooltip();
		initButtonListeners();

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Log.IS_LOG)
			Log.i(TAG,"onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		// Counts are refreshed even when the editor was cancelled, since resultCode is not
		// checked.
		initData();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown on this screen.
		return false;
	}

	private void initData() {
		if (Log.IS_LOG) Log.i(TAG, "initData ");

		initListCounters(ContactListsV2Tbl.LIST_TYPE_EMERGENCY, _emergency_count);
		initListCounters(ContactListsV2Tbl.LIST_TYPE_PERSONALIZED, _personilized_count);
		initBlockCounter();

	}

	/**
	 * Puts the contact count for one list type of the current status into the given view.
	 * Emergency and personalized counts come from the contact lists table; the block count uses
	 * its own table in initBlockCounter.
	 */
	private void initListCounters(int list_type, TextView textView) {
		if (Log.IS_LOG) Log.i(TAG, "initListCounters " + list_type);
		int count = _dbHelper.getContactListsTbl().getContactsCount(_status_id, list_type);
		textView.setText(String.valueOf(count));
	}

	private void initBlockCounter() {
		int count = _dbHelper.getBlockListTbl().getCount(_status_id);
		if (Log.IS_LOG) Log.i(TAG, "initBlockCounter");
		_block_count.setText(String.valueOf(count));
	}

	private void initButtonListeners() {
		_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Log.IS_LOG)Log.i(TAG, "Click on Cancel");
				finish();
			}
		});
		_emergency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEmergencyList();
			}
		});
		_personalized.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPersonilizedList();
			}
		});
		_block.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBlockList();
			}
		});
	}

	private void openPersonilizedList() {
		Intent intent = new Intent(_context, PersonalizedContactList.class);
		intent.putExtra("status_id", _status_id);
		intent.putExtra("list_type", ContactListsV2Tbl.LIST_TYPE_PERSONALIZED);
		// Personalized contacts open PersonalizedContactList, while emergency opens
		// EditContactList. Both receive status_id and list_type; the block list editor gets only
		// status_id.
		startActivityForResult(intent, EDIT_PERSONALIZED_LIST);
	}

	private void openBlockList() {
		Intent intent = new Intent(_context, BlockList.class);
		intent.putExtra("status_id", _status_id);
		startActivityForResult(intent, EDIT_BLOCK_LIST);
	}

	private void openEmergencyList() {
		Intent intent = new Intent(_context, EditContactList.class);
		intent.putExtra("status_id", _status_id);
		intent.putExtra("list_type", ContactListsV2Tbl.LIST_TYPE_EMERGENCY);
		startActivityForResult(intent, EDIT_EMERGENCY_LIST);
	}

	private void initTooltip() {
		_emergency_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three tooltips anchor to the same rlc container and differ only in the icon
				// and text.
				showTooltip(_emergency_tooltip, R.string.emergency_desc, findViewById(R.id.rlc));
			}
		});
		_personalized_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_personalized_tooltip, R.string.personalized_desc,findViewById(R.id.rlc));
			}
		});
		_block_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_block_tooltip, R.string.blocklist_desc, findViewById(R.id.rlc));
			}
		});
	}
}
