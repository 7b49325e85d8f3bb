/*
 * Maps a raw display-mode string to an enum value, defaulting to Lock.
 */
package com.minerio.applock

enum class AppLockDisplayMode(val rawValue: String) {

    Lock("lock"),

    Enroll("enroll");

    companion object {
        fun from(raw: String): AppLockDisplayMode {
            // Any unknown string, including an empty one, yields Lock.
            return values().find { it.rawValue == raw } ?: Lock
        }
    }
}
