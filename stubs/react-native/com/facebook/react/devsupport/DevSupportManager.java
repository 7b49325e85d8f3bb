// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.devsupport;

import com.facebook.react.ReactInstanceManager;
import java.util.LinkedHashMap;
import java.util.Map;

/** The developer menu: its custom options, and reloading, which rebuilds the React context. */
public class DevSupportManager {
  public interface DevOptionHandler {
    void onOptionSelected();
  }

  private final ReactInstanceManager instanceManager;
  private final boolean enabled;
  private final Map<String, DevOptionHandler> customDevOptions = new LinkedHashMap<>();

  public DevSupportManager(ReactInstanceManager instanceManager, boolean enabled) {
    this.instanceManager = instanceManager;
    this.enabled = enabled;
  }

  public boolean getDevSupportEnabled() {
    return enabled;
  }

  public void addCustomDevOption(String optionName, DevOptionHandler optionHandler) {
    customDevOptions.put(optionName, optionHandler);
  }

  /** The options the menu lists, by name; selecting one calls its handler. */
  public Map<String, DevOptionHandler> getCustomDevOptions() {
    return customDevOptions;
  }

  public void showDevOptionsDialog() {}

  public void handleReloadJS() {
    instanceManager.recreateReactContextInBackground();
  }
}
