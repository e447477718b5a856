/*
 * Wraps the Android contacts provider for group work: it lists contact groups with per-account
 * labels, reads group members, resolves contacts by phone number or lookup key, adds and removes
 * memberships, creates and deletes contacts, and moves a group to or from CSV. One instance, from
 * getInstance, holds the Context and a lazily built map from account type to display label that
 * both group listings use. Import runs importContactsFromFileToGroup → importNextLine →
 * createOrAdToGroupContact, which either batch-inserts a new contact through createContactInDB or
 * reuses an existing contact's raw ids, and both paths finish in addRawContactToGroup. Export runs
 * exportGroupContacts → getContactsDitailsOfCroup → extractContactDitailsData, which makes extra
 * phone and name queries for each member. Most methods close their cursors and turn failures into
 * null, -1 or false. getContactInfo and getContactListByGroupId instead return open cursors that
 * the caller must close.
 */
package com.zalneren.callsautoresponder.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.AccountData;
import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.ProcessListener;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.utils.CSVReader;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsHandler {

	/**
	 * Created on the first getInstance call under the class lock, and never reset in this class.
	 */
	private static ContactsHandler _instance = null;
	private Context _context = null;

	private static final String TAG = "ContactsHandler";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * Outcome codes for one imported CSV line. importContactsFromFileToGroup counts the OK lines
	 * and puts the line numbers of the other three codes into separate lists.
	 */
	public static final int IMPORT_RESULT_CODE_OK = 10;
	public static final int IMPORT_RESULT_CODE_MISSING_DATA = 11;
	public static final int IMPORT_RESULT_CODE_DUPLICATE_CONTACT = 12;
	public static final int IMPORT_RESULT_CODE_GENERAL_ERROR = 13;

	/**
	 * Passed to ProcessListener.onError when opening or reading the import file throws, which ends
	 * the import early.
	 */
	public static final int ERROR_CODE_FILE_IMPORT_EXCEPTION = 1;

	/**
	 * Selects one contact's photo rows in the Data table by lookup key. openContactPhotoByContact
	 * binds the refreshed key as the only argument.
	 */
	private static final String CONTACT_PHOTO_WHERE_BY_LOOKUP_CLAUSE = "lookup = ? and mimetype = 'vnd.android.cursor.item/photo'";

	private static final String WHERE_CONTACT_ID = Data.CONTACT_ID + "=?";
	private static final String[] PROJECTION_CONTACT_ID = new String[] { Contacts._ID };
	/**
	 * Contacts._ID and RawContacts._ID are both the "_id" column, so this projection reads raw
	 * contact ids when it is queried against RawContacts.CONTENT_URI.
	 */
	private static final String[] PROJECTION_RAWCONTACT_ID = new String[] { Contacts._ID };
	private static final String[] PROJECTION_LOOKUP_KEY = new String[] {
		ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
	};
	private static final String[] PROJECTION_DISPLAY_NAME = new String[] {
		ContactsContract.Data.DISPLAY_NAME
	};
	/**
	 * The column order here sets INDEX_CONTACT_MIMETYPE, INDEX_CONTACT_FIRST_NAME and
	 * INDEX_CONTACT_LAST_NAME to 0, 1 and 2. Reordering it means changing those constants as well.
	 */
	private static final String[] PROJECTION_CONTACT_DATA = new String[] {
	    StructuredName.MIMETYPE, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME
	};
	/**
	 * The column order sets the INDEX_GROUP_* positions. SUMMARY_COUNT is filled only when the
	 * query goes through Groups.CONTENT_SUMMARY_URI, which is why both group listings use that
	 * URI.
	 */
	private static final String[] PROJECTION_GROUP = new String[] {
		Groups._ID,
		Groups.TITLE,
		Groups.SUMMARY_COUNT,
		Groups.ACCOUNT_NAME,
		Groups.ACCOUNT_TYPE
	};

	/**
	 * Matches the membership rows of one group, with the group row id as the only bound argument.
	 * hasRawContactInTheGroup appends a raw contact condition with a second argument.
	 */
	private static final String WHERE_GROUP_ID = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?";
	private static final String WHERE_GROUP_NAME = ContactsContract.Groups.TITLE + "=?";
	/**
	 * Ends with an open "IN (". The caller appends the comma-joined contact ids and the closing
	 * parenthesis, and binds the group id as the only argument.
	 */
	private static final String WHERE_GROUP_ID_AND_CONTACT_ID_IN =
			Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " +
					ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=? AND " + Data.CONTACT_ID + " IN (";

	/**
	 * Same open form as above but without a group condition. It therefore matches the listed
	 * contacts' membership rows in every group, and deleting through it removes them from all
	 * groups at once.
	 */
	private static final String WHERE_CONTACT_ID_IN =
			Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " +
					Data.CONTACT_ID + " IN (";
	
	private static final int INDEX_CONTACT_ID = 0;
    private static final int INDEX_CONTACT_MIMETYPE = 0;
	private static final int INDEX_CONTACT_FIRST_NAME = 1;
    private static final int INDEX_CONTACT_LAST_NAME = 2;

	
	/**
	 * Positions of the columns in PROJECTION_GROUP, read by getContactsGroupList and
	 * getAllGroupsIds.
	 */
	private static final int INDEX_GROUP_ID = 0;
	private static final int INDEX_GROUP_TITLE = 1;
	private static final int INDEX_GROUP_SUMMURY_COUNT = 2;
	private static final int INDEX_GROUP_ACCOUNT_NAME = 3;
	private static final int INDEX_GROUP_ACCOUNT_TYPE = 4;

	/**
	 * Binds the contact id first and the account name second. The account type is fixed to Google
	 * in the string itself, so raw contacts of other account types never match.
	 */
	private static final String WHERE_RAW_CONTACTS_ACCOUNT = RawContacts.CONTACT_ID + "=? AND " +
			RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "='" + GOOGLE_ACCOUNT_TYPE + "'";

	/**
	 * Leaves groups flagged as deleted out of both group listings.
	 */
	private static final String WHERE_NOT_DELETED = Groups.DELETED + "=0";
	/**
	 * getContactsGroupList depends on this ordering to put an account label only on the first
	 * group of each account.
	 */
	private static final String ORDER_BY_ACCOUNT_NAME = Groups.ACCOUNT_NAME + " asc";

	/**
	 * Maps an authenticator type to its label as read from the authenticator's package. It is null
	 * until initTypeToAuthDescription fills it once, and the same map serves every later call. A
	 * value is null when that label could not be read.
	 */
	private Map<String, String> mTypeToAuthDescription = null;

	private ContactsHandler(Context _context) {
		this._context = _context;
	}

	/**
	 * Only the Context from the first call is kept, and Contexts passed in later calls are
	 * ignored. Synchronization keeps two threads calling at the same moment from building two
	 * instances.
	 */
	public static synchronized ContactsHandler getInstance(Context context) {
		if (_instance == null) {
			_instance = new ContactsHandler(context);
		}
		return _instance;
	}

	/**
	 * Matches the title exactly across groups of every account. A query exception is logged and
	 * reported as false, the same answer as no match.
	 */
	public boolean hasGroupWithName(String groupName) {
		Log.i(TAG, "hasGroupWithName groupName=" + groupName);
		if (TextUtils.isEmpty(groupName)) {
			return false;
		}
		Cursor cursor = null;
		try {
			ContentResolver cr = _context.getContentResolver();
			cursor = cr.query(Groups.CONTENT_URI, new String[] { ContactsContract.Groups.TITLE }, WHERE_GROUP_NAME, new String[] { groupName }, null );
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "hasGroupWithName exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}	
	
	/**
	 * Inserts a visible group owned by the given account, with the name as both title and notes.
	 * It does not check for an existing title; hasGroupWithName does that. Returns true when the
	 * provider gives back a row URI. Exceptions from insert are not caught here and reach the
	 * caller.
	 */
	public boolean addNewContactGroup(String groupName, String accountType, String accountName) {
		Log.i(TAG, "addNewContactGroup groupName=" + groupName);
		if (TextUtils.isEmpty(groupName)) {
			return false;
		}
		Uri uri = null;
		ContentResolver cr = _context.getContentResolver();
		ContentValues groupValues = new ContentValues();
		groupValues.put (Groups.TITLE, groupName);
		groupValues.put (Groups.GROUP_VISIBLE, 1);
		groupValues.put (Groups.NOTES, groupName);
		groupValues.put (Groups.ACCOUNT_NAME, accountName);
		groupValues.put (Groups.ACCOUNT_TYPE, accountType);
		uri = cr.insert (Groups.CONTENT_URI, groupValues);
		Log.i(TAG, "addNewContactGroup create group uri=" + (uri == null ? "null" : uri.toString()));
		
		return uri != null;
	}

	/**
	 * Deletes every group whose id is listed, in a single statement, with the ids written into the
	 * SQL by DbHandler.getInArgs. A failure is only logged, so the caller gets no signal.
	 */
	public void deleteGroup(ArrayList<Long> ids) {
		ContentResolver cr = _context.getContentResolver();

		String whereStr = Groups._ID + " IN (" + DbHandler.getInArgs(ids) + ")";
		try {
			int count = cr.delete(Groups.CONTENT_URI, whereStr, null);
			if (Log.IS_LOG) Log.i(TAG, "deleteGroup count=" + count);
		} catch (Exception e) {
			Log.e(TAG, "hasGroupWithName exception=" + e.getMessage(), e);
		}
	}
    

	/**
	 * Reads the contact behind a picked URI and returns {lookup key, display name, has-phone
	 * flag}. Phone verification is off here, so the third element is the raw HAS_PHONE_NUMBER
	 * string. Returns null for a null URI, an empty cursor or an exception.
	 */
	public String[] getContactLookup(Uri contactUri) {
		if (Log.IS_LOG) Log.i(TAG, "getContactLookup contactUri=" + contactUri);
		Cursor c = null;
		try {
			if (contactUri == null) {
				if (Log.IS_LOG) Log.i(TAG, "getContactLookup Uri is NULL.");
				return null;
			}

			c = _context.getContentResolver().query(contactUri, null, null, null, null);
			if (c == null || !c.moveToFirst()) {
				if (Log.IS_LOG) Log.i(TAG, "getContactLookup Cursor is NULL or empty.");
				return null;
			}

			int lookupInd = c.getColumnIndex (Contacts.LOOKUP_KEY);
			int displNameInd = c.getColumnIndex (Contacts.DISPLAY_NAME);
			int hasPhoneInd = c.getColumnIndex(Contacts.HAS_PHONE_NUMBER);

			return extractContactData (c, lookupInd, displNameInd, hasPhoneInd, false);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getContactLookup Exception: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Reads the current cursor row into {lookup, displayName, hasPhone}. The caller resolves the
	 * column indexes once for the whole cursor. Any exception gives null, and getContactsOfCroup
	 * adds that null to its list unchanged.
	 */
	private String[] extractContactData(Cursor c, int lookupInd, int displNameInd, int hasPhoneNumberInd, boolean extractPhoneNumber) {
	    try {
    		String lookup = c.getString(lookupInd);
    		String displName = c.getString(displNameInd);
    		String hasPhoneNumber = null;
    		
    		// The flag is read only when its column index is above zero. A column that is absent
    		// has index -1 and leaves the flag null.
    		if (hasPhoneNumberInd > 0) {
    		    hasPhoneNumber = c.getString(hasPhoneNumberInd);
    		}
    		
            // With verification on, a null or "1" flag is replaced by the outcome of a real phone
            // lookup. For example, "1" with no phone rows becomes null, "1" with a number becomes
            // "true", and "0" is returned as "0".
            if (extractPhoneNumber && (hasPhoneNumber == null || hasPhoneNumber.equals("1"))) {
                // confirm by looking up an actual phone number
                if (getContactPhoneNumberByLookup (lookup) != null) {
                    hasPhoneNumber = "true";
                } else {
                    hasPhoneNumber = null;
                }
            }
    		
    		if (Log.IS_LOG) Log.i(TAG, "extractContactData lookup=" + lookup + " displName=" + displName + " hasPhoneNumber="+hasPhoneNumber);
    
    		return new String[] { lookup, displName, hasPhoneNumber };
	    } catch (Exception e) {
	        if (Log.IS_LOG) Log.i(TAG, "extractContactData lookupInd=" + lookupInd + " displNameInd=" + displNameInd + " hasPhoneNumberInd=" + hasPhoneNumberInd + " Exception : " + e.getMessage());
	    }
		return null;
	}
	
	/**
	 * Expects a row from the projection in getContactsDitailsOfCroup: column 0 is the lookup key
	 * and column 1 the contact id. It makes two more queries per row. The result is {first, last,
	 * phone}, where the phone may be null and the names are empty strings when the contact has no
	 * structured name row.
	 */
	private String[] extractContactDitailsData(Cursor c) {
        try {
            String lookup = c.getString(0);
            String phoneNumber = getContactPhoneNumberByLookup (lookup);
            
            long contactId = c.getLong(1);
            String[] names = getFirstLastName(contactId);
            if (Log.IS_LOG) Log.i(TAG, "extractContactDitailsData lookup=" + lookup + " firstName=" + names[0] + " lastName=" + names[1] + " phoneNumber="+phoneNumber);
            return new String[] { names[0], names[1], phoneNumber };
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "extractContactData exception=" + e.getMessage(), e);
        }
        return null;
    }

	/**
	 * Returns the _ID of the first row behind the URI. Returns -1 for a null URI, no rows or an
	 * exception, the same sentinel getContactIdByLookup uses.
	 */
	public long getContactIdByUri(Uri uri) {
		if (uri == null) return -1;
		ContentResolver resolver = _context.getContentResolver();
		long result = -1;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, PROJECTION_CONTACT_ID, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getLong(0);
				if (Log.IS_LOG) Log.i(TAG, "getContactIdByUri contactId=" + result);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.i(TAG, "getContactIdByLookup Exception : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Resolves a lookup key to a contact id through Contacts.CONTENT_LOOKUP_URI. Returns -1 for an
	 * empty key, no match or a failure. Callers such as getRawContactId and
	 * getContactPhoneNumberByLookup treat a negative id as "not found".
	 */
	public long getContactIdByLookup(String lookup) {
		if (TextUtils.isEmpty(lookup)) return -1;
		ContentResolver resolver = _context.getContentResolver();
		long result = -1;
		Cursor cursor = null;
		try {
			Uri uri = getContactLookupUri(lookup);
			if (uri == null) return -1;
			cursor = resolver.query(uri, PROJECTION_CONTACT_ID, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.i(TAG, "getContactIdByLookup Exception : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}


	public String getContactPhoneNumberByLookup(String lookup) {
		if (Log.IS_LOG) Log.i(TAG, "getContactPhoneNumberByLookup " + lookup);
		String result = null;

		if (TextUtils.isEmpty(lookup)) {
			return result;
		}

		// Runs in two steps: the lookup key becomes a contact id, then every Phone row of that
		// contact is scanned.
		long contactId = getContactIdByLookup(lookup);
		if (contactId < 0) return result;

		ContentResolver resolver = _context.getContentResolver();
		Cursor cursor = null;


		String[] projection = null;
		String selection = WHERE_CONTACT_ID;
		String[] selectionArgs = new String[] { String.valueOf(contactId)};
		String sortOrder = null;

		try {
			cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			if (cursor == null) return result;
			while (cursor.moveToNext()) {
				int phoneNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int phoneTypeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
				String phone = cursor.getString(phoneNumberIndex);
				int type = cursor.getInt(phoneTypeIndex);
				
				if (Log.IS_LOG) Log.i(TAG, "next phone : " + phone + " type " + type);
				// prefers mobile numbers
				if (result == null || type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
					result = phone;
				}
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getContactPhoneNumberByLookup Exception : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Returns the display name of the first contact that PhoneLookup matches for the number.
	 * Returns null when nothing matches or the query fails.
	 */
	public String getContactDisplayNameByPhoneNumber(String phone) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = _context.getContentResolver();
			Uri uri = getContactUriByPhoneNumber(phone);

			if (uri == null) {
				if (Log.IS_LOG) Log.i(TAG, "getContactDisplayNameByPhoneNumber phone number uri is NULL.");
				return null;
			}

			cursor = resolver.query(uri, PROJECTION_DISPLAY_NAME, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String displayName = cursor.getString(0);
				if (Log.IS_LOG) Log.i(TAG, "getContactDisplayNameByPhoneNumber greturn displayName=" + displayName + " by phone="+phone);
				return displayName;
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.i(TAG, "getContactDisplayNameByPhoneNumber phone " + phone + " Exception : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Queries through ctx rather than the stored Context. A number that resolves to no contact
	 * gives an id of at most 0 and a null result. Otherwise it returns {given, family} from the
	 * first structured name row. The contact id comes from the provider as a long and is written
	 * into the clause directly.
	 */
	public String[] getContactDataByPhoneNumber (Context ctx, String from) {
	    if (Log.IS_LOG) Log.i(TAG, "getContactDataByPhoneNumber phone=" + from);
	    String mContactLookup = getLookupByPhoneNumber(from);
	    long contactId = getContactIdByLookup(mContactLookup);
	    if (contactId <= 0) return null;
	    
	    Cursor cur = null;
	    try {
	        String mWhere = StructuredName.MIMETYPE+" = '"+StructuredName.CONTENT_ITEM_TYPE + "' AND " + StructuredName.CONTACT_ID + " = " + contactId;
	        cur = ctx.getContentResolver().query(Data.CONTENT_URI, PROJECTION_CONTACT_DATA, mWhere, null, null);
            if (cur != null && cur.moveToNext()) {
                String mimeType = cur.getString(INDEX_CONTACT_MIMETYPE);                
                String firstName = cur.getString(INDEX_CONTACT_FIRST_NAME);  
                String lastName = cur.getString(INDEX_CONTACT_LAST_NAME);
                if (Log.IS_LOG) Log.i(TAG, "getContactDataByMimeType mimeType=" + mimeType + " firstName=" + firstName + " lastName=" + lastName);
                return new String[] {firstName, lastName};
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getContactDataByMimeType Exception: "+ e.getMessage(), e);
        } finally {
            if (cur != null) cur.close();
        }
        return null;
	}

	 
	/**
	 * Check if the number is contained in the contactId
	 * @param contactId {@link Contacts#CONTENT_URI}. 
	 * @param phone
	 * @return true if number belongs to contactId and false otherwise.
	 */
	public boolean isContactHasNumber(long contactId, String phone) {
		// Several contacts can share one number, so every _ID that PhoneLookup returns is
		// compared, not only the first. A contactId of 0 or below is rejected before any query.
		if (Log.IS_LOG) Log.i(TAG, "isContactHasNumber contactId=" + contactId + " phone=" + phone);
        if (contactId <= 0) return false;
		ContentResolver resolver = _context.getContentResolver();
		Cursor cursor = null;
		try {
			Uri uri = getContactUriByPhoneNumber(phone);
			if (Log.IS_LOG) Log.i(TAG, "isContactHasNumber uri=" + uri);
			if (uri == null) {
				if (Log.IS_LOG) Log.i(TAG, "isContactHasNumber phone number uri is NULL.");
				return false;
			}

			cursor = resolver.query(uri, PROJECTION_CONTACT_ID, null, null, null);
			if (Log.IS_LOG) Log.i(TAG, "isContactHasNumber cursor=" + cursor);
			while (cursor != null && cursor.moveToNext()) {
				int next_id = cursor.getInt(0);
				if (Log.IS_LOG) Log.i(TAG, "isContactHasNumber next_id : " + next_id);
				if (next_id == contactId) return true;
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.i(TAG, "isContactHasNumber for phone " + phone + " Exception : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Calls the String overload below. The result is true when some contact matching the number
	 * has a non-empty lookup key.
	 */
	public boolean isContactExist(String phone) {
		return !TextUtils.isEmpty(getContactLookup(phone));
	}

	/**
	 * Returns the lookup key of the first contact that PhoneLookup matches. Returns null for an
	 * empty number, no match or an exception. createOrAdToGroupContact treats null as "create a
	 * new contact".
	 */
	public String getContactLookup(String phone) {
		if (Log.IS_LOG) Log.i(TAG, "getContactLookup phone=" + phone);
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		ContentResolver resolver = _context.getContentResolver();
		Cursor cursor = null;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
		};
		try {
			Uri uri = getContactUriByPhoneNumber(phone);
			if (uri == null) {
				return null;
			}

            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(0);
                String lookupKey = cursor.getString(1);
                // The id resolved here appears only in the log line that follows. The method
                // returns the lookup key itself.
                long contactId = getContactIdByLookup(lookupKey);
                    
                if (Log.IS_LOG) Log.i(TAG, "isContactExist phone=" + phone + " displayName=" + displayName + " lookupKey=" + lookupKey + " contactId=" + contactId);
                return lookupKey;
            }
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "isContactExist for phone " + phone + " Exception : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (Log.IS_LOG) Log.i(TAG, "hasRawContactInAccount FALSE");
		return null;
	}

	/**
	 * The given value is compared with RawContacts.CONTACT_ID, and the account name is bound as
	 * the second argument. Returns true when at least one matching raw contact belongs to that
	 * Google account. Exceptions count as false.
	 */
	private boolean hasRawContactInAccount (String accountName, long rawContactId) {
	    Cursor cursor = null;
	    try {
	        String[] selectionArgs = new String[] { String.valueOf(rawContactId), accountName };
	        cursor = _context.getContentResolver().query(RawContacts.CONTENT_URI, PROJECTION_RAWCONTACT_ID, WHERE_RAW_CONTACTS_ACCOUNT, selectionArgs, null);
	        if (cursor == null) {
	            return false;
            }
	        if (cursor.moveToNext()) {
	            return true;
            }
	    } catch (Exception e) {
	        if (Log.IS_LOG) Log.e(TAG, "hasRawContactInAccount exception:" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	    return false;
	}
	
	/**
	 * Returns null for an empty key or a contact with no photo data. Returns null as well when
	 * BitmapFactory cannot decode the bytes. Exceptions from the photo query are not caught and
	 * pass to the caller.
	 */
	public Bitmap getContactPhoto (String contactLookup) {
		Bitmap result = null;

		if (!TextUtils.isEmpty(contactLookup)) {
			InputStream photoStream = openContactPhotoByContact (contactLookup);
			if (photoStream != null) {
				result = BitmapFactory.decodeStream(photoStream);
			}
		}

		return result;
	}

	public InputStream openContactPhotoByContact (String contactLookup) {
		InputStream result = null;

		ContentResolver resolver = _context.getContentResolver();
		Cursor c = null;
		try {
            // The stored key is first turned into the contact's current lookup key, so the photo
            // rows are matched with the key the provider holds now.
            String newLookup = refreshLookup (contactLookup);
            String where = CONTACT_PHOTO_WHERE_BY_LOOKUP_CLAUSE;
            String[] selectionArgs = new String[] { String.valueOf(newLookup) };

			c = resolver.query(Data.CONTENT_URI, null, where, selectionArgs, null);
			if (c != null && c.moveToFirst()) {
				byte[] blob;
	            int displayPhotoIndex;
				// Walks the photo rows until one has a non-null PHOTO blob. If none does, the loop
				// ends at the last row with blob null, and the method returns null.
				do {
	                displayPhotoIndex = c.getColumnIndex (ContactsContract.CommonDataKinds.Photo.PHOTO);
					blob = c.getBlob(displayPhotoIndex);
				} while (c.moveToNext() && blob == null);
				if (blob != null) {
					result = new ByteArrayInputStream(blob);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}
	
	/**
	 * Returns the LOOKUP_KEY that the provider currently reports for the contact. When the key is
	 * empty or no contact is found, the input key is returned unchanged.
	 */
	public String refreshLookup (String contactLookup) {
	    Cursor cursor = null;
	    try {
    	    cursor = getContactInfo (contactLookup);
    	    if (cursor != null && cursor.moveToFirst()) {
                int lookupInd = cursor.getColumnIndex (Contacts.LOOKUP_KEY);
                contactLookup = cursor.getString(lookupInd);
            }
	    } finally {
    	    if (cursor != null) cursor.close();
	    }
	    return contactLookup;
	}

	/**
	 * Builds the same PhoneLookup filter URI as getContactUriByPhoneNumber. Uri.encode keeps
	 * characters such as '+' and '#' from breaking the path segment. Returns the first match's
	 * lookup key, or null.
	 */
	public String getLookupByPhoneNumber(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		ContentResolver resolver = _context.getContentResolver();
		Cursor cursor = null;
		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

		try {
			cursor = resolver.query(uri, PROJECTION_LOOKUP_KEY, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String lookupKey = cursor.getString(0);
				if (Log.IS_LOG) Log.i(TAG, "getLookupByPhoneNumber find lookup "+lookupKey);
				return lookupKey;
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getLookupByPhoneNumber error : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Returns an open cursor over every column of the contact, and the caller must close it, as
	 * refreshLookup does. Returns null for an empty key or a query that throws.
	 */
	public Cursor getContactInfo(String contactLookup) {		
	    Cursor result = null;
		if (!TextUtils.isEmpty(contactLookup)) {
			Uri uri = getContactLookupUri(contactLookup);
			try {
				result = _context.getContentResolver().query(uri, null, null, null, null );
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "getContactInfo error : ", e);
			}
		}

		return result;
	}

	/**
	 * Returns the display name of the contact resolved from the lookup key. Returns null for an
	 * empty key, no match or a failure.
	 */
	public String getContactDisplayNameByLookup(String lookup) {
		if (TextUtils.isEmpty(lookup)) {
			return null;
		}
		Cursor cursor = null;
		Uri uri = getContactLookupUri(lookup);
		try {
			cursor = _context.getContentResolver().query(uri, PROJECTION_DISPLAY_NAME, null, null, null );
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getContactInfo error : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}


    /**
     * The URI carries only the key, with no contact id, so the provider resolves the key on every
     * query.
     */
    private static Uri getContactLookupUri(String contactLookupKey) {
        return Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
    }

    
    /**
     * Contacts.lookupContact turns the key into the contact's content URI, or returns null when
     * the key matches no contact.
     */
    public static Uri getContactUriByLookup(Context context, String contactLookupKey) {
        return Contacts.lookupContact(context.getContentResolver(), getContactLookupUri(contactLookupKey));
    }
    
	private static Uri getContactUriByPhoneNumber(String phoneNum) {
		return Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
	}

	/**
	 * Get contact list. Calling method must close Cursor
	 * @param context
	 * @param groupId
	 * @return Cursor
	 */
	public Cursor getContactListByGroupId(Context context, long groupId) {
		Cursor out = null;
		// A negative group id returns null without a query. Otherwise the id is written into the
		// clause, and members are sorted case-insensitively by display name using locale
		// collation.
		if (groupId >= 0) {
			Uri uri = ContactsContract.Data.CONTENT_URI;
			String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID +
					"=" + groupId + " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
					+ "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			String sortOrder = "Upper(display_name) COLLATE LOCALIZED ASC";

			out = context.getContentResolver().query(uri, null, selection, null, sortOrder);
		}
		return out;
	}

	/**
	 * Calls initTypeToAuthDescription first, which fills the label cache if it is still empty.
	 * Then it returns the type and name of every account that AccountManager reports.
	 */
	public ArrayList<AccountData> getAllAccounts () {
		initTypeToAuthDescription();

		ArrayList<AccountData> result = new ArrayList<AccountData>();
		AccountManager accountMngr = AccountManager.get(_context);
		Account[] accounts = accountMngr.getAccounts();

		for (Account next : accounts) {
			result.add(new AccountData(next.type, next.name));
		}

		return result;
	}


	public boolean exportGroupContacts(long groupId, String groupName, AddContactGroupIntentService.LoadProgressListener progressListener) {
		FileOutputStream fos = null;
		// The file name is the group name, then the date suffix from UiUtils, then ".csv". An
		// existing file with that name is deleted and created again.
		String fileName = groupName + UiUtils.getNowFileExtDate()+ ".csv";
		boolean result;
		try {
			File outDir = FileUtils.getApplicationFolder("export", -1);
			if (Log.IS_LOG) Log.i(TAG, "output directory path="+outDir);
			// When the application export folder cannot be obtained, the file is written to the
			// root of external storage.
			outDir = outDir != null ? outDir : new File("/mnt/sdcard");
			File out = new File(outDir, "/"+fileName);
			if (out.exists()) {
				out.delete();
			}
			out.createNewFile();
			
			fos = new FileOutputStream(out);
			// Collecting the members takes the first half of the progress range. Inner percentages
			// are forwarded halved and only when even: 37 is dropped, 38 becomes 19 and 100
			// becomes 50. A null list from the collector makes size() throw, which sends the
			// export down the failure path.
			ArrayList<String[]> contactList = getContactsDitailsOfCroup (groupId, new ProgressListener() {
                @Override
                public void onProgress(int percent) {
                    if (percent % 2 == 0) {
                        progressListener.onProgress(percent / 2);
                    }
                }
                
                @Override
                public void onFinish(int errorCode, String msg) {
                }
            });
			
			int i = 0;
			int size = contactList.size();
			StringBuilder buf = new StringBuilder();
			
			for (String[] next : contactList) {
				buf.append(getStringValue(next[0])).append(",");
				buf.append(getStringValue(next[1])).append(",");
				buf.append(getStringValue(next[2]));
                // Each record is "first,last,phone" followed by UiConst.NEW_LINE, with every field
                // escaped by getStringValue. getBytes encodes with the platform default charset.
                buf.append(UiConst.NEW_LINE);

				fos.write(buf.toString().getBytes());
				
				i++;
				// Writing takes the second half of the range. With 4 contacts the integer division
				// gives 62, 75, 87, 100. The loop body runs only when size is above 0, so the
				// division never sees zero.
				progressListener.onProgress (50 + i * 50 / size);
				buf.delete(0, buf.length());
			}
			
			// Code 1 reports success and carries the file path. Code 2 with a null path is sent
			// below when any step threw.
			progressListener.onFinish(1, out.getPath().toString());
			result = true;

		} catch (Exception e) {
			Log.e(TAG, "exportGroupContacts() failed. Exception:" + e.getMessage(), e);
			result = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		if (!result) {
			progressListener.onFinish(2, null);
		}
		return result;
	}

	/**
	 * Quotes a field only when it holds a comma, a quote or a newline. For example a,"b becomes
	 * "a,""b". A null field is written as an empty string.
	 */
	private String getStringValue(String s) {
		if (s != null && (s.contains(",") || s.contains("\"") || s.contains("\n"))) {
			// quoted as CSVReader reads it back: a quote inside is doubled
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s == null ? "" :s;
	}

	/**
	 * Numbers the CSV records from 1 and imports each one on its own. Its outcome code files the
	 * line number into one of the lists, and onFinish receives the success count and the three
	 * lists after the last record. An exception calls onError instead, and lines already imported
	 * stay in the provider. The boolean returned is false on every path, so the result comes only
	 * through the listener.
	 */
	public boolean importContactsFromFileToGroup(String accountName, String accountType, long groupId, String fileUri, ProcessListener listener) {
		InputStream fileStream = null;
		InputStreamReader in = null;
		CSVReader reader = null;
		try {
			fileStream = Utils.streamFromUri(_context, fileUri);
			in = new InputStreamReader(fileStream);
			reader = new CSVReader (in);
			String[] nextLine;
			int i = 0;
			int result;
			ArrayList<Integer> dataProblems = new ArrayList<Integer>();
			ArrayList<Integer> duplicates = new ArrayList<Integer>();
			ArrayList<Integer> errorLines = new ArrayList<Integer>();
			int sucessCount = 0;
			while ((nextLine = reader.readNext()) != null) {
				i++;
				if (Log.IS_LOG) Log.i(TAG, "import line " + i);
				result = importNextLine(accountName, accountType, groupId, nextLine);
				switch (result) {
				case IMPORT_RESULT_CODE_OK:
					sucessCount++;
					break;
				case IMPORT_RESULT_CODE_MISSING_DATA:
					dataProblems.add(i);
					break;
				case IMPORT_RESULT_CODE_DUPLICATE_CONTACT:
					duplicates.add(i);
					break;
				case IMPORT_RESULT_CODE_GENERAL_ERROR:
					errorLines.add(i);
					break;
				}
			}
			listener.onFinish(sucessCount, dataProblems, duplicates, errorLines);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "importContactsFromFileToGroup exception:" + e.getMessage(), e);
			listener.onError(ERROR_CODE_FILE_IMPORT_EXCEPTION);
		} finally {
			// Closes the CSV reader, then the character reader, then the stream. Each close
			// failure is ignored so that the remaining closes still run.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {}
			}
		}
		return false;
	}

	private int importNextLine(String accountName, String accountType, long groupId, String[] nextLine) {
		// A CSV line with fewer than three fields is a missing-data line.
		if (nextLine.length < 3) {
			return IMPORT_RESULT_CODE_MISSING_DATA;
		}
		String firstName = nextLine[0];
		String lastName = nextLine[1];
		String phoneNumber = nextLine[2];
		
		if (Log.IS_LOG) Log.i(TAG, "importNextLine firstName=" + firstName + " lastName="+lastName + " phoneNumber="+phoneNumber);
		
		// A line needs a phone number and at least one name. "Ann,,555" passes, ",,555" and
		// "Ann,Lee," count as missing data, and any column after the third is ignored.
		if (TextUtils.isEmpty(phoneNumber) || (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))) {
			return IMPORT_RESULT_CODE_MISSING_DATA;
		}
		
		return createOrAdToGroupContact(accountName, accountType, groupId,  firstName, lastName, phoneNumber);
	}

	/**
	 * Deletes whole contacts through their lookup URIs, in batches of 200: 450 ids go as 200, 200
	 * and 50. The last batch is always sent, and it is empty when the count is a multiple of 200.
	 * Returns true only when every batch was applied.
	 */
	public boolean deleteContacts (ArrayList<Long> ids) {
		if (Log.IS_LOG) Log.i(TAG, "deleteContacts");
		if (ids == null || ids.size() == 0) {
			if (Log.IS_LOG) Log.i(TAG, "deleteContacts empty list. return.");
			return false;
		}

		boolean result = true;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Long id : ids) {
			String lookupKey = getLookupByContactId(id);
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(uri);
			ops.add(op.build());
			op.withYieldAllowed(true);
			if (ops.size() >= 200) {
				result &= applayBatch(ops);
				ops.clear();
			}
		}
		result &= applayBatch(ops);
		
		return result;
	}

	/**
	 * Applies the operations to the contacts authority in one call. Any exception is logged and
	 * reported as false.
	 */
	private boolean applayBatch(ArrayList<ContentProviderOperation> ops) {
		if (Log.IS_LOG) Log.i(TAG, "applayBatch ops size="+ops.size());
		try {
			ContentProviderResult[] results = _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (Log.IS_LOG) Log.i(TAG, "deleteContacts results count="+results.length);
			return true;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "createContactInDB Exception=" + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Queries Contacts by "_id", the column that Data._ID also names, and returns the lookup key.
	 * Returns null when no contact has that id. Query exceptions pass to the caller.
	 */
	private String getLookupByContactId (Long contactId) {
		String selection = ContactsContract.Data._ID + " = ?";
		String[] selectionArgs = new String[] { String.valueOf(contactId) };
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Data.LOOKUP_KEY }, selection, selectionArgs, null);
			if (cursor == null || !cursor.moveToFirst()) return null;
			return cursor.getString(0);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes only membership rows, so the contacts themselves stay. The ids are written into the
	 * SQL with no bound arguments.
	 */
	public boolean deleteContactsFromAllGroups(ArrayList<Long> allIds) {
		if (allIds == null) return false;

		if (Log.IS_LOG) Log.i(TAG, "deleteContactsFromAllGroups ids="+allIds.size());
		String selection = WHERE_CONTACT_ID_IN + DbHandler.getInArgs(allIds) + ")";
		return deleteContactsFromGroups(selection, null);
	}

	/**
	 * A negative group id or a null list returns false without a query. The group id is bound, and
	 * the contact ids are written into the IN list.
	 */
	public boolean deleteContactsFromGroup(long groupId, ArrayList<Long> checkedContactIds) {
		if (groupId < 0 || checkedContactIds == null) return false;

		if (Log.IS_LOG) Log.i(TAG, "deleteContactFromGroup groupId="+groupId+ " ids="+checkedContactIds.size());
		String selection = WHERE_GROUP_ID_AND_CONTACT_ID_IN + DbHandler.getInArgs(checkedContactIds) + ")";
		String[] selectionArgs = new String[] { String.valueOf(groupId) };

		return deleteContactsFromGroups(selection, selectionArgs);
	}

	/**
	 * Returns true once the delete call returns, even when it matched no rows. Returns false only
	 * on an exception.
	 */
	private boolean deleteContactsFromGroups(String selection, String[] selectionArgs) {
		if (Log.IS_LOG) Log.i(TAG, "deleteContactsFromGroups where="+selection + " args="+selectionArgs);
		boolean result = false;
		try {
			int deleteCotadcts = _context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, selection, selectionArgs);
			if (Log.IS_LOG) Log.i(TAG, "The number of rows deleted=" + deleteCotadcts);
			result = true;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "deleteContactFromGroup exception:" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Returns one contact id for each visible membership row of the group, so a contact with
	 * several raw contacts in the group can appear more than once. Returns an empty list when the
	 * group has no members, and null on a null cursor or a failure.
	 */
	public ArrayList<Long> getContactsIds (long groupId) {
		String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID +
				"=" + groupId + " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
				+ "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + "in_visible_group=1";
		String[] projection = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID };
		Cursor cursor = null;
		ArrayList<Long> out = null;
		try {
			cursor = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null, null);
			if (cursor == null) return null;
			out = new ArrayList<Long>();
			while (cursor.moveToNext()) {
				out.add(cursor.getLong(0));
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getContactsIds exception : " + e.getMessage(), e);
			out = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return out;
	}

	/**
	 * A number with no matching contact creates a new contact in the given account; the account
	 * arguments are used only on that path. An existing contact is checked through all of its raw
	 * contacts and reported as a duplicate when any of them is already in the group.
	 */
	private int createOrAdToGroupContact (String accountName, String accountType, long groupId, String firstName, String lastName, String phoneNumber) {
		if (Log.IS_LOG) Log.i(TAG, "createOrAdToGroupContact firstName=" + firstName + " lastName=" + lastName + " phoneNumber=" + phoneNumber);
		String contactLookup = getContactLookup(phoneNumber);
		if (Log.IS_LOG) Log.i(TAG, "createOrAdToGroupContact exist contactLookup=" + contactLookup);
		int result;
		if (contactLookup == null) {
			result = createContactInDB(accountName, accountType, groupId, firstName, lastName, phoneNumber);
		} else {
			long contactId = getContactIdByLookup(contactLookup);
			if (Log.IS_LOG) Log.i(TAG, "addContactToGroup rawContactId="+contactId);
			long[] rawContactIds = getRawContactId(_context.getContentResolver(), contactId);
			// rawContactIds is null when the query fails and empty when no raw contact is found.
			// The duplicate check and addContactToGroup then handle that case, either through an
			// exception that is caught or through the general error result.
			boolean existInGroup = isContactExistInTheGroup(groupId, rawContactIds);
			if (!existInGroup) {
				// Only the first raw contact is added to the group, even though the duplicate
				// check looked at all of them.
				return addContactToGroup(accountName, groupId, rawContactIds);
			} else {
				result = IMPORT_RESULT_CODE_DUPLICATE_CONTACT;
			}
		}
		return result;
	}

	/**
	 * Returns true when any of the given raw contacts has a membership row in the group. The group
	 * id and raw ids are written into the SQL. Exceptions are logged and count as false.
	 */
	private boolean isContactExistInTheGroup(long groupId, long[] rawContactIds) {
		Cursor cursor = null;
		try {
			StringBuilder selection = new StringBuilder();
			selection.append("mimetype").append("='")
			.append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
			.append("' AND ").append(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)
			.append("=").append(groupId)
			.append(" AND ").append(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID).append(" IN (").append(getValuesWithDelimiter(rawContactIds)).append(")");
			if (Log.IS_LOG) Log.i(TAG, "existInTheGroup selection=" + selection);
			cursor = _context.getContentResolver().query(Data.CONTENT_URI, null, selection.toString(), null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "existInTheGroup exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Appends each id followed by a comma, then drops the last character. For example {5, 9} gives
	 * "5,9".
	 */
	private Object getValuesWithDelimiter(long[] rawContactIds) {
		StringBuilder buf =  new StringBuilder();
		for (long next : rawContactIds) {
			buf.append(next).append(",");
		}
		return buf.substring(0, buf.length() - 1);
	}

	/**
	 * Returns OK only when the first raw contact was added to the group. A null or empty array, or
	 * a failed insert, gives the general error code.
	 */
	private int addContactToGroup (String accountName, long groupId, long rawContactIds[]) {
		if (Log.IS_LOG) Log.i(TAG, "addContactToGroup accountName=" + accountName + " groupId=" + groupId + " rawContactIds=" + rawContactIds);

		try {
			if (rawContactIds != null && rawContactIds.length >= 1) {
				return addRawContactToGroup(_context.getContentResolver(), groupId, rawContactIds[0]) ? IMPORT_RESULT_CODE_OK : IMPORT_RESULT_CODE_GENERAL_ERROR;
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "addContactToGroup Exception=" + e.getMessage(), e);
		}

		return IMPORT_RESULT_CODE_GENERAL_ERROR;
	}

	private int createContactInDB(String accountName, String accountType, long groupId, String firstName, String lastName, String mPhone) {
		// The display name joins the two parts with a space, so "Ann" and "Lee" give "Ann Lee".
		String displayName = firstName + " " + lastName;

		int result;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder op =
				ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName);

		ops.add(op.build());
		// Back reference 0 fills RAW_CONTACT_ID from the id that operation 0 produces while the
		// batch runs. That lets the name row and the phone row attach to a raw contact that does
		// not exist yet.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, displayName)
				.withValue(StructuredName.GIVEN_NAME, firstName)
				.withValue(StructuredName.FAMILY_NAME, lastName)
				.build());

		// The number is stored as a mobile number and marked primary, which the mobile preference
		// in getContactPhoneNumberByLookup then picks up.
		op = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, mPhone)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
				.withValue(Data.IS_PRIMARY, 1);

		// Marks a point after the phone insert where the provider may yield its transaction to
		// other work.
		op.withYieldAllowed(true);
		ops.add(op.build());

		try {
			ContentProviderResult[] results = _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (Log.IS_LOG) Log.i(TAG, "createContactInDB done.");
			
			// The first operation in the batch is the raw-contact insert, so results[0].uri ends
			// in the new raw contact id; the name and phone rows point at it through back
			// reference 0. Group membership is added in a separate batch after this one, so a
			// failure there leaves the contact created but not in the group, and the line reports
			// a general error.
			int rawContactId = Integer.parseInt(results[0].uri.getLastPathSegment());
			if (Log.IS_LOG) Log.i(TAG, "createContactInDB contactId=" + rawContactId);
			result = addRawContactToGroup(_context.getContentResolver(), groupId, rawContactId) ? IMPORT_RESULT_CODE_OK : IMPORT_RESULT_CODE_GENERAL_ERROR;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "createContactInDB Exception=" + e.getMessage(), e);
			result =  IMPORT_RESULT_CODE_GENERAL_ERROR;
		}

		return result;
	}

	/**
	 * Each entry is either a numeric raw contact id or a lookup key, which is resolved to the
	 * contact's first raw contact. An entry that cannot be resolved becomes -1, and
	 * addRawContactToGroup refuses it. Members already in the group are skipped. Progress runs
	 * i*100/size, so 3 entries report 33, 66 and 100. Returns true whatever the outcome of each
	 * entry.
	 */
	public boolean addContactsToGroup (long groupId, String[] rawContactsIds, AddContactGroupIntentService.LoadProgressListener listener) {
		if (Log.IS_LOG) Log.i(TAG, "addContactsToGroup groupId=" + groupId + " contactsIds=" + rawContactsIds.toString());
		ContentResolver resolver = _context.getContentResolver();
		int size = rawContactsIds.length ;
		int i = 0;
		long nextRawContactId;
		for (String nextRawContactIdStr : rawContactsIds) {
			// For a group with no account the picker gives lookup keys instead of raw contact ids.
			long[] rawIds = TextUtils.isDigitsOnly(nextRawContactIdStr) ? new long[] { Long.parseLong(nextRawContactIdStr) }
					: getRawContactId(resolver, getContactIdByLookup(nextRawContactIdStr));
			nextRawContactId = rawIds == null || rawIds.length == 0 ? -1 : rawIds[0];
			if (Log.IS_LOG) Log.i(TAG, "nextRawContactId=" + nextRawContactId);
			if (hasRawContactInTheGroup(groupId, nextRawContactId)) {
				if (Log.IS_LOG) Log.i(TAG, "contact exist in the group.");
			} else {
				boolean added = addRawContactToGroup(resolver, groupId, nextRawContactId);
				if (Log.IS_LOG) Log.i(TAG, "next contact added=" + added);
			}
			i++;
			listener.onProgress(i * 100 / size);
		}
		return true;
	}

	/**
	 * Returns true when any listed raw contact is already in the group. A null array gives false.
	 */
	private boolean isContactInGroup(long groupId, long[] rawContactIds) {
		if (rawContactIds != null) {
			for (long rawId : rawContactIds) {
				if (hasRawContactInTheGroup(groupId, rawId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when createContactInDB reports OK, which needs both the contact insert and
	 * the membership insert to succeed.
	 */
	public boolean createContactInGroup(String fName, String lName, String mPhone, long groupId, String accountName, String accountType) {
		if (Log.IS_LOG) Log.i(TAG, "createContactInGroup fName=" + fName + " lName="+lName + " mPhone="+mPhone +" groupId="+groupId+" accountName="+accountName+" accountType="+accountType);
		int result = createContactInDB(accountName, accountType, groupId, fName, lName, mPhone);
		return result == IMPORT_RESULT_CODE_OK;
	}

	public boolean addContactToGroup(long groupId, Uri contactUri) {
		if (Log.IS_LOG) Log.i(TAG, "addContactToGroup groupId="+groupId+" contactUri="+contactUri);
		ContentResolver resolver = _context.getContentResolver();

		long contactId = getContactIdByUri(contactUri);
		long[] rawContactId = getRawContactId(resolver, contactId);

		// rawContactId is null when the contact id is negative or the query fails, and empty when
		// no raw contact is found; the contact is then not added.
		return rawContactId != null && rawContactId.length > 0 && addRawContactToGroup(resolver, groupId, rawContactId[0]);
	}

	/**
	 * Inserts one GroupMembership row as a single-operation batch. A negative raw id returns false
	 * without touching the provider. It does not check for an existing membership, so callers
	 * check first. Exceptions give false.
	 */
	private boolean addRawContactToGroup(ContentResolver resolver, long groupId, long rawContactId) {
		boolean result = false;
		if (rawContactId >= 0) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			try {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.RAW_CONTACT_ID, Long.valueOf(rawContactId))
						.withValue(Data.MIMETYPE,
								GroupMembership.CONTENT_ITEM_TYPE)
								.withValue(GroupMembership.GROUP_ROW_ID,Long.valueOf(groupId)).build());

				resolver.applyBatch(ContactsContract.AUTHORITY, ops);
				result = true;
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "addContactToGroup exception : " + e.getMessage(), e);
			}
		}
		return result;
	}

	private boolean hasRawContactInTheGroup(long groupId, long rawContactId) {
		// The bound arguments follow the placeholder order: the group id for WHERE_GROUP_ID, then
		// the raw contact id.
		String selection = WHERE_GROUP_ID + " AND " + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=?";
		String[] selectionArgs = new String[] { String.valueOf(groupId), String.valueOf(rawContactId) };
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION_CONTACT_ID, selection, selectionArgs, null);
			if (cursor == null) return false;
			if (cursor.moveToNext()) return true;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "hasRawContactInTheGroup exception : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Returns the raw contact ids of a contact in cursor order, in an array sized from getCount.
	 * Returns null for a negative contact id, a null cursor or an exception. Returns an empty
	 * array when the contact has no raw contacts. The account type column is read only for
	 * logging.
	 */
	private long[] getRawContactId(ContentResolver resolver, long contactId) {
	    
	    if (contactId < 0) {
	        return null;
	    }
	    
	    if (Log.IS_LOG) Log.i(TAG, "getRawContactId contactId=" + contactId);
	    
		Cursor cursor = null;
		long[] rawIds = null;
		String selection = ContactsContract.RawContacts.CONTACT_ID + "=" + contactId;
		try {
			cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE }, selection, null, null);
			if (cursor == null) {
				return null;
			}
			rawIds = new long[cursor.getCount()];
			if (Log.IS_LOG) Log.i (TAG, "found "+rawIds.length +" raw contacts");
			int i = 0;
			String accountType;
			Long rawId;
			
			while (cursor.moveToNext()) {
				rawId = cursor.getLong(0);
				accountType = cursor.getString(1);
				if (Log.IS_LOG) Log.i(TAG, "getRawContactId rawId="+rawId + " accountType="+accountType);
				rawIds[i++] = rawId;
			}
			
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getRawContactId exception : " + e.getMessage(), e);
			rawIds = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rawIds;
	}
	
	/**
	 * Lists groups that are not deleted, ordered by account name. When isAll is false, groups
	 * whose summary count is 0 are dropped. Returns null, not an empty list, when the provider has
	 * no groups or the query fails.
	 */
	public ArrayList<ContactGroupData> getContactsGroupList(boolean isAll) {
		if (Log.IS_LOG) Log.i(TAG, "getContactsGroupList");
		Cursor groupCursor = null;
		ArrayList<ContactGroupData> result = null;
		initTypeToAuthDescription();

		try {
			groupCursor = _context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, PROJECTION_GROUP, WHERE_NOT_DELETED, null, ORDER_BY_ACCOUNT_NAME);
			if(groupCursor != null && groupCursor.moveToFirst()) {
				result = new ArrayList<ContactGroupData>();
				int count ;
				String lastAccountName =  null ;
				do {
					count = groupCursor.getInt(INDEX_GROUP_SUMMURY_COUNT);
					if (Log.IS_LOG) Log.i(TAG, "count=" + count);
					if (isAll || count > 0) {
						ContactGroupData nextGroup = new ContactGroupData();
						nextGroup.setId(groupCursor.getInt(INDEX_GROUP_ID));
						nextGroup.setGroupName(groupCursor.getString(INDEX_GROUP_TITLE));
						nextGroup.setContactCount(count);
						nextGroup.setAccountName(groupCursor.getString(INDEX_GROUP_ACCOUNT_NAME));
						nextGroup.setAccountType(groupCursor.getString(INDEX_GROUP_ACCOUNT_TYPE));
						// Rows are ordered by account name, so the account label is set only on
						// the first group of each account.
						if (result.isEmpty() || !TextUtils.equals(nextGroup.getAccountName(), lastAccountName)) {
							nextGroup.setShowGroupName(true);
							nextGroup.setAccountLabelString(getAccountLabelString(nextGroup.getAccountName(), nextGroup.getAccountType()));
							lastAccountName = nextGroup.getAccountName();
						}
						if (Log.IS_LOG) Log.i(TAG, "nextGroup=" + nextGroup.getDescription());
						result.add(nextGroup);
					}
				} while (groupCursor.moveToNext());
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getContactsGroupList error : ", e);
			result = null;
		} finally {
			if (groupCursor != null) {
				groupCursor.close();
			}
		}

		return result;
	}

	/**
	 * Runs the same query and the same empty-group filter as getContactsGroupList but returns only
	 * the ids, each widened from int to long. Returns null when there are no groups or the query
	 * fails.
	 */
	public ArrayList<Long> getAllGroupsIds(boolean isAll) {
		if (Log.IS_LOG) Log.i(TAG, "getContactsGroupList showEmpty=" + isAll);
		Cursor groupCursor = null;
		ArrayList<Long> result = null;
		initTypeToAuthDescription();

		try {
			groupCursor = _context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, PROJECTION_GROUP, WHERE_NOT_DELETED, null, ORDER_BY_ACCOUNT_NAME);
			if(groupCursor != null && groupCursor.moveToFirst()) {
				result = new ArrayList<Long>();
				int count ;
				do {
					count = groupCursor.getInt(INDEX_GROUP_SUMMURY_COUNT);
					if (Log.IS_LOG) Log.i(TAG, "count=" + count);
					if (isAll || count > 0) {
						int nextId = groupCursor.getInt(INDEX_GROUP_ID);
						if (Log.IS_LOG) Log.i(TAG, "next Group id="+nextId);
						result.add((long) nextId);
					}
				} while (groupCursor.moveToNext());
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getContactsGroupList error : ", e);
			result = null;
		} finally {
			if (groupCursor != null) {
				groupCursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the cached label for the account type, or the account name when the type has no
	 * entry. A type that is in the cache but whose label could not be read yields null.
	 */
	private String getAccountLabelString(String accountName,
			String accountType) {
		return mTypeToAuthDescription.containsKey(accountType) ? mTypeToAuthDescription
				.get(accountType) : accountName;
	}

	/**
	 * Opens a Context for the authenticator's package and reads its labelId string from that
	 * package's resources. Returns null when the package or the resource cannot be found.
	 */
	private String getAccountLabelStringFromContext (AuthenticatorDescription desc) {
	    String label = null;
		try {
			Context authContext = _context.createPackageContext(desc.packageName, 0);
			label = authContext.getResources().getString (desc.labelId);
			if (Log.IS_LOG) Log.i(TAG, "getAccountLabelStringFromContext s=" + label);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "get Exception: " + e.getMessage(), e);
			if (Log.IS_LOG) Log.i(TAG, "Not found LabelStringFromContext for type=" + desc.type);
			return null;
		}
		return label;
	}

	/**
	 * Builds the cache only on the first call and reuses it afterwards. Synchronization keeps two
	 * threads from filling it at the same time. Every authenticator type gets an entry, even one
	 * whose label is null.
	 */
	private synchronized void initTypeToAuthDescription() {
		if (mTypeToAuthDescription == null) {
			mTypeToAuthDescription = new HashMap<String, String>();
			AccountManager accountMngr = AccountManager.get(_context);
			AuthenticatorDescription[] desc = accountMngr.getAuthenticatorTypes();
			String label;
			for (AuthenticatorDescription nextDesc : desc) {
				label = getAccountLabelStringFromContext (nextDesc);
				mTypeToAuthDescription.put(nextDesc.type, label);
			}
		}
	}

	/**
	 * Reads every column of each membership row of the group and turns each row into {lookup,
	 * name, verified phone flag}, reporting progress as i*100/size. Returns null for a negative
	 * group, a null cursor or a failure. Entries are null where extraction threw.
	 */
	public ArrayList<String[]> getContactsOfCroup(long groupId, ProgressListener progressListener) {
		if (groupId < 0) return null;

		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, WHERE_GROUP_ID, new String[] { String.valueOf(groupId) }, null);
			if (cursor == null) {
				if (Log.IS_LOG) Log.i(TAG, "getContactsOfCroup Empty cursor");
				return null;
			}

			ArrayList<String[]> result = new ArrayList<String[]>();
			String[] contactInfo;
			int i = 0;
			int size = cursor.getCount();
			
            int lookupInd = cursor.getColumnIndex (Contacts.LOOKUP_KEY);
            int displNameInd = cursor.getColumnIndex (Contacts.DISPLAY_NAME);
            int hasPhoneInd = cursor.getColumnIndex (Contacts.HAS_PHONE_NUMBER);
            if (Log.IS_LOG) Log.i(TAG, "getContactsOfCroup lookupInd=" + lookupInd + " displNameInd=" + displNameInd + " hasPhoneInd=" + hasPhoneInd);

            while (cursor.moveToNext()) {
                contactInfo = extractContactData (cursor, lookupInd, displNameInd, hasPhoneInd, true);
				
				result.add(contactInfo);
				i++;
				
				progressListener.onProgress (i * 100 / size);
			}
			return result;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getContactsOfCroup error : ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
    /**
     * Supplies the CSV export. It reads the visible members sorted by display name, then runs a
     * phone lookup and a name lookup for each row to build {first, last, phone}. Progress runs
     * i*100/size. Entries are null where extraction threw, and the result is null for a negative
     * group or a failure.
     */
    public ArrayList<String[]> getContactsDitailsOfCroup(long groupId, ProgressListener progressListener) {
        if (groupId < 0) return null;
        
        Cursor cursor = null;
        try {
            final String[] projection = new String[] { Contacts.LOOKUP_KEY, Data.CONTACT_ID };
            final String sortOrder = "Upper(display_name) COLLATE LOCALIZED ASC";
            final String selection = GroupMembership.GROUP_ROW_ID + "=" + groupId 
                    + " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
                    + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " 
                    + Contacts.IN_VISIBLE_GROUP + "=1";
            
            cursor = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, sortOrder);
            if (cursor == null) {
                if (Log.IS_LOG) Log.i(TAG, "getContactsDitailsOfCroup Empty cursor");
                return null;
            }

            ArrayList<String[]> result = new ArrayList<String[]>();
            String[] contactInfo;
            int i = 0;
            int size = cursor.getCount();
            if (Log.IS_LOG) Log.i(TAG, "getContactsDitailsOfCroup size=" + size);

            while (cursor.moveToNext()) {
                contactInfo = extractContactDitailsData (cursor);
                
                result.add(contactInfo);
                i++;
                
                progressListener.onProgress (i * 100 / size);
            }
            return result;
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getContactsOfCroup error : ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
	
    /**
     * Returns given and family names from the contact's first structured name row. Returns {"",""}
     * when there is no such row or the query fails. Each value may be null when its column is
     * empty.
     */
    private String[] getFirstLastName(long contactId) {
        Cursor cur = null;
        try {
            String mWhere = StructuredName.CONTACT_ID+" = ? AND "+StructuredName.MIMETYPE + " = ?";
            String[] mWhereParameters = { String.valueOf(contactId), StructuredName.CONTENT_ITEM_TYPE };
            String[] projectionNames = { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME };
            
            cur = _context.getContentResolver().query(Data.CONTENT_URI, projectionNames, mWhere, mWhereParameters, null);
            if (cur != null && cur.moveToFirst()) {                
                int firstNameIndex = 0;
                int lastNameIndex = 1;                
                
                String firstName = cur.getString(firstNameIndex);                
                String lastName = cur.getString(lastNameIndex);
                
                return new String[] {firstName, lastName}; 
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getFirstLastName contactId=" + contactId + " error : ", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return new String[] {"",""};
    }
    
    /**
     * Logs the contacts, raw contacts and data tables in that order.
     */
    public static void printContactsDB(Context context) {
        if (Log.IS_LOG) Log.i(TAG, "######################### PRINT CONTACTS TABLE ############################");
        printTable(context, Contacts.CONTENT_URI);
        
        if (Log.IS_LOG) Log.i(TAG, "######################### PRINT RAW CONTACTS TABLE ############################");
        printTable(context, RawContacts.CONTENT_URI);
        
        if (Log.IS_LOG) Log.i(TAG, "######################### PRINT DATA TABLE ############################");
        printTable(context, Data.CONTENT_URI);
    }
	
    /**
     * Writes each row as one log line of "column=value" pairs. Failures are logged and end the
     * dump of this table only.
     */
    public static void printTable(Context context, Uri tableUri) {
        if (Log.IS_LOG) Log.i(TAG, "printTable uri="+tableUri);
        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(tableUri, null, null, null, null);
            if (cur == null) {
                if (Log.IS_LOG) Log.i(TAG, "Table cursor is NULL for " + tableUri);
                return;
            }
            int columns;
            String columnName;
            StringBuilder buf;
            String columnData;
            while (cur.moveToNext()) {
                columns = cur.getColumnCount();
                buf = new StringBuilder("-- ");
                for (int i = 0; i < columns; i++) {
                    columnName = cur.getColumnName(i);
                    buf.append(columnName).append("=");
                    // Blob columns are written as the word "BLOB" rather than read as text.
                    if (cur.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                        buf.append("BLOB");
                    } else {
                        columnData = cur.getString(i);
                        buf.append(columnData);
                    }
                    buf.append(" ");
                }  
                if (Log.IS_LOG) Log.i(TAG, buf.toString());
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error printTableData for table uri=" + tableUri, e);
        } finally {
            if (cur != null) {
                cur.close();
            }   
        }       
    }
}
