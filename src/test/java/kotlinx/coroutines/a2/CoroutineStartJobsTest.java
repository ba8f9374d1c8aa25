/*
 * Tests the starters a.a, a.b and a.c, which run a two-argument coroutine block with a receiver
 * and hand its result to a completion continuation. A shadow replaces resumeCancellableWith: it
 * records the onCancellation argument each start passes and resumes the continuation at once, so
 * results land in the list synchronously. The block appends "!" to its receiver, so receiver "x"
 * yields "x!".
 */
package kotlinx.coroutines.a2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoroutineStartJobsTest.ShadowResume.class)
public class CoroutineStartJobsTest {

    /** Records the cancellation callback each resume receives, then resumes. */
    @Implements(DispatchedContinuationKt.class)
    public static class ShadowResume {
        /**
         * Static, so it is shared across tests; setUp clears it before each one.
         */
        static final List<Object> callbacks = new ArrayList<>();

        @Implementation
        protected static void resumeCancellableWith(Continuation continuation, Object result, Function1 onCancellation) {
            callbacks.add(onCancellation);
            // Resumes in place, with no dispatch, so the completion has already run when the
            // starter returns.
            continuation.resumeWith(result);
        }
    }

    private final List<Object> results = new ArrayList<>();
    /**
     * Stores each raw result object. A success arrives as the value itself and a failure as
     * Result.Failure.
     */
    private final Continuation<Object> completion = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    };
    private final Function2 block = (receiver, c) -> receiver + "!";
    private final Function1 callback = cause -> null;

    @Before
    public void setUp() {
        ShadowResume.callbacks.clear();
    }

    @Test
    public void bRunsTheBlockAndGivesItsResultToCompletion() {
        // b runs the block and passes the given callback unchanged to the resume.
        a.b(block, "x", completion, callback);
        assertEquals(Arrays.asList("x!"), results);
        assertEquals(Arrays.asList(callback), ShadowResume.callbacks);
    }

    @Test
    public void aStartsTheContinuationAndThrowsReachCompletionAsFailures() {
        // a takes an already created continuation and starts it; its result, "y!", reaches the
        // completion.
        a.a(IntrinsicsKt.createCoroutineUnintercepted(block, "y", completion), completion);
        assertEquals("y!", results.get(0));
        RuntimeException boom = new RuntimeException("boom");
        Continuation<Object> throwing = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                throw boom;
            }
        };
        // One exception is thrown from a continuation's resume and one from the block inside b.
        // Both reach the completion as Result.Failure carrying the same instance, at indexes 1 and
        // 2.
        a.a(throwing, completion);
        a.b((receiver, c) -> { throw boom; }, "z", completion, callback);
        assertSame(boom, ((Result.Failure) results.get(1)).exception);
        assertSame(boom, ((Result.Failure) results.get(2)).exception);
    }

    @Test
    public void cWithMaskBit4DropsTheCallback() {
        // When the mask has bit 4 set, c passes null as the callback; with mask 0 it passes the
        // callback through. Both starts still run the block.
        a.c(block, "u", completion, callback, 4, null);
        a.c(block, "v", completion, callback, 0, null);
        assertEquals(Arrays.asList("u!", "v!"), results);
        assertEquals(Arrays.asList(null, callback), ShadowResume.callbacks);
    }
}
