/*
 * Wraps a command listener. On success it emits a modal-dismissed event for the stored
 * controller's id and current component name with reason 1. It then reports the controller's id,
 * not the received child id, to the wrapped listener.
 */
package app.modal;

import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.react.CommandListenerAdapter;
import com.reactnativenavigation.viewcontrollers.modal.ModalStack;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

public final class StackDismissListener extends CommandListenerAdapter {
    public final ViewController controller;
    public final ModalStack stack;

    public StackDismissListener(ModalStack stack, CommandListener listener, ViewController controller) {
        super(listener);
        this.stack = stack;
        this.controller = controller;
    }

    @Override
    public final void onSuccess(String childId) {
        this.stack.d.emitModalDismissed(this.controller.getId(), this.controller.getCurrentComponentName(), 1);
        super.onSuccess(this.controller.getId());
    }
}
