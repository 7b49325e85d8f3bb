// Stand-in for the Zendesk Support SDK (stubs/zendesk), a help-desk service that no registry serves: the members this project calls.
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** The user's support requests and their conversations: a plain screen. */
public class RequestListActivity extends Activity {
  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public void show(Context context) {
      context.startActivity(new Intent(context, RequestListActivity.class));
    }
  }
}
