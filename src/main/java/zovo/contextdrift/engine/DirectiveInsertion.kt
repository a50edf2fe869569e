/*
 * Where a suppression comment goes: the line it is inserted before, its text, and whether it was
 * moved up to the opening line of an enclosing code fence.
 */
package zovo.contextdrift.engine

data class DirectiveInsertion(val line: Int, val text: String, val block: Boolean)
