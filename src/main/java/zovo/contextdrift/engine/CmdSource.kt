/*
 * Records a command's text and position, with its surrounding line text.
 */
package zovo.contextdrift.engine

class CmdSource(
    val text: String,
    val line: Int,
    val col: Int,
    val lineText: String,
    val prevText: String,
    val endCol: Int,
    val inline: Boolean,
    val afterCreate: Boolean = false,
) {
    /**
     * The only mutable field; it starts false.
     */
    var elsewhere: Boolean = false
}
