/*
 * Deletes the temp file and returns whether File.delete reported success.
 */
package com.pelleria.app.ui

import java.io.File

internal fun deleteTempFile(tmp: File) = tmp.delete()
