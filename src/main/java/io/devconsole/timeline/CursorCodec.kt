/*
 * A cursor is the base64url payload "SORT:sequence", a dot, then the base64url HMAC of that
 * payload. decode recomputes the signature and compares it in constant time before parsing
 * anything, so a cursor made under another key, or one that has been edited, decodes to null. Any
 * decoding or parsing exception is also turned into null by runCatching.
 */
package io.devconsole.timeline

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Issues and checks opaque timeline cursors, signed with HMAC-SHA256 under a copy of [key]. */
public class CursorCodec(key: ByteArray) {
    /**
     * Copying the key keeps later changes to the caller's array from changing signatures.
     */
    private val keySpec = SecretKeySpec(key.copyOf(), "HmacSHA256")

    internal fun encode(lastSequence: Long, sort: TimelineSort): String {
        val payload = "${sort.name}:$lastSequence".toByteArray()
        return "${b64(payload)}.${b64(sign(payload))}"
    }

    /** Null for a malformed, tampered or foreign cursor. */
    internal fun decode(cursor: String): Pair<Long, TimelineSort>? = runCatching {
        val parts = cursor.split('.')
        if (parts.size != 2) return null
        val payload = Base64.getUrlDecoder().decode(parts[0])
        if (!MessageDigest.isEqual(sign(payload), Base64.getUrlDecoder().decode(parts[1]))) return null
        // The payload must split into exactly a sort name and a number. An unknown sort name
        // throws in valueOf, and runCatching maps that to null.
        val (sort, sequence) = String(payload).split(':').takeIf { it.size == 2 } ?: return null
        sequence.toLong() to TimelineSort.valueOf(sort)
    }.getOrNull()

    /**
     * A new Mac is created on each call, so concurrent encode and decode calls share no mutable
     * state.
     */
    private fun sign(payload: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply { init(keySpec) }.doFinal(payload)

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
