/*
 * Holds one status record: its id, type, name, the message attached to it or only that message's
 * id, its subscription flags, and its contact lists and block list. Each constructor fills a
 * different subset of fields. Only the full one sets the message id and subscription flags; the
 * others leave the id at -1, the flags false and the subscription id 0. Lists are never loaded
 * here and stay null until setList or setBlockList.
 */
package com.zalneren.callsautoresponder.data;

import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class Status {


	public static final int DEFAULT_ID = 1;
	/**
	 * Set only through setList with the emergency list type; null until then.
	 */
	private ArrayList<ContactData> emergencyList;
	private ArrayList<ContactData> personilizedList;
	private ArrayList<BlockData> blockList;

	private int _id;
	private int _type;
	private String _name;
	private Message _message;

	/**
	 * -1 marks a status built without a message id. Only the full constructor overwrites it, so
	 * statuses from the other two constructors return -1 from getMsgId.
	 */
	private int _msg_id = -1;
	private int _messageType;
	private int _subscrId;
	private boolean _sendOptIn;
	private boolean _addLegalText;
	private boolean _addProvacyPolicy;
	private boolean _addSignature;
	private String _keyWords;
	private boolean _addOptOut;

	public Status(int id, int type, String name, int msg_id, String keyWords, int subscrId, boolean sendOptIn,
			boolean addLegalText, boolean addProvacyPolicy, boolean addSignature, boolean addOptOut) {
			_id = id;
			_type = type;
			_name = name;
			_msg_id = msg_id;
			// Only the id of the message is kept; the message object stays null until setMessage
			// is called.
			_message = null;

			setSubscrId(subscrId);
			_sendOptIn = sendOptIn;
			_addLegalText = addLegalText;
			_addProvacyPolicy = addProvacyPolicy;
			_addSignature = addSignature;
			_addOptOut = addOptOut;

			setKeyWords(keyWords);

			if (Log.IS_LOG) {
				Log.i("Status", "Status CTOR : id=" + _id + " type=" + type + " name=" + name + " messageId=" + _msg_id + " keyWords=" + keyWords);
			}

	}

	/**
	 * Takes the message object itself, so _msg_id stays -1, _subscrId stays 0 and every
	 * subscription flag stays false.
	 */
	public Status(int id, int type, String name, Message message) {
		_id = id;
		_type = type;
		_name = name;
		_message = message;
	}

	/**
	 * Only id and name are set; _type is 0 and _msg_id is -1.
	 */
	public Status(int id, String name) {
		_id = id;
		_name = name;
		_message = null;
	}

	public int getId() {
		return _id;
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		_type = type;
	}

	public String getName() {
		return _name;
	}

	public Message getMessage() {
		return _message;
	}

	public void setMessage(Message message) {
		_message = message;
	}

	/**
	 * The list is stored as given, so later changes the caller makes to it show through getList.
	 * Any type other than the emergency or personalized list type is ignored and leaves both lists
	 * unchanged.
	 */
	public void setList(int type, ArrayList<ContactData> list) {
		if (type == ContactListsV2Tbl.LIST_TYPE_EMERGENCY)
			emergencyList = list;
		else if (type == ContactListsV2Tbl.LIST_TYPE_PERSONALIZED)
			personilizedList = list;

	}

	public ArrayList<ContactData> getList(int type) {
		if (type == ContactListsV2Tbl.LIST_TYPE_EMERGENCY)
			return emergencyList;
		else if (type == ContactListsV2Tbl.LIST_TYPE_PERSONALIZED)
			return personilizedList;

		// Reached for any other list type; a known type whose list was never set also yields null.
		return null;

	}

	public int getMsgId() {
		return _msg_id;
	}

	/**
	 * String conversion yields only the name; descString is the one that lists every field.
	 */
	public String toString() {
		return _name;
	}

	/**
	 * _message is appended through its own toString, or as "null" when it is unset.
	 */
	public String descString() {
		return "Status _id :" + _id + " name:" + _name + " type=" + _type + " messageType=" + _messageType + " msg_id=" + _msg_id + " subscrId="
				+ _subscrId + " sendOptIn=" + _sendOptIn + " addLegalText=" + _addLegalText + " addProvacyPolicy=" + _addProvacyPolicy + " addSignature="
				+ _addSignature + " addOptOut=" + _addOptOut + " message:" + _message;
	}

	public ArrayList<BlockData> getBlockList() {
		return blockList;
	}

	/**
	 * Stored by reference, like the contact lists.
	 */
	public void setBlockList(ArrayList<BlockData> blockList) {
		this.blockList = blockList;
	}

	public int getMessageType() {
		return _messageType;
	}

	public void setMessageType(int messageType) {
		_messageType = messageType;
	}

	public String getKeyWords() {
		return _keyWords;
	}

	public int getSubscrId() {
		return _subscrId;
	}

	public void setSubscrId(int _subscrId) {
		this._subscrId = _subscrId;
	}

	public void setKeyWords(String _keyWords) {
		this._keyWords = _keyWords;
	}

	public boolean isSendOptIn() {
		return _sendOptIn;
	}

	public void setSendOptIn(boolean _sendOptIn) {
		this._sendOptIn = _sendOptIn;
	}

	public boolean isAddLegalText() {
		return _addLegalText;
	}

	public void setAddLegalText(boolean _addLegalText) {
		this._addLegalText = _addLegalText;
	}

	public boolean isAddProvacyPolicy() {
		return _addProvacyPolicy;
	}

	public void setAddProvacyPolicy(boolean _addProvacyPolicy) {
		this._addProvacyPolicy = _addProvacyPolicy;
	}

	public boolean isAddSignature() {
		return _addSignature;
	}

	public void setAddSignature(boolean _addSignature) {
		this._addSignature = _addSignature;
	}

	public boolean isAddOptOut() {
		return _addOptOut;
	}

	public void setAddOptOut(boolean _addOptOut) {
		this._addOptOut = _addOptOut;
	}
}
