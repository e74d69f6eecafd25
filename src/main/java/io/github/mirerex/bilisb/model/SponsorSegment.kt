/*
 * One skip segment as parsed by SponsorBlockClient, with its range in milliseconds in segmentArray.
 */
package io.github.mirerex.bilisb.model

data class SponsorSegment(
    val category: String,
    val actionType: String,
    val segmentArray: LongArray,
    val uuid: String,
    val videoDuration: Double,
    val locked: Boolean,
    val votes: Long,
    val description: String,
) {
    val startMs: Long get() = segmentArray[0]
}
