/*
 * Holds one reply text together with its id, a type and the id of the status it is linked to.
 * TYPE_SMS and TYPE_MMS name the type values, and SMS_LENGTH_MAX gives 160 characters as a length
 * bound.
 */
package com.zalneren.callsautoresponder.data;

import com.zalneren.utils.Log;

public class Message
{
    public static final int TYPE_SMS = 1;
    public static final int TYPE_MMS = 2;

    public static final int SMS_LENGTH_MAX = 160;

    protected int _id;
    protected String _message;
    protected int _statusId;
    protected int _type;

    private static final String TAG = "Message";

    public Message()
    {

    }

    /**
     * Logs all four values on creation, but only when Log.IS_LOG is on.
     */
    public Message(int message_id, int type, String message, int statusId)
    {
        _id = message_id;
        _type = type;
        _message = message;
        _statusId = statusId;

        if (Log.IS_LOG)
        {
            Log.i(TAG, "CTOR Message id=" + message_id + " type=" + _type + " statusId=" + _statusId
                    + " message=" + _message);
        }

    }

    public void setId(int id)
    {
        _id = id;
    }

    public void setType(int type)
    {
        _type = type;
    }

    public void setMessage(String message)
    {
        _message = message;
    }

    public void setStatusId(int status_id)
    {
        _statusId = status_id;
    }

    public int getId()
    {
        return _id;
    }
    
    public int getType()
    {
        return _type;
    }

    public String getMessageText()
    {
        // Returns an empty string instead of null, so callers can measure or join the text without
        // a null check.
        return _message == null ? "" : _message;
    }

    public int getStatusId()
    {
        return _statusId;
    }

    @Override
    public String toString()
    {
        return "Message id=" + _id + " type=" + _type + " statusId=" + _statusId + " message="
                + _message;
    }
}
