/*
 * Holds a text line with its masked copy, heading and preceding text.
 */
package zovo.contextdrift.engine

class ProseLine(
    val text: String,
    val masked: String,
    val line: Int,
    val heading: String,
    val prevText: String,
)
