/*
 * Edits the statuses of one type and the message each one carries. initialization binds the views
 * and buttons, then initStatuses loads the statuses into the spinner, and showStatus fills the
 * editors from the database. Switching status, creating one, opening lists and pausing all save
 * the shown status first through saveData. saveStatus stores the text as an SMS, or as an MMS
 * whose parts saveAttachments writes in text order, then updates the status row and notifies
 * StatusHandler; mmsText rebuilds the spans when a status is shown. _currentStatus and _status_id
 * track the shown status together and are both cleared when none remains.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.data.TagHandler;
import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;
import com.zalneren.callsautoresponder.utils.CustomSpannableStringBuilder;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.KeywordUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Creates, renames and deletes the statuses of a type (extra status_type, default 1) and edits
 * the message of the chosen one, with tags and, for keyword statuses, its keywords. Lists opens
 * the reply lists of a responder status or the sending list of a sender status. Attach adds a
 * video, image or audio file from AttachmentsChooser, shown in the text as an AttachmentImageSpan;
 * a message with attachments is stored as an MMS (type 2) whose text parts are text files. The
 * subscription options choose the subscription whose offer the answers carry (for a subscription
 * message, the one it is sent for) and what is added to them.
 */
public class EditStatus extends BaseActivity implements AdapterView.OnItemSelectedListener {

	private static final String TAG = "EditStatus";
	/**
	 * Request code for AttachmentsChooser; onActivityResult handles only this code and passes
	 * every other one to the superclass.
	 */
	private static final int ATTACHMENT_REQUEST = 1;
	/**
	 * The character an attachment's span covers in the message text.
	 */
	private static final String ATTACHMENT_CHAR = "\uFFFC";

	private DbHandler _dbHelper;
	private Spinner _statuses;
	private ArrayAdapter<Status> _statusesAdapter;
	private EditText _message;
	private EditText _keywords;
	protected CheckBox _addSignature;
	private Spinner _subscriptions;
	private CheckBox _sendOptIn;
	private CheckBox _addLegalText;
	private CheckBox _addPrivacyPolicy;
	/**
	 * The shown status, reread from the database rather than taken from the spinner item; null
	 * when this type has no statuses, and each action that needs a status checks it first.
	 */
	private Status _currentStatus;
	/**
	 * Id of the status to show, seeded from the status_id extra so the screen can open on a given
	 * status; -1 means none, which makes initStatuses fall back to the first position.
	 */
	private int _status_id = -1;

	/**
	 * The status type being edited. In SetProfile's tabs, 1 is responder, 2 sender, 3 keyword and
	 * 4 subscription; this screen branches on 2, 3 and 4.
	 */
	protected int getType() {
		return getIntent().getIntExtra("status_type", 1);
	}

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization type=" + getType());
		_dbHelper = DbHandler.getInstance(_context);
		setContentView(R.layout.edit_status);
		initToolBar(R.string.edit_status_title, R.drawable.ic_home_white, false);

		_status_id = getIntent().getIntExtra("status_id", -1);
		_statuses = (Spinner) findViewById(R.id.statuses);
		_message = (EditText) findViewById(R.id.status_message);
		_keywords = (EditText) findViewById(R.id.keywords);
		_addSignature = (CheckBox) findViewById(R.id.add_signature);
		_subscriptions = (Spinner) findViewById(R.id.status_subscription);
		_sendOptIn = (CheckBox) findViewById(R.id.send_opt_in);
		_addLegalText = (CheckBox) findViewById(R.id.add_legal_text);
		_addPrivacyPolicy = (CheckBox) findViewById(R.id.add_privacy_policy);
		// The keywords field appears only for type 3; saveStatus also stores an empty string for
		// every other type, so hidden text is never saved.
		_keywords.setVisibility(getType() == 3 ? View.VISIBLE : View.GONE);
		initAddSignatureCB();

		findViewById(R.id.add_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNameDialog(false);
			}
		});
		findViewById(R.id.rename_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentStatus != null) {
					showNameDialog(true);
				}
			}
		});
		findViewById(R.id.delete_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		findViewById(R.id.insert_tag).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTagsDialog();
			}
		});
		findViewById(R.id.add_attachment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_currentStatus != null) {
					startActivityForResult(new Intent(_context, AttachmentsChooser.class), ATTACHMENT_REQUEST);
				}
			}
		});
		findViewById(R.id.btn_lists).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLists();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (saveData()) {
					Toast.makeText(_context, R.string.status_saved, Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((android.widget.Button) findViewById(R.id.btn_lists)).setText(getType() == 2 ? R.string.btn_sending_list
				: getType() == 4 ? R.string.subscriptions_title : R.string.btn_lists);

		// initStatuses must run before the isEmpty check because it creates _statusesAdapter. With
		// no statuses of this type, the name dialog opens at once so the first status can be
		// created.
		initStatuses();
		if (_statusesAdapter.isEmpty()) {
			showNameDialog(false);
		}
		return true;
	}

	/**
	 * The add-signature box is shown for keyword statuses.
	 */
	protected void initAddSignatureCB() {
		_addSignature.setVisibility(getType() == 3 ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only when the box is visible (type 3) and checked, so a checked but hidden box never
	 * sets the flag for other types.
	 */
	protected boolean hasAddSignature() {
		return _addSignature.getVisibility() == View.VISIBLE && _addSignature.isChecked();
	}

	/**
	 * Reloads the statuses and shows _status_id, else the first one.
	 */
	private void initStatuses() {
		ArrayList<Status> list = _dbHelper.getStatusesTbl().getStatusData(getType());
		if (list == null) {
			list = new ArrayList<Status>();
		}
		_statusesAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, list);
		_statusesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The listener is detached while the adapter and selection change, so the reload is not
		// treated as a user choice; showStatus is called directly below instead.
		_statuses.setOnItemSelectedListener(null);
		_statuses.setAdapter(_statusesAdapter);
		int position = 0;
		// Example: ids [5, 8, 9] with _status_id 8 give position 1. With no match, such as -1 or a
		// deleted id, position stays 0.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId() == _status_id) {
				position = i;
			}
		}
		boolean hasStatuses = !list.isEmpty();
		// With an empty list, the editor, Save and Lists are disabled and the shown state is
		// cleared, which makes saveData a no-op.
		_message.setEnabled(hasStatuses);
		findViewById(R.id.btn_save).setEnabled(hasStatuses);
		findViewById(R.id.btn_lists).setEnabled(hasStatuses);
		if (hasStatuses) {
			_statuses.setSelection(position);
			showStatus(list.get(position));
		} else {
			_currentStatus = null;
			_status_id = -1;
			_message.setText("");
			_keywords.setText("");
		}
		_statuses.setOnItemSelectedListener(this);
	}

	private void showStatus(Status status) {
		// The status is reloaded by id so _currentStatus holds the stored fields, including its
		// message id and subscription id.
		_currentStatus = _dbHelper.getStatusesTbl().getStatus(status.getId());
		_status_id = status.getId();
		Message message = _dbHelper.getMessagesTbl().getMessageById(_currentStatus.getMsgId());
		// An MMS is rebuilt from its attachment rows. An SMS shows its plain text, and a missing
		// message shows an empty field.
		if (message != null && message.getType() == Message.TYPE_MMS) {
			_message.setText(mmsText(message.getId()));
		} else {
			_message.setText(message == null ? "" : message.getMessageText());
		}
		_keywords.setText(_currentStatus.getKeyWords() == null ? "" : _currentStatus.getKeyWords());
		_addSignature.setChecked(_currentStatus.isAddSignature());
		_sendOptIn.setChecked(_currentStatus.isSendOptIn());
		_addLegalText.setChecked(_currentStatus.isAddLegalText());
		_addPrivacyPolicy.setChecked(_currentStatus.isAddProvacyPolicy());
		// The subscriptions are reloaded so the spinner selection follows the newly shown status's
		// subscription id.
		initSubscriptions();
	}

	/**
	 * The stored subscriptions, showing the one of the shown status; reloaded when the screen
	 * comes back, as one may have been added meanwhile.
	 */
	private void initSubscriptions() {
		ArrayList<SubscriptionData> list = _dbHelper.getSubscriptionsTbl().getSubscriptions();
		if (list == null) {
			list = new ArrayList<SubscriptionData>();
		}
		ArrayAdapter<SubscriptionData> adapter = new ArrayAdapter<SubscriptionData>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_subscriptions.setAdapter(adapter);
		// If no subscription id matches, the spinner keeps its first item, and the next saveStatus
		// stores that item's id for the status.
		for (int i = 0; i < list.size(); i++) {
			if (_currentStatus != null && list.get(i).getId() == _currentStatus.getSubscrId()) {
				_subscriptions.setSelection(i);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded here so a subscription added on another screen is offered; the
		// selection comes from _currentStatus, which may be null.
		initSubscriptions();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Status selected = _statusesAdapter.getItem(position);
		// The id check skips callbacks for the status already shown, such as those after a reload.
		// Saving before showStatus keeps the edits made to the status being left.
		if (selected.getId() != _status_id) {
			saveData();
			showStatus(selected);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Stores the shown status's message, keywords and subscription options; the running responder
	 * reloads it.
	 *
	 * @return false when the keyword quota refused the save
	 */
	private boolean saveData() {
		// No status is shown, so there is nothing to save; returning true lets callers carry on.
		if (_currentStatus == null) {
			return true;
		}
		return saveStatus(_currentStatus.getName());
	}

	private boolean saveStatus(String name) {
		// The quota is checked before anything is written, so a refused save changes neither the
		// message nor the status.
		String keywords = getType() == 3 ? _keywords.getText().toString().trim() : "";
		if (getType() == 3 && !checkKeywordQuota(keywords)) {
			return false;
		}
		int msgId = _currentStatus.getMsgId();
		Editable message = _message.getText();
		AttachmentImageSpan[] spans = message.getSpans(0, message.length(), AttachmentImageSpan.class);
		// Any attachment span makes the whole message an MMS with empty text. The typed text then
		// lives only in the text-file parts that saveAttachments writes.
		int type = spans.length > 0 ? Message.TYPE_MMS : Message.TYPE_SMS;
		String text = spans.length > 0 ? "" : message.toString();
		// An unset message id, or one whose row is gone, gets a new row; updateStatus below links
		// that new id to the status.
		if (msgId > 0 && _dbHelper.getMessagesTbl().getMessageById(msgId) != null) {
			_dbHelper.getMessagesTbl().updateMessage(msgId, type, text);
		} else {
			msgId = (int) _dbHelper.getMessagesTbl().insertMessage(type, text, _currentStatus.getId());
		}
		saveAttachments(msgId, message, spans);
		if (Log.IS_LOG) Log.i(TAG, "saveStatus id=" + _currentStatus.getId() + " name=" + name);
		// With no subscriptions the spinner has no selected item, so the status keeps its stored
		// subscription id.
		SubscriptionData subscription = (SubscriptionData) _subscriptions.getSelectedItem();
		_dbHelper.getStatusesTbl().updateStatus(_currentStatus.getId(), name, msgId, keywords,
				subscription != null ? subscription.getId() : _currentStatus.getSubscrId(), _sendOptIn.isChecked(),
				_addLegalText.isChecked(), _addPrivacyPolicy.isChecked(), hasAddSignature(), _currentStatus.isAddOptOut());
		// This runs after updateStatus so a running profile of this status picks up the stored
		// values. _currentStatus is then reread so later rename and quota checks see the saved
		// name and keywords.
		StatusHandler.updateCurrentProfileByStatusId(_context, _currentStatus.getId());
		_currentStatus = _dbHelper.getStatusesTbl().getStatus(_currentStatus.getId());
		return true;
	}

	/**
	 * The keyword quota: the keywords this save adds beyond those of the shown status already
	 * counted as used (its profile is on) must fit in the owned plans. Else dialog 69 when no plan
	 * is owned, 67 when the plans are used up.
	 */
	private boolean checkKeywordQuota(String keywords) {
		int added = countKeywords(keywords);
		// Example: the status is on and stores 2 keywords, and the field now holds 3, so added = 1
		// and only 1 is checked against the plans. If the status is off, all 3 are checked.
		if (isCountedAsUsed(_currentStatus.getId())) {
			added -= countKeywords(_currentStatus.getKeyWords());
		}
		// A save that keeps or lowers the count (added <= 0) passes without consulting
		// KeywordUtils.
		if (added <= 0 || KeywordUtils.canAddKeywords(_context, added)) {
			return true;
		}
		if (Log.IS_LOG) Log.i(TAG, "checkKeywordQuota refused added=" + added);
		// The message depends on whether any keyword plan is owned; if the table is absent, that
		// counts as owning none.
		if (_dbHelper.getKeywordSubscriptionsTbl() == null || _dbHelper.getKeywordSubscriptionsTbl().getKeywordCount() == 0) {
			showMessageDialog(69, R.string.warning, R.string.keyword_please_subscribe);
		} else {
			showMessageDialog(67, R.string.warning, R.string.keyword_limit_reached);
		}
		return false;
	}

	/**
	 * Counted as DbHandler.getUsedKeywordsCount counts them.
	 */
	private static int countKeywords(String keywords) {
		// Null or empty gives 0. String.split treats the delimiter as a regular expression and
		// drops trailing empty pieces, so a trailing delimiter adds no keyword.
		return TextUtils.isEmpty(keywords) ? 0 : keywords.split(DbHandler.SELECTION_DELIMITER).length;
	}

	/**
	 * True when any active profile uses this status, which means its stored keywords are already
	 * counted as used.
	 */
	private boolean isCountedAsUsed(int statusId) {
		ArrayList<Profile> profiles = _dbHelper.getProfilersTbl().getAllProfiles();
		if (profiles != null) {
			for (Profile profile : profiles) {
				if (profile.getStatusId() == statusId && profile.isActive()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores an MMS message's parts in text order: the text between the spans as text files, each
	 * span as its attachment. An SMS message keeps none.
	 */
	private void saveAttachments(int msgId, final Spanned message, AttachmentImageSpan[] spans) {
		// The old parts are removed first, so each save rewrites the full set, and a message that
		// turned back into an SMS keeps none.
		_dbHelper.getAttachmentsTbl().deleteAllAttachmentsByMessageId(msgId);
		if (spans.length == 0) {
			return;
		}
		// Sorting by start position makes the stored parts follow the text order, whatever order
		// getSpans returned them in.
		Arrays.sort(spans, new Comparator<AttachmentImageSpan>() {
			@Override
			public int compare(AttachmentImageSpan a, AttachmentImageSpan b) {
				return message.getSpanStart(a) - message.getSpanStart(b);
			}
		});
		int start = 0;
		int textCount = 0;
		// The loop runs one step past the last span to write the text after it. Example: "Hi", a
		// span at 2, then "there": i=0 stores "Hi" as text part 0, then the span, with start=3;
		// i=1 stores "there" as text part 1. Adjacent spans leave an empty gap, and no file is
		// written for it.
		for (int i = 0; i <= spans.length; i++) {
			int end = i < spans.length ? message.getSpanStart(spans[i]) : message.length();
			if (end > start) {
				String fileName = FileUtils.createTextAttachmentFileName(msgId, textCount++);
				String url = FileUtils.createFile(FileUtils.getApplicationFolder("attachments", -1), fileName,
						message.subSequence(start, end).toString());
				_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, Attachment.TYPE_TEXT, fileName, url);
			}
			if (i < spans.length) {
				AttachmentImageSpan span = spans[i];
				_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, span.getAttachmentType(),
						span.getAttachmentFileName(), span.getAttachmentUri().toString());
				// The next text part begins after the span's single character.
				start = message.getSpanEnd(span);
			}
		}
	}

	/**
	 * An MMS message's text: its text parts, read from their files, and its other attachments as
	 * spans.
	 */
	private CharSequence mmsText(int msgId) {
		// Parts are appended in the order the table returns them; saveAttachments added them in
		// text order.
		CustomSpannableStringBuilder text = new CustomSpannableStringBuilder();
		ArrayList<Attachment> attachments = _dbHelper.getAttachmentsTbl().getAttachmentsByMessageId(msgId);
		if (attachments != null) {
			for (Attachment att : attachments) {
				text.append(att.getType() == Attachment.TYPE_TEXT ? FileUtils.fileToString(att.getUrl()) : attachmentText(att));
			}
		}
		return text;
	}

	private CharSequence attachmentText(Attachment att) {
		AttachmentImageSpan span = new AttachmentImageSpan(_context, R.drawable.ic_attachment);
		span.setAttachmentId(att.getId());
		span.setAttachmentType(att.getType());
		span.setAttachmentFileName(att.getFileName());
		span.setAttachmentUri(Uri.parse(att.getUrl()));
		// Each attachment is one ATTACHMENT_CHAR covered by its span, so deleting that character
		// removes the attachment. EXCLUSIVE_EXCLUSIVE keeps text typed beside it out of the span.
		CustomSpannableStringBuilder text = new CustomSpannableStringBuilder(ATTACHMENT_CHAR);
		text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * A picked attachment goes in at the cursor; a cancelled pick adds nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != ATTACHMENT_REQUEST) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (Log.IS_LOG) Log.i(TAG, "onActivityResult attachment resultCode=" + resultCode + " data=" + data);
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// The new attachment has no row yet (id -1). Its file name is the URI's last path
			// segment, and its type comes from the CONTENT_TYPE extra, or -1 if that extra is
			// absent.
			Attachment att = new Attachment(-1, uri.toString(), uri.getLastPathSegment(),
					data.getIntExtra(AttachmentsChooser.CONTENT_TYPE, -1));
			// A selection end is -1 when the field has no cursor, so it is clamped to 0. The two
			// ends are ordered because a selection can run backwards, and a selected range is
			// replaced by the attachment.
			int start = Math.max(_message.getSelectionStart(), 0);
			int end = Math.max(_message.getSelectionEnd(), 0);
			_message.getText().replace(Math.min(start, end), Math.max(start, end), attachmentText(att));
		}
	}

	/**
	 * The name dialog of a new status, or of the shown one when renaming. An empty or taken name
	 * is refused with its message.
	 */
	private void showNameDialog(final boolean rename) {
		final View layout = getLayoutInflater().inflate(R.layout.add_status, null);
		final EditText input = (EditText) layout.findViewById(R.id.new_status_name);
		if (rename) {
			input.setText(_currentStatus.getName());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(rename ? R.string.rename_status_title : R.string.add_status_title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString().trim();
				if (Log.IS_LOG) Log.i(TAG, "status name: " + name + " rename=" + rename);
				if (TextUtils.isEmpty(name)) {
					showMessageDialogWithBtn(DlgStatic.DLG_EMPTY_NAME, R.string.create_status_empty_name, R.string.btn_ok);
				} else if (rename && name.equals(_currentStatus.getName())) {
					return;
				} else if (_dbHelper.getStatusesTbl().existStatusName(name)) {
					showMessageDialogWithBtn(20, R.string.create_status_duplicate_name, R.string.btn_cancel);
				} else if (rename) {
					// The rename also saves the current edits under the new name, then reloads so
					// the spinner shows that name.
					saveStatus(name);
					initStatuses();
				} else {
					// The shown status's edits are saved first, because createStatus makes the new
					// status the shown one.
					saveData();
					createStatus(name);
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.create().show();
	}

	private void createStatus(String name) {
		// The new status gets an empty SMS message linked to it at once, so showStatus finds a
		// message and saveStatus updates it instead of inserting.
		int statusId = (int) _dbHelper.getStatusesTbl().createNewStatus(name, getType());
		long msgId = _dbHelper.getMessagesTbl().insertMessage(Message.TYPE_SMS, "", statusId);
		_dbHelper.getStatusesTbl().assignMessage(statusId, msgId);
		// Set before initStatuses so the reloaded list opens on the new status.
		_status_id = statusId;
		initStatuses();
	}

	private void showDeleteDialog() {
		if (_currentStatus == null) {
			return;
		}
		// Captured now so confirming deletes the status that was shown when the dialog opened.
		final Status status = _currentStatus;
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.delete_status_msg).replace("%s", status.getName()))
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteStatus(status);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.create().show();
	}

	/**
	 * Deletes the status with its profiles (stopping the running one), message and replies list.
	 */
	private void deleteStatus(Status status) {
		if (Log.IS_LOG) Log.i(TAG, "deleteStatus id=" + status.getId());
		// The running profile is stopped only if it belongs to this status; the first
		// getProfileById call guards against a missing profile before its status id is read.
		int currentId = StatusHandler.getCurrentRespProfileId(_context);
		if (currentId >= 0 && DbHandler.getInstance(_context).getProfilersTbl().getProfileById(currentId) != null
				&& DbHandler.getInstance(_context).getProfilersTbl().getProfileById(currentId).getStatusId() == status.getId()) {
			StatusHandler.removeProfile(_context, currentId);
		}
		_dbHelper.getProfilersTbl().deleteProfilersByStatus(status.getId());
		_dbHelper.getStatusesTbl().deleteStatus(status.getId());
		// A message id of 0 or less means no message row exists, so there is nothing to delete.
		if (status.getMsgId() > 0) {
			_dbHelper.getMessagesTbl().deleteMessage(status.getMsgId());
			_dbHelper.getAttachmentsTbl().deleteAllAttachmentsByMessageId(status.getMsgId());
		}
		_dbHelper.getResponseListTbl().deleteByStatus(status.getId());
		// Both fields are cleared so the reload shows the first remaining status, or the empty
		// state.
		_currentStatus = null;
		_status_id = -1;
		initStatuses();
	}

	private void showTagsDialog() {
		new AlertDialog.Builder(this)
				.setItems(TagHandler.getTagsDesc(_context), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tag text replaces the selection, or is inserted at the cursor, using
						// the same clamping as attachments.
						String tag = TagHandler.getInsertText(which);
						int start = Math.max(_message.getSelectionStart(), 0);
						int end = Math.max(_message.getSelectionEnd(), 0);
						_message.getText().replace(Math.min(start, end), Math.max(start, end), tag);
					}
				})
				.create().show();
	}

	/**
	 * A sender's sending list, a subscription message's subscription (its subscribers get it),
	 * else the reply lists of the status.
	 */
	private void openLists() {
		if (_currentStatus == null) {
			return;
		}
		// Saved first so the opened screen reads the current data.
		saveData();
		Intent intent;
		if (getType() == 2) {
			intent = new Intent(_context, EditContactList.class);
			intent.putExtra("list_type", ContactListsV2Tbl.LIST_TYPE_SENDING);
		} else if (getType() == 4) {
			intent = new Intent(_context, EditSubscriptionMessage.class);
			// The subscription id is passed only when one is set (> 0); otherwise -1 is sent.
			intent.putExtra("subscription_id", _currentStatus.getSubscrId() > 0 ? _currentStatus.getSubscrId() : -1);
		} else {
			intent = new Intent(_context, ReplayStatusListsEditor.class);
		}
		intent.putExtra("status_id", _currentStatus.getId());
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		// finish() also passes through here, so Cancel leaves the screen without discarding the
		// edits.
		saveData();
		super.onPause();
	}
}
