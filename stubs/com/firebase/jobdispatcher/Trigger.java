// Stand-in for Firebase JobDispatcher's triggers (library not available here); only "now" exists.
package com.firebase.jobdispatcher;

public final class Trigger {
    /** Run the job as soon as it is scheduled. */
    public static final Trigger NOW = new Trigger();

    private Trigger() {
    }
}
