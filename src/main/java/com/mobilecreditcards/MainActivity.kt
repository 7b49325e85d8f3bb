package com.mobilecreditcards

import android.net.Uri
import android.os.Bundle
import com.minerio.applock.AppLockActivityBase
import com.minerio.deeplink.BlueshiftDeepLinkProxyActivity.DeepLinkReceived
import com.minerio.deeplink.DeepLinkModule
import com.minerio.navigation.NavigationApplication
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The launcher activity, behind the app lock.
 */
class MainActivity : AppLockActivityBase() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    running = true
    // Started with a notification's deep link while the app was not running.
    intent.data?.let(::routePushDeepLink)
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  /**
   * A notification's deep link, tapped while the app runs.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  fun onDeepLinkReceived(event: DeepLinkReceived) = routePushDeepLink(event.deepLink)

  private fun routePushDeepLink(uri: Uri) = NavigationApplication.instance.waitForReactContext {
    reactContext?.getNativeModule(DeepLinkModule::class.java)?.route(this, uri, DeepLinkModule.DeepLinkType.Push)
  }

  companion object {
    /**
     * True while MainActivity exists, so a notification's deep link reaches it as an event.
     */
    var running = false
      private set
  }
}
