package kotlinx.coroutines.a2;

import e.i;
import e.j;
import e.m;
import e.p.d_2;
import e.s.b.l;
import e.s.b.p;

import kotlinx.coroutines.internal.f;

public final class a {
    /**
     * Any throwable raised while intercepting or resuming is delivered to completion as a failure
     * instead of propagating to the caller.
     */
    public static final void a(d_2 continuation, d_2 completion) {
        try {
            d_2 intercepted = e.p.i.b_2.b(continuation);
            i.a companion = i.e_4;
            f.c(intercepted, i.a(m.a), null, 2, null);
        } catch (Throwable throwable) {
            i.a companion = i.e_4;
            completion.f(i.a(j.a(throwable)));
        }
    }

    /**
     * Same error routing as a, with callback passed through to the resume call.
     */
    public static final void b(p block, Object receiver, d_2 completion, l callback) {
        try {
            d_2 intercepted = e.p.i.b_2.b(e.p.i.b_2.a(block, receiver, completion));
            i.a companion = i.e_4;
            f.b(intercepted, i.a(m.a), callback);
        } catch (Throwable throwable) {
            i.a companion = i.e_4;
            completion.f(i.a(j.a(throwable)));
        }
    }

    // Variant of b with the callback defaulting to null when bit 4 of the mask is set
    public static void c(p block, Object receiver, d_2 completion, l callback, int mask, Object marker) {
        b(block, receiver, completion, (mask & 4) != 0 ? null : callback);
    }
}
