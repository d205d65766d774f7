/*
 * Registration in onCreate comes before any activity starts, so GameManager lookups reach
 * GameService.
 */
package com.ixvofen.device;

import android.app.Application;
import android.app.IGameManagerService;
import android.content.Context;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The application Robolectric starts (robolectric.properties), for the
 * start and the tests alike: it publishes the game service stand-in, as
 * the platform does on a phone.
 */
public class DeviceApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ShadowServiceManager.addBinderService(Context.GAME_SERVICE,
            IGameManagerService.class, new GameService());
    }
}
