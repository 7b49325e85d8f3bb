/*
 * String keys under which navigation call parameters are stored in option bundles. Several of them
 * match literals used directly in OptionExtractors, so renaming one here does not change what
 * those readers look up.
 */
package com.minerio.navigation.schema

internal object Options {
  const val SCREEN = "screen"
  const val SCREENS = "screens"
  const val SCREEN_IDS = "screenIds"
  const val SCREEN_ID = "screenId"
  const val COUNT = "count"
  const val INDEX = "index"
  const val URL = "url"
  const val ROUTE = "route"
  const val TAB_INDEX = "tabIndex"
  const val COMPONENT_NAME = "componentName"
  const val PASS_PROPS = "passProps"
  const val OPTIONS = "options"
  const val TABS = "tabs"
  const val TAB_ID = "tabId"
  const val TYPE = "type"
  const val ANIMATED = "animated"
  const val CONTAINER_ID = "containerId"

  const val MESSAGE_ID = "messageId"
  const val VISIBLE = "visible"
  const val ERROR = "error"
  const val FLAGS = "flags"
  const val DEDUPE_KEY = "dedupeKey"
}
