/*
 * Launches an activity under Robolectric with native graphics, lets the main looper run what
 * startup posted, then dumps the window's view tree to standard output and renders the decor view
 * into a PNG file. Both tests share show, which prints the activity's lifecycle stage, walks the
 * tree through the recursive print and then draws and compresses the bitmap. The debug login test
 * resolves its activity from the manifest by component name instead of by class reference, so it
 * also fails when that entry is missing or not exported.
 */
package net.pelvitec.sevenfw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The app's start (README): launches it as the launcher does, prints what the screen holds and
 * writes target/screen.png. Run with: mvn -B test -Dtest=AppStart#start
 * The debug login screen likewise: mvn -B test -Dtest=AppStart#debugLogin
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestDevice.launch().get();
        // Runs messages posted during launch so the tree and the picture show the state after
        // them, not the first frame.
        ShadowLooper.idleMainLooper();
        show(activity, "target/screen.png");
    }

    /** The debug login screen, opened by its component name as `am start -n` opens it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void debugLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(),
                "net.pelvitec.sevenfw.DebugLoginActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getActivityInfo throws NameNotFoundException when the manifest declares no such
        // component, so a missing entry fails here before the exported check.
        ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // The shell may start only an exported activity of another app.
        assertTrue(info.name + " is not exported", info.exported);
        // The class is loaded from the name in the manifest entry; asSubclass throws
        // ClassCastException if that class is not an Activity, and setup drives it through create,
        // start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        show(activity, "target/debug-login.png");
    }

    /**
     * Must run after layout: createBitmap rejects a zero width or height, so an unlaid decor view
     * makes this throw.
     */
    private static void show(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getName() + " (resumed: "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) + ")");
        print(decor, "");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(file);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    /**
     * Depth-first, one line per view, each nesting level adding two spaces; left and top are
     * relative to the parent, so a line such as "TextView #title 100x40@0,24 "Hi"" means 24 pixels
     * below the top of its parent.
     */
    private static void print(View view, String indent) {
        // Only positive ids are looked up, because View.NO_ID is -1 and getResourceEntryName
        // throws for ids that are not resources.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x"
                + view.getHeight() + "@" + view.getLeft() + "," + view.getTop() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
