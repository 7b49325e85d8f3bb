package com.minerio.deeplink

import com.google.gson.annotations.SerializedName
import com.minerio.core.serialization.GsonFactory
import com.minerio.core.serialization.convertObjectToMap

/**
 * The UTM parameters that the app was installed or opened with. Gson writes each under its
 * parameter name, and leaves out those that are absent.
 */
class UtmData(
    @SerializedName(SOURCE) val source: String? = null,
    @SerializedName(MEDIUM) val medium: String? = null,
    @SerializedName(CAMPAIGN) val campaign: String? = null,
    @SerializedName(TERM) val term: String? = null,
    @SerializedName(CONTENT) val content: String? = null,
) {
    fun isEmpty() = listOf(source, medium, campaign, term, content).all { it.isNullOrEmpty() }

    fun toMap(): Map<String, Any> = GsonFactory.newInstance(excludeFieldsWithoutExposeAnnotation = false).convertObjectToMap(this)

    companion object {
        private const val SOURCE = "utm_source"
        private const val MEDIUM = "utm_medium"
        private const val CAMPAIGN = "utm_campaign"
        private const val TERM = "utm_term"
        private const val CONTENT = "utm_content"

        /**
         * The UTM data of the latest attribution or deep link that carried any.
         */
        @Volatile
        var current: UtmData? = null

        fun from(data: Map<String, Any?>) = UtmData(
            data[SOURCE]?.toString(), data[MEDIUM]?.toString(), data[CAMPAIGN]?.toString(),
            data[TERM]?.toString(), data[CONTENT]?.toString(),
        )
    }
}
