/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation.viewcontrollers.modal;

import android.view.View;
import android.view.ViewGroup;

import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

/** Finishes showing and hiding modals once their animations end. */
public class ModalPresenter {
    /** Dismiss animation ended: takes the modal's view off the screen and reports success. */
    public void a(ViewController modal, CommandListener listener) {
        View view = modal.getView();
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        listener.onSuccess(modal.getId());
    }

    /** Present animation ended: hides the screen below the modal and reports success. */
    public void b(ViewController modal, ViewController below, CommandListener listener) {
        if (below != null) below.getView().setVisibility(View.INVISIBLE);
        listener.onSuccess(modal.getId());
    }
}
