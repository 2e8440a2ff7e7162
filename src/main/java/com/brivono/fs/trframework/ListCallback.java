/*
 * Delivers a list result and an error from one asynchronous request.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public interface ListCallback {
   void onComplete(ArrayList list, TRError error);
}
