package zovo.contextdrift.engine

/**
 * Data class, so two Related values with equal fields compare equal.
 */
data class Related(val file: String, val line: Int, val column: Int, val endColumn: Int, val message: String)
