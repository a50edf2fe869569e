/*
 * Shows a settings form whose controls read and write fields of the project's Context Drift state
 * through Kotlin UI DSL bindings. BoundConfigurable copies state into the controls on reset and
 * writes them back on apply. After writing, apply clears the drift service's cached results.
 */
package zovo.contextdrift.ide

import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel

/**
 * Settings page for Context Drift, bound to [DriftSettings.State].
 * Apply invalidates the cached drift results of the project.
 */
class DriftConfigurable(private val project: Project) : BoundConfigurable("Context Drift") {

    /**
     * Each use calls DriftSettings.get again. The s::field references keep whatever state object
     * this returned while the panel was built, but the bindText lambdas look it up on every reset
     * and apply.
     */
    private val s get() = DriftSettings.get(project).state

    override fun createPanel(): DialogPanel = panel {
        row {
            checkBox("Check agent instruction files")
                .bindSelected(s::enabled)
                .comment("AGENTS.md, CLAUDE.md, GEMINI.md, SKILL.md, Cursor, Copilot, Windsurf and Cline rules")
        }

        // For example, typing "cd005,, CD007 " splits into cd005, empty, CD007 and empty tokens,
        // which become [CD005, CD007] and show again as "CD005, CD007"; an empty field stores an
        // empty list.
        row("Ignore rules:") {
            textField()
                .columns(columns = 30)
                // Rule ids are separated by commas or spaces and stored upper-cased
                .bindText({ s.ignoreRules.joinToString(", ") }, { value ->
                    s.ignoreRules = value.split(',', ' ')
                        .map { token -> token.trim().uppercase() }
                        .filter { token -> token.isNotEmpty() }
                        .toMutableList()
                })
                .comment("Rule ids to skip, for example CD005, CD007")
        }

        group("Staleness (CD006, read-only git log)") {
            row {
                checkBox("Check staleness with git").bindSelected(s::gitStaleness)
            }
            row("Older than (days):") {
                // The range sets the field's validation bounds, so a threshold below 1 day is not
                // accepted.
                intTextField(IntRange(1, 100_000)).bindIntText(s::staleDays)
            }
            row("With at least this many newer commits:") {
                intTextField(IntRange(1, 1_000_000)).bindIntText(s::staleCommits)
            }
        }

        // Each limit has its own unit: AGENTS.md is in KiB, the next three are in characters, and
        // the last is in lines.
        group("Size limits (CD008)") {
            row("AGENTS.md (KiB):") {
                intTextField(IntRange(1, 10_000))
                    .bindIntText(s::agentsMdKiB)
                    .comment("Codex project_doc_max_bytes, 32 KiB by default")
            }
            row("CLAUDE.md (characters):") {
                intTextField(IntRange(1, 10_000_000))
                    .bindIntText(s::claudeMdChars)
                    .comment("Claude Code warns above 40,000")
            }
            row("Copilot instructions (characters):") {
                intTextField(IntRange(1, 10_000_000))
                    .bindIntText(s::copilotChars)
                    .comment("Copilot code review reads the first 4,000")
            }
            row(".windsurfrules (characters):") {
                intTextField(IntRange(1, 10_000_000))
                    .bindIntText(s::windsurfChars)
                    .comment("Windsurf reads 6,000")
            }
            row("Cursor rules and SKILL.md (lines):") {
                intTextField(IntRange(1, 1_000_000))
                    .bindIntText(s::ruleLines)
                    .comment("Recommended maximum: 500")
            }
        }

        // The comment row renders the string as HTML, so the anchors appear as clickable text.
        row {
            comment(
                "Context Drift is free and runs offline. " +
                    "If it saves you time, " +
                    "<a href=\"https://github.com/sponsors/example-maintainer\">sponsor it on GitHub</a> " +
                    "or explore " +
                    "<a href=\"https://store.example/upgrade/?src=jb-35875\">Example All-Access ($99/yr)</a>.",
            )
        }
    }

    override fun apply() {
        // This must run first, because it writes the form values into the state before the cache
        // is cleared, so the next check uses the new settings.
        super.apply()
        DriftService.get(project).invalidateResults()
    }
}
