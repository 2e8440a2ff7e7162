package jsi;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JSIModulePackage;

/**
 * The JSI module package of a React host; the kind says which one (9: the app's new-architecture
 * host, which adds no JSI modules of its own).
 */
public class Block implements JSIModulePackage {
    private final ReactNativeHost host;
    private final int kind;

    public Block(ReactNativeHost host, int kind) {
        this.host = host;
        this.kind = kind;
    }
}
