package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.ui.ExpandListener;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class Subscription extends BaseActivity {
	private static final String TAG = "Subscription";
	/**
	 * Intent extra holding a GeneralSubscriptionData type constant; that type's section is
	 * expanded when the screen opens.
	 */
	public static final String OPEN_TYPE = "open_type";

	private Button saveBtn, cancelBtn, restoreBtn, validateBtn;

	private EditText optOutMsg, optOutReplKeywords, optOutReplMsg, helpReplyKeywords, helpReplyMsg,
	optInKeywords, optInMsg, legalMsg, signatureMsg, privacyLink, privacyMsg;

	private TextView optOutTitle, optOutReplayTitle, optInTitle, legalTitle, signatureTitle,
	helpReplyTitle, privacyTitle;

	private ImageView optOutTooltip, optOutReplTooltip, optInTooltip, legalTooltip,
	signatureTooltip, helpReplyTooltip, privacyTooltip;

	private ImageView expandOptOut, expandOptOutReplay, expandOptIn, expandLegal, expandSignature,
	expandHelpReplay, expandPrivacy;

	private View optOutView, optOutReplayView, optInView, legalView, signatureView,
	helpReplyView, privacyView;

	/**
	 * Kept as fields so openLayoutType can open a section from code with the same listener a tap
	 * would use.
	 */
	ExpandListener optOutExpandListener, optOutReplExpandListener, optInExpandListener,
	legalExpandListener, signatureExpandListener, helpReplayListener, privacyExpandListener;

	/**
	 * Database access obtained in initialization; every load and save on this screen goes through
	 * its general subscription table.
	 */
	DbHandler dbHandler;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {

		if (Log.IS_LOG)
			Log.i(TAG, "initialization Subscription");

		dbHandler = DbHandler.getInstance(this);
		// -1 means no section was requested, and openLayoutType is then skipped.
		int openType = getIntent().getIntExtra(OPEN_TYPE, -1);

		setContentView(R.layout.general_subscription);
		initToolBar(R.string.menu_subscription, R.drawable.ic_home_white, false);

		optOutMsg = (EditText)findViewById(R.id.opt_out_msg);
		optOutReplMsg = (EditText)findViewById(R.id.opt_out_replay_msg);
		optOutReplKeywords = (EditText)findViewById(R.id.opt_out_replay_keywords);
		optInMsg = (EditText)findViewById(R.id.opt_in_msg);
		optInKeywords = (EditText)findViewById(R.id.opt_in_keywords);

		optOutTooltip = (ImageView)findViewById(R.id.opt_out_tooltip);
		optOutReplTooltip = (ImageView)findViewById(R.id.opt_out_replay_tooltip);
		optInTooltip = (ImageView)findViewById(R.id.opt_in_tooltip);
		legalTooltip = (ImageView)findViewById(R.id.legal_tooltip);
		signatureTooltip = (ImageView)findViewById(R.id.signature_tooltip);
		helpReplyTooltip = (ImageView)findViewById(R.id.help_replay_tooltip);
		privacyTooltip = (ImageView)findViewById(R.id.privacy_tooltip);

		legalMsg = (EditText)findViewById(R.id.legal_msg);
		signatureMsg = (EditText)findViewById(R.id.signature_msg);
		helpReplyMsg = (EditText)findViewById(R.id.help_replay_msg);
		helpReplyKeywords = (EditText)findViewById(R.id.help_replay_keywords);
		privacyMsg = (EditText)findViewById(R.id.privacy_msg);
		privacyLink = (EditText)findViewById(R.id.privacy_link);

		optOutTitle = (TextView)findViewById(R.id.opt_out_title);
		optOutReplayTitle = (TextView)findViewById(R.id.opt_out_replay_title);
		optInTitle = (TextView)findViewById(R.id.opt_in_title);
		legalTitle = (TextView)findViewById(R.id.legal_title);
		signatureTitle = (TextView)findViewById(R.id.signature_title);
		helpReplyTitle = (TextView)findViewById(R.id.help_replay_title);
		privacyTitle = (TextView)findViewById(R.id.privacy_title);

		expandOptOut = (ImageView)findViewById(R.id.expand_opt_out_settings);
		expandOptOutReplay = (ImageView)findViewById(R.id.expand_opt_out_replay_settings);
		expandOptIn = (ImageView)findViewById(R.id.expand_opt_in_settings);
		expandLegal = (ImageView)findViewById(R.id.expand_legal_settings);
		expandSignature = (ImageView)findViewById(R.id.expand_signature_settings);
		expandHelpReplay = (ImageView)findViewById(R.id.expand_help_replay_settings);
		expandPrivacy = (ImageView)findViewById(R.id.expand_privacy_settings);

		optOutView = findViewById(R.id.opt_out_settings);
		optOutReplayView = findViewById(R.id.opt_out_replay_settings);
		optInView = findViewById(R.id.opt_in_settings);
		legalView = findViewById(R.id.legal_settings);
		signatureView = findViewById(R.id.signature_settings);
		helpReplyView = findViewById(R.id.help_replay_settings);
		privacyView = findViewById(R.id.privacy_settings);

		saveBtn = (Button)findViewById(R.id.btn_save);
		cancelBtn = (Button)findViewById(R.id.btn_cancel);
		restoreBtn = (Button)findViewById(R.id.btn_restore);
		validateBtn = (Button)findViewById(R.id.btn_validate);

		// Listeners must exist before openLayoutType runs; otherwise each lookup there would yield
		// null and no section would open.
		initListeners();
		initSubscription();

		// Only non-negative values are tried; one that matches no handled type reaches the default
		// branch and opens nothing.
		if (openType > -1){
			openLayoutType(openType);
		}
		return true;
	}

	private void openLayoutType(int openType) {
		// Stays null for any value outside the seven handled types.
		ExpandListener openListenerType = null; 

		switch (openType) {
		case GeneralSubscriptionData.TYPE_OPT_OUT:				
			openListenerType = optOutExpandListener;
			break;
		case GeneralSubscriptionData.TYPE_OPT_OUT_REPLAY:
			openListenerType = optOutReplExpandListener;
			break;
		case GeneralSubscriptionData.TYPE_OPT_IN:				
			openListenerType = optInExpandListener;
			break;
		case GeneralSubscriptionData.TYPE_LEGAL_TEXT:
			openListenerType = legalExpandListener;
			break;
		case GeneralSubscriptionData.TYPE_SIGNATURE:				
			openListenerType = signatureExpandListener;
			break;
		case GeneralSubscriptionData.TYPE_HELP_REPLAY:
			openListenerType = helpReplayListener;
			break;
		case GeneralSubscriptionData.TYPE_PP_LINK:				
			openListenerType = privacyExpandListener;
			break;
		default:
			break;
		}

		// click is skipped when the section is already open, so a section that is already expanded
		// stays as it is.
		if (openListenerType != null && !openListenerType.isOpen()){
			openListenerType.click();
		}
	}

	private void initSubscription() {

		if (Log.IS_LOG)
			Log.i(TAG, "initSubscription");

		// Reads every stored entry of the general status; the loop sends each one by type to its
		// fields.
		ArrayList<GeneralSubscriptionData> list = dbHandler.getGeneralSubscriptionTbl().getSubscriptions(GeneralSubscriptionData.GENERAL_STATUS_ID);

		// A type with no stored entry keeps the layout's own text; if two entries share a type,
		// the later one's text is what shows.
		for (GeneralSubscriptionData item : list) {

			if (item.getType() == GeneralSubscriptionData.TYPE_OPT_OUT){
				optOutMsg.setText(item.getMessage());
			}
			else if (item.getType() == GeneralSubscriptionData.TYPE_OPT_OUT_REPLAY){
				optOutReplKeywords.setText(item.getKeywords());
				optOutReplMsg.setText(item.getMessage());
			}
			else if (item.getType() == GeneralSubscriptionData.TYPE_OPT_IN){
				optInKeywords.setText(item.getKeywords());
				optInMsg.setText(item.getMessage());
			}
			else if (item.getType() == GeneralSubscriptionData.TYPE_LEGAL_TEXT){
				legalMsg.setText(item.getMessage());
			}
			else if (item.getType() == GeneralSubscriptionData.TYPE_SIGNATURE){
				signatureMsg.setText(item.getMessage());
			}
			else if (item.getType() == GeneralSubscriptionData.TYPE_HELP_REPLAY){
				helpReplyKeywords.setText(item.getKeywords());
				helpReplyMsg.setText(item.getMessage());
			}
			else if (item.getType() == GeneralSubscriptionData.TYPE_PP_LINK){
				// the privacy entry keeps its link in the keywords field
				privacyLink.setText(item.getKeywords());
				privacyMsg.setText(item.getMessage());
			}
		}

	}

	private void initListeners() {

		if (Log.IS_LOG)
			Log.i(TAG, "initListeners");

		optOutExpandListener = new ExpandListener(expandOptOut, optOutView, false);
		optOutReplExpandListener = new ExpandListener(expandOptOutReplay, optOutReplayView, false);
		optInExpandListener = new ExpandListener(expandOptIn, optInView, false);
		legalExpandListener = new ExpandListener(expandLegal, legalView, false);
		signatureExpandListener = new ExpandListener(expandSignature, signatureView, false);
		helpReplayListener = new ExpandListener(expandHelpReplay, helpReplyView, false);
		privacyExpandListener = new ExpandListener(expandPrivacy, privacyView, false);

		// The arrow icon and the title share one listener, so tapping either toggles the same
		// section.
		expandOptOut.setOnClickListener(optOutExpandListener);
		optOutTitle.setOnClickListener(optOutExpandListener);

		expandOptOutReplay.setOnClickListener(optOutReplExpandListener);
		optOutReplayTitle.setOnClickListener(optOutReplExpandListener);

		expandOptIn.setOnClickListener(optInExpandListener);
		optInTitle.setOnClickListener(optInExpandListener);

		expandLegal.setOnClickListener(legalExpandListener);
		legalTitle.setOnClickListener(legalExpandListener);

		expandSignature.setOnClickListener(signatureExpandListener);
		signatureTitle.setOnClickListener(signatureExpandListener);

		expandHelpReplay.setOnClickListener(helpReplayListener);
		helpReplyTitle.setOnClickListener(helpReplayListener);

		expandPrivacy.setOnClickListener(privacyExpandListener);
		privacyTitle.setOnClickListener(privacyExpandListener);

		// Each tooltip icon passes itself and its own description string to showTooltip.
		optOutTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(optOutTooltip, R.string.opt_out_tooltip_desc);
			}
		});

		optOutReplTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(optOutReplTooltip, R.string.opt_out_replay_tooltip_desc);
			}
		});

		optInTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(optInTooltip, R.string.opt_in_tooltip_desc);
			}
		});

		legalTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(legalTooltip, R.string.legal_tooltip_desc);
			}
		});

		signatureTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(signatureTooltip, R.string.signature_tooltip_desc);
			}
		});

		helpReplyTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(helpReplyTooltip, R.string.help_replay_tooltip_desc);
			}
		});

		privacyTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(privacyTooltip, R.string.privacy_tooltip_desc);
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Cancel throws away field edits, but a default legal text already written by Restore
		// stays in the database.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		restoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreDefaultLegal();
			}
		});

		validateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateLink();
			}
		});

	}

	protected void validateLink() {

		if (Log.IS_LOG)
			Log.i(TAG, "validateLink");

		String uriString = privacyLink.getText().toString();

		// Empty input only shows an error; the field is left unchanged.
		if (TextUtils.isEmpty(uriString)){			
			showMessageDialog(DlgStatic.DLG_EMPTY_LINK, R.string.error, R.string.empty_pp_link);
		}
		else{
			if (!uriString.startsWith("http://") && !uriString.startsWith("https://")){
				showMessageDialog(DlgStatic.DLG_WRONG_LINK, R.string.error, R.string.wrong_pp_link);	
				// After a rejection the field is overwritten with the link_start resource text,
				// and what was typed is lost.
				privacyLink.setText(R.string.link_start);
			}
			else{
				// ACTION_VIEW lets the system choose an app to open the address; nothing is saved
				// here.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
			}
		}
	}

	protected void restoreDefaultLegal() {

		if (Log.IS_LOG)
			Log.i(TAG, "restoreDefaultLegal");

		String defaultLegalText = getResources().getString(R.string.legal_msg_default);

		// Writes to the database at once, apart from Save, so the default stays stored even if the
		// user then cancels; other fields are not touched.
		dbHandler.getGeneralSubscriptionTbl().saveSubscriptionData(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_LEGAL_TEXT, GeneralSubscriptionData.GENERAL_STATUS_ID, defaultLegalText));

		// Shows the same resource text that was just stored, so the field and the database agree.
		legalMsg.setText(R.string.legal_msg_default);
	}

	protected void save() {

		if (Log.IS_LOG)
			Log.i(TAG, "save");

		// One entry per type, seven in all, each under GENERAL_STATUS_ID; field text is taken as
		// is, so an empty field stores an empty string.
		ArrayList<GeneralSubscriptionData> dataList = new ArrayList<GeneralSubscriptionData>();

		// Opt-out, legal and signature use the message-only constructor; the other four pass
		// keywords first, then the message.
		dataList.add(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_OPT_OUT, GeneralSubscriptionData.GENERAL_STATUS_ID, 
				optOutMsg.getText().toString()));

		dataList.add(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_OPT_OUT_REPLAY, GeneralSubscriptionData.GENERAL_STATUS_ID, 
				optOutReplKeywords.getText().toString(),
				optOutReplMsg.getText().toString()));

		dataList.add(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_OPT_IN, GeneralSubscriptionData.GENERAL_STATUS_ID, 
				optInKeywords.getText().toString(),
				optInMsg.getText().toString()));

		dataList.add(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_LEGAL_TEXT, GeneralSubscriptionData.GENERAL_STATUS_ID, 
				legalMsg.getText().toString()));

		dataList.add(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_SIGNATURE, GeneralSubscriptionData.GENERAL_STATUS_ID, 
				signatureMsg.getText().toString()));

		dataList.add(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_HELP_REPLAY, GeneralSubscriptionData.GENERAL_STATUS_ID, 
				helpReplyKeywords.getText().toString(),
				helpReplyMsg.getText().toString()));

		// The link is saved as typed, without the http/https check that validateLink makes.
		dataList.add(new GeneralSubscriptionData(
				GeneralSubscriptionData.TYPE_PP_LINK, GeneralSubscriptionData.GENERAL_STATUS_ID, 
				privacyLink.getText().toString(),
				privacyMsg.getText().toString()));

		// One call writes the whole list, then finish closes the screen.
		dbHandler.getGeneralSubscriptionTbl().saveSubscriptions(dataList);

		finish();
	}
}
