/*
 * Small replacement for the support library's ActivityCompat: no served version of it has
 * requestPermissions. Only the call SiriusActivity makes is here.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat
{
    /** Asks at run time from API 23; below that permissions come with the install. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        // Below 23 there is no onRequestPermissionsResult callback, unlike the support library.
        if (Build.VERSION.SDK_INT >= 23)
            activity.requestPermissions(permissions, requestCode);
    }
}
