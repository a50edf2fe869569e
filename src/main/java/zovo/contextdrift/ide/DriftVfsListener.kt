/*
 * Watches file-system events after they are applied and reduces each batch to the single strongest
 * invalidation for every open project's drift service. Each event is rated by impactOf and the
 * highest Impact wins. Exactly one invalidate method is then called per project, so a tree
 * rediscovery stands in for the weaker levels.
 */
package zovo.contextdrift.ide

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import zovo.contextdrift.engine.classifyInstructionFile

/**
 * Classified invalidation of the open projects' drift state: content-only changes to
 * instruction files invalidate results, manifest-type changes invalidate manifests, and
 * only structural changes (create/delete/move/rename) force a full tree rediscovery.
 * Only events on the `file` protocol are considered.
 */
class DriftVfsListener : BulkFileListener {
    override fun after(events: List<VFileEvent>) {
        var worst = Impact.NONE
        for (e in events) {
            if (e.fileSystem.protocol != "file") continue
            // A rename arrives as a property change on the name, so it counts as structural, like
            // create, delete or move.
            val contentOnly = e is VFileContentChangeEvent ||
                (e is VFilePropertyChangeEvent && e.propertyName != VirtualFile.PROP_NAME)
            val impact = impactOf(e.path, contentOnly)
            if (impact > worst) worst = impact
            // TREE is the highest level, so later events cannot change the outcome.
            if (worst == Impact.TREE) break
        }
        if (worst == Impact.NONE) return
        for (project in ProjectManager.getInstance().openProjects) {
            if (project.isDisposed) continue
            // Projects whose service was never created hold no cached state, so they are skipped
            // rather than having the service created here.
            val svc = project.getServiceIfCreated(DriftService::class.java) ?: continue
            when (worst) {
                Impact.TREE -> svc.invalidateTree()
                Impact.MANIFESTS -> svc.invalidateManifests()
                Impact.RESULTS -> svc.invalidateResults()
                Impact.NONE -> {}
            }
        }
    }
}

// Basenames of manifest and toolchain files whose content changes invalidate manifest state.
private val MANIFEST_BASENAME = Regex(
    "^(?:package\\.json|[Mm]akefile|GNUmakefile|.*\\.mk|[Jj]ustfile|\\.justfile|" +
        "[Tt]askfile(?:\\.dist)?\\.ya?ml|pyproject\\.toml|requirements.*\\.(?:txt|in)|" +
        "Cargo\\.toml|config\\.toml|go\\.mod|\\.nvmrc|\\.node-version|\\.python-version|" +
        "\\.tool-versions|runtime\\.txt|package-lock\\.json|npm-shrinkwrap\\.json|" +
        "pnpm-lock\\.yaml|pnpm-workspace\\.yaml|yarn\\.lock|bun\\.lockb?|" +
        "\\.gitignore|\\.gitmodules)$",
)

/** Pure: classify one changed path. Only structural events force a full rediscovery. */
internal fun impactOf(path: String, contentOnly: Boolean): Impact {
    // Only the basename is matched, and a path with no slash is used whole.
    val name = path.substring(path.lastIndexOf('/') + 1)
    if (!contentOnly) return Impact.TREE           // create/delete/move/type-change: full rediscovery
    // Manifest names are checked before instruction files, so a name matching both gives
    // MANIFESTS; e.g. a content edit to a/b/Makefile yields MANIFESTS.
    if (MANIFEST_BASENAME.matches(name)) return Impact.MANIFESTS
    if (classifyInstructionFile(path) != null) return Impact.RESULTS
    return Impact.NONE
}
