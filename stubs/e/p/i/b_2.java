// Stand-in for Kotlin's coroutine intrinsics (minified names as kotlinx.coroutines.a2.a calls them).
package e.p.i;

import e.i;
import e.j;
import e.p.d_2;
import e.s.b.p;

public final class b_2 {
    private b_2() {
    }

    /** The intercepted continuation; there is no dispatcher here, so it is the same one. */
    public static d_2 b(d_2 continuation) {
        return continuation;
    }

    /**
     * A continuation that, when resumed, runs block with receiver and completion and hands the
     * block's result, or its failure, to completion. Resuming it with a failure skips the block and
     * passes the failure on. It may be resumed only once.
     */
    public static d_2 a(final p block, final Object receiver, final d_2 completion) {
        return new d_2() {
            private boolean resumed;

            @Override
            public void f(Object result) {
                synchronized (this) {
                    if (resumed) {
                        throw new IllegalStateException("Already resumed");
                    }
                    resumed = true;
                }
                if (result instanceof j.Failure) {
                    completion.f(result);
                    return;
                }
                Object outcome;
                try {
                    outcome = i.a(block.d(receiver, completion));
                } catch (Throwable throwable) {
                    outcome = i.a(j.a(throwable));
                }
                completion.f(outcome);
            }
        };
    }
}
