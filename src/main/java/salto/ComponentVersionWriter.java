package salto;

import com.elririx.claysdk.api.ILockDiscoveryCallback;
import com.elririx.claysdk.api.error.ClayException;
import com.mellarel.app.pulse.SaltoKS.RNSaltoModule;

/**
 * Turns the steps of one door opening into "SaltoKSEvents" events of the module: PERIPHERAL_FOUND,
 * SUCCESS, or ERROR with the exception's text as message.
 */
public class ComponentVersionWriter implements ILockDiscoveryCallback {

    /** The module that sends the events. */
    public final RNSaltoModule a;

    public ComponentVersionWriter(final RNSaltoModule module) {
        this.a = module;
    }

    @Override
    public void onPeripheralFound() {
        a.sendEvent(ParcelCreator.PERIPHERAL_FOUND);
    }

    @Override
    public void onSuccess() {
        a.sendEvent(ParcelCreator.SUCCESS);
    }

    @Override
    public void onFailure(final ClayException exception) {
        a.sendEvent(ParcelCreator.ERROR, exception.toString());
    }
}
