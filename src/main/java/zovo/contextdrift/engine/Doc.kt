/*
 * Pairs a document's lines with mutable results that start empty or unset and are filled in later:
 * spans, fence data, prose, frontmatter and disable state.
 */
package zovo.contextdrift.engine

import java.util.ArrayList

class Doc(val lines: List<String>) {
    val inline: ArrayList<Span> = ArrayList()
    val fence: ArrayList<FenceLine> = ArrayList()
    val fences: ArrayList<FenceBlock> = ArrayList()
    val links: ArrayList<Span> = ArrayList()
    val prose: ArrayList<ProseLine> = ArrayList()
    /**
     * Stays null until a range is assigned.
     */
    var frontmatter: IntRange? = null
    var longLines: Int = 0
    var spansCapped: Boolean = false
    val disabled: Disabled = Disabled()
    /** pending disable-next-line ids, keyed by line */
    val pendingNext: ArrayList<Pair<Int, Set<String>?>> = ArrayList()
}
