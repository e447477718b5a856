/*
 * Drives the two home-screen widgets through Robolectric's widget shadow. Each test creates one
 * widget and renders it. It then changes the responder state through the app's own calls or a tap
 * on the widget, and reads the rendered view back. Idling the main looper runs pending work there
 * before a view is read.
 */
package com.zalneren.callsautoresponder.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void statusWidgetShowsTheCurrentStatusAndItsCounter() {
        int id = widgets.createWidgets(CallsAutoresponderWidget.class, R.layout.widget_layout, 1)[0];
        CallsAutoresponderWidget.updateWidget(context());
        shadowOf(Looper.getMainLooper()).idle();
        // With no status on, the widget shows "x"; once a profile is on, its counter starts at "0"
        // and rises to "1" after a call whose reply is reported sent.
        assertEquals("x", text(id));

        StatusHandler.turnProfileOn(context(), newProfile(1, "Driving now", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(id));
        call("5551234", false);
        reportSent(lastSendingId(), Activity.RESULT_OK);
        assertEquals("1", text(id));
    }

    @Test
    public void oneStatusWidgetSwitchesTheDefaultStatus() {
        int id = widgets.createWidgets(OneStatusWidget.class, R.layout.on_off_widget_layout, 1)[0];
        OneStatusWidget.updateWidget(context());
        shadowOf(Looper.getMainLooper()).idle();
        // app_on is shown while no status is on; a tap turns the default status on and shows
        // app_off.
        assertEquals(R.drawable.app_on, image(id));

        tap(id);
        int defaultId = db().getProfilersTbl().getDefaultProfileId();
        assertEquals(defaultId, StatusHandler.getCurrentRespProfileId(context()));
        assertEquals(R.drawable.app_off, image(id));
        call("5551234", false);
        // takeSent yields the caller's number, a colon and the default status's message text.
        assertEquals("5551234: " + db().getMessagesTbl().getMessageById(db().getStatusesTbl()
                .getStatus(statusOf(defaultId)).getMsgId()).getMessageText(), takeSent());

        tap(id);
        // A second tap turns the status off again, leaving no current profile (-1).
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(context()));
        assertEquals(R.drawable.app_on, image(id));
    }

    private void tap(int id) {
        widgets.getViewFor(id).findViewById(R.id.imageButton).performClick();
        // Services the click started are run so their effects are in place before the test reads
        // them.
        TestSupport.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.textView)).getText().toString();
    }

    private int image(int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.imageButton);
        // The resource id the drawable was created from, read through its shadow, tells which icon
        // is shown.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
