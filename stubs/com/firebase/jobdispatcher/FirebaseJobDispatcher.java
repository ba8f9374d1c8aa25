// Stand-in for Firebase JobDispatcher (library not available here): hands jobs to its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    /** A new job builder. */
    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; 0 on success, non-zero when it cannot be started. */
    public int schedule(Job job) {
        if (driver == null) {
            return GooglePlayDriver.RESULT_BAD_JOB;
        }
        return driver.schedule(job);
    }
}
