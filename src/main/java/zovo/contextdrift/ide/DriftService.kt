/*
 * Caches drift analysis per project root and feeds it to editor highlighting. A file is mapped to
 * a root by rootFor. analyze then looks up that root's RootState and reuses its result while a key
 * still matches; the key is built from the generation counter, the settings and any unsaved
 * instruction-file text. On a miss it runs analyzeWorkspace against a RepoContext kept across
 * calls. The three invalidate methods clear state at different depths, bump the generation and
 * restart the daemon. Listeners are pinged through one delayed task, so a burst of changes
 * collapses into a single callback.
 */
package zovo.contextdrift.ide

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import zovo.contextdrift.engine.Diagnostic
import zovo.contextdrift.engine.RepoContext
import zovo.contextdrift.engine.WorkspaceResult
import zovo.contextdrift.engine.analyzeWorkspace
import zovo.contextdrift.engine.classifyInstructionFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DriftService(private val project: Project) {

    /**
     * Per-root cache whose fields are read and written under synchronized on the instance. ctx
     * outlives result, so a results-only reset reuses the existing context.
     */
    private class RootState(
        @Volatile var ctx: RepoContext? = null,
        @Volatile var key: String? = null,
        @Volatile var result: WorkspaceResult? = null,
    )

    private val roots = ConcurrentHashMap<String, RootState>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Incremented on every invalidation and written into each cache key, so a result stored before
     * an invalidation stops matching after it.
     */
    @Volatile private var generation = 0L
    /**
     * Set while a notification is scheduled, so further calls within the 400 ms window add no
     * second task.
     */
    @Volatile private var notifyPending = false

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * Tries three things in order: the project's local content root for the file, then the nearest
     * ancestor holding a .git entry, then the engine's scope directory. It falls back to the
     * file's parent, and files outside the local file system get null.
     */
    fun rootFor(file: VirtualFile): String? {
        if (!file.isInLocalFileSystem) return null
        // The content-root lookup runs in a read action. A disposed project yields null and drops
        // through to the git walk.
        val cr = ApplicationManager.getApplication().runReadAction(Computable<VirtualFile?> {
            if (project.isDisposed) null
            else ProjectFileIndex.getInstance(project).getContentRootForFile(file)
        })
        if (cr != null && cr.isInLocalFileSystem) return cr.path
        // No local content root: walk up to the enclosing git repo.
        var d: java.io.File? = java.io.File(file.path).parentFile
        while (d != null) {
            if (java.io.File(d, ".git").exists()) return d.path
            d = d.parentFile
        }
        val p = file.path
        val scope = zovo.contextdrift.engine.scopeDirOf(p)
        // An empty scope, or one equal to the parent, both resolve to the parent directory.
        return if (scope.isNotEmpty() && scope != java.io.File(p).parent) scope else java.io.File(p).parent
    }

    /**
     * Collects every module's local content roots in insertion order, falling back to the project
     * base path when there are none.
     */
    fun projectRoots(): List<String> {
        val out = linkedSetOf<String>()
        ApplicationManager.getApplication().runReadAction(Runnable {
            if (project.isDisposed) return@Runnable
            for (m in ModuleManager.getInstance(project).modules)
                for (r in ModuleRootManager.getInstance(m).contentRoots)
                    if (r.isInLocalFileSystem) out.add(r.path)
        })
        if (out.isEmpty()) project.basePath?.let { out.add(it) }
        // drop roots nested inside another root
        return out.filter { r -> out.none { o -> o != r && r.startsWith("$o/") } }
    }

    /**
     * Maps absolute path to buffer text for each unsaved document under root whose root-relative
     * path the engine classifies as an instruction file. This lets analysis see edits not yet
     * written to disk.
     */
    private fun unsavedOverrides(root: String): Map<String, String> {
        val out = HashMap<String, String>()
        val fdm = FileDocumentManager.getInstance()
        // VFS paths use '/', while a root from the git walk or the parent fallback is native.
        val r = root.replace(java.io.File.separatorChar, '/')
        for (doc in fdm.getUnsavedDocuments()) {
            val f = fdm.getFile(doc) ?: continue
            if (!f.isInLocalFileSystem) continue
            if (!f.path.startsWith(r + "/")) continue
            val rel = f.path.substring(r.length + 1)
            if (classifyInstructionFile(rel) != null)
                out[java.io.File(f.path).path] = doc.text
        }
        return out
    }

    /**
     * Returns null when the plugin is disabled. The explicit override is applied after the unsaved
     * buffers, so the caller's text wins for that path.
     */
    fun analyze(root: String, override: Pair<String, String>? = null): WorkspaceResult? {
        val settings = DriftSettings.get(project)
        if (!settings.getState().enabled) return null
        val overrides = HashMap(unsavedOverrides(root))
        if (override != null) overrides[java.io.File(override.first).path] = override.second
        // One RootState per root. Locking it serialises analysis of that root while other roots
        // can proceed in parallel.
        val st = roots.computeIfAbsent(root) { RootState() }
        synchronized(st) {
            val opts = settings.toOptions(overrides)
            // Options without the overrides and the clock go into the key so a settings-only
            // change invalidates the cache.
            val optsSans = opts.copy(overrides = emptyMap(), now = 0, salt = 0)
            // Key on override content, not just paths, so a changed buffer is not
            // served a result computed against an older one. The generation is
            // bumped on every invalidation.
            val key = buildString {
                append(generation).append('|').append(optsSans.hashCode())
                for ((p, t) in overrides.toSortedMap())
                    // Each buffer contributes its hash and length, e.g. a 120-char text with hash
                    // 42 at /r/x.md adds "|/r/x.md=42:120". toSortedMap keeps the order stable
                    // across calls.
                    append('|').append(p).append('=').append(t.hashCode()).append(':').append(t.length)
            }
            // A cache hit needs the stored key to equal the one just built. Returning inside
            // synchronized releases the lock.
            st.result?.let { if (st.key == key) return it }
            // The context is created lazily and kept until invalidateTree clears it.
            val c = st.ctx ?: RepoContext.create(root).also { st.ctx = it }
            val r = analyzeWorkspace(root, opts, c)
            st.key = key; st.result = r
            if (r.files.isNotEmpty()) ReviewPrompt.recordUse(project)
            return r
        }
    }

    /**
     * Diagnostics for one file from its live text. Files outside their root, or not classified as
     * instruction files, get an empty list. The relative path is normalised to '/' separators to
     * match Diagnostic.file.
     */
    fun diagnosticsFor(file: VirtualFile, text: String): List<Diagnostic> {
        val root = rootFor(file) ?: return emptyList()
        val abs = java.io.File(file.path).path
        val nroot = java.io.File(root).path
        if (!abs.startsWith(nroot + java.io.File.separator)) return emptyList()
        val rel = abs.substring(nroot.length + 1).replace(java.io.File.separatorChar, '/')
        if (classifyInstructionFile(rel) == null) return emptyList()
        val r = analyze(root, abs to text) ?: return emptyList()
        // The in-memory buffer enters via the analyze() override, not the VFS, so
        // listeners are pinged here as well.
        notifyListenersLater()
        return r.diagnostics.filter { it.file == rel }
    }

    fun absPath(root: String, rel: String) = java.io.File(root, rel).path

    fun findFile(root: String, rel: String): VirtualFile? =
        LocalFileSystem.getInstance().findFileByPath(absPath(root, rel))

    fun invalidateTree() {
        // Full reset: drop ctx so it rebuilds.
        for (st in roots.values) synchronized(st) { st.ctx = null; st.result = null; st.key = null }
        // The generation is bumped after every state is cleared, so keys built from here on differ
        // from any stored before.
        generation++
        restart()
    }

    fun invalidateManifests() {
        // Keep the existing ctx; only drop its manifest caches and the cached result.
        for (st in roots.values) synchronized(st) {
            st.ctx?.invalidateManifests()
            st.result = null; st.key = null
        }
        generation++
        restart()
    }

    fun invalidateResults() {
        // Drop only the per-root result cache, never the RepoContext.
        for (st in roots.values) synchronized(st) { st.result = null; st.key = null }
        generation++
        restart()
    }

    /**
     * Restarts the daemon later on the UI thread, tied to project disposal and skipped if the
     * project is already disposed, so editor highlighting is recomputed. It then schedules the
     * listener ping.
     */
    private fun restart() {
        ApplicationManager.getApplication().invokeLater({
            if (!project.isDisposed) DaemonCodeAnalyzer.getInstance(project).restart()
        }, project.disposed)
        notifyListenersLater()
    }

    /**
     * Schedules nothing when no one listens. Otherwise a single run after 400 ms calls every
     * listener on the scheduled executor's thread.
     */
    private fun notifyListenersLater() {
        if (listeners.isEmpty() || notifyPending) return
        notifyPending = true
        AppExecutorUtil.getAppScheduledExecutorService().schedule(Runnable {
            notifyPending = false
            for (l in listeners) l()
        }, 400, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    companion object {
        fun get(project: Project): DriftService = project.getService(DriftService::class.java)
    }
}
