/*
 * Checks that the resource looked up by a fixed number is R.string.value_not_set, both by its text
 * and by its entry name.
 */
package com.dalvevan.telecardian.client;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {

    /** The code reads resources by their numeric ids: public.xml must keep each at its id. */
    @Test
    public void numericIdsAnswerThePinnedResources() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals(resources.getString(R.string.value_not_set), resources.getString(2131887545));
        // Comparing entry names also catches a different string that happens to have the same
        // text.
        assertEquals("value_not_set", resources.getResourceEntryName(2131887545));
    }
}
