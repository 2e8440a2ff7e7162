/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation.viewcontrollers.modal;

import com.reactnativenavigation.react.events.EventEmitter;

/** The modals on screen; the listeners use only its event sender. */
public class ModalStack {
    public final EventEmitter d;

    public ModalStack(EventEmitter eventEmitter) {
        this.d = eventEmitter;
    }
}
