// Stand-in for the Amplitude SDK (stubs/amplitude): the client keeps the events it logs, the user
// id and the identify calls where a caller can read them.
package com.amplitude.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class AmplitudeClient {
  /** One logged event. */
  public static final class LoggedEvent {
    public final String type;
    public final JSONObject properties;

    LoggedEvent(String type, JSONObject properties) {
      this.type = type;
      this.properties = properties;
    }
  }

  public final List<LoggedEvent> loggedEvents = new ArrayList<>();
  public final List<Identify> identifies = new ArrayList<>();
  private String userId;

  public void logEvent(String eventType, JSONObject eventProperties) {
    loggedEvents.add(new LoggedEvent(eventType, eventProperties));
  }

  public AmplitudeClient setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public String getUserId() {
    return userId;
  }

  public void identify(Identify identify) {
    identifies.add(identify);
  }
}
