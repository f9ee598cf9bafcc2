/*
 * Tests VideoActivity as PlayVideo starts it from the running game activity. play captures the
 * intent PlayVideo sends, builds the activity from it, then calls surfaceCreated on every callback
 * of the fake surface holder, since nothing else does. Each MediaPlayer is given a one-second
 * duration, so advancing the main looper's clock completes playback.
 */
package com.renrotec.platform;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renrotec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VideoActivity as the game's PlayVideo starts it, with the surface made as the host makes it. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest
{
    private ComboSiriusActivity game;

    @Before
    public void start()
    {
        game = ComboSiriusActivityTest.start().get();
        // The host's media part: Robolectric's MediaPlayer plays any data source for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private VideoActivity play(String path, boolean skip)
    {
        VideoActivity.PlayVideo(game, path, skip);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible before
        // the surface is reported.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        SurfaceView surface = video.findViewById(R.id.surfaceview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Playback is expected to begin once the surface is reported here.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        return video;
    }

    @Test
    public void playsTheAssetAndFinishesOnCompletionOrErrorAndKeepsItsPlayer()
    {
        VideoActivity video = play("op.mp4", false);
        ShadowMediaPlayer player = shadowOf(video.mediaplayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertNotNull(player.getDataSource());
        // Two seconds of looper time pass the 1000 ms duration, so completion should finish the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.isFinishing());

        video = play("op.mp4", false);
        // Error what=1, extra=0 is expected to finish the activity too.
        shadowOf(video.mediaplayer).invokeErrorListener(1, 0);
        assertTrue(video.isFinishing());

        // missing.mp4 is expected to finish right after its surface is reported.
        assertTrue(play("missing.mp4", false).isFinishing());

        video = play("op.mp4", false);
        MediaPlayer playing = video.mediaplayer;
        // A second surfaceCreated, as when the surface returns, must keep the same player playing.
        video.surfaceCreated(video.holder);
        assertSame(playing, video.mediaplayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing).getState());
    }

    @Test
    public void tapSkipsOnlyWhenSkippingIsOnAndBackIsConsumed()
    {
        VideoActivity video = play("op.mp4", false);
        video.findViewById(R.id.surfaceview).performClick();
        assertFalse(video.isFinishing());
        // With skipping off, a tap does nothing; back is consumed on key down and still leaves the
        // activity running after key up.
        assertTrue(video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(video.isFinishing());

        video = play("op.mp4", true);
        // With skipping on, the same tap finishes the activity.
        video.findViewById(R.id.surfaceview).performClick();
        assertTrue(video.isFinishing());
    }
}
