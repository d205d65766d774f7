/*
 * Unlike Unity's activity, it starts no engine, so nothing draws on the surface.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Stands in for the Unity engine's activity, which no registry serves: it
 * shows the game's view as the engine's player does, a FrameLayout holding
 * the one SurfaceView the game draws into, and nothing more.
 */
public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout player = new FrameLayout(this);
        player.addView(new SurfaceView(this));
        setContentView(player);
    }
}
