package app.auth;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrivo.developmentkit.BluetoothCardScanner;

import java.util.List;

public final class VisitorErrorListener implements Response.ErrorListener {
    public final BluetoothCardScanner manager;
    public final int index;
    public final List visitors;

    public VisitorErrorListener(BluetoothCardScanner scanner, int index, List visitors) {
        this.manager = scanner;
        this.index = index;
        this.visitors = visitors;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Any failed request continues like an unparseable response: no card changes, and
        // evaluation goes on.
        this.manager.evaluateCards(this.visitors, this.index, true);
    }
}
