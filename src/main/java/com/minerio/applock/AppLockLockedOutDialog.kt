/*
 * Shows a locked-out alert whose single OK button only closes it. The companion finds the dialog
 * by tag, so show reuses an instance that is already attached and dismiss closes whichever is
 * attached. Both commit while tolerating state loss, so they can run after the activity has saved
 * its state.
 */
package com.minerio.applock

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.minerio.core.R
import com.minerio.dialog.fixButtonTheme

class AppLockLockedOutDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.app_lock_locked_out_title)
            .setMessage(R.string.app_lock_locked_out_message)
            .setPositiveButton(R.string.button_ok) { _, _ -> }
            .create()
            .fixButtonTheme()

    companion object {
        private const val TAG = "AppLockLockedOutDialog"

        /**
         * Shows the dialog if it isn't already shown.
         */
        fun show(activity: AppCompatActivity): AppLockLockedOutDialog =
            activity.supportFragmentManager.findFragmentByTag(TAG) as? AppLockLockedOutDialog
                ?: AppLockLockedOutDialog().also {
                    val fragmentManager = activity.supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    transaction.add(it, TAG)
                    transaction.commitAllowingStateLoss()
                }

        fun dismiss(activity: AppCompatActivity) {
            (activity.supportFragmentManager.findFragmentByTag(TAG) as? AppLockLockedOutDialog)?.dismissAllowingStateLoss()
        }
    }
}
