/*
 * Loads the native library util002 once, when this Application class is first initialized.
 */
package util002.information;

import android.app.Application;
import android.content.Context;

public class InfoApplication extends Application {

    static  {
        // Throws UnsatisfiedLinkError at class load if the library cannot be found.
        System.loadLibrary("util002");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Only delegates, so the base context is attached unchanged.
        super.attachBaseContext(newBase);
    }
    
}
