/*
 * Declares hooks that take SetRoot or Present options with a promise and return a Boolean.
 */
package com.minerio.navigation

import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.calls.SetRoot

interface IInterceptor {
    fun setRoot(options: SetRoot, promise: IPromise): Boolean
    fun present(options: Present, promise: IPromise): Boolean
}
