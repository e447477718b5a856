/*
 * Holds a contacts group with its name, the details of its owning account and its member count;
 * every field is filled through setters and defaults to null or 0.
 */
package com.zalneren.callsautoresponder.data;

public class ContactGroupData extends SelectedData {

	private String _group_name;
	private String _accountName;
	private String _accountType;
	private String _accountLabelString;
	private int _contactCount;

	public String getGroupName() {
		return _group_name;
	}

	public void setGroupName(String group_name) {
		this._group_name = group_name;
	}

	/**
	 * Formats the name with the count, so a group "Friends" with 12 contacts gives "Friends (12)";
	 * an unset count shows 0.
	 */
	@Override
	public String toString() {
		return _group_name + " (" + _contactCount + ")";
	}

	/**
	 * _id and _showGroupName are inherited from SelectedData; unlike toString, this string lists
	 * every field.
	 */
	public String getDescription() {
		return "ContactGroupData group_name=" + _group_name + " contactCount=" + _contactCount + " id=" + _id
				+ " accountLabelString=" + _accountLabelString + " showGroupName" + _showGroupName + " accountName="
				+ _accountName + " accountType=" + _accountType;
	}

	public String getAccountName() {
		return _accountName;
	}

	public void setAccountName(String accountName) {
		this._accountName = accountName;
	}

	public int getContactCount() {
		return _contactCount;
	}

	public void setContactCount(int contactCount) {
		this._contactCount = contactCount;
	}

	public String getAccountType() {
		return _accountType;
	}

	public void setAccountType(String accountType) {
		this._accountType = accountType;
	}

	public String getAccountLabelString() {
		return _accountLabelString;
	}

	public void setAccountLabelString(String accountLabelString) {
		this._accountLabelString = accountLabelString;
	}
}
