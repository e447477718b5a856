/*
 * Runs contact-group jobs one at a time on the IntentService worker thread: loading a group's
 * contacts into a status list, adding lookup keys to a status list, adding raw contacts to a
 * group, importing a file into a group, and exporting a group. The static starter methods pack an
 * action string and extras into an Intent and call startService, and onHandleIntent reads them
 * back and dispatches on the action. While a job runs, its TYPE_ value sits in the static
 * currentType, which getProcessType exposes. Progress from ContactsHandler and DbHandler goes
 * through LoadProgressListener, which scales each stage into a slice of 0..100 for the single
 * static UI progress listener. Import results go through LoadProcessListener instead, and import
 * is the only job that posts a notification.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.core.app.NotificationCompat;

import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.GroupContactsActivity;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class AddContactGroupIntentService extends IntentService {

    protected static final String TAG = "AddContactGroupIntentService";

    /**
     * Values stored in currentType and returned by getProcessType; TYPE_NONE means no job is being
     * handled.
     */
    public static final int TYPE_NONE = 1;
    public static final int TYPE_LOAD_CONTACTS = 2;
    public static final int TYPE_ADD_CONTACTS_TO_STATUS_LIST = 3;
    public static final int TYPE_ADD_RAW_CONTACTS_TO_GROUP = 4;
    public static final int TYPE_IMPORT_CONTACTS_TO_GROUP = 5;
    public static final int TYPE_EXPORT_GROUP_CONTACTS = 6;

    /**
     * Only the static starters below set these actions and only onHandleIntent compares them; an
     * Intent with any other action does nothing beyond resetting currentType.
     */
    private static final String ACTION_LOAD_CONTACTS = "load_contacts";
    private static final String ACTION_ADD_CONTACTS_TO_STATUS_LIST = "add_contacts_to_status_list";
    private static final String ACTION_ADD_RAW_CONTACTS_TO_GROUP = "add_contacts_to_group";
    private static final String ACTION_IMPORT_CONTACTS_TO_GROUP = "import_contacts_to_group";
    private static final String ACTION_EXPORT_GROUP_CONTACTS = "export_group_contacts";

    /**
     * One fixed id, so each notify replaces the previous notification and removeNotification can
     * cancel it without a reference to the service.
     */
    private static final int notifId = 111;

    /**
     * Extra keys shared by the starters and onHandleIntent; both sides must use the same constant
     * for a value to arrive.
     */
    private static final String GROUP_ID = "group_id";
    private static final String GROUP_NAME = "group_name";
    private static final String STATUS_ID = "status_id";
    private static final String LIST_TYPE = "list_type";
    private static final String CONTACTS_LOOKUPS = "contacts_lookups";
    private static final String FILE_URI = "file_uri";
    private static final String RAW_CONTACTS_IDS = "raw_contact_ids";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String ACCOUNT_TYPE = "account_type";

    /**
     * Static, so a screen can register without binding to the service; each field holds one
     * listener and a new registration replaces the old one.
     */
    private static ProgressListener uiProgressListener;
    private static ProcessListener uiProcessListener;

    /**
     * Static so getProcessType can read it without a service instance.
     */
    private static int currentType = TYPE_NONE;


    private DbHandler dbHelper;
    private Context mContext;
    private ContactsHandler contactsHandler;

    private NotificationManager notificatioMngr;
    private NotificationCompat.Builder notificationBuilder;


    public AddContactGroupIntentService() {
        super("AddContactGroupIntentService");
    }

    public AddContactGroupIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();
        dbHelper = DbHandler.getInstance(mContext);
        contactsHandler = ContactsHandler.getInstance(mContext);

        notificatioMngr = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

        // Kept in a field so stopNotification can update the notification that showNotification
        // built, keeping its title and tap intent.
        notificationBuilder = new NotificationCompat.Builder(mContext);
    }


    /**
     * Posts the notification under notifId; tapping it opens GroupContactsActivity with the group
     * id, name and account passed as extras.
     */
    private void showNotification(String title, String message, boolean isProgress,long groupId, String groupName, String accountName, String  accountType){


        notificationBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification);


        Intent resultIntent = new Intent(this, GroupContactsActivity.class);
        resultIntent.putExtra("groupId", groupId);
        resultIntent.putExtra("groupName", groupName);
        resultIntent.putExtra("accountName", accountName);
        resultIntent.putExtra("accountType", accountType);
        // A service has no activity task, so NEW_TASK is needed to start an activity from it;
        // CLEAR_TASK drops whatever that task already holds.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent;

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same PendingIntent
        // and overwrites its extras with the newest group.
        resultPendingIntent =PendingIntent.getActivity(this,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent);

        // True gives a determinate bar of max 100; inside this branch the ternary yields 0, so it
        // starts empty. False gives an indeterminate bar, which is what the import branch asks
        // for.
        if (isProgress) {
            notificationBuilder.setProgress(100, isProgress ? 0 : 100, false);
        } else {
            notificationBuilder.setProgress(0, 0, true);
        }

        // The notification is dismissed when the user taps it.
        notificationBuilder.setAutoCancel(true);

        notificatioMngr.notify(notifId, notificationBuilder.build());
    }

    /**
     * setProgress(0,0,false) removes the bar; title and tap intent are the ones left on the shared
     * builder by the earlier showNotification call.
     */
    private void stopNotification(String completeText) {
        notificationBuilder.setContentText(completeText).setProgress(0,0,false);
        notificatioMngr.notify(notifId, notificationBuilder.build());
    }


    /**
     * Static and needs only a Context, so code outside the service can dismiss the notification by
     * its fixed id.
     */
    public static final void removeNotification(Context context) {
        NotificationManager notificatioMngr = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
        notificatioMngr.cancel(notifId);
    }

    /**
     * redirect a progress percent to registered activity  to show action progress in UI
     * @param persent current progress from some child listener, usually from DB calls
     */
    private void notifyUiProgressListener(int persent){
        // Copied to a local first so a concurrent removeUiProgressListener cannot null the field
        // between the check and the call.
        ProgressListener listener = uiProgressListener;
        if (listener != null){
            listener.onProgress(persent);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null){
            final String action = intent.getAction();
            // Defaults to 0 when absent; the status-list action sends no group or account extras,
            // so for it these are 0 and null.
            final long groupId = intent.getLongExtra(GROUP_ID, 0l);
            final String groupName = intent.getStringExtra(GROUP_NAME);
            final String accountName = intent.getStringExtra(ACCOUNT_NAME);
            final String accountType = intent.getStringExtra(ACCOUNT_TYPE);
            int statusId;
            int listType;
            String[] contactsLookups;
            String[] rawContactsIds;

            String message;
            String title;
            if (Log.IS_LOG) Log.i(TAG, "onHandleIntent action : "+action);
            if(ACTION_LOAD_CONTACTS.equals(action)){
                this.currentType = TYPE_LOAD_CONTACTS;

                statusId = intent.getIntExtra(STATUS_ID, 0);
                listType = intent.getIntExtra(LIST_TYPE, 0);

                // The group read maps onto 0..30 and the insert onto 40..100, so nothing between
                // 30 and 40 is reported. For example, an insert report of 50 becomes 40 +
                // 60*50/100 = 70.
                ArrayList<String[]> contactsIds = contactsHandler.getContactsOfCroup(groupId,new LoadProgressListener(0,30));

                //TODO maybe load to the List as the RECEIVED contacts lookups array
                dbHelper.getContactListsTbl().insertContactsToList(mContext, statusId, listType, contactsIds, new LoadProgressListener(40,100));

                // After both stages return, the UI listener receives onFinish with code 1
                // directly, whatever the progress listeners reported.
                ProgressListener listener = uiProgressListener;
                if (listener != null){
                    listener.onFinish(1, null);
                }
            }else if(ACTION_ADD_CONTACTS_TO_STATUS_LIST.equals(action)){
                this.currentType = TYPE_ADD_CONTACTS_TO_STATUS_LIST;

                statusId = intent.getIntExtra(STATUS_ID, 0);
                listType = intent.getIntExtra(LIST_TYPE, 0);
                // When started through insertContactsToStatusList this array is non-null and
                // non-empty, because that starter sends nothing otherwise.
                contactsLookups = intent.getStringArrayExtra(CONTACTS_LOOKUPS);

            //TODO maybe load to the List as the RECEIVED contacts lookups array
                dbHelper.getContactListsTbl().insertContactsToList(statusId, listType, contactsLookups, new LoadProgressListener(40,100));

                ProgressListener listener = uiProgressListener;
                if (listener != null){
                    listener.onFinish(1, null);
                }
            }else if(ACTION_ADD_RAW_CONTACTS_TO_GROUP.equals(action)){
                this.currentType = TYPE_ADD_RAW_CONTACTS_TO_GROUP;

                rawContactsIds = intent.getStringArrayExtra(RAW_CONTACTS_IDS);

                // Range 10..100: a report of 50 becomes 10 + 90*50/100 = 55.
                ContactsHandler.getInstance(mContext).addContactsToGroup(groupId, rawContactsIds, new LoadProgressListener(10,100));

                ProgressListener listener = uiProgressListener;
                if (listener != null){
                    listener.onFinish(1, null);
                }
            }else if(ACTION_IMPORT_CONTACTS_TO_GROUP.equals(action)){
                this.currentType = TYPE_IMPORT_CONTACTS_TO_GROUP;

                // The URI travels as a String because the starter put fileUri.toString() into the
                // extra.
                String fileUriStr = intent.getStringExtra(FILE_URI);

                title =  mContext.getResources().getString(R.string.import_csv_title);
                message = mContext.getResources().getString(R.string.import_csv_message);

                // False gives an indeterminate bar, since the import reports no percent. The
                // import runs synchronously, so the notification stays in progress until the call
                // returns, and then stopNotification swaps in the completion text.
                showNotification(title, message, false, groupId, groupName, accountName, accountType);

                // Results go to uiProcessListener through LoadProcessListener, not to the progress
                // listener.
                ContactsHandler.getInstance(mContext).importContactsFromFileToGroup(accountName, accountType, groupId, fileUriStr, new LoadProcessListener());

                message =  mContext.getResources().getString(R.string.import_complete);

                stopNotification(message);
            }else if(ACTION_EXPORT_GROUP_CONTACTS.equals(action)){
                this.currentType = TYPE_EXPORT_GROUP_CONTACTS;

                // This branch posts no notification and sends no onFinish itself; the UI hears of
                // completion only through the listener passed in.
                ContactsHandler.getInstance(mContext).exportGroupContacts(groupId, groupName, new LoadProgressListener(10,100));

            }
            // Reached after every action, including an unknown one, so getProcessType returns
            // TYPE_NONE between jobs.
            this.currentType = TYPE_NONE;

        }
    }

    /**
     * Starts this service to add the given contacts to a status list. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void insertContactsToStatusList(Context context, int status_id, int list_type, String[] contactsLookups) {
        // A null or empty array starts no service, only logs, so the handler never receives an
        // empty list from this starter.
        if(contactsLookups != null && contactsLookups.length != 0){
            if (Log.IS_LOG) {
                Log.i(TAG, "AdsConfigurationUpdateService.insertContactsToStatusList status_id="
                        +status_id+" list_type="+list_type+" contactsIds length="+contactsLookups.length);
            }
            Intent intent = new Intent(context, AddContactGroupIntentService.class);
            intent.setAction(ACTION_ADD_CONTACTS_TO_STATUS_LIST);
            intent.putExtra(STATUS_ID, status_id);
            intent.putExtra(LIST_TYPE, list_type);
            intent.putExtra(CONTACTS_LOOKUPS, contactsLookups);
            context.startService(intent);
        }else{
            if (Log.IS_LOG) {
                Log.i(TAG, "AdsConfigurationUpdateService.insertContactsToStatusList for EMPTY contacts list. Return.");
            }
        }

    }

    /**
     * Despite the name, this queues ACTION_ADD_RAW_CONTACTS_TO_GROUP. That branch uses only the
     * group id and the raw contact ids, and it returns early without starting anything when the
     * ids are null or empty.
     */
    public static void loadContactsToGroup(Context context,long group_id, String groupName, String accountName, String accountType, String[] rawContactsIds) {
        if(rawContactsIds != null && rawContactsIds.length != 0){
            if (Log.IS_LOG) {
                Log.i(TAG, "AdsConfigurationUpdateService.loadContactsToGroup group_id="
                        +group_id+" contactsIds length="+rawContactsIds.length);
            }
            Intent intent = new Intent(context, AddContactGroupIntentService.class);
            intent.setAction(ACTION_ADD_RAW_CONTACTS_TO_GROUP);
            intent.putExtra(GROUP_ID, group_id);
            intent.putExtra(GROUP_NAME, groupName);
            intent.putExtra(ACCOUNT_NAME, accountName);
            intent.putExtra(ACCOUNT_TYPE, accountType);            
            intent.putExtra(RAW_CONTACTS_IDS, rawContactsIds);
            context.startService(intent);
        }else{
            if (Log.IS_LOG) {
                Log.i(TAG, "AdsConfigurationUpdateService.loadContactsToGroup for EMPTY contacts list. Return.");
            }
        }
    }

    /**
     * Queues ACTION_LOAD_CONTACTS; no account type extra is sent, so accountType reads as null in
     * onHandleIntent.
     */
    public static void loadContactsFromGroup(Context context, long group_id, String groupName, String accountName, int status_id, int list_type) {
        if (Log.IS_LOG) {
            Log.i(TAG, "AdsConfigurationUpdateService.loadAdsConfiguration status_id="+status_id+" list_type="+list_type);
        }
        Intent intent = new Intent(context, AddContactGroupIntentService.class);
        intent.setAction(ACTION_LOAD_CONTACTS);
        intent.putExtra(GROUP_ID, group_id);
        intent.putExtra(GROUP_NAME, groupName);
        intent.putExtra(STATUS_ID, status_id);
        intent.putExtra(LIST_TYPE, list_type);
        intent.putExtra(ACCOUNT_NAME, accountName);
        context.startService(intent);
    }


    /**
     * Calling this method starts import contacts
     * from the file Uri into the selected GROUP.
     *
     * **/
    public static void importContactsToGroup(Context context, String accountName, String accountType, long group_id, String groupName,
                                             Uri fileUri) {

        // fileUri must be non-null: it is dereferenced here when logging is on, and always at the
        // putExtra below, so a null throws in the caller's thread before any Intent is sent.
        if (Log.IS_LOG) {
            Log.i(TAG, "AdsConfigurationUpdateService.importContactsToGroup group_id="
                    +group_id+" fileUri="+fileUri.toString());
        }
        Intent intent = new Intent(context, AddContactGroupIntentService.class);
        intent.setAction(ACTION_IMPORT_CONTACTS_TO_GROUP);
        intent.putExtra(ACCOUNT_NAME, accountName);
        intent.putExtra(ACCOUNT_TYPE, accountType);
        intent.putExtra(GROUP_ID, group_id);
        intent.putExtra(GROUP_NAME, groupName);
        intent.putExtra(FILE_URI, fileUri.toString());
        context.startService(intent);
    }


    /**
     * The export branch reads only the group id and name; the account extras are carried but
     * unused there.
     */
    public static void exportGroupContacts(Context context, long group_id, String groupName, String accountName, String accountType) {
        if (Log.IS_LOG) {
            Log.i(TAG, "AdsConfigurationUpdateService.exportGroupContacts group_id="
                    +group_id);
        }
        Intent intent = new Intent(context, AddContactGroupIntentService.class);
        intent.setAction(ACTION_EXPORT_GROUP_CONTACTS);
        intent.putExtra(GROUP_ID, group_id);
        intent.putExtra(GROUP_NAME, groupName);
        intent.putExtra(ACCOUNT_NAME, accountName);
        intent.putExtra(ACCOUNT_TYPE, accountType);
        context.startService(intent);
    }

    /**
     * Replaces any listener already registered; only one UI progress listener exists at a time.
     */
    public static void addUiProgressListener(ProgressListener listener){
        if (Log.IS_LOG) {
            Log.i(TAG, "addUiProgressListener listener="+listener);
        }
        uiProgressListener = listener;
    }

    /**
     * Clears whichever listener is registered, without checking who registered it.
     */
    public static void removeUiProgressListener(){
        if (Log.IS_LOG) {
            Log.i(TAG, "removeUiProgressListener");
        }
        uiProgressListener = null;
    }

    public static void addUiProcessListener(ProcessListener listener){
        if (Log.IS_LOG) {
            Log.i(TAG, "addUiProcessListener listener="+listener);
        }
        uiProcessListener = listener;
    }

    public static void removeUiProcessListener(){
        if (Log.IS_LOG) {
            Log.i(TAG, "removeUiProcessListener");
        }
        uiProcessListener = null;
    }

    /**
     * Lets a caller see which job the worker is running; TYPE_NONE between jobs.
     */
    public static int getProcessType(){
        return currentType;
    }

    @Override
    public void onDestroy() {

        // The service is destroyed once its queue is empty, so clearing here means a screen must
        // register again before the next job's progress reaches it.
        uiProgressListener = null;
        uiProcessListener = null;
        super.onDestroy();
    }

    /**
     * An inner class rather than a static one, because onProgress calls the service's
     * notifyUiProgressListener.
     */
    public class LoadProgressListener implements ProgressListener{

        int mStart = 0;
        int mEnd = 100;
        int processPercent = 100;

        LoadProgressListener (int start, int end){
            mStart = start;
            mEnd = end;

            // Width of this stage's slice: for (40,100) it is 60.
            processPercent = mEnd - mStart;

            if (Log.IS_LOG) {
                Log.i(TAG, "LoadProgressListener mStart="+mStart+" mEnd="+mEnd+" processPercent="+processPercent);
            }

        }

        @Override
        public void onProgress(int persent) {
            // Multiplying before dividing keeps integer precision: with start 0, end 30 and
            // persent 33, the result is 0 + 30*33/100 = 9, whereas 33/100 first would give 0.
            int fullProcessPersent = mStart + ((processPercent*persent)/100);

            if (Log.IS_LOG) {
                Log.i(TAG, "ProgressListener onProgress persent="+persent+" fullProcessPersent="+fullProcessPersent);
            }

            notifyUiProgressListener(fullProcessPersent);
        }

        /**
         * Completion is passed through unchanged; only progress is rescaled.
         */
        @Override
        public void onFinish(int errorCode, String msg) {
            ProgressListener listener = uiProgressListener;
            if (listener != null){
                listener.onFinish(errorCode, msg);
            }
        }
    }

    /**
     * Forwards import results and errors as they are to the static process listener, and is
     * dropped silently when none is registered.
     */
    public class LoadProcessListener implements ProcessListener{

        @Override
        public void onFinish(int sucess, ArrayList<Integer> badData,
                             ArrayList<Integer> duplicate, ArrayList<Integer> error) {

            ProcessListener listener = uiProcessListener;
            if (listener != null){
                listener.onFinish(sucess, badData, duplicate, error);
            }

        }

        @Override
        public void onError(int errorCode) {

            ProcessListener listener = uiProcessListener;
            if (listener != null){
                listener.onError(errorCode);
            }
        }

    }

}
