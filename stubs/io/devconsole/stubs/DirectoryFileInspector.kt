// Stands in for the host app's file access: named directories of the app's sandbox.
package io.devconsole.stubs

import io.devconsole.server.api.FileEntry
import io.devconsole.server.api.FileInspector
import io.devconsole.server.api.FileListing
import io.devconsole.server.api.FilePreviewData
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** [FileInspector] over named root directories; a path that leaves its root, symlinks included, is refused. */
public class DirectoryFileInspector(
    private val roots: Map<String, Path>,
    private val maxPreviewBytes: Long = 256L * 1024,
) : FileInspector {
    override fun roots(): List<String> = roots.keys.toList()

    override fun list(root: String, path: String): FileListing? {
        val dir = resolve(root, path)?.takeIf { Files.isDirectory(it) } ?: return null
        val entries = Files.list(dir).use { stream ->
            stream.sorted().map { child ->
                val directory = Files.isDirectory(child)
                FileEntry(child.fileName.toString(), directory, if (directory) 0L else runCatching { Files.size(child) }.getOrDefault(0L))
            }.toList()
        }
        return FileListing(root, path, entries)
    }

    override fun preview(root: String, path: String): FilePreviewData {
        val file = resolve(root, path) ?: return FilePreviewData.Unavailable("Path is outside the root")
        return when {
            !Files.exists(file) -> FilePreviewData.Unavailable("File not found")
            !Files.isRegularFile(file) -> FilePreviewData.Unavailable("Not a regular file")
            Files.size(file) > maxPreviewBytes -> FilePreviewData.Unavailable("File is larger than $maxPreviewBytes bytes")
            else -> try {
                val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                FilePreviewData.Text(decoder.decode(ByteBuffer.wrap(Files.readAllBytes(file))).toString())
            } catch (binary: CharacterCodingException) {
                FilePreviewData.Unavailable("Binary file")
            }
        }
    }

    override fun create(root: String, path: String, content: String): Boolean {
        val file = resolve(root, path) ?: return false
        return try {
            file.parent?.let { Files.createDirectories(it) }
            Files.writeString(file, content, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            true
        } catch (exists: FileAlreadyExistsException) {
            false
        }
    }

    override fun replace(root: String, path: String, content: String): Boolean {
        val file = resolve(root, path)?.takeIf { Files.isRegularFile(it) } ?: return false
        Files.writeString(file, content, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        return true
    }

    override fun rename(root: String, path: String, newPath: String): Boolean {
        val source = resolve(root, path)?.takeIf { Files.exists(it, LinkOption.NOFOLLOW_LINKS) } ?: return false
        val target = resolve(root, newPath)?.takeIf { !Files.exists(it, LinkOption.NOFOLLOW_LINKS) } ?: return false
        if (source == roots[root]?.toRealPath()) return false
        target.parent?.let { Files.createDirectories(it) }
        return try {
            Files.move(source, target)
            true
        } catch (exists: FileAlreadyExistsException) {
            false
        }
    }

    override fun delete(root: String, path: String): Boolean {
        val file = resolve(root, path)?.takeIf { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) } ?: return false
        return Files.deleteIfExists(file)
    }

    /** The normalized target, or null when the root is unknown or the path (or the nearest existing part) escapes it. */
    private fun resolve(root: String, path: String): Path? = runCatching {
        val base = roots[root]?.toRealPath() ?: return null
        val target = base.resolve(path.trimStart('/', '\\')).normalize()
        if (!target.startsWith(base)) return null
        var existing: Path? = target
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.parent
        target.takeIf { existing != null && existing.toRealPath().startsWith(base) }
    }.getOrNull()
}
