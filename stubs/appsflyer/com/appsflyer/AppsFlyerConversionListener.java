// Stand-in for the AppsFlyer SDK (stubs/appsflyer): how it hands attribution and deep-link data
// to the app.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
  void onConversionDataSuccess(Map<String, Object> conversionData);

  void onConversionDataFail(String errorMessage);

  void onAppOpenAttribution(Map<String, String> attributionData);

  void onAttributionFailure(String errorMessage);
}
