package zovo.contextdrift.engine

/**
 * A place in another file that a finding refers to, with the text shown for it.
 */
data class Related(val file: String, val line: Int, val column: Int, val endColumn: Int, val message: String)
