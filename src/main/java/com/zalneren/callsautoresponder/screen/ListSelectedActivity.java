/*
 * A base list screen shows SelectedData items through MyArrayAdapter, highlights one selected item
 * tracked by id, and can optionally track checked items. Subclasses supply setAdapter and
 * onListItemClick. LoaderAsyncQueryHandler stores a finished query's cursor in mCursor and then
 * calls setAdapter. initList fills the adapter and restores the selectedItemId that
 * onSaveInstanceState saved. _selectedListAdapter must be assigned before initList or
 * getAllCheckedItemsIds runs, because both use it without a null check. Clicks go through
 * SelectItemOnClick, which updates the selected flags, invalidates the adapter so getView repaints
 * the backgrounds, and then calls onListItemClick.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.SelectedData;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public abstract class ListSelectedActivity extends BaseActivity {
	private static final String TAG = "ListSelectedActivity";
	
	protected MyArrayAdapter _selectedListAdapter;
	protected Cursor mCursor;
	protected Button cancelButton;
	
	protected static final String SELECTED_ID = "selected_id";
	/**
	 * -1 means no item is selected; ids of 0 or more are real, which matches the id >= 0 checks in
	 * getItemById and the click handler.
	 */
	protected long selectedItemId = -1;
	
	class ViewHolder extends DeletableViewHolder {
		public CheckBox checkBox;
		public TextView text;
	}
	
	/**
	 * checkBox is not looked up here, so a subclass that returns true from isMultipleSelected must
	 * set it in an override, because getView uses it in that case.
	 */
	protected ViewHolder initViewHolder(LayoutInflater mInflater, View convertView, ViewGroup parent){
		ViewHolder viewHolder = createViewHolder();
		viewHolder.text = (TextView) convertView.findViewById(R.id.text);
		viewHolder.initDeletable(convertView);
		return viewHolder;
	}
	
	/**
	 * Subclasses can override this to return a ViewHolder subclass with extra fields that
	 * showCustomData then fills.
	 */
	protected ViewHolder createViewHolder(){
		return new ViewHolder();
	}
	
	protected int getItemResourceId(){
		return R.layout.simple_list_item;
	}
	
	/**
	 * Empty by default; getView calls it on each bind, before the row text is set, with the
	 * possibly recycled holder.
	 */
	public void showCustomData(ViewHolder viewHolder, SelectedData data){
		
	}

	/**
	 * When true, getView shows each row's checkbox and skips the background highlight, so rows
	 * show their state by check marks instead of color.
	 */
	protected boolean isMultipleSelected() {
		return false;
	}
	
	/**
	 * Defines whether we should show selected item with highlighted background (default: true)
	 */
	protected boolean isSelected() {
		return true;
	}
	
	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		
		cancelButton = (Button) findViewById(R.id.cancel_Button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "cancelButton.onClick");
				
				finish();
			}
		});
		
		return true;
	}
	
	/**
	 * The cancel button is hidden while delete mode is on and shown again when it ends.
	 */
	protected void onTurnDeleteMode(boolean toOn) {
		if (toOn) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
		}
	}

	protected void initList(Bundle savedInstanceState, ArrayList<? extends SelectedData> selectedList) {
		
		// Only the id is restored here; each item's own selected flag comes from the SelectedData
		// objects passed in.
		if (savedInstanceState != null) {
			selectedItemId = savedInstanceState.getLong(SELECTED_ID);
		}
		// Clearing first makes a repeated call replace the rows rather than append to them; a null
		// list leaves the adapter empty.
		_selectedListAdapter.clear();
		if (selectedList != null) {
			_selectedListAdapter.addAll(selectedList);
		}
	}
	
	/**
	 * Walks the adapter in display order, so ids come back in that order; the result is an empty
	 * list when nothing is checked.
	 */
	public ArrayList<Long> getAllCheckedItemsIds() {
		ArrayList<Long> checkedItems = new ArrayList<Long>();
		for (int i = 0; i < _selectedListAdapter.getCount(); i++) {
			SelectedData next = _selectedListAdapter.getItem(i);
			if (next.isChecked()) {
				checkedItems.add(next.getId());
			}
		}
		return checkedItems;
	}
	
	
	protected class LoaderAsyncQueryHandler extends AsyncQueryHandler {

		/**
		 * A weak reference, so a pending query does not keep a closed screen in memory.
		 */
		protected final WeakReference<Activity> mActivity;
		
		public LoaderAsyncQueryHandler(Context context, Activity acitvity) {
			super(context.getContentResolver());
			mActivity = new WeakReference<Activity>(acitvity);
		}
	

		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (Log.IS_LOG) Log.i(TAG, "onQueryComplete");
			
			final Activity activity = mActivity.get();
			// Once the screen is gone, nothing would own the cursor, so it is closed here instead
			// of being stored.
			if (activity == null || activity.isFinishing()) {
				// Activity went away, clean up
				if (cursor != null && !cursor.isClosed()) {
					if (Log.IS_LOG) Log.i(TAG, "onQueryComplete. Activity finished. Close cursor");
					cursor.close();
				}
				return;
			}

			// A null cursor leaves mCursor and the adapter unchanged.
			if (cursor != null) {
				mCursor = cursor;
				if (Log.IS_LOG) Log.i(TAG, "onQueryComplete cursor count=" + cursor.getCount());
				setAdapter();
			}
		}
	}
	
	protected abstract void setAdapter();

	protected class MyArrayAdapter extends ArrayAdapter<SelectedData> {

		public MyArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and its holder is cached in the view tag; recycled rows reuse
			// that holder, so every visible property must be set again below.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(getItemResourceId(), parent, false);

				viewHolder = initViewHolder(mInflater, convertView, parent);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final SelectedData data = getItem(position);
			/*******************************************************
			 * Default settings
			 ******************************************************/
			if (isMultipleSelected()) {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				// The listener is replaced on every bind before setChecked, so a recycled checkbox
				// writes into the current row's data and not into the item it showed before.
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						data.setChecked(isChecked);
					}
				});
				viewHolder.checkBox.setChecked(data.isChecked());
			}
			
			if (isDeleteAvailable()) {
				viewHolder.deleteCheckBox = (CheckBox)convertView.findViewById(R.id.delete_id);
				viewHolder.checkBoxDelimiter = convertView.findViewById(R.id.checkbox_delim);
				// deleteList is keyed by item id, so the delete mark follows the item rather than
				// the recycled row.
				if (bindMultipleDelete(position, viewHolder)) {
					boolean checked = deleteList.contains(data.getId());
					viewHolder.deleteCheckBox.setChecked(checked);
				}
			}
			/*****************************************************
			 * properties by each view
			 *****************************************************/
			showCustomData(viewHolder, data);
			
			viewHolder.text.setText(data.toString());
			
			// Both branches set a color, so a recycled row never keeps the previous item's
			// highlight.
			if (!isMultipleSelected()) {
				if (data.isSelected() && isSelected()) {
					convertView.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
				} else {
					convertView.setBackgroundColor(getResources().getColor(R.color.light_bg));
				}
				viewHolder.text.setTextColor(Color.BLACK);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Returns the data id instead of the position, so the id passed to list click
			// callbacks is the item's id.
			return getItem(position).getId();
		}
		
		/**
		 * Linear search; negative ids, including the -1 no-selection value, return null without
		 * scanning.
		 */
		public SelectedData getItemById(long id) {
			if (id >= 0) {
				for (int i = 0; i < getCount(); i++) {
					SelectedData item = getItem(i);
					if (item != null && item.getId() == id) {
						return item;
					}
				}
			}
			return null;
		}

		/*
		 * Falls back to adding items one by one on old platform versions.
		 */
		public void addAll(Collection<? extends SelectedData> collection) {
			// On HONEYCOMB itself the comparison is false, so items are added one at a time there
			// as well.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				super.addAll(collection);
			} else {
				for (SelectedData next : collection) {
					super.add(next);
				}
			}
		}

	}
	
	protected class SelectItemOnClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (Log.IS_LOG) Log.i(TAG, "onItemClick");
			if (_selectedListAdapter != null) {
				
				SelectedData data = _selectedListAdapter.getItem(position);
				if (data != null) {
					// Example with selectedItemId 5: clicking id 5 keeps it selected; clicking an
					// unselected id 7 selects it, clears id 5 and stores 7; clicking an item
					// flagged selected whose id is not 5 clears it and sets the id to -1.
					if (data.getId() == selectedItemId) { 
						// trying to make selected item to be selected again
						data.setSelected(true);
					} else if (data.isSelected()) {
						data.setSelected(false);
						selectedItemId = -1;
					}  else {
						data.setSelected(true);
						if (selectedItemId >= 0) {
							// unselect previous selected item by id
							SelectedData lastSelected = _selectedListAdapter.getItemById(selectedItemId);
							if (lastSelected != null) {
								lastSelected.setSelected(false);
							}
						}
						selectedItemId = data.getId();
					}
					// Invalidating makes every visible row rebind, so the old and new highlight
					// backgrounds both refresh.
					_selectedListAdapter.notifyDataSetInvalidated();
				} else {
					if (Log.IS_LOG) Log.i(TAG, "Error click position : no return item for position " + position);
				}
					
				// Runs even when no item was found at the clicked position.
				onListItemClick();
			}
		}
	}

	protected abstract void onListItemClick();


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored so initList can read it back after the screen is recreated.
		outState.putLong(SELECTED_ID, selectedItemId);
		
		super.onSaveInstanceState(outState);
	}
}
