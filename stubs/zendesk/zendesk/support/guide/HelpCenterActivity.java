// Stand-in for the Zendesk Support SDK (stubs/zendesk), a help-desk service that no registry serves: the members this project calls.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.Arrays;
import java.util.List;
import zendesk.core.UiConfig;

/** The help center: a plain screen, started with the options it was given. */
public class HelpCenterActivity extends Activity {
  public static final String EXTRA_CONTACT_US_BUTTON_VISIBLE = "contactUsButtonVisible";
  public static final String EXTRA_CONVERSATIONS_MENU_BUTTON = "showConversationsMenuButton";
  /** The configurations of the screens it opens, as last shown. */
  public static List<UiConfig> lastConfigs;

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private boolean contactUsButtonVisible = true;
    private boolean showConversationsMenuButton = true;

    public Builder withContactUsButtonVisible(boolean visible) {
      contactUsButtonVisible = visible;
      return this;
    }

    public Builder withShowConversationsMenuButton(boolean show) {
      showConversationsMenuButton = show;
      return this;
    }

    public void show(Context context, UiConfig... configs) {
      lastConfigs = Arrays.asList(configs);
      context.startActivity(new Intent(context, HelpCenterActivity.class)
          .putExtra(EXTRA_CONTACT_US_BUTTON_VISIBLE, contactUsButtonVisible)
          .putExtra(EXTRA_CONVERSATIONS_MENU_BUTTON, showConversationsMenuButton));
    }
  }
}
