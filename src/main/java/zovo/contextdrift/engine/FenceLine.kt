/*
 * One line inside a fence, linked to its owning FenceBlock.
 */
package zovo.contextdrift.engine

class FenceLine(
    val text: String,
    val line: Int,
    val lang: String,
    val heading: String,
    val afterCreate: Boolean,
    val block: FenceBlock,
)
