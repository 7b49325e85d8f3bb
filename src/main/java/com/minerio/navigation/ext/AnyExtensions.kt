package com.minerio.navigation.ext

/**
 * Helper extension function to write block based guard statements and represent them as
 * their own code block
 * @param block Block to execute if the receiver is null, and the receiver will be passed into the
 *  lambda
 * @return the receiver in all cases
 */
inline fun <T> T?.guard(block: (T?) -> Unit): T? {
    // The block runs only when the receiver is null, so it always receives null. The receiver is
    // returned unchanged either way.
    return this.apply { if (this == null) block(this) }
}
