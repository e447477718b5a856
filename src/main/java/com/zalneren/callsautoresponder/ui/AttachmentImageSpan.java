/*
 * An ImageSpan that also carries an attachment's id, type, file name and Uri, so text holding it
 * can be written to a Parcel and rebuilt. Every constructor just passes its arguments to
 * ImageSpan, and the four attachment fields are filled afterwards through setters. writeToParcel
 * and the private Parcel constructor, reached through CREATOR, move only those four fields, in the
 * same order; the image itself is not parceled.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.ImageSpan;

import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class AttachmentImageSpan extends ImageSpan implements Parcelable {

    private static final String TAG = "AttachmentImageSpan";

    // tag to identify this Span if we have to persist it
    private int attachmentId;
    /**
     * Must be set before writeToParcel, which calls toString on it.
     */
    private Uri attachmentUri;
    private int attachmentType;
    private String fileName;

    public AttachmentImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public AttachmentImageSpan(Context context, Bitmap b, int verticalAlignment) {
        super(context, b, verticalAlignment);
    }

    public AttachmentImageSpan(Drawable d) {
        super(d);
    }

    public AttachmentImageSpan(Drawable d, int verticalAlignment) {
        super(d, verticalAlignment);
    }

    public AttachmentImageSpan(Drawable d, String source) {
        super(d, source);
    }

    public AttachmentImageSpan(Drawable d, String source, int verticalAlignment) {
        super(d, source, verticalAlignment);
    }

    public AttachmentImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public AttachmentImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public AttachmentImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public AttachmentImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Uri getAttachmentUri() {
        return attachmentUri;
    }

    public void setAttachmentUri(Uri attachmentUri) {
        this.attachmentUri = attachmentUri;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentFileName() {
        return fileName;
    }

    public void setAttachmentFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (Log.IS_LOG) {
            Log.i(TAG, "writeToParcel");
        }

        // The write order is id, type, file name, Uri, and the Parcel constructor reads in the
        // same order; changing one without the other mixes up the fields.
        out.writeInt(attachmentId);
        out.writeInt(attachmentType);
        out.writeString(fileName);
        // The Uri travels as its string form and is parsed back with Uri.parse when read.
        out.writeString(attachmentUri.toString());
    }

    private AttachmentImageSpan(Parcel in) {
        // The super call must come before any field is read, so the span is built against the
        // application context and Uri.EMPTY; the parcel holds no bitmap to restore.
        super(CallsAutoresponderApplication.getContext(), Uri.EMPTY);
        attachmentId = in.readInt();
        attachmentType = in.readInt();
        fileName = in.readString();
        attachmentUri = Uri.parse(in.readString());

        if (Log.IS_LOG) {
            Log.i(TAG, "AttachmentImageSpan CTOR");
        }
    }

    /**
     * Parcelable requires this public static CREATOR field: createFromParcel rebuilds a span
     * through the private constructor, and newArray supplies typed arrays.
     */
    public static final Parcelable.Creator<AttachmentImageSpan> CREATOR
            = new Parcelable.Creator<AttachmentImageSpan>() {

        @Override
        public AttachmentImageSpan createFromParcel(Parcel in) {
            return new AttachmentImageSpan(in);
        }

        @Override
        public AttachmentImageSpan[] newArray(int size) {
            return new AttachmentImageSpan[size];
        }

    };

}
