// Stand-in for the Zendesk Support SDK (stubs/zendesk), a help-desk service that no registry serves: the members this project calls.
package zendesk.support.guide;

import zendesk.core.UiConfig;

/** A help center article screen; its configuration is handed to the help center. */
public class ViewArticleActivity {
  public static Builder builder() {
    return new Builder();
  }

  public static class Builder implements UiConfig {
    public boolean contactUsButtonVisible = true;

    public Builder withContactUsButtonVisible(boolean visible) {
      contactUsButtonVisible = visible;
      return this;
    }

    public UiConfig config() {
      return this;
    }
  }
}
