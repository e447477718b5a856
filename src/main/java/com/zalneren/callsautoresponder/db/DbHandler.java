/*
 * Keeps a single, lazily built access point to the application's SQLite database. The constructor
 * opens one writable connection and hands it to each per-table helper, and most instance methods
 * delegate to those helpers or combine several of them, for example building a Profile with its
 * Status, message, contact lists and block list attached. The static methods work on a
 * caller-supplied database: some fill in default messages, statuses and a busy profile, and others
 * build comma-joined id lists for SQL IN clauses or dump a table to the log. createSendingMessages
 * fills the sending queue, and the progress and retry methods read that queue back.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The class that is responsible to work with Application
 * data sources
 */
public class DbHandler {
	
	/**
	 * Separator shared by the IN-argument builders below and the keyword splitting in
	 * getUsedKeywordsCount.
	 */
	public static final String SELECTION_DELIMITER = ",";
	
	private static final String TAG = "DbHandler";
	/**
	 * Largest number of contacts handed to addArrForSending in one call; longer contact lists are
	 * queued in slices of this size.
	 */
	private static final int CHANK_SIZE = 200;
	
	private Context _context;
	private DbOpenHelper _dbOpenHelper;
	/**
	 * One writable connection opened in the constructor and shared by every table helper, so all
	 * helpers read and write through the same database.
	 */
	private SQLiteDatabase _db;	
	
	private StatusesTbl _statusesTbl;
	private ProfilersTbl _profilersTbl;
	private ContactListsV2Tbl _contactListTbl;
	private MessagesTbl _messagesTbl;
	private MenuTbl _dynamic_menuTbl;
	private SettingsTbl _settingsTbl;
	private BlockListTbl _blockListTable;
	private AttachmentsTbl _attachmentsTbl;
	private SendingMessagesTbl _sendingMsgsTbl;
	private LogsTbl _logsTbl;
	private ResponseListTbl _responseListTbl;
	
	private IaBillingTbl _iaBillingTable;
    private GeneralSubscriptionTbl _generalSubscriptionTbl;
    private SubscriptionsTbl _subscriptionsTbl;
    private SubscribersTbl _subscribersTbl;
    private KeywordSubscriptionsTbl _keywordSubscriptionsTbl;
    private KeywordIaBillingTbl _keywordIaBillingTbl;
    private StatusTypesTbl _statusTypesTbl;
	
    private static DbHandler _instance;
	private MenuCategoryTbl _menuCategoryTbl;
	
	/**
	 * Runs only through getInstance. Every helper gets the same _db, and the two keyword tables
	 * are created only when UiConst.getHasKeywords is true, so their fields stay null otherwise.
	 */
	private DbHandler(Context context) {
		synchronized (this) {
			_context = context;
			_dbOpenHelper = new DbOpenHelper(context);
			_db = _dbOpenHelper.getWritableDatabase();
			_messagesTbl = new MessagesTbl(context, _db);
			_statusTypesTbl = new StatusTypesTbl(_db);
			_attachmentsTbl = new AttachmentsTbl(_db);
			_statusesTbl = new StatusesTbl(context, _db);
			_profilersTbl = new ProfilersTbl(context, _db);
			_contactListTbl = new ContactListsV2Tbl(context, _db);
			_blockListTable = new BlockListTbl(_db);
			
			_dynamic_menuTbl = new MenuTbl(_context, _db);
			_sendingMsgsTbl = new SendingMessagesTbl(_context, _db);
			_settingsTbl = new SettingsTbl(_db);
			_iaBillingTable = new IaBillingTbl(_context, _db);

            _generalSubscriptionTbl = new GeneralSubscriptionTbl(_db);
		    _subscriptionsTbl = new SubscriptionsTbl(_db);
		    _subscribersTbl = new SubscribersTbl(_db);
		    if(UiConst.getHasKeywords(_context)) {
		    	_keywordIaBillingTbl = new KeywordIaBillingTbl(_db);
		    	_keywordSubscriptionsTbl = new KeywordSubscriptionsTbl(_db);
		    }
			
			_logsTbl = new LogsTbl(_db);
			_responseListTbl = new ResponseListTbl(_context, _db);
			set_menuCategoryTbl(new MenuCategoryTbl(_db));
			
			if (Log.IS_LOG) {
				Log.i(TAG, "init DbHandler");
			}
		}
	}
	
	/**
	 * Creates the instance on the first call only; the context passed then is kept, and contexts
	 * passed on later calls are ignored.
	 */
	public static synchronized DbHandler getInstance(Context context) {
		if (DbHandler._instance == null) {
			DbHandler._instance = new DbHandler(context);
		}
		return _instance;
	}
	
	public SQLiteDatabase getDb() {
		return _db;
	}
	
	/**
	 * Inserts the default messages first, then the default status types, then the default
	 * statuses, all on the given database.
	 */
	public static void initDefaultStatuses(Context context, SQLiteDatabase db) {
	    initDefaultMessage(context, db);
		StatusTypesTbl.initDefault(context, db);
		StatusesTbl.initDefault(context, db);		
	}

	/**
	 * Inserts one message per entry of the status_messages resource inside a single transaction.
	 * If any insert throws, the exception is only logged and setTransactionSuccessful is skipped,
	 * so endTransaction rolls back every message from this call. The last argument of
	 * insertMessage receives the 1-based array index, the same slot that initDefaultBusyProfile
	 * fills with a status id.
	 */
	public static void initDefaultMessage(Context context, SQLiteDatabase db) {
		Resources res =  context.getResources();
		String[] statusMessages = res.getStringArray(R.array.status_messages);
		try {
			db.beginTransaction();
			for(int i = 0; i < statusMessages.length; i++) {
				String message = statusMessages[i];
				if(Log.IS_LOG) {
					Log.i(TAG, "inserted next default message : " + message);
				}
				// messages containing "$$" carry attachments
				if(message.indexOf("$$") >= 0) {
					// The MMS row is stored with empty text; its content lives only in the
					// attachment rows, which are linked by the returned message id.
					long mID = MessagesTbl.insertMessage(db, Message.TYPE_MMS, "", i + 1);
					ArrayList<Attachment> list = Attachment.parseAttachments(context, mID, message);
					for (Attachment attachment : list) {
						AttachmentsTbl.addNewAttachment(db, mID,
									attachment.getType(), 
									attachment.getFileName(), 
									attachment.getUrl());
					}
				}
				else {
					MessagesTbl.insertMessage(db, Message.TYPE_SMS, message, i + 1);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if(Log.IS_LOG) {
				Log.e(TAG, "Init Default Statuses exception : " + e.toString());
			}
		} finally {
			db.endTransaction();
		}
	}
		    
    /**
     * Builds the busy profile from the first entry of the statuses array and the first entry of
     * status_messages, in this order: status, message, link from status to message, then profile.
     * No transaction wraps these steps, so rows inserted before a failure stay in the database.
     * Returns the new profile id, or -1 when any step throws.
     */
    public static long initDefaultBusyProfile(Context context, SQLiteDatabase db) {
		long profileID = -1;
    	try {
			Resources res =  context.getResources();
			String[] statuses = res.getStringArray(R.array.statuses);
			String statusName = statuses[0];
			String[] messages = res.getStringArray(R.array.status_messages);
			String message = messages[0];
			long statusID = StatusesTbl.initDefaultStatus(db, statusName);
			long messageID = MessagesTbl.insertMessage(db, Message.TYPE_SMS, message, (int)statusID);
			StatusesTbl.assignMessage(db, statusID, messageID);
			profileID = ProfilersTbl.initDefault(db, statusID);
		} catch (Exception e) {
			if(Log.IS_LOG) {
				Log.e(TAG, "Init Default Statuses exception : " + e.toString());
			}
		}	
		
		return profileID;
	}

	/**
	 * Logs every row of the table as "-- col=value ..." with every column read as a string; query
	 * errors are logged and swallowed, and the cursor is always closed.
	 */
	public static synchronized void printTableData(SQLiteDatabase db, String tableName) {
		if (Log.IS_LOG) {
			Log.i(TAG, "printTableData for " + tableName);
		}
		
		Cursor cursor = null;
        try {
        	cursor = db.query(tableName, null, null, null, null, null, null);
        	if (cursor == null) {
        		if (Log.IS_LOG) {
        			Log.i(TAG, "Table " + tableName + " is empty. Cursor is null.");
        		}        		
        		return;
        	}
			while (cursor.moveToNext()) {
				int columnCount = cursor.getColumnCount();
				StringBuilder buf = new StringBuilder("-- ");
				for (int i=0; i<columnCount; ++i) {
					String colName = cursor.getColumnName(i);
					String colData = cursor.getString(i);
					buf.append(colName).append("=").append(colData).append(" ");
				}
				if (Log.IS_LOG) {
					Log.i(TAG, buf.toString());
				}
			}		
        } catch (Exception e) {
        	if (Log.IS_LOG) {
        		Log.e(TAG, "Error printTableData for table " + tableName, e);
        	}
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
	}
	
	/**
	 * Joins the ids into an IN-clause list, for example {3, 7, 9} gives "3,7,9". The last
	 * character is removed to drop the trailing comma, so the array must hold at least one id.
	 */
	public static String getInArgs(int[] ids) {
		StringBuilder buf = new StringBuilder();
		for (int id : ids) {
			buf.append(id).append(",");
		}
		buf.replace(buf.length()-1, buf.length(), "");
		return buf.toString();
	}
	
	/**
	 * Same joining as the int[] overload, applied to boxed ids; the list must not be empty.
	 */
	public static String getInArgs(ArrayList<Long> ids) {
		StringBuilder buf = new StringBuilder();
		for (Long id : ids) {
			buf.append(id).append(",");
		}
		buf.replace(buf.length()-1, buf.length(), "");
		return buf.toString();
	}
	
	/**
	 * Joins each object's string form with commas; a null element is written as "null", and the
	 * list must not be empty.
	 */
	public static String getInObjArgs(ArrayList<Object> objs) {
		StringBuilder buf = new StringBuilder();
		for (Object obj : objs) {
			buf.append(obj).append(",");
		}
		buf.replace(buf.length()-1, buf.length(), "");
		return buf.toString();
	}
	
	public ArrayList<ContactData> getContactsDataByStatus( int status_id, int list_type){
		return _contactListTbl.getContactsByStatus(status_id, list_type);		
	}
	
	/**
	 * Queues one sending row per recipient of the given status. The subscription branch returns
	 * early, so the contact-list path below runs only for other status types.
	 */
	public void createSendingMessages(final int profileId, final int runId, final int statusId, final int statsType, final String statusName, final int messageId, final int messageType) {
		
		if (Log.IS_LOG) {
			Log.i(TAG, "createSendingMessages profileId=" + profileId + " runId=" + runId + " statusId=" + statusId + " messageId=" + messageId);
		}
				
		// A subscription message goes to the numbers subscribed to the status's subscription.
		if (statsType == 4) {
			Status status = _statusesTbl.getStatus(statusId);
			// A missing status falls back to subscription id -1. Each subscribed phone gets its
			// own row, with its contact lookup resolved through ContactsHandler.
			for (String phone : _subscribersTbl.getSubscribedPhones(status == null ? -1 : status.getSubscrId())) {
				_sendingMsgsTbl.addForSending(profileId, runId, statsType, statusName,
						ContactsHandler.getInstance(_context).getContactLookup(phone), messageType, phone, messageId);
			}
			return;
		}

		ArrayList<ContactData> contactList = getContactsDataByStatus(statusId, ContactListsV2Tbl.LIST_TYPE_SENDING);

		// Lists of up to CHANK_SIZE contacts are inserted in one call. Longer lists are cut into
		// subList slices, for example 450 contacts give the ranges [0,200), [200,400) and
		// [400,450).
		if(contactList.size() <= CHANK_SIZE) {
			_sendingMsgsTbl.addArrForSending(profileId, runId, statusId, statsType, statusName, messageId, messageType, contactList);
		} else {
			int i = 0;
			int j = 0;
			do {
				// j is clamped to the list size, so the last slice may be shorter; the loop stops
				// once j reaches the size.
				j = i + CHANK_SIZE >= contactList.size() ? contactList.size() : i + CHANK_SIZE;
					List<ContactData> arrSend = contactList.subList(i, j);
					_sendingMsgsTbl.addArrForSending(profileId, runId, statusId, statsType, statusName, messageId, messageType, arrSend);
					i = j;
			} while(j < contactList.size());
		}
	}
	
	public void setResendErrorAndCancelledMessages(long profileId, int runId) {
	    _sendingMsgsTbl.setResendErrorAndCancelledMessages(profileId, runId);
	}
	
	public void setResendErrorMessages(int sendingMessageId) {
	    _sendingMsgsTbl.setResendErrorMessages(sendingMessageId);
	}
	
	public ArrayList<BlockData> getBlockListData(int block_status) {
		return _blockListTable.getBlockList(block_status);
	}
	
	public void closeDatabase() {
		_dbOpenHelper.close();
	}
	
	/**
	 * @return the _profilersTbl
	 */
	public ProfilersTbl getProfilersTbl() {
		return _profilersTbl;
	}

	/**
	 * @return the _statusesTbl
	 */
	public StatusesTbl getStatusesTbl() {
		return _statusesTbl;
	}
	
	public StatusTypesTbl getStatusTypesTbl() {
        return _statusTypesTbl;
    }
	
	public GeneralSubscriptionTbl getGeneralSubscriptionTbl() {
        return _generalSubscriptionTbl;
    }
	
	public IaBillingTbl getIaBillingTbl() {
	    return _iaBillingTable;
	}

    public KeywordIaBillingTbl getKeywordIaBillingTbl() {
        return _keywordIaBillingTbl;
    }
    
    public KeywordSubscriptionsTbl getKeywordSubscriptionsTbl() {
		return _keywordSubscriptionsTbl;
	}

	/**
	 * @return the _contactListTbl
	 */
	public ContactListsV2Tbl getContactListsTbl() {
		return _contactListTbl;
	}
	
	/**
	 * @return the _messagesTbl
	 */
	public MessagesTbl getMessagesTbl() {
    	return _messagesTbl;
	}

	/**
	 * @return the _dynamic_menuTbl
	 */
	public MenuTbl getMenuTbl() {
		return _dynamic_menuTbl;
	}
	
	/**
	 * Replaces the MenuTbl with a new instance built on the same connection; callers that kept the
	 * old reference from getMenuTbl go on using the old object.
	 */
	public void updateMenuTbl() {
	    _dynamic_menuTbl = new MenuTbl(_context, _db);
	}

	public SettingsTbl getSettingsTbl() {
		return _settingsTbl;
	}	
	
	public BlockListTbl getBlockListTbl() {
		return _blockListTable;
	}	

	/**
	 * @return the _attachmentsTbl
	 */
	public AttachmentsTbl getAttachmentsTbl() {
		return _attachmentsTbl;
	}

    /**
     * @return the _sendingMsgsTbl
     */
    public SendingMessagesTbl getSendingMessagesTbl() {
        return _sendingMsgsTbl;
    }

    /**
     * @return the _logsTbl
     */
    public ResponseListTbl getResponseListTbl() {
        return _responseListTbl;
    }

    public LogsTbl getLogsTbl() {
        return _logsTbl;
    }
    
    public Cursor getAllPendingMmsMessages() {
    	return _sendingMsgsTbl.getAllSendingMmsMessages();
    }
    
    public Cursor getPendingRetryMmsMessage(final long limit_timestamp) {
    	return _sendingMsgsTbl.getPendingRetryMessage(limit_timestamp);
    }

    public Cursor getPendingRetryMessagesWithLimit(final String limit) {
        return _sendingMsgsTbl.getPendingRetryMessagesWithLimit(limit);
    }
    
    /**
     * Updates the sending_mms_v2 row whose id matches messageId and returns true only if at least
     * one row changed.
     */
    public boolean updatePendingMsgs(long messageId, ContentValues newValues) {
        final int updatedRows = _db.update("sending_mms_v2", newValues, SendingMessagesTbl.WHERE_ID, new String[] {String.valueOf(messageId)});
        return updatedRows > 0;
    }
    
    /**
     * @return Profile by profileId
     */
    public Profile getProfile(long profileId, boolean forceAndroidContactsRefreshing) {
        if (Log.IS_LOG) {
            Log.i(TAG, "getProfile profileId=" + profileId + " refreshContactIds=" + forceAndroidContactsRefreshing);
        }
        
        Profile profile = getProfilersTbl().getProfileById(profileId);
        if (profile == null) {
            // Profile is null
            if (Log.IS_LOG) {
                Log.i(TAG, "getProfile return NULL");
            }
        } else {
            if (Log.IS_LOG) {
                Log.i(TAG, "find profile for status=" + profile.getStatusId());
            }
            // Find Status for current profile
            Status status = getStatus(profile.getStatusId(), forceAndroidContactsRefreshing);
            profile.setStatus(status);
            if (Log.IS_LOG) {
                Log.i(TAG, "getProfile " + profile.descString());
            }        
        }
        return profile;
    }
    
    /**
     * Creates a profile using Profile CursorULoader as a source
     * @param loaderProfile
     */
    public Profile getProfile(Cursor loaderProfile, boolean checkSentError) {
        // Builds the profile from the current cursor row without re-reading the profiles table,
        // then attaches the status without refreshing contacts. hasSentError is true when the
        // sending table counts at least one error message for this profile id.
        Profile profile = ProfilersTbl.createProfile(loaderProfile);
        Status status = getStatus(profile.getStatusId(), false);
        profile.setStatus(status);
        profile.setHasSentError(getSendingMessagesTbl().errorSentMessagesCount(profile.getId()) > 0);
        if (Log.IS_LOG) {
            Log.i(TAG, "Profile " + profile.descString());
        }            
        return profile;
    }
    
    /**
     * Creates a SentData using Sent Messages CursorULoader as a source
     * @param loaderSendingMsg
     * @param fullInfo
     */
    public SentData getSentData(Cursor loaderSendingMsg, boolean fullInfo) {
        // fullInfo selects getDetailsSentData, which reads fixed column positions and looks up the
        // message text; otherwise the SentData constructor reads the cursor itself.
        SentData sentData = null;
        if (fullInfo) {
            // FULL Information
            sentData = getDetailsSentData(loaderSendingMsg);
        } else {
            // Simple info is required
            sentData = new SentData(loaderSendingMsg);
        }
        return sentData;
    }
    
    /**
     * Creates a SentData using Sent Messages CursorULoader as a source
     * also adds such information as a phone number, sent date sending status
     * and sent message
     * @param sendingMsg
     */
    public SentData getDetailsSentData(Cursor sendingMsg) {
        // Columns are read by position 0 to 7, so the cursor's projection must keep the order id,
        // profile id, run id, start time, status, lookup, phone, message id.
        SentData sentData = new SentData();
        
        sentData.setId(sendingMsg.getInt(0));
        sentData.setProfileId(sendingMsg.getLong(1));
        sentData.setRunId(sendingMsg.getInt(2));
        // Start sending time
        sentData.setStartSendingTime(sendingMsg.getLong(3));
        // Status
        sentData.setStatus(sendingMsg.getInt(4));
        // Lookup
        sentData.setContactLookup(sendingMsg.getString(5));
        // Phone Number
        sentData.setPhoneNumber(sendingMsg.getString(6));
        // Message
        int messageId = sendingMsg.getInt(7);
        Message message = getMessagesTbl().getMessageById(messageId);
        String sentText = null;
        // A missing message gives empty text. SMS text is taken as is, and MMS text is the
        // concatenated contents of its text attachments' files, with other attachment types
        // skipped. Any other message type leaves sentText null.
        if (message == null) {
            sentText = "";
        } else if (message.getType() == Message.TYPE_SMS) {
            sentText = message.getMessageText();
        } else if (message.getType() == Message.TYPE_MMS) {
            ArrayList<Attachment> attachments = getAttachmentsTbl().getAttachmentsByMessageId(message.getId());
            StringBuilder msgTextBuf = new StringBuilder();
            for (Attachment att : attachments) {
                if (att.getType() == Attachment.TYPE_TEXT) {
                    msgTextBuf.append(FileUtils.fileToString(att.getUrl()));                            
                }
            }
            sentText = msgTextBuf.toString();
        }
        sentData.setSentText(sentText);
        
        return sentData;        
    }
    
    /**
     * Extracts the Status from the DB using statusId extracted from passed profile
     * @param statusId
     * @param forceAndroidContactsRefreshing
     */
    public Status getStatus(int statusId, boolean forceAndroidContactsRefreshing) {
        // Assembles a Status with its message, emergency and personalized contact lists, and block
        // list. Negative ids return null at once, and an unknown id returns null after the lookup.
        if (Log.IS_LOG) {
            Log.i(TAG, "getStatus status_id=" + statusId + " refreshContactIds=" + forceAndroidContactsRefreshing);
        }
        if (statusId < 0) {
            return null;
        }
        Status status =  getStatusesTbl().getStatus(statusId);
        if (status == null) {
            if (Log.IS_LOG) {
                Log.i(TAG, "getStatus Status NULL");
            }
        } else {
            Message message = getMessagesTbl().getMessageById(status.getMsgId());
            status.setMessage(message);
            
            // The refresh runs before the lists are read, so the lists below carry the refreshed
            // contact ids.
            if (forceAndroidContactsRefreshing) {
                getContactListsTbl().refreshContactIdsByLookups(_context, statusId, ContactListsV2Tbl.LIST_TYPE_EMERGENCY);
                getContactListsTbl().refreshContactIdsByLookups(_context, statusId, ContactListsV2Tbl.LIST_TYPE_PERSONALIZED);
            }
            
            ArrayList<ContactData> contactList = getContactListsTbl().getContactsByStatus(statusId, ContactListsV2Tbl.LIST_TYPE_EMERGENCY);
            status.setList(ContactListsV2Tbl.LIST_TYPE_EMERGENCY, contactList);
            contactList = getContactListsTbl().getContactsByStatus(statusId, ContactListsV2Tbl.LIST_TYPE_PERSONALIZED);
            status.setList(ContactListsV2Tbl.LIST_TYPE_PERSONALIZED, contactList);
            
            // The block list is looked up with the status id as its key.
            ArrayList<BlockData> blockList = getBlockListTbl().getBlockList(statusId);
             status.setBlockList(blockList);
        }
        
        return status;
    }
    
    /**
     * Gets profile id using sending message id
     * @param sendingMsgId
     * @return profile id or -1 if there is no sent message
     */
    public int getProfileIdBySendingMessageId(long sendingMsgId) {
        // Negative ids return -1 without a query; otherwise the sending table supplies the profile
        // id.
        if (sendingMsgId < 0) {
            return -1;
        }
        return getSendingMessagesTbl().getProfileIdBySendingMessageId(sendingMsgId);
    }

    /**
     * Gets status id using sending message id
     * @param sendingMsgId
     * @return satatus id or -1 if there is no message
     */
    public int getStatusIdBySendingMessageId(long sendingMsgId) {
        // Resolves the status in two lookups: the sending row gives the message id, and that
        // message gives its status id. Returns -1 when either row is missing.
        if (sendingMsgId < 0) {
            return -1;
        }
        SendingMmsMessage sendingMsg = getSendingMessagesTbl().getSendingMmsMessageById(sendingMsgId);
        if (sendingMsg != null) {
            Message  message = getMessagesTbl().getMessageById(sendingMsg.getMessageId());
            return message != null ? message.getStatusId() : -1;            
        }
        return -1;
    }
    
    /**
     * Deletes the message assigned to the given contact-list row; the row is read first to learn
     * its message id.
     */
    public void removeAssignedMessage(int contactId) {
		ContactData cd = getContactListsTbl().getContactById(contactId);
        getMessagesTbl().deleteMessage(cd.getMessageId());
	}

	/**
	 * @return the _menuCategoryTbl
	 */
	public MenuCategoryTbl get_menuCategoryTbl() {
		return _menuCategoryTbl;
	}

	/**
	 * @param _menuCategoryTbl the _menuCategoryTbl to set
	 */
	public void set_menuCategoryTbl(MenuCategoryTbl _menuCategoryTbl) {
		this._menuCategoryTbl = _menuCategoryTbl;
	}

    /**
     * @return the _subscriptionsTbl
     */
    public SubscriptionsTbl getSubscriptionsTbl() {
        return _subscriptionsTbl;
    }
    
    /**
     * @return the _subscribersTbl
     */
    public SubscribersTbl getSubscribersTbl() {
        return _subscribersTbl;
    }
    
    /**
     * Checks if all scheduled or started sent messages for asked PROFILE id and PROFILE Run id were changed their status
     * from PENDING to other one
     * @param profileId
     * @param runId
     */
    public boolean ifSenderProfileWorkingFinish(int profileId, int runId) {
    	return _sendingMsgsTbl.ifSenderProfileWorkingFinish(profileId, runId);
    }
    
    /**
     * Gets sending progress for the profile
     * @param context
     * @param profileId
     */
    public SentData getSendingProgress(Context context, int profileId) { 
        // Reads through the sent-list content provider, filtered by profile id, and builds
        // SentData from the first row only. Returns null when there are no rows or the query
        // throws. The SentData is built before the finally block closes the cursor.
        Log.i(TAG, "getSendingProgress profileId=" + profileId);
        ContentResolver cr = context.getContentResolver();
        // Run Query
        Cursor query = null;
        try {
            query = cr.query(SentListContentProvider.CONTENT_URI, null, SendingMessagesTbl.WHERE_PROFILE_ID, 
                    new String[] {String.valueOf(profileId)}, null);
            if (query != null && query.moveToFirst()) {
                return new SentData(query);
            }            
        } catch (Exception e) {
            Log.e(TAG, "getSendingProgress exception=" + e.getMessage(), e);
        } finally {
            if (query != null) {
                query.close();
            }
        }
        
        return null;
    }
    
    /**
     * Returns quantity of keywords that is already used 
     */
    public int getUsedKeywordsCount() {
        // Selects the non-empty keywords of statuses used by at least one active profile. Because
        // of the IN subquery, a status shared by several active profiles is counted once.
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("keywords");
        query.append(" from ");
        query.append("statuses");
        query.append(" where ");
        query.append("keywords");
        query.append(" !='' AND ");
        query.append("id");
        query.append(" in ( SELECT ");
        query.append("status_id");
        query.append(" from ");
        query.append("profilers");
        query.append(" WHERE ");
        query.append("is_active");
        query.append("=");
        query.append("1");
        query.append(" )");
        Cursor cursor = null;
        int keywordsCount = 0;
        try {
            cursor = _db.rawQuery(query.toString(), null);
            if (cursor == null) {
                return 0;
            }   

            while (cursor.moveToNext()) {
                String keywords = cursor.getString(0);
                if (!TextUtils.isEmpty(keywords)) {
                    // Counts comma-separated entries; String.split drops trailing empty strings,
                    // so "a,b,c" counts 3 and "a,b," counts 2.
                    String[] keywordsArr = keywords.split(SELECTION_DELIMITER);
                    int keywordsQnt = keywordsArr.length;
                    keywordsCount += keywordsQnt;
                }
                
            }
            
            Log.i(TAG, "getUsedKeywordsCount keywordsCount=" + keywordsCount);
        } catch (Exception e) {
            Log.e(TAG, "getUsedKeywordsCount exception=" + e.getMessage(), e);
            // Any query failure yields 0 rather than a partial count.
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        
        return keywordsCount;
    }
	
}
