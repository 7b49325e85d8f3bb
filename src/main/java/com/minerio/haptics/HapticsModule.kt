/*
 * Plays a vibration described by an IVibration when JavaScript asks. On Android O and later it is
 * a one-shot waveform with per-step amplitudes; on earlier versions it is a timing-only pattern.
 */
package com.minerio.haptics

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.minerio.ModuleNames
import com.minerio.core.reactnative.NwBaseReactModule

@ReactModule(name = ModuleNames.NWHaptics)
class HapticsModule(reactContext: ReactApplicationContext) : NwBaseReactModule(reactContext) {
    override fun getName() = ModuleNames.NWHaptics

    /**
     * Plays the selection vibration, the one JavaScript asks for when the user selects an option.
     */
    @ReactMethod
    fun selection() = play(SelectionVibration())

    private fun play(vibration: IVibration) {
        // With no vibrator service the call does nothing and raises no error.
        val vibrator = reactApplicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(VibrationEffect.createWaveform(vibration.timings, vibration.amplitudes, -1))
        } else {
            // This branch uses legacySdkTimings because the older call takes no amplitudes.
            @Suppress("DEPRECATION")
            vibrator.vibrate(vibration.legacySdkTimings, -1)
        }
    }
}
