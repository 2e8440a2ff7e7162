package app.modal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;
import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.react.events.EventEmitter;
import com.reactnativenavigation.viewcontrollers.modal.ModalPresenter;
import com.reactnativenavigation.viewcontrollers.modal.ModalStack;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModalListenersTest {
    private final List<String> told = new ArrayList<>();
    private final CommandListener listener = new CommandListener() {
        @Override public void onSuccess(String childId) { told.add("success " + childId); }
        @Override public void onError(String message) { told.add("error " + message); }
    };
    private final ReactContext reactContext = new ReactContext(RuntimeEnvironment.getApplication());
    private final ModalStack stack = new ModalStack(new EventEmitter(reactContext));

    private static ViewController screen(String id) {
        return new ViewController(id, "Screen" + id, new View(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void presentFinishedTellsTheListener() {
        ViewController modal = screen("m1");
        ViewController below = screen("root");
        modal.getView().setAlpha(0f);
        ModalPresentListener present = new ModalPresentListener(new ModalPresenter(), modal, below, listener);
        present.onStart();
        present.onEnd();
        assertEquals(1f, modal.getView().getAlpha(), 0f);
        assertEquals(View.INVISIBLE, below.getView().getVisibility());
        present.onCancel();
        assertEquals("[success m1, success m1]", told.toString());
    }

    @Test
    public void dismissAnimationEndTakesTheViewOffAndTellsTheListener() {
        ViewController modal = screen("m1");
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        root.addView(modal.getView());
        new ModalDismissListener(new ModalPresenter(), modal, listener).onEnd();
        assertEquals(0, root.getChildCount());
        assertEquals("[success m1]", told.toString());
    }

    @Test
    public void dismissedModalsAreReportedToJavaScriptAndTheListener() {
        new ModalDismissedListener(stack, listener, "m2", "Screenm2", 2).onSuccess("m2");
        new StackDismissListener(stack, listener, screen("m1")).onSuccess("child");
        assertEquals("[success m2, success m1]", told.toString());
        assertEquals(2, reactContext.events.size());
        assertEquals("RNN.ModalDismissed", reactContext.events.get(0)[0]);
        assertEquals("{componentId=m2, componentName=Screenm2, modalsDismissed=2}", reactContext.events.get(0)[1].toString());
        assertEquals("{componentId=m1, componentName=Screenm1, modalsDismissed=1}", reactContext.events.get(1)[1].toString());
    }
}
