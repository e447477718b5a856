/*
 * Shows the user's current keyword subscriptions as rows of a table, read from the database off
 * the main thread by an AsyncTask. `initialization` inflates the layout, finds the views, starts
 * one load and wires the two buttons, and `onRestart`/`refresh` start further loads. Each load
 * shows a progress dialog and reads the current subscriptions in the background. Back on the main
 * thread it rebuilds the rows below the header and shows the empty label when there are none. It
 * also shows the familiar-subscription section only while billing record 2 is active. One button
 * sends that record to the inherited in-app billing flow and the other opens `BuyKeywords`.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KeywordDashboard extends KeywordBillingActivity {
	private static final String TAG = "KeywordDashboard";

	private TableLayout subscriptionsTable;
	private Button unblockFamiliarMonthButton;
	private Button buyAdditionalKeywordsButton;
	private View familiarLayout;
	private TextView emptyListView;
	
	@Override
	protected boolean initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) Log.i(TAG, "initialization");
		
	    setContentView(R.layout.keyword_dashboard);
	    initToolBar(R.string.menu_keyword_dashboard, R.drawable.ic_home_white, false);
	    
        subscriptionsTable = (TableLayout) findViewById(R.id.subscriptions_table);
        unblockFamiliarMonthButton = (Button) findViewById(R.id.btn_unlock_month_familiar);
        buyAdditionalKeywordsButton = (Button) findViewById(R.id.btn_buy_additional_keywords);
        familiarLayout = findViewById(R.id.familiar_subscription_layout);
        emptyListView = (TextView) findViewById(R.id.empty_list);

        // Views must be assigned before this call, because the task captures them in its
        // constructor.
        initDashboardData();
        
        initClickListeners();
        
		return true;
	}

	/**
	 * Reloads when the user comes back, e.g. from BuyKeywords after a purchase.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		refresh();
	}

	@Override
	protected void refresh() {
        if (Log.IS_LOG) Log.i(TAG, "refresh");
	    initDashboardData();
	}
	
	/**
	 * Each call starts a fresh load; the rows of an earlier load are removed before the new rows
	 * are added.
	 */
	private void initDashboardData() {
        new LoadDashboardDataAsyncTask(subscriptionsTable, emptyListView, familiarLayout).execute();
	}
	
	private void initClickListeners() {
        unblockFamiliarMonthButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (Log.IS_LOG) Log.i(TAG, "unblockFamiliarMonthButton.onClick");
                // billing data id 2 is the familiar period subscription
                KeywordBillingData data = DbHandler.getInstance(_context).getKeywordIaBillingTbl().getKeywordBillingDataById(2);
			    // Hands the looked-up record to the inherited billing flow.
			    runInAppBilling(data);
			}
		});
        buyAdditionalKeywordsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (Log.IS_LOG) Log.i(TAG, "buyAdditionalKeywordsButton.onClick");
                startActivity(new Intent(_context, BuyKeywords.class));
			}
		});
	}
	
	/**
	 * Holds the views through weak references, so the task does not keep them from being
	 * collected; each `get()` can return null by the time the load ends.
	 */
	class LoadDashboardDataAsyncTask extends AsyncTask<Void, Void, ArrayList<KeywordBillingData>> {
		
		WeakReference<TableLayout> subscriptionsTableRef;
		WeakReference<TextView> emptyListRef;
		WeakReference<View> familiarLayoutRef;
		
		/**
		 * Row background colours resolved once on the calling thread; rows alternate between them.
		 */
		int fistBgColor;
		int secondBgColor;
		
		LoadDashboardDataAsyncTask(TableLayout table, TextView emptyList, View familiarLayout) {
			this.subscriptionsTableRef = new WeakReference<TableLayout>(table);
			this.emptyListRef = new WeakReference<TextView>(emptyList);
			this.familiarLayoutRef = new WeakReference<View>(familiarLayout);
			
			fistBgColor = CallsAutoresponderApplication.getContext().getResources().getColor(R.color.selected_light_bg);
			secondBgColor = CallsAutoresponderApplication.getContext().getResources().getColor(R.color.selected_bg);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before `doInBackground`; the dialog stays up until
			// `onPostExecute` dismisses it.
			showProgressDialog(ProgressDialog.STYLE_SPINNER, R.string.please_wait_title);
		}
		
		@Override
		protected ArrayList<KeywordBillingData> doInBackground(Void... params) {
			if (Log.IS_LOG) Log.i(TAG, "LoadDashboardDataAsyncTask.initDashboardData");
	        // Runs on a worker thread; the returned list, possibly null or empty, goes straight to
	        // `onPostExecute`.
	        ArrayList<KeywordBillingData> list = DbHandler.getInstance(_context).getKeywordSubscriptionsTbl().getCurrentSubscriptions();
	        return list;
		}
		
		@Override
		protected void onPostExecute(ArrayList<KeywordBillingData> list) {
			
			// `isDestroyed()` here is the activity's, so a load that ends after the screen is gone
			// returns before touching any views or the dialog.
			if(isCancelled() || isDestroyed()) {
		        if (Log.IS_LOG) Log.i(TAG, "LoadDashboardDataAsyncTask cancelled or finishing -> return");
				return;
			}
			
			dismissProgressDialog();

	        if (Log.IS_LOG) Log.i(TAG, "LoadDashboardDataAsyncTask.onPostExecute ");
			
			TableLayout _subscriptionsTable = this.subscriptionsTableRef.get();
			TextView _emptyList = this.emptyListRef.get();
			View _familiarLayout = this.familiarLayoutRef.get();
			// The family layout is not part of this check; only the table and the empty label are
			// tested.
			if(_subscriptionsTable != null && _emptyList != null) {
				updateTableView(list, _subscriptionsTable, _emptyList, _familiarLayout);
			} else {
		        if (Log.IS_LOG) Log.i(TAG, "LoadDashboardDataAsyncTask.onPostExecute on NULL objects");
			}
		}
		
		protected void updateTableView(ArrayList<KeywordBillingData> list, TableLayout table, TextView emptyRow, View fLayout) {
			// keeps the header row 0 only
			table.removeViews(1, table.getChildCount() - 1);
			if(list != null && !list.isEmpty()) {
		        if (Log.IS_LOG) Log.i(TAG, "initDashboardData : list size=" + list.size());
		        
		        emptyRow.setVisibility(View.GONE);
		        // `i` is both the insert position after the header and the colour selector.
		        // Arguments are evaluated left to right, so row 1 gets index 1 and `1 % 2 != 0`
		        // picks `secondBgColor`, then `i` becomes 2. Row 2 gets index 2 and `fistBgColor`.
		        int i = 1;
		        for (KeywordBillingData keywordBillingData : list) {
					addNextDataRaw(table, i, keywordBillingData, i++ % 2 == 0 ? fistBgColor : secondBgColor);
				}
			} else {
		        if (Log.IS_LOG) Log.i(TAG, "initDashboardData : empty list");
		        emptyRow.setVisibility(View.VISIBLE);
			}

	        // Checked on every load, so the section follows the billing state at the time of the
	        // last refresh.
	        boolean familiarBillingActive = DbHandler.getInstance(_context).getKeywordIaBillingTbl().isBillingActive(2);
	        fLayout.setVisibility(familiarBillingActive ? View.VISIBLE : View.GONE);
		}
		
		private void addNextDataRaw(TableLayout table, int index, KeywordBillingData data, int color) {
	        TableRow tr = new TableRow(_context);
	        // Width fills the table and height wraps the text of the tallest cell.
	        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
	        
	        // Each row has two cells: the keyword count text and then the period text, both built
	        // by `UiUtils` from the record.
	        addTextToRaw(tr, color, UiUtils.getKeywordsCountString(_context, data.getCount()));
	        addTextToRaw(tr, color, UiUtils.getMonthesPeriodString(_context, data.getPeriod()));
	        
	        // Inserting at `index` rather than appending keeps the rows in list order right after
	        // the header.
	        table.addView(tr, index);
		}
		
		protected void addTextToRaw(TableRow tr, int color, String text) {
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// The 3 px margin around every cell lets the table background show between cells as
			// grid lines.
			lp.setMargins(3, 3, 3, 3);

			TextView textView = new TextView(_context);
			textView.setBackgroundColor(color);
			textView.setPadding(20, 10, 10, 10);
			textView.setLayoutParams(lp);
			textView.setText(text);
			tr.addView(textView);
		}
	}
}
