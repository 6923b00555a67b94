package com.dalvevan.telecardian.client.views;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** Test host piece: Robolectric's JobScheduler drops enqueued work; this keeps the last item so a test can run it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static JobWorkItem last;

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        last = work;
        return super.enqueue(job, work);
    }
}
