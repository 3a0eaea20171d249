package io.devconsole.server.ktor

import io.ktor.http.Parameters

/** The longest summary, expected or actual text an evidence report may carry. */
internal const val MAX_EVIDENCE_TEXT_LENGTH: Int = 4_096

/** The page cap and default page size of the evidence list. */
internal const val MAX_EVIDENCE_ITEMS_PER_RESPONSE: Int = 200

/** The longest label of a flagged evidence item. */
internal const val MAX_EVIDENCE_LABEL_LENGTH: Int = 512

private val STRICT_LONG = Regex("-?[0-9]+")

/** The parameter as a Long only if it is all `-?[0-9]+` and fits; absent or otherwise null. */
internal fun strictLong(parameters: Parameters, name: String): Long? =
    parameters[name]?.takeIf { STRICT_LONG.matches(it) }?.toLongOrNull()

/** A filename safe inside `filename="…"`: only `[A-Za-z0-9._-]`, at most 128 chars. */
internal fun sanitizeFilenameForHeader(name: String): String =
    name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(128).ifEmpty { "attachment" }
