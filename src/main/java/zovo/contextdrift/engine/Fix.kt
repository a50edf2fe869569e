/*
 * Immutable edit that replaces the text between a start and end position with newText.
 */
package zovo.contextdrift.engine

data class Fix(
    val title: String,
    val line: Int, val column: Int, val endLine: Int, val endColumn: Int,
    val newText: String,
)
