// Stand-in for Firebase JobDispatcher's job description (library not available here).
package com.firebase.jobdispatcher;

public final class Job {
    private final Class<? extends JobService> service;
    private final String tag;
    private final Trigger trigger;

    private Job(Class<? extends JobService> service, String tag, Trigger trigger) {
        this.service = service;
        this.tag = tag;
        this.trigger = trigger;
    }

    Class<? extends JobService> service() {
        return service;
    }

    String tag() {
        return tag;
    }

    Trigger trigger() {
        return trigger;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Trigger trigger = Trigger.NOW;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /** Builds the job. */
        public Job build() {
            return new Job(service, tag, trigger);
        }
    }
}
