/*
 * Copies a file into the given output stream, then deletes the file even if the copy fails.
 */
package io.devconsole.server.ktor

import java.io.File
import java.io.OutputStream

internal fun copyBundleToStream(
    bundle: File,
    output: OutputStream,
) {
    try {
        bundle.inputStream().use { input ->
            input.copyTo(output)
        }
    } finally {
        bundle.delete()
    }
}
