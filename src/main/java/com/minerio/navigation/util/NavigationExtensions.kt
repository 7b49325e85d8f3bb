package com.minerio.navigation.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.drawable.DrawableCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactComponentView
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.IResourceMapper
import com.minerio.navigation.IStyles
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.event.ToolingBroadcastEvent
import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.view.StackRootView
import com.minerio.navigation.view.TabRootView

import org.greenrobot.eventbus.EventBus

/**
 * A private EventBus instance rather than the default one, so only subscribers registered on
 * navigationEventBus receive these posts.
 */
private val internalEventBus: EventBus = EventBus()
/**
 * Created on first use and always bound to the main looper, whatever thread first touches it.
 */
private val internalSharedHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * densityDpi / 160 is the scale factor: at 480 dpi, 10 dp becomes 10 * 3 = 30 px.
 */
private fun convertDpToPx(context: Context, dp: Float): Float =
  (dp * (context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()))

/**
 * Inverse of convertDpToPx: at 480 dpi, 30 px becomes 10 dp.
 */
private fun convertPxToDp(context: Context, px: Float): Float =
  (px / (context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()))

/**
 * Shared handler for the whole module. Posts work to the main thread.
 */
val sharedHandler: Handler
  get() = internalSharedHandler

/**
 * Shared EventBus for the whole module. Used to send events from the navigation code to internal observers.
 */
val navigationEventBus: EventBus
  get() = internalEventBus

/**
 * Check if the passed color represents a fully transparent color.
 *
 * @param[color] color, or `null`
 * @return `true` if `color` is transparent, `false` otherwise
 */
fun isColorTransparent(color: Int?): Boolean =
  color != null && color == 0 || (color != null && Color.alpha(color) == 0)

/**
 * Returns `true` if the color is "dark", and `false` if the color is "light".
 *
 * @param[color]
 * @return true if color is "dark"
 */
fun isColorDark(color: Int) =
  ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3) < 128

/**
 * Converts dp unit to actual pixel value.
 */
fun Context.dpToPx(dp: Float): Float =
  convertDpToPx(this, dp)

/**
 * Converts dp unit to actual pixel value.
 */
fun View.dpToPx(dp: Float): Float =
  convertDpToPx(this.context, dp)

/**
 * Converts dp unit to actual pixel value.
 */
fun View.dpToPx(dp: Double): Float =
  convertDpToPx(this.context, dp.toFloat())

/**
 * Converts pixel unit to actual dp value.
 */
fun Context.pxToDp(px: Float): Float = convertPxToDp(this, px)

/**
 * Converts pixel unit to actual dp value.
 */
fun View.pxToDp(px: Float): Float = convertPxToDp(this.context, px)

/**
 * Converts dp unit to actual pixel value.
 */
fun View.dpToPx(dp: Int): Int =
  convertDpToPx(this.context, dp.toFloat()).toInt()

/**
 * App-specified resource mapper.
 */
val Context.resourceMapper: IResourceMapper
  get() = (this.applicationContext as NavigationApplication).resourceMapper

/**
 * App-specified resource mapper.
 */
val View.resourceMapper: IResourceMapper
  get() = context.resourceMapper

/**
 * Pair with disableHardwareLayer, which clears the layer later rather than immediately.
 */
fun View.enableHardwareLayer() = setLayerType(View.LAYER_TYPE_HARDWARE, null)

/**
 * Safe to call from any thread. The layer is cleared on a later main-thread pass, after work
 * already queued there.
 */
fun View.disableHardwareLayer() {
  sharedHandler.post { setLayerType(View.LAYER_TYPE_NONE, null) }
}

/**
 * Create a tinted version of this Drawable. Tints the image specified by this Drawable to a
 * specified color.
 *
 * This Drawable will be mutated when calling this method.
 *
 * @param[color] the color against which to tint the icon
 * @return tinted drawable
 */
fun Drawable.tint(color: Int): Drawable {
  // Mutating the wrapped drawable keeps the tint from spreading to other drawables that share its
  // constant state.
  val wrapped = DrawableCompat.wrap(this)
  wrapped.mutate()
  DrawableCompat.setTint(wrapped, color)
  return wrapped
}

/**
 * Create a tinted version of this MenuItem's icon.
 *
 * Similar to [Drawable.tint] but specifically for MenuItems and applied directly to this MenuItem.
 *
 * @param[color] the color against which to tint the icon
 */
fun MenuItem.tint(color: Int) {
  // A menu item with no icon is left unchanged.
  icon?.let {
    icon = it.tint(color)
  }
}

fun IStyles.defaultPushAnimation(): Animation =
  Animation(this.pushAnimationType, this.screenAnimationDuration, this.pushInterpolator)

fun IStyles.defaultPresentAnimation(): Animation =
  Animation(this.presentAnimationType, this.screenAnimationDuration, this.presentInterpolator)

/**
 * If a [Screen] in [screens] has no [Animation], set it to
 * the default from [styles].
 *
 * @param[screens] list of [Screen]
 * @param[styles] default screen properties from [IStyles]
 */
fun applyDefaultPushStyles(screens: List<Screen>, styles: IStyles) {
  // Only a missing animation is filled in. Screens that already have one keep it.
  screens.forEach {
    if (it.animation == null) {
      it.animation = styles.defaultPushAnimation()
    }
  }
}

/**
 * Reapply the [Screen.Flag.IsModal] flag to each screen in [screens] if necessary.
 *
 * If this is a push or modal (present) component we need to pull out the flag and reapply it if necessary.
 *
 * @param[screens] list of [Screen]
 * @param[stack] a reference to the current [IReactComponentStack] being updated
 */
fun applyModalFlagsIfNecessary(screens: List<Screen>, stack: IReactComponentStack?) =
  stack?.let {
    // With a null or non-modal stack the screens are untouched. The flag is only ever set to true
    // here, never cleared.
    if (stack.modal) {
      screens.forEach {
        // Screens added to a modal stack are marked as modal as well
        it.flags[Screen.Flag.IsModal.value] = true
      }
    }
  }

/**
 * If a [Screen] in [options].screens has no [Animation], set it to
 * the default from [styles].
 *
 * @param[options] top-level [Present] parameters and children
 * @param[styles] default screen properties from [IStyles]
 */
fun applyDefaultPresentStyles(options: Present, styles: IStyles) {
  // Same rule as applyDefaultPushStyles, but with the present animation defaults.
  options.screens.forEach {
    if (it.animation == null) {
      it.animation = styles.defaultPresentAnimation()
    }
  }
}

/**
 * Send a event over the NavigationBridge.
 *
 * @param[event] [JsEvent] Event to send.
 * @param[containerId] Stack container ID
 * @param[screenId] Stack screen ID
 */
fun sendStackEvent(event: JsEvent, containerId: String? = null, screenId: String? = null) {
  // A null id is left out of the map rather than sent as a null value.
  val params = Bundle()
  containerId?.let {
    params.putString("containerId", it)
  }
  screenId?.let {
    params.putString("screenId", it)
  }
  sendNavigationBridgeEvent(event, Arguments.makeNativeMap(params))
}

/**
 * Send a event over the NavigationBridge.
 *
 * @param[event] [JsEvent] Event to send.
 * @param[arguments] Arguments sent along with event.
 */
fun sendNavigationBridgeEvent(
  event: JsEvent,
  arguments: ReadableMap = WritableNativeMap()) = sendNavigationBridgeEvent(event.value, arguments)

/**
 * Send a event over the NavigationBridge.
 *
 * @param[event] Event to send.
 * @param[arguments] Arguments sent along with event.
 */
fun sendNavigationBridgeEvent(
  event: String,
  arguments: ReadableMap = WritableNativeMap()) {
  // With no React context or no emitter the event is dropped, and internal observers are not
  // notified either.
  val reactContext = NavigationApplication.instance.reactContext
  reactContext?.let {
    val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    emitter?.also {
      // Send events to any internal observers before the JS environment
      navigationEventBus.post(
        ToolingBroadcastEvent(
          event = event,
          id = NavigationModule.nextEventId(),
          options = arguments.copy()))
      // The bus gets its own copy, so observers never hold the same map that is passed to emit.
      emitter.emit(event, arguments)
    }
  }
}

/**
 * Emit `OnRootSettle` event over the NavigationBridge from [rootView].
 *
 * @param[rootView] Root view which settled.
 */
fun sendRootSettledEvent(rootView: IReactRootView) {
  // Any root that is neither tabs nor stack is reported as "other".
  val rootType = when (rootView) {
    is TabRootView -> "tabs"
    is StackRootView -> "stack"
    else -> {
      "other"
    }
  }
  val event = JsEvent.OnRootSettle
  val params = Bundle()
  params.putString("type", rootType)
  sendNavigationBridgeEvent(event, Arguments.makeNativeMap(params))
}

/**
 * Helper function to send a stack event on a subset of [JsEvent] subtypes for
 * a given [Screen]. These events should be related to the stack's top bar.
 *
 * @param[event] Event to send.
 * @param[screen] [Screen] which originated the event.
 */
fun sendSyntheticTopBarButtonEvent(event: JsEvent, screen: Screen) =
  sendSyntheticTopBarButtonEvent(event, screen.containerId, screen.screenId)

/**
 * Helper function to send a stack event on a subset of [JsEvent] subtypes for
 * a given [Screen]. These events should be related to the stack's top bar.
 *
 * @param[event] Event to send.
 * @param[containerId] Stack container ID
 * @param[screenId] Stack screen ID
 */
fun sendSyntheticTopBarButtonEvent(event: JsEvent, containerId: String, screenId: String) {
  // Unlike sendStackEvent, both ids are non-null here and are always included.
  val arguments = WritableNativeMap().apply {
    putString("screenId", screenId)
    putString("containerId", containerId)
  }
  sendNavigationBridgeEvent(event, arguments)
}

fun sendScreenWillDestroy(componentView: IReactComponentView, containerId: String) =
  sendStackEvent(JsEvent.OnScreenWillDestroy, containerId, componentView.screenId)

/**
 * Returns false when the key is missing or its value is not a Bundle.
 */
fun Bundle.isBundle(key: String) = this.get(key) is Bundle

fun isMainThread() = Thread.currentThread() == Looper.getMainLooper().thread

fun throwIfNotOnMainThread() {
  // Throws from any thread other than the main looper's thread.
  if (!isMainThread()) throw RuntimeException("method must be called on the main thread")
}

/**
 * Does nothing when there is no parent or the parent is not a ViewGroup. Returns the view so calls
 * can be chained.
 */
fun View.checkedRemoveFromParent() = apply {
  (parent as? ViewGroup)?.removeView(this)
}

fun View.resetTranslation() {
  translationX = 0f
  translationY = 0f
  translationZ = 0f
}

/**
 * Only rotationX and rotationY are reset. Rotation about Z keeps its current value.
 */
fun View.resetRotation() {
  rotationX = 0f
  rotationY = 0f
}

fun View.resetScale() {
  scaleX = 1f
  scaleY = 1f
}

/**
 * Restores 0 translation, 0 X/Y rotation and a scale of 1.
 */
fun View.resetTransform() {
  resetTranslation()
  resetRotation()
  resetScale()
}

/**
 * Builds a new writable map filled from this one, so the caller can pass it on separately from the
 * source.
 */
fun ReadableMap.copy(): WritableNativeMap {
  val writable = WritableNativeMap()
  writable.merge(this)
  return writable
}

/**
 * Resolve the requested [NativeModule] from the current React context, or `null` if there is
 * no active React instance or the lookup fails.
 */
fun <T: NativeModule> resolveNativeModule(type: Class<T>): T? {
  try {
    val application = NavigationApplication.instance
    val reactContext = application.reactContext
    // Returns null when there is no context or the React instance is not active.
    if (reactContext != null && reactContext.hasActiveReactInstance()) {
      reactContext.getNativeModule(type)?.let {
        return it
      }
    }
  } catch(e: Exception) {
    // Any failure during lookup is swallowed and reported as null.
    return null
  }
  return null
}
