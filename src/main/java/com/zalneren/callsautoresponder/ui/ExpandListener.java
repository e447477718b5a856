/*
 * A click handler that toggles a section open or shut: each click flips is_open, then shows or
 * hides the expanded view and swaps the indicator image's background to match.
 */
package com.zalneren.callsautoresponder.ui;

import android.view.View;
import android.widget.ImageView;

import com.zalneren.callsautoresponderlib.R;

public class ExpandListener implements View.OnClickListener
{

	ImageView expandImg;
	View expandedView;
	boolean is_open;
	String settingsName;

	public ExpandListener(final ImageView img, final View expandedView, boolean open)
	{
		this.expandImg = img;
		this.expandedView = expandedView;
		this.is_open = open;

		// Applies the starting state at once, so the views match is_open before any click.
		setOpenStateToViews();
	}

    public boolean isOpen() {
        return is_open;
    }

	@Override
	public void onClick(View v)
	{
		click();
	}

	public void click()
	{
		is_open = !is_open;
		setOpenStateToViews();
	}

	private void setOpenStateToViews()
	{
		if(is_open)
		{
			expandImg.setBackgroundResource(R.drawable.expander_close);
			expandedView.setVisibility(View.VISIBLE);
		}
		else
		{
			expandImg.setBackgroundResource(R.drawable.expander_open);
			// GONE rather than INVISIBLE, so the closed section takes no layout space.
			expandedView.setVisibility(View.GONE);
		}
	}

}
