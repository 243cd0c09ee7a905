/*
 * Wraps the return records into one body under the returs JSON key.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReturPushRequest(val returs: List<ReturPush>)
