/*
 * The outcome of one workspace run: the root, the instruction files checked, the files left out
 * with their reasons, every finding in sorted order, and the time the run took.
 */
package zovo.contextdrift.engine

class WorkspaceResult(
    val root: String,
    val files: List<String>,
    val skipped: List<SkippedFile>,
    val diagnostics: List<Diagnostic>,
    val elapsedMs: Long,
)
