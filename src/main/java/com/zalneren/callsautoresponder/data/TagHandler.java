/*
 * Replaces the two inline tags in a reply with data for the contact found by phone number, and
 * supplies the tag text to insert into a message. insertTags uses ContactsHandler for the lookup;
 * when no data comes back, every tag is removed instead. Tag descriptions come from a string-array
 * resource that is read once and then cached.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponderlib.R;

import java.util.regex.Matcher;

public class TagHandler {

	private static String[] showTags = null;
	/**
	 * data[0] replaces INLINE_TAGS[0] and data[1] replaces INLINE_TAGS[1]; getInsertText uses the
	 * same indexes.
	 */
	private static final String[] INLINE_TAGS = new String[] { "%fn%", "%ln%" };

	/**
	 * Neither tag contains a regex metacharacter, so both can be joined with | and used as
	 * patterns without escaping.
	 */
	private static final String ALL_TAGS_REGEX = INLINE_TAGS[0] + "|" + INLINE_TAGS[1];

	public static final String[] getTagsDesc(Context context) {
		if (showTags == null) {
			showTags = context.getResources().getStringArray(R.array.tags);
		}
		return showTags;
	}

	public static String getInsertText(int which) {
		// An index out of range, such as -1 or 2, yields "", so nothing is inserted.
		return (which >= 0 && which < INLINE_TAGS.length) ? INLINE_TAGS[which] : "";
	}

	public static String insertTags(Context context, String mgs, String phoneNumber) {

		if (UiConst.getHasTags(context)) {

			ContactsHandler contactHandler = ContactsHandler.getInstance(context);
			String[] data = contactHandler.getContactDataByPhoneNumber(context, phoneNumber);

			if (data != null) {
				mgs = replace(mgs, INLINE_TAGS[0], data[0]);
				mgs = replace(mgs, INLINE_TAGS[1], data[1]);
			} else {
				mgs = mgs.replaceAll(ALL_TAGS_REGEX, "");
			}
		}
		return mgs;
	}

	/**
	 * A null or empty value removes the tag from the message.
	 */
	private static String replace(String mgs, String tag, String value) {
		// contact names are inserted literally, even if they contain '$' or '\'
		return mgs.replaceAll(tag, TextUtils.isEmpty(value) ? "" : Matcher.quoteReplacement(value));
	}
}
