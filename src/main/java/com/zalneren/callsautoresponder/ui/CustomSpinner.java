/*
 * A Spinner that, when tapped while its adapter holds no items, calls a registered listener
 * instead of opening its drop-down.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

public class CustomSpinner extends Spinner
{
    private OnEmptyClickListener mEmptyClickListener;

    public interface OnEmptyClickListener {
        void onEmptyClick(View v);
    }

    public CustomSpinner(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick()
    {
        // If an adapter is present, it has zero items and a listener is set, the listener runs and
        // the click counts as handled (true). In every other case, including no adapter or no
        // listener, the normal Spinner behaviour decides the result.
        boolean performed = true;
        if (getAdapter() != null && getAdapter().getCount() == 0 && mEmptyClickListener != null)
        {
            mEmptyClickListener.onEmptyClick(this);
        }
        else
        {
           performed = super.performClick();
        }
        return performed;
    }

    public void setOnEmptyClickListener(final OnEmptyClickListener listener)
    {
        mEmptyClickListener=listener;
    }

}
