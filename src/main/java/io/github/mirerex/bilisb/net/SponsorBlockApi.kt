/*
 * What callers need from a SponsorBlock client: the skip segments of one video.
 */
package io.github.mirerex.bilisb.net

import io.github.mirerex.bilisb.model.SponsorBlockQuery

interface SponsorBlockApi {
    fun fetchSkipSegments(query: SponsorBlockQuery, ignoreCache: Boolean): SponsorBlockClient.FetchResult
}
