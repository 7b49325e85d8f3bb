/*
 * Signals a navigation call that arrived without a component name.
 */
package com.minerio.navigation.util

class ComponentNameNotFoundException : NavigationException("no componentName specified")
