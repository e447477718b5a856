/*
 * Describes one schedule entry. It stores a start and an end, each as a separate time string and
 * date string, along with an active flag, repeat settings (weekly with seven per-day flags, plus
 * monthly and yearly), an alarm flag and the linked status, both as an id and as an optional
 * Status object. The value constructors and the string setters turn null into an empty string, so
 * the stored strings are not null. On request, Utils turns these strings into int arrays, Time
 * objects or milliseconds; setStartTimeAndDate and setEndTimeAndDate go the other way, from a Time
 * back to strings. createDefaultProfile builds an inactive default profile that starts at the
 * current time.
 */
package com.zalneren.callsautoresponder.data;

import android.text.format.Time;

import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

public class Profile
{
    public static final int IND_REPEAT_ON_0 = 0;
    public static final int IND_REPEAT_ON_1 = 1;
    public static final int IND_REPEAT_ON_2 = 2;
    public static final int IND_REPEAT_ON_3 = 3;
    public static final int IND_REPEAT_ON_4 = 4;
    public static final int IND_REPEAT_ON_5 = 5;
    public static final int IND_REPEAT_ON_6 = 6;

    /**
     * Size of the per-day repeat array; valid indexes run from 0 to 6, matching IND_REPEAT_ON_0
     * through IND_REPEAT_ON_6.
     */
    public static final int REPEAT_ON_COUNT = 7;

    private static final String TAG = "Profile";

    private int _id;
    private String _startTime;
    private String _endTime;
    private String _startDate;
    private String _endDate;
    private boolean _isActive;
    private boolean _repeateWeekly;
    /**
     * Seven flags, one per day index. The no-argument and value constructors allocate a new array,
     * while the copy constructor takes over the source's array.
     */
    private boolean[] _repeatOn;
    private boolean _hasAlarm;
    private int _statusId;
    private boolean _isDefault;
    private boolean _repeatMonthly;
    private boolean _repeatYearly;
    private boolean _hasSentError;
    /**
     * Optional Status object. setStatus keeps _statusId in step with it, while setStatusId changes
     * only the id and leaves this object as it was.
     */
    private Status _status;
    private int _runId;
    private int _senderType;
    private boolean _workingNow;
    private boolean _isTemporary;
    private int _statusType;

    public int getStatusType()
    {
        return _statusType;
    }

    public void setStatusType(int _statusType)
    {
        this._statusType = _statusType;
    }


    public boolean isWorkingNow()
    {
        return _workingNow;
    }

    public void setWorkingNow(boolean workingNow)
    {
        _workingNow = workingNow;
    }

    /**
     * Empty strings and id -1 mark a profile with no stored times or id; all seven repeat flags
     * start false.
     */
    public Profile()
    {
        _startTime = "";
        _endTime = "";
        _startDate = "";
        _endDate = "";
        _repeatOn = new boolean[REPEAT_ON_COUNT];

        _id = -1;
        _statusId = -1;
        _isActive = false;

        _repeateWeekly = false;
    }

    /**
     * Null time and date strings become empty strings. The monthly and yearly flags, sender type,
     * run id and Status object stay at their Java defaults.
     */
    public Profile(int profile_id, int statusId, int statusType, String startTime, String endTime,
            String start_date, String end_date, boolean isActive,
            boolean hasAlarm, boolean is_repeat, boolean is_default)
    {
        _repeatOn = new boolean[REPEAT_ON_COUNT];

        _id = profile_id;
        _statusId = statusId;

        _statusType = statusType;

        _startTime = startTime == null ? "" : startTime;
        _endTime = endTime == null ? "" : endTime;

        _startDate = start_date == null ? "" : start_date;
        _endDate = end_date == null ? "" : end_date;

        _isActive = isActive;

        _hasAlarm = hasAlarm;

        setIsRepeateWeekly(is_repeat);

        setIsDefault(is_default);
    }

    /**
     * Copies field values from profile. _repeatOn is assigned by reference, so setRepeatByDay on
     * either object changes both. _repeatMonthly, _repeatYearly, _hasSentError and _workingNow are
     * not copied and start false.
     */
    public Profile(Profile profile)
    {
        _id = profile._id;
        _statusId = profile._statusId;
        _statusType = profile._statusType;
        _startTime = profile._startTime;
        _endTime = profile._endTime;
        _startDate = profile._startDate;
        _endDate = profile._endDate;
        _isActive = profile._isActive;
        _hasAlarm = profile._hasAlarm;
        _repeateWeekly = profile._repeateWeekly;
        _repeatOn = profile._repeatOn;
        _senderType = profile._senderType;
        _status = profile._status;
        _isDefault = profile._isDefault;
        _runId = profile._runId;
        _isTemporary = profile._isTemporary;
    }
    
    /**
     * Builds on the no-argument constructor, so the id stays -1 and the end time and date stay
     * empty; only the start is filled, from Utils.getNowTime.
     */
    public static Profile createDefaultProfile(int statusId, int statusType)
    {
        Profile def_profile = new Profile();
        def_profile.setStatusId(statusId);
        def_profile.setStatusType(statusType);
        
        def_profile.setStartTimeAndDate(Utils.getNowTime());
        def_profile.setIsActive(false);
        def_profile.setHasAlarm(false);
        def_profile.setIsDefault(true);
        def_profile.setIsTemporary(false);
        
        return def_profile;
    }

    public void setRepeatByDays(boolean day0, boolean day1, boolean day2, boolean day3,
            boolean day4, boolean day5, boolean day6)
    {
        _repeatOn[0] = day0;
        _repeatOn[1] = day1;
        _repeatOn[2] = day2;
        _repeatOn[3] = day3;
        _repeatOn[4] = day4;
        _repeatOn[5] = day5;
        _repeatOn[6] = day6;
    }

    public boolean hasRepeatByDays()
    {
        // True when at least one of the seven day flags is set; when all seven are false, it
        // returns false.
        boolean has = _repeatOn[0] || _repeatOn[1] || _repeatOn[2] || _repeatOn[3] || _repeatOn[4]
                || _repeatOn[5] || _repeatOn[6];
        if (Log.IS_LOG)
        {
            Log.i(TAG, "hasRepeatByDays=" + has);
        }
        return has;
    }

    public int getId()
    {
        return _id;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public String getStartTimeStr()
    {
        return _startTime;
    }

    /**
     * Passes the stored date string and the separator ':' to Utils.getStringArray; the int[] it
     * returns is passed straight through.
     */
    public int[] getStartDateArr()
    {
        return Utils.getStringArray(_startDate, ":");
    }

    public int[] getStartTimeArr()
    {
        return Utils.getStringArray(_startTime, ":");
    }

    public void setStartTime(String startTime)
    {
        _startTime = startTime == null ? "" : startTime;
    }

    public String getEndTimeStr()
    {
        return _endTime;
    }

    public Time getEndTime()
    {
        // Combines the end time and end date strings through Utils.getRunningTime. The result can
        // be null, which getEndTimeMillis maps to -1.
        return Utils.getRunningTime(_endTime, _endDate);
    }

    public int[] getEndTimeArr()
    {
        return Utils.getStringArray(_endTime, ":");
    }

    public void setEndTime(String endTime)
    {
        _endTime = endTime == null ? "" : endTime;
    }

    public String getStartDate()
    {
        return _startDate;
    }

    public void setEndDate(String endDate)
    {
        _endDate = endDate == null ? "" : endDate;
    }

    public String getEndDate()
    {
        return _endDate;
    }

    public int[] getEndDateArr()
    {
        return Utils.getStringArray(_endDate, ":");
    }

    public Time getStartTime()
    {
        return Utils.getRunningTime(_startTime, _startDate);
    }
    
    public long getStartTimeMillis()
    {
        Time start_time = Utils.getRunningTime(_startTime, _startDate);
        // -1 stands for no start, returned when Utils.getRunningTime gives null. toMillis(true)
        // makes Time work out daylight saving itself instead of relying on its isDst field.
        return start_time == null? -1: start_time.toMillis(true);
    }

    public long getEndTimeMillis()
    {
        Time end_time = Utils.getRunningTime(_endTime, _endDate);
        return end_time == null? -1: end_time.toMillis(true);
    }

    /**
     * Splits a Time into the two stored strings. time.month is passed as Time keeps it, counting
     * from zero, so January arrives here as 0.
     */
    public void setStartTimeAndDate(Time time)
    {
        setStartTime(Utils.getTimeString(time.hour, time.minute));
        setStartDate(Utils.getDateString(time.monthDay, time.month, time.year));
    }

    public void setEndTimeAndDate(Time time)
    {
        setEndTime(Utils.getTimeString(time.hour, time.minute));
        setEndDate(Utils.getDateString(time.monthDay, time.month, time.year));
    }

    /**
     * timeDate[0] is the start and timeDate[1] the end, both in epoch milliseconds. A null array,
     * or one shorter than two, throws. Each new Time uses the default time zone before it is split
     * into strings.
     */
    public void setStartAndEnd(long[] timeDate)
    {
        Time stime = new Time();

        stime.set(timeDate[0]);
        setStartTimeAndDate(stime);

        Time etime = new Time();
        etime.set(timeDate[1]);
        setEndTimeAndDate(etime);
    }

    public void setStartDate(String startDate)
    {
        _startDate = startDate == null ? "" : startDate;
    }

    public boolean isActive()
    {
        return _isActive;
    }

    public void setActive(boolean isActive)
    {
        _isActive = isActive;
    }

    /**
     * Lists every field for logging, including all seven day flags and the Status description when
     * a Status is set.
     */
    public String descString()
    {
        return "Profile _id :" + _id + " statusId=" + _statusId + " _statusType=" + _statusType 
                + " isActive=" + _isActive + " isDefault=" + _isDefault + " workingNow=" 
                +_workingNow + " senderType="+_senderType+ " start time=" + _startTime + " start date="
                + _startDate + " end time=" + _endTime + " end date=" + _endDate + " hasAlarm="
                + _hasAlarm
                + " repeatMonthly=" + _repeatMonthly
                + " repeatYearly=" + _repeatYearly
                + " repeateWeekly=" + _repeateWeekly
                + " repeatOn 0="
                + _repeatOn[0] + " repeatOn 1=" + _repeatOn[1] + " repeatOn 2=" + _repeatOn[2]
                + " repeatOn 3=" + _repeatOn[3] + " repeatOn 4=" + _repeatOn[4]
                + " repeatOn 5=" + _repeatOn[5] + " repeatOn 6=" + _repeatOn[6]
                + " status:" + (_status == null ? "" : _status.descString()) + " runId=" + _runId 
                + " senderType="+_senderType + " isTemporary="+_isTemporary;
    }

    public boolean getIsActive()
    {
        return _isActive;
    }

    public void setIsActive(boolean isActive)
    {
        _isActive = isActive;
    }

    public boolean getRepeateWeekly()
    {
        return _repeateWeekly;
    }

    public void setIsRepeateWeekly(boolean isRepeate)
    {
        _repeateWeekly = isRepeate;
    }

    public boolean hasRepeat()
    {
        // Looks only at the weekly, monthly and yearly flags; the per-day flags are checked
        // separately by hasRepeatByDays.
        boolean res = _repeateWeekly || _repeatMonthly || _repeatYearly;
        Log.i(TAG, "hasRepeat is "+res);
        return res;

    }
    
    public boolean getRepeatByDay(int index)
    {
        // Negative indexes give false, but an index of 7 or more throws
        // ArrayIndexOutOfBoundsException.
        if (index < 0)
            return false;

        return _repeatOn[index];
    }

    public void setRepeatByDay(int index, boolean repeat)
    {
        // No range check here: any index outside 0 to 6, negative ones included, throws
        // ArrayIndexOutOfBoundsException.
        _repeatOn[index] = repeat;
    }

    public void setStatus(Status status)
    {
        // Keeps _statusId in step with the object: its id when a Status is given, 0 when status is
        // null. This 0 differs from the -1 that the no-argument constructor uses.
        _status = status;
        
        if (status != null)
        {
            _statusId = status.getId();
        }
        else
        {
            _statusId = 0;
        }
    }

    public Status getStatus()
    {
        return _status;
    }

    public int getStatusId()
    {
        return _statusId;
    }

    public void setStatusId(int statusId)
    {
        _statusId = statusId;
    }

    public int getSenderType()
    {
        return _senderType;
    }

    public void setSenderType(int senderType)
    {
        _senderType = senderType;
    }

    public boolean getHasAlarm()
    {
        return _hasAlarm;
    }

    public void setHasAlarm(boolean hasAlarm)
    {
        _hasAlarm = hasAlarm;
    }

    public boolean getIsDefault()
    {
        return _isDefault;
    }

    public void setIsDefault(boolean isDefault)
    {
        _isDefault = isDefault;
    }

    public boolean getRepeatMonthly()
    {
        return _repeatMonthly;
    }

    public void setRepeatMonthly(boolean month)
    {
        _repeatMonthly = month;
    }

    public boolean getRepeatYearly()
    {
        return _repeatYearly;
    }

    public void setRepeatYearly(boolean year)
    {
        _repeatYearly = year;
    }

    public boolean getHasSentError()
    {
        return _hasSentError;
    }

    public void setHasSentError(boolean hasSentError)
    {
        _hasSentError = hasSentError;
    }

    public int getRunId()
    {
        return _runId;
    }

    public void setRunId(int lastRunId)
    {
        _runId = lastRunId;
    }

    public boolean getIsTemporary()
    {
        return _isTemporary;
    }

    public void setIsTemporary(boolean isTemporary)
    {
        _isTemporary = isTemporary;
    }
}
