/*
 * Adds the five review counts, including deliveries and takeaways, into one total.
 */
package com.pelleria.app.ui

internal fun sumReviewCounts(
    opening: Int,
    transactions: Int,
    closings: Int,
    deliveries: Int,
    takeaways: Int,
): Int = opening + transactions + closings + deliveries + takeaways
