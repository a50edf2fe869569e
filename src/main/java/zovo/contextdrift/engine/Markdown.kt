/*
 * Scans Markdown text line by line into a Doc that records the frontmatter range, fenced blocks
 * and their lines, prose lines, inline code spans, link targets and context-drift-disable
 * directives. scanDocument carries one state across lines (open fence, open HTML comment, heredoc,
 * current heading, previous prose line). Each prose line goes through three steps in order: HTML
 * comments are blanked out, inline code spans are found with backtickRuns, and links are matched
 * on the text with those spans masked. Directives go through applyDirective into doc.disabled, but
 * next-line ones are queued and applied only after every fence's end is known; isDisabled reads
 * the result.
 */
package zovo.contextdrift.engine

/** Info strings of fenced blocks treated as shell languages. */
val SHELL_LANGS = setOf(
    "", "sh", "bash", "shell", "zsh", "fish", "console", "shell-session", "sh-session",
    "shellsession", "terminal", "cmd", "bat", "powershell", "ps", "ps1", "pwsh", "ksh",
    "command", "commands", "cli",
)

/** Info strings of fenced blocks that use a shell prompt convention. */
val PROMPT_LANGS = setOf("console", "shell-session", "sh-session", "shellsession", "terminal")

/**
 * Group 1 selects the scope. The lookahead rejects longer words such as
 * "context-drift-disable-foo". Group 2 is the rest of the line, where rule ids are searched.
 */
private val DIRECTIVE_RE = Regex("context-drift-disable(-next-line|-line)?(?![\\w-])([^\\n]*)")
/**
 * A rule id is CD followed by exactly three digits, e.g. CD012.
 */
private val RULE_ID = Regex("CD\\d{3}")

private val LINK_RE = Regex(
    "!?\\[((?:[^\\[\\]\\\\]|\\\\.)*)\\]\\(\\s*(<[^>\\n]*>|(?>(?:[^\\s)\\]]|\\](?!\\())+))" +
        "(?:\\s+(?:\"[^\"]*\"|'[^']*'|\\([^)]*\\)))?\\s*\\)",
)
private val REF_LINK = Regex("^\\s{0,3}\\[[^\\]]+\\]:\\s*(<[^>]*>|\\S+)")
private val FM_OPEN = Regex("^---\\s*$")
private val FM_CLOSE = Regex("^(---|\\.\\.\\.)\\s*$")
private val FM_COMMENT = Regex("^\\s*#")
private val FENCE_CLOSE = Regex("^\\s*(`{3,}|~{3,})\\s*$")
private val HEREDOC = Regex("<<-?\\s*['\"]?([A-Za-z_][\\w]*)['\"]?")
private val CREATES = Regex("\\b(?:mkdir|clone|init|create|new|degit|scaffold|generate|startproject|startapp)\\b")
private val PROMPT_LINE = Regex("^\\s*(?:\\$|❯)\\s")
private val FENCE_OPEN = Regex("^(\\s*)(`{3,}|~{3,})\\s*([^\\s`{]*)")
private val HEADING = Regex("^\\s{0,3}(#{1,6})\\s+(.*)$")
private val NEW_ITEM = Regex("^\\s*(?:[-*+]\\s|\\d+[.)]\\s|#|\\||>)")

/** Applies a disable directive found in [text] (file, line or next-line scope). */
private fun applyDirective(doc: Doc, text: String, line: Int) {
    val m = DIRECTIVE_RE.find(text) ?: return
    // A null set means the directive named no rule and covers all rules; repeated ids collapse
    // into one.
    val ids = RULE_ID.findAll(m.groupValues[2]).map { it.value }.toList().toSet().takeIf { it.isNotEmpty() }
    when (m.groups[1]?.value) {
        "-next-line" -> doc.pendingNext.add(line to ids)
        "-line" -> addDisabled(doc, line, ids)
        else -> {
            // File scope with no ids disables every rule; otherwise the ids add up across
            // directives.
            if (ids == null) doc.disabled.fileAll = true else doc.disabled.fileIds.addAll(ids)
            doc.disabled.hasFile = true
        }
    }
}

/**
 * In the lines map, a null value means all rules are disabled on that line, and a set means only
 * those rules are.
 */
private fun addDisabled(doc: Doc, line: Int, ids: Set<String>?) {
    val cur = doc.disabled.lines
    // Once a line is disabled for all rules, later id lists cannot narrow it.
    if (cur.containsKey(line) && cur[line] == null) return
    if (ids == null) cur[line] = null
    else cur[line] = (cur[line] ?: HashSet()).also { it.addAll(ids) }
}

fun isDisabled(doc: Doc, ruleId: String, line: Int): Boolean {
    val d = doc.disabled
    // File-wide entries are checked before line entries, so they override them.
    if (d.fileAll || ruleId in d.fileIds) return true
    if (!d.lines.containsKey(line)) return false
    val s = d.lines[line]
    return s == null || ruleId in s
}

/** Start positions of backtick runs, grouped by run length. */
private fun backtickRuns(work: String): Map<Int, List<Int>> {
    // Starts are appended in ascending order, which firstRunAtOrAfter's binary search needs; for
    // "a``b`c``" this gives 2 -> [1, 6] and 1 -> [4].
    val byLen = HashMap<Int, MutableList<Int>>()
    var k = 0
    while (k < work.length) {
        if (work[k] != '`') { k++; continue }
        var n = 0
        while (k + n < work.length && work[k + n] == '`') n++
        byLen.getOrPut(n) { ArrayList() } += k
        k += n
    }
    return byLen
}

private fun firstRunAtOrAfter(arr: List<Int>?, pos: Int): Int {
    if (arr == null) return -1
    var lo = 0; var hi = arr.size
    // Lower-bound binary search that returns the first start at or after pos, or -1 if there is
    // none.
    while (lo < hi) { val mid = (lo + hi) ushr 1; if (arr[mid] < pos) lo = mid + 1 else hi = mid }
    return if (lo < arr.size) arr[lo] else -1
}

/** Next `<!--` at or after [from] that is not inside an inline code span;
 * the code spans of the line are computed once and kept in [cache]. */
private fun nextCommentStart(line: String, from: Int, cache: Array<IntArray?>): Int {
    var p = line.indexOf("<!--", from)
    // A line with no backtick has no code spans, so the first match is returned as is.
    if (p < 0 || !line.contains('`')) return p
    if (cache[0] == null) {
        val spans = ArrayList<Int>()
        val runs = backtickRuns(line)
        var k = 0
        while (k < line.length) {
            when {
                // A backslash skips the next character, so an escaped backtick cannot open a span.
                line[k] == '\\' -> k += 2
                line[k] != '`' -> k++
                else -> {
                    var n = 0
                    while (k + n < line.length && line[k + n] == '`') n++
                    val close = firstRunAtOrAfter(runs[n], k + n)
                    if (close < 0) { k += n; continue }
                    // Spans are stored flat as start/end pairs, with the end just past the closing
                    // run.
                    spans += k; spans += close + n
                    k = close + n
                }
            }
        }
        cache[0] = spans.toIntArray()
    }
    val sp = cache[0]!!
    while (p >= 0) {
        var lo = 0; var hi = sp.size / 2
        // Finds the last span starting at or before p. If p falls inside it, the search resumes
        // after that span; in "`<!--` <!--" the span is [0,6), so 1 is skipped and 7 is returned.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (sp[mid * 2] <= p) lo = mid + 1 else hi = mid }
        val idx = lo - 1
        if (idx < 0 || p >= sp[idx * 2 + 1]) return p
        p = line.indexOf("<!--", sp[idx * 2 + 1])
    }
    return p
}

/** Link targets are kept as written. */
private fun decodeLinkTarget(t: String): String = t

/** Scans a document into a [Doc]. Lines longer than 4000 chars are counted
 * and treated as empty lines. */
fun scanDocument(text: String): Doc {
    val lines = splitLines(text)
    val doc = Doc(lines)
    var i = 0

    // Frontmatter
    if (lines.isNotEmpty() && FM_OPEN.matches(lines[0])) {
        val end = minOf(lines.size, 400)
        for (j in 1 until end) {
            if (FM_CLOSE.matches(lines[j])) { doc.frontmatter = 0..j; i = j + 1; break }
        }
        doc.frontmatter?.let { span ->
            for (j in 1 until span.last) {
                val l = lines[j]
                if (l.length <= 4000 && FM_COMMENT.containsMatchIn(l)) applyDirective(doc, l, j)
            }
        }
    }

    var fence: FenceBlock? = null
    var inComment = false
    var commentText = StringBuilder()
    var commentLine = 0
    var heading = ""
    var heredoc: String? = null
    var prevProse = ""

    while (i < lines.size) {
        var line = lines[i]
        // A long line is blanked rather than dropped, so later indices still match line numbers.
        if (line.length > 4000) { doc.longLines++; line = "" }

        if (fence != null) {
            val cm = FENCE_CLOSE.find(line)
            // The closer must use the opener's character and be at least as long; a block opened
            // with four backticks is not closed by three.
            if (cm != null && cm.groupValues[1][0] == fence.ch && cm.groupValues[1].length >= fence.len) {
                fence.end = i; fence = null; heredoc = null; i++; continue
            }
            // Heredoc body lines and the terminator line itself are left out of doc.fence; the
            // body ends at the first line that equals the delimiter after trimming.
            if (heredoc != null) {
                if (line.trim() == heredoc) heredoc = null
            } else {
                val hd = if (fence.lang in SHELL_LANGS) HEREDOC.find(line) else null
                // creates is sticky for the block, and each FenceLine takes its value at that
                // moment, so lines before the creating command keep false.
                if (CREATES.containsMatchIn(line)) fence.creates = true
                val fl = FenceLine(line, i, fence.lang, heading, fence.creates, fence)
                if (PROMPT_LINE.containsMatchIn(line)) fence.hasPrompt = true
                doc.fence.add(fl)
                if (hd != null) heredoc = hd.groupValues[1]
            }
            i++; continue
        }

        // Fence open (backtick fences cannot carry a backtick in their info string)
        val om = FENCE_OPEN.find(line)
        // An opener of backticks followed later by another backtick is inline code, not a fence.
        if (om != null && !(om.groupValues[2][0] == '`' &&
                line.substring(om.groupValues[1].length + om.groupValues[2].length).contains('`'))) {
            // A leading dot is dropped and the language is lowercased, so ".Bash" becomes "bash".
            var lang = om.groupValues[3].lowercase().replace(Regex("^\\{?\\.?"), "")
            val opened = FenceBlock(om.groupValues[2][0], om.groupValues[2].length, lang, i, lines.size)
            fence = opened
            doc.fences += opened
            // Prose after a fence must not take text from before the fence as its context.
            prevProse = ""; i++; continue
        }

        // Prose line (also carries inline HTML comments)
        val work = StringBuilder()
        var j = 0
        val spanCache = arrayOfNulls<IntArray?>(1)
        while (j < line.length) {
            if (inComment) {
                val e = line.indexOf("-->", j)
                // An unclosed comment runs on into the next lines, with its text joined by
                // newlines.
                if (e < 0) { commentText.append(line, j, line.length).append('\n'); work.append(" ".repeat(line.length - j)); j = line.length }
                else {
                    commentText.append(line, j, e); work.append(" ".repeat(e + 3 - j)); j = e + 3; inComment = false
                    // The directive is tied to the line where the comment opened, not the line
                    // where it closed.
                    applyDirective(doc, commentText.toString(), commentLine)
                }
            } else {
                val s = nextCommentStart(line, j, spanCache)
                if (s < 0) { work.append(line, j, line.length); j = line.length }
                else {
                    work.append(line, j, s); j = s + 4; work.append("    ")
                    inComment = true; commentText = StringBuilder(); commentLine = i
                }
            }
        }
        val w = work.toString()
        // The heading is taken from text without comments, and spans and fence lines that follow
        // carry it.
        HEADING.find(w)?.let { heading = it.groupValues[2].trim() }

        // Inline code spans + masked text
        val spanRoom = doc.inline.size < 20000
        if (!spanRoom && w.contains('`')) run { doc.spansCapped = true }
        val runs = if (spanRoom && w.contains('`')) backtickRuns(w) else null
        val masked = StringBuilder()
        var k = 0; var last = 0
        val spans = ArrayList<Span>()
        while (runs != null && k < w.length) {
            val c = w[k]
            if (c == '\\' && k + 1 < w.length) { k += 2; continue }
            if (c != '`') { k++; continue }
            var n = 0
            while (k + n < w.length && w[k + n] == '`') n++
            val close = firstRunAtOrAfter(runs[n], k + n)
            if (close < 0) { k += n; continue }
            var cs = k + n; var ce = close
            var content = w.substring(cs, ce)
            // One space is trimmed at each end only if both are present and the content is not all
            // blank; " `x` " becomes "`x`".
            if (content.length > 2 && content[0] == ' ' && content[content.length - 1] == ' ' && content.isNotBlank()) {
                cs++; ce--; content = w.substring(cs, ce)
            }
            spans += Span(content, i, cs, ce, heading)
        // The whole span, backticks included, becomes spaces in masked, so links inside code are
        // not matched and columns stay fixed.
        masked.append(w, last, k)
            masked.append(" ".repeat(close + n - k))
            k = close + n; last = k
        }
        masked.append(w, last, w.length)
        val m = masked.toString()

        // List items, headings, table rows and quotes start a new item, so they get no
        // previous-line context.
        val newItem = NEW_ITEM.containsMatchIn(w)
        val prev = if (newItem) "" else prevProse
        for (sp in spans) { sp.lineText = w; sp.prevText = prev; doc.inline.add(sp) }

        // Inline link constructs + reference definitions
        if (m.contains("](")) {
            var mm = LINK_RE.findAll(m)
            for (lm in mm) {
                if (doc.links.size >= 20000) { doc.spansCapped = true; break }
                var target = lm.groupValues[2]
                // The target is looked for after the bracketed text, so the same string inside the
                // text is not taken for it.
                val tgtCol = lm.range.first + lm.value.indexOf(target, lm.groupValues[1].length + 2)
                var tcol = tgtCol
                // Angle brackets are removed, and the column moves past the "<".
                if (target.startsWith("<")) { target = target.substring(1, target.length - 1); tcol++ }
                doc.links += Span(decodeLinkTarget(target), i, tcol, tcol + target.length, heading, w, prev)
            }
        }
        // A reference definition such as "[id]: path" is anchored at the line start, so there is
        // at most one per line.
        REF_LINK.find(m)?.let { rm ->
            var target = rm.groupValues[1]
            var tcol = rm.value.lastIndexOf(target)
            if (target.startsWith("<")) { target = target.substring(1, target.length - 1); tcol++ }
            doc.links += Span(target, i, tcol, tcol + target.length, heading, w, prev)
        }

        doc.prose += ProseLine(w, m, i, heading, prev)
        // A blank line clears the context handed to the next line.
        prevProse = if (w.isNotBlank()) w else ""
        i++
    }

    // next-line disable directives target the next non-blank line or its whole fence
    for ((line, ids) in doc.pendingNext) {
        var j = line + 1
        // If no non-blank line follows, j reaches lines.size. If line j opens a fence, every line
        // from the opener to the closer is disabled, with the end clamped to the last line.
        while (j < lines.size && lines[j].isBlank()) j++
        val f = doc.fences.firstOrNull { it.start == j }
        if (f != null) for (l in f.start..minOf(f.end, lines.size - 1)) addDisabled(doc, l, ids)
        else addDisabled(doc, j, ids)
    }
    return doc
}
