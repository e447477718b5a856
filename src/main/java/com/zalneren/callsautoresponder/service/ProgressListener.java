package com.zalneren.callsautoresponder.service;

/**
 * Progress of a long job (export, import), reported from its worker thread.
 */
public interface ProgressListener {

    /**
     * @param persent 0..100
     */
    void onProgress(int persent);

    /**
     * @param errorCode 1 done (msg: the file written, or null), 2 failed (msg: the error, or null)
     */
    void onFinish(int errorCode, String msg);
}
