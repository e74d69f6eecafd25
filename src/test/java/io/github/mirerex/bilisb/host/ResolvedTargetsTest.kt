/*
 * Checks how ResolvedTargets merges values set at run time with the HostTargets defaults. Unset
 * targets fall back to the defaults, and an empty list is kept as it is. A single resolved method
 * name goes first, with the remaining default names after it and no duplicate.
 */
package io.github.mirerex.bilisb.host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ResolvedTargetsTest {
    /**
     * ResolvedTargets is a shared object, so every property a test sets is cleared here; without
     * this, later tests would no longer start from the defaults.
     */
    @After
    fun reset() {
        ResolvedTargets.seekTrackClasses = null
        ResolvedTargets.storySeekBarControllerMethodName = null
        ResolvedTargets.relatedAvCardBindMethodName = null
    }

    @Test
    fun effectiveTargetsUseResolvedValuesElseDefaults() {
        assertEquals(HostTargets.SEEK_TRACK_CLASSES, ResolvedTargets.getEffectiveSeekTrackClasses())
        assertEquals(HostTargets.STORY_SEEK_BAR_CONTROLLER_METHODS, ResolvedTargets.getEffectiveStorySeekBarControllerMethodNames())

        ResolvedTargets.seekTrackClasses = emptyList()
        ResolvedTargets.storySeekBarControllerMethodName = HostTargets.STORY_SEEK_BAR_CONTROLLER_METHODS.last()
        ResolvedTargets.relatedAvCardBindMethodName = "x"

        assertEquals(emptyList<String>(), ResolvedTargets.getEffectiveSeekTrackClasses())
        assertEquals(
            listOf(HostTargets.STORY_SEEK_BAR_CONTROLLER_METHODS.last()) + HostTargets.STORY_SEEK_BAR_CONTROLLER_METHODS.dropLast(1),
            ResolvedTargets.getEffectiveStorySeekBarControllerMethodNames(),
        )
        assertEquals(listOf("x", "c"), ResolvedTargets.getEffectiveRelatedAvCardBindMethodNames())
    }
}
