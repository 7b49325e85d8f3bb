/*
 * Empty open base class that every class here except JsEvent extends, either directly or through
 * another base.
 */
package com.minerio.navigation.event

open class NavigationEvent
