/*
 * Robolectric tests of the About screen: the version label, and a debug dialog that opens after
 * seven taps on that label. They check that submitting the empty form raises an error alert whose
 * negative button brings up a new copy of the dialog. They also check that the neutral button
 * writes buffered log lines to a file, and that the positive button posts a bug report to a local
 * test server, with later log lines posted after it. openDebugDialog does the tapping and looper
 * idling, and checks that the dialog opens with an empty name field.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.server.AppServer;
import com.zalneren.utils.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void tearDown() {
        // Shared state such as the test server, workers and settings is cleared after each test.
        TestSupport.reset();
    }

    @Test
    public void showsTheVersionAndTheDebugDialogAsksForEveryField() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView version = (TextView) about.findViewById(R.id.about_version_number);
        assertEquals("1.0", version.getText().toString());

        AlertDialog debugDialog = openDebugDialog(version);
        // Submits the dialog with every field still empty.
        debugDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The complaint is shown as a DialogFragment under the tag "alertdialog", so it is looked
        // up through the fragment manager and not through ShadowDialog.
        DialogFragment error = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("alertdialog");
        assertNotNull(error);
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Dismissing the alert must show a new dialog instance that still holds the debug form, so
        // the user can fill it in again.
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertNotSame(debugDialog, reopened);
        assertNotNull(reopened.findViewById(R.id.debug_user_name));
    }

    @Test
    public void flashLogWritesTheLoggedLinesToTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The log file is written to external storage, so the write permission is granted before
        // the screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The line is logged before the screen opens, so it must already be held when the neutral
        // button flushes the log.
        Log.i("AboutTest", "a line for the file");
        About about = Robolectric.buildActivity(About.class).setup().get();

        AlertDialog debugDialog = openDebugDialog((TextView) about.findViewById(R.id.about_version_number));
        debugDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is read only after queued background work has been drained, since the flush is
        // not finished once the looper is idle.
        TestSupport.drainWorkers();

        File file = new File(FileUtils.getApplicationFolder("logs", -1), "LemiLogs.txt");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // File lines carry the tag and the text separated by a space.
        assertTrue(text.contains("AboutTest a line for the file"));
    }

    @Test
    public void theDebugDialogSendsTheDebugReportAndLaterLogLinesReachTheServer() throws Exception {
        // The test server records each posted form as a map, which is read back at the end.
        AppServer server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        About about = Robolectric.buildActivity(About.class).setup().get();
        AlertDialog debugDialog = openDebugDialog((TextView) about.findViewById(R.id.about_version_number));
        ((EditText) debugDialog.findViewById(R.id.debug_user_name)).setText("ann");
        ((EditText) debugDialog.findViewById(R.id.debug_user_email)).setText("ann@example.com");
        ((EditText) debugDialog.findViewById(R.id.bug_description)).setText("No replies");
        debugDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logged after the report was sent, so its arrival at the server shows that log lines keep
        // being forwarded.
        Log.i("AboutTest", "a later line");
        TestSupport.drainWorkers();

        boolean report = false;
        boolean logLine = false;
        for (Map<String, String> form : server.getReceived()) {
            // The bug form carries its fields as key=value pairs in msg, with the email directly
            // followed by the description.
            report |= "bug".equals(form.get("type")) && form.get("msg").contains("userEmail=ann@example.com bugDescription=No replies");
            // Forwarded log lines end in "tag: text", with a colon, unlike the file format checked
            // above.
            logLine |= "log".equals(form.get("type")) && form.get("msg").endsWith("AboutTest: a later line");
        }
        assertTrue(report);
        assertTrue(logLine);
    }

    private static AlertDialog openDebugDialog(TextView version) {
        // Seven taps on the version label are needed to open the debug dialog.
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        // The dialog is only shown once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.debug_user_name);
        assertEquals("", name.getText().toString());
        return dialog;
    }
}
