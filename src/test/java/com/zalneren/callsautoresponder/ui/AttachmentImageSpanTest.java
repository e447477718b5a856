/*
 * Checks that an AttachmentImageSpan holding an attachment's id, type, file name and URI can be
 * put in a Bundle, written to a Parcel and read back as a copy with the same four values.
 */
package com.zalneren.callsautoresponder.ui;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Attachment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AttachmentImageSpanTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void spanTravelsInABundleWithoutFileDescriptors() {
        AttachmentImageSpan span = new AttachmentImageSpan(new ColorDrawable());
        span.setAttachmentId(8);
        span.setAttachmentType(Attachment.TYPE_IMAGE);
        span.setAttachmentFileName("pic.png");
        span.setAttachmentUri(Uri.parse("file:///pic.png"));
        Bundle bundle = new Bundle();
        bundle.putParcelable("span", span);
        // A span that holds a file URI must not make the Bundle report file descriptors.
        assertFalse(bundle.hasFileDescriptors());

        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewind, so the Bundle is read from the start of what was written.
        parcel.setDataPosition(0);
        Bundle back = Bundle.CREATOR.createFromParcel(parcel);
        // Without the span's class loader the Bundle could not rebuild the span from the parcel.
        back.setClassLoader(AttachmentImageSpan.class.getClassLoader());
        AttachmentImageSpan copy = back.getParcelable("span");
        assertEquals(8, copy.getAttachmentId());
        assertEquals(Attachment.TYPE_IMAGE, copy.getAttachmentType());
        assertEquals("pic.png", copy.getAttachmentFileName());
        assertEquals(Uri.parse("file:///pic.png"), copy.getAttachmentUri());
    }
}
