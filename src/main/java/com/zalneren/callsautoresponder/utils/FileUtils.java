package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.net.Uri;

import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders and files: exports, logs and attachments live under the app's external files
 * folder.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * The app's folder with this sub path (and the numeric sub folder id, when not negative),
     * created when missing; null when it can't be had.
     */
    public static File getApplicationFolder(String subPath, int id) {
        Context context = CallsAutoresponderApplication.getContext();
        if (context == null) {
            return null;
        }
        // getExternalFilesDir returns null when shared storage isn't available, so files then go
        // to internal storage instead.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File folder = new File(root, subPath);
        // A negative id means no numeric sub folder.
        if (id >= 0) {
            folder = new File(folder, String.valueOf(id));
        }
        // mkdirs returns false for a folder that already exists, so the exists check keeps that
        // case from being read as a failure.
        if (!folder.exists() && !folder.mkdirs()) {
            if (Log.IS_LOG) Log.e(TAG, "can't create folder " + folder);
            return null;
        }
        return folder;
    }

    /**
     * For example, msgId 42 and index 0 give "txt_42_0.txt".
     */
    public static String createTextAttachmentFileName(long msgId, int index) {
        return "txt_" + msgId + "_" + index + ".txt";
    }

    /**
     * Writes the text to the file and returns its full path, or null when it can't.
     */
    public static String createFile(File folder, String fileName, String content) {
        if (folder == null) {
            return null;
        }
        File file = new File(folder, fileName);
        try {
            // Content must not be null; only IOException is caught here.
            write(content.getBytes("UTF-8"), file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            if (Log.IS_LOG) Log.e(TAG, "createFile exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies an asset into the attachments folder; null when the asset is missing.
     */
    public static Uri copyFileFromAssetsToAppDir(Context context, String fileName) {
        File folder = getApplicationFolder("attachments", -1);
        if (folder == null) {
            return null;
        }
        File file = new File(folder, fileName);
        try {
            // readAll closes the asset stream. A missing asset throws an IOException and so yields
            // null, and a file of the same name is overwritten.
            write(readAll(context.getAssets().open(fileName)), file);
            return Uri.fromFile(file);
        } catch (IOException e) {
            if (Log.IS_LOG) Log.e(TAG, "copyFileFromAssetsToAppDir exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * The whole text of the file; "" when it can't be read.
     */
    public static String fileToString(String path) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so it also gives "".
            return new String(readAll(new FileInputStream(path)), "UTF-8");
        } catch (IOException e) {
            if (Log.IS_LOG) Log.e(TAG, "fileToString exception: " + e.getMessage());
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            // read returns -1 at the end of the stream. With a non-empty buffer it blocks rather
            // than return 0.
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void write(byte[] data, File file) throws IOException {
        // An existing file is truncated, not appended to.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
