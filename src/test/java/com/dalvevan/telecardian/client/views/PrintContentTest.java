package com.dalvevan.telecardian.client.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.print.PrintAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The print report's page metrics and tables. */
@RunWith(RobolectricTestRunner.class)
public class PrintContentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A Letter page with margins fits the printable limits: the same attributes again are no change. */
    @Test
    public void sameAttributesNoRelayout() {
        PrintContent pc = new PrintContent(context);
        PrintAttributes letter = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("id", "label", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(250, 250, 250, 250)).build();
        assertTrue(PrintCustomContent.applyPrintAttributes(pc, letter));
        assertFalse(PrintCustomContent.applyPrintAttributes(pc, letter));
    }
}
