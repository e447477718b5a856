package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponderlib.R;

/**
 * Responder status screen with type code 3, the standard status layout and the keyword title.
 */
public class SetKeywordResponderStatus extends SetResponderStatus{
	
	@Override
	protected int getType() {
		return 3;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.set_responder_status;
	}
	
	@Override
	protected int getTitleTextResId() {
		return R.string.set_keyword_title;
	}
	
}
