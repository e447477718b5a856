/*
 * Drives the auto-responder through calls, SMS and an MMS notification, and checks which numbers
 * get a reply and with which text. It also checks ringer, notification sound, text-to-speech and
 * alarm behavior. Most tests turn a profile on through responderOn, send events with Responders,
 * and read the reply with takeSent, which also clears it. The sound tests advance the main
 * looper's clock to move through playback, and tearDown resets the app's static state after each
 * test.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.zalneren.callsautoresponder.FakeContactsProvider;
import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest {

    private final Context context = context();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Settings are saved before the profile turns on, and the asserts check that it then became
     * the current responder; returns the profile id.
     */
    private int responderOn(SettingsHandler.Data data) {
        int profileId = newProfile(1, "Driving now", "");
        saveSettings(profileId, data);
        assertTrue(StatusHandler.turnProfileOn(context, profileId));
        assertEquals(profileId, StatusHandler.getCurrentRespProfileId(context));
        return profileId;
    }

    @Test
    public void callIsAnsweredOnceAndCounted() {
        SettingsHandler.Data data = new SettingsHandler.Data();
        data.onlyOnce = true;
        responderOn(data);

        call("5551234", false);
        assertEquals("5551234: Driving now", takeSent());
        // The radio result is fed back for the queued row before the counter is read.
        reportSent(lastSendingId(), Activity.RESULT_OK);
        assertEquals(1, StatusHandler.getRespondCounter(context));

        // With onlyOnce set, a second call from the same number gets no reply and the counter
        // stays at 1.
        call("5551234", false);
        assertNull(takeSent());
        assertEquals(1, StatusHandler.getRespondCounter(context));
    }

    @Test
    public void smsIsAnsweredUnlessBlocked() {
        int statusId = statusOf(responderOn(new SettingsHandler.Data()));
        db().getBlockListTbl().insertDataToBlockList(statusId, "5550000");
        // Two arguments block a range: 5551500 falls between 5551000 and 5551999 and goes
        // unanswered, like the single blocked number 5550000.
        db().getBlockListTbl().insertDataToBlockList(statusId, "5551000", "5551999");
        // Reloads the current profile so that the block list added after turning it on is used.
        StatusHandler.updateCurrentProfileByStatusId(context, statusId);

        sms("5552000", "Where are you");
        assertEquals("5552000: Driving now", takeSent());
        sms("5550000", "Hi");
        sms("5551500", "Hi");
        assertNull(takeSent());
    }

    @Test
    public void replyRulesExcludeNumbers() {
        SettingsHandler.Data data = new SettingsHandler.Data();
        data.onlyCalls = true;
        // With these limits, the 3-digit and 9-digit callers get no reply, while the 7-digit
        // 5552000 does.
        data.shorterDigits = 5;
        data.longerDigits = 8;
        responderOn(data);

        // With onlyCalls set, SMS are not answered.
        sms("5552000", "Hi");
        assertNull(takeSent());
        call("123", false);
        call("123456789", false);
        assertNull(takeSent());
        // An answered call, with off-hook between ringing and idle, gets no reply, while the same
        // number's missed call does.
        call("5552000", true);
        assertNull(takeSent());
        call("5552000", false);
        assertEquals("5552000: Driving now", takeSent());
    }

    @Test
    public void mmsIsAnswered() {
        responderOn(new SettingsHandler.Data());
        // The sender field carries a "/TYPE=PLMN" suffix, and the reply goes to the digits before
        // it.
        byte[] pdu = {
                (byte) 0x8C, (byte) 0x82,                          // m-notification-ind
                (byte) 0x98, 'T', '1', 0,                          // transaction id
                (byte) 0x8D, (byte) 0x90,                          // MMS 1.0
                (byte) 0x89, 19, (byte) 0x80,                      // from, address present
                '5', '5', '5', '3', '3', '3', '3', '/', 'T', 'Y', 'P', 'E', '=', 'P', 'L', 'M', 'N', 0,
                (byte) 0x8A, (byte) 0x80,                          // personal
                (byte) 0x8E, 1, 100,                               // size
                (byte) 0x88, 3, (byte) 0x81, 1, 60,                // expiry in 60 s
                (byte) 0x83, 'h', 't', 't', 'p', ':', '/', '/', 'a', '/', 0};
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        intent.setType("application/vnd.wap.mms-message");
        intent.putExtra("data", pdu);
        // The WAP push receiver is called directly; the reply is an SMS, read back by takeSent.
        new WapPushReceivedBroadcastReceiver().onReceive(context, intent);
        TestSupport.runStartedServices();
        assertEquals("5553333: Driving now", takeSent());
    }

    @Test
    public void personalizedAndEmergencyLists() {
        FakeContactsProvider.install();
        long ann = FakeContactsProvider.addContact("Ann", "A", "5557001", null, null);
        long bob = FakeContactsProvider.addContact("Bob", "B", "5557002", null, null);
        int profileId = newProfile(1, "Driving now", "");
        int statusId = statusOf(profileId);
        DbHandler db = db();
        // Ann's row gets its own message, so her SMS is answered with it instead of the status
        // message.
        long row = db.getContactListsTbl().insertContactToList(statusId, 2, "L" + ann, "Ann A");
        db.getContactListsTbl().assignMessage(row, (int) db.getMessagesTbl().insertMessage(1, "Hi Ann", statusId));
        // Bob's row has no message of its own; with notReplayEmergency set, his call gets no
        // reply.
        db.getContactListsTbl().insertContactToList(statusId, 1, "L" + bob, "Bob B");
        SettingsHandler.Data data = new SettingsHandler.Data();
        data.notReplayEmergency = true;
        saveSettings(profileId, data);
        StatusHandler.turnProfileOn(context, profileId);

        sms("5557001", "Hi");
        assertEquals("5557001: Hi Ann", takeSent());
        call("5557002", false);
        assertNull(takeSent());
        // A number on no list gets the status message.
        sms("5557003", "Hi");
        assertEquals("5557003: Driving now", takeSent());
    }

    @Test
    public void keywordProfileAnswersItsKeywordBesideTheAutoReply() {
        int responderId = responderOn(new SettingsHandler.Data());
        // A second profile of type 3, turned on beside the responder, does not replace it as the
        // current responder.
        int profileId = newProfile(3, "Welcome", "join,start");
        assertTrue(StatusHandler.turnProfileOn(context, profileId));
        assertEquals(responderId, StatusHandler.getCurrentRespProfileId(context));

        // The keyword matches inside the text regardless of case: "JOIN" matches "join".
        sms("5554000", "Please JOIN me");
        assertEquals("5554000: Welcome", takeSent());
        call("5554002", false);
        // The call still gets the responder's auto-reply.
        assertEquals("5554002: Driving now", takeSent());

        // With the responder off, text without a keyword and a call both go unanswered.
        StatusHandler.turnProfileOff(context, responderId);
        sms("5554001", "Hello there");
        call("5554002", false);
        assertNull(takeSent());
    }

    @Test
    public void turningOffRestoresRingerAndVibration() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
        SettingsHandler.Data data = new SettingsHandler.Data();
        data.needSilent = true;
        data.needVibrateOff = true;
        int profileId = responderOn(data);
        // needSilent sets the ring volume to 0 and the ringer to silent. Turning off brings back
        // the 5, the 4 and the normal mode found before.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());

        StatusHandler.turnProfileOff(context, profileId);
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(context));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    }

    /** Makes the ringtone of this setting one that plays for a second, or fails to open. */
    private void ringtone(String setting, boolean readable) {
        // The setting points at a media URI, and the shadow player is told either its 1000 ms
        // duration or to fail when opening it.
        Uri uri = Uri.parse("content://media/internal/audio/media/" + setting);
        Settings.System.putString(context.getContentResolver(), setting, uri.toString());
        DataSource source = DataSource.toDataSource(context, uri);
        if (readable) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        } else {
            ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        }
    }

    private static void waitMs(long ms) {
        // Advances the main looper's clock and runs what is due, so playback timing needs no real
        // waiting.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void notificationReturnsTheRingerModeAndVolumeItFound() {
        responderOn(new SettingsHandler.Data());
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RingerVolumeControl ringer = RingerVolumeControl.getInstance(context);
        ringer.saveVolume(context, AudioManager.STREAM_NOTIFICATION, 4);
        ringtone(Settings.System.NOTIFICATION_SOUND, true);
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // While the sound plays the ringer is switched to normal; 2000 ms later, past the 1000 ms
        // sound, the silent mode it found is back.
        ringer.notify(context, AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, false);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        waitMs(2000);
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());

        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A ringer that is already normal stays normal.
        ringer.notify(context, AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, false);
        waitMs(2000);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());

        // An unreadable ringtone returns them at once.
        ringtone(Settings.System.NOTIFICATION_SOUND, false);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With an unreadable ringtone, the ringer returns to silent at once, the music volume
        // stays at 3, and no player is kept.
        ringer.notify(context, AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, false);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertNull(TestSupport.getStatic(RingerVolumeControl.class, "mediaPlayer"));
    }

    @Test
    public void newNotificationOrStopReleasesThePlayingOne() {
        RingerVolumeControl ringer = RingerVolumeControl.getInstance(context);
        ringer.saveVolume(context, AudioManager.STREAM_NOTIFICATION, 4);
        ringtone(Settings.System.NOTIFICATION_SOUND, true);
        ringer.notify(context, AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, false);
        waitMs(500);
        MediaPlayer first = (MediaPlayer) TestSupport.getStatic(RingerVolumeControl.class, "mediaPlayer");
        // A second notify releases the first player to END. The second sound, started at 500 ms,
        // is still playing at 1100 ms and done by 2100 ms, past its 1000 ms.
        ringer.notify(context, AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        waitMs(600);
        assertTrue(ringer.isRinging());
        waitMs(1000);
        assertFalse(ringer.isRinging());

        // A looping alarm stopped while it prepares does not start.
        ringtone(Settings.System.ALARM_ALERT, true);
        ringer.notifyAlarm(context);
        // Stopping the looping alarm before it is prepared keeps it from starting.
        ringer.stopNotification(false);
        waitMs(500);
        assertFalse(ringer.isRinging());
    }

    /** Hands the service the start intent that TextToSpeachService.speak made. */
    private void speak(TextToSpeachService service, float rate, String text, int startId) {
        TextToSpeachService.speak(context, rate, text);
        Intent intent;
        do {
            // Other started services are skipped until TextToSpeachService's intent turns up. The
            // call to speak must have queued one, or the loop reaches a null intent.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!TextToSpeachService.class.getName().equals(intent.getComponent().getClassName()));
        service.onStartCommand(intent, 0, startId);
    }

    @Test
    public void everyTextIsSpokenOnceByTheEngineOfItsRate() {
        TextToSpeachService service = Robolectric.buildService(TextToSpeachService.class).create().get();
        speak(service, 1f, "One", 1);
        speak(service, 1f, "Two", 2);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Texts sent before the engine is ready wait, and are spoken in order once onInit reports
        // success.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("One", "Two"), shadowOf(first).getSpokenTextList());

        // A new rate shuts the first engine down and makes another, which speaks only the new
        // text.
        speak(service, 1.5f, "Three", 3);
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Three"), shadowOf(second).getSpokenTextList());
        shadowOf(Looper.getMainLooper()).idle();
        // Once everything is spoken, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void appStartRearmsActiveProfiles() {
        long hour = 60 * 60 * 1000L;
        // later starts 2 hours from now and past started 2 hours ago; both are marked active
        // before rearming.
        long start = System.currentTimeMillis() + 2 * hour;
        int later = newProfile(1, "Later", "", start);
        int past = newProfile(2, "Past", "", start - 4 * hour);
        db().getProfilersTbl().setActive(later, true);
        db().getProfilersTbl().setActive(past, true);

        StatusHandler.rearmProfiles(context);
        TestSupport.runStartedServices();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The comparison is in whole minutes of 60000 ms, so a difference of under a minute in how
        // the start is stored does not fail it.
        assertEquals(start / 60000, TestSupport.nextAlarm(context).getTriggerAtMs() / 60000);
        // After rearming there is no current responder, and past is no longer active.
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(context));
        assertFalse(db().getProfilersTbl().getProfileById(past).isActive());
    }
}
