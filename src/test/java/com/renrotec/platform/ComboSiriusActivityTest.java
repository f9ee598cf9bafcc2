package com.renrotec.platform;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComboSiriusActivityTest
{
    static ActivityController<ComboSiriusActivity> start()
    {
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
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; )
            started.add(intent.getComponent());
        assertTrue(started.contains(new ComponentName(activity, VideoActivity.class)));
        assertEquals("op.mp4", VideoActivity.videopath);
        List<String> asked = Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE));
        assertEquals(Arrays.asList("initSDK [zh_TW]", "onCreate []"), logs("Gama"));
    }
}
