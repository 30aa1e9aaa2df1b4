/*
 * React Native module, exposed to JS as "RNCrashHandler", that lets JS record the current
 * character and scene names, which crash reports then include; initializing the module clears
 * both.
 */
package com.cmcm.crashhandler.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RNCrashHandlerModule extends ReactContextBaseJavaModule {



    public RNCrashHandlerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Each new React context starts with no names, so a report never shows state left from an
        // earlier context.
        ReactEnvironmentHelper.clearEnvironmentState();
    }

    @Override
    public String getName() {
        return "RNCrashHandler";
    }

    @ReactMethod
    public void putCurrentCharacterState(ReadableMap characterState) {
        // Only the "Name" key of the map is read; other keys are ignored.
        ReactEnvironmentHelper.setCurrentCharacterName(characterState.getString(ReactEnvironmentHelper.NAME));
    }

    @ReactMethod
    public void putCurrentScenesState(ReadableMap scenesState) {
        ReactEnvironmentHelper.setCurrentScenesName(scenesState.getString(ReactEnvironmentHelper.NAME));
    }




}
