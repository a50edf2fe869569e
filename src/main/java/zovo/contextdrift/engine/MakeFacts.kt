/*
 * Target names read from a Makefile and its includes; uncertain is set when targets may exist
 * that a static read cannot list.
 */
package zovo.contextdrift.engine

class MakeFacts(
    val targets: MutableSet<String> = LinkedHashSet(),
    var uncertain: Boolean = false,
)
