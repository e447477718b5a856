/*
 * Robolectric test checking that an image attached to a status text in EditStatus is saved as an
 * MMS and shown again on reopening. The MMS is stored with two attachments, the text first and
 * then the image, and the reopened screen shows the image as a span right after the text. attach
 * taps the attach button and returns the AttachmentsChooser request it started. spans collects
 * every AttachmentImageSpan over the whole field.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static com.zalneren.callsautoresponder.Responders.db;
import static com.zalneren.callsautoresponder.screen.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditStatusMmsTest {

    /**
     * The status text, reused to check both the saved text attachment and the text shown before
     * the image span.
     */
    private static final String TEXT = "Driving, call you later";

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void imageAttachmentIsSavedAsMmsAndReopens() {
        EditStatus screen = start(EditStatus.class);
        EditText message = screen.findViewById(R.id.status_message);
        message.setText(TEXT);
        // The cursor goes to the end so the image span lands after the text, which the last
        // assertion relies on.
        message.setSelection(message.length());

        Intent request = attach(screen);
        // A cancelled chooser result must leave the text untouched and add no span.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(TEXT, message.getText().toString());
        assertEquals(0, spans(message).length);

        // As AttachmentsChooser answers: its own intent, the picked Uri and the kind (2, image).
        Uri picture = Uri.parse("content://media/external/images/media/7");
        request = attach(screen);
        // The result reuses the request intent, so it keeps the request's extras alongside the
        // picked Uri and kind.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                new Intent(request).setData(picture).putExtra(AttachmentsChooser.CONTENT_TYPE, Attachment.TYPE_IMAGE));
        assertEquals(1, spans(message).length);
        screen.findViewById(R.id.btn_save).performClick();

        Status status = (Status) ((Spinner) screen.findViewById(R.id.statuses)).getSelectedItem();
        // The selected status leads to its message id, under which the message and its attachments
        // are stored.
        int msgId = db().getStatusesTbl().getStatus(status.getId()).getMsgId();
        assertEquals(Message.TYPE_MMS, db().getMessagesTbl().getMessageById(msgId).getType());
        ArrayList<Attachment> atts = db().getAttachmentsTbl().getAttachmentsByMessageId(msgId);
        // The text becomes its own attachment, placed before the image.
        assertEquals(2, atts.size());
        assertEquals(Attachment.TYPE_TEXT, atts.get(0).getType());
        // The text attachment's URL is a file whose contents are the status text.
        assertEquals(TEXT, FileUtils.fileToString(atts.get(0).getUrl()));
        assertEquals(Attachment.TYPE_IMAGE, atts.get(1).getType());
        // The image is stored as the picked Uri string, not as a copy of it.
        assertEquals(picture.toString(), atts.get(1).getUrl());

        // Passing status_id opens the editor on the saved status instead of a new one.
        EditStatus reopened = start(EditStatus.class, new Intent(RuntimeEnvironment.getApplication(), EditStatus.class)
                .putExtra("status_id", status.getId()));
        EditText shown = reopened.findViewById(R.id.status_message);
        AttachmentImageSpan[] shownSpans = spans(shown);
        assertEquals(1, shownSpans.length);
        assertEquals(Attachment.TYPE_IMAGE, shownSpans[0].getAttachmentType());
        assertEquals(picture, shownSpans[0].getAttachmentUri());
        // Everything before the span's start must be exactly the original text.
        assertEquals(TEXT, shown.getText().subSequence(0, shown.getText().getSpanStart(shownSpans[0])).toString());
    }

    /** Attach, which opens AttachmentsChooser for a result. */
    private static Intent attach(Activity screen) {
        // The request is taken from the shadow activity, so the chooser never actually runs.
        screen.findViewById(R.id.add_attachment).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AttachmentsChooser.class.getName(), request.getComponent().getClassName());
        return request;
    }

    private static AttachmentImageSpan[] spans(EditText message) {
        // The range covers the whole field, so spans anywhere in the text are counted.
        return message.getText().getSpans(0, message.length(), AttachmentImageSpan.class);
    }
}
