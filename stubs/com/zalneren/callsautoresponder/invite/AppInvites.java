/*
 * Stand-in for the app invitation service (invitations sent and received through the store),
 * which can't be had here: an invitation is a plain share of a text, no sent invitation is
 * reported, and no invitation is ever received.
 */
package com.zalneren.callsautoresponder.invite;

import android.content.Context;
import android.content.Intent;

public class AppInvites {

	private static String[] sSentIds = new String[0];
	private static String sReceivedId = null;

	/**
	 * For tests only: ids reported as sent by the next invitation.
	 */
	public static void setSentInvitationIds(String[] ids) {
		sSentIds = ids;
	}

	/**
	 * For tests only: an invitation received by this install, reported once.
	 */
	public static void setReceivedInvitationId(String id) {
		sReceivedId = id;
	}

	public static Intent buildInvitationIntent(String title, String message) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, message);
		return Intent.createChooser(send, title);
	}

	public static String[] getInvitationIds(int resultCode, Intent data) {
		return sSentIds;
	}

	/**
	 * The invitation this install was opened from, or null. It is reported only once.
	 */
	public static String getInvitationId(Context context) {
		String id = sReceivedId;
		sReceivedId = null;
		return id;
	}
}
