/*
 * Status editor of type 4 whose add-signature option is always on; tapping its box keeps it
 * checked and opens the Subscription screen on the signature text.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.view.View;

import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;

public class EditSubscriptionMsgStatus extends EditStatus{

    private static final String TAG  = "EditSubscriptionMsgStatus";

    @Override
    protected int getType() {
        return 4;
    }

    /**
     * The signature is always added (hasAddSignature): its box stays shown and opens the
     * signature text of the subscription texts.
     */
    @Override
    protected void initAddSignatureCB() {
        _addSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles a checkable box before the listener runs, so it is set back to
                // checked here.
                _addSignature.setChecked(true);
                Intent intent = new Intent(_context, Subscription.class);
                intent.putExtra(Subscription.OPEN_TYPE, GeneralSubscriptionData.TYPE_SIGNATURE);
                startActivity(intent);
            }
        });
    }

    @Override
    protected boolean hasAddSignature() {
        return true;
    }
}
