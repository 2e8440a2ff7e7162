/*
 * Default JSON round-trip: writing gives an empty object and reading ignores its input unless
 * overridden.
 */
package com.brivono.fs.trframework;

import org.json.JSONObject;

public interface JsonSerializable {
   default JSONObject toJsonObject() {
      return new JSONObject();
   }

   default void fillFromJson(JSONObject object) {
   }
}
