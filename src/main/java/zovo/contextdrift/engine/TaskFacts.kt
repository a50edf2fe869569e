/*
 * Mutable holder of task names and glob patterns; the LinkedHashSet drops duplicate names and
 * keeps insertion order.
 */
package zovo.contextdrift.engine

class TaskFacts(
    val tasks: MutableSet<String> = LinkedHashSet(),
    val patterns: MutableList<CompiledGlob> = ArrayList(),
    var uncertain: Boolean = false,
)
