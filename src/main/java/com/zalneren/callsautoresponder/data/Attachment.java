/*
 * Turns a stored message string into a list of Attachment records, and maps file extensions to
 * MIME types and back. parseAttachments splits the message on runs of "$$" and classifies each
 * piece by its prefix. It then either writes the piece's text into a file under the attachments
 * folder or copies a named asset into the app directory, and records the resulting path or URI as
 * the url. The static block fills the two lookup tables once through saveMimeTypeAndSuffix, and
 * after that only the two convert methods read them.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.net.Uri;

import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public class Attachment {

	private static final String TAG = "Attachment";
	public static final String MIMETYPE_VIDEO = "video/mp4";
	public static final String MIMETYPE_JPG = "image/jpeg";
	public static final String MIMETYPE_TEXT = "text/plain";

	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_MEDIA = 3;
	public static final int TYPE_TEXT = 4;

	/**
	 * Separates the parts of a stored message; a single '$' is text. Empty parts between adjacent
	 * separators are skipped.
	 */
	public static final String TAG_ATTACHMENT = "$$";

	public static final String TYPE_IMAGE_PREF = "img:";// $$img:IMG_0375.jpg$$audio:audio1.3gp$$tekst wiadomości
	public static final String TYPE_AUDIO_PREF = "audio:";// $$img:IMG_0375.jpg$$audio:audio1.3gp$$tekst wiadomości
	public static final String TYPE_VIDEO_PREF = "video:";// $$img:IMG_0375.jpg$$audio:audio1.3gp$$tekst wiadomości

	/**
	 * Field initializers and static blocks run in source order, so these maps exist before the
	 * static block below fills them. If the block were moved above these declarations, the
	 * initializers would run afterwards and replace the filled maps with empty ones.
	 */
	private static Map<String, String> mimeTypeExtention = new Hashtable<String, String>();
	private static Map<String, String> extentionMimeType = new Hashtable<String, String>();

	static {
		// Later puts overwrite earlier ones. In the extension map, "wmv" ends as audio/x-ms-wmv,
		// "wav" as audio/wav and "au" as audio/3gpp. The reverse map keeps the last suffix for
		// each type, so video/mpeg gives "mpe", image/jpeg gives "jpeg" and video/3gpp gives
		// "3g2".
		saveMimeTypeAndSuffix("mpeg", "video/mpeg");
		saveMimeTypeAndSuffix("mpg", "video/mpeg");
		saveMimeTypeAndSuffix("mpe", "video/mpeg");
		saveMimeTypeAndSuffix("mov", "video/quicktime");
		saveMimeTypeAndSuffix("qt", "");
		saveMimeTypeAndSuffix("wmv", "video/x-wmv");
		saveMimeTypeAndSuffix("flv", "video/x-flv");
		saveMimeTypeAndSuffix("mp4", "video/mp4");
		saveMimeTypeAndSuffix("3gp", "video/3gpp");
		saveMimeTypeAndSuffix("avi", "video/avi");
		saveMimeTypeAndSuffix("mmf", "application/vnd.smaf");
		saveMimeTypeAndSuffix("3ga", "audio/mp4");
		saveMimeTypeAndSuffix("mp3", "audio/x-mpeg");
		saveMimeTypeAndSuffix("m4a", "audio/x-m4a");
		saveMimeTypeAndSuffix("wma", "audio/x-ms-wma");
		saveMimeTypeAndSuffix("wmv", "audio/x-ms-wmv");
		saveMimeTypeAndSuffix("wav", "audio/x-wav");
		saveMimeTypeAndSuffix("wav", "audio/wav");
		saveMimeTypeAndSuffix("au", "audio/basic");
		saveMimeTypeAndSuffix("au", "audio/3gpp");
		saveMimeTypeAndSuffix("amr", "audio/amr");
		saveMimeTypeAndSuffix("awb", "audio/amr-wb");
		saveMimeTypeAndSuffix("aac", "audio/aac");
		saveMimeTypeAndSuffix("mid", "audio/x-midi");
		saveMimeTypeAndSuffix("gif", "image/gif");
		saveMimeTypeAndSuffix("png", "image/png");
		saveMimeTypeAndSuffix("bmp", "image/bmp");
		saveMimeTypeAndSuffix("jpg", "image/jpeg");
		saveMimeTypeAndSuffix("jpe", "image/jpeg");
		saveMimeTypeAndSuffix("jpeg", "image/jpeg");
		saveMimeTypeAndSuffix("3g2", "video/3gpp");
		saveMimeTypeAndSuffix("txt", "text/plain");
	}

	/**
	 * Splits message on "$$" into tokens, one attachment per token. Typed tokens name an asset
	 * copied into the app folder; untyped tokens become text files. Any token whose file cannot be
	 * created or copied is dropped, so the list may be shorter than the token count, or empty.
	 */
	public static ArrayList<Attachment> parseAttachments(Context context, long msgId, String message) {
		if (Log.IS_LOG)
			Log.i(TAG, "parseAttachments msgId " + msgId + " message " + message);
		ArrayList<Attachment> attList = new ArrayList<Attachment>();
		// Counts untyped tokens only, so their text files get the numbers 0, 1, 2 within this
		// msgId; the count advances even when the file write for that token then fails.
		int attCount = 0;
		// One or more "$$" in a row form a single delimiter, and Scanner skips a leading one, so
		// "$$img:a.jpg$$$$hi" yields the tokens "img:a.jpg" and "hi". With an odd run such as
		// "$$$hi", the leftover "$" stays in the token "$hi".
		Scanner strTok = new Scanner(message).useDelimiter("(" + Pattern.quote(TAG_ATTACHMENT) + ")+");

		while (strTok.hasNext()) {
			String next = strTok.next();
			String attFileName = null;
			if (Log.IS_LOG)
				Log.i(TAG, "next parse attachment token : " + next);
			Attachment att = new Attachment();
			// Prefixes are tested in the order image, audio, video; audio tokens get TYPE_MEDIA,
			// and whatever follows the prefix is taken as the asset file name.
			if (next.startsWith(TYPE_IMAGE_PREF)) {
				att.setType(TYPE_IMAGE);
				attFileName = extractFileName(next, Attachment.TYPE_IMAGE_PREF);
			} else if (next.startsWith(TYPE_AUDIO_PREF)) {
				att.setType(TYPE_MEDIA);
				attFileName = extractFileName(next, Attachment.TYPE_AUDIO_PREF);
			} else if (next.startsWith(TYPE_VIDEO_PREF)) {
				att.setType(TYPE_VIDEO);
				attFileName = extractFileName(next, Attachment.TYPE_VIDEO_PREF);
			} else {
				// a token without a type prefix is treated as a text attachment
				att.setType(TYPE_TEXT);
				attFileName = FileUtils.createTextAttachmentFileName(msgId, attCount++);
			}
			att.setFileName(attFileName);

			if (att.getType() == TYPE_TEXT) {// the text itself is written to a file in the attachments folder
				// For text attachments the url holds the full file path that createFile returns,
				// while the asset branch below stores a URI string.
				String attFullFileName = FileUtils.createFile(FileUtils.getApplicationFolder(
						"attachments", -1), attFileName, next);
				if (attFullFileName == null) {
					continue;
				}
				att.setUrl(attFullFileName);
			} else {
				// Only typed tokens reach this branch; the asset is looked up by the bare file
				// name left after the prefix was stripped.
				Uri attUri = FileUtils.copyFileFromAssetsToAppDir(context, attFileName);
				if (attUri == null) {
					continue;
				}
				att.setUrl(attUri.toString());
			}

			attList.add(att);
		}
		return attList;
	}

	private static String extractFileName(String message, String typePrev) {
		// Callers have already checked startsWith, so pos is 0 and "img:IMG_0375.jpg" becomes
		// "IMG_0375.jpg"; if the prefix were absent, the string would come back unchanged.
		int pos = message.indexOf(typePrev);
		if (pos >= 0) {
			message = message.substring(pos + typePrev.length());
		}
		return message;
	}

	/**
	 * Stores the pair both ways, so a later call with the same suffix or MIME type replaces only
	 * the entry keyed by it. For example, the second "wmv" call rewrites wmv's type but leaves
	 * video/x-wmv still mapped to "wmv".
	 */
	private static void saveMimeTypeAndSuffix(String sufix, String mimeType) {
		if (mimeTypeExtention == null) {
			mimeTypeExtention = new Hashtable<String, String>();
		}
		if (extentionMimeType == null) {
			extentionMimeType = new Hashtable<String, String>();
		}
		mimeTypeExtention.put(mimeType, sufix);
		extentionMimeType.put(sufix, mimeType);
	}

	/**
	 * Lowercases the input to match the lowercase keys, so "JPG" gives image/jpeg; an unknown
	 * extension gives null, and a null argument throws NullPointerException.
	 */
	public static String convertExtentionToMimeType(String extention) {
		return Attachment.extentionMimeType.get(extention.toLowerCase());
	}

	/**
	 * Does the same lookup in the reverse map, so "IMAGE/JPEG" gives "jpeg", the last suffix
	 * stored for that type.
	 */
	public static String convertMimeTypeToExtention(String mimeType) {
		return Attachment.mimeTypeExtention.get(mimeType.toLowerCase());
	}

	/**
	 * Stays 0 after the no-argument constructor until setId runs; parseAttachments never sets it.
	 */
	private int _id;
	private String _url;
	/**
	 * Holds one of the TYPE_ constants above; audio tokens are stored as TYPE_MEDIA.
	 */
	private int _type;
	private String _file_name;

	public Attachment() {
	}

	public Attachment(int id, String url, String file_name, int type) {
		this._id = id;
		this._type = type;
		this._file_name = file_name;
		this._url = url;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		this._type = type;
	}

	@Override
	public String toString() {
		// Leaves out the file name, so two attachments that differ only by file name print the
		// same.
		return "Attachment id:" + _id + " type:" + _type + " url:" + _url;
	}

	public String getFileName() {
		return _file_name;
	}

	public void setFileName(String _file_name) {
		this._file_name = _file_name;
	}

}
