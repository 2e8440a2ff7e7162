/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation.viewcontrollers.viewcontroller;

import android.view.View;

/** A screen: its id, the name of the component it shows, and its view. */
public class ViewController {
    private final String id;
    private final String componentName;
    private final View view;

    public ViewController(String id, String componentName, View view) {
        this.id = id;
        this.componentName = componentName;
        this.view = view;
    }

    public String getId() { return id; }

    public String getCurrentComponentName() { return componentName; }

    public View getView() { return view; }
}
