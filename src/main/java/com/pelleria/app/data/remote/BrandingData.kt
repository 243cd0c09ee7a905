/*
 * Holds app branding read from JSON, and each missing key defaults to an empty string.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrandingData(
    @SerialName("app_logo_url") val appLogoUrl: String = "",
    @SerialName("app_title") val appTitle: String = "",
)
