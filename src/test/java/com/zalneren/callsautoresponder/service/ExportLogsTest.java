/*
 * Runs a profile that receives two SMS, with only the first reply reported sent, and exports the
 * profile's logs to CSV. The export service's finish callback is stored in result as "errorCode
 * msg". A valid new name gives "1 null" and a file with both numbers. A path-like name and a name
 * already used each give code 2 with the matching message.
 */
package com.zalneren.callsautoresponder.service;

import android.app.Activity;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportLogsTest {

    /**
     * Cleared before each export, so a run that never finishes cannot pass using an older value.
     */
    private String result;

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void export(String name, int profileId) {
        result = null;
        ExportLogsIntentService.exportGeneralLogs(context(), name, true, profileId, 0);
        // The listener is added after the start call. It still sees onFinish because the service
        // body only runs in runStartedServices below.
        ExportLogsIntentService.addUiProgressListener(new ProgressListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onFinish(int errorCode, String msg) {
                // For example "1 null" on success, since msg is null then.
                result = errorCode + " " + msg;
            }
        });
        TestSupport.runStartedServices();
    }

    @Test
    public void runIsExportedToCsvAndBadNamesAreRefused() throws Exception {
        int profileId = newProfile(1, "Driving now", "");
        StatusHandler.turnProfileOn(context(), profileId);
        sms("5551111", "Hi");
        // Only the first reply is reported sent, yet both numbers appear in the export.
        reportSent(lastSendingId(), Activity.RESULT_OK);
        sms("5552222", "Hi");

        export("run_1", profileId);
        assertEquals("1 null", result);
        File file = new File(FileUtils.getApplicationFolder("export/stat", -1), "run_1.csv");
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // split drops trailing empty strings, so a final newline does not change the count of
        // three lines.
        assertEquals(3, csv.split("\n").length);
        assertTrue(csv, csv.contains("5551111") && csv.contains("5552222"));

        // A name that climbs out of the folder is refused. Repeating "run_1" is refused because
        // run_1.csv now exists.
        export("../run", profileId);
        assertEquals("2 " + context().getString(R.string.export_logs_not_valid_file_name), result);
        export("run_1", profileId);
        assertEquals("2 " + context().getString(R.string.export_logs_file_name_duplicate), result);
    }
}
