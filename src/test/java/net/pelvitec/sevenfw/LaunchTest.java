/*
 * Launches MainActivity as the launcher does and checks the result: the activity is resumed, is
 * registered as the sevenActivity instance, and has a SurfaceView first in its root frame.
 */
package net.pelvitec.sevenfw;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsMainActivityThroughInitializeToTheSurface() {
        MainActivity activity = TestDevice.launch().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertSame(activity, sevenActivity.getInstance());
        // The activity's own layout is the first child of the system content view, so the cast
        // expects a FrameLayout there.
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout root = (FrameLayout) content.getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof SurfaceView);
    }
}
