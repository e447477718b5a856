/*
 * Screen for editing the subscription records in the database's subscriptions table. A spinner
 * lists them, five text fields show the chosen record, and buttons add, delete, save or open its
 * subscribers list. _subscription_id holds the chosen id and _currentSubscription the entry the
 * fields were loaded from. initSubscriptions reloads the list from the database and calls
 * initSelectedData, which selects the entry by id and fills the fields. Switching, adding,
 * deleting and saving all end in that reload, and switching or adding first writes the open fields
 * back through saveData.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class EditSubscriptionMessage extends BaseActivity implements AdapterView.OnItemSelectedListener{

    private static final String TAG  = "EditSubscriptionMessage";
    
    private Spinner              _subscriptions;
    private ArrayAdapter<SubscriptionData>        _subscriptionDataAdapter;
    /**
     * Id of the chosen subscription, or -1 when none is chosen (no Intent extra, or just after a
     * delete); getCurrentSubscription fills it in when exactly one subscription exists.
     */
    private int                             _subscription_id;
    private EditText                        subscriptionOfferEdit;
    private EditText                        subscriptionNameEdit;
    private EditText                        subscriptionKeywordEdit;
    private EditText                        unsubscriptionKeywordEdit;
    private EditText                        subscribeOfferReplayEdit;
    
    private ImageView                       subscriptionOfferTooltip;
    private ImageView                       subscritionKeywordsTooltip;
    private ImageView                       unsubscritionKeywordsTooltip;
    private ImageView                       subscritionOfferReplayTooltip;
    private ImageView                       addSubscritionTooltip;

    private ImageView                       editSubscribersList;
    
    private DbHandler                       _dbHelper;
    private ImageView                       addButton;
    private ImageView                       deleteButton;
    private Button                          saveBtn;
    private Button                          exportBtn;
    private Button                          sendMsgBtn;

    /**
     * Entry whose values were loaded into the fields; null when none matched, which turns saveData
     * into a no-op.
     */
    private SubscriptionData                _currentSubscription;

    @Override
    public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
        if( Log.IS_LOG ) Log.i(TAG, "onItemSelected position="+position+" id="+id);
        saveData(false);
        SubscriptionData selected = _subscriptionDataAdapter.getItem(position);
        if (_subscription_id != selected.getId()) {
            _subscription_id = selected.getId();
            initSelectedData();
        }
    }

    @Override
    public void onNothingSelected( AdapterView<?> parent ) {
    }

    @Override
    protected boolean initialization( Bundle bundle ) {
        if( Log.IS_LOG ) Log.i(TAG, "initialization");
        _dbHelper = DbHandler.getInstance(_context);
        mHandler = new Handler();
		
        setContentView(R.layout.edit_subscription);
        initToolBar(R.string.subscriptions_title, R.drawable.ic_home_white, false);
        
        // Falls back to -1 when the launching Intent carries no "subscription_id" extra.
        _subscription_id = getIntent().getIntExtra("subscription_id", -1);
            
        _subscriptions                  = (Spinner) findViewById(R.id.subscriptions);
        subscriptionNameEdit            = (EditText) findViewById(R.id.subscription_name);
        subscriptionOfferEdit           = (EditText) findViewById(R.id.subscription_offer);
        subscriptionKeywordEdit         = (EditText) findViewById(R.id.subscribe_keywords);
        unsubscriptionKeywordEdit       = (EditText) findViewById(R.id.unsubscribe_keywords);
        subscribeOfferReplayEdit        = (EditText) findViewById(R.id.subscribe_offer_replay);
        subscriptionOfferTooltip        = (ImageView) findViewById(R.id.subscription_offer_tooltip);
        subscritionKeywordsTooltip      = (ImageView) findViewById(R.id.subscrition_keywords_tooltip);
        unsubscritionKeywordsTooltip    = (ImageView) findViewById(R.id.unsubscrition_keywords_tooltip);
        subscritionOfferReplayTooltip   = (ImageView) findViewById(R.id.subscription_offer_replay_tooltip);
        addSubscritionTooltip           = (ImageView) findViewById(R.id.add_subscrition_tooltip);
        editSubscribersList             = (ImageView) findViewById(R.id.subscribers_edit);
        addButton                       = (ImageView) findViewById(R.id.add_subscription);
        deleteButton                    = (ImageView) findViewById(R.id.delete_subscriptinon);
        saveBtn         = (Button)  findViewById(R.id.btn_save);
        exportBtn          = (Button)  findViewById(R.id.btn_export);
        sendMsgBtn          = (Button)  findViewById(R.id.btn_send_msg);
        
        initSubscriptions();
        initButtonListeners();
        
        // With no id given and nothing stored, the add dialog opens at once; its Cancel button
        // then finishes the screen, as the list is still empty.
        if (_subscription_id < 0 && _subscriptionDataAdapter.isEmpty()) {
            showAddSubscriptionDialog();
        }
        return true;
    }

    /**
     * Rebuilds the adapter on every call, so positions are looked up again by id afterwards. A
     * null or empty list disables and clears the edit fields and the save, export and send
     * buttons.
     */
    private void initSubscriptions() {
        if( Log.IS_LOG ) Log.i(TAG, "initSubscriptions _status_id "+_subscription_id);
        ArrayList<SubscriptionData> list = _dbHelper.getSubscriptionsTbl().getSubscriptions();
        if(list==null || list.isEmpty()){
            setEditEnabled(false);
        } else {
            setEditEnabled(true);
        }
        _subscriptionDataAdapter = new ArrayAdapter<SubscriptionData>(this,
                android.R.layout.simple_spinner_item, list);

        _subscriptionDataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _subscriptions.setAdapter(_subscriptionDataAdapter);
        initSelectedData();
    }

    private void initSelectedData() {
        if( Log.IS_LOG ) Log.i(TAG, "initSelectedData");
        // getCurrentSubscription moves the spinner, which may report the selection at once; the
        // entry being replaced must not be saved (and reloaded) from there again.
        _currentSubscription = null;
        _currentSubscription = getCurrentSubscription();
        if( Log.IS_LOG ) Log.i(TAG, "--initSelectedData currentSubscription : "+(_currentSubscription==null?"null":_currentSubscription.descString()));
        // Attached after the selection has been moved and again on every reload.
        _subscriptions.setOnItemSelectedListener(this);
        // When no entry matches (id -1 with zero or several entries, or an id no longer stored),
        // the fields keep their previous text unless setEditEnabled cleared them for an empty
        // list.
        if (_currentSubscription != null) {
            subscriptionNameEdit.setText(_currentSubscription.getName());
            subscriptionOfferEdit.setText(_currentSubscription.getSubscribeOffer());
            subscriptionKeywordEdit.setText(_currentSubscription.getSubscribeKeywords());
            unsubscriptionKeywordEdit.setText(_currentSubscription.getUnsubscribeKeywords());
            subscribeOfferReplayEdit.setText(_currentSubscription.getSubscribeReplay());
            initSubscribersCount();
        }
    }

    private void initSubscribersCount() {
        
    }

    /**
     * Also moves the spinner to the found position. Example: id -1 and a single stored entry with
     * id 7 sets _subscription_id to 7, selects position 0 and returns that entry. With id -1 and
     * three entries, it returns null and selects nothing.
     */
    private SubscriptionData getCurrentSubscription() {
        SubscriptionData currentSubscription = null;
        if (_subscription_id < 0 && _subscriptionDataAdapter.getCount() == 1) _subscription_id = _subscriptionDataAdapter.getItem(0).getId();
        if (_subscription_id >= 0) {
            int position = getPosition(_subscription_id);
            if (position >= 0) {
                _subscriptions.setSelection(position);
                currentSubscription = _subscriptionDataAdapter.getItem(position);
            } 
        }
        return currentSubscription;
    }

    /**
     * Linear scan of the current adapter; the first match wins, and -1 comes back when the id is
     * absent, e.g. after the entry was deleted.
     */
    private int getPosition( int subscriptionId ) {
        int position = -1;
        SubscriptionData data;
        for (int i = 0; i < _subscriptionDataAdapter.getCount(); i++) {
            data = _subscriptionDataAdapter.getItem(i);
            if (data.getId() == subscriptionId) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Disabling clears the five fields first, so no text of a former entry stays visible while
     * nothing is selected.
     */
    private void setEditEnabled( boolean enable ) {
        if( Log.IS_LOG ) Log.i(TAG, "-- setEditEnabled enable="+enable);
        if (!enable) {
            subscriptionNameEdit.setText("");
            subscriptionOfferEdit.setText("");
            subscriptionKeywordEdit.setText("");
            unsubscriptionKeywordEdit.setText("");
            subscribeOfferReplayEdit.setText("");
        }
        subscriptionNameEdit.setEnabled(enable);
        subscriptionOfferEdit.setEnabled(enable);
        subscriptionKeywordEdit.setEnabled(enable);
        unsubscriptionKeywordEdit.setEnabled(enable);
        subscribeOfferReplayEdit.setEnabled(enable);
        saveBtn.setEnabled(enable);
        exportBtn.setEnabled(enable);
        sendMsgBtn.setEnabled(enable);
    }

    private void initButtonListeners() {
        if( Log.IS_LOG ) Log.i(TAG, "initButtonListeners");
        editSubscribersList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if( Log.IS_LOG ) Log.i(TAG, "editSubscribersList.onClick");
                Intent i = new Intent(_context, SubscribersListActivity.class);
                // Passes the id as it stands, which is -1 when no entry is chosen.
                i.putExtra("subscription_id", _subscription_id);
                _context.startActivity(i);

            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if( Log.IS_LOG ) Log.i(TAG, "addButton.onClick");
                showAddSubscriptionDialog();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if( Log.IS_LOG ) Log.i(TAG, "deleteButton.onClick");
                // Looked up again here, which also re-selects the spinner position; the dialog
                // opens only for an entry found in the adapter whose id is not -1.
                final SubscriptionData current = getCurrentSubscription();

                if (current != null && current.getId() != -1)
                    showDeleteSubscriptionDialog();
            }
        });
        
        subscriptionOfferTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                showTooltip(subscriptionOfferTooltip, R.string.opt_in_tooltip_desc);
                
            }
        });
        
        subscritionKeywordsTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                showTooltip(subscritionKeywordsTooltip, R.string.opt_in_subscribe_keyword_desc);
                
            }
        });
        
        unsubscritionKeywordsTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                showTooltip(unsubscritionKeywordsTooltip, R.string.opt_in_unsubscribe_keyword_desc);
                
            }
        });
        
        subscritionOfferReplayTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                showTooltip(subscritionOfferReplayTooltip, R.string.opt_in_reply_tooltip_desc);
                
            }
        });
        
        addSubscritionTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                showTooltip(addSubscritionTooltip, R.string.add_subscribers_tooltip_desc);
                
            }
        });
        
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if( Log.IS_LOG ) Log.i(TAG, "saveBtn.onClick");
                // A forced save reloads the list so the spinner shows the stored values; the
                // confirmation dialog follows.
                saveData(true);
                showMessageDialogWithBtn(DlgStatic.DLG_SAVED, R.string.subscription_saved, R.string.btn_ok);
            }
        });
        
        exportBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if( Log.IS_LOG ) Log.i(TAG, "exportBtn.onClick");
            }
        });
        
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if( Log.IS_LOG ) Log.i(TAG, "sendMsgBtn.onClick");
            }
        });
    }

    private void showDeleteSubscriptionDialog() {

        // Fetched anew, so the dialog names the entry selected when it opens.
        final SubscriptionData current = getCurrentSubscription();
        if (current != null) {
    
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_title);
            String message =  getString(R.string.delete_subscription_message);
            // Plain text replacement: every "%s" in the resource string becomes the name, and no
            // other format codes are processed.
            message = message.replace("%s", current.getName());
            builder.setMessage(message);
    
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    
                    _dbHelper.getSubscriptionsTbl().deleteSubscription(current.getId());
                    // Reset so the reload does not look for the deleted id; if exactly one entry
                    // remains, getCurrentSubscription picks it, otherwise none is shown.
                    _subscription_id = -1;
                    initSubscriptions();
                }
            });
    
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    // Canceled.
                }
            });
    
            builder.create().show();
        }

    }

    private void showAddSubscriptionDialog() {
        LayoutInflater factory = getLayoutInflater();

        // The name is read from the layout's new_status_name field, whose hint is replaced with
        // the subscription hint.
        final View dialoglayout = factory.inflate(R.layout.add_status, null);
        final EditText input = (EditText) dialoglayout.findViewById(R.id.new_status_name);
        input.setHint(R.string.subscription_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_subscriptions_title);
        builder.setView(dialoglayout);
        builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                final String newSubscriptionName = input.getText().toString();
                if( Log.IS_LOG ) Log.i(TAG, "Enter new status: "+newSubscriptionName);
                // Empty and duplicate names each get a message dialog, and nothing is created; the
                // add dialog itself closes, as AlertDialog buttons dismiss it by default.
                if (TextUtils.isEmpty(newSubscriptionName)) {
                    showMessageDialogWithBtn(DlgStatic.DLG_EMPTY_NAME,
                            R.string.create_subscription_empty_name, R.string.btn_ok);
                } else if (_dbHelper.getSubscriptionsTbl().existSubscriptionName(newSubscriptionName)) {
                    showMessageDialogWithBtn(DlgStatic.DLG_DUPLICATE_SUBSCR_NAME,
                            R.string.create_subscription_duplicate_name, 
                            R.string.btn_cancel);
                } else {
                    // The edits of the subscription shown are saved first, as a spinner switch
                    // does; the new id then becomes the selection, so the reload below shows the
                    // new subscription.
                    saveData(false);
                    // The id returned for the new row becomes the selection for the reload that
                    // follows.
                    _subscription_id = _dbHelper.getSubscriptionsTbl().createNewSubscription(newSubscriptionName);
                    initSubscriptions();
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                // The Cancel button finishes the screen only while no subscription exists;
                // cancelling by back press or outside touch goes to onCancel and only dismisses.
                closeEmptySubscriptionScreen();
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                if( Log.IS_LOG ) Log.i(TAG, "onCancel dialog");

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Relies on the adapter reflecting the last reload; an empty list means there is nothing to
     * edit here.
     */
    protected void closeEmptySubscriptionScreen() {
        if (_subscriptionDataAdapter.isEmpty()) finish();
    }

    /**
     * Writes all five fields under _subscription_id, which still names the shown entry because
     * callers change the id only after saving. The list is reloaded when forced or when the name
     * differs from the loaded one. Example: a name edited from "A" to "B" triggers a reload, while
     * an edit to the offer text alone with refresh false does not.
     */
    private void saveData(boolean refresh) {
        if( Log.IS_LOG ) Log.i(TAG, "saveData refresh="+refresh);
        if (_currentSubscription != null) {
            String subscriptionName = subscriptionNameEdit.getText().toString();
            String subscriptionOffer = subscriptionOfferEdit.getText().toString();
            String subscriptionKeyword = subscriptionKeywordEdit.getText().toString();
            String unsubscriptionKeyword = unsubscriptionKeywordEdit.getText().toString();
            String subscribeOfferReplay = subscribeOfferReplayEdit.getText().toString();
            _dbHelper.getSubscriptionsTbl().updateSubscription(_subscription_id, subscriptionName, subscriptionOffer, subscriptionKeyword, unsubscriptionKeyword, subscribeOfferReplay);

            if (refresh || !subscriptionName.equals(_currentSubscription.getName())) {
                initSubscriptions();
            }
        }
    }
}
