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
     * Set when the sentence around an inline command places it in another package, checkout or
     * root; its missing-script findings are then dropped.
     */
    var elsewhere: Boolean = false
}
