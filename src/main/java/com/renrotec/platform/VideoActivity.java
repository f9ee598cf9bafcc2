/*
 * Plays one asset video in landscape and then closes itself. PlayVideo stores the path and skip
 * flag in static fields and starts the activity. onCreate registers for surface callbacks, and
 * playback begins only when surfaceCreated marks the holder ready and calls VideoPlay. Completion,
 * a player error, or a tap when skipping is allowed all finish the activity with the custom
 * transition, while Back is swallowed.
 */
package com.renrotec.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.renrotec.R;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Static so that PlayVideo can set them before the activity exists; a later PlayVideo call
     * overwrites them.
     */
    static String videopath;
    static boolean skipenable;

    public static void PlayVideo(Activity activity, String path, boolean _skipenable)
    {
        videopath = path;
        skipenable = _skipenable;
        activity.startActivity(new Intent(activity, VideoActivity.class));
        activity.overridePendingTransition(R.anim.videoactivity, R.anim.videoactivity);
    }

    final static int kREQUEST_CODE = 1;

    protected MediaPlayer mediaplayer;
    protected SurfaceHolder holder;
    protected boolean holderready = false;

    protected void onCreate(Bundle savedInstanceState)
    {
        // Cleared so that VideoPlay waits until this activity's surface has actually been created.
        holderready = false;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.videoactivity);
        SurfaceView surfaceview = findViewById(R.id.surfaceview);
        surfaceview.setOnClickListener(this);
        holder = surfaceview.getHolder();
        holder.addCallback(this);
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        if (mediaplayer != null)
        {
            mediaplayer.release();
            mediaplayer = null;
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
        if (mediaplayer != null)
            mediaplayer.pause();
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (mediaplayer != null)
            mediaplayer.start();
    }

    @Override protected void onStop()
    {
        super.onStop();
        if (mediaplayer != null)
            mediaplayer.pause();
    }

    void VideoPlay()
    {
        // Playback cannot begin until the surface exists and a path has been given.
        if (!holderready)
            return;
        if (videopath == null)
            return;
        // A surface made again, after the app comes back, takes over the player that is playing.
        if (mediaplayer != null)
        {
            mediaplayer.setDisplay(holder);
            return;
        }

        mediaplayer = new MediaPlayer();
        mediaplayer.setOnCompletionListener(this);
        mediaplayer.setOnErrorListener(this);
        try
        {
            AssetFileDescriptor afd = getAssets().openFd(videopath);
            FileDescriptor fd = afd.getFileDescriptor();
            Log.d("SiriusActivity", fd.toString());
            mediaplayer.reset();
            mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The offset and length pick out the asset's bytes inside the package file, and the
            // caller may close the descriptor once setDataSource returns.
            mediaplayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaplayer.setDisplay(holder);
            // prepare blocks the main thread until the player is ready to start.
            mediaplayer.prepare();
            mediaplayer.start();

        } catch (IOException e)
        {
            Log.d("", e.toString());
            // An IO failure goes through onError, so the activity closes just as it does when the
            // player reports an error.
            onError(mediaplayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    //SurfaceHolder.Callback
    @Override public void surfaceCreated(SurfaceHolder _holder)
    {
        holder = _holder;
        Log.d("SiriusActivity", "surfaceCreated");
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The buffer is fixed at 1280 by 720 whatever the view's size, and the surface scales it
        // to fit.
        holder.setFixedSize(1280, 720);
        holderready = true;
        VideoPlay();
    }
    @Override public void surfaceChanged(SurfaceHolder _holder, int i, int j, int k)
    {
        Log.d("SiriusActivity", "surfaceChanged");
    }
    @Override public void surfaceDestroyed(SurfaceHolder _holder)
    {
        Log.d("SiriusActivity", "surfaceDestroyed");
    }
    //MediaPlayer.OnCompletionListener
    @Override public void onCompletion(MediaPlayer player)
    {
        finish();
        overridePendingTransition(R.anim.videoactivity, R.anim.videoactivity);
    }
    //MediaPlayer.OnErrorListener
    @Override public boolean onError(MediaPlayer player, int what, int extra)
    {
        finish();
        overridePendingTransition(R.anim.videoactivity, R.anim.videoactivity);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    //View.OnClickListener
    @Override public void onClick(View view)
    {
        // With skipping off, taps do nothing. Otherwise a tap ends the video exactly as completion
        // would, and onDestroy then releases the player.
        if (skipenable)
            onCompletion(mediaplayer);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed so the video cannot be left that way, while other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return false;
    }
}
