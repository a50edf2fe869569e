/*
 * Turns per-root diagnostic results into a Swing tree model and a one-line severity summary, and
 * holds link constants, one of which the upgrade action opens. Both functions read only their
 * arguments, so any snapshot of results can be rendered.
 */
package zovo.contextdrift.ide

import javax.swing.tree.DefaultMutableTreeNode
import zovo.contextdrift.engine.Diagnostic
import zovo.contextdrift.engine.Severity

const val VSCODE_URL =
    "https://marketplace.visualstudio.com/items?itemName=publisher.context-drift"

const val UPGRADE_URL = "https://jetbrains.vendor.example/upgrade/?src=jb-35875"

const val SPONSORS_URL = "https://github.com/sponsors/example-maintainer"

/** Pure: in-memory results -> tree model. */
fun buildTreeModel(results: List<Pair<String, List<Diagnostic>>>): DefaultMutableTreeNode {
    val top = DefaultMutableTreeNode("Context Drift")
    for ((root, diags) in results) {
        // Files within a root are sorted by relative path while findings keep their input order,
        // and a root with no diagnostics adds nothing; e.g. findings in files b, a, b give the
        // nodes a (1) then b (2).
        for ((rel, ds) in diags.groupBy { it.file }.toSortedMap()) {
            val fn = DefaultMutableTreeNode(FileNode(root, rel, ds.size))
            for (d in ds) fn.add(DefaultMutableTreeNode(FindingNode(root, d)))
            top.add(fn)
        }
    }
    return top
}

/** Pure: summary line for a result set + file count. */
fun summaryText(results: List<Pair<String, List<Diagnostic>>>, files: Int): String {
    val all = results.flatMap { it.second }
    val e = all.count { it.severity == Severity.ERROR }
    val w = all.count { it.severity == Severity.WARNING }
    val i = all.count { it.severity == Severity.INFO }
    return "$files instruction file(s) checked: $e error(s), $w warning(s), $i note(s)"
}
