/*
 * Wraps the pushed transactions under one "transactions" JSON key.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PushRequest(val transactions: List<PushTrx>)
