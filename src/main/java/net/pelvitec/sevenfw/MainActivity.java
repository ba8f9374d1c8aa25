package net.pelvitec.sevenfw;

/**
 * The launcher activity. All of its work is in sevenActivity.
 */
public class MainActivity extends sevenActivity {
}
