/*
 * Mutable per-file facts: verb lists in insertion order, path stats, and limit flags.
 */
package zovo.contextdrift.engine

class FileFacts(val kind: String?) {
  val verbs = LinkedHashMap<String, MutableList<VerbFact>>()
  var dir: String? = null
  var paths: PathStats? = null
  var timedOut = false
  var capped = false
  var longLines = 0
  var spansCapped = false
}
