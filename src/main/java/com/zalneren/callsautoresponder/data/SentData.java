/*
 * Holds one row of the sent-message list: a profile, a sending run, the time sending began and
 * counts of messages per state, plus text, phone number and contact lookup fields. The Cursor
 * constructor fills identity, time and counts from columns addressed by SentListContentProvider
 * index constants. Status, text, phone number and contact lookup are never read from the cursor
 * and stay at their defaults until their setters run. Each count can be read as an int for
 * arithmetic or as a String for display.
 */
package com.zalneren.callsautoresponder.data;

import android.database.Cursor;

import com.zalneren.callsautoresponder.db.SentListContentProvider;

public class SentData {
	private int id;
	private long profileId;
	private String profileName;
	private int runId;
	private long startSendingTime;
	private int sendingCount;
	private int sentCount;
	private int errorCount;
	private int cancelCount;
	/**
	 * Stays 0 for cursor-built objects unless setStatus is called.
	 */
	private int status;
	private String sentText;
	private String phoneNumber;
	private String contactLookup;
	
	public SentData() {
	}
	
	/**
	 * The cursor must already sit on a row of a query whose column order matches the provider's
	 * INDEX_ constants; the cursor is neither moved nor closed here.
	 */
	public SentData(Cursor cursor) {
		setId(cursor.getInt(SentListContentProvider.INDEX_ID));
		setProfileId(cursor.getLong(SentListContentProvider.INDEX_PROFILE_ID));
		setProfileName(cursor.getString(SentListContentProvider.INDEX_PROFILE_NAME));

		//Starting Sending Time
		setStartSendingTime(cursor.getLong(SentListContentProvider.INDEX_SENDING_TIME));

		//runID
		setRunId(cursor.getInt(SentListContentProvider.INDEX_RUN_ID));

		//Sending Count+In Sending Process=Sending Count
		int sending_count = cursor.getInt(SentListContentProvider.INDEX_SENDING_COUNT);
		// Messages still being processed are folded into the sending total, so 3 queued plus 2 in
		// process gives a sendingCount of 5; the in-process figure is not kept on its own.
		int inSendingProcess = cursor.getInt(SentListContentProvider.INDEX_SENDING_PROCESS_COUNT);
		setSendingCount(sending_count + inSendingProcess);

		//Sent Count
		setSentCount(cursor.getInt(SentListContentProvider.INDEX_SENT_COUNT));

		//Error Count
		setErrorCount(cursor.getInt(SentListContentProvider.INDEX_ERROR_COUNT));

		//Cancel Count
		setCancelCount(cursor.getInt(SentListContentProvider.INDEX_CANCEL_COUNT));
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public long getStartSendingTime() {
		return startSendingTime;
	}

	public void setStartSendingTime(long startSendingTime) {
		this.startSendingTime = startSendingTime;
	}

	/**
	 * Returns the count as text for display, while getSendingCountInt gives the same value as a
	 * number.
	 */
	public String getSendingCount() {
		return String.valueOf(sendingCount);
	}

	public int getSendingCountInt() {
		return sendingCount;
	}

	public void setSendingCount(int sendingCount) {
		this.sendingCount = sendingCount;
	}

	public String getSentCount() {
		return String.valueOf(sentCount);
	}

	public int getSentCountInt() {
		return sentCount;
	}

	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}

	/**
	 * Error and cancel getters carry a Str suffix, unlike the sending and sent getters, though
	 * they likewise return the count as text.
	 */
	public String getErrorCountStr() {
		return String.valueOf(errorCount);
	}

	public String getCancelCountStr() {
		return String.valueOf(cancelCount);
	}

	public int getErrorCountInt() {
		return errorCount;
	}

	public int getCancelCountInt() {
		return cancelCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public void setCancelCount(int cancelCount) {
		this.cancelCount = cancelCount;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public int getRunId() {
		return runId;
	}

	public void setRunId(int runId) {
		this.runId = runId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSentText() {
		return sentText;
	}

	public void setSentText(String sentText) {
		this.sentText = sentText;
	}

	public String getContactLookup() {
		return contactLookup;
	}

	public void setContactLookup(String contactLookup) {
		this.contactLookup = contactLookup;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Writes every field, including the message text and phone number, so whatever prints this
	 * object also records them.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("SentData : ");
		buf.append("id=").append(id);
		buf.append(" profileId=").append(profileId);
		buf.append(" profileName=").append(profileName);
		buf.append(" runId=").append(runId);
		buf.append(" startSendingTime=").append(startSendingTime);
		buf.append(" sendingCount=").append(sendingCount);
		buf.append(" sentCount=").append(sentCount);
		buf.append(" errorCount=").append(errorCount);
		buf.append(" cancelCount=").append(cancelCount);
		buf.append(" status=").append(status);
		buf.append(" sentText=").append(sentText);
		buf.append(" phoneNumber=").append(phoneNumber);
		buf.append(" contactLookup=").append(contactLookup);

		return buf.toString();
	}

	public int getId() {
		return id;
	}

	/**
	 * The id comes from the cursor as an int, although profileId is read as a long.
	 */
	public void setId(int _id) {
		this.id = _id;
	}
}
