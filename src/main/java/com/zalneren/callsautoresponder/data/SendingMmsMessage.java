/*
 * Holds one row of the table described by SendingMessagesTbl. The row records a message id, a
 * phone number and contact lookup, a due time, a retry index, an error type and status, the
 * profile, run and status type it is linked to, and a test flag. The Cursor constructor fills
 * every field from one row, and the setters can change any field afterwards.
 */
package com.zalneren.callsautoresponder.data;

import android.database.Cursor;

import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.utils.Log;

public class SendingMmsMessage
{

    private static final String TAG = "SendingMmsMessage";
    private int _id;
    private int _message_id;
    private String _phone_number;
    private int _retry_index;
    private int _error_type;
    private long _time;
    private int _status;
    private int _sent_type;
    private String _contactLookup;
    private int _profile_id;
    private int _runId;
    private int _status_type;
    private boolean _is_test;

    /**
     * Values for the status field, numbered 1 to 5; setStatus accepts any int, so nothing in this
     * class checks the value against this set.
     */
    public static final int STATUS_INSERTED = 1;
    public static final int STATUS_SUCESSFULL = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_CANCELED = 4;
    public static final int STATUS_SENDING = 5;

    /**
     * Error type values -1, 0 and 1; as with status, setErrorType takes any int without checking
     * it.
     */
    public static final int MESSAGE_ERROR_NOT_SENT_YET = -1;
    public static final int MESSAGE_ERROR_NO_ERROR = 0;
    public static final int MESSAGE_ERROR_SEND_FAILED = 1;

    /**
     * Leaves the int fields at 0, the strings at null and the test flag false; callers then set
     * the fields one by one.
     */
    public SendingMmsMessage()
    {

    }

    /**
     * Reads the cursor's current row by the fixed column indexes in SendingMessagesTbl. The cursor
     * must already be on a row and must have been queried with the column order those INDEX_ALL_
     * constants describe. A bad position throws, and a different column order fills the wrong
     * fields. The cursor is neither moved nor closed here.
     */
    public SendingMmsMessage(Cursor cursor)
    {
        _id = cursor.getInt(SendingMessagesTbl.INDEX_ALL_ID);
        _contactLookup = cursor.getString(SendingMessagesTbl.INDEX_ALL_CONT_LOOKUP);
        _phone_number = cursor.getString(SendingMessagesTbl.INDEX_ALL_CONT_NUMBER);
        _message_id = cursor.getInt(SendingMessagesTbl.INDEX_ALL_MESSAGE_ID);
        _retry_index = cursor.getInt(SendingMessagesTbl.INDEX_ALL_RETRY_INDEX);
        _error_type = cursor.getInt(SendingMessagesTbl.INDEX_ALL_ERROR_TYPE);
        // The due time is read as a long, exactly as stored, with no unit conversion.
        _time = cursor.getLong(SendingMessagesTbl.INDEX_ALL_DUE_TIME);
        _status = cursor.getInt(SendingMessagesTbl.INDEX_ALL_STATUS);
        _profile_id = cursor.getInt(SendingMessagesTbl.INDEX_ALL_PROFILE_ID);
        _runId = cursor.getInt(SendingMessagesTbl.INDEX_ALL_RUN_ID);
        _status_type = cursor.getInt(SendingMessagesTbl.INDEX_ALL_STATUS_TYPE);
        _sent_type = cursor.getInt(SendingMessagesTbl.INDEX_ALL_SENT_TYPE);
        // Only a stored value of exactly 1 counts as a test; 0, 2 or any other number gives false.
        _is_test = cursor.getInt(SendingMessagesTbl.INDEX_ALL_IS_TEST)==1;

        if (Log.IS_LOG)
        {
            Log.i(TAG, "SendingMmsMessage id:" + _id + " status " + _status + " contactLookup "
                    + _contactLookup + " phone_number:"
                    + _phone_number + " message id:" + _message_id + " retry index:" + _retry_index
                    + " time " + _time + " status_type="+_status_type 
                    + " sent_type="+_sent_type + " is_test=" + _is_test);
        }
    }

    public int getId()
    {
        return _id;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public int getMessageId()
    {
        return _message_id;
    }

    public void setMessageId(int message_id)
    {
        _message_id = message_id;
    }

    public void setPhoneNumber(String phone)
    {
        _phone_number = phone;
    }

    public String getPhoneNumber()
    {
        return _phone_number;
    }

    public int getRetryIndex()
    {
        return _retry_index;
    }

    public void setRetryIndex(int retry)
    {
        _retry_index = retry;
    }

    public int getErrorType()
    {
        return _error_type;
    }

    public void setErrorType(int error)
    {
        _error_type = error;
    }

    public long getTime()
    {
        return _time;
    }

    public void setTime(long time)
    {
        _time = time;
    }

    public int getStatus()
    {
        return _status;
    }

    public void setStatus(int status)
    {
        _status = status;
    }

    public String getContactLookup()
    {
        return _contactLookup;
    }

    public void setContactLookup(String lookup)
    {
        _contactLookup = lookup;
    }

    public int getSentType()
    {
        return _sent_type;
    }

    public void setSentType(int sent)
    {
        _sent_type = sent;
    }

    /**
     * Builds a shorter text than the constructor's log line, leaving out the profile id, run id,
     * status type and test flag.
     */
    public String getDescription()
    {
        return "SendingMmsMessage id=" + _id + " message_id" + _message_id
                + " sent_type=" + _sent_type + " contactLookup=" + _contactLookup
                + " phone_number=" + _phone_number + " retry_index=" + _retry_index
                + " error_type=" + _error_type + " time=" + _time + " status=" + _status;
    }

    public int getProfileId()
    {
        return _profile_id;
    }

    public void setProfileId(int profile_id)
    {
        _profile_id = profile_id;
    }

    public int getRunId()
    {
        return _runId;
    }

    public void setRunId(int runId)
    {
        _runId = runId;
    }

    /**
     * @return the _status_type
     */
    public int getStatusType()
    {
        return _status_type;
    }

    /**
     * @param _type the _status_type to set
     */
    public void setStatusType(int _type)
    {
        this._status_type = _type;
    }

    /**
     * @return the _is_test
     */
    public boolean getIsTest()
    {
        return _is_test;
    }

    /**
     * @param test the _is_test to set
     */
    public void setIsTest(boolean test)
    {
        this._is_test = test;
    }
}
