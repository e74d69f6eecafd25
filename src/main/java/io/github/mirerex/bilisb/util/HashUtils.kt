/*
 * Hashing for SponsorBlock's privacy-preserving lookup by hash prefix.
 */
package io.github.mirerex.bilisb.util

import java.security.MessageDigest

object HashUtils {
    /** The first 4 lowercase hex characters of the SHA-256 of [bvid]. */
    fun videoIdHashPrefix(bvid: String): String =
        MessageDigest.getInstance("SHA-256").digest(bvid.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(4)
}
