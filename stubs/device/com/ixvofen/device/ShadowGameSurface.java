/*
 * The Surface wraps a SurfaceTexture that nothing draws on, so pixel copies read it as fully
 * transparent black; the frame follows the view's current size.
 */
package com.ixvofen.device;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the surface that the display gives a SurfaceView on a
 * phone: the holder hands a valid Surface and the view's size as its
 * frame, where Robolectric's gives null for both.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView
{
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder()
    {
        return holder;
    }

    private class Holder extends FakeSurfaceHolder
    {
        private Surface surface;

        @Override
        public synchronized Surface getSurface()
        {
            if (surface == null)
                surface = new Surface(new SurfaceTexture(false));
            return surface;
        }

        @Override
        public Rect getSurfaceFrame()
        {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }
}
