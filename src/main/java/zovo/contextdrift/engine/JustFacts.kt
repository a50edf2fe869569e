/*
 * Recipe, alias and module names read from a justfile and its imports; uncertain is set when a
 * static read may have missed some.
 */
package zovo.contextdrift.engine

class JustFacts(
    val recipes: MutableSet<String> = LinkedHashSet(),
    val modules: MutableSet<String> = LinkedHashSet(),
    var uncertain: Boolean = false,
)
