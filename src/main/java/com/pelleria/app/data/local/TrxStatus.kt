/*
 * String constants for the three status values, stored as plain text.
 */
package com.pelleria.app.data.local

object TrxStatus {
    const val PENDING = "PENDING"
    const val SYNCED = "SYNCED"
    const val REVIEW = "REVIEW"
}
