/*
 * An immutable report of one rule finding, with a span, an optional fix and extra data.
 */
package zovo.contextdrift.engine

data class Diagnostic(
    val ruleId: String,
    val severity: Severity,
    val file: String,
    val line: Int,
    val column: Int,
    val endLine: Int,
    val endColumn: Int,
    val message: String,
    val fix: Fix? = null,
    val related: List<Related> = emptyList(),
    val data: Map<String, Any?> = emptyMap(),
) {
    /**
     * Built from the rule id, line and column only, so findings with the same start share a key
     * whatever their file or message, e.g. "r1:3:5".
     */
    val absKey: String get() = "$ruleId:$line:$column"
}
