/*
 * Persists per-project plugin settings to contextDrift.xml and turns them into engine Options. The
 * platform hands the stored State to loadState and reads it back through getState. toOptions
 * builds a fresh Options from the current State on each call, and DriftService hashes that into
 * its cache key.
 */
package zovo.contextdrift.ide

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import zovo.contextdrift.engine.Options
import zovo.contextdrift.engine.SizeLimits

@com.intellij.openapi.components.State(name = "ContextDriftSettings", storages = [Storage("contextDrift.xml")])
class DriftSettings : PersistentStateComponent<DriftSettings.State> {

    /**
     * Serialised by the platform. Values are kept as entered and clamped only in toOptions.
     */
    class State {
        var enabled: Boolean = true
        var ignoreRules: MutableList<String> = mutableListOf()
        var gitStaleness: Boolean = false
        var staleDays: Int = 180
        var staleCommits: Int = 50
        var agentsMdKiB: Int = 32
        var claudeMdChars: Int = 40000
        var copilotChars: Int = 4000
        var windsurfChars: Int = 6000
        var ruleLines: Int = 500
    }

    private var state = State()
    override fun getState(): State = state
    override fun loadState(s: State) { state = s }

    /**
     * Rule ids are trimmed, upper-cased and deduplicated, with blanks dropped. Every numeric limit
     * is raised to at least 1, so staleDays 0 becomes 1 and agentsMdKiB 0 becomes 1024 bytes.
     */
    fun toOptions(overrides: Map<String, String>): Options = Options(
        ignoreRules = state.ignoreRules.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet(),
        overrides = overrides,
        stale = state.gitStaleness,
        state.staleDays.coerceAtLeast(1),
        state.staleCommits.coerceAtLeast(1),
        10000L,
        sizeLimits = SizeLimits(
            state.agentsMdKiB.coerceAtLeast(1) * 1024,
            state.claudeMdChars.coerceAtLeast(1),
            state.copilotChars.coerceAtLeast(1),
            state.windsurfChars.coerceAtLeast(1),
            state.ruleLines.coerceAtLeast(1),
        ),
    )

    /**
     * Adds id as given unless an entry already matches it ignoring case. toOptions upper-cases it
     * later.
     */
    fun ignoreRule(id: String) {
        if (state.ignoreRules.none { it.equals(id, ignoreCase = true) }) state.ignoreRules.add(id)
    }

    companion object {
        fun get(project: Project): DriftSettings = project.getService(DriftSettings::class.java)
    }
}
