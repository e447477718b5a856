/*
 * EditText whose onKeyPreIme lets one registered listener see the Back key release before the
 * input method handles it, so a screen can react when Back is pressed with the keyboard open. The
 * event then goes on to the default handling either way.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports the Back key pressed while the keyboard is open.
 */
public class CustomEditText extends AppCompatEditText
{
    /**
     * At most one listener; setting another replaces it and null removes it.
     */
    private OnBackKeyListener mBackKeyListener;

    public interface OnBackKeyListener {
        void onBackPressed(View v);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Only the release is reported, so each press triggers one call; with no listener nothing
        // extra happens.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mBackKeyListener != null)
        {
            mBackKeyListener.onBackPressed(this);
        }
        // The event is passed on in every case, so the default Back handling still takes place.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackKeyListener(final OnBackKeyListener listener)
    {
        mBackKeyListener = listener;
    }

}
