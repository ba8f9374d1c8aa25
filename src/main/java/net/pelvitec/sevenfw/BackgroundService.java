/*
 * A JobService whose job asks the running sevenActivity to connectUpdate, and does nothing when no
 * instance exists.
 */
package net.pelvitec.sevenfw;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Runs while the app is paused to process the engine's pending HTTP requests.
 */
public class BackgroundService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        sevenActivity activity = sevenActivity.getInstance();
        if (activity != null) {
            activity.connectUpdate();
        }
        // false tells the dispatcher the work is already done, so nothing is left running in the
        // background.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
