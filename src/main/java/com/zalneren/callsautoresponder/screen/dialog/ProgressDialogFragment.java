/*
 * Shows an indeterminate ProgressDialog with an optional title and message resource. These are
 * given through the constructors and kept as plain fields rather than arguments. Because those
 * fields are lost when the framework recreates the fragment, onCreate dismisses any recreated
 * instance. When the dialog is cancelable, cancelling it also finishes the host activity.
 * setProgress only logs the value.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalneren.utils.Log;

public class ProgressDialogFragment extends DialogFragment {
	private static String TAG = "ProgressDialogFragment";
	
	/**
	 * Passed to setProgressStyle, so it is expected to be one of ProgressDialog's style constants.
	 */
	private int mType;
	/**
	 * A value of -1 or lower skips the title.
	 */
	private int mTitle;
	/**
	 * A value of -1 or lower skips the message.
	 */
	private int mMessage;
    private boolean mCancelable;
	
	public ProgressDialogFragment(){}
	
	public ProgressDialogFragment(int type, int titleRes, int messageRes, boolean cancelable){
		super();
		if(Log.IS_LOG)Log.i(TAG, "ProgressDialogFragment type="+type);
		mType = type;
		mTitle = titleRes;
		mMessage = messageRes;
        mCancelable = cancelable;
	}
	
	/**
	 * This three-argument form always makes the dialog non-cancelable.
	 */
	public ProgressDialogFragment(int type, int titleRes, int messageRes){
		super();
		if(Log.IS_LOG)Log.i(TAG, "ProgressDialogFragment type="+type);
		mType = type;
		mTitle = titleRes;
		mMessage = messageRes;
        mCancelable = false;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the framework (rotation, restored process) through the empty constructor, it
        // has no title, message or owner; the screen shows its own again while its work runs.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }

        // When false, back-press and outside touches cannot cancel the dialog, so onCancel only
        // runs for instances created as cancelable.
        setCancelable(mCancelable);
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(Log.IS_LOG)Log.i(TAG, "onCreateDialog");

        ProgressDialog dialog = new ProgressDialog(getActivity(), this.getTheme());
        // In indeterminate mode no percentage is shown, and setProgress does not touch the dialog.
        dialog.setIndeterminate(true);

	    dialog.setProgressStyle(mType);
		
	    if(mTitle>-1)dialog.setTitle(mTitle);
	    if(mMessage>-1){
		    String waitMessage = getResources().getString(mMessage);
		    dialog.setMessage(waitMessage);
	    }
	    
	    return dialog;
	}

    @Override
    public void onCancel(DialogInterface dialog) {
        // getActivity returns null once the fragment is detached, so the finish is skipped then.
        Activity activity = getActivity();
        if( activity!=null ) {
            activity.finish();
        }
        super.onCancel(dialog);
    }

    public void setProgress(int persent){
		if(Log.IS_LOG)Log.i(TAG, "setProgress persent="+persent);
	}
	
	@Override
    public void show(FragmentManager manager, String tag)
    { 
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
