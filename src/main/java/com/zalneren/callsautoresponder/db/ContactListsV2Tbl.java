/*
 * Stores SQLite rows that link a contact to a status and a list type, and can point each row at a
 * message. Each row keeps the contact's lookup key, a cached contact ID and a display name. Rows
 * are inserted by lookup with no contact ID, and refreshContactIdsByLookups later rewrites the
 * contact_id column by resolving each lookup through ContactsHandler. isContactExist matches on
 * that cached contact_id, so the bulk insert methods refresh before and after inserting. Read
 * paths build ContactData objects and attach the message text through DbHandler's messages table
 * when a row's message ID is positive. Most query methods catch exceptions, close the cursor in
 * finally, and fall back to an empty list, null, 0 or -1.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Contact - Messages lists data model.
 * Each record in this table belongs to one of the list types:
 * <ul>
 * <li>Emergency</li>
 * <li>Personalization - records for personalized messages.</li>
 * <li>Sending - records for sending.</li>
 * </ul>
 */
public class ContactListsV2Tbl {
    /**
     * Tag for every log call in this class; nothing is logged unless Log.IS_LOG is set.
     */
    private static final String TAG = "ContactListV2Tbl";

    // Table name
    public static final String TABLE_NAME = "contact_lists_2";
    // Columns
    public static final String COLUMN_ID = "_id";
    /**
     * Status that owns the row; together with COLUMN_TYPE it is the filter for most queries here.
     */
    public static final String COLUMN_STATUS_ID = "status_id";
    /**
     * Holds one of the LIST_TYPE_* values below.
     */
    public static final String COLUMN_TYPE = "type";
    /**
     * Contact lookup key; the schema defaults it to empty text.
     */
    public static final String COLUMN_CONTACT_LOOKUP = "lookup";
    /**
     * Cached contact ID resolved from the lookup; updateContactIds rewrites it, and isContactExist
     * compares against it.
     */
    public static final String COLUMN_CONTACT_ID = "contact_id";
    public static final String COLUMN_DIOSPLAY_NAME = "display_name";
    /**
     * insertContactToList stores NO_MSG_ID here until assignMessage sets a real message ID.
     */
    public static final String COLUMN_MESSAGE_ID = "message_id";

    /**
     * Values stored in COLUMN_TYPE to tell the three lists apart within one table.
     */
    public static final int LIST_TYPE_EMERGENCY = 1;
    public static final int LIST_TYPE_PERSONALIZED = 2;
    public static final int LIST_TYPE_SENDING = 3;

    // For SQLiteDatabase query for selection
    public static final String[] PROJECTION_ID = new String[] { COLUMN_ID };
    /**
     * Used by extractIdAndLookupData, which reads _id at index 0 and the lookup at index 1.
     */
    public static final String[] PROJECTION_ID_AND_LOOKUP = new String[] {
            COLUMN_ID, COLUMN_CONTACT_LOOKUP };
    /**
     * The order of these columns must match the INDEX_ALL_* constants; reordering either breaks
     * extractContactDataFromAllCursor and noMessageContactName.
     */
    public static final String[] ALL_CONTACT_COLUMNS = new String[] {
            COLUMN_ID, COLUMN_CONTACT_LOOKUP, COLUMN_CONTACT_ID,
            COLUMN_DIOSPLAY_NAME, COLUMN_MESSAGE_ID };
    /**
     * Single-column projections, so INDEX_MESSAGE_ID and INDEX_STATUS_ID are both 0.
     */
    private static final String[] MESSAGE_ID_COLUMNS = new String[] { COLUMN_MESSAGE_ID };
    private static final String[] STATUS_ID_COLUMNS = new String[] { COLUMN_STATUS_ID };

    /**
     * Two placeholders; selection args must be given as status ID first, then list type.
     */
    public static final String WHERE_STATUS_AND_TYPE = COLUMN_STATUS_ID
            + "=? AND " + COLUMN_TYPE + "=?";
    /**
     * Three placeholders in the order status ID, list type, contact ID; used only by
     * isContactExist.
     */
    public static final String WHERE_STATUS_TYPE_CONTACTID = COLUMN_STATUS_ID
    		+ "=? AND " + COLUMN_TYPE + "=? AND " + COLUMN_CONTACT_ID + "=?";
    private static final String WHERE_ID = COLUMN_ID + "=?";
    /**
     * Used by the static getStatusIdByMessageId, which has no instance state.
     */
    private static final String whereMsgId = ContactListsV2Tbl.COLUMN_MESSAGE_ID + "=?";

    // Index for Query results
    private static final int INDEX_ALL_ID = 0;
    /**
     * Positions within ALL_CONTACT_COLUMNS, following INDEX_ALL_ID at 0.
     */
    private static final int INDEX_ALL_LOOKUP = 1;
    private static final int INDEX_ALL_CONTACT_ID = 2;
    private static final int INDEX_ALL_DISPL_NAME = 3;
    private static final int INDEX_ALL__MESSAGE_ID = 4;

    private static final int INDEX_MESSAGE_ID = 0;
    private static final int INDEX_STATUS_ID = 0;
    
    /**
     * -1 marks a row with no message; it is also the fallback result of getMessageId and
     * getStatusIdByMessageId.
     */
    private static final int NO_MSG_ID = -1;

    /**
     * Sorts without regard to case by comparing Upper(display_name), so "bob" (compared as "BOB")
     * comes before "Carl" ("CARL").
     */
    public static final String ORDER_BY_DISPL_NAME = "Upper("
			+ COLUMN_DIOSPLAY_NAME + ") asc";

	/**
	 * display_name is NOT NULL, so inserting a row with a null display name is rejected and
	 * insertContactToList gets -1.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_STATUS_ID + " integer, " + COLUMN_TYPE + " integer, "
            + COLUMN_CONTACT_LOOKUP + "  text default '',"
            + COLUMN_CONTACT_ID + " long, " + COLUMN_DIOSPLAY_NAME
            + " VARCHAR(500) NOT NULL, " + COLUMN_MESSAGE_ID + " integer );";

    /**
     * Database handle supplied by the caller; this class never opens or closes it.
     */
    private SQLiteDatabase _database;
    private Context _context;
    /**
     * Set lazily; getContactsByStatus and getContactById assign it before calling
     * extractContactDataFromAllCursor, which dereferences it.
     */
    private DbHandler _dbHelper;
	/**
	 * ContactsHandler instance fetched once in the constructor; it resolves lookups to contact IDs
	 * and display names.
	 */
	private ContactsHandler contactHandler;

    public ContactListsV2Tbl(Context context, SQLiteDatabase database) {
        this._context = context;
        this._database = database;
		contactHandler = ContactsHandler.getInstance(_context);
    }

	/**
	 * Return a list of all Contact IDs which WILL SEND a SMS response for this
	 * Status Id
	 * 
	 * @param status_id
	 *            Status ID
	 * @param list_type
	 *            List Type. Personalized or Sending.
	 * 
	 * @return List of <i>Contact ID</i>s assigned for this Status ID
	 */
	public ArrayList<Long> getContactIdsList(int status_id, int list_type) {
		if (Log.IS_LOG)
			Log.i(TAG, "getContactIdsList status_id=" + status_id
					+ " list_type=" + list_type);
		// Returns the rows' _id values, not the contact_id column, ordered by the uppercased
		// display name.
		String selection = ContactListsV2Tbl.WHERE_STATUS_AND_TYPE;
		String[] selectionArgs = new String[] { String.valueOf(status_id),
				String.valueOf(list_type) };
		ArrayList<Long> list = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = _database.query(ContactListsV2Tbl.TABLE_NAME,
					ContactListsV2Tbl.PROJECTION_ID, selection,
					selectionArgs, null, null, ORDER_BY_DISPL_NAME);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Index 0 is _id because PROJECTION_ID holds only that column.
					Long rowId = cursor.getLong(0);
					list.add(rowId);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// If the query throws, the empty catch keeps whatever rows were already collected,
		// possibly none.
		if (Log.IS_LOG)
			Log.i(TAG, "getContactIdsList return list size=" + list.size());
		return list;
	}

	/**
	 * Return a list of all Contact which WILL SEND a SMS response for this
	 * Status Id. Contact data will be contains _personalizedMessage field.
	 * 
	 * @param status_id
	 *            Status ID
	 * @param list_type
	 *            List Type. Personalized or Sending.
	 * 
	 * @return List of contacts assigned for this Status ID, or <code>null</code> on error
	 */
	public ArrayList<ContactData> getContactsByStatus(int status_id, int list_type) {
		String selection = ContactListsV2Tbl.WHERE_STATUS_AND_TYPE;
		String[] selectionArgs = new String[] { String.valueOf(status_id),
				String.valueOf(list_type) };
		// Stays null unless the query returns a cursor, so a null cursor yields null rather than
		// an empty list.
		ArrayList<ContactData> list = null;
		ContactsHandler contactHandler = ContactsHandler.getInstance(_context);

		if (Log.IS_LOG)
			Log.i(TAG, "getContactsByStatus " + status_id + " type " + list_type);
		Cursor cursor = null;
		try {
			cursor = _database.query(ContactListsV2Tbl.TABLE_NAME,
					ContactListsV2Tbl.ALL_CONTACT_COLUMNS, selection,
					selectionArgs, null, null, ORDER_BY_DISPL_NAME);
			if (cursor != null) {
				// Must be set before extractContactDataFromAllCursor, which reads the messages
				// table through it.
				if (_dbHelper == null) {
					_dbHelper = DbHandler.getInstance(_context);
				}
				list = new ArrayList<ContactData>();
				while (cursor.moveToNext()) {
					ContactData contact = extractContactDataFromAllCursor(contactHandler, cursor);
					list.add(contact);
					if (Log.IS_LOG)
						Log.i(TAG, "add next contact " + contact.contactDataToString());
				}
				if (Log.IS_LOG)
					Log.i(TAG, "getContactsByStatus " + status_id + " type " + list_type + " found contacts size=" + list.size() );
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Error get Statuses", e);
			// Any exception, including one raised while loading a message, discards the partial
			// list and returns null.
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
    
	/**
	 * Works in two phases: read each row's _id and lookup, then rewrite contact_id; if the read
	 * returns null, the update returns without doing anything.
	 */
	public void refreshContactIdsByLookups(Context context, int status_id, int list_type) {
		if (Log.IS_LOG)
			Log.i(TAG, "refreshContactIdsByLookups");
		ArrayList<String[]> list = extractIdAndLookupData(context, status_id,
				list_type);
		updateContactIds(list);
	}

	/**
	 * Each element is {row _id, contact ID}, both as strings, as built by extractIdAndLookupData.
	 */
	private void updateContactIds(ArrayList<String[]> list) {
		if (list == null || list.size() == 0) {
			if (Log.IS_LOG)
				Log.i(TAG, "updateContactIds for null or empty list. return.");
			return;
		}
		try {
			// All updates share one transaction; an exception skips setTransactionSuccessful, so
			// endTransaction rolls back the whole batch.
			_database.beginTransaction();
			for (String[] data : list) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_CONTACT_ID, data[1]);
				int rows = _database.update(TABLE_NAME, values, WHERE_ID,
						new String[] { data[0] });
				if (Log.IS_LOG)
					Log.i(TAG, "updateContactIds rows=" + rows + " id="
							+ data[0] + " contact_id=" + data[1]);
			}
			_database.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "updateContactIds exception : " + e.getMessage());
		} finally {
			_database.endTransaction();
		}
	}

	/**
	 * Resolves each row's lookup to the current contact ID, returning pairs of strings, or null if
	 * the cursor is null or the query fails.
	 */
	private ArrayList<String[]> extractIdAndLookupData(Context context, int status_id, int list_type) {
		String selection = ContactListsV2Tbl.WHERE_STATUS_AND_TYPE;
		String[] selectionArgs = new String[] { String.valueOf(status_id), String.valueOf(list_type) };
		ArrayList<String[]> list = new ArrayList<String[]>();
		Cursor cursor = null;
		ContactsHandler contactHandler = ContactsHandler.getInstance(_context);
		try {
			cursor = _database.query(ContactListsV2Tbl.TABLE_NAME, ContactListsV2Tbl.PROJECTION_ID_AND_LOOKUP, selection, selectionArgs, null, null, ORDER_BY_DISPL_NAME);
			if (cursor == null) {
				if (Log.IS_LOG)
					Log.i(TAG, "refreshContactIdsByLookups not need. No data.");
				// A null result makes updateContactIds return early without writing anything.
				return null;
			}
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String lookup = cursor.getString(1);
				// Whatever the resolver returns is stored as is; for example, row "7" whose lookup
				// resolves to 1234 becomes {"7", "1234"}.
				long contaId = contactHandler.getContactIdByLookup(lookup);
				if (Log.IS_LOG)
					Log.i(TAG, "next data id=" + id + " lookup=" + lookup + " contactId=" + contaId);
				String[] data = new String[] { id, String.valueOf(contaId) };
				list.add(data);
			}
		} catch (Exception e) {
			Log.e(TAG, "RefreshContactIdsByLookups exception : " + e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
    
    /**
     * Reads the cursor's current row by the INDEX_ALL_* positions, so the cursor must be
     * positioned on a row and use ALL_CONTACT_COLUMNS.
     */
    public ContactData extractContactDataFromAllCursor(ContactsHandler contactHandler, Cursor cursor) {
		int id = cursor.getInt(INDEX_ALL_ID);
		String lookup = cursor.getString(INDEX_ALL_LOOKUP);
		long contact_id = cursor.getLong(INDEX_ALL_CONTACT_ID);
        String display_name = cursor.getString(INDEX_ALL_DISPL_NAME);
        int message_id = cursor.getInt(INDEX_ALL__MESSAGE_ID);

        ContactData contact = new ContactData(id, lookup, display_name);
        contact.setContactId(contact_id);
        contact.setMessageId(message_id);

        // A message ID of zero or below, including NO_MSG_ID, skips the message lookup; only
        // non-empty message text becomes the personalized message.
        if (message_id > 0) {
        	Message msg = _dbHelper.getMessagesTbl().getMessageById(message_id);
        	if (!TextUtils.isEmpty(msg.getMessageText())) {
        		contact.set_personilizedMessage(msg.getMessageText());
            }
        }

        if (Log.IS_LOG)
        	Log.i(TAG, "next contact " + id + " lookup " + lookup + " displayName " + display_name + " contactId=" + contact_id + " msg " + contact.get_personilizedMessage());
		return contact;
	}
    
    /**
     * Return contact data for the given row ID
     * @param contact_id row ID
     * @return contact data or <code>null</code> if not found
     */
    public ContactData getContactById(int contact_id) {
        // The parameter is matched against the _id column, not against contact_id.
        String selection = ContactListsV2Tbl.WHERE_ID;
        String[] selectionArgs = new String[] { String.valueOf(contact_id) };
        ContactData contact = null;

        Cursor cursor = null;
        try {
            cursor = _database.query(ContactListsV2Tbl.TABLE_NAME,
                    ContactListsV2Tbl.ALL_CONTACT_COLUMNS, selection,
                    selectionArgs, null, null, null);
            if (cursor != null) {
                // Reads only the first row; _id is the primary key, so at most one row matches.
                if (cursor.moveToNext()) {
                    if (_dbHelper == null) {
                        _dbHelper = DbHandler.getInstance(_context);
                    }
                    ContactsHandler contactHandler = ContactsHandler.getInstance(_context);
                    contact = extractContactDataFromAllCursor(contactHandler, cursor);
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error getContactById", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return contact;
    }
    
    /**
     * Static and given the database explicitly, so it can be called without an instance.
     */
    public static int getStatusIdByMessageId(SQLiteDatabase database, int message_id) {
        String selection = whereMsgId;
        String[] selectionArgs = new String[] { String.valueOf(message_id) };

        Cursor cursor = null;
        try {
            cursor = database.query(ContactListsV2Tbl.TABLE_NAME,
                    ContactListsV2Tbl.STATUS_ID_COLUMNS, selection,
                    selectionArgs, null, null, null);
            if (cursor != null) {
                // If several rows share the message ID, the status comes from whichever row the
                // unordered query returns first.
                if (cursor.moveToNext()) {
                	int status_id = cursor.getInt(INDEX_STATUS_ID);
                	if (Log.IS_LOG)
                		Log.i(TAG, "getStatusIdByMessageId found status " + status_id + " by msg id : " + message_id);
                	return status_id;
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error ge tStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Log.IS_LOG)
        	Log.i(TAG, "getStatusIdByMessageId NOT found status by msg id : " + message_id);
        // Also reached after an exception, so -1 means either that no row was found or that the
        // query failed.
        return NO_MSG_ID;
    }


    /**
     * Return name of a contact which has no message for given status
     * @param status_id Status Id
     * @param list_type List Type Id
     * @return contact name or <code>null</code> if none
     */
    public String noMessageContactName(int status_id, int list_type) {
        String selection = WHERE_STATUS_AND_TYPE;
        String[] selectionArgs = new String[] { String.valueOf(status_id),
                String.valueOf(list_type) };
        if (Log.IS_LOG)
            Log.i(TAG, "looking for no message contacts for status " + status_id + " type "
                    + list_type);
        Cursor cursor = null;
        try {
            cursor = _database.query(ContactListsV2Tbl.TABLE_NAME,
                    ContactListsV2Tbl.ALL_CONTACT_COLUMNS, selection,
                    selectionArgs, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                String contactName = cursor.getString(INDEX_ALL_DISPL_NAME);
                int message_id = cursor.getInt(INDEX_ALL__MESSAGE_ID);
                
                if (Log.IS_LOG)
                	Log.i(TAG, "Next contact is " + contactName +" msg id : " + message_id);
                // Only a message_id of exactly -1 counts as having no message; rows with any other
                // value are skipped.
                if (NO_MSG_ID != message_id) continue;
                
                // Returns the first match in unordered query order, not necessarily the first by
                // name.
                return contactName;
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error ge tStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Counts the matching rows; a null cursor or an exception gives 0.
     */
    public int getContactsCount(int status_id, int list_type) {
		String selection = ContactListsV2Tbl.WHERE_STATUS_AND_TYPE;
		String[] selectionArgs = new String[] { String.valueOf(status_id), String.valueOf(list_type) };
		
		if (Log.IS_LOG)
			Log.i(TAG, "getContactsByStatus " + status_id + " type " + list_type);
		Cursor cursor = null;
		try {
			cursor = _database.query(ContactListsV2Tbl.TABLE_NAME,
					ContactListsV2Tbl.ALL_CONTACT_COLUMNS, selection,
					selectionArgs, null, null, ORDER_BY_DISPL_NAME);
			if (cursor != null) {
				if (Log.IS_LOG)
					Log.i(TAG, "getContactsByStatus " + status_id + " type " + list_type + " return " + cursor.getCount());
				// The count is taken before finally closes the cursor.
				return cursor.getCount();
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Error getContactsCount", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (Log.IS_LOG)
			Log.i(TAG, "getContactsByStatus " + status_id + " type " + list_type + " return 0");
		return 0;
	}

    /**
     * Insert a contact into the list
     * @param status_id status ID
     * @param list_type List Type
     * @param lookup contact lookup
     * @param displayName contact name details
     * @return inserted row id or <i>-1</i> on error
     */
    public long insertContactToList(int status_id, int list_type, String lookup, String displayName) {
        // The new row gets NO_MSG_ID and no contact_id; a later refreshContactIdsByLookups call
        // fills the contact_id in.
        long insert_id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATUS_ID, status_id);
            values.put(COLUMN_TYPE, list_type);
            values.put(COLUMN_CONTACT_LOOKUP, lookup);
            values.put(COLUMN_DIOSPLAY_NAME, displayName);
            values.put(COLUMN_MESSAGE_ID, NO_MSG_ID);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the catch mainly
            // covers the value building.
            insert_id = _database.insert(TABLE_NAME, null, values);
            if (Log.IS_LOG)
                Log.i(TAG, "insertContactsToList insert id " + insert_id + " for status " + status_id
                        + " list type " + list_type + " contact lookup " + lookup + " displayName "
                        + displayName);
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Init Default Statuses exception : " + e.toString());
        }
        return insert_id;
    }
    
	public void insertContactsToList(int status_id, int list_type, String[] contactsLookups, ProgressListener listener) {
		if (contactsLookups == null || contactsLookups.length == 0) {
			if (Log.IS_LOG)
				Log.i(TAG, "insertContactsToList has null or empty list. return.");
			return;
		}
		if (Log.IS_LOG)
			Log.i(TAG, "insertContactsToList status_id=" + status_id + " list_type=" + list_type + " contactsLookups.size=" + contactsLookups.length);

		// Progress is reported after each lookup; for example, 4 lookups report 25, 50, 75 and
		// 100.
		int i = 0;
		int length = contactsLookups.length;
		if (_dbHelper == null) {
			_dbHelper = DbHandler.getInstance(_context);
		}

		// Stored contact IDs are refreshed first, because isContactExist matches on them.
		refreshContactIdsByLookups(_context, status_id, list_type);
		for (String lookup : contactsLookups) {
			long new_contact_id = -1;
			// Each lookup is checked and inserted one at a time, with no enclosing transaction.
			// The contact IDs of the new rows are filled in only after the whole loop.
			if (!isContactExist(lookup, status_id, list_type, false)) {
				String displayName = contactHandler.getContactDisplayNameByLookup(lookup);
				// The display name is fetched from the contacts provider through ContactsHandler,
				// not taken from the caller.
				new_contact_id = _dbHelper.getContactListsTbl()	.insertContactToList(status_id, list_type, lookup, displayName);
				if (Log.IS_LOG)
					Log.i(TAG, "insert to list next contact id=" + new_contact_id + " lookup=" + lookup);
			} else if (Log.IS_LOG)
				Log.i(TAG, "DON'T insert to list next contact lookup=" + lookup + " : already exist");
			
			// A lookup repeated in the input is not caught by isContactExist the second time,
			// because the first copy's row has no contact_id yet, so both copies are inserted.
			i++;
			// The listener must not be null.
			listener.onProgress(i * 100 / length);
		}

		// This second refresh fills contact_id for the rows just inserted, which
		// insertContactToList left unset.
		refreshContactIdsByLookups(_context, status_id, list_type);
	}
    
    /**
     * Insert contacts which are not yet in the list
     * @param contactDataList list of contacts: lookup, display name and a third field that must be non-empty
     */
    public void insertContactsToList(Context context, int status_id, int list_type,
            ArrayList<String[]> contactDataList, ProgressListener listener) {
        // Each item is {lookup, display name, third field}, and items whose third field is empty
        // are skipped.
        if (contactDataList == null || contactDataList.isEmpty()) {
            if (Log.IS_LOG)
                Log.i(TAG, "insertContactToList has null or empty list. return.");
            return;
        }
        
        if (Log.IS_LOG)
            Log.i(TAG, "insertContactToList status_id=" + status_id + " list_type=" + list_type + " contactDataList.size=" + contactDataList.size());
        // Stored contact IDs are refreshed so that the isContactExist checks below compare against
        // current values.
        refreshContactIdsByLookups(context, status_id, list_type);
        ArrayList<String[]> contactsToInsert = new ArrayList<String[]>();
        {
            int i = 0;
            int length = contactDataList.size();
            try {
                for (String[] item : contactDataList) {
                    // Skipped items still advance the progress counter, so this phase always
                    // reaches 50 if it finishes.
                    if (!TextUtils.isEmpty(item[2])) {
                        if(!isContactExist(item[0], status_id, list_type, false)) {
                            contactsToInsert.add(item);
                        }
                    }
                    i++;
                    // This phase reports 0 to 50.
                    listener.onProgress(i*50/length);
                }
            } catch (Exception e) {
                if (Log.IS_LOG)
                    Log.e(TAG, "remove existing and empty contacts from list exception : " + e.toString());
            }
        }

        {
            int i = 0;
            int length = contactsToInsert.size();
            if (Log.IS_LOG)
                Log.i(TAG, "contactsToInsert.size()=" + contactsToInsert.size());
            try {
                // All inserts share one transaction; insertContactToList catches its own
                // exceptions, so a failed row returns -1 and the batch still commits.
                _database.beginTransaction();
                for (String[] contact : contactsToInsert) {
                    insertContactToList(status_id, list_type, contact[0], contact[1]);
                    i++;
                    // This phase reports 50 to 100. length is never zero here because the loop
                    // only runs when contactsToInsert has items.
                    listener.onProgress(50 + i*50/length);
                }
                _database.setTransactionSuccessful();
            } catch (Exception e) {
                if (Log.IS_LOG)
                    Log.e(TAG, "insertContactToList exception : " + e.toString());
            } finally {
                _database.endTransaction();
            }
        }
        // Fills contact_id for the new rows, which were inserted without one.
        refreshContactIdsByLookups(context, status_id, list_type);
    }

    /**
     * Delete selected Contacts/Statuses ralations
     * @param ids IDs list to delete
     */
    public void deleteContacts(ArrayList<Long> ids) {
        // The empty check is required: with no IDs, the replace below would overwrite "(" and
        // produce "_id IN )".
        if (ids == null || ids.size() == 0) {
            return;
        }

        // Builds the clause "_id IN (3,8," and then swaps the trailing comma for ")", giving "_id
        // IN (3,8)"; the long IDs are written inline rather than bound.
        StringBuilder where = new StringBuilder();
        where.append(COLUMN_ID).append(" IN (");

        for (long id : ids) {
            where.append(id);
            where.append(",");
        }
        where.replace(where.length() - 1, where.length(), ")");
        // No exception handling here, so a database error reaches the caller.
        int rows = _database.delete(TABLE_NAME, where.toString(), null);
        if (Log.IS_LOG)
            Log.i(TAG, "deleted from contact_lists_2 " + rows + " rows.");
    }

	/**
	 * Check if contact is already present in the DB
	 * 
	 * @param lookup
	 *            Contact lookup
	 * @param status_id
	 *            Status ID
	 * @param list_type
	 *            List Type
	 * @param needRefreshContactIds
	 *            refresh stored contact IDs by lookups before checking
	 * @return <code>true</code> if present or <code>false</code> if absent
	 */
	public boolean isContactExist(String lookup, int status_id, int list_type, boolean needRefreshContactIds) {
		// An empty or null lookup returns false without querying.
		if (TextUtils.isEmpty(lookup))
			return false;
		if (needRefreshContactIds)
			refreshContactIdsByLookups(_context, status_id, list_type);
		Cursor cursor = null;
		if (Log.IS_LOG)
			Log.i(TAG, "getContactsByStatus lookup=" + lookup + " status_id " + status_id + " type " + list_type);
		// Rows are matched on the resolved contact ID, not the lookup, so a row whose stored
		// contact_id is stale or unset does not match; callers refresh first for this reason.
		long contact_id = contactHandler.getContactIdByLookup(lookup);
		if (Log.IS_LOG)
			Log.i(TAG, "contactId=" + contact_id);
		String selection = ContactListsV2Tbl.WHERE_STATUS_TYPE_CONTACTID;
		String[] selectionArgs = new String[] {
				String.valueOf(status_id),
				String.valueOf(list_type),
				String.valueOf(contact_id) };

		try {
			cursor = _database
					.query(ContactListsV2Tbl.TABLE_NAME,
							ContactListsV2Tbl.PROJECTION_ID, selection,
							selectionArgs, null, null, null);
			// A single matching row is enough to return true.
			if (cursor != null && cursor.moveToFirst()) {
				if (Log.IS_LOG)
					Log.i(TAG, "isContactExist return TRUE for lookup " + lookup + " contactId=" + contact_id + " status " + status_id + " list type " + list_type);
				return true;
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Error isContactExist", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Also reached after a query exception, which is reported as absent.
		if (Log.IS_LOG)
			Log.i(TAG, "isContactExist return FALSE for lookup " + lookup + " contactId=" + contact_id + " status " + status_id + " list type " + list_type);
		return false;
	}
    
    /**
     * Assign a Message ID to selected Contact/Message relation
     * @param id Contact/Message relation ID
     * @param message_id Message ID to assign
     */
    public void assignMessage(long id, int message_id) {
        // No exception handling; an ID with no row updates nothing and gives no signal.
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_ID, message_id);
        _database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
    }

    /**
     * Return Message ID assigned to selected ID
     * @param id Relation ID
     * @return Message ID or <i>-1</i> if doesn't have it
     */
    public int getMessageId(long id) {
        String selection = ContactListsV2Tbl.WHERE_ID;
        String[] selectionArgs = new String[] { String.valueOf(id) };
        Cursor cursor = null;
        try {
            cursor = _database.query(ContactListsV2Tbl.TABLE_NAME,
                    ContactListsV2Tbl.MESSAGE_ID_COLUMNS, selection, selectionArgs,
                    null, null, null);

            // Returns the stored value, which stays NO_MSG_ID until assignMessage sets one; a
            // missing row or an exception also gives -1.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(INDEX_MESSAGE_ID);
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error getMessageId", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return NO_MSG_ID;
    }
}
