/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation.react.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/** Sends navigation events to JavaScript. */
public class EventEmitter {
    private final ReactContext reactContext;

    public EventEmitter(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void emitModalDismissed(String componentId, String componentName, int modalsDismissed) {
        WritableMap event = Arguments.createMap();
        event.putString("componentId", componentId);
        event.putString("componentName", componentName);
        event.putInt("modalsDismissed", modalsDismissed);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("RNN.ModalDismissed", event);
    }
}
