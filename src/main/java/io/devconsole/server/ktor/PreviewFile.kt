package io.devconsole.server.ktor

import io.devconsole.server.api.FileInspector
import io.devconsole.server.api.FilePreviewData
import io.ktor.server.routing.RoutingContext

/**
 * Previews one file under the `root` parameter through [FileInspector.preview]; null when no
 * inspector is configured.
 */
internal fun RoutingContext.previewFile(
    fileInspector: FileInspector?,
    relativePath: String,
): FilePreviewData? =
    fileInspector?.preview(call.parameters["root"].orEmpty(), relativePath)
