/*
 * Helpers that turn profile, date, status and count values into display text and styling for
 * Android views. The constructor resolves the accent color once; the weekday methods then share
 * that color and the Context to mark each repeat day as bold, underlined and colored, or plain and
 * black. The static helpers need no instance: they format times and dates, map sending stages to
 * string resources, and convert between speech rates and seek-bar steps. They also build period
 * and keyword-count labels that show an "unlimited" string at Integer.MAX_VALUE.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UiUtils {
	
	private static final String TAG = "UiUtils";

	/**
	 * Starts as a color resource id; the constructor replaces it with the resolved accent color,
	 * and if that lookup throws NotFoundException the starting value stays.
	 */
	int coosedWeekDayColor = R.color.black;
	
	Context _context;
	
	// 24h format HH=24 mm=min
	private static final String formatTime24h = "HH:mm";
	private static final String formatTime12h = "h:mmaa";

	private static final String formatDate = "dd MMM";
	private static final String formatDateYear = "dd MMM yy";
	
	private static final String formatFileExt = "dd_MMM_yy";
	
	public UiUtils(Context context) {
		_context = context;
		try {
			// Resolved once here, so every later call to setDayOfWeekRepeated reuses this color
			// instead of reading resources again.
			coosedWeekDayColor = _context.getResources().getColor(R.color.apptheme_color_accent);
		} catch (Resources.NotFoundException e) {}
	}
	
	/**
	 * Init status repeat views 
	 * @param profile
	 * @param repeatWeekly
	 * @param weekDays
	 * @param isWorking
	 */
	public void initStatusRepeat(Profile profile, CheckBox repeatWeekly, TextView [] weekDays, boolean isWorking) {
		// The checkbox may be null; the weekday views are still updated.
		if (repeatWeekly != null) {
			repeatWeekly.setChecked(profile.getRepeateWeekly());
		}
		// weekDays must hold at least Profile.REPEAT_ON_COUNT views, indexed by the same day index
		// the profile uses.
		for (int i=0; i<Profile.REPEAT_ON_COUNT; ++i) {
			setDayOfWeekRepeated(weekDays, i, profile.getRepeatByDay(i), isWorking);
		}
	}
	
	public void setDayOfWeekRepeated(TextView [] weekDays, int dayOfWeek, boolean isRepeat, boolean isWorking) {
		// Unchosen days are always drawn in black, whatever the accent color is.
		int color = isRepeat ? coosedWeekDayColor : _context.getResources().getColor(R.color.black);
		weekDays[dayOfWeek].setTextColor(color);
		if (isRepeat) {
			weekDays[dayOfWeek].setTypeface(Typeface.DEFAULT_BOLD);
			// Adds the underline bit and keeps the view's other paint flags; the unchosen branch
			// clears only that bit.
			weekDays[dayOfWeek].setPaintFlags(weekDays[dayOfWeek].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			weekDays[dayOfWeek].setTypeface(Typeface.DEFAULT);
			weekDays[dayOfWeek].setPaintFlags(weekDays[dayOfWeek].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}
	
	/**
	 * Resets every day view to the plain, unchosen look.
	 */
	public void cleanDayOfWeekRepeated(TextView [] weekDays) {
		for (int i=0; i<Profile.REPEAT_ON_COUNT; ++i) {
			setDayOfWeekRepeated(weekDays, i, false, false);
		}
	}

	/**
	 * Pad zero in front of number less then 10
	 * it's for place &lt;10 time digits like 8:01 to 08:01
	 * @param c
	 * @return
	 */
	static public String pad(int c) {
		// Only the leading zero is added, so 8 gives "08" and 12 gives "12"; any value below 10
		// gets the prefix.
		if (c >= 10)
			return String.valueOf(c);
		else {
			return "0" + String.valueOf(c);
		}
	}

	public static boolean isToday(Date date, Date nowDate) {
		// Logs before the null check, so a null date is logged too.
		if (Log.IS_LOG) Log.i(TAG, "isToday " + date);
		if (date == null)
			return false;
		// Compares day of month, month and year through the Date getters, which use the default
		// time zone; nowDate must be non-null whenever date is.
		if (date.getDate() == nowDate.getDate() && date.getMonth() == nowDate.getMonth() && date.getYear() == nowDate.getYear())
			return true;
		return false;
	}
	
	public static boolean isThisYear(Date date, Date nowDate) {
		if (date == null)
			return false;
		if (date.getYear() == nowDate.getYear())
			return true;
		return false;
	}
	
	/**
	 * Get time presentation; the date is appended only when the time isn't today
	 * @param time
	 * @param nowDate
	 * @param is24Format
	 * @return
	 */
	public static String getDateStringPresentation(long time, Date nowDate, boolean is24Format) {
		// The time part is always written and followed by a space, so a time from today yields,
		// for example, "14:05 " in 24h form or "2:05PM " in 12h form.
		StringBuilder buf = new StringBuilder();
		Date timeDate = new Date(time);
		boolean isToday = isToday(timeDate, nowDate);
		SimpleDateFormat sdf = null;
		if (is24Format)
			sdf = new SimpleDateFormat(formatTime24h);
		else
			sdf = new SimpleDateFormat(formatTime12h);
		buf.append(sdf.format(timeDate));
		buf.append(" ");

		// For other days, the year is added only when it differs from the year of nowDate ("dd
		// MMM" versus "dd MMM yy").
		if (!isToday) { // if isn't today
			buf.append(DateFormat.format(isThisYear(timeDate, nowDate) ? formatDate : formatDateYear, timeDate));
		}
		return buf.toString();
	}

	public static CharSequence getNowFileExtDate() {
		// Day, month and year are joined with underscores instead of spaces, for use in a file
		// name.
		return DateFormat.format(formatFileExt, new Date(System.currentTimeMillis()));
	}
	
	public static void setStatusText(TextView statusText, int stage) {
		// Any stage not matched below, including unknown values, falls through to the "sent ok"
		// text; this mapping is the same as in getSendingStatusText, so changing one means
		// changing the other.
		int text = R.string.sent_ok;
		if (stage == SendingMmsMessage.STATUS_ERROR) {
			text = R.string.sent_err;
		} else if (stage == SendingMmsMessage.STATUS_CANCELED) {
			text = R.string.sent_canceled;
		} else if (stage == SendingMmsMessage.STATUS_INSERTED || stage == SendingMmsMessage.STATUS_SENDING) {
			text = R.string.sent_process;
		}
		statusText.setText(text);
	}
	
	public static String getSendingStatusText(Context context, int stage) {
		int text = R.string.sent_ok;
		if (stage == SendingMmsMessage.STATUS_ERROR) {
			text = R.string.sent_err;
		} else if (stage == SendingMmsMessage.STATUS_CANCELED) {
			text = R.string.sent_canceled;
		} else if (stage == SendingMmsMessage.STATUS_INSERTED || stage == SendingMmsMessage.STATUS_SENDING) {
			text = R.string.sent_process;
		}
		return context.getResources().getString(text);
	}
	
	public static int speechRateToProgress(float rate) {
		// Rates are compared with exact float equality, so only 0.2, 0.5, 1.0 and 2.0 map to steps
		// 0 to 3; any other rate, 1.5 for example, becomes step 4.
		int prog = 4;
		if (rate == 0.2f) 
			prog = 0;
		else if (rate == 0.5f) 
			prog = 1;
		else if (rate == 1.0f) 
			prog = 2;
		else if (rate == 2.0f) 
			prog = 3;
		
		if (Log.IS_LOG) Log.i(TAG, "speechRateToProgress rate=" + rate + " to progress=" + prog);
		return prog;
	}
	
	public static float progressToSpeechRate(int progress) {
		// Step 4 or any unknown step gives 3.0, so the two converters round-trip only the five
		// listed values: 3.0 goes to 4 and back to 3.0, while 1.5 goes to 4 and comes back as 3.0.
		float rate = 3.0f;
		if (progress == 0) rate = 0.2f; 
		else if (progress == 1) 
			rate = 0.5f;
		else if (progress == 2) 
			rate = 1.0f;
		else if (progress == 3) 
			rate = 2.0f;

		if (Log.IS_LOG) Log.i(TAG, "progressToSpeechRate progress=" + progress + " to rate=" + rate);
		return rate;
	}

	
	/**
	 * Convert period value to string: month for values up to 1, months for bigger values,
	 * unlimited string for Integer.MAX_VALUE
	 * @param context
	 * @param value
	 * @return
	 */
	public static String getMonthesPeriodString(Context context, int value) {
		return getMonthesPeriodString(context, value, R.string.unlimited);
	}
	public static String getMonthesPeriodString(Context context, int value, int unlimitedStrId) {
		final String sMonth = context.getResources().getString(R.string.month);
		final String sMonthes = context.getResources().getString(R.string.months);
		final String sUnlimited = context.getResources().getString(unlimitedStrId);
		String sdate = sUnlimited;
		// Zero and negative values also take the singular word, giving for example "0 month"; 5
		// gives "5 months", and only Integer.MAX_VALUE keeps the unlimited string.
		if (value <= 1) {
			sdate = value + " " + sMonth;
		} else if (value < Integer.MAX_VALUE) {
			sdate = value + " " + sMonthes;
		}
		if (Log.IS_LOG) Log.i(TAG, "getPageTitle period=" + value + " title=" + sdate);
		return sdate;
	}
	
	/**
	 * Convert keywords count value to string: keyword for values up to 1, keywords for bigger values,
	 * unlimited string for Integer.MAX_VALUE
	 * @param context
	 * @param value
	 * @return
	 */
	public static String getKeywordsCountString(Context context, int value) {
		return getKeywordsCountString(context, value, false);
	}
	
	public static String getKeywordsCountString(Context context, int value, boolean displayIntegerValue) {
		final String sKeyword = context.getResources().getString(R.string.keyword);
		final String sKeywords = context.getResources().getString(R.string.keywords);
		final String sUnlimited = context.getResources().getString(R.string.unlimited);
		String sdate = sUnlimited;
		if (value <= 1) {
			sdate = value + " " + sKeyword;
		} else if (value < Integer.MAX_VALUE) {
			sdate = value + " " + sKeywords;
		}
		// With the flag set, the unlimited case is shown as the unlimited string followed by the
		// plural word.
		if (displayIntegerValue && value == Integer.MAX_VALUE)
			sdate += " " + sKeywords;
		return sdate;
	}
}
