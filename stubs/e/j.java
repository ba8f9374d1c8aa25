// Stand-in for Kotlin's failure-result factory (minified names as kotlinx.coroutines.a2.a calls them).
package e;

public final class j {
    private j() {
    }

    /** A failure value holding the throwable. */
    public static Object a(Throwable exception) {
        return new Failure(exception);
    }

    /** A failed result. */
    public static final class Failure {
        private final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "Failure(" + exception + ")";
        }
    }
}
