/*
 * Checks the text input field MainActivity shows for the engine. Engine shadows sevenActivity's
 * static textFieldCallback, so every string sent to the engine is recorded in a static list that
 * is cleared before each test. One test types text and presses the enter button. The other hides
 * the field without entering anything.
 */
package net.pelvitec.sevenfw;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.sammynet.next.ort.a0159.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextFieldJobsTest.Engine.class)
public class TextFieldJobsTest {

    /** The engine's side: records each textFieldCallback. */
    @Implements(sevenActivity.class)
    public static class Engine extends ShadowActivity {
        /**
         * Static because the shadowed method is static. setUp clears it so calls from one test
         * cannot reach the next.
         */
        static final List<String> texts = new ArrayList<>();

        @Implementation
        protected static void textFieldCallback(String string) {
            texts.add(string);
        }
    }

    @Before
    public void setUp() {
        Engine.texts.clear();
    }

    @Test
    public void enterSendsTheTypedTextToTheEngineAndRemovesTheField() {
        MainActivity activity = TestDevice.launch().get();
        activity.showTextField();
        // showTextField posts the field, so the looper runs before the field can be found.
        ShadowLooper.idleMainLooper();
        EditText field = activity.findViewById(R.id.TextField);
        field.setText("hello");
        // Enter sends the typed text once, empties the field and removes it, after which
        // findViewById returns null.
        activity.findViewById(R.id.EnterBtn).performClick();

        assertEquals(Collections.singletonList("hello"), Engine.texts);
        assertEquals("", field.getText().toString());
        assertNull(activity.findViewById(R.id.TextField));
    }

    @Test
    public void hideTextFieldRemovesTheShownField() {
        MainActivity activity = TestDevice.launch().get();
        activity.showTextField();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.TextField));
        // Hiding removes the field and sends nothing to the engine.
        activity.hideTextField();
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.TextField));
        assertEquals(0, Engine.texts.size());
    }
}
