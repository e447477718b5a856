/*
 * Shows the autoresponder profiles of one type as a list, filled by a CursorLoader that queries
 * the profile content provider with the type passed to getInstance. ProfilesAdapter turns each
 * cursor row into a Profile through DbHandler and sets up the row: times, dates, repeat days,
 * alarm icon and on/off switch. For a working send-type-2 profile it also shows a progress bar,
 * refreshed by a chain of UpdateProgressBarAsyncTask runs every five seconds. Adding, editing,
 * switching and multi-delete selection are passed to the hosting SetProfile activity, while
 * context-menu delete and default changes write to the database and then call reQuery to restart
 * the loader. onCreateView must run first, because it fills the context, database helper and
 * activity fields that every later callback uses.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.ProfileContentProvider;
import com.zalneren.callsautoresponder.db.ProfilersTbl;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;

/**
 * Serves as the callbacks for its own list loader, so loader results arrive in onLoadFinished and
 * go straight into the adapter.
 */
public class ProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ProfileFragment";

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_RES_ID = "resId";
    private static final int UPDATE_PROGRESS_DELAY_MILLIS = 5000;

    /**
     * Created on the thread that constructs the fragment; each progress task posts the next
     * delayed poll through this one handler.
     */
    final Handler taskRanHandler = new Handler();
    private SetProfile parentActivity;
    private TextView _addProfile;
    private ListView _profileList;
    private Context _context;
    private Profile selectedProfile;
    private DbHandler _dbHelper;
    protected ProfilesAdapter mCursorAdapter;
    protected View _menuSelectedView;
    protected boolean is24Format;
    private View rootView;
    private UiUtils uiUtils;
    /**
     * Set in onCreateView and cleared in onDestroy; reQuery and the progress task check it for
     * null to tell whether the fragment is still live.
     */
    private ProfileFragment _instance;
    /**
     * The only selection argument of the loader query; it is also passed to the add screen.
     */
    private int currentType;
    private int addStringResId = -1;

    /**
     * One flag shared by all rows: the switch's touch listener sets it, and the checked-change
     * listener clears it when it reads it, which separates a user toggle from setChecked calls
     * made during binding.
     */
    private boolean isTouched = false;

    private static final int LIST_LOADER = 11;
    protected static final int QUERY_TOKEN = 0;
    protected static final int INSERT_TOKEN = 1;
    protected static final int UPDATE_TOKEN = 2;
    protected static final int DELETE_TOKEN = 3;

    /**
     * Type and label resource go into the argument bundle, so they survive re-creation of the
     * fragment by the framework; onCreateView reads them back.
     */
    public static ProfileFragment getInstance(int type, int addResId) {
        ProfileFragment newFragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, type);
        args.putInt(PARAM_RES_ID, addResId);
        newFragment.setArguments(args);
        return newFragment;
    }

    public int getType() {
        return this.currentType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.IS_LOG) Log.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        if (Log.IS_LOG) Log.i(TAG, "onCreateView");
        _instance = this;
        _context = getContext();
        // The hosting activity must be a SetProfile, otherwise this cast throws
        // ClassCastException.
        parentActivity = (SetProfile) getActivity();
        _dbHelper = DbHandler.getInstance(_context);
        uiUtils = new UiUtils(_context);
        is24Format = DateFormat.is24HourFormat(_context);
        Bundle args = getArguments();
        // A missing key reads as 0 for both values.
        currentType = args.getInt(PARAM_TYPE, 0);
        addStringResId = args.getInt(PARAM_RES_ID, 0);

        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        _profileList = (ListView) rootView.findViewById(R.id.profiles_list);
        _addProfile = (TextView) rootView.findViewById(R.id.add_profile);
        // The label is replaced only for a non-negative id; otherwise the layout's own text stays.
        if (addStringResId > -1) {
            _addProfile.setText(addStringResId);
        }
        _addProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.openAddProfileScreen(currentType);
            }
        });

        // The adapter starts without a cursor; the loader supplies one in onLoadFinished.
        mCursorAdapter = newAdapter();
        _profileList.setAdapter(mCursorAdapter);

        // initLoader reuses a live loader with this id instead of creating a new one, so a
        // re-created view gets the existing data without a new query.
        getLoaderManager().initLoader(LIST_LOADER, null, this);

        // A long press on a row then reaches onCreateContextMenu below.
        registerForContextMenu(_profileList);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Log.IS_LOG) Log.i(TAG, "onConfigurationChanged");
        // A new adapter makes rows inflate again with the resources of the new configuration;
        // initLoader hands the existing cursor to it through onLoadFinished if the loader already
        // has data.
        mCursorAdapter = newAdapter();
        _profileList.setAdapter(mCursorAdapter);
        getLoaderManager().initLoader(LIST_LOADER, null, this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only results whose request code equals REMOVE_ADDS_REQUEST go to the parent. The settings screen
        // uses request code 4, so its result goes to super.
        if (requestCode == SetProfile.REMOVE_ADDS_REQUEST) {
            parentActivity.onRemoveAddsDialogClicked(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Protected so a subclass can supply its own adapter; called from both onCreateView and
     * onConfigurationChanged.
     */
    protected ProfilesAdapter newAdapter() {
        return new ProfilesAdapter(_context);
    }

    protected void reQuery() {
        // query the db again from a posted message, outside of the current callback
        if (_context == null || rootView == null || _instance == null) {
            if (Log.IS_LOG) Log.i(TAG, "reQuery: after close. return.");
            return;
        }
        if (Log.IS_LOG) Log.i(TAG, "reQuery: starting an async query");
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // restartLoader drops the current loader and builds a new one through
                    // onCreateLoader, so the list is read again from the provider; any exception
                    // from this deferred call is only logged.
                    getLoaderManager().restartLoader(LIST_LOADER, null, _instance);
                } catch (Exception e) {
                    if (Log.IS_LOG)
                        Log.e(TAG, "reQuery: Exception " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Request code 4 does not match REMOVE_ADDS_REQUEST, so the result is handled by super in
     * onActivityResult.
     */
    private void openProfileSettingsScreen(int profileId) {
        Intent settingsIntent = new Intent(_context, Settings.class);
        settingsIntent.putExtra("profile_id", profileId);
        startActivityForResult(settingsIntent, 4);
    }

    /**
     * Built with a null cursor and no auto-requery flag; it gets each cursor only through
     * changeCursor from the loader callbacks.
     */
    protected class ProfilesAdapter extends CursorAdapter {
        public ProfilesAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.profile_item, parent, false);

            // The holder is built once per inflated row and kept as the view's tag, so bindView on
            // a recycled row reuses the looked-up views.
            ViewHolder holder = new ViewHolder();
            holder.rowView = rowView;
            holder.profileSettings = (ImageView) rowView.findViewById(R.id.profile_settings);
            holder.hasAlarm = (ImageView) rowView.findViewById(R.id.has_alarm);
            holder.status = (TextView) rowView.findViewById(R.id.status_name);
            holder.statusTime = (TextView) rowView.findViewById(R.id.time);
            holder.startDate = (TextView) rowView.findViewById(R.id.date);
            holder.repeatDataView = rowView.findViewById(R.id.repeat_data);
            // Index 0 is Sunday and 6 is Saturday, following the view ids.
            holder._weekDays = new TextView[7];
            holder._weekDays[0] = (TextView) rowView.findViewById(R.id.w0_sunday);
            holder._weekDays[1] = (TextView) rowView.findViewById(R.id.w1_monday);
            holder._weekDays[2] = (TextView) rowView.findViewById(R.id.w2_tuesday);
            holder._weekDays[3] = (TextView) rowView.findViewById(R.id.w3_wednesday);
            holder._weekDays[4] = (TextView) rowView.findViewById(R.id.w4_thursday);
            holder._weekDays[5] = (TextView) rowView.findViewById(R.id.w5_friday);
            holder._weekDays[6] = (TextView) rowView.findViewById(R.id.w6_saturday);
            holder.repeatWeeklyImg = (ImageView) rowView.findViewById(R.id.repeat_weekly_img);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.sending_progress);
            // Sets up the multi-delete views inherited from DeletableViewHolder; bindView later
            // uses its deleteCheckBox.
            holder.initDeletable(rowView);

            rowView.setTag(holder);

            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            final Profile profile = _dbHelper.getProfile(cursor, false);
            // The cursor's row index is used to bind multi-delete state and to tag the progress
            // bar.
            int position = cursor.getPosition();
            com.zalneren.callsautoresponder.data.Status status = profile.getStatus();
            // A row is not updated at all when its profile has no status or when onDestroy has
            // already cleared parentActivity.
            if (status != null) {
                if (parentActivity != null) {
                    boolean isWorking = profile.isWorkingNow();
                    if (Log.IS_LOG) Log.i(TAG, "bindView for profileId=" + profile.getId() + " isWorking=" + isWorking);
                    setProfileBackground(holder.rowView, isWorking);
                    final SwitchCompat turnBtn = (SwitchCompat) holder.rowView.findViewById(R.id.switchbutton);
                    int[] startTimeArr = profile.getStartTimeArr();
                    int[] endTimeArr = profile.getEndTimeArr();
                    int[] startDayArr = profile.getStartDateArr();
                    int[] endDayArr = profile.getEndDateArr();
                    int sendType = status.getType();

                    boolean showRepeatByDays = true;
                    if (Log.IS_LOG) Log.i(TAG, "Profile=" + profile.descString());
                    if (Log.IS_LOG) Log.i(TAG, "Profile STATUS=" + profile.getStatus().descString()+" sendType="+sendType);

                    // Default and currently working profiles cannot be picked for multi-delete.
                    // For other rows the checkbox is restored from the activity's deleteList,
                    // keyed by profile id as a long, so a selection survives row recycling.
                    if (profile.getIsDefault() || profile.isWorkingNow()) {
                        parentActivity.bindMultipleDeleteOff(holder);
                    } else {
                        if (parentActivity.bindMultipleDelete(position, holder)) {
                            boolean checked = parentActivity.deleteList.contains((long) profile.getId());
                            holder.deleteCheckBox.setChecked(checked);
                        }
                    }

                    // A send-type-2 row shows only the start time, plus a short start date for
                    // sender type 1, and hides the settings icon. Its repeat-days strip stays
                    // visible only if the profile repeats: monthly or yearly for sender type 1,
                    // weekly or by days for sender type 2.
                    if (sendType == 2) {
                        holder.profileSettings.setVisibility(View.GONE);
                        StringBuilder timeStr = new StringBuilder();
                        timeStr.append(Utils.getShowTimeString(startTimeArr[0], startTimeArr[1], is24Format));
                        if (profile.getSenderType() == 1) {
                            timeStr.append(" - ").append(Utils.getShortDateStringForDisplay(startDayArr[0], startDayArr[1], startDayArr[2]));
                            if (!profile.getRepeatMonthly() && !profile.getRepeatYearly()) {
                                showRepeatByDays = false;
                            }
                        } else if (profile.getSenderType() == 2) {
                            if (!profile.getRepeateWeekly() && !profile.hasRepeatByDays()) {
                                showRepeatByDays = false;
                            }
                        }
                        holder.statusTime.setText(timeStr.toString());
                        holder.statusTime.setVisibility(View.VISIBLE);
                        holder.startDate.setVisibility(View.GONE);
                    } else {
                        // Other send types show the settings icon unless the type is 3. A
                        // non-default profile shows "start - end", each part only when its array
                        // is not null; sender type 1 adds a date range and always hides the repeat
                        // strip.
                        holder.profileSettings.setVisibility(sendType == 3 ? View.GONE : View.VISIBLE);
                        if (!profile.getIsDefault()) {
                            holder.statusTime.setVisibility(View.VISIBLE);
                            StringBuilder timeStr = new StringBuilder();
                            if (startTimeArr != null) {
                                timeStr.append(Utils.getShowTimeString(startTimeArr[0], startTimeArr[1], is24Format));
                            }
                            if (endTimeArr != null) {
                                timeStr.append(" - " + Utils.getShowTimeString(endTimeArr[0], endTimeArr[1], is24Format));
                            }
                            if (profile.getSenderType() == 1) {
                                holder.startDate.setText(Utils.getShortDateStringForDisplay(startDayArr, endDayArr));
                                holder.startDate.setVisibility(View.VISIBLE);
                                showRepeatByDays = false;
                            } else if (profile.getSenderType() == 2) {
                                holder.startDate.setVisibility(View.GONE);
                                if (!profile.getRepeateWeekly() && !profile.hasRepeatByDays()) {
                                    showRepeatByDays = false;
                                }
                            }
                            holder.statusTime.setText(timeStr.toString());
                        } else {
                            holder.statusTime.setVisibility(View.GONE);
                            holder.startDate.setVisibility(View.GONE);
                        }
                        // A click listener is attached only when the settings icon is visible.
                        if (sendType != 3) {
                            holder.profileSettings.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openProfileSettingsScreen(profile.getId());
                                }
                            });
                        }
                    }
                    // The alarm icon needs all four conditions: not send type 2, alarms allowed by
                    // UiConst, an alarm set on the profile, and a non-default profile.
                    if (sendType != 2 && UiConst.getCanSetAlarm(_context) && profile.getHasAlarm() && !profile.getIsDefault()) {
                        holder.hasAlarm.setVisibility(View.VISIBLE);
                    } else {
                        holder.hasAlarm.setVisibility(View.GONE);
                    }
                    if (profile.getIsDefault()) {
                        String statusName = profile.getStatus().getName();
                        // Every "%s" in the resource string is replaced with the status name.
                        String defaultStatusName = getString(R.string.defaul_status_name).replace("%s",statusName);
                        holder.status.setText(defaultStatusName);
                        holder.repeatDataView.setVisibility(View.GONE);
                    } else {
                        holder.status.setText(getStatusName(profile));
                        holder.repeatDataView.setVisibility(showRepeatByDays ? View.VISIBLE : View.GONE);
                    }
                    holder.status.setVisibility(getStatusNameVisibility());
                    if (profile.hasRepeat()) {
                        holder.repeatWeeklyImg.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the image's space, so the row layout
                        // does not shift between profiles with and without repeat.
                        holder.repeatWeeklyImg.setVisibility(View.INVISIBLE);
                    }

                    // This runs before the new listener is set, so on a recycled row the previous
                    // row's listener may fire. isTouched keeps that call from acting, so a touch
                    // that toggled nothing (a scroll) is forgotten first.
                    isTouched = false;
                    turnBtn.setChecked(profile.getIsActive());

                    if (!profile.getIsDefault()) {
                        // UiUtils fills the week-day views only for non-default profiles; default
                        // rows hide the whole repeat block above.
                        uiUtils.initStatusRepeat(profile, null, holder._weekDays, isWorking);
                    }

                    // The bar is shown only while a send-type-2 profile is working. The task reads
                    // the counts off the main thread and schedules its own next run.
                    if (sendType == 2 && profile.isWorkingNow()) {
                        if (Log.IS_LOG) Log.i(TAG, "add progress gauge profile id="+profile.getId());
                        holder.progressBar.setVisibility(View.VISIBLE);
                        new UpdateProgressBarAsyncTask(holder.progressBar, position, profile.getId()).execute();
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    // The listener returns false, so the switch still receives the touch and
                    // toggles; it only raises the flag.
                    turnBtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            isTouched = true;
                            return false;
                        }
                    });
                    // Each change stores this row's profile as selected in both the fragment and
                    // the activity, but only a touched change calls turnProfile. When turnProfile
                    // returns false, the switch is set back off; that second callback sees
                    // isTouched already cleared and does nothing more.
                    turnBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            selectedProfile = profile;
                            parentActivity.selectedProfile = selectedProfile;
                            if (Log.IS_LOG) Log.i(TAG, "onCheckedChanged id=" + profile.getId()+" isTouched="+isTouched+" isChecked="+isChecked);
                            if (isTouched) {
                                isTouched = false;
                                boolean turnOn = turnBtn.isChecked();
                                if (!parentActivity.turnProfile(turnOn)) {
                                    turnBtn.setChecked(false);
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Returns a Profile instead of a cursor row, read with getProfile(cursor, true). Any
         * exception, such as when no cursor is set, is logged and the method returns null. The
         * context-menu methods cast this result.
         */
        @Override
        public Object getItem(int position) {
            Profile profile = null;
            try {
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                profile = _dbHelper.getProfile(cursor, true);
            } catch (Exception e) {
                if (Log.IS_LOG) Log.e(TAG, e.getMessage());
            }
            return profile;
        }
    }

    /**
     * Working profiles get the highlight color. This is the same color pair the context menu uses
     * to mark and unmark the pressed row.
     */
    private void setProfileBackground(View profileView, boolean isWorking) {
        if (isWorking) {
            profileView.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
        } else {
            profileView.setBackgroundResource(R.color.light_bg);
        }
    }

    protected void refresh() {
        if (Log.IS_LOG) Log.i(TAG, "Run refresh");
        reQuery();
    }

    /**
     * A hook for subclasses; by default it shows the status name unchanged.
     */
    protected String getStatusName(Profile profile) {
        return profile.getStatus().getName();
    }

    /**
     * A hook for subclasses; by default the status name is visible on every row.
     */
    protected int getStatusNameVisibility() {
        return View.VISIBLE;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (Log.IS_LOG)
            Log.i(TAG, "onCreateContextMenu currentTYpe=" + currentType + " id=" + v.getId());
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = itemInfo.position;
        Profile profile = (Profile) mCursorAdapter.getItem(position);

        // No menu is inflated for default, working or active profiles, so a long press on them
        // shows nothing.
        if (profile.getIsDefault() || profile.isWorkingNow() || profile.isActive()) {
            if (Log.IS_LOG) Log.i(TAG, "context menu cannot be shown");
            return;
        }

        // The row stays highlighted until onContextMenuClosed or onContextItemSelected restores
        // its background.
        itemInfo.targetView.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
        _menuSelectedView = itemInfo.targetView;
        MenuInflater inflater = parentActivity.getMenuInflater();

        // The "use as default" menu is offered only when UiConst allows both a default status and
        // adding or deleting statuses, and the status type is 1.
        if (UiConst.getHasDefaultStatus(_context) && UiConst.getCanAddDeleteStatuses(_context)
                && profile.getStatus().getType() == 1) {
            inflater.inflate(R.menu.profile_menu_with_default, menu);
        } else {
            inflater.inflate(R.menu.profile_menu, menu);
        }
        if (Log.IS_LOG) Log.i(TAG, "Profile has send errors = "+profile.getHasSentError());

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Every fragment in the activity receives this call. Only the visible one handles it;
        // returning false lets the framework keep dispatching the item.
        boolean selected = getUserVisibleHint();
        if (Log.IS_LOG) Log.i(TAG, "onContextItemSelected parent selected=" + selected);
        if (!selected) return false; // not current fragment
        if (Log.IS_LOG) Log.i(TAG, "onContextItemSelected id=" + item.getItemId());
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        itemInfo.targetView.setBackgroundResource(R.color.light_bg);
        Profile profile = (Profile) mCursorAdapter.getItem(itemInfo.position);
        boolean result;
        if (item.getItemId() == R.id.useAsDefault) {
            _dbHelper.getProfilersTbl().setDefaultProfileStatus(profile.getStatusId());
            reQuery();
            // reQuery only posts the reload, so this redraws from the old cursor at once; the
            // updated rows arrive later through onLoadFinished.
            mCursorAdapter.notifyDataSetChanged();
            result = true;
        } else if (item.getItemId() == R.id.editProfile) {
            editProfile(profile.getId(), profile.getStatus().getId(), profile.getStatus().getType());
            result = true;
        } else if (item.getItemId() == R.id.deleteProfile) {
            deleteProfile(profile.getId(), profile.getRunId());
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private void editProfile(long id, int statusId, int type) {
        if (Log.IS_LOG) Log.i(TAG, "editProfile id=" + id + " type=" + type);
        // The long id is narrowed to int for the set screen.
        parentActivity.openSetScreen(type, (int) id, statusId);
    }

    private void deleteProfile(long id, int runId) {
        if (Log.IS_LOG) Log.i(TAG, "deleteProfile id=" + id);
        // If StatusHandler is currently responding with this profile, the profile is removed there
        // before its row is deleted.
        if(StatusHandler.getCurrentRespProfileId(_context) == id) {
            StatusHandler.removeProfile(_context, (int) id);
        }
        _dbHelper.getProfilersTbl().deleteProfile(_context, (int) id);
        // Messages of this profile and run that were still being sent are marked as errors, so no
        // send stays pending for a deleted profile.
        _dbHelper.getSendingMessagesTbl().setNotFinishedSentMessagesToError((int) id, runId);
        reQuery();
    }

    /**
     * Undoes the highlight from onCreateContextMenu and reloads the list; it does nothing when no
     * row was highlighted.
     */
    public void onContextMenuClosed(Menu menu) {
        if (_menuSelectedView != null) {
            reQuery();
            _menuSelectedView.setBackgroundResource(R.color.light_bg);
            _menuSelectedView = null;
        }
    }

    /**
     * Holds the looked-up views of one row, together with the multi-delete views inherited from
     * DeletableViewHolder.
     */
    protected class ViewHolder extends BaseActivity.DeletableViewHolder {
        View rowView;
        ImageView profileSettings;
        ImageView hasAlarm;
        TextView status;
        TextView statusTime;
        TextView startDate;
        View repeatDataView;
        ImageView repeatWeeklyImg;
        TextView[] _weekDays;
        ProgressBar progressBar;
    }

    protected void checkDeleteItem(int position, boolean isChecked) {
        if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem position=" + position + " isChecked=" + isChecked);
        if (mCursorAdapter == null) return;
        // For a CursorAdapter this is the row's _id value, so deleteList holds profile ids, the
        // same key bindView checks.
        long itemId = mCursorAdapter.getItemId(position);
        if (itemId < 0L) {
            if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem null item");
            return;
        }
        if (Log.IS_LOG)
            Log.i(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position + " itemId=" + itemId);
        if (isChecked) {
            // The contains check keeps deleteList free of duplicates when a row is checked twice.
            if (!parentActivity.deleteList.contains(itemId)) {
                parentActivity.deleteList.add(itemId);
            }
        } else {
            // itemId is a long, so it is boxed and removed by value, never used as an index.
            parentActivity.deleteList.remove(itemId);
        }
    }

    @Override
    public void onDestroy() {
        if (Log.IS_LOG) Log.i(TAG, "onDestroy");
        // Destroying the loader can call onLoaderReset, which detaches the cursor from the
        // adapter. Clearing _instance afterwards stops any later reQuery and pending progress
        // updates.
        getLoaderManager().destroyLoader(LIST_LOADER);
        parentActivity = null;
        _profileList = null;
        _menuSelectedView = null;
        _instance = null;
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (Log.IS_LOG) Log.i(TAG, "onCreateLoader id=" + id);
        Loader<Cursor> loader = null;
        if (id == LIST_LOADER) {
            loader = createCursorLoader();
            // forceLoad starts the query at once. Any id other than LIST_LOADER gets a null
            // loader.
            loader.forceLoad();
        }
        return loader;
    }

    @NonNull
    private Loader<Cursor> createCursorLoader() {
        CursorLoader loader;
        // currentType is the only selection argument, filling the single placeholder of either
        // where clause.
        String[] selectionArgs = {String.valueOf(currentType)};
        // When default statuses are supported, the default profile is included and sorted first by
        // "is_default desc". Otherwise the default profile is excluded and the provider's own
        // order is used.
        if (UiConst.getHasDefaultStatus(_context)) {
            loader = new CursorLoader(getContext(),
                    ProfileContentProvider.CONTENT_URI,
                    ProfilersTbl.COLUMNS_ALL_DATA,
                    ProfilersTbl.WHERE_STATUS_TYPE_NOT_TMP,
                    selectionArgs,
                    "is_default desc");
        } else {
            loader = new CursorLoader(getContext(),
                    ProfileContentProvider.CONTENT_URI,
                    ProfilersTbl.COLUMNS_ALL_DATA,
                    ProfilersTbl.WHERE_NOT_DEFAULT_AND_STATUS_TYPE_NOT_TMP,
                    selectionArgs,
                    null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (Log.IS_LOG) Log.i(TAG, "onLoadFinished cursor size is " + (cursor == null ? "NULL" : cursor.getCount()));
        // changeCursor closes the previously held cursor, so only the newest result stays open.
        mCursorAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Log.IS_LOG) Log.i(TAG, "onLoaderReset");
        // Releases the adapter's cursor before the loader discards it, so rows are not bound from
        // a closed cursor.
        mCursorAdapter.changeCursor(null);
    }

    /**
     * Rows are recycled, so a progress bar may come to belong to another profile. The bar is
     * tagged "position,profileId", and each run checks that tag against its own values before
     * querying and again before updating; a mismatch ends the chain. A weak reference keeps the
     * task from holding the view alive.
     */
    class UpdateProgressBarAsyncTask extends AsyncTask<Void, Void, SentData> {

        WeakReference<ProgressBar> _barRef;
        int _position;
        int _profileId;

        UpdateProgressBarAsyncTask(ProgressBar progressBar, int position, int profileId) {
            // With a null bar the fields stay unset, and doInBackground returns null right away.
            if (progressBar == null) return;
            // Re-tagging replaces any tag from an older chain on the same bar, so that chain stops
            // at its next check.
            progressBar.setTag(position + "," + profileId);
            _barRef = new WeakReference<>(progressBar);
            _position = position;
            _profileId = profileId;
        }

        @Override
        protected SentData doInBackground(Void... voids) {
            if (_barRef == null) {
                return null;
            }
            if (Log.IS_LOG) Log.i(TAG, "UpdateProgressBarAsyncTask.doInBackground");
            ProgressBar progressBar = _barRef.get();
            if (progressBar == null) return null;
            Object tagObj = progressBar.getTag();
            if (tagObj == null) return null;
            // A tag of "3,17", for example, gives position 3 and profile id 17.
            String[] posProfId = ((String) tagObj).split(",");
            int position = Integer.parseInt(posProfId[0]);
            int profileId = Integer.parseInt(posProfId[1]);
            if (_position != position || _profileId!=profileId) {
                return null;
            }
            // The database read runs on the background thread.
            SentData sentData = _dbHelper.getSendingProgress(_context, _profileId);
            if (Log.IS_LOG) Log.i(TAG, "UpdateProgressBarAsyncTask.doInBackground getSendingProgress sentData="+sentData);
            return sentData;
        }

        @Override
        protected void onPostExecute(SentData sentData) {
            // The chain ends when the task is cancelled, the fragment is destroyed, or no progress
            // data came back.
            if (isCancelled() || _instance == null || sentData == null) {
                if (Log.IS_LOG) Log.i(TAG, "UpdateProgressBarAsyncTask isCancelled -> return");
                return;
            }
            if (Log.IS_LOG) Log.i(TAG, "UpdateProgressBarAsyncTask.onPostExecute "+sentData.toString());
            ProgressBar progressBar = _barRef.get();
            // A GONE bar means bindView hid it for a non-sending row, or the bar already reached
            // its end.
            if (progressBar == null || progressBar.getVisibility() == View.GONE) {
                if (Log.IS_LOG)
                    Log.i(TAG, "UpdateProgressBarAsyncTask.onPostExecute Progress bar is NULL. Return.");
                return;
            }
            if (Log.IS_LOG) Log.i(TAG, "UpdateProgressBarAsyncTask.onPostExecute position" + _position);
            Object tagObj = progressBar.getTag();
            if (tagObj == null) return;
            String[] posProfId = ((String) tagObj).split(",");
            int position = Integer.parseInt(posProfId[0]);
            int profileId = Integer.parseInt(posProfId[1]);
            if (_position != position || _profileId!=profileId) {
                return;
            }

            // max counts every message of the run and progress counts the finished ones. For
            // example, 3 sending, 5 sent and 2 errors give max 10 and progress 7, so another poll
            // follows.
            int max = sentData.getSendingCountInt() + sentData.getSentCountInt() + sentData.getErrorCountInt();
            int progress = sentData.getSentCountInt() + sentData.getErrorCountInt();
            if (Log.IS_LOG) Log.i(TAG, "progress update profileId="+_profileId+" to progress=" + progress + " max=" + max);
            // Before anything has finished, the bar shows 1 of 100 so it still shows movement;
            // this case always schedules another poll.
            if (progress == 0) {
                progress = 1;
                max = 100;
            }
            // The maximum is changed only when it differs from the current one.
            if (progressBar.getMax() != max) {
                progressBar.setMax(max);
            }
            progressBar.setProgress(progress);

            // While unfinished, a new task is posted after 5000 ms; it re-tags the bar and checks
            // again.
            if (progress < max) {
                taskRanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = _barRef.get();
                        new UpdateProgressBarAsyncTask(progressBar, _position, _profileId).execute();
                    }
                }, UPDATE_PROGRESS_DELAY_MILLIS);
            } else {
                // Once all messages are sent or failed, the bar is hidden and no further task is
                // scheduled.
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
