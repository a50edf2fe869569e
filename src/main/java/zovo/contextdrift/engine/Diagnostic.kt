/*
 * An immutable report of one rule finding, with a span, an optional fix and extra data, and
 * mkDiag, which makes a finding that starts and ends on one line.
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

fun mkDiag(
    rule: String, severity: Severity, rel: String, line: Int, col: Int, endCol: Int, msg: String,
    fix: Fix? = null, related: List<Related> = emptyList(), data: Map<String, Any?> = emptyMap(),
): Diagnostic = Diagnostic(rule, severity, rel, line, col, line, endCol, msg, fix, related, data)
