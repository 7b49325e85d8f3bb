/*
 * Models a transition as a type, a duration and an interpolator. It can be built directly, from an
 * options Bundle whose missing or unknown entries fall back to defaults, or from a Parcel.
 * toBundle writes the same three keys the Bundle constructor reads and stores duration as a
 * double, so whole-number durations survive a Bundle round trip. The Parcel constructor must read
 * in the order writeToParcel writes: the type string, the long duration, then the interpolator
 * string. complement pairs each in-type with its out-type and swaps accelerate with decelerate,
 * giving the reverse transition with the same duration.
 */
package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.ext.string
import java.util.Objects

@Suppress(names = ["MemberVisibilityCanBePrivate", "unused"])
class Animation : Parcelable {
    val type: Type
    val duration: Long
    val interpolator: Interpolator

    constructor(type: Type, duration: Long, interpolator: Interpolator) {
        this.type = type
        this.duration = duration
        this.interpolator = interpolator
    }

    /**
     * Each field comes from its own companion helper; with the default empty Bundle this gives
     * type None, the styled default duration and the styled push interpolator.
     */
    constructor(options: Bundle = Bundle()) {
        type = animationType(options)
        duration = animationDuration(options)
        interpolator = animationInterpolator(options)
    }

    /**
     * Both strings go back through fromValue, so an unrecognised stored value becomes that enum's
     * DEFAULT instead of failing.
     */
    constructor(source: Parcel) {
        type = Type.fromValue(source.string())
        duration = source.readLong()
        interpolator = Interpolator.fromValue(source.string())
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.propValue)
        dest.writeLong(duration)
        dest.writeString(interpolator.propValue)
    }

    fun toBundle() = Bundle().apply {
        putString(OPTION_ANIMATION_TYPE, type.propValue)
        putDouble(OPTION_ANIMATION_DURATION, duration.toDouble())
        putString(OPTION_ANIMATION_INTERPOLATOR, interpolator.propValue)
    }

    /**
     * A zero or negative duration turns off even a visible type; for example SlideUp with duration
     * 0 returns true.
     */
    fun disabled(): Boolean = type == Type.None || type == Type.NoneOut || duration <= 0L

    /**
     * Both enum complements are mutual pairs, so calling complement twice returns an Animation
     * equal to the original.
     */
    fun complement(): Animation = Animation(type.complement(), duration, interpolator.complement())

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return when (other) {
            is Animation -> type == other.type && duration == other.duration && interpolator == other.interpolator
            else -> false
        }
    }

    override fun hashCode() = Objects.hash(type, duration, interpolator)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Animation> {
        /**
         * A getter, so the value is read from the application styles on every access rather than
         * captured once.
         */
        val DEFAULT_ANIMATION_DURATION_MS: Long get() = NavigationApplication.instance.styles.screenAnimationDuration
        const val OPTION_ANIMATION = "animation"
        const val OPTION_ANIMATION_TYPE = "type"
        const val OPTION_ANIMATION_DURATION = "duration"
        const val OPTION_ANIMATION_INTERPOLATOR = "interpolator"

        override fun createFromParcel(source: Parcel) = Animation(source)
        override fun newArray(size: Int) = arrayOfNulls<Animation>(size)

        /**
         * Goes through the Bundle constructor, so the interpolator is resolved from DEFAULT at
         * call time; the 0.0 duration alone already makes disabled() true.
         */
        fun none() = Bundle().apply {
            putString(OPTION_ANIMATION_TYPE, Type.None.propValue)
            putDouble(OPTION_ANIMATION_DURATION, 0.0)
            putString(OPTION_ANIMATION_INTERPOLATOR, Interpolator.DEFAULT.propValue)
        }.let { Animation(it) }

        private fun animationType(options: Bundle): Type {
            return Type.fromValue(options.getString(OPTION_ANIMATION_TYPE, Type.DEFAULT.propValue))
        }

        private fun animationInterpolator(options: Bundle): Interpolator {
            return Interpolator.fromValue(options.getString(OPTION_ANIMATION_INTERPOLATOR, Interpolator.DEFAULT.propValue))
        }

        /**
         * Bundles carry the duration as a double; toLong truncates, so 250.9 becomes 250.
         */
        private fun animationDuration(options: Bundle): Long {
            return options.getDouble(OPTION_ANIMATION_DURATION, DEFAULT_ANIMATION_DURATION_MS.toDouble()).toLong()
        }
    }

    enum class Interpolator(val propValue: String) {
        Linear("linear"),
        Accelerate("accelerate"),
        Decelerate("decelerate"),
        AccelerateDecelerate("accelerateDecelerate"),
        Overshoot("overshoot");

        /**
         * Only Accelerate and Decelerate swap; the other curves are symmetric in time and map to
         * themselves.
         */
        fun complement(): Interpolator {
            return when (this) {
                Linear -> Linear
                Accelerate -> Decelerate
                Decelerate -> Accelerate
                AccelerateDecelerate -> AccelerateDecelerate
                Overshoot -> Overshoot
            }
        }

        /**
         * Each call returns a new platform interpolator instance.
         */
        fun create(): android.view.animation.Interpolator {
            return when (this) {
                Linear -> LinearInterpolator()
                Accelerate -> AccelerateInterpolator()
                Decelerate -> DecelerateInterpolator()
                AccelerateDecelerate -> AccelerateDecelerateInterpolator()
                Overshoot -> OvershootInterpolator()
            }
        }

        companion object {
            /**
             * Read from the application styles on each access, so fallbacks follow the current
             * push interpolator.
             */
            val DEFAULT: Interpolator
                get() = NavigationApplication.instance.styles.pushInterpolator

            fun fromValue(raw: String): Interpolator {
                // The match is exact and case-sensitive; "Linear" or "bounce" finds nothing and
                // falls back to DEFAULT.
                return Interpolator.values().find { raw == it.propValue } ?: DEFAULT
            }
        }
    }

    @Suppress(names = ["MemberVisibilityCanBePrivate"])
    enum class Type(val propValue: String) {
        None("none"),
        NoneOut("noneOut"),

        SlideUp("slideUp"),
        SlideDown("slideDown"),

        SlideInLeft("slideInLeft"),
        SlideOutRight("slideOutRight"),

        SlideInRight("slideInRight"),
        SlideOutLeft("slideOutLeft"),

        FadeIn("fadeIn"),
        FadeOut("fadeOut");

        /**
         * The pairs are mutual, so complement().complement() returns the original type.
         */
        fun complement(): Type {
            return when (this) {
                None -> NoneOut
                NoneOut -> None
                SlideInLeft -> SlideOutRight
                SlideOutRight -> SlideInLeft
                SlideInRight -> SlideOutLeft
                SlideOutLeft -> SlideInRight
                SlideUp -> SlideDown
                SlideDown -> SlideUp
                FadeIn -> FadeOut
                FadeOut -> FadeIn
            }
        }

        companion object {
            val DEFAULT
                get() = None

            /**
             * DEFAULT is None, so an unrecognised type string yields an animation that disabled()
             * reports as off.
             */
            fun fromValue(raw: String) = values().find { raw == it.propValue } ?: DEFAULT
        }
    }
}
