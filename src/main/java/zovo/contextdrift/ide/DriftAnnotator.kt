/*
 * Highlights an open instruction file's findings in its editor. collectInformation takes the
 * editor's current text, unsaved edits included; doAnnotate runs the analysis off the UI thread
 * through DriftService.diagnosticsFor; apply turns each finding into a highlight at its range with
 * its severity, rule id and message. Each highlight offers the finding's own Fix where it has one,
 * a suppression comment for its line, and ignoring its rule in this project.
 */
package zovo.contextdrift.ide

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import zovo.contextdrift.engine.Diagnostic
import zovo.contextdrift.engine.Fix
import zovo.contextdrift.engine.Rules
import zovo.contextdrift.engine.Severity
import zovo.contextdrift.engine.classifyInstructionFile
import zovo.contextdrift.engine.directiveInsertion

class DriftAnnotator : ExternalAnnotator<DriftAnnotator.Input, DriftAnnotator.Output>() {
    class Input(val project: Project, val file: VirtualFile, val text: String)

    /** The findings together with the text they were computed on, so offsets match it. */
    class Output(val text: String, val diagnostics: List<Diagnostic>)

    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): Input? {
        val vf = file.virtualFile ?: return null
        if (classifyInstructionFile(vf.path) == null) return null
        return Input(file.project, vf, editor.document.text)
    }

    override fun doAnnotate(collectedInfo: Input?): Output? {
        val info = collectedInfo ?: return null
        return Output(info.text, DriftService.get(info.project).diagnosticsFor(info.file, info.text))
    }

    override fun apply(file: PsiFile, annotationResult: Output?, holder: AnnotationHolder) {
        val out = annotationResult ?: return
        for (d in out.diagnostics) {
            val start = offsetAt(out.text, d.line, d.column)
            val end = maxOf(start, offsetAt(out.text, d.endLine, d.endColumn))
            val severity = when (d.severity) {
                Severity.ERROR -> HighlightSeverity.ERROR
                Severity.WARNING -> HighlightSeverity.WARNING
                Severity.INFO -> HighlightSeverity.WEAK_WARNING
            }
            var b = holder.newAnnotation(severity, "${d.ruleId}: ${d.message}").range(TextRange(start, end))
            d.fix?.let { b = b.withFix(ApplyFix(it)) }
            b.withFix(SuppressFix(d.ruleId, d.line)).withFix(IgnoreRuleFix(d.ruleId)).create()
        }
    }
}

/**
 * Offset of a zero-based line and column in text whose lines end in '\n'. A column past the line's
 * end stops at that end, and a line past the last one gives the end of the text.
 */
internal fun offsetAt(text: CharSequence, line: Int, column: Int): Int {
    var start = 0
    repeat(line) {
        val nl = text.indexOf('\n', start)
        if (nl < 0) return text.length
        start = nl + 1
    }
    var end = text.indexOf('\n', start)
    if (end < 0) end = text.length
    return minOf(start + maxOf(0, column), end)
}

private abstract class DriftIntention : IntentionAction {
    override fun getFamilyName() = "Context Drift"
    override fun isAvailable(project: Project, editor: Editor, file: PsiFile) = true
    override fun startInWriteAction() = false
}

/** Applies a finding's own fix to the current text. */
private class ApplyFix(private val fix: Fix) : DriftIntention() {
    override fun getText() = fix.title

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        WriteCommandAction.runWriteCommandAction(project) {
            val doc = editor.document
            val t = doc.text
            val s = offsetAt(t, fix.line, fix.column)
            doc.replaceString(s, maxOf(s, offsetAt(t, fix.endLine, fix.endColumn)), fix.newText)
        }
    }
}

/** Inserts the disable comment that directiveInsertion computes at the start of the line it names. */
private class SuppressFix(private val ruleId: String, private val line: Int) : DriftIntention() {
    override fun getText() = "Suppress $ruleId for this line"

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        WriteCommandAction.runWriteCommandAction(project) {
            val doc = editor.document
            val ins = directiveInsertion(doc.text, line, ruleId)
            doc.insertString(offsetAt(doc.text, ins.line, 0), ins.text)
        }
    }
}

/** Adds the rule to the project's ignored rules and drops the cached results. */
private class IgnoreRuleFix(private val ruleId: String) : DriftIntention() {
    override fun getText() = "Ignore " + (Rules.byId(ruleId)?.let { "${it.id} (${it.name})" } ?: ruleId) + " in this project"

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        DriftSettings.get(project).ignoreRule(ruleId)
        DriftService.get(project).invalidateResults()
    }
}
