/* Stand-in for the ShortcutBadger copy that OneSignal ships under this name: hands on to the served
   me.leolin ShortcutBadger. */
package com.onesignal.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {
    public static boolean applyCount(Context context, int badgeCount) {
        return me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount);
    }
}
