// Stand-in for kotlinx.coroutines' internal resume helpers (minified names as
// kotlinx.coroutines.a2.a calls them). Nothing is ever cancelled here, so onCancellation is unused.
package kotlinx.coroutines.internal;

import e.p.d_2;
import e.s.b.l;

public final class f {
    private f() {
    }

    /** Resumes the continuation with the result. */
    public static void b(d_2 continuation, Object result, l onCancellation) {
        continuation.f(result);
    }

    /** Default-argument form of b: onCancellation becomes null when bit 2 of mask is set. */
    public static void c(d_2 continuation, Object result, l onCancellation, int mask, Object marker) {
        b(continuation, result, (mask & 2) != 0 ? null : onCancellation);
    }
}
