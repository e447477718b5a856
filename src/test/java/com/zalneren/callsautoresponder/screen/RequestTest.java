/*
 * Checks that BugReport and FeatureRequest send their text to a local AppServer started by
 * TestSupport, prefixed with the mcc and mnc from the SIM operator property and, when an email is
 * given, the email. A report with an empty message sends nothing but still finishes its screen.
 * The server's received list is read only after TestSupport.drainWorkers.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.widget.EditText;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.server.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void aReportReachesTheServerWithMccMncAndEmailAndAnEmptyOneSendsNothing() throws Exception {
        AppServer server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        // The operator code is read as mcc 310 and mnc 260, as the expected messages show.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "310260");

        send(BugReport.class, "It stops replying", "ann@example.com");
        send(FeatureRequest.class, "A dark theme", "");
        Activity empty = send(BugReport.class, "", "ann@example.com");
        // Sending is finished before the server's received list is counted.
        TestSupport.drainWorkers();

        assertEquals(2, server.getReceived().size());
        Map<String, String> bug = server.getReceived().get(0);
        assertEquals("bug", bug.get("type"));
        // With an email the text follows " email: " and a space; without one it follows the mnc
        // directly, with no space.
        assertEquals(" mcc:310 mnc:260 email: ann@example.com It stops replying", bug.get("msg"));
        Map<String, String> feature = server.getReceived().get(1);
        assertEquals("feature", feature.get("type"));
        assertEquals(" mcc:310 mnc:260A dark theme", feature.get("msg"));
        assertTrue(empty.isFinishing());
    }

    private static Activity send(Class<? extends Request> screen, String text, String email) {
        // Fills the message and email fields and taps send; sending is not waited for here.
        Request request = Robolectric.buildActivity(screen).setup().get();
        ((EditText) request.findViewById(R.id.user_msg)).setText(text);
        ((EditText) request.findViewById(R.id.email)).setText(email);
        request.findViewById(R.id.btn_send).performClick();
        return request;
    }
}
