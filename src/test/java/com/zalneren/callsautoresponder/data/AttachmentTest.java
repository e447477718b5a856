/*
 * Checks that message text with a $$img:name$$ marker is split into attachment rows. The image
 * named in the marker is copied from the app assets into a file, and the remaining text is written
 * to a text file. Two edge cases are also covered: an image that is not among the assets, and a
 * single dollar sign. addAsset makes the test image visible to the app's AssetManager by writing
 * it into a temporary zip and adding that zip as an asset path.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    private final Context context = context();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void imageAndTextBecomeAttachmentRowsAndFiles() throws Exception {
        // Flag 0 is Base64.DEFAULT. The decoded bytes are later compared with the copied file byte
        // for byte.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
        // Must run before mmsMessage, because the image is looked up in the assets while the
        // message is parsed.
        addAsset("pic.png", png);
        int statusId = (int) db().getStatusesTbl().createNewStatus("Mms", 1);
        int msgId = mmsMessage(statusId, "$$img:pic.png$$See you soon");

        // The image marker makes the message MMS.
        assertEquals(Message.TYPE_MMS, db().getMessagesTbl().getMessageById(msgId).getType());
        ArrayList<Attachment> atts = db().getAttachmentsTbl().getAttachmentsByMessageId(msgId);
        assertEquals(2, atts.size());
        assertEquals(Attachment.TYPE_IMAGE, atts.get(0).getType());
        assertEquals("pic.png", atts.get(0).getFileName());
        // The image row's URL is a file URI; its path is read back and must equal the original
        // bytes.
        assertArrayEquals(png, Files.readAllBytes(new File(Uri.parse(atts.get(0).getUrl()).getPath()).toPath()));
        assertEquals(Attachment.TYPE_TEXT, atts.get(1).getType());
        // The text row holds only what follows the marker, with the marker itself removed.
        assertEquals("See you soon", FileUtils.fileToString(atts.get(1).getUrl()));
        // An image that is not among the assets is left out.
        assertEquals(1, Attachment.parseAttachments(context, msgId + 1, "$$img:none.png$$Hi").size());
        // A single dollar sign stays in the text.
        ArrayList<Attachment> price = Attachment.parseAttachments(context, msgId + 2, "$$Costs $5 today");
        assertEquals(1, price.size());
        assertEquals("Costs $5 today", FileUtils.fileToString(price.get(0).getUrl()));
    }

    /**
     * Adds an asset to the app's assets, as an asset-only package.
     */
    private void addAsset(String name, byte[] data) throws Exception {
        // The ".apk" suffix only names the temporary file; its content is a plain zip.
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // An entry under the "assets/" prefix is what the AssetManager lists as the asset of
            // that name, here "assets/pic.png" for "pic.png".
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(data);
        }
        // The zip has been closed by try-with-resources before it is added, so the entry is
        // complete when the AssetManager reads it.
        context.getAssets().addAssetPath(apk.getPath());
    }
}
