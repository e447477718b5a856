/*
 * Shows the log of auto-reply sending runs in one of two modes, picked from the launch intent.
 * Summary mode lists one row per profile and run, with sending, sent, error and cancel counts.
 * Detail mode is opened from a summary row with profile_id and run_id extras, and lists that run's
 * individual messages. Rows load through an AsyncQueryHandler whose result cursor is swapped into
 * a CursorAdapter, and the adapter's getItem turns the current row into SentData for the click,
 * context menu and multi-delete handlers. The export button starts ExportLogsIntentService and
 * follows its progress through a listener bound to a progress dialog. A static reference to the
 * resumed instance lets refreshScreen requery from outside.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.db.SentListContentProvider;
import com.zalneren.callsautoresponder.service.ExportLogsIntentService;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;

public class SentList extends BaseActivity {
	private static final String TAG = "SentList";
	/**
	 * Holds the instance most recently resumed. refreshScreen and CustomProgressListener read it,
	 * so code without an activity reference can trigger a requery.
	 */
	private static SentList _activity = null;
	
	private static final int EDIT_TEXT_ID = 999888777;
	/**
	 * Token passed with every startQuery; onQueryComplete ignores it because this screen runs only
	 * one kind of query.
	 */
	protected static final int QUERY_TOKEN = 0;

	private SentListAdapter _adapter;
	private Button _cancel_Btn, _exportBtn;
	private ListView _sentList;
	private DbHandler _dbHandler;
	private ContactsHandler contactsHandler;
	private boolean is24Format;
	private Date nowDate;
	protected QueryHandler mQueryHandler;
	/**
	 * Cursor the adapter currently shows. It is null until the first query completes, and each
	 * requery result replaces it through setAdapter.
	 */
	private Cursor mCursor = null;
	
	/**
	 * Detail mode is on only when both profile and run ids arrived as non-negative extras; -1
	 * means the extra was absent.
	 */
	private boolean isDetailLog = false;
	private long _profileId = -1L;
	private int _runId = -1;
	/**
	 * The resend item is added to the context menu by title with no item id, so
	 * onContextItemSelected recognises it by comparing against this string.
	 */
	private String resendErrMsgsContextMenuTitle, errorMsg = null;
	
	/**
	 * Request code used when opening a detail-mode instance; its return triggers a refresh
	 * whatever the result code.
	 */
	private static final int REQUEST_OPEN_DETAILS = 10;

    @Override
    protected void doPositiveClick(int id) {
    		// The positive button of the export-failed dialog reopens the file name dialog so the
    		// user can retry; every other dialog id goes to the base class.
    		switch (id) {
			case DlgStatic.DLG_EXPORT_FINISHED_ERROR:
				showEnterExportFileNameDialog();
				break;
			default:
			    super.doPositiveClick(id);
				break;
			}
    }

    @Override
    protected boolean initialization(Bundle savedInstanceState) {
    		setContentView(R.layout.sent_list);
    		initToolBar(R.string.sent_list_title, R.drawable.ic_home_white, true);
    		
    		_dbHandler = DbHandler.getInstance(_context);
    		contactsHandler = ContactsHandler.getInstance(_context);
    		is24Format = DateFormat.is24HourFormat(_context);
    		// Captured once, so every row's start time is formatted relative to this fixed moment,
    		// not the current time when the row is bound.
    		nowDate = new Date(System.currentTimeMillis());
    		// Must exist before initSentMessagesList below, which starts the first query through
    		// it.
    		mQueryHandler = new QueryHandler(getContentResolver(), this);
    		deleteModeOn = false;

		Intent intent = getIntent();
		// SentLogOnClickListener sets these extras. For example profile_id=5 and run_id=0 gives
		// detail mode, while a launch without extras keeps both at -1 and gives summary mode.
		_profileId = intent.getLongExtra("profile_id", -1L);
		_runId = intent.getIntExtra("run_id", -1);
		isDetailLog = _profileId > -1L && _runId > -1;
		
		if (Log.IS_LOG) Log.i(TAG, "initialization profileId=" + _profileId + " runId=" + _runId + " isDetailLog=" + isDetailLog);

		_sentList = (ListView) findViewById(R.id.list);
		_exportBtn = (Button) findViewById(R.id.export_btn);
		_cancel_Btn = (Button) findViewById(R.id.cancelButton);
		
		// Must equal the title that onCreateContextMenu adds in the same mode, otherwise the
		// resend choice falls through to the base class.
		resendErrMsgsContextMenuTitle = _context.getResources().getString(isDetailLog ? 
				R.string.resend_error_message : R.string.resend_error_messages);
		
		// Runs after the views are looked up, because it sets the list adapter and starts the
		// asynchronous query.
		initSentMessagesList();
		initButtonsAndListeners();
		
        if (needShowSentListActivateDescrDialog()) {
            showActivateDescrDialog();
        }
		
		return true;
    }
    
    private boolean needShowSentListActivateDescrDialog() {
        // The dialog is shown unless the flag stored under the same key that
        // showActivateDescrDialog hands to the dialog has been set to true.
        boolean dontShowActivateDescription = mSettings.getBooleanFromSettings("dont_show_sent_list_activate_descr", false);
        if (Log.IS_LOG) Log.i(TAG, "needShowActivateDescrDialog dontShowActivateDescription=" + dontShowActivateDescription);
        
        return !dontShowActivateDescription;
    }
    
    private void showActivateDescrDialog() {
        if (Log.IS_LOG) Log.i(TAG, "showActivateDescrDialog");
    		
        AlertDialogFragment.newInstanceWihDontShowAgain(DlgStatic.DLG_SENT_LIST_ACTIVATE_DESCRIPTION, R.string.info_title,
    	            R.string.sent_list_activate_description,
    	            R.string.btn_ok,
    	            "dont_show_sent_list_activate_descr")
    	            .show(getSupportFragmentManager(), "activate_description");
    }
    
    private void initButtonsAndListeners() {
    		// Without import/export the button stays hidden and never gets a click listener.
    		if (UiConst.hasImportExport(_context)) {
	    		_exportBtn.setVisibility(View.VISIBLE);
	    		_exportBtn.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						showEnterExportFileNameDialog();
					}
	    		});
    		} else {
    			_exportBtn.setVisibility(View.GONE);
    		}
    		
		_cancel_Btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				if (Log.IS_LOG) Log.i(TAG, "cancel_Btn.onClick");
				finish();
			}
		});
    }
    
    @Override
    protected void onTurnDeleteMode(boolean toOn) {
    		if (Log.IS_LOG) Log.i(TAG, "onTurnDeleteMode toOn=" + toOn);
    		if (toOn) {
    			_cancel_Btn.setVisibility(View.GONE);
    			if (UiConst.hasImportExport(_context)) {
    				// The export button is hidden while delete mode is on and shown again
    				// afterward, but only when import/export is enabled.
    				_exportBtn.setVisibility(View.GONE);
    			}
    		} else {
    			_cancel_Btn.setVisibility(View.VISIBLE);
    			if (UiConst.hasImportExport(_context)) {
    				_exportBtn.setVisibility(View.VISIBLE);
    			}
    		}
    }

    @Override
	protected boolean processDelete() {
		// deleteList holds the ids collected by checkDeleteItem or getSelectedAllIds; the mode
		// flag goes along so the table can handle the ids for the current mode.
		_dbHandler.getSendingMessagesTbl().deleteSentMessagesArr(deleteList, isDetailLog);
		return true;
	}

	private void initSentMessagesList() {
		_adapter = newAdapter();
		_sentList.setAdapter(_adapter);

		// Only summary rows are clickable, and a click opens the detail list for that run; detail
		// rows have no click action.
		if (!isDetailLog) {
			_sentList.setOnItemClickListener(new SentLogOnClickListener());
		}
		
		// The query completes later on the handler's callback, so the adapter starts with a null
		// cursor and the list fills in when onQueryComplete calls setAdapter.
		query();
		registerForContextMenu(_sentList);
	}
	
	private void query() {
		if (Log.IS_LOG) Log.i(TAG, "query: starting an async query isDetailLog=" + isDetailLog);
		if (isDetailLog) {
			// Detail mode passes no selection string, only two selection arguments in the order
			// profile id then run id.
			mQueryHandler.startQuery(QUERY_TOKEN, null, SentListContentProvider.CONTENT_DETAILS_URI, 
				SendingMessagesTbl.COLUMNS_ALL, null, new String[] {String.valueOf(_profileId), String.valueOf(_runId)}, null);
        } else {
			// Summary mode passes no projection, selection, arguments or sort order.
			mQueryHandler.startQuery(QUERY_TOKEN, null, SentListContentProvider.CONTENT_URI, null, null, null, null);
        }
	}

    @Override
	protected void reQuery() {
		if (Log.IS_LOG) Log.i(TAG, "reQuery: starting an async query");
		// Recreates the handler when it is missing so a requery is always possible.
		if (mQueryHandler == null) {
			mQueryHandler = new QueryHandler(getContentResolver(), this);
		}

		query();
    }
    
    private void setAdapter() {
		// CursorAdapter.changeCursor closes the cursor it replaces, so only the latest query
		// result stays open.
		_adapter.changeCursor(mCursor);
    }
	
	protected SentListAdapter newAdapter() {
		return new SentListAdapter(_context, mCursor);
	}

    @Override
	protected void checkDeleteItem(int position, boolean isChecked) {
    		SentData data = null;
		try {
			// getItem already returns null on failure; any exception here is also logged. In both
			// cases deleteList is left unchanged.
			data = (SentData)_adapter.getItem(position);			
		} catch (Exception e) {
			if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem exception : " + e.getMessage());
		}

		if (data == null) {
			if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem NULL data");
		} else {
			if (Log.IS_LOG) Log.i(TAG, "deleteCheckBox.onCheckedChanged isChecked=" + isChecked + " profileId=" + data.getProfileId()+ " runId=" + data.getRunId());
			if (isChecked) {
				// The cast makes the int id a boxed Long that matches the list's elements. Without
				// it, remove(int) would remove by index rather than by value. The contains check
				// keeps ids unique.
				if (!deleteList.contains((long)data.getId())) {
					deleteList.add((long)data.getId());
				}
			} else {
				deleteList.remove((long)data.getId());
			}
		}
	}

	@Override
	protected boolean isDeleteAvailable() {
		return true;
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (Log.IS_LOG) Log.i(TAG, "onCreateContextMenu id=" + v.getId());
        // The long-pressed row is highlighted and kept in _menuSelectedView, so
        // onContextMenuClosed can restore its background and requery.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position;
        SentData data = (SentData)_adapter.getItem(position);
        _menuSelectedView = info.targetView;
        _menuSelectedView.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sent_item_menu, menu);
        
        if (isDetailLog) {
	        // A detail row offers resend only for a message whose status is error or canceled. A
	        // summary row offers it when its run has at least one error or canceled message.
	        if (data.getStatus() == SendingMmsMessage.STATUS_ERROR || data.getStatus() == SendingMmsMessage.STATUS_CANCELED) {
	        		menu.add(R.string.resend_error_message);
	        }
        } else {
	        if (data.getErrorCountInt() > 0 || data.getCancelCountInt() > 0) {
	        		menu.add(R.string.resend_error_messages);
	        }
        }
    }

    private void showEnterExportFileNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_file_name_title);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.export_file_dialog, null);

        TextView messageView = (TextView)dialogView.findViewById(R.id.message_with_link);
		String link = getResources().getString(R.string.enter_file_name_link_text);
		final String href = getResources().getString(R.string.enter_file_name_href);
		ClickableSpan cSpan = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				if (Log.IS_LOG) Log.i(TAG, "Click on link=" + href);
				_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
			}
		};
		
		// The link text follows the description and two spaces, and the span covers just the link.
		// For example, a 20-char description and an 8-char link give length 30, start 22 and end
		// 30.
		SpannableStringBuilder messageSpannedString = new SpannableStringBuilder().append(
				getResources().getString(R.string.enter_file_name_descr)).append("  ").append(link);
		int start = messageSpannedString.length() - link.length();
		int end =  messageSpannedString.length();
		messageSpannedString.setSpan(cSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.setText(messageSpannedString);	
        messageView.setLinksClickable(true);
        // LinkMovementMethod is what passes taps on to the ClickableSpan; without it the link text
        // would not react.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        final EditText editText = (EditText)dialogView.findViewById(R.id.enter_file_name_et);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.btn_export, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		// The name is taken exactly as typed. It goes to the service along with the
            		// mode and the profile and run ids, so a detail screen exports with the run it
            		// shows.
            		String fileName = editText.getText().toString();
            		ExportLogsIntentService.exportGeneralLogs(_context, fileName, isDetailLog, _profileId, _runId);
            		// The listener is attached after the export starts and drives the horizontal
            		// progress dialog shown below.
            		ExportLogsIntentService.addUiProgressListener(new CustomProgressListener());
                dialog.dismiss();
 	           
                showProgressDialog(ProgressDialog.STYLE_HORIZONTAL, R.string.adding_contacts_to_group_process, true);
            }
        }); 

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            		dialog.dismiss();
            }

        });
        
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		// Returning from a detail screen refreshes the list, since deletes or resends made
    		// there can change the summary counts.
    		if (requestCode == REQUEST_OPEN_DETAILS) {
    			refresh();
    		} else {
    			super.onActivityResult(requestCode, resultCode, data);
    		}
    }

	@Override
	protected void onResume() {
		if (Log.IS_LOG) Log.i(TAG, "onResume");
		super.onResume();
		// Makes this instance the target of refreshScreen. If an export is still running when the
		// screen comes back, the listener and progress dialog are attached again.
		_activity = this;
		if (ExportLogsIntentService.isInProgress()) {
			ExportLogsIntentService.addUiProgressListener(new CustomProgressListener());
			showProgressDialog(ProgressDialog.STYLE_HORIZONTAL, R.string.adding_contacts_to_group_process, true);
		}
	}

	@Override
	protected void onPause() {
		if (Log.IS_LOG) Log.i(TAG, "onPause");
		
		// A progress dialog exists only while an export is being tracked. The listener is detached
		// here, and onResume reattaches it if the export is still running.
		if (mProgressDialog != null) {
			ExportLogsIntentService.removeUiProgressListener();
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only the summary instance clears the static reference. A detail instance leaves it, and
		// the summary instance sets it again in its own onResume when it returns to the front.
		if (!isDetailLog) {
			if (Log.IS_LOG) Log.i(TAG, "clear activity instance");
			_activity = null;
		}
		// Closes the last cursor handed to the adapter.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		if (Log.IS_LOG) Log.i(TAG, "onContextItemSelected id=" + item.getItemId());
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Puts back the normal background on the row that was highlighted when the menu opened.
		info.targetView.setBackgroundResource(R.color.light_bg);
		SentData data = (SentData)_adapter.getItem(info.position);
		// In detail mode one message is deleted by id. In summary mode every message of that
		// profile and run is deleted. Either way the list is requeried.
		if (item.getItemId() == R.id.delete) {
			if (isDetailLog) {
				deleteSentData(data.getId());
			} else {
				deleteSentData(data.getProfileId(), data.getRunId());
			}
			reQuery();
		} else if (item.getTitle().equals(resendErrMsgsContextMenuTitle)) {
			if (isDetailLog) {
				resendOneErrorMessage(data.getId(), data.getProfileId());
			} else {
				resendErrorMessages(data.getProfileId(), data.getRunId());
			}
		} else {
			retVal = super.onContextItemSelected(item);
		}
		
		return retVal;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// _menuSelectedView is set only in onCreateContextMenu. Clearing it here means a second
		// close does nothing, and the requery picks up any changes made from the menu.
		if (_menuSelectedView != null) {
			reQuery();
			_menuSelectedView.setBackgroundResource(R.color.light_bg);
			_menuSelectedView = null;
		}
		super.onContextMenuClosed(menu);
	}	

	private void deleteSentData(int id) {
		if (Log.IS_LOG) Log.i(TAG, "deleteSentData id=" + id);
		_dbHandler.getSendingMessagesTbl().deleteSentMessagesById(id);
	}
	
	private void deleteSentData(long profileId, int runId) {
		if (Log.IS_LOG) Log.i(TAG, "deleteSentData profileId=" + profileId + " runId=" + runId);
		_dbHandler.getSendingMessagesTbl().deleteSentMessagesByProfileAndRunId(profileId, runId);
	}
	
	private void resendOneErrorMessage(int sentId, long profileId) {
		if (Log.IS_LOG) Log.i(TAG, "resendErrorMessages id=" + sentId + " profileId=" + profileId);
		StatusHandler.resendOneErrorMessage(_context, sentId, profileId);
	}
	
	private void resendErrorMessages(long profileId, int runId) {
		if (Log.IS_LOG) Log.i(TAG, "resendErrorMessages profileId=" + profileId + " runId=" + runId);
		StatusHandler.resendErrorMessages(_context, profileId, runId);
	}
	
	protected void refresh() {
		// refresh can be called from other threads, through refreshScreen or the activity-result
		// path, so the requery is posted to the UI thread.
		runOnUiThread(new Runnable() {
		    public void run()
		    {
			    	if (Log.IS_LOG) Log.i(TAG, "Run refresh");
			    	reQuery();
		    }
		});
	}

	public static void refreshScreen() {
		// Does nothing when no instance is registered.
		if (_activity != null) {
			_activity.refresh();
		}
	}
	
	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		if (Log.IS_LOG) Log.i(TAG, "getSelectedAllIds isDetailLog=" + isDetailLog + " profileId=" + _profileId + " runId=" + _runId);
		// Select-all runs the same SQL as the visible list; detail mode binds the profile and run
		// ids as arguments, while summary mode uses none.
		String query = isDetailLog ? SentListContentProvider.DETAILS_SQL : 
				(SentListContentProvider.GENERAL_SQL + SentListContentProvider.GENERAL_SQL_GROUP_AND_ORDER);
		String[] selectionArgs = isDetailLog  ? new String[] {
				String.valueOf(_profileId), String.valueOf(_runId)} : null;
		return _dbHandler.getSendingMessagesTbl().getSentMessagesIds(query, selectionArgs);
	}	
	
	/**
	 * Only the fields for the current mode are looked up in newView; the other mode's fields stay
	 * null.
	 */
	protected class ViewHolder extends DeletableViewHolder {
		LinearLayout rowLayout;
		TextView profileName;
		TextView sendingCount, sentCount, errorCount, cancelCount;
		TextView state;
		TextView recipient;
		ImageView userpic;
		TextView text, startSendingTime;
		View rowView;
	}
	
	protected class SentListAdapter extends CursorAdapter {
		public SentListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
	        ViewHolder holder = (ViewHolder) view.getTag();
	        int postion = cursor.getPosition();
	        // The same cursor-to-SentData conversion that getItem uses, so what is displayed
	        // matches what the handlers receive.
	        SentData data = _dbHandler.getSentData(cursor, isDetailLog);
	        if (Log.IS_LOG) Log.i(TAG, "bindView " + data.toString());
	        
	        if (data != null) {
	        	if (isDetailLog) {
	        		// A missing contact lookup is resolved from the phone number. When no display
	        		// name is found, the row shows the raw phone number instead.
	        		if (data.getContactLookup() == null) {
	        			data.setContactLookup(contactsHandler.getLookupByPhoneNumber(data.getPhoneNumber()));
	        		}
	        		String recipient = contactsHandler.getContactDisplayNameByLookup(data.getContactLookup());
	        		if (TextUtils.isEmpty(recipient)) {
	        			recipient = data.getPhoneNumber();
	        		}
	        		holder.recipient.setText(recipient);
	        		holder.text.setText(data.getSentText());
	        		Bitmap userpicFromNative = contactsHandler.getContactPhoto(data.getContactLookup());
	        		if (userpicFromNative != null) {
		        		holder.userpic.setImageBitmap(userpicFromNative);
		        		holder.userpic.invalidate();
	        		}
	        		UiUtils.setStatusText(holder.state, data.getStatus());
	        	} else {
	        		holder.profileName.setText(data.getProfileName());
	        		holder.sendingCount.setText(data.getSendingCount());
	        		holder.sentCount.setText(data.getSentCount());
	        		holder.errorCount.setText(data.getErrorCountStr());
	        		holder.cancelCount.setText(data.getCancelCountStr());
	        	}
	        	
	    		// Formatted relative to nowDate, which was fixed in initialization, using the
	    		// device's 12- or 24-hour setting.
	    		holder.startSendingTime.setText(UiUtils.getDateStringPresentation(data.getStartSendingTime(), nowDate, is24Format));
	        }
	        
	        // When bindMultipleDelete returns true, the checkbox state comes from deleteList, so
	        // reused rows keep each item's own selection.
	        if (bindMultipleDelete(postion, holder)) {
	        		boolean checked = deleteList.contains((long)data.getId());
	        		holder.deleteCheckBox.setChecked(checked);
	        }
	        
	        // Resets the background that onCreateContextMenu may have changed, so a reused row
	        // does not carry the highlight.
	        holder.rowView.setBackgroundResource(R.color.light_bg);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView;
			// The layout depends on the activity's mode. Since the mode is fixed for the
			// activity's lifetime, all rows in one list use the same layout.
			if (isDetailLog) {
				rowView = inflater.inflate(R.layout.sent_details_item, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.sent_item, parent, false);
			}
			ViewHolder holder = new ViewHolder();
			holder.rowView = rowView;
			holder.rowLayout = (LinearLayout) rowView.findViewById(R.id.sent_item_id);
			holder.deleteCheckBox = (CheckBox) rowView.findViewById(R.id.delete_id);
			holder.checkBoxDelimiter = rowView.findViewById(R.id.checkbox_delim);
			holder.startSendingTime = (TextView)rowView.findViewById(R.id.start_sending_time);
        		if (isDetailLog) {
    				holder.recipient = (TextView)rowView.findViewById(R.id.recipient);
				holder.state = (TextView)rowView.findViewById(R.id.state);
				holder.text = (TextView)rowView.findViewById(R.id.text);
				holder.userpic = (ImageView)rowView.findViewById(R.id.userpic);
        		} else {
        			holder.profileName = (TextView)rowView.findViewById(R.id.profile_name);
    				holder.sendingCount  = (TextView)rowView.findViewById(R.id.sending_count);
    				holder.sentCount  = (TextView)rowView.findViewById(R.id.sent_count);
    				holder.errorCount  = (TextView)rowView.findViewById(R.id.error_count);
    				holder.cancelCount  = (TextView)rowView.findViewById(R.id.cancel_count);
        		}
        		// Called after the delete checkbox and delimiter fields are assigned, with the row
        		// passed in.
        		holder.initDeletable(rowView);
			rowView.setTag(holder);
			return rowView;
		}
		
		@Override
		public Object getItem(int position) {
			SentData data = null;
			try {
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				data = _dbHandler.getSentData(cursor, isDetailLog);
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, e.getMessage());
			}
			return data;
		}
	}
	
	protected class SentLogOnClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SentData data = (SentData)_adapter.getItem(position);
			// Opens another instance of this same activity in detail mode for the clicked run, and
			// expects a result so the summary can refresh.
			Intent intent = new Intent(_context, SentList.class);
			intent.putExtra("profile_id", data.getProfileId());
			intent.putExtra("run_id", data.getRunId());
		   startActivityForResult(intent, REQUEST_OPEN_DETAILS);
		}
	}

	protected class CustomProgressListener implements ProgressListener {
	
		@Override
		public void onProgress(int persent) {
			if (Log.IS_LOG) Log.i("CustomProgressListener", "onProgress persent=" + persent);
			// Progress is dropped when there is no registered or live instance, or no dialog is
			// showing.
			if (_activity != null && !_activity.isFinishing() && mProgressDialog != null) {
				mProgressDialog.setProgress(persent);
			}
		}

		@Override
		public void onFinish(final int errorCode, final String msg) {
			if (Log.IS_LOG) Log.i("CustomProgressListener", "onFinish errorCode=" + errorCode + " msg=" + msg);
			// Error code 1 shows the success dialog and 2 shows the failure dialog with the
			// service's message. Any other code only dismisses the progress dialog and requeries.
			// The dialogs are posted to the UI thread.
			if (_activity == null) {
				if (Log.IS_LOG) Log.i("CustomProgressListener", "activity NULL.");
			} else {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				reQuery();
				runOnUiThread(new Runnable() {
				    public void run() {
				    	if (errorCode == 1) {
				    		showMessageDialog(DlgStatic.DLG_EXPORT_FINISHED_OK, R.string.info_title, R.string.export_sucess_msg);
				    	} else if (errorCode == 2){
				    		// Its positive button returns through doPositiveClick with
				    		// DLG_EXPORT_FINISHED_ERROR, which reopens the file name dialog.
				    		AlertDialogFragment.newInstance(DlgStatic.DLG_EXPORT_FINISHED_ERROR, R.string.info_title, msg,	R.string.btn_close, 0).show(getSupportFragmentManager(), "alertdialog");
				    	}
				    }
				});
			}
		}
	}

	private class QueryHandler extends AsyncQueryHandler {
		/**
		 * A weak reference, so a pending query does not keep a finished activity from being
		 * collected.
		 */
		protected final WeakReference<SentList> mActivity;
		public QueryHandler(ContentResolver cr, Context context) {
			super(cr);
			mActivity = new WeakReference<SentList>((SentList) context);
		}

		/**
		 * Handles the query results asynchronously.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, final Cursor cursor) {

			if (Log.IS_LOG) Log.i(TAG, "onQueryComplete");
			final SentList activity = mActivity.get();
			// When the activity is gone or finishing, no adapter will take ownership of the
			// cursor, so it is closed here.
			if (activity == null || activity.isFinishing()) {
				if (cursor != null && !cursor.isClosed()) {
					if (Log.IS_LOG) Log.i(TAG, "onQueryComplete. Activity finished. Close cursor");
					cursor.close();
				}
				return;
			}
			
			// A null result leaves the current cursor and list as they are.
			if (cursor != null) {
				mCursor = cursor;
				setAdapter();
			}
		}

		@Override
		protected void onInsertComplete(int token, Object cookie, Uri uri) {
			if (Log.IS_LOG) Log.i(TAG, "onInsertComplete: requery");
			reQuery();
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			if (Log.IS_LOG) Log.i(TAG, "onUpdateComplete: requery");
			reQuery();
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			if (Log.IS_LOG) Log.i(TAG, "on\tDeleteComplete: requery");
			reQuery();
		}
	}
}
