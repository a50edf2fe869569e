/*
 * Describes a fence block; end, hasPrompt and creates can change after construction.
 */
package zovo.contextdrift.engine

class FenceBlock(
    val ch: Char,
    val len: Int,
    val lang: String,
    val start: Int,
    var end: Int,
    var hasPrompt: Boolean = false,
    var creates: Boolean = false,
)
