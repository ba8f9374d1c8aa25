/*
 * Checks the overlays MainActivity places in its root frame: the loading screen with its dot
 * animation and rotating tips, the wait dialog, the spinner indicator, the screen cover, the
 * keep-screen window flag, and text drawn into bitmaps. CoverFlagShadow replaces the native
 * cover-flag call, so every value sent to the engine lands in a static list that setUp clears.
 * children collects the root's direct children of a given type. runNextPost steps LoadingView
 * timer posts one at a time. tearDown removes any loading screen so its timers stop before the
 * next test.
 */
package net.pelvitec.sevenfw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.sammynet.next.ort.a0159.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenJobsTest.CoverFlagShadow.class)
public class ScreenJobsTest {

    /** Records what the engine is told about the screen cover. */
    @Implements(sevenActivity.class)
    public static class CoverFlagShadow extends ShadowActivity {
        /**
         * Static so that the shadowed static method can reach it. It records the values in call
         * order.
         */
        static List<Boolean> flags = new ArrayList<>();

        @Implementation
        protected static void nativeSetScreenCoverFlag(boolean flg) {
            flags.add(flg);
        }
    }

    private MainActivity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        CoverFlagShadow.flags.clear();
        activity = TestDevice.launch().get();
        // The first child of the content view is the activity's root frame, and every overlay in
        // these tests is added there.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Removal is posted, so the looper must run before it takes effect.
            activity.removeLoadingScreen();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the root's direct children are scanned; nested views are not.
     */
    private List<View> children(Class<?> type) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                found.add(root.getChildAt(i));
            }
        }
        return found;
    }

    /** Waits in real time (bounded) for a post from a LoadingView timer and runs it alone. */
    private static boolean runNextPost(int maxMillis) throws InterruptedException {
        // Polls every 5 ms up to maxMillis / 5 times (1500 gives 300 polls, about 1.5 s).
        // runOneTask runs exactly one post so each single dot step can be observed. Returns false
        // if nothing arrives in time.
        for (int i = 0; i < maxMillis / 5; i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    @Test
    public void loadingScreenCyclesDotsRotatesTipsAndIsRemoved() throws Exception {
        // showLoadingScreen posts its view and one task adds it. With no tips queued the tip text
        // is empty, but it is still sized by the first argument (21), and the tips area still
        // consumes a touch.
        activity.showLoadingScreen(21f, 33f);
        shadowOf(Looper.getMainLooper()).runOneTask();
        LoadingView bare = (LoadingView) children(LoadingView.class).get(0);
        TextView noTip = bare.findViewById(R.id.tips_text);
        assertEquals("Now Loading.", ((TextView) bare.findViewById(R.id.loading_text)).getText().toString());
        assertEquals("", noTip.getText().toString());
        assertEquals(21f, noTip.getTextSize(), 0f);
        assertTrue(bare.findViewById(R.id.tips_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        activity.removeLoadingScreen();
        idle();
        assertTrue(children(LoadingView.class).isEmpty());

        // Tips queued before showing appear in order, starting with the first.
        activity.addTipsMessage("tip A");
        activity.addTipsMessage("tip B");
        activity.showLoadingScreen(21f, 33f);
        shadowOf(Looper.getMainLooper()).runOneTask();
        LoadingView first = (LoadingView) children(LoadingView.class).get(0);
        // The loading view sits above the view at index 0 but is not the topmost child.
        assertTrue(root.indexOfChild(first) > 0);
        assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof LoadingView);
        TextView dots = first.findViewById(R.id.loading_text);
        TextView tip = first.findViewById(R.id.tips_text);
        assertEquals("Now Loading.", dots.getText().toString());
        assertEquals("tip A", tip.getText().toString());
        // The first size argument sizes the tip text and the second sizes the dots.
        assertEquals(21f, tip.getTextSize(), 0f);
        assertEquals(33f, dots.getTextSize(), 0f);

        // Records each change of the dots text while tip A is showing. The dots grow from one to
        // three and wrap back to one before the tip changes to B.
        List<String> seen = new ArrayList<>(Arrays.asList("Now Loading."));
        while (tip.getText().toString().equals("tip A") && runNextPost(1500)) {
            if (!seen.get(seen.size() - 1).equals(dots.getText().toString())) {
                seen.add(dots.getText().toString());
            }
        }
        assertEquals("tip B", tip.getText().toString());
        assertEquals(Arrays.asList("Now Loading.", "Now Loading..", "Now Loading...", "Now Loading."),
                seen.subList(0, 4));

        View tipsLayout = first.findViewById(R.id.tips_layout);
        // A touch on the tips area moves to the next tip, wrapping from B back to A.
        assertTrue(tipsLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals("tip A", tip.getText().toString());

        activity.removeLoadingScreen();
        idle();
        assertTrue(children(LoadingView.class).isEmpty());
        // The removed view's dots text is saved here so the end of the test can show its timer no
        // longer changes it.
        String stopped = dots.getText().toString();

        // After removal and a new tip, the next loading screen opens on tip C rather than on tip
        // A.
        activity.addTipsMessage("tip C");
        activity.showLoadingScreen(21f, 33f);
        shadowOf(Looper.getMainLooper()).runOneTask();
        LoadingView second = (LoadingView) children(LoadingView.class).get(0);
        TextView dots2 = second.findViewById(R.id.loading_text);
        assertEquals("tip C", ((TextView) second.findViewById(R.id.tips_text)).getText().toString());
        // Waits until the new view's dots advance to two. Then it sleeps and idles, and the old
        // view's dots must still read what they did at removal.
        while (dots2.getText().toString().equals("Now Loading.") && runNextPost(1500)) {
        }
        assertEquals("Now Loading..", dots2.getText().toString());
        Thread.sleep(50);
        idle();
        assertEquals(stopped, dots.getText().toString());
    }

    @Test
    public void waitDialogShowsOneAnimatedIndicatorUntilHidden() {
        // The first show returns 0. The second show while one is up adds no second indicator:
        // exactly one child holds the indicator image, and its frame animation is running.
        assertEquals(0, activity.showWaitDialog());
        activity.showWaitDialog();
        idle();
        List<View> shown = new ArrayList<>();
        for (View v : children(View.class)) {
            if (v.findViewById(R.id.indicatorImageView) != null) {
                shown.add(v);
            }
        }
        assertEquals(1, shown.size());
        ImageView iv = shown.get(0).findViewById(R.id.indicatorImageView);
        assertTrue(((AnimationDrawable) iv.getBackground()).isRunning());

        // Hiding removes the view and clears the image background. A second hide with nothing
        // shown does not throw, and a later show adds the indicator again.
        activity.hideWaitDialog(0);
        idle();
        assertEquals(-1, root.indexOfChild(shown.get(0)));
        assertNull(iv.getBackground());
        activity.hideWaitDialog(0);
        activity.showWaitDialog();
        idle();
        assertNotNull(root.findViewById(R.id.indicatorImageView));
    }

    @Test
    public void indicatorIsA32dpSpinnerAtThePointUntilRemoved() {
        // The second call replaces the first spinner. Size is 32 dp rounded to whole pixels, and
        // the margins are the point plus half the size. For example, at density 1 the size is 32,
        // so (10, 20) gives margins 26 and 36.
        activity.setIndicator(100, 200);
        activity.setIndicator(10, 20);
        idle();
        List<View> bars = spinners();
        assertEquals(1, bars.size());
        int size = (int) (activity.getResources().getDisplayMetrics().density * 32f + 0.5f);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bars.get(0).getLayoutParams();
        assertEquals(size, lp.width);
        assertEquals(size, lp.height);
        assertEquals(10 + size / 2, lp.leftMargin);
        assertEquals(20 + size / 2, lp.topMargin);

        activity.removeIndicator();
        idle();
        // After removal the spinner's wrapper is detached from root, and no wrapper with a spinner
        // is left.
        assertNull(bars.get(0).getParent().getParent());
        assertEquals(0, spinners().size());
    }

    /**
     * Each spinner is the first child of a ViewGroup placed directly in root. The list holds the
     * spinners themselves, not their wrappers.
     */
    private List<View> spinners() {
        List<View> bars = new ArrayList<>();
        for (View v : children(ViewGroup.class)) {
            if (((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof ProgressBar) {
                bars.add(((ViewGroup) v).getChildAt(0));
            }
        }
        return bars;
    }

    @Test
    public void screenCoverGoesOnOnceAndOffAfterOneSecond() throws Exception {
        // screenCoverON is called twice from a worker thread. The cover view is added to root only
        // once, yet true is sent to the engine on both calls.
        Thread engine = new Thread(() -> {
            activity.screenCoverON();
            activity.screenCoverON();
        });
        engine.start();
        engine.join(5000);
        idle();
        View cover = root.findViewById(R.id.screen_cover);
        assertNotNull(cover);
        assertSame(root, cover.getParent());
        assertEquals(Arrays.asList(true, true), CoverFlagShadow.flags);

        // The cover is removed one second after screenCoverOFF: it is still attached at 999 ms and
        // gone at 1000 ms, when false is sent. A second OFF with no cover sends nothing more.
        activity.screenCoverOFF();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertSame(root, cover.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(cover.getParent());
        assertEquals(Arrays.asList(true, true, false), CoverFlagShadow.flags);
        activity.screenCoverOFF();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, CoverFlagShadow.flags.size());
    }

    @Test
    public void keepScreenSetsAndClearsTheFlag() {
        // keepScreen posts the window flag change, so the looper runs before the flags are read.
        activity.keepScreen(false);
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.keepScreen(true);
        idle();
        flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /**
     * Returns {alpha, red, green, blue} for the first pixel that reaches the highest alpha in the
     * bitmap. An alpha of 0 means nothing was drawn, and the colour then stays 0.
     */
    private static int[] inkedColour(Bitmap bmp) {
        int maxAlpha = 0;
        int colour = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int p = bmp.getPixel(x, y);
                if (Color.alpha(p) > maxAlpha) {
                    maxAlpha = Color.alpha(p);
                    colour = p;
                }
            }
        }
        return new int[] {maxAlpha, Color.red(colour), Color.green(colour), Color.blue(colour)};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stringTextureHasTheColourAndTheSizeOfItsLines() {
        // Width is the widest line's width and height is one line height per line, so the second
        // band must contain ink. Colour arguments run red, green, blue, alpha, and a 0.5 component
        // gives 127 of 255.
        Bitmap bmp = activity.createStringTexture("I\nwide line I", 1f, 0.5f, 0f, 1f, 40);
        assertEquals((int) activity.getStringWidth("wide line I", 40), bmp.getWidth());
        int lineh = (int) activity.getStringHeight(40);
        assertEquals(2 * lineh, bmp.getHeight());
        assertEquals(255, inkedColour(Bitmap.createBitmap(bmp, 0, lineh, bmp.getWidth(), lineh))[0]);
        assertTrue(Arrays.equals(new int[] {255, 255, 127, 0}, inkedColour(bmp)));

        // Out-of-range values are clamped: 300 and 999 give 255 and -5 gives 0, while 128 stays
        // 128. A negative alpha draws nothing.
        bmp = activity.createStringTexture("I", 300, -5, 128, 999, 40);
        assertTrue(Arrays.equals(new int[] {255, 255, 0, 128}, inkedColour(bmp)));
        assertEquals(0, inkedColour(activity.createStringTexture("I", 10, 20, 30, -7, 40))[0]);

        // A lone newline gives a bitmap 2 px wide and one line high.
        bmp = activity.createStringTexture("\n", 1f, 1f, 1f, 1f, 40);
        assertEquals(2, bmp.getWidth());
        assertEquals(lineh, bmp.getHeight());
    }
}
