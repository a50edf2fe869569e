/*
 * The inputs the rules rest on, through analyzeWorkspace: which files count as instruction files
 * and the scope each governs, package.json reading and its error path, suggestions for typos, cd
 * targets that leave the repo, and line breaks and binary text.
 */
package zovo.contextdrift.engine

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Each test writes a small repository into a fresh temporary folder, runs the whole analysis on
 * it, and checks files, skipped or diagnostics.
 */
class InputsTest {
    @TempDir
    lateinit var root: File

    /**
     * Creates the parent folders first, so nested paths such as .cursor/rules/style.mdc can be
     * written directly.
     */
    private fun write(rel: String, text: String) = File(root, rel).apply { parentFile.mkdirs(); writeText(text) }

    private fun run(options: Options = Options()) = analyzeWorkspace(root.path, options)

    @Test
    fun `each agent's files are found, and a config folder's rules govern the folder holding it`() {
        write("package.json", """{"scripts": {"test": "vitest"}}""")
        write("Makefile", "test:\n\ttrue\n")
        val files = listOf(
            "AGENTS.md", "CLAUDE.local.md", "GEMINI.md", ".claude/skills/x/SKILL.md", ".cursorrules",
            ".cursor/rules/style.mdc", ".windsurfrules", ".windsurf/rules/a.md", ".github/copilot-instructions.md",
            ".github/instructions/ts.instructions.md", ".clinerules/rules.md", "web/CLAUDE.md",
        )
        for (f in files) write(f, "# Rules\n\nNothing to check.\n")
        write("README.md", "# Not an instruction file\n")
        // This folder is node_modules, one of IGNORED_DIRS, so the file must not appear in the
        // list checked below.
        write("node_modules/pkg/AGENTS.md", "# Ignored folder\n")
        // The expected list is sorted and leaves out README.md and the file under node_modules.
        assertEquals(files.sorted(), run().files)
        write(".cursor/rules/style.mdc", "# Testing\n\nRun `make test`.\n")
        write("AGENTS.md", "# Testing\n\nRun `npm test`.\n")
        write("web/CLAUDE.md", "# Testing\n\nRun `make test`.\n")
        // The cursor rule governs the root, as AGENTS.md does, and the two disagree on the test
        // command. web/CLAUDE.md governs web and draws no CD005 here.
        assertEquals(listOf(".cursor/rules/style.mdc", "AGENTS.md"), run().diagnostics.filter { it.ruleId == "CD005" }.map { it.file })
    }

    @Test
    fun `a package json that does not parse proves nothing, and a far name gets no suggestion`() {
        // The trailing comma makes the manifest unparseable, and then neither undefined script is
        // reported.
        write("package.json", """{"scripts": {"build": "tsc",}""")
        write("AGENTS.md", "# Build\n\nRun `npm run biuld`, then `npm run deploy-all`.\n")
        assertEquals(emptyList<Diagnostic>(), run().diagnostics)
        // Defines build and lint while feeding the parser nested arrays, an exponent, null, false
        // and string escapes.
        write("package.json", """{"name": "app", "scripts": {"build": "tsc", "lint": "eslint ."}, "private": true, "n": [1, 2.5e3, null, false, "\u0041\n"]}""")
        val byScript = run().diagnostics.filter { it.ruleId == "CD001" }.associateBy { it.data["script"] }
        // biuld is one swap of neighbours away from build. That fits closest's limit, which is 1
        // for a five-letter name: max(1, min(3, 5/3)).
        assertEquals("build", byScript["biuld"]?.fix?.newText)
        // deploy-all is far from both build and lint, so its finding carries no fix.
        assertNull(byScript["deploy-all"]?.fix)
        assertEquals("Script \"deploy-all\" is not defined in package.json. Available: build, lint.", byScript["deploy-all"]?.message)
    }

    @Test
    fun `a cd that climbs above the repo leaves the directory unknown instead of reporting`() {
        write("package.json", """{"scripts": {"test": "vitest"}}""")
        // Seen from docs, ../../elsewhere climbs above the root, so the npm command after it draws
        // no finding. ../missing resolves to missing, which does not exist.
        write("docs/AGENTS.md", "# Run\n\n`cd ../../elsewhere && npm run nothing-here`\n\n`cd ../missing`\n")
        val d = run().diagnostics.single()
        assertEquals("CD002", d.ruleId)
        assertEquals("missing", d.data["resolved"])
    }

    @Test
    fun `CRLF line breaks keep line numbers, and binary text is skipped with its reason`() {
        write("package.json", "{}")
        write("CLAUDE.md", "# A\r\n\r\nSee `docs/gone.md`.\r\n")
        write("GEMINI.md", "# B\u0000binary")
        val r = run()
        assertEquals(listOf("CD002@CLAUDE.md:2"), r.diagnostics.map { "${it.ruleId}@${it.file}:${it.line}" })
        // The NUL character marks GEMINI.md as binary, so it is listed as skipped instead of being
        // checked.
        assertEquals(listOf(SkippedFile("GEMINI.md", "binary file")), r.skipped)
    }
}
