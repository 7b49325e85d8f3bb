// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/** An event from a native view to its JavaScript component. */
public abstract class Event<T extends Event> {
  private final int surfaceId;
  private final int viewTag;

  protected Event(int surfaceId, int viewTag) {
    this.surfaceId = surfaceId;
    this.viewTag = viewTag;
  }

  public final int getSurfaceId() {
    return surfaceId;
  }

  public final int getViewTag() {
    return viewTag;
  }

  public abstract String getEventName();

  protected WritableMap getEventData() {
    return null;
  }

  /** The payload JavaScript receives with the event. */
  public final WritableMap getPayload() {
    return getEventData();
  }
}
