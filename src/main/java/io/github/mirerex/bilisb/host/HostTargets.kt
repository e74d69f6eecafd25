/*
 * Built-in default host class and method names that ResolvedTargets falls back to. The host app's
 * real names are not known here: these are placeholders in the style of ResolvedTargets' literals,
 * to be replaced by the names the host build uses.
 */
package io.github.mirerex.bilisb.host

object HostTargets {
    val SEEK_TRACK_CLASSES: List<String> = listOf("Sk.a", "Sk.b")
    val MINE_ADAPTER_CLASSES: List<String> = listOf("Mn.a")
    val AUTHOR_VIDEO_CARD_HOLDER_CLASSES: List<String> = listOf("Av.a", "Av.b")
    val DYNAMIC_VIDEO_CARD_HOLDER_CLASSES: List<String> = listOf("Dy.a")
    val STORY_SEEK_BAR_CONTROLLER_METHODS: List<String> = listOf("b", "d")
    val STORY_PROGRESS_OBSERVER_CLASSES: List<String> = listOf("St.a")
}
