/*
 * A rating screen built on the Links layout in which five images act as stars: a tap on star n
 * fills stars 1 to n, empties the rest and stores n as the rating. A rating of 4 or 5 opens the
 * app market at once and closes the screen. The primary button checks the rating again: with none
 * set it shows a warning, and a rating of 1 to 3 opens the SendBadRaiting screen instead of the
 * market. A successful market open or the "later" button records done_share_us in settings.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import android.view.View;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.utils.MarketHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SupportUs extends Links {

    private static final String TAG = "SupportUs";
    private static final int MIN_GOOD_RATING = 4;
    /**
     * 0 means no star has been tapped yet; otherwise it holds 1 to 5, and only ImageClickListener
     * writes it.
     */
    private int setRating = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each listener keeps its own 0-based index, so tapping the image at index 2 gives a
        // rating of 3.
        imgs[0].setOnClickListener(new ImageClickListener(0));
        imgs[1].setOnClickListener(new ImageClickListener(1));
        imgs[2].setOnClickListener(new ImageClickListener(2));
        imgs[3].setOnClickListener(new ImageClickListener(3));
        imgs[4].setOnClickListener(new ImageClickListener(4));
	}

    @Override
    protected void initTextsData() {
        initToolBar(R.string.support_header, R.drawable.ic_home_white, false);
        textTitle.setText(R.string.support_title);
        textData.setText(R.string.support_text);
        // All five stars start empty, which matches setRating being 0.
        imgs[0].setImageResource(R.drawable.ic_star_empty);
        imgs[1].setImageResource(R.drawable.ic_star_empty);
        imgs[2].setImageResource(R.drawable.ic_star_empty);
        imgs[3].setImageResource(R.drawable.ic_star_empty);
        imgs[4].setImageResource(R.drawable.ic_star_empty);
        btnVisit.setText(R.string.support_btn);
    }

    @Override
    protected void onPrimaryButtonClick() {
        // With no star tapped, a warning dialog asks for a rating and the screen stays open.
        if( setRating==0 ){
            BaseActivity.AlertDialogFragment.newInstance(DlgStatic.SET_RAITING_DIALOG, R.string.warning, R.string.rate_us_before_text, R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
            return;
        }
        // Ratings below 4 go to SendBadRaiting instead of the market; for example, rating 3 fails
        // 3 >= 4 and takes this branch.
        if( setRating<MIN_GOOD_RATING ){
            startActivity(new Intent(_context, SendBadRaiting.class));
            finish();
            return;
        }
        openMarket();
        finish();
    }

    /**
     * done_share_us is saved only when MarketHandler returns without throwing. A failure shows the
     * no_market snackbar instead, and the tracking event is sent in both cases.
     */
    private void openMarket(){
        try {
            new MarketHandler(_context).openMarket();
            SettingsHandler.getInstance(_context).saveInSettings("done_share_us", true, true);
        } catch (Exception e) {
            if(Log.IS_LOG)Log.e(TAG, "open Market error : "+e.getMessage(), e);
            Snackbar.make(findViewById(android.R.id.content), R.string.no_market, Snackbar.LENGTH_SHORT).show();
        }
        sendTrackEvent("ui_action", "button_press", "rate");
    }

    @Override
    protected void onCancelButtonClick() {
        sendTrackEvent("ui_action", "button_press", "rate_later");
        // Choosing "later" also marks done_share_us, just as a successful market open does.
        mSettings.saveInSettings("done_share_us", true, true);
        super.onCancelButtonClick();
    }

    private class ImageClickListener implements View.OnClickListener {

        private int index;

        ImageClickListener(int ind){
            index = ind;
        }

        @Override
        public void onClick(View v) {
            if(Log.IS_LOG)Log.i(TAG, "onClick index="+index);
            // Index 0 to 4 maps to rating 1 to 5.
            setRating = index+1;
            int i=0;
            // Fills stars 0 to index and then empties the rest, so tapping a lower star after a
            // higher one clears the extra stars. For example, index 1 after index 3 leaves stars 0
            // and 1 filled and 2 to 4 empty.
            while (i<=index){
                imgs[i].setImageResource(R.drawable.ic_rate_star);
                i++;
            }
            i=index+1;
            while (i<5){
                imgs[i].setImageResource(R.drawable.ic_star_empty);
                i++;
            }
            // A tap on the fourth or fifth star goes straight to the market without waiting for
            // the primary button.
            if( setRating>=MIN_GOOD_RATING ){
                openMarket();
                mActivity.finish();
            }
        }
    }
}
