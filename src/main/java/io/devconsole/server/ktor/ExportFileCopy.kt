/*
 * Copies a successful export's file to the given stream, then deletes it even if copying fails.
 */
package io.devconsole.server.ktor

import io.devconsole.export.ExportResult
import java.io.OutputStream

internal fun copyExportFileToStream(
    result: ExportResult,
    output: OutputStream,
) {
    // Any other result type throws ClassCastException here, so no file is read or deleted.
    val success = result as ExportResult.Success
    val source = success.file
    try {
        source.inputStream().use { it.copyTo(output) }
    } finally {
        source.delete()
    }
}
