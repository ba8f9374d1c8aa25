// Stand-in for Firebase JobDispatcher's job service (library not available here): each start runs
// onStartJob; jobs still running when the service is destroyed get onStopJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class JobService extends Service {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    private final List<JobParameters> running = new ArrayList<>();

    /** Starts the job; true when work goes on in the background. */
    public abstract boolean onStartJob(JobParameters job);

    /** Stops a job still running; true to ask for a retry. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new JobParameters(intent == null ? null : intent.getStringExtra(EXTRA_TAG));
        if (onStartJob(job)) {
            running.add(job);
        } else if (running.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        List<JobParameters> stopping = new ArrayList<>(running);
        running.clear();
        for (JobParameters job : stopping) {
            onStopJob(job);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
