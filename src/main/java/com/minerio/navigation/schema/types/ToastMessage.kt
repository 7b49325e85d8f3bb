/*
 * Models a toast message: required message text, optional button text, a display duration and two
 * flags, together with the message id and dedupe key that the caller supplies. It is built from an
 * options Bundle plus those two strings, recreated from a Parcel, or turned back into a Bundle by
 * toBundle. The Parcel and Bundle forms both store the duration as its raw string and restore it
 * through Duration.from.
 */
package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.snackbar.Snackbar
import com.minerio.navigation.ext.boolean
import com.minerio.navigation.ext.string
import com.minerio.navigation.ext.writeBool
import com.minerio.navigation.schema.stringOrThrow
import java.util.Objects

class ToastMessage : Parcelable {
    enum class DismissType(val rawValue: String) {
        Normal("normal"),
        Button("button"),
        Programmatic("programmatic"),
        Deprioritized("deprioritized"),
        Canceled("canceled"),
        AlreadyDismissed("alreadyDismissed");

        companion object {
            /**
             * The match is exact and case-sensitive, so "button" gives Button, while "Button", an
             * unknown string or null gives Normal.
             */
            fun from(rawValue: String?): DismissType = values().firstOrNull { rawValue == it.rawValue } ?: Normal
        }
    }

    /**
     * Short and Long carry 5000 and 10000 as their value, while Indefinite takes Snackbar's
     * LENGTH_INDEFINITE constant rather than a number of its own.
     */
    enum class Duration(val rawValue: String, val value: Int) {
        Short("short", 5000),
        Long("long", 10000),
        Indefinite("indefinite", Snackbar.LENGTH_INDEFINITE);

        companion object {
            /**
             * A null or unrecognised raw value such as "medium" falls back to Short.
             */
            fun from(rawValue: String?): Duration = values().firstOrNull { rawValue == it.rawValue } ?: Short
        }
    }

    /**
     * The id and dedupe key come from the arguments, not from the options. The other fields
     * default to empty button text, Short duration, dismissible true and visibleInModals false.
     */
    constructor(messageId: String, dedupeKey: String, options: Bundle) {
        this.messageId = messageId
        this.dedupeKey = dedupeKey
        this.messageText = options.stringOrThrow(OPTION_MESSAGE_TEXT)
        this.buttonText = options.getString(OPTION_BUTTON_TEXT, "")
        // When the key is absent, the default "short" resolves to Short, and a present but unknown
        // value also ends up as Short through from.
        this.duration = Duration.from(options.getString(OPTION_MESSAGE_DURATION, Duration.Short.rawValue))
        this.dismissible = options.getBoolean(OPTION_DISMISSIBLE, true)
        this.visibleInModals = options.getBoolean(OPTION_VISIBLE_IN_MODALS, false)
    }

    /**
     * The read order (id, text, dedupe key, button, duration, two flags) must mirror
     * writeToParcel, and it differs from the argument order of the Bundle constructor.
     */
    constructor(source: Parcel) {
        this.messageId = source.string()
        this.messageText = source.string()
        this.dedupeKey = source.string()
        this.buttonText = source.string()
        this.duration = Duration.from(source.string())
        this.dismissible = source.boolean()
        this.visibleInModals = source.boolean()
    }

    /**
     * These keys are shared by the Bundle constructor and toBundle, so renaming one changes both
     * directions.
     */
    companion object CREATOR : Parcelable.Creator<ToastMessage> {
        const val OPTION_MESSAGE_ID = "messageId"
        const val OPTION_DEDUPE_KEY = "dedupeKey"
        const val OPTION_MESSAGE_TEXT = "messageText"
        const val OPTION_BUTTON_TEXT = "buttonText"
        const val OPTION_MESSAGE_DURATION = "duration"
        const val OPTION_DISMISSIBLE = "dismissible"
        const val OPTION_VISIBLE_IN_MODALS = "visibleInModals"

        override fun createFromParcel(source: Parcel): ToastMessage = ToastMessage(source)

        override fun newArray(size: Int): Array<ToastMessage?> = arrayOfNulls(size)
    }

    val messageId: String
    val messageText: String
    val dedupeKey: String
    val buttonText: String
    val duration: Duration
    val dismissible: Boolean
    val visibleInModals: Boolean

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(messageId)
        dest.writeString(messageText)
        dest.writeString(dedupeKey)
        dest.writeString(buttonText)
        // The duration is written as its raw string and restored by Duration.from in the Parcel
        // constructor.
        dest.writeString(duration.rawValue)
        dest.writeBool(dismissible)
        dest.writeBool(visibleInModals)
    }

    /**
     * The Bundle also holds messageId and dedupeKey, which the Bundle constructor does not read
     * from options, so a caller rebuilding a message from this Bundle has to pass those two values
     * separately.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(OPTION_MESSAGE_ID, messageId)
            putString(OPTION_MESSAGE_TEXT, messageText)
            putString(OPTION_DEDUPE_KEY, dedupeKey)
            putString(OPTION_BUTTON_TEXT, buttonText)
            putString(OPTION_MESSAGE_DURATION, duration.rawValue)
            putBoolean(OPTION_DISMISSIBLE, dismissible)
            putBoolean(OPTION_VISIBLE_IN_MODALS, visibleInModals)
        }
    }

    /**
     * Compares all seven fields, including duration by enum identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ToastMessage) return false
        return messageId == other.messageId &&
            messageText == other.messageText &&
            dedupeKey == other.dedupeKey &&
            buttonText == other.buttonText &&
            duration == other.duration &&
            dismissible == other.dismissible &&
            visibleInModals == other.visibleInModals
    }

    /**
     * Hashes six of the seven fields and leaves out dismissible, which still keeps equal messages
     * at equal hashes.
     */
    override fun hashCode(): Int = Objects.hash(messageId, messageText, dedupeKey, buttonText, duration, visibleInModals)
}
