package app.auth;

import com.android.volley.Response;
import com.evrivo.developmentkit.BluetoothCardScanner;
import com.evrivo.developmentkit.Vcard;

import java.util.List;

/**
 * Applies the fetched time to visitor cards, then hands the list back to evaluateCards with the
 * same index.
 */
public final class VisitorResponseListener implements Response.Listener {
    public final BluetoothCardScanner manager;
    public final List visitors;
    public final int index;

    public VisitorResponseListener(BluetoothCardScanner scanner, List visitors, int index) {
        this.manager = scanner;
        this.visitors = visitors;
        this.index = index;
    }

    @Override
    public final void onResponse(Object response) {
        // The response must be a String. A null response skips evaluateCards entirely.
        String timestamp = (String)response;
        if (timestamp != null) {
            String whenStr = parser.ResponseParser.extractTime(timestamp);
            if (whenStr != null) {
                VcardDatabase dbHelper = VcardDatabase.getInstance(this.manager.context);

                for(int i = 0; i < this.visitors.size(); ++i) {
                    Vcard c = (Vcard) this.visitors.get(i);
                    if (c.isVisitor()) {
                        c = (Vcard) this.visitors.get(i);
                        // Only when isEarlierThanStart is false is the visitor marked in the
                        // database and set to state 1. Other cards stay unchanged.
                        if (!c.isEarlierThanStart(whenStr) && dbHelper != null) {
                            c = (Vcard) this.visitors.get(i);
                            dbHelper.markCardState(c.getConfName());
                            c = (Vcard) this.visitors.get(i);
                            c.setState(1);
                        }
                    }
                }

                this.manager.evaluateCards(this.visitors, this.index, true);
            } else {
                this.manager.evaluateCards(this.visitors, this.index, true);
            }
        }

    }
}
