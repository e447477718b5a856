/*
 * Offers three tiles for picking a video, an image or an audio file as an attachment, and returns
 * the pick to the caller. Each tile launches a system picker with its own request code.
 * onActivityResult maps that code to an Attachment type and returns the chosen URI, with the type
 * under the CONTENT_TYPE extra, through setResult before finishing. A cancelled or failed pick
 * returns only the result code.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;

import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class AttachmentsChooser extends BaseActivity {
    private static final String TAG = "AttachmentsChooser";

    private static final String TYPE_VIDEO = "video/*";
    private static final String TYPE_IMG = "image/*";
    private static final String TYPE_AUDIO = "audio/*";

    /**
     * Request codes let onActivityResult tell which picker answered; each one maps to a single
     * Attachment type.
     */
    private static final int REQ_CODE_VIDEO = 1;
    private static final int REQ_CODE_PICTURE = 2;
    private static final int REQ_CODE_AUDIO = 3;

    /**
     * Extra key under which the Attachment type constant is returned to the caller.
     */
    public static final String CONTENT_TYPE = "ExtraType";

    private View addVideoAttachment;
    private View addImageAttachment;
    private View addAudioAttachment;

    @Override
    protected boolean initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) Log.i(TAG, "initialization");

        setContentView(R.layout.attachment_chooser);
        addVideoAttachment = findViewById(R.id.video_att);
        addImageAttachment = findViewById(R.id.image_att);
        addAudioAttachment = findViewById(R.id.audio_att);

        addVideoAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCooserByType(TYPE_VIDEO, getString(R.string.select_video), REQ_CODE_VIDEO);
            }
        });

        addImageAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCooserByType(TYPE_IMG, getString(R.string.select_picture), REQ_CODE_PICTURE);
            }
        });

        addAudioAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCooserByType(TYPE_AUDIO, getString(R.string.select_audio), REQ_CODE_AUDIO);
            }
        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data);

        if (resultCode == RESULT_OK && data != null) {
            final Uri attachmentUri = data.getData();
            // Stays -1 if the request code matches none of the three cases below.
            int attachmentType = -1;
            switch (requestCode) {
                case REQ_CODE_VIDEO:
                    attachmentType = Attachment.TYPE_VIDEO;
                    break;
                case REQ_CODE_PICTURE:
                    attachmentType = Attachment.TYPE_IMAGE;
                    break;
                case REQ_CODE_AUDIO:
                    attachmentType = Attachment.TYPE_MEDIA;
                    break;
            }

            // The launching intent is reused as the result, so its existing extras go back to the
            // caller along with the new type and URI.
            final Intent intent = getIntent();
            intent.putExtra(CONTENT_TYPE, attachmentType);
            intent.setData(attachmentUri);
            setResult(resultCode, intent);
            finish();
        } else { // informing parent activity about cancel or error
            // No data intent is returned here, so the caller gets only the code: RESULT_CANCELED,
            // or RESULT_OK when the picker returned no data.
            setResult(resultCode);
            finish();
        }

    }

    /**
     * Returns the DATA column value of the first row for the given URI, or null when the query
     * yields no cursor.
     */
    public String getPath(Uri uri) {
        String path = null;
        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if(cursor!=null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    private void openCooserByType(String type, String cooserTitle, int requestCode) {
        if (Log.IS_LOG) Log.i(TAG, "openCooserByType type " + type + " cooserTitle " + cooserTitle + " requestCode " + requestCode);

        if (TYPE_VIDEO.equals(type)) {
            Intent pickVideo = new Intent(Intent.ACTION_PICK);

            pickVideo.setType(type);
            // If no app handles the intent, the error is only logged; the screen stays open and no
            // result is set.
            try {
                startActivityForResult(pickVideo, requestCode);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG)Log.e(TAG, "ActivityNotFoundException ", anfe);
            }
        } else if (TYPE_AUDIO.equals(type)) {
            Intent pickAudio = new Intent(Intent.ACTION_GET_CONTENT);

            pickAudio.setType(type);
            // Same handling as the video branch: a missing picker app is logged and the screen
            // stays open.
            try {
                startActivityForResult(pickAudio, requestCode);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG)Log.e(TAG, "ActivityNotFoundException ", anfe);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);

            intent.setType(type);
            try {
                startActivityForResult(Intent.createChooser(intent, cooserTitle), requestCode);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG)Log.e(TAG, "ActivityNotFoundException ", anfe);
            }
        }
    }
}
