/*
 * Lists the active billing plans of one period as radio-button rows, loaded through a
 * `CursorLoader` from `KeywordBillingContentProvider`. The period comes from the fragment
 * arguments that `getInstance` sets and is passed as the selection argument. The adapter makes the
 * rows act as a single radio group across recycled list rows. It tracks the chosen billing id and
 * a map from billing id to the button now showing that plan, and defaults to the first row's plan
 * when nothing is chosen yet. The host reads the choice through `getCheckedKeywordBillingId`,
 * which returns -1 when there is none.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.KeywordBillingContentProvider;
import com.zalneren.callsautoresponder.db.KeywordIaBillingTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.HashMap;
import java.util.Set;

public class KeywordListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    private static final String TAG = "KeywordListFragment";
    
    private static final String PARAM_PERIOD = "period";
    private static final int KEYWORD_LOADER = 1;
    
    private int mPeriod;
    protected KeywordListAdapter mCursorAdapter;
    private DbHandler _dbHelper;
    private Context _context;
    
    private ListView keywordsBillingList;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.IS_LOG) Log.i(TAG, "onCreateView");

        _context = getContext();
        this._dbHelper = DbHandler.getInstance(_context);
        // Requires fragment arguments to be set, as `getInstance` does; a missing key yields
        // period 0.
        mPeriod = getArguments().getInt(PARAM_PERIOD, 0);
        
        rootView = inflater.inflate(R.layout.keyword_fragment, container, false);
        
        keywordsBillingList = (ListView) rootView.findViewById(R.id.keywords_billing_list);
        
        mCursorAdapter = new KeywordListAdapter(_context);
        keywordsBillingList.setAdapter(mCursorAdapter);
        // Loader id 1 is reused on recreation, so an existing loader's data is delivered again
        // instead of querying anew.
        getLoaderManager().initLoader(KEYWORD_LOADER, null, this);

        return rootView;
    }
    
    @Override
    public void onDestroy() {
        // Destroying the loader leads to `onLoaderReset`, which detaches the cursor from the
        // adapter.
        getLoaderManager().destroyLoader(KEYWORD_LOADER);
        super.onDestroy();
    }
    
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (Log.IS_LOG) Log.i(TAG, "onCreateLoader");
        // The period becomes the string argument for the placeholder in `WHERE_PERIOD_AND_ACTIVE`.
        String period[] = new String[] {String.valueOf(mPeriod)};
        CursorLoader cursorLoader = new CursorLoader(getContext(),
                KeywordBillingContentProvider.CONTENT_URI,
                KeywordIaBillingTbl.COLUMNS_ALL_DATA, KeywordIaBillingTbl.WHERE_PERIOD_AND_ACTIVE, period, KeywordIaBillingTbl.ORDER_BY_ID);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        if (Log.IS_LOG) Log.i(TAG, "onLoadFinished");
        // Передаем загруженные данные курсора списку
        mCursorAdapter.changeCursor(data);
        mCursorAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        if (Log.IS_LOG) Log.i(TAG, "onLoaderReset");
        // Drops the cursor the loader is about to close, so the list no longer reads from it.
        mCursorAdapter.changeCursor(null);
    }
    
    
    public int getPeriod() {
        return mPeriod;
    }
    
    public int getCheckedKeywordBillingId() {
        // -1 covers both an adapter not yet created and an adapter with nothing checked.
        return mCursorAdapter != null ? mCursorAdapter.getCheckedId() : -1;
    }
    
    public static KeywordListFragment getInstance(int period) {
        KeywordListFragment newFragment = new KeywordListFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_PERIOD, period);
        newFragment.setArguments(args);
        return newFragment;
    }
    
    
    /* ------------------------- Adapters & ViewHolders ---------------------*/
    protected class KeywordListAdapter extends CursorAdapter {
    
        /**
         * -1 means no plan chosen; any other value is compared with `getBillingId()` of each bound
         * row.
         */
        private int mCheckedId = -1;
        
        /**
         * Keyed by billing id; a recycled button is removed under its old key before being stored
         * under the new one, so each button stays under at most one key.
         */
        HashMap<Integer, RadioButton> radioGroup = new HashMap<Integer, RadioButton>();

        public int getCheckedId() {
            return mCheckedId;
        }
        
        /**
         * Unchecks every other mapped button, whose listeners receive `isChecked == false` and do
         * nothing, so selecting does not loop back into this method.
         */
        private void setCheckedId(int id) {
            mCheckedId = id;
            Set<Integer> keys = radioGroup.keySet();
            for (int key : keys) {
                radioGroup.get(key).setChecked(key == id);
            }
        }
        
        public KeywordListAdapter(Context context) {
            // Starts with no cursor and no auto-requery; data arrives only through `changeCursor`
            // from the loader callbacks.
            super(context, null, false);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            final KeywordBillingData data =_dbHelper.getKeywordIaBillingTbl().getKeywordBillingData(cursor);
            
            // With no choice yet, the plan in the cursor's first row becomes the default
            // selection.
            if(mCheckedId == -1 && cursor.isFirst()) {
                setCheckedId(data.getBillingId());
            }
            
            // A recycled row forgets its earlier plan and listener before it is checked or
            // unchecked for this one.
            holder.radioBtn.setOnCheckedChangeListener(null);
            // Removing through the values view deletes the mapping that still points at this
            // recycled button.
            radioGroup.values().remove(holder.radioBtn);
            // Set while the listener is null, so restoring the state of a recycled row cannot
            // change the selection.
            holder.radioBtn.setChecked(data.getBillingId() == mCheckedId);
            
            setBillingDataName(context, holder, data);
            // The price is shown as "$" followed by the text form of `getPrice()`.
            holder.price.setText("$" + data.getPrice());


            holder.radioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // `data` is captured per bind, so the listener selects the plan this row
                        // showed when it was bound.
                        setCheckedId(data.getBillingId());
                    }
                }
            });
            // Registered last, so later `setCheckedId` calls reach this button with its listener
            // in place.
            radioGroup.put(data.getBillingId(), holder.radioBtn);
        }
        
        /**
         * Both branches set colour and typeface because a recycled `TextView` keeps the styling of
         * the row it showed before.
         */
        private void setBillingDataName(Context context, ViewHolder holder, KeywordBillingData data) {
            String nameStr;
            // billing data id 2 is shown as the trial entry
            if (data.getBillingId() == 2) {
                nameStr = context.getResources().getString(R.string.keyword_trial_count_tbl);
                holder.name.setTextColor(ContextCompat.getColor(_context, R.color.apptheme_color));
                holder.name.setTypeface(null, Typeface.BOLD);
            } else {
                nameStr = UiUtils.getKeywordsCountString(_context, data.getCount());
                holder.name.setTextColor(Color.BLACK);
                holder.name.setTypeface(null, Typeface.NORMAL);
            }
            holder.name.setText(nameStr);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.keyword_billing_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.rowView = rowView;
            holder.radioBtn = (RadioButton) rowView.findViewById(R.id.billing_radio);
            holder.name = (TextView) rowView.findViewById(R.id.billing_name);
            holder.price = (TextView) rowView.findViewById(R.id.billing_price);
            rowView.setTag(holder);
            return rowView;
        }
        
        /**
         * Leaves `radioGroup` null, so `bindView` and `setCheckedId` cannot run on this adapter
         * after the call.
         */
        public void clear() {
            radioGroup.clear();
            radioGroup = null;
        }
    }

    /**
     * Caches a row's child views so binding does not search the layout again.
     */
    protected class ViewHolder {
        View rowView;
        RadioButton radioBtn;
        TextView name;
        TextView price;
    }
}
