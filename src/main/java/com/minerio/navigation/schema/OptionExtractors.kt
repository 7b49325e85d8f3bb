/*
 * Bundle extension functions that read navigation call options and turn missing or malformed
 * values into specific navigation exceptions. String lookups go through stringOrNull, which tries
 * candidate keys in order, so screen and container ids are found under either their plain key or
 * their Extras fallback key. The list readers build Screen or Tab objects from parcelable bundle
 * lists. They differ in whether a failure becomes an empty list or an exception.
 */
package com.minerio.navigation.schema

import android.os.Bundle
import com.minerio.navigation.ext.getSafeBundle
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.schema.types.Tab
import com.minerio.navigation.util.ComponentNameNotFoundException
import com.minerio.navigation.util.ContainerIdNotFoundException
import com.minerio.navigation.util.NavigationException
import com.minerio.navigation.util.NoScreensException
import com.minerio.navigation.util.NoTabsException
import com.minerio.navigation.util.OptionsNotFoundException
import com.minerio.navigation.util.ScreenIdNotFoundException
import com.minerio.navigation.util.ScreenNotFoundException
import com.minerio.navigation.util.TypeNotFoundException
import com.minerio.navigation.util.ValueNotFoundException
import com.minerio.navigation.util.isBundle

/**
 * Accepts four numeric boxings. Double and Float truncate toward zero, so 2.9 gives 2 and -1.5
 * gives -1. A present value of any other type throws just as a missing key does.
 */
internal fun Bundle.numberToIntOrThrow(key: String): Int {
  if (containsKey(key)) {
    return when (val count = get(key)) {
      is Double -> count.toInt()
      is Float -> count.toInt()
      is Long -> count.toInt()
      is Int -> count
      else -> throw ValueNotFoundException(key)
    }
  }
  throw ValueNotFoundException(key)
}

internal fun List<Screen>.screenIds(): ArrayList<String> {
  return ArrayList<String>().apply { this@screenIds.forEach { add(it.screenId) } }
}

internal fun Bundle.screenIdOrThrow(): String {
  return screenIdOrNull() ?: throw ScreenIdNotFoundException()
}

internal fun Bundle.screenIdOrNull(): String? {
  return stringOrNull("screenId", Extras.SCREEN_ID)
}

private fun Bundle.containerIdOrNull(): String? {
  return stringOrNull("containerId", Extras.CONTAINER_ID)
}

internal fun Bundle.containerIdOrThrow(): String {
  return containerIdOrNull() ?: throw ContainerIdNotFoundException()
}

internal fun Bundle.componentNameOrThrow(): String {
  return stringOrNull("componentName") ?: throw ComponentNameNotFoundException()
}

/**
 * A route is optional, so an absent key gives an empty string instead of an exception.
 */
internal fun Bundle.routeOrEmpty(): String {
  return stringOrNull("route") ?: ""
}

internal fun Bundle.typeOrThrow(): String {
  return stringOrNull("type") ?: throw TypeNotFoundException()
}

internal fun Bundle.optionsOrThrow(): Bundle {
  return getBundle("options") ?: throw OptionsNotFoundException()
}

internal fun Bundle.doubleOrThrow(key: String): Double {
  // Double.MIN_VALUE, the smallest positive double, marks an absent or wrongly typed key. A stored
  // value equal to it is therefore also reported as missing.
  return with(getDouble(key, Double.MIN_VALUE)) {
    if (this == Double.MIN_VALUE) {
      throw ValueNotFoundException(key)
    }
    this
  }
}

internal fun Bundle.stringOrThrow(key: String): String {
  return with(getString(key)) {
    // Blank strings such as "  " count as missing, as do absent keys and values that are not
    // strings.
    if (this.isNullOrBlank()) {
      throw ValueNotFoundException(key)
    }
    this
  }
}

internal fun Bundle.passPropsOrEmptyBundle(): Bundle {
  return getBundle("passProps") ?: Bundle()
}

internal fun Bundle.screenList(): List<Screen> {
  return try {
    val array = getParcelableArrayList<Bundle>("screens")
    array?.map(::Screen) ?: emptyList()
  } catch (e: NavigationException) {
    throw e
  } catch (e: Exception) {
    emptyList()
  }
}

internal fun Bundle.screenListOrThrow(): List<Screen> {
  val screenList: List<Screen> = try {
    val array = getParcelableArrayList<Bundle>("screens")
    array?.map(::Screen) ?: emptyList()
  } catch (e: Exception) {
    throw NoScreensException()
  }

  // Both a missing key and an empty list reach this check.
  if (screenList.isEmpty()) throw NoScreensException()
  return screenList
}

internal fun Bundle.tabListOrThrow(): List<Tab> {
  val tabList = try {
    val array = getParcelableArrayList<Bundle>("tabs")
    array?.map(::Tab) ?: emptyList()
  } catch (e: Exception) {
    throw NoTabsException()
  }
  if (tabList.isEmpty()) throw NoTabsException()
  return tabList
}

internal fun Bundle.screenOrThrow(): Screen {
  return try {
    Screen(getSafeBundle("screen"))
  } catch (e: Exception) {
    throw ScreenNotFoundException()
  }
}

internal fun Bundle.extractAnimationOrNull(): Animation? {
  val animation = when {
    isBundle("animation") -> Animation(getSafeBundle("animation"))
    else -> null
  }
  // Only an explicit animated=false with no animation bundle gives Animation.none(). An animation
  // bundle wins over the flag, and animated=true or an absent flag gives null.
  return if (animation == null && containsKey("animated") && !getBoolean("animated")) {
    Animation.none()
  } else animation
}

// The first key present decides the result, even if its value is not a string.
private fun Bundle.stringOrNull(vararg keys: String): String? {
  for (key in keys) {
    if (containsKey(key)) return getString(key)
  }
  return null
}
