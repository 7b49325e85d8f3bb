// Stand-in for the Amplitude SDK (stubs/amplitude): the user properties to set, kept as the JSON
// "$set" operation that Amplitude sends.
package com.amplitude.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Identify {
  public final JSONObject userPropertiesOperations = new JSONObject();

  /**
   * Unlike Amplitude's Identify, which logs and skips a repeated property, an empty name or a JSON
   * error, this stub overwrites the earlier value and turns a JSON error into an
   * IllegalArgumentException.
   */
  private Identify put(String property, Object value) {
    try {
      JSONObject set = userPropertiesOperations.optJSONObject("$set");
      if (set == null) userPropertiesOperations.put("$set", set = new JSONObject());
      set.put(property, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  private static JSONArray array(Object values) {
    try {
      return new JSONArray(values);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Identify set(String property, boolean value) { return put(property, value); }

  public Identify set(String property, boolean[] values) { return put(property, array(values)); }

  public Identify set(String property, double value) { return put(property, value); }

  public Identify set(String property, double[] values) { return put(property, array(values)); }

  public Identify set(String property, float value) { return put(property, (double) value); }

  public Identify set(String property, float[] values) { return put(property, array(values)); }

  public Identify set(String property, int value) { return put(property, value); }

  public Identify set(String property, int[] values) { return put(property, array(values)); }

  public Identify set(String property, long value) { return put(property, value); }

  public Identify set(String property, long[] values) { return put(property, array(values)); }

  public Identify set(String property, String value) { return put(property, value); }

  public Identify set(String property, String[] values) { return put(property, array(values)); }

  public Identify set(String property, JSONArray values) { return put(property, values); }

  public Identify set(String property, JSONObject values) { return put(property, values); }
}
