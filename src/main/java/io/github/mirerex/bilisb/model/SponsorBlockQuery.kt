/*
 * Carries the bvid and cid pair that identifies one SponsorBlock lookup.
 */
package io.github.mirerex.bilisb.model

data class SponsorBlockQuery(
    val bvid: String,
    val cid: Long
)
