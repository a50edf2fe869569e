/*
 * An immutable value holding a line, the text to insert and a block flag.
 */
package zovo.contextdrift.engine

data class DirectiveInsertion(val line: Int, val text: String, val block: Boolean)
