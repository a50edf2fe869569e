/*
 * One short run of each rule CD001 to CD008 through analyzeWorkspace on a folder the test makes,
 * each with the input that calls for the finding and the input that must stay silent.
 */
package zovo.contextdrift.engine

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RulesTest {
    @TempDir
    lateinit var root: File

    private fun write(rel: String, text: String) = File(root, rel).apply { parentFile.mkdirs(); writeText(text) }

    private fun run(options: Options = Options()) = analyzeWorkspace(root.path, options)

    /**
     * Renders each finding as rule@file:line, with zero-based lines, so whole runs can be compared
     * as short lists.
     */
    private fun ids(options: Options = Options()) = run(options).diagnostics.map { "${it.ruleId}@${it.file}:${it.line}" }

    @Test
    fun `CD001 reports a missing script with a suggestion and passes a defined one`() {
        write("package.json", """{"scripts": {"build": "tsc", "test": "vitest"}}""")
        // Only biuld is undefined. It sits on the third line, index 2, and the fix suggests build.
        write("AGENTS.md", "# Dev\n\nRun `npm run biuld` first.\n\nThen `npm run test`.\n")
        val d = run().diagnostics.single { it.ruleId == "CD001" }
        assertEquals(2, d.line)
        assertEquals(Severity.ERROR, d.severity)
        assertEquals("build", d.fix?.newText)
    }

    @Test
    fun `CD002 reports a missing path and keeps quiet about one that exists`() {
        write("src/index.ts", "")
        write("CLAUDE.md", "# Layout\n\nThe entry is `src/index.ts`.\n\nHelpers live in `src/helpers/strings.ts`.\n")
        assertEquals(listOf("CD002@CLAUDE.md:4"), ids())
    }

    @Test
    fun `CD003 reports a package manager the lockfile contradicts`() {
        write("package.json", """{"name": "app"}""")
        write("pnpm-lock.yaml", "lockfileVersion: 9\n")
        write("AGENTS.md", "# Setup\n\nWe use npm for everything.\n\nInstall with `pnpm install`.\n")
        val d = run().diagnostics.single { it.ruleId == "CD003" }
        assertEquals(2, d.line)
        assertTrue(d.message.contains("pnpm-lock.yaml"))
    }

    @Test
    fun `CD004 reports a version claim that the pin contradicts`() {
        write(".nvmrc", "20.11.1\n")
        write("AGENTS.md", "# Setup\n\nThis project requires Node 18.\n\nIt also runs on Node 20.\n")
        val d = run().diagnostics.single { it.ruleId == "CD004" }
        assertEquals(2, d.line)
        assertEquals("20", d.fix?.newText)
    }

    @Test
    fun `CD005 reports two files of one scope that test in different ways`() {
        write("Makefile", "test:\n\tgo test ./...\n")
        write("package.json", """{"scripts": {"test": "vitest"}}""")
        write("AGENTS.md", "# Testing\n\nRun `make test` before pushing.\n")
        write("CLAUDE.md", "# Testing\n\nRun `npm test` before pushing.\n")
        write("docs/CLAUDE.md", "# Docs\n\nRun `npm test` in the docs.\n")
        // AGENTS.md and CLAUDE.md share the root scope and name different test commands.
        // docs/CLAUDE.md governs docs only and is not reported.
        assertEquals(listOf("CD005@AGENTS.md:2", "CD005@CLAUDE.md:2"), ids().filter { it.startsWith("CD005") })
    }

    @Test
    fun `CD006 reports a stale file only when the option asks for it`() {
        // Runs git in the temporary repository with a fixed identity, so commits work without
        // global config. It can backdate both author and committer dates, and a nonzero exit fails
        // the test.
        fun git(vararg args: String, date: String? = null) {
            val pb = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t", *args)).directory(root)
            if (date != null) { pb.environment()["GIT_AUTHOR_DATE"] = date; pb.environment()["GIT_COMMITTER_DATE"] = date }
            assertEquals(0, pb.redirectErrorStream(true).start().waitFor())
        }
        git("init", "-q")
        write("AGENTS.md", "# Notes\n\nKeep it short.\n")
        // The instruction file's last commit is backdated well past staleDays. One later commit
        // follows it, which meets staleCommits = 1.
        git("add", "."); git("commit", "-qm", "old", date = "2020-01-01T00:00:00Z")
        write("main.go", "package main\n")
        git("add", "."); git("commit", "-qm", "new")
        val opts = Options(stale = true, staleDays = 30, staleCommits = 1)
        assertEquals(listOf("CD006@AGENTS.md:0"), ids(opts))
        // With stale turned off, the same repository yields no finding.
        assertEquals(emptyList<String>(), ids(opts.copy(stale = false)))
    }

    @Test
    fun `CD007 reports a repeated instruction in one file`() {
        write("GEMINI.md", "# Rules\n\n- Always run the tests before you commit.\n- Keep functions small.\n- Always run the tests before you commit.\n")
        val d = run().diagnostics.single()
        assertEquals("CD007@GEMINI.md:4", "${d.ruleId}@${d.file}:${d.line}")
        assertEquals(Fix("Remove this duplicate line", 4, 0, 5, 0, ""), d.fix)
    }

    @Test
    fun `CD008 reports a file over its agent's size limit`() {
        write("AGENTS.md", "# Big\n\n" + "Plain words here.\n".repeat(20))
        val small = Options(sizeLimits = SizeLimits(agentsMdBytes = 128))
        assertEquals(listOf("CD008@AGENTS.md:8"), ids(small))
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun `disable directives silence a next line, one line, or the whole file`() {
        write("package.json", "{}")
        write("CLAUDE.md", "# Paths\n\n<!-- context-drift-disable-next-line CD002 -->\nSee `docs/gone.md`.\n\nSee `docs/gone2.md`. <!-- context-drift-disable-line -->\n\nSee `docs/gone3.md`.\n")
        // The file-wide directive on the first line silences CD002 in all of AGENTS.md.
        write("AGENTS.md", "<!-- context-drift-disable CD002 -->\n# Paths\n\nSee `docs/gone.md`.\n")
        assertEquals(listOf("CD002@CLAUDE.md:7"), ids())
    }

    @Test
    fun `ignored rules and override text are honoured`() {
        write("AGENTS.md", "# Paths\n\nSee `docs/gone.md`.\n")
        // Rule ids in ignoreRules match regardless of case.
        assertEquals(emptyList<String>(), ids(Options(ignoreRules = setOf("cd002"))))
        val abs = File(root, "AGENTS.md").path
        // Override text keyed by absolute path takes the place of the contents on disk, so the
        // missing path on disk is never seen.
        assertEquals(emptyList<String>(), ids(Options(overrides = mapOf(abs to "# Paths\n\nNothing here.\n"))))
    }
}
