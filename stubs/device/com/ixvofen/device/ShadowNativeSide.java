/*
 * Only logs, so no native game code runs behind MainActivity's two native methods.
 */
package com.ixvofen.device;

import android.util.Log;

import com.ixvofen.port.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stands in for the game's native library, which implements
 * MainActivity's two native methods on a phone: it logs what the native
 * side heard, under the tag "native".
 */
@Implements(MainActivity.class)
public class ShadowNativeSide extends ShadowActivity
{
    public static final String TAG = "native";

    @Implementation
    protected static void nativeLifecycle(boolean paused)
    {
        Log.i(TAG, paused ? "paused" : "resumed");
    }

    @Implementation
    protected static void nativeCall(boolean inCall)
    {
        Log.i(TAG, inCall ? "a call" : "no call");
    }
}
