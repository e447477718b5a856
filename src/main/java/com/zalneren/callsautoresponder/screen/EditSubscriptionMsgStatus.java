package com.zalneren.callsautoresponder.screen;

/**
 * Status editor variant for subscription messages; type 4 is passed to EditStatus.
 */
public class EditSubscriptionMsgStatus extends EditStatus{

    private static final String TAG  = "EditSubscriptionMsgStatus";

    @Override
    protected int getType() {
        return 4;
    }

    @Override
    protected void initAddSignatureCB() {
    }

    @Override
    protected boolean hasAddSignature() {
        return true;
    }
}
