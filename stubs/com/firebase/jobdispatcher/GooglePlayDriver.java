// Stand-in for Firebase JobDispatcher's Play services driver (library not available here): starts
// the job's service on the given context.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver {
    static final int RESULT_OK = 0;
    static final int RESULT_BAD_JOB = 1;
    static final int RESULT_START_FAILED = 2;

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    /** Starts the job's service now (every trigger here is NOW); 0 on success. */
    int schedule(Job job) {
        if (context == null || job == null || job.service() == null || job.trigger() == null) {
            return RESULT_BAD_JOB;
        }
        Intent intent = new Intent(context, job.service()).putExtra(JobService.EXTRA_TAG, job.tag());
        try {
            ComponentName started = context.startService(intent);
            return started != null ? RESULT_OK : RESULT_START_FAILED;
        } catch (RuntimeException e) {
            // SecurityException, or IllegalStateException when the app may not start services.
            return RESULT_START_FAILED;
        }
    }
}
