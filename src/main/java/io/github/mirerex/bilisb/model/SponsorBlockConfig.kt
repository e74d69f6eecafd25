/*
 * Settings for SponsorBlockClient: the primary and backup server addresses and the categories and
 * action types whose segments are kept. A blank backup address means there is none.
 */
package io.github.mirerex.bilisb.model

data class SponsorBlockConfig(
    val serverAddress: String = "https://sponsor.ajay.app",
    val backupServerAddress: String = "",
    val enabledCategories: Set<String> = setOf(
        "sponsor", "selfpromo", "interaction", "intro", "outro", "preview", "music_offtopic", "filler", "exclusive_access",
    ),
    val enabledActionTypes: Set<String> = setOf("skip", "full"),
)
