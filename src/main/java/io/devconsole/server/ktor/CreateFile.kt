/*
 * Passes a file creation request to the inspector and returns its Boolean result unchanged.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.FileInspector

internal suspend fun createFile(inspector: FileInspector, root: String, path: String, content: String): Boolean = inspector.create(root, path, content)
