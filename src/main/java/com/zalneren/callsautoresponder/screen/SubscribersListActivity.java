/*
 * Shows the subscribers of one subscription as a list of name and phone rows. initialization reads
 * the subscription id from the launching intent, builds the list view and a cursor adapter that
 * starts with no cursor, then runs the base activity setup and starts an asynchronous
 * content-provider query filtered by that id. setAdapter swaps the activity's mCursor into the
 * adapter. newView attaches a holder to each row; bindView fills the row through it and, when
 * multiple delete is active, sets the check box from the shared delete list.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.db.SubscribersContentProvider;
import com.zalneren.callsautoresponder.db.SubscribersTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SubscribersListActivity extends ListSelectedActivity {
	private static final String TAG = "SubscribersListActivity";
	public static final String SUBSCRIPTION_ID = "subscription_id";

	private ListView contactList;
	private SubscribersAdapter subscriberAdapter;
	private Button _add_button;
	private Button _add_group;
	private LoaderAsyncQueryHandler queryHandler;
	/**
	 * Subscription whose subscribers are listed; it stays -1 when the intent has no
	 * SUBSCRIPTION_ID extra, and the query then filters on "-1".
	 */
	private int subsribtionId = -1;


	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		setContentView(R.layout.contact_list);
		initToolBar(R.string.status_info, R.drawable.ic_home_white, true);
		subsribtionId = getIntent().getIntExtra(SUBSCRIPTION_ID, -1);

		if (Log.IS_LOG)
			Log.i(TAG, "initialization subsribtionId=" + subsribtionId);

		_add_button = (Button)findViewById(R.id.add_btn);
		_add_group = (Button)findViewById(R.id.add_group);

		final TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.subscribers_title);
		title.setVisibility(View.VISIBLE);

		queryHandler = new LoaderAsyncQueryHandler(_context, this);

		contactList = (ListView)findViewById(R.id.contact_list);

		// setAdapter uses this adapter without a null check, so it is created before the base
		// setup and the query run.
		subscriberAdapter = new SubscribersAdapter(_context);
		contactList.setAdapter(subscriberAdapter);
		contactList.setItemsCanFocus(false);

		super.initialization(savedInstanceState);
		query();
		return true;
	}

	@Override
	protected void onListItemClick() {
	}


	@Override
	protected void setAdapter() {
		// changeCursor also closes the cursor held before, so each new result replaces the old one
		// without leaving it open.
		subscriberAdapter.changeCursor(mCursor);
	}



	private class SubscribersAdapter extends CursorAdapter {
		LayoutInflater inflater;

		SubscribersAdapter(Context context) {
			// No cursor and no auto-requery at first; rows appear only once setAdapter supplies a
			// cursor.
			super(context, null, false);
			inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (Log.IS_LOG)
				Log.i(TAG, "SubscribersAdapter CTOR");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			int position = cursor.getPosition();
			if (Log.IS_LOG) {
				Log.i(TAG, "SubscribersAdapter bindView position="+position);
			}

			SubscribersListActivity.ViewHolder viewHolder = (SubscribersListActivity.ViewHolder)view.getTag();

			String displName = cursor.getString(SubscribersTbl.ALL_INDEX_DISPLAY_NAME);
			String phoneNumber = cursor.getString(SubscribersTbl.ALL_INDEX_PHONE_NUMBER);

			// A missing name becomes an empty string, so the row and the log line never get null.
			if (displName == null){
				displName = "";
			}
			if (Log.IS_LOG) {
				Log.i(TAG, "SubscribersAdapter bindView displName="+displName+" phoneNumber="+phoneNumber);
			}

			viewHolder.displayName.setText(displName);
			viewHolder.phoneNumber.setText(phoneNumber);

			// bindMultipleDelete belongs to the base activity; only when it returns true is the
			// check box set, ticked exactly when this row's id is in deleteList.
			if (bindMultipleDelete(position, viewHolder)){
				
				// The row id for the delete list is the _id column; getItemId uses it too.
				long id = cursor.getLong(SubscribersTbl.ALL_INDEX_ID);
				
				boolean checked = deleteList.contains(id);
				viewHolder.deleteCheckBox.setChecked(checked);
			}
		}		

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			if (Log.IS_LOG)
				Log.i(TAG, "SubscribersAdapter newView");


			// attachToRoot is false so the ListView adds the row itself while the parent's layout
			// params still apply.
			View rowView = inflater.inflate(R.layout.two_str_deleted_list_item, parent, false);

			SubscribersListActivity.ViewHolder holder = new SubscribersListActivity.ViewHolder();
			holder.displayName = (TextView) rowView.findViewById(R.id.text1);
			holder.phoneNumber = (TextView) rowView.findViewById(R.id.text2);
			holder.deleteCheckBox = (CheckBox) rowView.findViewById(R.id.delete_id);
			holder.checkBoxDelimiter = rowView.findViewById(R.id.checkbox_delim);
			// The holder stored as the tag lets bindView reach the row's views without looking
			// them up again.
			rowView.setTag(holder);

			return rowView;
		}

		@Override
		public long getItemId(int position) {
			// Stays -1 when there is no cursor or the row cannot be read, because any exception is
			// logged and swallowed.
			long itemId = -1;

			try	{
				Cursor cursor = getCursor();
				// This moves the adapter's shared cursor, so no caller can count on its earlier
				// position.
				cursor.moveToPosition(position);

				itemId = cursor.getLong(SubscribersTbl.ALL_INDEX_ID);
			}
			catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG,e.getMessage());
			}

			return itemId;
		}
	}

	/** Holder for the views for each line. */
	protected class ViewHolder extends DeletableViewHolder{
		TextView displayName;
		TextView phoneNumber;
	}


	private void query() {
		if (Log.IS_LOG) 
			Log.i(TAG, "query subsribtionId="+subsribtionId);

		String[] projection = SubscribersTbl.ALL_COLUMNS;
		// Sorts case-insensitively by upper-casing the name and comparing with the device locale's
		// collation.
		String sortOrder = "Upper(display_name) COLLATE LOCALIZED ASC";
		String [] selectionArgs = {String.valueOf(subsribtionId)};
		String selection = SubscribersTbl.WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED; 
		// Token 1 and a null cookie; the selection's placeholder is bound to the subscription id
		// as text.
		queryHandler.startQuery(
				1, null, 
				SubscribersContentProvider.CONTENT_URI, projection, selection, selectionArgs, sortOrder);	
	}

	private void showAddContactsChooser() {
	}
}
