/*
 * Bundles one file's relative path, diagnostics, facts, text and optional parsed Doc.
 */
package zovo.contextdrift.engine

class FileResult(
    val rel: String,
    val diagnostics: List<Diagnostic>,
    val facts: FileFacts,
    val text: String,
    val doc: Doc?,
)
