// Stand-in for Google Play services' availability check (host program not rebuilt here): looks for
// the Play services package on the device and offers a plain dialog for fixable errors.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** SUCCESS when the Play services package is installed and enabled, else the error code. */
    public int isGooglePlayServicesAvailable(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user can fix the error: missing, update required or disabled. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    /**
     * A dialog explaining the error, whose button opens the store page or the settings page with
     * requestCode; null for SUCCESS or an error the user cannot fix.
     */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        String message;
        String button;
        final Intent fix;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "This app needs Google Play services, which are missing from this device.";
                button = "Get Google Play services";
                fix = storeIntent();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs a newer version of Google Play services.";
                button = "Update";
                fix = storeIntent();
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services, which are disabled on this device.";
                button = "Enable";
                fix = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + PLAY_SERVICES_PACKAGE));
                break;
            default:
                return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivityForResult(fix, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // Nothing on the device can handle the fix; the dialog just closes.
                        }
                    }
                })
                .setOnCancelListener(cancelListener)
                .create();
    }

    private static Intent storeIntent() {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE));
    }
}
