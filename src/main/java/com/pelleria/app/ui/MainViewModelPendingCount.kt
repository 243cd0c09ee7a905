/*
 * Adds the five pending counts into one total, with no overflow check.
 */
package com.pelleria.app.ui

internal fun sumPendingCounts(
    opening: Int,
    transactions: Int,
    closings: Int,
    incoming: Int,
    rejected: Int,
): Int = opening + transactions + closings + incoming + rejected
