/*
 * Keeps an SQLite queue of outgoing SMS/MMS messages, one row per recipient per send, each with
 * status, error type, retry counter, due time and any multipart parts still unsent. Rows enter
 * through addForSending with status inserted and error type not-sent-yet. Senders then poll them
 * through the pending and retry queries, and the update methods move them to sent or error. Resend
 * methods put failed rows back into the fresh queued state, and the delete methods remove rows by
 * id or by profile and run. exportSentLogs writes a CSV report from SentListContentProvider SQL.
 * Every method works on the single database handle and context passed to the constructor, so the
 * nested calls in deleteSentMessagesArr run inside its transaction.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Works on an already open database supplied by the caller; nothing here opens or closes it, and
 * returned cursors must be closed by the caller.
 */
public class SendingMessagesTbl {

    public static final String TABLE_NAME = "sending_mms_v2";

    /**
     * Older layout of the same table: it has no profile_id, run_id, sending_time, status_name,
     * status_type, is_test_message or keywords columns, and its key column is named "id" rather
     * than BaseColumns._ID.
     */
    public static final String CREATE_TABLE_OLD_3 = "create table " + TABLE_NAME
	    + "(id integer primary key autoincrement, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer," +
		    " due_time long, error_type integer, status integer, multipart_sent varchar(30) " + ");";
    
    public static final String COLUMN_ID = BaseColumns._ID;

    /**
     * Each INDEX_ALL_* constant is the position of its column in COLUMNS_ALL, so it is valid only
     * on cursors queried with COLUMNS_ALL; getMessageErrorStatus, for example, reads error_type at
     * position 8.
     */
    public static final int INDEX_ALL_ID = 0;

    public static final String COLUMN_CONTACT_LOOKUP = "lookup";

    public static final int INDEX_ALL_CONT_LOOKUP = 2;

    public static final String COLUMN_CONTACT_NUMBER = "phone_number";

    public static final int INDEX_ALL_CONT_NUMBER = 3;

    public static final String COLUMN_MESSAGE_ID = "message";

    public static final int INDEX_ALL_MESSAGE_ID = 5;

    public static final String COLUMN_DUE_TIME = "due_time";

    public static final int INDEX_ALL_DUE_TIME = 7;

    public static final String COLUMN_MULTIPART_SENT = "multipart_sent";

    public static final int INDEX_ALL_MULTIPART_SENT = 10;

    public static final String COLUMN_PROFILE_ID = "profile_id";

    public static final int INDEX_ALL_PROFILE_ID = 1;

    public static final String COLUMN_SENDING_TIME = "sending_time";

    public static final int INDEX_ALL_SENDING_TIME = 12;

    public static final String COLUMN_RUN_ID = "run_id";

    public static final int INDEX_ALL_RUN_ID = 11;

    public static final String COLUMN_RETRY_INDEX = "retry_index";

    public static final int INDEX_ALL_RETRY_INDEX = 6;

    public static final String COLUMN_STATUS = "status";

    public static final int INDEX_ALL_STATUS = 9;

    public static final String COLUMN_ERROR_TYPE = "error_type";

    public static final int INDEX_ALL_ERROR_TYPE = 8;

    public static final String COLUMN_SEND_TYPE = "send_type";

    public static final int INDEX_ALL_SENT_TYPE = 4;

    public static final int INDEX_ALL_STATUS_NAME = 13;

    public static final String COLUMN_STATUS_NAME = "status_name";

    public static final String COLUMN_STATUS_TYPE = "status_type";

    public static final int INDEX_ALL_STATUS_TYPE = 14;

    public static final String COLUMN_IS_TEST = "is_test_message";

    public static final int INDEX_ALL_IS_TEST = 15;
    
    public static final String COLUMN_KEYWORDS = "keywords";
    
    public static final int INDEX_ALL_KEYWORDS = 16;

    /**
     * Current schema; is_test_message is stored as 0 or 1 and defaults to 0, run_id defaults to 0,
     * and SQLite does not enforce the varchar lengths.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME
	    + "(" + COLUMN_ID + " integer primary key autoincrement"
	    + ", " + COLUMN_PROFILE_ID + " integer"
	    + ", " + COLUMN_CONTACT_LOOKUP + " text default ''"
	    + ", " + COLUMN_CONTACT_NUMBER + " varchar(30)" 
	    + ", " + COLUMN_SEND_TYPE + " integer"
	    + ", " + COLUMN_MESSAGE_ID + " integer"
	    + ", " + COLUMN_RETRY_INDEX + " integer"
	    + ", " + COLUMN_DUE_TIME + " long"
	    + ", " + COLUMN_ERROR_TYPE + " integer"
	    + ", " + COLUMN_STATUS + " integer"
	    + ", " + COLUMN_MULTIPART_SENT + " varchar(30)" 
	    + ", " + COLUMN_RUN_ID + " long default 0" 
	    + ", " + COLUMN_SENDING_TIME + " long"
	    + "," + COLUMN_STATUS_NAME + " text"
	    + ", " + COLUMN_STATUS_TYPE + " integer"
	    + ", " + COLUMN_IS_TEST + " boolean NOT NULL default 0"
	    + ", " + COLUMN_KEYWORDS + " varchar(202)" 
	    + " );";

    /**
     * The order here must stay in step with the INDEX_ALL_* constants: profile_id is second,
     * although it comes after contact lookup in the constant declarations.
     */
    public static final String[] COLUMNS_ALL = { 
	    COLUMN_ID, COLUMN_PROFILE_ID,
	    COLUMN_CONTACT_LOOKUP, COLUMN_CONTACT_NUMBER, COLUMN_SEND_TYPE, COLUMN_MESSAGE_ID,
	    COLUMN_RETRY_INDEX, COLUMN_DUE_TIME, COLUMN_ERROR_TYPE, COLUMN_STATUS, COLUMN_MULTIPART_SENT, 
	    COLUMN_RUN_ID, COLUMN_SENDING_TIME, COLUMN_STATUS_NAME, COLUMN_STATUS_TYPE, COLUMN_IS_TEST,
	    COLUMN_KEYWORDS };

    /**
     * Pending parts are stored as each part index followed by this separator, e.g. three parts
     * give "0|1|2|".
     */
    private static final String PART_SEPARATOR = "|";

    /**
     * String.split takes a regex, and a bare "|" is an empty alternation that would split between
     * every character, so the bar is escaped.
     */
    private static final String PART_SEPARATOR_REGEX = "\\|";

    /**
     * Both fresh inserts and resets through getResentContentValues start the retry counter here.
     */
    private static final int FIRST_RETRY_INDEX = 0;
    
    /**
     * Shared by every method; all updates, queries and the export run on this one handle.
     */
    private SQLiteDatabase _database;
    
    public static final String WHERE_ID = COLUMN_ID + "=?";
    
    public static final String WHERE_ID_IN = COLUMN_ID + " IN (?)";

    public static final String WHERE_PROFILE_ID = COLUMN_PROFILE_ID + "=?";

    public static final String WHERE_PROFILE_AND_RUN_ID = COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID + "=?";
    
    private static final String WHERE_STATUS = COLUMN_STATUS + "=?";
    
    /**
     * Placeholders are bound in the order written: status, error type, profile id, run id, which
     * is the order of every whereArgs array built for it below.
     */
    private static final String WHERE_STATUS_PROFILE_AND_RUN_ID = COLUMN_STATUS + "=? AND " + COLUMN_ERROR_TYPE + "=? AND " + COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID + "=?";

    private static final String WHERE_ID_AND_STATUS = COLUMN_ID + "=? AND " + COLUMN_STATUS + "=?";
    
    public static final String WHERE_PROFILE_AND_RUN_ID_AND_STATUS = COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID + "=? AND " + COLUMN_STATUS + "=?";

    /**
     * The not-sent-yet value is concatenated into the SQL, so only profile id and run id are
     * bound.
     */
    public static final String WHERE_PROFILE_AND_RUN_ID_NOT_FINISHED = COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID + "=? AND " + COLUMN_ERROR_TYPE + "=" + SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET;

    public static final String SELECTION_SENT_COUNTS = "";
    
    public static final String ORDER_BY_START_TIME = COLUMN_SENDING_TIME + " asc";

    private static final String[] COLUMNS_ID_ONLY = { COLUMN_ID };

    private static final String[] COLUMNS_MSG_PARTS = { COLUMN_MULTIPART_SENT };

    private static final String[] COLUMNS_PROFILE_ID_ONLY = { COLUMN_PROFILE_ID };

    private static final String[] COLUMNS_NUMBER_AND_SENT = { COLUMN_SEND_TYPE, COLUMN_CONTACT_NUMBER, COLUMN_STATUS, COLUMN_ERROR_TYPE };

    public static final String[] COLUMNS_ID_AND_TYPE = { COLUMN_ID, COLUMN_SEND_TYPE };

    public static final String[] COLUMNS_ID_PROFILEID = { COLUMN_ID, COLUMN_PROFILE_ID };

    /**
     * Oldest due time first, used by errorSentMessagesCount so later rows for a number override
     * earlier ones.
     */
    private static final String ORDER_BY_TIME = COLUMN_DUE_TIME + " asc";
    
    private static final String ORDER_BY_TIPE = COLUMN_STATUS_TYPE + " asc";
    
    /**
     * The status value is embedded in the text, so queries with this clause pass null selection
     * args.
     */
    private static final String WHERE_STATUS_INSERTED = COLUMN_STATUS + "=" + SendingMmsMessage.STATUS_INSERTED;

    private Context _context;
    
    private static final String TAG = "SendingMessagesTbl";

    /**
     * The context is used for contact lookups and resource strings in the export and insert
     * helpers.
     */
    public SendingMessagesTbl(Context context, SQLiteDatabase database) {
	_database = database;
	_context = context;
    }

    /**
     * Returns a cursor with the sending message of the given id if it is still in the inserted status.
     */
    public Cursor getSendingMmsMessages(long id) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "getSendingMmsMessages for id=" + id);
	}
	// Binding both id and STATUS_INSERTED means a row that was already sent or failed yields an
	// empty cursor rather than null.
	return _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_ID_AND_STATUS,
		new String[] { String.valueOf(id), String.valueOf(SendingMmsMessage.STATUS_INSERTED) }, null, null, null, null);
    }
    
    /**
     * Returns a cursor with all sending messages in the inserted status.
     */
    public Cursor getAllSendingMmsMessages() {
	if (Log.IS_LOG) {
	    Log.i(TAG, "getAllSendingMmsMessages");
	}
	return _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_STATUS,
		new String[] { String.valueOf(SendingMmsMessage.STATUS_INSERTED) }, null, null, null, null);
    }
    
    /**
     * Returns a cursor with the inserted, still pending messages of the given profile and run.
     */
    public Cursor getSendingMessages(String[] columns, long profileId, int runId) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "getSendingMessages profileId=" + profileId +
		    " runId=" + runId);
	}
	// Order matches the placeholders of WHERE_STATUS_PROFILE_AND_RUN_ID; only rows both inserted
	// and not sent yet match.
	String[] whereArgs = new String[] {
		String.valueOf(SendingMmsMessage.STATUS_INSERTED), 
		String.valueOf(SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET), 
		String.valueOf(profileId), 
		String.valueOf(runId)
	};
	return _database.query(
		TABLE_NAME,
		columns,
		WHERE_STATUS_PROFILE_AND_RUN_ID,
		whereArgs,
		null,
		null,
		null,
		null);
    }
    
    /**
     * Returns every column (null projection) of the row with this id, but only while its error
     * type is still not-sent-yet; otherwise the cursor is empty.
     */
    public Cursor getPendingRetryMessage(long id) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "getPendingRetryMessage for id=" + id);
	}
	// The long id is concatenated into the clause rather than bound as an argument.
	StringBuilder whereClause = new StringBuilder(COLUMN_ERROR_TYPE)
				.append(" = ").append(SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET)
                                .append(" AND ").append(COLUMN_ID).append(" = ")
                                .append(id);
	if (Log.IS_LOG) {
	    Log.i(TAG, "whereClause : " + whereClause.toString());
	}
	return _database
		.query(TABLE_NAME, null,
			whereClause.toString(), null, null, null, null);
    }

    /**
     * Returns all columns of not-sent-yet rows whose retry_index is at most the MMS retry limit,
     * oldest due time first, capped by the limit string (null means no cap).
     */
    public Cursor getPendingRetryMessagesWithLimit(String limit) {
	    String whereClause = ""; 
	    int retryLimit = 0;
	    try {
		// The limit is fetched by reflection; if the class or method cannot be found or the call
		// fails, retryLimit stays 0 and only rows with retry_index 0 match.
		Class c = Class.forName("com.zalneren.callsautoresponder.utils.mms.MMSUtils");
		Method m = c.getMethod("getMmsRetryLimit");
		// The result is unboxed into an int, so a null return throws, lands in the catch and also
		// leaves the limit at 0.
		retryLimit = (Integer)m.invoke(null);  
		if (Log.IS_LOG) {
		    Log.i(TAG, "getPendingRetryMessagesWithLimit limit=" + retryLimit);
		}
	    }
	    catch(Exception e) {
		if (Log.IS_LOG) {
		    Log.e(TAG, "getPendingRetryMessagesWithLimit get limit error : " + e.getMessage());
		}
	    }
	    whereClause = COLUMN_ERROR_TYPE + " = " + SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET
		    + " AND " + COLUMN_RETRY_INDEX + " <= " + retryLimit;  
	// Arguments are table, columns, selection, args, groupBy, having, orderBy, limit; ordering by
	// the bare due_time column is ascending by default.
	return _database
		.query(TABLE_NAME, null,
			whereClause, null, null, null, COLUMN_DUE_TIME, limit);
    }

    /**
     * Resend all failed and cancelled messages of this profile and run
     * 
     * @param profileId
     */
    public void setResendErrorAndCancelledMessages(long profileId, int runId) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "setResendErrorAndCancelledMessages" +
		    " profileId=" + profileId +
		    " runId=" + runId);
	}
	// printTbl writes the whole table to the log before and after both updates.
	printTbl("before setResendErrorAndCancelledMessages");
	// Errors are reset first, then cancelled rows; both passes also require error type
	// SEND_FAILED, so cancelled rows with another error type stay as they are.
	setResendMessages(profileId, runId, SendingMmsMessage.STATUS_ERROR);
	setResendMessages(profileId, runId, SendingMmsMessage.STATUS_CANCELED);
	printTbl("after setResendErrorAndCancelledMessages");
    }
    
    /**
     * Puts rows of the given status, with error type SEND_FAILED, in this profile and run back
     * into the fresh queued state; a failed update is only logged.
     */
    private void setResendMessages(long profileId, int runId, int sendingStatus) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "setResendMessages" +
		    " profileId=" + profileId +
		    " runId=" + runId +
		    " sendingStatus=" + sendingStatus);
	}
	String[] whereArgs = new String[] {
		String.valueOf(sendingStatus),
		String.valueOf(SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED),
		String.valueOf(profileId), 
		String.valueOf(runId) };
	try {
	    ContentValues values = getResentContentValues();
	    // update returns the number of rows changed; it is used only for logging.
	    int count = _database.update(TABLE_NAME,
		    values,
		    WHERE_STATUS_PROFILE_AND_RUN_ID,
		    whereArgs);
	    if (Log.IS_LOG) {
		Log.i(TAG, "setResendMessages count=" + count);
	    }
	}
	catch(Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "setResendMessages update error status exception: " + e.getMessage(), e);
	    }
	}
    }
    
    /**
     * Requeues one row by id without checking its current status or error type, so a row that was
     * already sent is also requeued.
     */
    public void setResendErrorMessages(int sentId) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "setResendErrorMessages sentId=" + sentId);
	}
	String[] whereArgs = new String[] { String.valueOf(sentId) };
	printTbl("before setResendErrorMessages");
	try {
	    ContentValues values = getResentContentValues();
	    int count = _database.update(
		    TABLE_NAME,
		    values,
		    WHERE_ID,
		    whereArgs);
	    if (Log.IS_LOG) {
		Log.i(TAG, "setResendErrorMessages count=" + count);
	    }
	    printTbl("after setResendErrorMessages");
	}
	catch(Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "setResendErrorMessages update error status exception: " + e.getMessage(), e);
	    }
	}
    }

    /**
     * Values that make a row look newly queued: retry 0, inserted, due now, not sent yet, so it
     * matches getSendingMessages and getPendingRetryMessagesWithLimit again.
     */
    private ContentValues getResentContentValues() {
	ContentValues values = new ContentValues();
	values.put(COLUMN_RETRY_INDEX, FIRST_RETRY_INDEX);
	values.put(COLUMN_STATUS, SendingMmsMessage.STATUS_INSERTED);
	values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
	values.put(COLUMN_ERROR_TYPE, SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET);
	return values;
    }

    /**
     * Collects ids of rows in error status with error type SEND_FAILED for the profile and run,
     * the same filter setResendMessages uses for STATUS_ERROR; an empty list is returned on a null
     * cursor or an exception.
     */
    public ArrayList<Long> getErrorMassagesIds(long profileId, int runId) {
	Cursor cursor = null;
	ArrayList<Long> senderMessagedIds = new ArrayList<Long>();
	try {
	    String[] whereArgs = new String[] {
		    String.valueOf(SendingMmsMessage.STATUS_ERROR),
		    String.valueOf(SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED),
		    String.valueOf(profileId), 
		    String.valueOf(runId) };
	    cursor = _database.query(TABLE_NAME,
		    COLUMNS_ID_ONLY,
		    WHERE_STATUS_PROFILE_AND_RUN_ID,
		    whereArgs,
		    null,
		    null,
		    null);
	    if (cursor == null) {
		return senderMessagedIds;
	    }
	    while (cursor.moveToNext()) {
		// Column 0 because the projection holds only the id.
		senderMessagedIds.add(Long.valueOf(cursor.getLong(0)));
	    }
	    return senderMessagedIds;
	}
	catch(Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "setResendErrorMessages find exception: " + e.getMessage(), e);
	    }
	}
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return senderMessagedIds;
    }
    
    /**
     * Counts failed sends per profile where a later non-failed row for the same number cancels
     * that number's earlier failures; rows are read in due-time order, and duplicate failures for
     * one number each count.
     */
    public int errorSentMessagesCount(int profileId) {
	Cursor cursor = null;
	ArrayList<String> sentErrorByNumber = new ArrayList<String>();
	try {
	    cursor = _database.query(TABLE_NAME,
		    COLUMNS_NUMBER_AND_SENT,
		    WHERE_PROFILE_ID,
		    new String[] { String.valueOf(profileId) },
		    null,
		    null,
		    ORDER_BY_TIME);
	    if (cursor == null) {
		return 0;
	    }
	    while (cursor.moveToNext()) {
		// Columns follow COLUMNS_NUMBER_AND_SENT: send type, number, status, error type.
		int type = cursor.getInt(0);
		String number = cursor.getString(1);
		int status = cursor.getInt(2);
		int errorType = cursor.getInt(3);
		boolean isError;
		// An MMS row counts as failed only if both status and error type say so; an SMS row only
		// needs the error type, and any other type never counts.
		if (type == Message.TYPE_MMS) {
		    isError = status == SendingMmsMessage.STATUS_ERROR
			    && errorType == SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED;
		}
		else {
		    if (type == Message.TYPE_SMS) {
			isError = errorType == SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED;
		    }
		    else {
			isError = false;
		    }
		}
		if (Log.IS_LOG) {
		    Log.i(TAG, "next sent message type=" + type +
			    " number=" + number + " status=" + status +
			    " errorType=" + errorType + " isError=" + isError);
		}
		if (isError) {
		    // error by number
		    if (Log.IS_LOG) {
			Log.i(TAG, "error sent to number=" + number);
		    }
		    sentErrorByNumber.add(number);
		}
		else {
		    if (Log.IS_LOG) {
			Log.i(TAG, "sent succesfully or sending to number=" + number);
		    }
		    // List.remove(Object) removes one occurrence per call and returns true while any
		    // remain, so this loop clears every earlier failure of the number.
		    while(sentErrorByNumber.remove(number)) {
			if (Log.IS_LOG) {
			    Log.i(TAG, "remove number=" + number);
			}
		    }
		}
	    }
	    // Example with rows in due order A failed, A failed, B failed, A sent: the list grows to
	    // [A, A, B], the last row removes both A entries, and the result is 1.
	    return sentErrorByNumber.size();
	}
	catch(Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "errorSentMessagesCount exception: " + e.getMessage(), e);
	    }
	}
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	// Reached only after an exception, so errors also give 0.
	return 0;
    }

    /**
     * Sets all messages with inserted status in the profile run to error 
     * @param profileId
     */
    public void setNotFinishedSentMessagesToError(int profileId, int runId) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "setNotFinishedSentMessagesToError" +
		    " profile=" + profileId +
		    " runId=" + runId);
	}
	// Order matches WHERE_PROFILE_AND_RUN_ID_AND_STATUS: profile id, run id, status.
	String[] args = new String[] { 
		String.valueOf(profileId), 
		String.valueOf(runId),
		String.valueOf(SendingMmsMessage.STATUS_INSERTED) };
	// Rows become error and SEND_FAILED, so they no longer block ifSenderProfileWorkingFinish and
	// are picked up by getErrorMassagesIds and setResendErrorAndCancelledMessages.
	ContentValues values = new ContentValues();
	values.put(SendingMessagesTbl.COLUMN_STATUS, SendingMmsMessage.STATUS_ERROR);
	values.put(SendingMessagesTbl.COLUMN_ERROR_TYPE, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
	values.put(SendingMessagesTbl.COLUMN_DUE_TIME, System.currentTimeMillis());
	int count = _database.update(TABLE_NAME,
		values,
		WHERE_PROFILE_AND_RUN_ID_AND_STATUS,
		args);
	if (Log.IS_LOG) {
	    Log.i(TAG, "setNotFinishedSentMessagesToError count=" + count);
	}
    }

    /**
     * returns SendingMMSMessage by id
     * 
     * @param id
     * @return the message or null if not found
     */
    public SendingMmsMessage getSendingMmsMessageById(long id) {
	Cursor cursor = null;
	try {
	    // Uses COLUMNS_ALL so SendingMmsMessage can read the row by INDEX_ALL_* positions; null is
	    // returned when the id is missing, the cursor is null or an exception is thrown.
	    cursor = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_ID,
		    new String[] { String.valueOf(id) }, null, null, null);
	    if (cursor == null) {
		return null;
	    }
	    else { // must be 0 or 1 
		if (cursor.moveToNext()) {
		    return new SendingMmsMessage(cursor);
		}
	    }
	}
	catch (Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "Error getSendingMmsMessageById :", e);
	    }
	}
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return null;
    }
    
    /**
     * Returns every inserted row ordered by status_type, or null (never an empty array) when there
     * are none, the cursor is null or the query throws.
     */
    public SendingMmsMessage[] getInsertedSendingMessages() {
	if (Log.IS_LOG) {
	    Log.i(TAG, "getInsertedSendingMessages");
	}
	Cursor cursor = null;
	try {
	    cursor = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_STATUS_INSERTED,
		    null, null, null, ORDER_BY_TIPE);
	    if (cursor == null) {
		if (Log.IS_LOG) {
		    Log.i(TAG, "getInsertedSendingMessages cursor is NULL.");
		}
		return null;
	    }
	    else {
		int count = cursor.getCount();
		if (Log.IS_LOG) {
		    Log.i(TAG, "getInsertedSendingMessages count=" + count);
		}
		if (count <= 0) {
		    return null;
		}
		// The array is sized from getCount, so each row fills exactly one slot.
		SendingMmsMessage[] messages = new SendingMmsMessage[count];
		int i = 0;
		    while (cursor.moveToNext()) {
			messages[i++] = new SendingMmsMessage(cursor);
		}
		return messages;
	    }
	}
	catch (Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "Error getSendingMmsMessageById :", e);
	    }
	}
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return null;
    }
    
    /**
     * Returns the row's profile id, or -1 when the id is missing, the cursor is null or an
     * exception is thrown.
     */
    public int getProfileIdBySendingMessageId(long id) {
	Cursor cursor = null;
	try {
	    cursor = _database.query(TABLE_NAME, COLUMNS_PROFILE_ID_ONLY, WHERE_ID,
		    new String[] { String.valueOf(id) }, null, null, null);
	    if (cursor == null) {
		return -1;
	    }
	    else { // must be 0 or 1 
		if (cursor.moveToNext()) {
		    return cursor.getInt(0);
		}
	    }
	}
	catch (Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "Error getSendingMmsMessageById :", e);
	    }
	}
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return -1;
    }
    
    /**
     * Test sends are stored with isTest true and an empty keyword.
     */
    public long addForTestSending(int profileId, int runId, int statusType,
	    String statusName, String contactLookup, int type,
	    String contactNumber, int message_id) {
	return addForSending(profileId, runId, statusType, statusName, contactLookup, type, contactNumber, message_id, true, "");
    }
    
    /**
     * Normal send with an empty keyword and isTest false.
     */
    public long addForSending(int profileId, int runId, int statusType,
	    String statusName, String contactLookup, int type,
	    String contactNumber, int message_id) {
	return addForSending(profileId, runId, statusType, statusName, contactLookup, type, contactNumber, message_id, "");
    }
    
    public long addForSending(int profileId, int runId, int statusType,
	    String statusName, String contactLookup, int type,
	    String contactNumber, int message_id, String keyword) {
	return addForSending(profileId, runId, statusType, statusName, contactLookup, type, contactNumber, message_id, false, keyword);
    }

    /**
     * Inserts one queued row and returns its id, or -1 when nothing was inserted.
     */
    public long addForSending(int profileId, int runId, int statusType,
	    String statusName, String contactLookup, int type,
	    String contactNumber, int message_id, boolean isTest, String keyword) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "addForSending profileId=" + profileId +
		    " runId=" + runId +
		    " statusType=" + statusType +
		    " contactLookup=" + contactLookup +
		    " type=" + type +
		    " contactNumber=" + contactNumber +
		    " message_id=" + message_id +
		    " isTest=" + isTest);
	}
	long id = -1;
	// An empty number or a negative message id inserts nothing and returns -1.
	if (TextUtils.isEmpty(contactNumber)
		||
		message_id < 0) {
	    return id;
	}
	try {
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_PROFILE_ID, profileId);
	    values.put(COLUMN_CONTACT_LOOKUP, contactLookup);
	    values.put(COLUMN_CONTACT_NUMBER, contactNumber);
	    values.put(COLUMN_SEND_TYPE, type);
	    values.put(COLUMN_MESSAGE_ID, message_id);
	    values.put(COLUMN_RETRY_INDEX, FIRST_RETRY_INDEX);
	    values.put(COLUMN_STATUS, SendingMmsMessage.STATUS_INSERTED);
	    // due_time drives retry ordering and is refreshed on every status change, while
	    // sending_time keeps the start time used by ORDER_BY_START_TIME; both take separate clock
	    // reads.
	    values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
	    values.put(COLUMN_ERROR_TYPE, SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET);
	    values.put(COLUMN_RUN_ID, runId);
	    values.put(COLUMN_SENDING_TIME, System.currentTimeMillis());
	    values.put(COLUMN_STATUS_NAME, statusName);
	    values.put(COLUMN_STATUS_TYPE, statusType);
	    values.put(COLUMN_IS_TEST, isTest);
	    values.put(COLUMN_KEYWORDS, keyword);

	    // SQLiteDatabase.insert itself returns -1 on failure, so the id is -1 both here and
	    // through the catch.
	    id = _database.insert(TABLE_NAME, null, values);
	    if (Log.IS_LOG) {
		Log.i(TAG, "add sending mms message : id=" + id + " recipient="
			+ contactNumber + " message id=" + message_id + " type="
			+ type + " statusType=" + statusType);
	    }
	} catch (Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "Add Sending mms exception : " + e.toString());
	    }
	    id = -1;
	}
	return id;
    }
    
    /**
     * Same as the keyword overload with an empty keyword.
     */
    public void addArrForSending(int profileId, int runId, int statusId,
	    int statusType, String statusName, int messageId, int type,
	    List<ContactData> contacts) {
	addArrForSending(profileId, runId, statusId, statusType, statusName,
		messageId, type, contacts, "");
    }

    public void addArrForSending(int profileId, int runId, int statusId,
	    int statusType, String statusName, int messageId, int type,
	    List<ContactData> contacts, String keyword) {
	if (Log.IS_LOG) {
	    Log.i(TAG, new StringBuilder()
		    .append("addForSending profileId=").append(profileId)
		    .append(" statusId=").append(statusId)
		    .append(" messageId=").append(messageId)
		    .append(" contacts=")
		    .append(contacts == null ? "null" : contacts.size())
		    .toString());
	}
	// A null or empty contact list inserts nothing.
	if (contacts == null || contacts.size() == 0) {
	    return;
	}
	ContactsHandler contsHandler = ContactsHandler.getInstance(_context);
	for (ContactData contact : contacts) {
	    // Each contact has its own try, so one failing contact does not stop the rest.
	    try {
		if (Log.IS_LOG) {
		    Log.i(TAG, "next contact " + contact.getDisplayName());
		}
		// The number is resolved from the lookup key at queue time; if it comes back empty,
		// addForSending inserts nothing and returns -1.
		String contactNumber = contsHandler
			.getContactPhoneNumberByLookup(contact.getLookup());
		long id = addForSending(profileId, runId, statusType, statusName,
			contact.getLookup(), type, contactNumber, messageId, keyword);
		if (Log.IS_LOG) {
		    Log.i(TAG, "addForSending add nextId=" + id);
		}
	    } catch (Exception e) {
		if (Log.IS_LOG) {
		    Log.e(TAG, "addArrForSending exception: " + e.getMessage());
		}
	    }
	}
    }

    /**
     * True when multipart_sent is null or empty; getMessageParts also returns null for a missing
     * row or a query error, and a row never given parts has a null column, so all of these count
     * as fully sent.
     */
    public boolean isSentAllParts(int id) {
	String messageParts = getMessageParts(id);
	if (Log.IS_LOG) {
	    Log.i(TAG, "isSentAllParts : id=" + id + " messageParts=" + messageParts);
	}
	return TextUtils.isEmpty(messageParts);
    }

    /**
     * Negative ids and non-positive part counts are ignored; e.g. 3 parts store "0|1|2|".
     */
    public void updateMultipartParts(int id, int parts) {
	if (id < 0 || parts <= 0) {
	    return;
	}
	updateMultipartParts(id, buildPartsStr(parts));
    }

    private void updateMultipartParts(int id, String partsStr) {
	try {
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_MULTIPART_SENT, partsStr);
	    _database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
	    if (Log.IS_LOG) {
		Log.i(TAG, "UpdateMultipartParts for message id=" + id + " parts=" + partsStr);
	    }
	} catch (Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "UpdateMultipartParts : " + e.toString());
	    }
	}
    }

    /**
     * Removes one part index from the stored list; e.g. "0|1|2|" with part 1 becomes "0|2|", and
     * removing the last remaining part stores "", which isSentAllParts reads as done.
     */
    public void markAsSentMessagePart(int id, int part) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "markAsSentMessagePart id=" + id + " part=" + part);
	}
	String parts = getMessageParts(id);
	// An empty or missing list is left untouched, so marking a part of a finished message does
	// nothing.
	if (!TextUtils.isEmpty(parts)) {
	    parts = removePart(parts, part);
	    updateMultipartParts(id, parts);
	}
    }

    /**
     * Rebuilds the list without every token equal to part, keeping the trailing separator; each
     * token is parsed with Integer.parseInt.
     */
    private String removePart(String s, int part) {
	if (TextUtils.isEmpty(s)) {
	    return "";
	}
	StringBuilder buf = new StringBuilder();
	// Split drops the trailing empty token, so "0|2|" yields just "0" and "2".
	String[] parts = s.split(PART_SEPARATOR_REGEX);
	for (String next : parts) {
	    if (Integer.parseInt(next) != part) {
		buf.append(next).append(PART_SEPARATOR);
	    }
	}
	return buf.toString();
    }

    /**
     * Returns the stored parts string, or null when the row is missing, the cursor is null or the
     * query throws.
     */
    private String getMessageParts(int id) {
	Cursor cursor = null;
	try {
	    cursor = _database.query(TABLE_NAME,
		    COLUMNS_MSG_PARTS,
		    WHERE_ID,
		    new String[] { String.valueOf(id) },
		    null,
		    null,
		    null);
	    if (cursor != null && cursor.moveToFirst()) {
		return cursor.getString(0);
	    }
	} catch (Exception e) {
	    if (Log.IS_LOG) {
		Log.e(TAG, "Error getMessageParts for message " + id + " : " + e.getMessage(), e);
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return null;
    }

    /**
     * Builds indices 0 through parts-1, each followed by the separator.
     */
    private String buildPartsStr(int parts) {
	StringBuilder buf = new StringBuilder();
	for (int i = 0; i < parts; i++) {
	    buf.append(String.valueOf(i)).append(PART_SEPARATOR);
	}
	if (Log.IS_LOG) {
	    Log.i(TAG, "buildPartsStr=" + buf.toString());
	}
	return buf.toString();
    }

    /**
     * Sets status and error type together and stamps due_time with now; negative ids are ignored,
     * and these log calls are not gated by Log.IS_LOG.
     */
    public void updateMessageStatus(int id, int status, int errState) {
	if (id < 0) {
	    Log.i(TAG, "updateMessageStatus for id < 0 ");
	    return;
	}
	try {
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_STATUS, status);
	    values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
	    values.put(COLUMN_ERROR_TYPE, errState);
	    _database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
	    Log.i(TAG, "updateMessageStatus message id " + id + " to " + status);
	} catch (Exception e) {
	    Log.e(TAG, "Add Sending mms exception : " + e.toString());
	}	
    }
    
    /**
     * Changes only error type and due time, leaving status as it was.
     */
    public void updateMessageErrorStatus(long id, int errState) {
	if (id < 0) {
	    Log.i(TAG, "updateMessageStatus for id < 0 ");
	    return;
	}
	try {
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
	    values.put(COLUMN_ERROR_TYPE, errState);
	    _database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
	    Log.i(TAG, "updateMessageStatus message id " + id + " errState" + errState);
	} catch (Exception e) {
	    Log.e(TAG, "Add Sending mms exception : " + e.toString());
	}
    }
    
    /**
     * Returns the row's error type, or -1 when the row is missing, the cursor is null or the query
     * throws.
     */
    public int getMessageErrorStatus(int id) {
	Cursor cursor = null;
	try {
	    cursor = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_ID,
		    new String[] { String.valueOf(id) }, null, null, null);
	    if (cursor == null) {
		return -1;
	    }
	    else { // must be 0 or 1 
		if (cursor.moveToFirst()) {
		    // INDEX_ALL_ERROR_TYPE works only because the projection above is COLUMNS_ALL.
		    return cursor.getInt(INDEX_ALL_ERROR_TYPE);
		}
	    }
	} catch (Exception e) {
	    Log.e(TAG, "getNotFinishedSentMessagesCount exception: "
		    + e.getMessage(), e);
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return -1;	
    }
    /**
     * Delete message with specific id
     */
    public void deleteSentMessages(long id) {
	try {
	    // Exceptions are caught here, so a failed delete inside deleteSentMessagesArr's
	    // transaction does not stop it being marked successful.
	    int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
	    Log.i(TAG, "deleteSentMessages delete " + rows + " rows");
	} catch (Exception e) {
	    Log.e(TAG, "deleteSentMessages exception : " + e.toString());
	}
    }

    /**
     * Delete messages for profile and run
     */
    public void deleteSentMessagesByProfileAndRunId(long profileId, int runId) {
	try {
	    // Removes every row of the profile and run, whatever their status.
	    int rows = _database.delete(TABLE_NAME,
		    WHERE_PROFILE_AND_RUN_ID,
		    new String[] {
		    String.valueOf(profileId), 
		    String.valueOf(runId)
		    });
	    Log.i(TAG, "deleteSentMessages delete " + rows + " rows");
	} catch (Exception e) {
	    Log.e(TAG, "deleteSentMessages exception : " + e.toString());
	}
    }

    /**
     * Delete message with specific id
     */
    public void deleteSentMessagesById(long id) {
	Log.i(TAG, "deleteSentMessagesById id=" + id);
	try {
	    int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
	    Log.i(TAG, "deleteSentMessagesById delete " + rows + " rows");
	} catch (Exception e) {
	    Log.e(TAG, "deleteSentMessagesById exception : " + e.toString());
	}
    }

    /**
     * Delete messages
     * 
     * @param ids
     * isDetailLog - if true delete by sending message id, else by profile & run id of the message
     */
    public void deleteSentMessagesArr(ArrayList<Long> ids, boolean isDetailLog) {
	if (ids == null || ids.size() == 0) {
	    Log.i(TAG, "deleteSentMessages for empty list. return.");
	    return;
	}
	Log.i(TAG, "deleteSentMessages list size=" + ids.size());
	try {
	    // Every delete and lookup below uses the same handle, so they all run inside this
	    // transaction.
	    _database.beginTransaction();
	    for (Long next : ids) {
		if (isDetailLog) {
		    deleteSentMessages(next);
		}
		else {
		    // In non-detail mode each id stands for its whole profile and run; if several ids
		    // share a run, the later lookups find no row and are skipped.
		    SendingMmsMessage smMessage = getSendingMmsMessageById(next);
		    if (smMessage != null) {
			deleteSentMessagesByProfileAndRunId(smMessage.getProfileId(), smMessage.getRunId());
		    }
		}
	    }
	    // Marked successful only if the loop completes; endTransaction then commits, otherwise it
	    // rolls back.
	    _database.setTransactionSuccessful();
	} catch (Exception e) {
	    Log.e(TAG, "deleteSentMessagesArr exception : " + e.toString());
	}
	finally {
	    _database.endTransaction();
	}
    }
    
    /**
     * 
     * @param query
     * @param args
     * @return arrayList with the ids from the first column of the query
     */
    public ArrayList<Long> getSentMessagesIds(String query, String[] args) {
	Log.i(TAG, "getSentMessagesIds query=" + query);
	if (Log.IS_LOG) {
	    // Dumps the table to the log before running the query when logging is on.
	    DbHandler.printTableData(_database, TABLE_NAME);
	}
	Cursor cursor = null;
	ArrayList<Long> idsList = new ArrayList<Long>();
	try {
	    // The SQL comes from the caller, with args bound to its ? placeholders; only the first
	    // column is read.
	    cursor = _database.rawQuery(query, args);
	    if (cursor == null) {
		return idsList;
	    }
	    while (cursor.moveToNext()) {
		// The id is read as an int and then widened to Long.
		int nextId = cursor.getInt(0);
		Log.i(TAG, "getSentMessagesIds add nextId=" + nextId);
		idsList.add(Long.valueOf(nextId));
	    }
	    return idsList;
	}
	catch(Exception e) {
	    Log.e(TAG, "getSentMessagesIds exception: " + e.getMessage(), e);
	}
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return idsList;
    }
    
    /**
     * True when no row of the profile and run still has error type not-sent-yet, including when
     * there are no rows at all.
     */
    public boolean ifSenderProfileWorkingFinish(int profileId, int runId) {
	Cursor cursor = null;
	try {
	    cursor = _database.query(TABLE_NAME,
		    COLUMNS_ID_ONLY,
		    WHERE_PROFILE_AND_RUN_ID_NOT_FINISHED,
		    new String[] { String.valueOf(profileId), String.valueOf(runId) },
		    null,
		    null,
		    null);
	    // A null cursor or no first row means nothing is pending.
	    if (cursor == null || !cursor.moveToFirst()) {
		Log.i(TAG, "ifSenderProfileWorkingFinish" +
			" profileId=" + profileId +
			" runId=" + runId +
			" return TRUE");
		return true;
	    }
	} catch (Exception e) {
	    Log.e(TAG, "ifSenderProfileWorkingFinish exception: "
		    + e.getMessage(), e);
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	Log.i(TAG, "ifSenderProfileWorkingFinish" +
		" profileId=" + profileId +
		" runId=" + runId +
		" return FALSE");
	// Also reached after an exception, so query errors report the run as not finished.
	return false;
    }
    
    /**
     * Writes the detail log (rows of one profile and run) or the general log (all runs) as a CSV
     * file; the listener gets onFinish(2, message) on each failure path and onFinish(1, null) on
     * success.
     */
    public void exportSentLogs(String fileName, boolean isDetails,
	    long profileId, int runId, ProgressListener listener) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "exportSentLogs" +
		    " fileName=" + fileName);
	}
	if (TextUtils.isEmpty(fileName)) {
	    listener.onFinish(2,
		    _context.getResources().getString(R.string.export_logs_not_valid_file_name));
	    return;
	}
	//-- check file name
	final String FILE_EXT = "csv";
	// The csv extension is always appended, so the caller passes a name without it.
	StringBuffer fileNameBuff = new StringBuffer(fileName).append(".").append(FILE_EXT);
	try {
	    // The bracketed groups form one character class of letters, digits, '.', '_' and '-', so
	    // "my report" fails on the space while "my_report-2" passes.
	    boolean foundMatch = fileNameBuff.toString().matches("^[a-zA-Z0-9[.][_][-]]+");
	    if (Log.IS_LOG) {
		Log.i(TAG, "exportSentLogs foundMatch=" + foundMatch);
	    }
	    if (!foundMatch) {
		listener.onFinish(2,
			_context.getResources().getString(R.string.export_logs_not_valid_file_name));
		return;
	    }
	} catch (PatternSyntaxException ex) {
	    // Syntax error in the regular expression
	    if (Log.IS_LOG) {
		Log.e(TAG, "exportSentLogs PatternSyntaxException=" + ex.getMessage(), ex);
	    }
	}
	
	OutputStreamWriter reportWriter = null;
	try {
	    // If no folder is returned, the file is created under /mnt/sdcard instead.
	    File outputDir = FileUtils.getApplicationFolder("export/stat", -1);
	    if (Log.IS_LOG) {
		Log.i(TAG, "output directory path=" + outputDir);
	    }

	    File sdCardReportFile = new File(outputDir == null ? new File(
		    "/mnt/sdcard") : outputDir, fileNameBuff.toString());
	    // An existing file is never overwritten; the export stops with the duplicate-name message.
	    if (sdCardReportFile.exists()) {
		// duplicate file name 
		if (Log.IS_LOG) {
		    Log.i(TAG, "exportSentLogs duplicate file name. return error.");
		}
		listener.onFinish(2,
			_context.getResources().getString(R.string.export_logs_file_name_duplicate));
		return;
	    }
	    boolean created = sdCardReportFile.createNewFile();
	    if (Log.IS_LOG) {
		Log.i(TAG, "createNewFile created=" + created);
	    }
	    // The writer is opened before the query, so a file-system failure stops the export before
	    // any database work.
	    reportWriter = new OutputStreamWriter(new FileOutputStream(sdCardReportFile), "UTF-8");
	} catch (Exception e) {
	    Log.e(TAG, "exportSentLogs create FileOutputStream exception=" + e.getMessage(), e);
	    listener.onFinish(2,
		    _context.getResources().getString(R.string.export_logs_general_error));
	    return;
	}

	Cursor cursor = null;
	try {
	    String sql;
	    if (isDetails) {
		sql = SentListContentProvider.DETAILS_SQL;
	    }
	    else {
		sql = SentListContentProvider.GENERAL_LOG_SQL;
	    }
	    String[] sqlArgs;
	    // Only the detail SQL takes profile and run arguments; the general SQL has none.
	    if (isDetails) {
		sqlArgs = new String[] { String.valueOf(profileId),
			String.valueOf(runId) };
	    }
	    else {
		sqlArgs = null; // no arguments
	    }
	    cursor = _database.rawQuery(sql, sqlArgs);
	    if (cursor != null) {
		int totalCount = cursor.getCount();
		int count = 0;
		StringBuilder buf = new StringBuilder();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd MMM yy");
		// add title
		if (isDetails) {
		    // The title stays in buf and is written to the file together with the first data row.
		    createDitailsLogTitle(buf);
		}
		else {
		    createGeneralLogTitle(buf);
		}
		// add data
		while (cursor.moveToNext()) {
		    if (isDetails) {
			getDitailsLogData(cursor, buf, formatter);
		    }
		    else {
			getGeneralLogData(cursor, buf, formatter);
		    }
		    // Each row is written as soon as it is built, and the buffer is cleared so memory
		    // stays at one line.
		    buf.append(UiConst.NEW_LINE);
		    reportWriter.write(buf.toString());
		    buf.delete(0, buf.length());
		    
		    count++;
		    // Progress reaches only 50 at the last row; e.g. with 4 rows it reports 12, 25, 37,
		    // 50, and totalCount is never 0 here because the loop runs only when rows exist.
		    int persent = (count * 50) / totalCount;
		    listener.onProgress(persent);
		}
	    }
	    Log.i(TAG, "exportSentLogs finished");
	    reportWriter.flush();
	    // A null cursor also ends here and reports success; the return still runs the finally
	    // block that closes the cursor and writer.
	    listener.onFinish(1, null);
	    return;
	} catch (Exception e) {
	    Log.e(TAG, "exportSentLogs write log exception=" + e.getMessage(), e);
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	    if (reportWriter != null) {
		try {
		    reportWriter.close();
		} catch(IOException e) {}
	    }
	}
	// Reached only when writing throws, after the finally block has closed the file.
	listener.onFinish(2,
		_context.getResources().getString(R.string.export_logs_general_error));
    }

    /**
     * Reads detail SQL columns by position: 3 time, 4 status, 6 number, 8 keyword.
     */
    private void getDitailsLogData(Cursor cursor, StringBuilder buf, SimpleDateFormat formatter) {
	
	long time = cursor.getLong(3);
	String phoneNumber = cursor.getString(6);
	int status = cursor.getInt(4);
	String keyword = cursor.getString(8);
	// The contact name is looked up by phone number for each row; when none is found the field is
	// left empty but its comma is still written.
	String displayName = ContactsHandler.getInstance(_context).getContactDisplayNameByPhoneNumber(phoneNumber);
	buf.append(formatter.format(new Date(time))).append(",");
	if (!TextUtils.isEmpty(displayName)) {
	    buf.append(displayName);
	}
	buf.append(",");
	buf.append(phoneNumber).append(",");
	// The keyword field is added under the same condition as its title in createDitailsLogTitle,
	// so data and header columns stay aligned.
	if (UiConst.getHasKeywords(_context)) {
	    buf.append(keyword).append(",");
	}
	buf.append(UiUtils.getSendingStatusText(_context, status));
    }
    
    /**
     * Reads general SQL columns by position: 2 name, 10 start, 11 finish, 6 sent, 7 error, 5
     * inserted, 9 sending, 8 canceled; null counts are written as 0.
     */
    protected void getGeneralLogData(Cursor cursor, StringBuilder buf, SimpleDateFormat formatter) {
	buf.append(cursor.getString(2)).append(",");
	long startedTime = cursor.getLong(10);
	long finishedTime = cursor.getLong(11);
	buf.append(formatter.format(new Date(startedTime))).append(",");
	buf.append(formatter.format(new Date(finishedTime))).append(",");
	String sent = cursor.getString(6);
	if (sent == null) {
	    sent = "0";
	}
	buf.append(sent).append(",");
	String error = cursor.getString(7);
	if (error == null) {
	    error = "0";
	}
	buf.append(error).append(",");
	String inserted = cursor.getString(5);
	int insertedCountInt = inserted == null ? 0 : Integer.parseInt(inserted);
	String sending = cursor.getString(9);
	int sendingCountInt = sending == null ? 0 : Integer.parseInt(sending);
	// Inserted and sending counts share one column; e.g. 3 inserted and 2 sending write 5.
	int sendingCount = insertedCountInt + sendingCountInt;
	buf.append(sendingCount).append(",");
	String canceled = cursor.getString(8);
	if (canceled == null) {
	    canceled = "0";
	}
	buf.append(canceled);
    }
    
    /**
     * Header order must match the fields written by getDitailsLogData.
     */
    protected void createDitailsLogTitle(StringBuilder buf) {
	Resources resources = _context.getResources();
	buf.append(resources.getString(R.string.title_date)).append(",");
	buf.append(resources.getString(R.string.title_contact)).append(",");
	buf.append(resources.getString(R.string.title_phone)).append(",");
	if (UiConst.getHasKeywords(_context)) {
	    buf.append(resources.getString(R.string.title_keyword)).append(",");
	}
	buf.append(resources.getString(R.string.title_status));
	buf.append(UiConst.NEW_LINE);
    }
    
    /**
     * Header order must match the seven fields written by getGeneralLogData.
     */
    protected void createGeneralLogTitle(StringBuilder buf) {
	Resources resources = _context.getResources();
	buf.append(resources.getString(R.string.title_details_log_status)).append(",");
	buf.append(resources.getString(R.string.title_start_date)).append(",");
	buf.append(resources.getString(R.string.title_end_date)).append(",");
	buf.append(resources.getString(R.string.title_sent)).append(",");
	buf.append(resources.getString(R.string.title_error)).append(",");
	buf.append(resources.getString(R.string.title_sending)).append(",");
	buf.append(resources.getString(R.string.title_canceled));
	buf.append(UiConst.NEW_LINE);
    }

    
    /**
     * Builds a separator-prefixed name: the profile status name with "_details_" or "report_",
     * then the current date text and ".csv".
     */
    protected String createLogFileName(boolean isDetails, Profile profile) {
	StringBuffer fileName = new StringBuffer();
	fileName.append(File.separator);
	if (isDetails) {
	    fileName.append(profile.getStatus().getName());
	    fileName.append("_details_");
	}
	else {
	    fileName.append("report_");
	}
	fileName.append(UiUtils.getNowFileExtDate());
	fileName.append(".");
	final String FILE_EXT = "csv";
	fileName.append(FILE_EXT);
	String encFileName;
    	try {
    	    // URLEncoder also encodes the leading separator, so "/report_x.csv" becomes
    	    // "%2Freport_x.csv"; if encoding fails the raw name is returned.
    	    encFileName = URLEncoder.encode(fileName.toString(), "UTF-8");
    	    if (Log.IS_LOG) {
    		Log.i(TAG, "createLogFileName fileName=" + encFileName);
    	    }
    	} catch (UnsupportedEncodingException e) {
    	    Log.e(TAG, "createLogFileName UnsupportedEncodingException=" + e.getMessage(), e);
    	    encFileName = fileName.toString();
    	}
	return encFileName;
    }
    
    /**
     * Prints the message table to the log
     */
    public void printTbl(String msg) {
	Log.i(TAG, "\n #### start print table " + msg);
	// The start and end lines are logged whether or not Log.IS_LOG is set.
	DbHandler.printTableData(_database, TABLE_NAME);
	Log.i(TAG, "#### end print table\n");
    }

}
