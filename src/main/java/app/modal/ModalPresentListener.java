/*
 * Animation listener for showing a modal. Its view is made fully opaque when the animation starts.
 * At the end, the view controller, the one below it and the command listener go to the presenter's
 * method b.
 */
package app.modal;

import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.utils.ScreenAnimationListener;
import com.reactnativenavigation.viewcontrollers.modal.ModalPresenter;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

public final class ModalPresentListener extends ScreenAnimationListener {
    public final CommandListener listener;
    public final ModalPresenter presenter;
    public final ViewController viewController;
    public final ViewController viewControllerBelow;

    public ModalPresentListener(ModalPresenter presenter, ViewController viewController, ViewController viewControllerBelow, CommandListener listener) {
        this.presenter = presenter;
        this.viewController = viewController;
        this.viewControllerBelow = viewControllerBelow;
        this.listener = listener;
    }

    @Override
    public final void onStart() {
        this.viewController.getView().setAlpha(1.0f);
    }

    @Override
    public final void onEnd() {
        this.presenter.b(this.viewController, this.viewControllerBelow, this.listener);
    }

    @Override
    public final void onCancel() {
        // A cancelled animation skips b and reports success straight to the listener with the view
        // controller's id.
        this.listener.onSuccess(this.viewController.getId());
    }
}
