// Stand-in for the Blueshift SDK (stubs/blueshift): its configuration, as the app sets it. What it
// is given stays private; only the key can be read back.
package com.blueshift.model;

import com.blueshift.Blueshift;

public class Configuration {
  private int appIcon;
  private String apiKey;
  private Blueshift.DeviceIdSource deviceIdSource;
  private String customDeviceId;
  private String defaultNotificationChannelId;
  private String defaultNotificationChannelName;
  private String defaultNotificationChannelDescription;

  public String getApiKey() { return apiKey; }

  public void setAppIcon(int appIcon) { this.appIcon = appIcon; }

  public void setApiKey(String apiKey) { this.apiKey = apiKey; }

  public void setDeviceIdSource(Blueshift.DeviceIdSource source) { this.deviceIdSource = source; }

  public void setCustomDeviceId(String id) { this.customDeviceId = id; }

  public void setDefaultNotificationChannelId(String id) { this.defaultNotificationChannelId = id; }

  public void setDefaultNotificationChannelName(String name) { this.defaultNotificationChannelName = name; }

  public void setDefaultNotificationChannelDescription(String description) { this.defaultNotificationChannelDescription = description; }
}
