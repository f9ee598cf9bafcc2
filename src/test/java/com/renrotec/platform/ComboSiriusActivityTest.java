/*
 * Drives ComboSiriusActivity under Robolectric and checks what reaches Unity, the Gama SDK and the
 * app's own log by reading log messages per tag ("Unity", "Gama", "Combo"). GamaFactory.StandIn
 * logs each call as its name, a space, then Arrays.deepToString of its arguments, and the
 * assertions match that text. start and logs are package-level helpers that the other test classes
 * reuse for their setup and checks.
 */
package com.renrotec.platform;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComboSiriusActivityTest
{
    static ActivityController<ComboSiriusActivity> start()
    {
        // Runs the whole launch sequence and then idles the main looper, so work posted during
        // startup has run before anything is asserted.
        ActivityController<ComboSiriusActivity> controller =
                Robolectric.buildActivity(ComboSiriusActivity.class).create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void startShowsUnityFullScreenPlaysIntroAsksPermissionsAndStartsSdk()
    {
        ComboSiriusActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(shadow.getContentView() instanceof UnityPlayer);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("1.0.0", activity.versionName);
        List<ComponentName> started = new ArrayList<>();
        // getNextStartedActivity consumes each intent, so the loop drains every activity started
        // during launch, in whatever order.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; )
            started.add(intent.getComponent());
        assertTrue(started.contains(new ComponentName(activity, VideoActivity.class)));
        assertEquals("op.mp4", VideoActivity.videopath);
        List<String> asked = Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE));
        // The exact list requires initSDK before onCreate and no other SDK call during launch.
        // log("onCreate") with no arguments prints as "onCreate []".
        assertEquals(Arrays.asList("initSDK [zh_TW]", "onCreate []"), logs("Gama"));
    }

    @Test
    public void permissionAnswerMarksADenialAndReachesTheSdk()
    {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Request code 200 is used for both answers. Each start() builds a fresh activity.
        start().get().onRequestPermissionsResult(200, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // All granted leaves the flag at "0"; a single denial below sets it to the request code,
        // "200".
        assertEquals("0", PlatformHelper.GetExtraData("OpenDialogPermisionCode"));

        start().get().onRequestPermissionsResult(200, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("200", PlatformHelper.GetExtraData("OpenDialogPermisionCode"));
        // One line per answer. deepToString prints the arrays inline, for example
        // "onRequestPermissionsResult [200, [...], [0, 0]]", so only the prefix is matched.
        assertEquals(2, logs("Gama").stream().filter(line -> line.startsWith("onRequestPermissionsResult [200, ")).count());
    }

    @Test
    public void lifecycleReachesUnityAndTheSdkOnlyAfterInit()
    {
        ActivityController<ComboSiriusActivity> app = start();
        app.pause().stop();
        // Before InitSDK the lifecycle is expected not to reach the SDK.
        assertFalse(logs("Gama").contains("onStop []"));
        app.restart().resume();
        PlatformHelper.InitSDK();
        app.pause().resume().stop();
        app.get().onLowMemory();
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        app.configurationChange(new Configuration());
        app.windowFocusChanged(false);
        app.destroy();

        List<String> unity = logs("Unity");
        assertTrue(unity.containsAll(Arrays.asList("pause", "resume", "windowFocusChanged false", "quit")));
        // Three memory calls give two "lowMemory" lines: onLowMemory and
        // TRIM_MEMORY_RUNNING_CRITICAL each add one, while TRIM_MEMORY_RUNNING_LOW is expected to
        // add none.
        assertEquals(2, Collections.frequency(unity, "lowMemory"));
        assertTrue(unity.stream().anyMatch(line -> line.startsWith("configurationChanged")));
        assertTrue(logs("Gama").containsAll(Arrays.asList("onPause []", "onResume []", "onStop []", "onDestroy []")));
    }

    @Test
    public void keysTouchesAndMotionReachUnity()
    {
        ComboSiriusActivity activity = start().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This constructor makes an ACTION_MULTIPLE event carrying the characters "ab", which is
        // why index 2 is checked for it.
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        // The joystick source routes the event through dispatchGenericMotionEvent. The five
        // injections are: key down, key up, multiple, touch and motion.
        motion.setSource(InputDevice.SOURCE_JOYSTICK);
        activity.dispatchGenericMotionEvent(motion);

        List<String> injected = new ArrayList<>();
        for (String line : logs("Unity"))
            if (line.startsWith("injectEvent"))
                injected.add(line);
        assertEquals(5, injected.size());
        assertTrue(injected.get(2).contains("ACTION_MULTIPLE"));
        assertTrue(injected.get(4).contains("ACTION_MOVE"));
    }

    @Test
    public void activityResultsReachTheSdkAndTheStoreResultIsRead()
    {
        ComboSiriusActivity activity = start().get();
        activity.onActivityResult(7, Activity.RESULT_CANCELED, new Intent());
        Intent store = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_60\"}");
        // Request code 90 with RESULT_OK is expected to log the INAPP_PURCHASE_DATA text under
        // "Combo", followed by ":null".
        activity.onActivityResult(90, Activity.RESULT_OK, store);
        activity.onActivityResult(90, Activity.RESULT_CANCELED, null);

        assertTrue(logs("Combo").contains("{\"productId\":\"gems_60\"}:null"));
        assertTrue(logs("Gama").stream().anyMatch(line -> line.startsWith("onActivityResult [7, 0, ")));
        assertTrue(logs("Gama").stream().anyMatch(line -> line.startsWith("onActivityResult [90, -1, ")));
        // RESULT_CANCELED is 0 and RESULT_OK is -1; a null intent prints as "null" in the SDK's
        // log line.
        assertTrue(logs("Gama").contains("onActivityResult [90, 0, null]"));
    }

    @Test
    public void showToastShowsItsText()
    {
        start();
        // Relies on start() having set the static SiriusActivity.instance.
        SiriusActivity.instance.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
