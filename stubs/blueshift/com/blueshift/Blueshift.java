// Stand-in for the Blueshift SDK (stubs/blueshift), a marketing service that no registry serves:
// the members this project calls, keeping the configuration and the identified customer where a
// caller can read them.
package com.blueshift;

import android.content.Context;
import com.blueshift.model.Configuration;
import java.util.HashMap;

public class Blueshift {
  public enum DeviceIdSource {
    ADVERTISING_ID,
    INSTANCE_ID,
    CUSTOM
  }

  private static Blueshift instance;
  public Configuration configuration;
  public String identifiedCustomerId;
  public HashMap<String, Object> identifyExtras;

  public static synchronized Blueshift getInstance(Context context) {
    if (instance == null) instance = new Blueshift();
    return instance;
  }

  public void initialize(Configuration configuration) {
    this.configuration = configuration;
  }

  public void identifyUserByCustomerId(String customerId, HashMap<String, Object> details, boolean canBatchThisEvent) {
    identifiedCustomerId = customerId;
    identifyExtras = details;
  }
}
