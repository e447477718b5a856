/*
 * Screen that edits one profile's reply settings through checkboxes, a speech rate bar and two
 * digit-count fields. initialization reads the profile id, finds the views and loads the data: the
 * profile's own row, else the defaults row, else a new SettingsHandler.Data. showData copies that
 * object into the views; Save copies the views back in save(), writes them under the screen's
 * profile id and closes, while Cancel closes without writing.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SettingsTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * The reply settings of one profile (extra profile_id). A profile without its own settings shows
 * the defaults (profile_id -10); Save stores them as the profile's own, which the responder reads
 * at each reply.
 */
public class Settings extends BaseActivity {

	private static final String TAG = "Settings";

	/**
	 * Id of the defaults row; it is also used when the extra is missing, so then the defaults
	 * themselves are edited and saved.
	 */
	private static final int DEFAULT_SETTINGS_ID = -10;

	private int _profileId;
	/**
	 * save() writes the view values back into this same object before storing it.
	 */
	private SettingsHandler.Data _data;

	private CheckBox _onlyOnce;
	private CheckBox _onlyContacts;
	private CheckBox _onlyNonContacts;
	private CheckBox _onlyCalls;
	private CheckBox _onlySms;
	private CheckBox _onlyPersonalized;
	private CheckBox _evenAnswered;
	private CheckBox _notReplayEmergency;
	private CheckBox _needSilent;
	private CheckBox _needVibrateOff;
	private CheckBox _textToSpeech;
	private SeekBar _speechRate;
	private EditText _shorterDigits;
	private EditText _longerDigits;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		_profileId = getIntent().getIntExtra("profile_id", DEFAULT_SETTINGS_ID);
		if (Log.IS_LOG) Log.i(TAG, "initialization profileId=" + _profileId);
		setContentView(R.layout.settings);
		initToolBar(R.string.settings_title, R.drawable.ic_home_white, false);

		_onlyOnce = (CheckBox) findViewById(R.id.only_once);
		_onlyContacts = (CheckBox) findViewById(R.id.only_contacts);
		_onlyNonContacts = (CheckBox) findViewById(R.id.only_non_contacts);
		_onlyCalls = (CheckBox) findViewById(R.id.only_calls);
		_onlySms = (CheckBox) findViewById(R.id.only_sms);
		_onlyPersonalized = (CheckBox) findViewById(R.id.only_personalized);
		_evenAnswered = (CheckBox) findViewById(R.id.even_answered);
		_notReplayEmergency = (CheckBox) findViewById(R.id.not_replay_emergency);
		_needSilent = (CheckBox) findViewById(R.id.need_silent);
		_needVibrateOff = (CheckBox) findViewById(R.id.need_vibrate_off);
		_textToSpeech = (CheckBox) findViewById(R.id.text_to_speech);
		_speechRate = (SeekBar) findViewById(R.id.speech_rate);
		_shorterDigits = (EditText) findViewById(R.id.shorter_digits);
		_longerDigits = (EditText) findViewById(R.id.longer_digits);

		SettingsTbl settingsTbl = DbHandler.getInstance(_context).getSettingsTbl();
		// The defaults row serves as a template only; Save still writes under _profileId.
		_data = settingsTbl.getData(_profileId);
		if (_data == null) {
			_data = settingsTbl.getData(DEFAULT_SETTINGS_ID);
		}
		if (_data == null) {
			_data = new SettingsHandler.Data();
		}
		showData();

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are written with no check, then the screen closes.
				save();
				finish();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return true;
	}

	private void showData() {
		_onlyOnce.setChecked(_data.onlyOnce);
		_onlyContacts.setChecked(_data.onlyContacts);
		_onlyNonContacts.setChecked(_data.onlyNonContacts);
		_onlyCalls.setChecked(_data.onlyCalls);
		_onlySms.setChecked(_data.onlySms);
		_onlyPersonalized.setChecked(_data.onlyPersonilized);
		_evenAnswered.setChecked(_data.evenAnswered);
		_notReplayEmergency.setChecked(_data.notReplayEmergency);
		_needSilent.setChecked(_data.needSilent);
		_needVibrateOff.setChecked(_data.needVibrateOff);
		_textToSpeech.setChecked(_data.needTextToSpeech);
		// UiUtils converts between the stored rate and the bar position both ways.
		_speechRate.setProgress(UiUtils.speechRateToProgress(_data.speechRate));
		// Zero or less shows an empty field, which toInt reads back as 0, so 0 and blank mean the
		// same.
		_shorterDigits.setText(_data.shorterDigits > 0 ? String.valueOf(_data.shorterDigits) : "");
		_longerDigits.setText(_data.longerDigits > 0 ? String.valueOf(_data.longerDigits) : "");
	}

	private void save() {
		_data.onlyOnce = _onlyOnce.isChecked();
		_data.onlyContacts = _onlyContacts.isChecked();
		_data.onlyNonContacts = _onlyNonContacts.isChecked();
		_data.onlyCalls = _onlyCalls.isChecked();
		_data.onlySms = _onlySms.isChecked();
		_data.onlyPersonilized = _onlyPersonalized.isChecked();
		_data.evenAnswered = _evenAnswered.isChecked();
		_data.notReplayEmergency = _notReplayEmergency.isChecked();
		_data.needSilent = _needSilent.isChecked();
		_data.needVibrateOff = _needVibrateOff.isChecked();
		_data.needTextToSpeech = _textToSpeech.isChecked();
		_data.speechRate = UiUtils.progressToSpeechRate(_speechRate.getProgress());
		_data.shorterDigits = toInt(_shorterDigits);
		_data.longerDigits = toInt(_longerDigits);
		if (Log.IS_LOG) Log.i(TAG, "save profileId=" + _profileId + " " + _data);
		DbHandler.getInstance(_context).getSettingsTbl().save(_profileId, _data);
	}

	/**
	 * Blank or non-numeric text such as "12a" gives 0; " 7 " gives 7 after the trim; "-3" parses
	 * to -3 and is stored as it is.
	 */
	private static int toInt(EditText edit) {
		String text = edit.getText().toString().trim();
		try {
			return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
