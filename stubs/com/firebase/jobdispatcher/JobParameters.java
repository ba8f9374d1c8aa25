// Stand-in for Firebase JobDispatcher's job parameters (library not available here).
package com.firebase.jobdispatcher;

public final class JobParameters {
    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    /** The tag the job was scheduled with. */
    public String getTag() {
        return tag;
    }
}
