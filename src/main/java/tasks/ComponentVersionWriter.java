package tasks;

import com.mellarel.app.pulse.Lenel.LenelModule;

/**
 * Work LenelModule posts to the UI thread, chosen by id: 0 runs core_start, 1 runs core_stop.
 */
public final class ComponentVersionWriter implements Runnable {
    public final LenelModule module;
    public final int id;

    public ComponentVersionWriter(LenelModule module, int id) {
        this.module = module;
        this.id = id;
    }

    @Override
    public void run() {
        switch (this.id) {
            case 0:
                this.module._core.core_start();
                break;
            case 1:
                this.module._core.core_stop();
                break;
        }
    }
}
