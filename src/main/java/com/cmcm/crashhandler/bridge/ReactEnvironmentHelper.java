/*
 * Process-wide store of the latest character and scene names, written from JS through
 * RNCrashHandlerModule and read by the crash handler when it builds a report. Each name is held in
 * its own synchronized map under the single key NAME, so a new value replaces the old one. The JS
 * thread and a crashing thread can therefore touch the same map without racing.
 */
package com.cmcm.crashhandler.bridge;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

public class ReactEnvironmentHelper {

    public static final String NAME = "Name";

    private static Map<String, Object> sCurrentCharacterState = Collections.synchronizedMap(new ArrayMap<>());

    private static Map<String, Object> sCurrentScenesState = Collections.synchronizedMap(new ArrayMap<>());

    /**
     * clear state when the native module is initialized
     */
    public static void clearEnvironmentState() {
        Log.i("ReactEnvironmentHelper", "clearEnvironmentState");
        sCurrentCharacterState.clear();
        sCurrentScenesState.clear();
    }

    public static void setCurrentCharacterName(String characterName) {
        Log.i("ReactEnvironmentHelper", "setCurrentCharacterName : " + characterName);
        sCurrentCharacterState.put(NAME, characterName);
    }

    public static void setCurrentScenesName(String scenesName) {
        Log.i("ReactEnvironmentHelper", "setCurrentScenesName : " + scenesName);
        sCurrentScenesState.put(NAME, scenesName);
    }

    /**
     * Returns null when no name has been set since the last clear; the report line then reads
     * "character:null".
     */
    public static String getCurrentCharacterName() {
        if (sCurrentCharacterState == null) {
            return "unknow character name";
        }
        return (String) sCurrentCharacterState.get(NAME);
    }

    public static String getCurrentScenesName() {
        if (sCurrentScenesState == null) {
            return "unknow scenes name";
        }
        // Same rule as the character name: null until JS sets a scene after the last clear.
        return (String) sCurrentScenesState.get(NAME);
    }
}
