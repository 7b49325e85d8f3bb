// Stand-in for the Blueshift SDK (stubs/blueshift): its configuration, as the app sets it.
package com.blueshift.model;

import com.blueshift.Blueshift;

public class Configuration {
  public int appIcon;
  public String apiKey;
  public Blueshift.DeviceIdSource deviceIdSource;
  public String customDeviceId;
  public String defaultNotificationChannelId;
  public String defaultNotificationChannelName;
  public String defaultNotificationChannelDescription;

  public void setAppIcon(int appIcon) { this.appIcon = appIcon; }

  public void setApiKey(String apiKey) { this.apiKey = apiKey; }

  public void setDeviceIdSource(Blueshift.DeviceIdSource source) { this.deviceIdSource = source; }

  public void setCustomDeviceId(String id) { this.customDeviceId = id; }

  public void setDefaultNotificationChannelId(String id) { this.defaultNotificationChannelId = id; }

  public void setDefaultNotificationChannelName(String name) { this.defaultNotificationChannelName = name; }

  public void setDefaultNotificationChannelDescription(String description) { this.defaultNotificationChannelDescription = description; }
}
