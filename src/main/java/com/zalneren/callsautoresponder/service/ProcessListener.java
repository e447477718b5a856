package com.zalneren.callsautoresponder.service;

import java.util.ArrayList;

/**
 * The result of a contacts import: the count added and the 1-based CSV lines that were bad,
 * duplicates or failed.
 */
public interface ProcessListener {

    void onFinish(int successCount, ArrayList<Integer> badDataLines, ArrayList<Integer> duplicateLines,
                  ArrayList<Integer> errorLines);

    void onError(int errorCode);
}
