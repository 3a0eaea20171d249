package io.devconsole.server.api

/**
 * Host-supplied, blocking file access relative to named roots. Implementations refuse paths that
 * escape the root; the routes do no path checks.
 */
public interface FileInspector {
    public fun roots(): List<String>

    /** One directory level; null if the directory is missing. */
    public fun list(root: String, path: String): FileListing?

    public fun preview(root: String, path: String): FilePreviewData

    /** False if the file already exists. */
    public fun create(root: String, path: String, content: String): Boolean

    /** False if the file is missing. */
    public fun replace(root: String, path: String, content: String): Boolean

    /** False if the source is missing or the target exists. */
    public fun rename(root: String, path: String, newPath: String): Boolean

    /** False if the file is missing. */
    public fun delete(root: String, path: String): Boolean
}

/** One directory level under [root]. */
public data class FileListing(val root: String, val path: String, val entries: List<FileEntry>)

public data class FileEntry(val name: String, val directory: Boolean, val sizeBytes: Long)

/** Outcome of a file preview. */
public sealed interface FilePreviewData {
    public data class Unavailable(val reason: String) : FilePreviewData

    public data class Text(val content: String) : FilePreviewData
}
