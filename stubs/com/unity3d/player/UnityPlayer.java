/*
 * Stand-in for the Unity engine's player view, which is not rebuilt here. It is a FrameLayout
 * that draws nothing and logs each call that SiriusActivity makes under the tag "Unity", so the
 * start's output and the tests show what reached the engine.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    private static final String TAG = "Unity";

    public UnityPlayer(Context context)
    {
        super(context);
        Log.i(TAG, "UnityPlayer");
    }

    public Bundle getSettings()
    {
        return new Bundle();
    }

    public void resume() { Log.i(TAG, "resume"); }

    public void pause() { Log.i(TAG, "pause"); }

    public void quit() { Log.i(TAG, "quit"); }

    public void lowMemory() { Log.i(TAG, "lowMemory"); }

    public void configurationChanged(Configuration config)
    {
        Log.i(TAG, "configurationChanged " + config);
    }

    public void windowFocusChanged(boolean hasFocus)
    {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(InputEvent event)
    {
        Log.i(TAG, "injectEvent " + event);
        // Always true here; Unity's player reports whether the engine took the event.
        return true;
    }
}
