// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.uimanager.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Takes the events views send to JavaScript; the stand-in keeps them, in order. */
public class EventDispatcher {
  private final List<Event> dispatchedEvents = Collections.synchronizedList(new ArrayList<>());

  public void dispatchEvent(Event event) {
    dispatchedEvents.add(event);
  }

  public List<Event> getDispatchedEvents() {
    return dispatchedEvents;
  }
}
