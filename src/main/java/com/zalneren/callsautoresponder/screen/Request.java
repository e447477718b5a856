/*
 * Base screen for sending user feedback to the server. A subclass sets the request type, which
 * chooses the toolbar title, explanation text and icon. On send, the typed message is prefixed
 * with the operator's mcc/mnc when those are available and with the email if one was entered. It
 * goes out through ServerRequestService, tagged "feature" for feature requests and "bug" for every
 * other type. Send and cancel both close the screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponderlib.R;

public abstract class Request extends BaseActivity{
	
	/**
	 * Request type codes held in type; initData and send branch on them.
	 */
	public static final int SUPPORT_TYPE_FEATURE_REQUEST = 1;
	public static final int SUPPORT_TYPE_BUG_REPORT = 2;
	public static final int BAD_RATING_SEND_REQUEST = 3;
	EditText editText;
	EditText emailText;
	
	/**
	 * Must be assigned by setType before initData runs.
	 */
	protected int type;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		// Called first, because initData reads type to pick title, text and icon.
		setType();
		setContentView(R.layout.request);
		
		initData();
		
		editText = (EditText) findViewById(R.id.user_msg);
		emailText = (EditText) findViewById(R.id.email);
		
		initButtonListeners();
		return true;
	}
	
	private void initData(){
		TextView text = (TextView) findViewById(R.id.text);
		ImageView image = (ImageView) findViewById(R.id.type_image);
		// Stays -1 when type matches none of the three codes, and that -1 is passed to initToolBar
		// as the title.
		int titleStrRed = -1;
		if(type == Request.SUPPORT_TYPE_FEATURE_REQUEST){
			titleStrRed = R.string.request_feature_title;
			text.setText(R.string.request_feature_text);
			image.setImageResource(R.drawable.ic_menu_feature_request);
		}else if(type == Request.SUPPORT_TYPE_BUG_REPORT){
			titleStrRed = R.string.bug_report_title;
			text.setText(R.string.bug_report_text);
			image.setImageResource(R.drawable.ic_menu_bug_report);
		}else if(type == Request.BAD_RATING_SEND_REQUEST){
			titleStrRed = R.string.bad_rating_title;
			text.setText(R.string.bad_rating_text);
			// Bad-rating screens reuse the bug-report icon.
			image.setImageResource(R.drawable.ic_menu_bug_report);
		}
		
		initToolBar(titleStrRed, -1, false);
	}
	
	/**
	 * Subclasses assign one of the type constants to type here.
	 */
	protected abstract void setType();

	
	private void send() {
		if(editText == null || editText.getText() == null || TextUtils.isEmpty(editText.getText().toString()))
			finish();
		String sendType;
		if(type == SUPPORT_TYPE_FEATURE_REQUEST){
			sendType = "feature";
		}else {
			// Bad-rating messages are sent with the "bug" tag as well.
			sendType = "bug";
		}
		
		String text = editText.getText().toString();
		String email = null;
		if(emailText != null && emailText.getText() != null)
			email = emailText.getText().toString();

		StringBuilder buf = new StringBuilder();
		
		
		// Only indexes 0 and 1 are read, as mcc and mnc, so a non-null array must have at least
		// two entries.
		String[] operatorIdent = APNHelper.getInstance(_context).getOperatorIdentifyerProperties();
		if(operatorIdent != null){
			buf.append(" mcc:");
			buf.append(operatorIdent[0]);
			buf.append(" mnc:");
			buf.append(operatorIdent[1]);
		}
		
		if(!TextUtils.isEmpty(email)){
			buf.append(" email: ");
			buf.append(email);
			buf.append(" ");
		}
		
		// Resulting message example: operator X/Y, email E and text "hi" give " mcc:X mnc:Y email:
		// E hi".
		buf.append(text);
		
		// The message goes to the server and the snackbar is shown only when the text is
		// non-empty.
		if(!TextUtils.isEmpty(text)){
			ServerRequestService.sendMessageToServer(this, sendType, buf.toString());
			
			Snackbar.make(findViewById(android.R.id.content), R.string.toast_report_sent, Snackbar.LENGTH_SHORT).show();
		}
		
		finish();
	}
	
	private void initButtonListeners() {
		Button sendButton = (Button) findViewById(R.id.btn_send);
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
