/*
 * Robolectric tests that show SnwNdkProgressDialogFragment in circle and bar styles on a
 * FragmentActivity host. They check the texts, the bar's size and values, and that the bar's
 * cancel button reports its fragment tag to the host. Each test shows the dialog, idles the main
 * looper so the show transaction runs, then reads views from the AlertDialog.
 */
package jp.renlarix.ndk.common;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.renlarix.snwndk.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnwNdkProgressDialogJobsTest {

    /**
     * The host activity serves as the fragment's OnClickListener and records the tag of each
     * cancel.
     */
    public static class Host extends FragmentActivity implements SnwNdkProgressDialogFragment.OnClickListener {
        final List<String> cancels = new ArrayList<>();

        @Override
        public void onProgressDialogCancel(String dialogTag) {
            cancels.add(dialogTag);
        }
    }

    /**
     * Throws NullPointerException if the dialog has no view with that id.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void circleShowsItsMessageAndHasNoCancelButton() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SnwNdkProgressDialogFragment circle = SnwNdkProgressDialogFragment.newInstance(SnwNdkProgressDialogFragment.STYLE.CIRCLE);
        circle.setMessage("Loading");
        circle.setCurrentProgress(50);
        circle.show(host.getSupportFragmentManager(), "circle");
        // Runs the pending show, so the dialog exists before it is read.
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) circle.getDialog();
        assertTrue(circle.isShowing());
        assertEquals("Loading", text(dialog, R.id.text_view_circle));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Changing the message after showing updates the shown view at once, with no extra idle.
        circle.setMessage("Almost");
        assertEquals("Almost", text(dialog, R.id.text_view_circle));
    }

    @Test
    public void barTakesFourFifthsOfTheWidthShowsItsValuesAndCancelsToTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SnwNdkProgressDialogFragment bar = SnwNdkProgressDialogFragment.newInstance(SnwNdkProgressDialogFragment.STYLE.BAR);
        bar.setMaxProgress(200);
        bar.setCurrentProgress(50);
        bar.setMessage("Downloading");
        bar.setCancelButtonEnable(true);
        bar.show(host.getSupportFragmentManager(), "bar");
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) bar.getDialog();
        ProgressBar progress = dialog.findViewById(R.id.progress_bar);
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The bar's width is 80% of the display width, truncated: a 1080-pixel display gives 864.
        assertEquals((int) (width * 0.8f), progress.getLayoutParams().width);
        assertEquals(200, progress.getMax());
        assertEquals(50, progress.getProgress());
        assertEquals("200", text(dialog, R.id.text_view_max_progress));
        assertEquals("50", text(dialog, R.id.text_view_cur_progress));
        assertEquals("Downloading", text(dialog, R.id.text_view_bar));

        // A new maximum and progress reach the shown bar and its number labels directly.
        bar.setMaxProgress(300);
        bar.setCurrentProgress(150);
        assertEquals(300, progress.getMax());
        assertEquals(150, progress.getProgress());
        assertEquals("300", text(dialog, R.id.text_view_max_progress));
        assertEquals("150", text(dialog, R.id.text_view_cur_progress));

        Button cancel = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Visible here, where the circle test expects GONE.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // Idle again so any work the click posted has run before the list is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, host.cancels.size());
        // The host receives the tag that was given to show.
        assertEquals("bar", host.cancels.get(0));
    }
}
