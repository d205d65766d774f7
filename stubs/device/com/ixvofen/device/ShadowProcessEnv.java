/*
 * The map is static and nothing here clears it, so variables carry over between tests, unlike a
 * new process's environment.
 */
package com.ixvofen.device;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stands in for the process environment behind android.system.Os, whose
 * setenv and getenv do nothing under Robolectric: the variables are kept
 * in a map, as a process keeps them.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowProcessEnv extends ShadowLinux
{
    private static final Map<String, String> env = new HashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite)
    {
        synchronized (env) {
            if (overwrite || !env.containsKey(name))
                env.put(name, value);
        }
    }

    @Implementation
    protected String getenv(String name)
    {
        synchronized (env) {
            return env.get(name);
        }
    }
}
