/*
 * Deletes the stored file when invoked, returning true only if deletion succeeded.
 */
package com.pelleria.app.ui

import java.io.File

internal class DeleteTempFile(
    private val tmp: File,
) {
    operator fun invoke(): Boolean = tmp.delete()
}
