/*
 * Holds the two status strings, OPEN and CLOSED, that a kas session row stores.
 */
package com.pelleria.app.data.local

object KasStatus { const val OPEN = "OPEN"; const val CLOSED = "CLOSED" }
