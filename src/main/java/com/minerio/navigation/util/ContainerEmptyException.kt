/*
 * Thrown when popping or dismissing would act on an empty container.
 */
package com.minerio.navigation.util

class ContainerEmptyException : NavigationException("trying to pop or dismiss to an empty container")
