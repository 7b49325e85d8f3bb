/*
 * Lists four kinds of lock mechanism, separate from the type strings that AppLockState matches.
 */
package com.minerio.applock

enum class AppLockType {
    Fingerprint, FacialRecognition, Pin, Password
}
