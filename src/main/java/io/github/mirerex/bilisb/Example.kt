/*
 * Example of what the module around this library does with it: fetch a video's skip segments
 * from a primary and a backup SponsorBlock server, close the client, and read host targets.
 *
 * Arguments: <primary address> <backup address> <bvid> <cid>
 */
package io.github.mirerex.bilisb

import io.github.mirerex.bilisb.host.HostTargets
import io.github.mirerex.bilisb.host.ResolvedTargets
import io.github.mirerex.bilisb.model.SponsorBlockConfig
import io.github.mirerex.bilisb.model.SponsorBlockQuery
import io.github.mirerex.bilisb.net.SponsorBlockApi
import io.github.mirerex.bilisb.net.SponsorBlockClient

fun main(args: Array<String>) {
    val (primary, backup, bvid, cid) = args
    val config = SponsorBlockConfig(serverAddress = primary, backupServerAddress = backup)
    val client = SponsorBlockClient(config) { message -> println("  log: $message") }
    val api: SponsorBlockApi = client
    val query = SponsorBlockQuery(bvid, cid.toLong())

    println("endpoint: ${client.endpointForBvid(bvid)}")
    for (ignoreCache in listOf(false, true)) {
        val result = api.fetchSkipSegments(query, ignoreCache)
        println("fetch ignoreCache=$ignoreCache -> status=${result.statusCode} parseFailed=${result.parseFailed} segments=${result.segments.size}")
        result.segments.forEach { s ->
            println("  ${s.segmentArray.joinToString("-")} ms ${s.category}/${s.actionType} uuid=${s.uuid} votes=${s.votes} locked=${s.locked}")
        }
    }

    client.close()
    println("after close -> status=${api.fetchSkipSegments(query, false).statusCode}")

    ResolvedTargets.seekTrackClasses = listOf("resolved.SeekTrack")
    println("seek track classes: effective=${ResolvedTargets.getEffectiveSeekTrackClasses()} default=${HostTargets.SEEK_TRACK_CLASSES}")
    println("mine adapter classes: effective=${ResolvedTargets.getEffectiveMineAdapterClasses()} default=${HostTargets.MINE_ADAPTER_CLASSES}")
}
