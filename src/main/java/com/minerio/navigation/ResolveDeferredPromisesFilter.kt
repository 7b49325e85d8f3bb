/*
 * Predicate that keeps deferred resolves whose container id equals the given string.
 */
package com.minerio.navigation

class ResolveDeferredPromisesFilter(private val containerId: String) : (NavigationModule.DeferredResolve) -> Boolean {
    override fun invoke(it: NavigationModule.DeferredResolve) = it.containerId == containerId
}
