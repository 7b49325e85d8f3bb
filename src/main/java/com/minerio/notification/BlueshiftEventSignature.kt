/*
 * Holds the three signature fields that Gson fills from the JSON keys named by the bs constants.
 */
package com.minerio.notification

import com.google.gson.annotations.SerializedName

data class BlueshiftEventSignature(
    @SerializedName(bsCustomerId)
    val customerId: String,
    @SerializedName(bsVerificationKey)
    val verificationKey: String,
    @SerializedName(bsEventSignature)
    val eventSignature: String
)
