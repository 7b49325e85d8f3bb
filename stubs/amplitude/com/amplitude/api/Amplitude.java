// Stand-in for the Amplitude SDK (stubs/amplitude), which no registry serves: the members this
// project calls.
package com.amplitude.api;

public class Amplitude {
  private static final AmplitudeClient INSTANCE = new AmplitudeClient();

  public static AmplitudeClient getInstance() {
    return INSTANCE;
  }
}
