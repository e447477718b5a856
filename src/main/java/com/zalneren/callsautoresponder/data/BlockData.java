/*
 * Holds a blocked-number entry, either a single phone number or the start and end of a range, and
 * works out which kind it is from which fields are filled.
 */
package com.zalneren.callsautoresponder.data;

import android.text.TextUtils;

public class BlockData extends SelectedData {

	public static final int BLOCK_TYPE_SINGLE = 1;
	public static final int BLOCK_TYPE_RANGE = 2;

	private String _phone;
	private String _start_range;
	private String _end_range;

	public String getPhone() {
		return _phone;
	}

	public void setPhone(String phone) {
		this._phone = phone;
	}

	public String getStartRange() {
		return _start_range;
	}

	public void setStartRange(String start_range) {
		this._start_range = start_range;
	}

	public String getEndRange() {
		return _end_range;
	}

	public void setEndRange(String end_range) {
		this._end_range = end_range;
	}

	/**
	 * A non-empty phone wins even when range ends are also set. A range needs both ends non-empty,
	 * with null and "" counted alike by TextUtils.isEmpty; otherwise the result is -1.
	 */
	public int getBlockType() {
		if (!TextUtils.isEmpty(_phone)) {
			return BLOCK_TYPE_SINGLE;
		}

		if (!TextUtils.isEmpty(_start_range) && !TextUtils.isEmpty(_end_range)) {
			return BLOCK_TYPE_RANGE;
		}
		return -1;
	}

	@Override
	public String toString() {
		// Uses the same phone-first choice as getBlockType, but falls back to the range form even
		// when ends are missing, giving "null - null" when nothing is set.
		return (!TextUtils.isEmpty(_phone) ? _phone : _start_range + " - " + _end_range);
	}
}
