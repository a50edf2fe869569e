/*
 * Wraps one glob path segment's tokens and precomputes its literal text.
 */
package zovo.contextdrift.engine

class CompiledSegment(val toks: List<GTok>) {
    /** True when every token is a literal character → literal segment */
    val literal: Boolean = toks.all { it is GTok.Lit }
    /**
     * Non-null only for literal segments: the Lit characters joined in order, so Lit a then Lit b
     * gives "ab".
     */
    val text: String? = if (literal) toks.joinToString("") { (it as GTok.Lit).c.toString() } else null
}
