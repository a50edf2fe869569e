/*
 * Finds repeated instructions and oversized instruction files, and works out where a suppression
 * directive should be inserted. Prose lines are normalized into lowercase strings of at least five
 * words without list markers. duplicateLinesInFile compares them within one document.
 * crossFileDuplicates compares them across related files of the same agent family, shallowest path
 * first. sizeFinding checks one file's characters, bytes or line count against the limit for its
 * kind and points at the line where that limit is crossed, while directiveInsertion works
 * separately on raw text.
 */
package zovo.contextdrift.engine

import java.util.Locale

/**
 * Duplicate instructions inside a file (CD007), duplicate instructions across
 * an agent's own files (CD007), and per-client size limits (CD008).
 */

private val LIST_MARKER = Regex("^\\s*(?:[-*+]|\\d+[.)])\\s+(?:\\[[ xX]\\]\\s+)?")
/**
 * Strips trailing whitespace and sentence punctuation, so "Run the linter before committing." and
 * "run the linter before committing" normalize to the same key.
 */
private val TRAILING_PUNCT = Regex("""[\s.;:,!]+$""")
private val MULTI_WS = Regex("\\s+")
private val SKIP_LINE = Regex("""^\s*(?:#|\||>|<|---|\*\*\*|___|@\S+\s*$)""")

private const val MIN_DUP_WORDS = 5
/**
 * Caps the diagnostics one file can receive, both within a file and per target file across files.
 */
private const val MAX_DUP_PER_FILE = 50

/**
 * Steps run in order: list marker and checkbox first, then trailing punctuation, whitespace
 * collapse, trim and lowercase. For example, "- [x] Always run the tests first." becomes "always
 * run the tests first", five words, so it is kept; a four-word line returns null.
 */
fun normalizeInstruction(line: String): String? {
    if (SKIP_LINE.containsMatchIn(line)) return null
    val s = line
        .replace(LIST_MARKER, "")
        .replace(TRAILING_PUNCT, "")
        .replace(MULTI_WS, " ")
        .trim()
        .lowercase()
    return if (s.isEmpty() || s.wordCount() < MIN_DUP_WORDS) null else s
}

/**
 * Pairs each kept normalized string with its prose line index, in doc.prose order; lines that
 * normalize to null drop out.
 */
fun instructionLines(doc: Doc): List<Pair<String, Int>> {
    val out = mutableListOf<Pair<String, Int>>()
    for (p in doc.prose) {
        val s = normalizeInstruction(p.text) ?: continue
        out.add(s to p.line)
    }
    return out
}

/**
 * The first occurrence of each key becomes the reference. Each later repeat gets a warning whose
 * fix deletes the whole line, from column 0 of that line to column 0 of the next.
 */
fun duplicateLinesInFile(rel: String, doc: Doc): List<Diagnostic> {
    val first = HashMap<String, Int>()
    val out = mutableListOf<Diagnostic>()
    for ((norm, line) in instructionLines(doc)) {
        val prev = first[norm]
        if (prev == null) {
            first[norm] = line
            continue
        }
        if (out.size >= MAX_DUP_PER_FILE) break
        // Assumes prose line indices address doc.lines directly; the message adds one to show a
        // 1-based line.
        val text = doc.lines[line]
        // The range starts after leading whitespace and is at least one column wide, even on a
        // line that is only whitespace.
        val start = text.length - text.trimStart().length
        out.add(mkDiag(
            "CD007", Severity.WARNING, rel, line, start, maxOf(start + 1, text.trimEnd().length),
            "This instruction repeats line ${prev + 1}. The agent reads it twice, and a later edit to one copy will make them disagree.",
            Fix("Remove this duplicate line", line, 0, line + 1, 0, ""),
            data = mapOf("kind" to "dup-line", "first" to prev)
        ))
    }
    return out
}

private val AGENT_NAME = mapOf(
    "claude" to "Claude Code", "agents" to "Codex and other AGENTS.md readers", "gemini" to "Gemini CLI"
)
/**
 * Both local and shared variants map to one family, so duplicates between them are reported.
 */
private fun family(kind: String?): String? = when (kind) {
    "CLAUDE.md", "CLAUDE.local.md" -> "claude"
    "AGENTS.md" -> "agents"
    "GEMINI.md" -> "gemini"
    else -> null
}

fun crossFileDuplicates(results: List<FileResult>): List<Diagnostic> {
    val out = mutableListOf<Diagnostic>()
    // Sorting by slash count, then by path, puts root files before nested ones, so the earlier
    // file in each compared pair is never deeper.
    val withFam = results
        .filter { family(it.facts.kind) != null && it.doc != null }
        .sortedWith(compareBy({ it.rel.count { c -> c == '/' } }, { it.rel }))

    for (bi in withFam.indices) {
        val b = withFam[bi]
        // Counts matches for this target across all earlier files together, so the per-file cap
        // applies to the target, not to each pair.
        var n = 0
        val bLines = instructionLines(b.doc!!)
        for (ai in 0 until bi) {
            val a = withFam[ai]
            if (family(a.facts.kind) != family(b.facts.kind)) continue
            val aDir = posixDirname(a.rel)
            val bDir = posixDirname(b.rel)
            // With a = "docs/AGENTS.md" and b = "docs/api/AGENTS.md", b lies under "docs/" and is
            // related; "docsx/AGENTS.md" is not, because of the slash. A root-level file relates
            // to every file.
            val related = aDir.isEmpty() || bDir == aDir || bDir.startsWith("$aDir/")
            if (!related) continue
            // Two files of the same kind in the same directory are skipped; different kinds in one
            // directory are still compared.
            if (aDir == bDir && a.facts.kind == b.facts.kind) continue

            val aIndex = HashMap<String, Int>()
            // putIfAbsent keeps the first line of a repeated key in the earlier file. The index is
            // rebuilt for every pair.
            for ((norm, line) in instructionLines(a.doc!!)) aIndex.putIfAbsent(norm, line)

            for ((norm, line) in bLines) {
                val al = aIndex[norm] ?: continue
                // Once the cap is reached, this break ends only the inner loop. Every later match
                // for this target also breaks at once because n keeps growing.
                if (n++ >= MAX_DUP_PER_FILE) break
                val text = b.doc!!.lines[line]
                val start = text.length - text.trimStart().length
                out.add(mkDiag(
                    "CD007", Severity.INFO, b.rel, line, start, maxOf(start + 1, text.trimEnd().length),
                    "This instruction is also in ${a.rel} (line ${al + 1}). ${AGENT_NAME[family(b.facts.kind)]} loads both files, so the agent reads it twice.",
                    related = listOf(Related(a.rel, al, 0, a.doc!!.lines[al].length, "${a.rel}:${al + 1}")),
                    data = mapOf("kind" to "dup-cross", "other" to a.rel)
                ))
            }
        }
    }

    val seen = HashSet<String>()
    // Keeps one diagnostic per file and line. Given the sort order, that is the one naming the
    // shallowest matching file.
    return out.filter { seen.add("${it.file}:${it.line}") }
}

fun sizeFinding(rel: String, kind: String?, text: String, doc: Doc, l: SizeLimits): Diagnostic? {
    val lines = doc.lines
    val chars = text.length
    // Kotlin's toByteArray defaults to UTF-8, so multibyte characters count more than once here
    // but once in chars.
    val bytes = text.toByteArray().size

    // The kind chooses the metric (characters, bytes or lines) and the limit. A null or unknown
    // kind falls to the generic character limit. Numbers are formatted with Locale.ROOT, so
    // grouping separators do not depend on the host locale.
    when (kind) {
        ".windsurfrules" -> if (chars > l.windsurfChars) return sizeFindingDiag(lines, rel, Severity.WARNING, lineAtChar(lines, l.windsurfChars),
            ".windsurfrules has ${"%,d".format(Locale.ROOT, chars)} characters. Windsurf reads at most ${"%,d".format(Locale.ROOT, l.windsurfChars)} and ignores the rest, starting on this line.",
            mapOf("kind" to "size", "limit" to l.windsurfChars, "size" to chars))
        "windsurf-rule" -> if (chars > 2 * l.windsurfChars) return sizeFindingDiag(lines, rel, Severity.INFO,
            lineAtChar(lines, 2 * l.windsurfChars),
            "This rule file has ${"%,d".format(Locale.ROOT, chars)} characters, over Windsurf's documented rule limit of ${"%,d".format(Locale.ROOT, 2 * l.windsurfChars)}. Text from this line on may be dropped.",
            mapOf("kind" to "size", "limit" to 2 * l.windsurfChars, "size" to chars))
        ".cursorrules", "cursor-rule" -> if (lines.size > l.cursorLines) return sizeFindingDiag(lines, rel, Severity.INFO, l.cursorLines,
            "This rule has ${lines.size} lines. Cursor recommends keeping a rule under ${l.cursorLines} lines; split it into smaller rules.",
            mapOf("kind" to "size", "limit" to l.cursorLines, "size" to lines.size))
        "SKILL.md" -> if (lines.size > l.cursorLines) return sizeFindingDiag(lines, rel, Severity.INFO, l.cursorLines,
            "SKILL.md has ${lines.size} lines. Anthropic's skill guide recommends a body under ${l.cursorLines} lines; move detail into reference files.",
            mapOf("kind" to "size", "limit" to l.cursorLines, "size" to lines.size))
        "AGENTS.md" -> if (bytes > l.agentsMdBytes) return sizeFindingDiag(lines, rel, Severity.WARNING, lineAtByte(lines, l.agentsMdBytes),
            "AGENTS.md is ${"%.1f".format(Locale.ROOT, bytes / 1024.0)} KiB. Codex reads at most ${l.agentsMdBytes / 1024} KiB of project instructions (project_doc_max_bytes) and cuts the rest, starting on this line. Move detail into nested AGENTS.md files or linked docs.",
            mapOf("kind" to "size", "limit" to l.agentsMdBytes, "size" to bytes))
        "CLAUDE.md", "CLAUDE.local.md" -> if (chars > l.claudeMdChars) return sizeFindingDiag(lines, rel, Severity.WARNING,
            lineAtChar(lines, l.claudeMdChars),
            "${baseName(rel)} has ${"%,d".format(Locale.ROOT, chars)} characters. Claude Code warns above ${"%,d".format(Locale.ROOT, l.claudeMdChars)} (\"Large CLAUDE.md will impact performance\"); the limit is crossed on this line. Split it into folder CLAUDE.md files.",
            mapOf("kind" to "size", "limit" to l.claudeMdChars, "size" to chars))
        "copilot-instructions", "copilot-scoped" -> if (chars > l.copilotChars) return sizeFindingDiag(lines, rel, Severity.INFO,
            lineAtChar(lines, l.copilotChars),
            "This file has ${"%,d".format(Locale.ROOT, chars)} characters. Copilot code review reads only the first ${"%,d".format(Locale.ROOT, l.copilotChars)}, so review ignores everything from this line on (Copilot Chat reads it all).",
            mapOf("kind" to "size", "limit" to l.copilotChars, "size" to chars))
        else -> if (chars > l.otherChars) return sizeFindingDiag(lines, rel, Severity.INFO, lineAtChar(lines, l.otherChars),
            "This instruction file has ${"%,d".format(Locale.ROOT, chars)} characters. Agents load it into every session; consider splitting it.",
            mapOf("kind" to "size", "limit" to l.otherChars, "size" to chars))
    }
    // Reached when the file is within its limit.
    return null
}

/**
 * Compute where a disable-next-line directive for a `ruleId` hit on `line` goes:
 * a YAML comment inside frontmatter, otherwise an HTML comment, moved to the
 * opening line of an enclosing code fence.
 */
fun directiveInsertion(text: String, line: Int, ruleId: String): DirectiveInsertion {
    // Line indices are zero-based into the lines of the BOM-stripped text.
    val doc = scanDocument(stripBom(text))
    var at = line
    var yaml = false

    val fm = doc.frontmatter
    // Only lines strictly between the frontmatter delimiters get a YAML comment.
    if (fm != null && line > fm.first && line < fm.last) {
        yaml = true
    } else {
        // A line after a fence opener, up to and including its close, moves to the opener, because
        // an HTML comment inside a fence would be shown as literal code.
        val open = doc.fences.firstOrNull { line > it.start && line <= it.end }
        if (open != null) at = open.start
    }

    val lines = doc.lines
    // An index outside the document yields an empty indent instead of throwing.
    val lt = if (at in lines.indices) lines[at] else ""
    val indent = lt.substring(0, lt.length - lt.trimStart().length)
    val comment = if (yaml) "$indent# context-drift-disable-next-line $ruleId\n"
    else "$indent<!-- context-drift-disable-next-line $ruleId -->\n"
    // The flag is true when the directive was moved to a fence opener.
    return DirectiveInsertion(at, comment, at != line)
}

// ---- internals ----

private fun lineAtChar(lines: List<String>, offset: Int): Int {
    var acc = 0
    lines.forEachIndexed { i, ln -> acc += ln.length + 1; if (acc > offset) return i }
    // If the offset is never passed, falls back to the last line, or 0 for an empty document.
    return maxOf(0, lines.size - 1)
}

private fun lineAtByte(lines: List<String>, limit: Int): Int {
    var acc = 0
    // Same walk as lineAtChar, but counts encoded bytes per line.
    lines.forEachIndexed { i, ln -> acc += ln.toByteArray().size + 1; if (acc > limit) return i }
    return maxOf(0, lines.size - 1)
}

private fun sizeFindingDiag(lines: List<String>, rel: String, sev: Severity, line: Int, msg: String, data: Map<String, Any>): Diagnostic {
    // Marks the whole line, at least one column wide; an out-of-range line gets the range 0 to 1.
    val lt = if (line in lines.indices) lines[line] else ""
    return mkDiag("CD008", sev, rel, line, 0, maxOf(1, lt.length), msg, data = data)
}
