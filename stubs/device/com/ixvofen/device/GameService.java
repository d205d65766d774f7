/*
 * Ignores the user id and keeps one mode per package, where the platform keeps one per user.
 */
package com.ixvofen.device;

import android.app.GameManager;
import android.app.IGameManagerService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the platform's game service, which Robolectric does not
 * publish: it keeps the game mode set for each package, standard until
 * one is set.
 */
public class GameService extends IGameManagerService.Default
{
    private final Map<String, Integer> modes = new HashMap<>();

    @Override
    public synchronized int getGameMode(String packageName, int userId)
    {
        return modes.getOrDefault(packageName, GameManager.GAME_MODE_STANDARD);
    }

    @Override
    public synchronized void setGameMode(String packageName, int gameMode, int userId)
    {
        modes.put(packageName, gameMode);
    }
}
