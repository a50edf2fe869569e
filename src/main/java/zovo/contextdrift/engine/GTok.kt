/*
 * Closed set of pattern tokens: Star, Any, a literal Char, or a possibly negated class of Int
 * ranges.
 */
package zovo.contextdrift.engine

sealed class GTok {
  object Star : GTok()
  object Any : GTok()
  data class Lit(val c: Char) : GTok()
  class Cls(val neg: Boolean, val ranges: List<Pair<Int, Int>>) : GTok()
}
