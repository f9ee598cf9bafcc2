package com.renrotec.platform;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android, played by Robolectric, opens the launcher activity and the app's log goes
 * to standard output. Run it with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start()
    {
        // Must be set before the activity is built, or the start's log is not printed.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(ComboSiriusActivity.class).create().start().resume().visible();
        // Runs the work posted during start before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
