/*
 * Holds a selectable contact with its lookup key and display name, plus an optional personalized
 * message and the ids of a related contact and message.
 */
package com.zalneren.callsautoresponder.data;

public class ContactData extends SelectedData {

	private String _display_name;
	private String _lookup;
	private String _personilizedMessage;
	private long _contactId;
	private int _messageId;

	/**
	 * _id and _selected are inherited from SelectedData. Every contact starts unselected, and
	 * _contactId, _messageId and the personalized message stay 0 or null until their setters run.
	 */
	public ContactData(long id, String lookup, String display_name) {
		this._id = id;
		this._lookup = lookup;
		this._display_name = display_name;
		this._selected = false;
	}

	public String getLookup() {
		return _lookup;
	}

	public String getDisplayName() {
		return _display_name;
	}

	/**
	 * Returns only the display name, which may be null; contactDataToString gives the identifiers
	 * instead.
	 */
	@Override
	public String toString() {
		return _display_name;
	}

	public String get_personilizedMessage() {
		return _personilizedMessage;
	}

	public void set_personilizedMessage(String personilizedMessage) {
		this._personilizedMessage = personilizedMessage;
	}

	public long getContactId() {
		return _contactId;
	}
	
	public void setContactId(long contactId) {
		this._contactId = contactId;
	}
	
	public int getMessageId() {
		return _messageId;
	}

	public void setMessageId(int messageId) {
		this._messageId = messageId;
	}

	public String contactDataToString() {
		return "ContactData id=" + _id + " display_name=" + _display_name + " contactId=" + _contactId + " lookup=" + _lookup;
	}
}
