/*
 * Passes a content replacement straight to the inspector and returns its success flag.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.FileInspector

internal fun replaceFileContent(fileInspector: FileInspector, root: String, relativePath: String, content: String): Boolean =
    fileInspector.replace(root, relativePath, content)
