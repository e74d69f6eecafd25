/*
 * Holds host class and method names found at runtime, with each nullable field left null until
 * resolved. Every getter returns the resolved value when set, otherwise a default from HostTargets
 * or a literal. The two method-name list getters merge rather than replace: the resolved name
 * comes first, then the defaults, with duplicates dropped.
 */
package io.github.mirerex.bilisb.host

// Host targets resolved at runtime; the getEffective* accessors fall back to built-in defaults when unresolved.
object ResolvedTargets {
    @Volatile var seekTrackClasses: List<String>? = null
    @Volatile var mineAdapterClasses: List<String>? = null
    @Volatile var relatedAvCardBindMethodName: String? = null
    @Volatile var authorVideoCardHolderClasses: List<String>? = null
    @Volatile var dynamicVideoCardHolderClasses: List<String>? = null
    @Volatile var dynamicModuleListAdapterClass: String? = null
    @Volatile var dynamicModuleListField: String? = null
    @Volatile var dynamicModuleListUpdateMethodName: String? = null
    @Volatile var dynamicPostRootMethodName: String? = null
    @Volatile var dynamicPostIdMethodName: String? = null
    @Volatile var storySeekBarControllerMethodName: String? = null
    @Volatile var storyProgressObserverClasses: List<String>? = null

    /**
     * An empty resolved list is not null, so it replaces the defaults instead of falling back.
     */
    fun getEffectiveSeekTrackClasses(): List<String> = seekTrackClasses ?: HostTargets.SEEK_TRACK_CLASSES
    fun getEffectiveMineAdapterClasses(): List<String> = mineAdapterClasses ?: HostTargets.MINE_ADAPTER_CLASSES
    /**
     * With null this yields ["c"], with "c" still ["c"], and with "x" it yields ["x", "c"].
     */
    fun getEffectiveRelatedAvCardBindMethodNames(): List<String> = listOfNotNull(relatedAvCardBindMethodName, "c").distinct()
    fun getEffectiveAuthorVideoCardHolderClasses(): List<String> = authorVideoCardHolderClasses ?: HostTargets.AUTHOR_VIDEO_CARD_HOLDER_CLASSES
    fun getEffectiveDynamicVideoCardHolderClasses(): List<String> = dynamicVideoCardHolderClasses ?: HostTargets.DYNAMIC_VIDEO_CARD_HOLDER_CLASSES
    fun getEffectiveDynamicModuleListAdapterClass(): String = dynamicModuleListAdapterClass ?: "ZR.a"
    fun getEffectiveDynamicModuleListField(): String = dynamicModuleListField ?: "e"
    fun getEffectiveDynamicModuleListUpdateMethodName(): String = dynamicModuleListUpdateMethodName ?: "m0"
    fun getEffectiveDynamicPostRootMethodName(): String = dynamicPostRootMethodName ?: "M"
    fun getEffectiveDynamicPostIdMethodName(): String = dynamicPostIdMethodName ?: "a"
    /**
     * The resolved name is listed ahead of the HostTargets defaults, and distinct removes it from
     * its later position if it is also a default.
     */
    fun getEffectiveStorySeekBarControllerMethodNames(): List<String> = listOfNotNull(storySeekBarControllerMethodName).plus(HostTargets.STORY_SEEK_BAR_CONTROLLER_METHODS).distinct()
    fun getEffectiveStoryProgressObserverClasses(): List<String> = storyProgressObserverClasses ?: HostTargets.STORY_PROGRESS_OBSERVER_CLASSES
}
