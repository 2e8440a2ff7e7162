/*
 * Wraps a command listener. On success it first emits a modal-dismissed event through the stack's
 * d with the stored component id, name and reason, then passes the child id on to the wrapped
 * listener.
 */
package app.modal;

import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.react.CommandListenerAdapter;
import com.reactnativenavigation.viewcontrollers.modal.ModalStack;

public final class ModalDismissedListener extends CommandListenerAdapter {
    public final String componentId;
    public final String componentName;
    public final int reason;
    public final ModalStack stack;

    public ModalDismissedListener(ModalStack stack, CommandListener listener, String componentId, String componentName, int reason) {
        super(listener);
        this.stack = stack;
        this.componentId = componentId;
        this.componentName = componentName;
        this.reason = reason;
    }

    @Override
    public final void onSuccess(String childId) {
        this.stack.d.emitModalDismissed(this.componentId, this.componentName, this.reason);
        super.onSuccess(childId);
    }
}
