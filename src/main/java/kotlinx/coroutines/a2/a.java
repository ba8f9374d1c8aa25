/*
 * Starts coroutines through cancellable dispatch and sends any failure during start-up to the
 * completion continuation instead of the caller. a resumes an existing continuation, b first
 * creates one from a two-argument suspending block and its receiver, and c forwards to b, clearing
 * the callback according to a bit mask.
 */
package kotlinx.coroutines.a2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class a {
    public static final void a(Continuation continuation, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            // The continuation is resumed with Unit through its dispatcher; a throw from
            // interception or dispatch reaches completion as a failure Result.
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable throwable) {
            completion.resumeWith(ResultKt.createFailure(throwable));
        }
    }

    public static final void b(Function2 block, Object receiver, Continuation completion, Function1 callback) {
        try {
            // createCoroutineUnintercepted binds the block to receiver and completion,
            // interception wraps it for the dispatcher, and callback goes to resumeCancellableWith
            // along with the resume.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, callback);
        } catch (Throwable throwable) {
            completion.resumeWith(ResultKt.createFailure(throwable));
        }
    }

    // Variant of b with the callback defaulting to null when bit 4 of the mask is set
    public static void c(Function2 block, Object receiver, Continuation completion, Function1 callback, int mask, Object marker) {
        // Example: mask 4 or 5 gives a non-zero AND with 4 and drops the callback; mask 0 or 3
        // keeps it.
        b(block, receiver, completion, (mask & 4) != 0 ? null : callback);
    }
}
