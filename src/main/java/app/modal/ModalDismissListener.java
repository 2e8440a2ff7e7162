/*
 * Keeps the presenter, view controller and command listener so that, when the screen animation
 * ends, all are handed to the presenter's method a.
 */
package app.modal;

import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.utils.ScreenAnimationListener;
import com.reactnativenavigation.viewcontrollers.modal.ModalPresenter;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

public final class ModalDismissListener extends ScreenAnimationListener {
    public final CommandListener listener;
    public final ModalPresenter presenter;
    public final ViewController viewController;

    public ModalDismissListener(ModalPresenter presenter, ViewController viewController, CommandListener listener) {
        this.presenter = presenter;
        this.viewController = viewController;
        this.listener = listener;
    }

    @Override
    public final void onEnd() {
        this.presenter.a(this.viewController, this.listener);
    }
}
