/*
 * Deletes the file at the stored path when invoked, ignoring whether deletion succeeded.
 */
package com.pelleria.app.ui

import java.io.File

internal class DiscardProofFile(
    private val path: String,
) {
    operator fun invoke() {
        File(path).delete()
    }
}
