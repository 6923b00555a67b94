/*
 * Replaces print entirely. The adapter and attributes are ignored, so the document is never laid
 * out or written, and the caller gets a null PrintJob. The static job list, which Robolectric's
 * resetter empties after each test, is all a test can check.
 */
package com.dalvevan.telecardian.client.views;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/** Test host piece: Robolectric 4.18.1 has no print service behind PrintManager; this keeps the names of the jobs handed to it. */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(printJobName);
        return null;
    }

    @Resetter
    public static void reset() {
        jobs.clear();
    }
}
