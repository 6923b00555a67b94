/*
 * Swaps in a JobWorkItem constructor that first stores the work intent in a static field, which
 * the next item overwrites and nothing here clears, and then runs the real constructor so the item
 * stays intact.
 */
package com.dalvevan.telecardian.client.views;

import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test host piece: Robolectric's JobScheduler drops enqueued work; this keeps the last work intent so a test can run it. */
@Implements(JobWorkItem.class)
public class ShadowJobWork {
    static Intent last;
    @RealObject
    private JobWorkItem real;

    @Implementation
    protected void __constructor__(Intent intent) {
        last = intent;
        Shadow.invokeConstructor(JobWorkItem.class, real, ClassParameter.from(Intent.class, intent));
    }
}
