/*
 * The plugin's IDE side on the stand-in in stubs/, joined by its own plugin.xml: the annotator's
 * highlights and each quick fix, the tool window after Check Project, and the rules that settings
 * and file events pass through.
 */
package zovo.contextdrift.ide

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import example.ExampleAnnotation
import example.ExampleAnnotationHolder
import example.ExampleApplication
import example.ExampleEditor
import example.ExamplePsiFile
import example.ExampleProject
import example.PluginDescriptor
import example.openProject
import example.perform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.io.File
import javax.swing.JLabel
import javax.swing.SwingUtilities

/**
 * Each test opens a project over a fresh temporary folder holding a manifest, a Node pin and two
 * instruction files, then drives the plugin through the IDE's own entry points.
 */
class IdeTest {
    @TempDir
    lateinit var root: File
    private lateinit var app: ExampleApplication
    private lateinit var project: ExampleProject

    /**
     * Exercises several rules in one file: a misspelled script, a missing path, a version that
     * disagrees with .nvmrc, a repeated line, and npm test against the make test in AGENTS.md.
     * trimIndent leaves no final line break.
     */
    private val claude = """
        # Demo

        ## Commands
        - Build: `npm run biuld`
        - Test: `npm test`
        - Entry: `src/main.ts`

        Requires Node 18.
        - Always run the tests before you commit.
        - Always run the tests before you commit.
    """.trimIndent()

    @BeforeEach
    fun open() {
        File(root, "package.json").writeText("""{"scripts": {"build": "tsc", "test": "vitest"}}""")
        File(root, ".nvmrc").writeText("20\n")
        File(root, "CLAUDE.md").writeText(claude)
        File(root, "AGENTS.md").writeText("# Agents\n\nTest with `make test`.\n")
        // Loads the plugin descriptor from the test class path, so the annotator, the action, the
        // tool window and the services it registers are in effect.
        app = ExampleApplication(PluginDescriptor.load(javaClass.classLoader))
        ApplicationManager.setApplication(app)
        project = openProject(app, root)
    }

    private fun editor(rel: String): ExampleEditor {
        val vf = LocalFileSystem.getInstance().findFileByPath(File(root, rel).path)!!
        return FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, vf), false) as ExampleEditor
    }

    /** One annotator pass as the daemon runs it; apply on the event thread. */
    private fun annotate(ed: ExampleEditor): List<ExampleAnnotation> {
        val holder = ExampleAnnotationHolder()
        val psi = ExamplePsiFile(project, ed.file)
        // Exactly one annotator must be registered for Markdown.
        val annotators = app.annotators.filter { it.first == "Markdown" }.map { it.second }
        assertEquals(1, annotators.size)
        val a = annotators[0]
        var info: Any? = null
        // collectInformation reads the editor on the event thread, while doAnnotate runs here, off
        // that thread.
        SwingUtilities.invokeAndWait { info = a.collectInformation(psi, ed, false) }
        val result = a.doAnnotate(info)
        SwingUtilities.invokeAndWait { a.apply(psi, result, holder) }
        return holder.annotations
    }

    private fun ExampleEditor.text() = document.text

    /**
     * Picks a rule's single highlight, whose message begins with the rule id and a colon, as apply
     * writes it.
     */
    private fun List<ExampleAnnotation>.rule(id: String) = single { it.message.startsWith("$id:") }

    private fun ExampleEditor.run(a: ExampleAnnotation, fixText: String) {
        // Finds the quick fix by its shown title and invokes it as the intention would be invoked.
        val fix = a.fixes.single { it.text == fixText }
        fix.invoke(project, this, ExamplePsiFile(project, file))
    }

    @Test
    fun `findings are highlighted at their range with their severity, from unsaved text too`() {
        val ed = editor("CLAUDE.md")
        val anns = annotate(ed)
        val cd001 = anns.rule("CD001")
        assertEquals(HighlightSeverity.ERROR, cd001.severity)
        // The CD001 range covers only the misspelled script name.
        assertEquals("biuld", ed.text().substring(cd001.range.startOffset, cd001.range.endOffset))
        assertEquals(HighlightSeverity.WARNING, anns.rule("CD002").severity)
        // INFO findings appear as weak warnings.
        assertEquals(HighlightSeverity.WEAK_WARNING, anns.rule("CD005").severity)
        // The fixes come in the order apply adds them: the finding's own fix, then suppress, then
        // ignore.
        assertEquals(listOf("Replace with \"build\"", "Suppress CD001 for this line", "Ignore CD001 (command-drift) in this project"),
            cd001.fixes.map { it.text })
        // The inserted line exists only in the document. The next pass still sees it, because
        // collectInformation takes the editor's text.
        SwingUtilities.invokeAndWait { ed.document.insertString(0, "See `docs/gone.md`.\n") }
        assertEquals(2, annotate(ed).count { it.message.startsWith("CD002:") })
        // Highlights stay per file: AGENTS.md shows no CD002, although CLAUDE.md now has two.
        assertEquals(0, annotate(editor("AGENTS.md")).count { it.message.startsWith("CD002:") })
    }

    @Test
    fun `a finding's own fix edits the text and the highlight goes`() {
        val ed = editor("CLAUDE.md")
        ed.run(annotate(ed).rule("CD001"), "Replace with \"build\"")
        assertTrue(ed.text().contains("`npm run build`"))
        // Once the script name is replaced, the next pass no longer reports CD001.
        assertTrue(annotate(ed).none { it.message.startsWith("CD001:") })
        // The duplicate sits on the last line, with no line break after it: its removal ends at the end of the text.
        ed.run(annotate(ed).rule("CD007"), "Remove this duplicate line")
        assertTrue(ed.text().endsWith("Always run the tests before you commit.\n"))
        // Only one copy of the repeated line remains.
        assertEquals(1, Regex("Always run").findAll(ed.text()).count())
    }

    @Test
    fun `suppress inserts the disable comment above the line`() {
        val ed = editor("CLAUDE.md")
        ed.run(annotate(ed).rule("CD004"), "Suppress CD004 for this line")
        // The directive goes on its own line right above Requires Node 18, and the next pass
        // honours it.
        assertTrue(ed.text().contains("\n<!-- context-drift-disable-next-line CD004 -->\nRequires Node 18."))
        assertTrue(annotate(ed).none { it.message.startsWith("CD004:") })
    }

    @Test
    fun `ignoring a rule stores it in the settings and drops its findings`() {
        val ed = editor("CLAUDE.md")
        ed.run(annotate(ed).rule("CD002"), "Ignore CD002 (path-drift) in this project")
        // The rule id is stored in the project settings as the finding gave it.
        assertEquals(listOf("CD002"), DriftSettings.get(project).state.ignoreRules)
        assertTrue(annotate(ed).none { it.message.startsWith("CD002:") })
        // Ignoring a rule changes only the settings; the file text stays untouched.
        assertEquals(claude, ed.text())
    }

    @Test
    fun `Check Project shows the tool window listing the findings`() {
        val action = ActionManager.getInstance().getAction("zovo.contextdrift.CheckProject")!!
        // Performs the action on the event thread, as if it were chosen from the main menu.
        SwingUtilities.invokeAndWait { perform(action, project, "MainMenu", null) }
        val tw = ToolWindowManager.getInstance(project).getToolWindow("Context Drift")!!
        val panel = tw.contentManager.contents.single().component
        // The panel fills in asynchronously, so its labels are polled until a status line appears.
        val status = waitFor { labels(panel).firstOrNull { it.text.contains("checked") }?.text }
        // The counts cover both instruction files together.
        assertEquals("2 instruction file(s) checked: 1 error(s), 4 warning(s), 2 note(s)", status)
    }

    @Test
    fun `a saved edit reaches the results through the file listener`() {
        val svc = DriftService.get(project)
        // On disk, CLAUDE.md refers to exactly one missing path.
        assertEquals(1, svc.analyze(root.path)!!.diagnostics.count { it.ruleId == "CD002" })
        val ed = editor("CLAUDE.md")
        SwingUtilities.invokeAndWait { ed.document.replaceString(0, ed.text().length, "# Demo\n\nSee `docs/a.md` and `docs/b.md`.\n") }
        // Before any save, analyze already sees the unsaved document and finds two missing paths.
        assertEquals(2, svc.analyze(root.path)!!.diagnostics.count { it.ruleId == "CD002" })
        SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
        assertEquals(0, FileDocumentManager.getInstance().unsavedDocuments.size)
        // After the save, the disk matches the document, so the count stays two.
        assertEquals(2, svc.analyze(root.path)!!.diagnostics.count { it.ruleId == "CD002" })
    }

    @Test
    fun `file events are rated by what they can change`() {
        assertEquals(Impact.TREE, impactOf("/r/docs/notes.txt", false))
        assertEquals(Impact.MANIFESTS, impactOf("/r/a/Makefile", true))
        assertEquals(Impact.RESULTS, impactOf("/r/.cursor/rules/style.mdc", true))
        assertEquals(Impact.NONE, impactOf("/r/src/main.ts", true))
    }

    @Test
    fun `settings become options with rule ids cleaned and limits at least one`() {
        val s = DriftSettings()
        // Surrounding whitespace and case in ids are cleaned, and the empty entry is dropped.
        s.state.ignoreRules = mutableListOf(" cd005", "", "CD007")
        s.state.gitStaleness = true
        // Zero values are raised to 1: one day, and 1 KiB for AGENTS.md, which is 1024 bytes.
        s.state.staleDays = 0
        s.state.agentsMdKiB = 0
        val o = s.toOptions(emptyMap())
        assertEquals(setOf("CD005", "CD007"), o.ignoreRules)
        assertTrue(o.stale)
        assertEquals(1, o.staleDays)
        assertEquals(1024, o.sizeLimits.agentsMdBytes)
        // cd007 matches the stored CD007 regardless of case, so nothing is added and the list
        // keeps its three raw entries.
        s.ignoreRule("cd007")
        assertEquals(3, s.state.ignoreRules.size)
        s.state.enabled = false
        // With the plugin disabled, analyze gives null and diagnosticsFor gives no findings.
        DriftSettings.get(project).loadState(s.state)
        assertEquals(null, DriftService.get(project).analyze(root.path))
        assertFalse(DriftService.get(project).diagnosticsFor(editor("CLAUDE.md").file, claude).isNotEmpty())
    }

    private fun labels(c: java.awt.Component): List<JLabel> =
        (if (c is JLabel) listOf(c) else emptyList()) + ((c as? Container)?.components?.flatMap { labels(it) } ?: emptyList())

    /**
     * Polls on the event thread every 50 ms for up to ten seconds and returns null on timeout, so
     * the caller's assertion fails with that null.
     */
    private fun <T> waitFor(get: () -> T?): T? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            var v: T? = null
            SwingUtilities.invokeAndWait { v = get() }
            if (v != null) return v
            Thread.sleep(50)
        }
        return null
    }
}
