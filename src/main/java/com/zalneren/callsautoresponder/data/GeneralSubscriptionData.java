/*
 * Holds one subscription setting: a TYPE_ code, the status id it belongs to, its keywords and its
 * message text. Entries are built either from values or from a database cursor row. The static
 * helpers pick the first entry of a given type out of a list.
 */
package com.zalneren.callsautoresponder.data;

import android.database.Cursor;

import com.zalneren.callsautoresponder.db.GeneralSubscriptionTbl;

import java.util.ArrayList;

public class GeneralSubscriptionData {
	
	public static final int TYPE_OPT_OUT = 1;
	public static final int TYPE_OPT_OUT_REPLAY = 2;
	public static final int TYPE_OPT_IN = 3;
	public static final int TYPE_LEGAL_TEXT = 4;
	public static final int TYPE_SIGNATURE = 5;
	public static final int TYPE_HELP_REPLAY = 6;
	public static final int TYPE_PP_LINK = 7;
	
	public static final int GENERAL_STATUS_ID = -1;
	
	private int id;
	private int type;
	private String keywords;
	private String message;
	private int statusId;
	
	/**
	 * Leaves id at 0 and keywords at null until their setters run.
	 */
	public GeneralSubscriptionData(int type, int statusId, String msg) {
		this.type = type;
		this.statusId = statusId;
		this.message = msg;
	}
	
	/**
	 * Leaves id at 0 until setId runs.
	 */
	public GeneralSubscriptionData(int type, int statusId, String keywords,String msg) {
		this.type = type;
		this.statusId = statusId;
		this.keywords = keywords;
		this.message = msg;
	}

	/**
	 * Reads the cursor's current row by the fixed ALL_INDEX_ positions from
	 * GeneralSubscriptionTbl. The cursor must already sit on a row of a query whose columns follow
	 * that order.
	 */
	public GeneralSubscriptionData(Cursor mCursor) {
		this.id = mCursor.getInt(GeneralSubscriptionTbl.ALL_INDEX_ID);
		this.type = mCursor.getInt(GeneralSubscriptionTbl.ALL_INDEX_TYPE);
		this.statusId = mCursor.getInt(GeneralSubscriptionTbl.ALL_INDEX_STATUS_ID);
		this.keywords = mCursor.getString(GeneralSubscriptionTbl.ALL_INDEX_KEYWORDS);
		this.message = mCursor.getString(GeneralSubscriptionTbl.ALL_INDEX_MESSAGE);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}
	
	@Override
	public String toString() {
		return "SubscriptionData id="+id+" type="+type+" statusId="+statusId+" keywords="+keywords+" message="+message;
	}

	/**
	 * Scans the list in order, and the first entry of the type wins. It returns null for an empty
	 * list, no match, or a match with a null message; a null list throws NullPointerException.
	 */
	public static String getMessageByType(ArrayList<GeneralSubscriptionData> data, int type) {
		for (GeneralSubscriptionData generalSubscriptionData : data) {
			if(type==generalSubscriptionData.getType()){
				return generalSubscriptionData.getMessage();
			}
		}
		return null;
	}
	
	/**
	 * Runs the same first-match scan as getMessageByType but returns the keywords, so it gives
	 * null when the matching entry was built without keywords.
	 */
	public static String getKeywordByType(ArrayList<GeneralSubscriptionData> data, int type) {
		for (GeneralSubscriptionData generalSubscriptionData : data) {
			if(type==generalSubscriptionData.getType()){
				return generalSubscriptionData.getKeywords();
			}
		}
		return null;
	}
}
