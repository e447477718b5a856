/*
 * Support request screen that sets its type to feature request.
 */
package com.zalneren.callsautoresponder.screen;

public class FeatureRequest extends Request{
	
	protected void setType(){
        type = SUPPORT_TYPE_FEATURE_REQUEST;
	}
}
