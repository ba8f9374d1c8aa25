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

import e.j;
import e.p.d_2;
import e.p.i.b_2;
import e.s.b.l;
import e.s.b.p;
import kotlinx.coroutines.internal.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoroutineStartJobsTest.ShadowResume.class)
public class CoroutineStartJobsTest {

    /** Records the cancellation callback each resume receives, then resumes. */
    @Implements(f.class)
    public static class ShadowResume {
        static final List<Object> callbacks = new ArrayList<>();

        @Implementation
        protected static void b(d_2 continuation, Object result, l onCancellation) {
            callbacks.add(onCancellation);
            continuation.f(result);
        }
    }

    private final List<Object> results = new ArrayList<>();
    private final d_2 completion = results::add;
    private final p block = (receiver, c) -> receiver + "!";
    private final l callback = cause -> null;

    @Before
    public void setUp() {
        ShadowResume.callbacks.clear();
    }

    @Test
    public void bRunsTheBlockAndGivesItsResultToCompletion() {
        a.b(block, "x", completion, callback);
        assertEquals(Arrays.asList("x!"), results);
        assertEquals(Arrays.asList(callback), ShadowResume.callbacks);
    }

    @Test
    public void aStartsTheContinuationAndThrowsReachCompletionAsFailures() {
        a.a(b_2.a(block, "y", completion), completion);
        assertEquals("y!", results.get(0));
        RuntimeException boom = new RuntimeException("boom");
        a.a(result -> { throw boom; }, completion);
        a.b((receiver, c) -> { throw boom; }, "z", completion, callback);
        assertSame(boom, ((j.Failure) results.get(1)).getException());
        assertSame(boom, ((j.Failure) results.get(2)).getException());
    }

    @Test
    public void cWithMaskBit4DropsTheCallback() {
        a.c(block, "u", completion, callback, 4, null);
        a.c(block, "v", completion, callback, 0, null);
        assertEquals(Arrays.asList("u!", "v!"), results);
        assertEquals(Arrays.asList(null, callback), ShadowResume.callbacks);
    }
}
