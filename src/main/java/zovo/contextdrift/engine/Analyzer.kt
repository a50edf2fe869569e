/*
 * Checks instruction-file text against the repository and reports what it gets wrong: shell
 * commands and cd chains, package-manager and version claims, referenced paths and links,
 * frontmatter globs, size and duplicate lines. analyzeText runs these checks in a fixed order on
 * one scanned document, sending findings through shared emit helpers that apply disable comments,
 * a 2000-finding cap and de-duplication, while one deadline stops the remaining checks.
 * analyzeWorkspace picks candidate files and analyzes each under one shared deadline. It then
 * rewrites or drops findings for copied folders and sparse checkouts, adds the cross-file rules,
 * removes ignored rules and sorts the result.
 */
package zovo.contextdrift.engine

import java.io.File

/**
 * Matches a leading prompt marker plus whitespace at the start of an inline span; the match is
 * blanked out, not removed, so token columns keep matching the line.
 */
private val INLINE_PROMPT = Regex("^(?:\\\$|\u276f|>)\\s+")
/**
 * Group 1 keeps the indentation; besides the shared markers it accepts a percent prompt and a
 * PowerShell-style "PS ...>" prompt, and exactly one whitespace character must follow.
 */
private val FENCE_PROMPT = Regex("^(\\s*)(?:\\\$|%|\u276f|PS[^>]*>)\\s")
/**
 * cd targets starting with a tilde, slash, dollar sign or hyphen, or with a drive letter, are
 * never resolved against the repo.
 */
private val CD_TARGET_ABS = Regex("^[~/\$-]|^[A-Za-z]:")
/**
 * Must match a whole first token; a segment starting with one of these counts as possibly creating
 * the directory a later cd enters.
 */
private val CREATOR_CMD = Regex("^(?:mkdir|git|npx|pnpm|yarn|bun|bunx|npm|cargo|uv|poetry|django-admin|rails|composer|dotnet|go)\$")
/**
 * Group 1 is the manager name; the lookahead rejects names that continue with a word character,
 * dot, at sign, slash or hyphen, so "npm-run-all" or "npm@9" are not claims.
 */
private val PM_PROSE = Regex("\\b(?:use|uses|using|prefer|prefers|run with|install with|via)\\s+`?(npm|pnpm|yarn|bun)`?(?![\\w.@/-])",
    RegexOption.IGNORE_CASE)
/**
 * Applied to text starting at the manager name: "npm to publish", "yarn for global" or a
 * -g/--global flag mark a global tool use, not a project claim.
 */
private val PM_GLOBAL_AFTER = Regex("^\\w+`?\\s*(?:to|for)\\s+(?:publish|log ?in|install\\s+(?:it\\s+)?globally|global)|\\s-g\\b|--global",
    RegexOption.IGNORE_CASE)
/**
 * Anchored to the end of the text before the claim, so "never use npm" or "pnpm instead of npm"
 * rejects the claim instead of asserting it.
 */
private val PM_OVER = Regex("\\b(?:over|rather than|instead of|stop|stopped|quit|no longer|never)\\s*\$",
    RegexOption.IGNORE_CASE)
/**
 * Checked against what is left after the listed versions: "18+" or "18 or newer" makes the claim a
 * minimum.
 */
private val MIN_REST = Regex("^\\s*(?:\\+|or (?:newer|later|above|higher)|and (?:newer|later|above|up))",
    RegexOption.IGNORE_CASE)
/**
 * Tested on the remaining tail before a further version is consumed; a hit makes that version the
 * end of a range, as in "18 to 22".
 */
private val RANGE_REST = Regex("^\\s*(?:-|\u2013|to|through)\\s", RegexOption.IGNORE_CASE)
/**
 * Also covers a dash glued to the next number, as in "18-22" or "18 - v22".
 */
private val RANGE_REST2 = Regex("^\\s*[-\u2013]\\s*v?\\d")
/**
 * Group 1 is the key, group 2 the raw inline value; an empty value means a block list follows on
 * the next lines.
 */
private val FM_GLOB_KEY = Regex("^\\s*(globs|applyTo)\\s*:(.*)\$")
/**
 * Group 1 is the "  - " prefix, whose length gives the item's column.
 */
private val FM_LIST_ITEM = Regex("^(\\s*-\\s*)(.*)\$")
/**
 * One array element: a double-quoted, single-quoted or bare item; a bare item cannot start with
 * whitespace, a comma or a bracket and stops at the next comma or bracket.
 */
private val FM_ARRAY_ITEM = Regex("\"([^\"]*)\"|'([^']*)'|([^,\\[\\]\\s][^,\\[\\]]*)")

/** Analyze one file's text against the repo context. Returns facts +
 *  diagnostics. Deadline-aware: once the millisecond deadline passes, the
 *  remaining checks stop and the partial result carries facts.timedOut. */
fun analyzeText(
    ctx: RepoContext,
    rel: String,
    text0: String,
    deadline: Long = Long.MAX_VALUE,
    limits: SizeLimits = SizeLimits()
): FileResult {
    val out = ArrayList<Diagnostic>()
    // The kind comes from the path alone; a null kind is still analyzed here.
    val facts = FileFacts(classifyInstructionFile(rel))

    val text = stripBom(text0)
    // Text over 1 MiB or binary text is returned with no findings and no scanned document.
    if (text.length > 1048576 || isBinaryText(text))
        return FileResult(rel, out, facts, text, null)

    val doc = scanDocument(text)
    // The instruction file's directory is the default cwd for commands and the base for relative
    // paths.
    val instrDir = posixDirname(rel)

    // Both flags make stop() return true; capped is set only by emit, timedOut only by stop().
    var capped = false
    var timedOut = false
    var tick = 0
    // The clock is read only every 64th call.
    fun stop(): Boolean {
        if (capped || timedOut) return true
        tick++
        if ((tick and 63) == 0 && System.currentTimeMillis() > deadline) {
            timedOut = true; facts.timedOut = true
        }
        return timedOut
    }
    fun emit(d: Diagnostic) {
        // Findings disabled by a comment are dropped before the cap test, so they never count
        // toward the 2000.
        if (isDisabled(doc, d.ruleId, d.line)) return
        // Once 2000 findings are stored, later ones are discarded; the notice added at the end
        // tells the user.
        if (out.size >= 2000) {
            if (!capped) { capped = true; facts.capped = true }
            return
        }
        out.add(d)
    }

    // Keep only the first finding per absKey.
    val seenDiags = HashSet<String>()
    fun emitOnce(d: Diagnostic) {
        if (seenDiags.add(d.absKey)) emit(d)
    }

    // Null when no package manager is known for this directory; the prose claim check is then
    // skipped.
    val pmInfo = ctx.repoPackageManager(instrDir)
    // SKILL.md files get no command, package-manager or version checks, and their path checks are
    // restricted to bundle paths.
    val repoFacts = facts.kind != "SKILL.md"

    // ─── Commands: cd chains over inline code and shell fences.
    val sources = ArrayList<CmdSource>()
    // Inline spans keep their line text and preceding text so negation and sentence context can be
    // checked, and their column so token columns are line columns.
    for (s in doc.inline) sources.add(CmdSource(s.text, s.line, s.col, s.lineText, s.prevText, s.endCol, true))
    for (f in doc.fence) {
        if (f.lang !in SHELL_LANGS) continue
        var t = f.text
        // In prompt-style blocks only prompted lines are commands; the
        // prompt is blanked out so columns stay in place.
        if (f.lang in PROMPT_LANGS || f.block.hasPrompt)
            // Example: "$ npm test" becomes "  npm test"; a line with no prompt is not a command
            // and the source is skipped.
            t = FENCE_PROMPT.find(t)?.let { " ".repeat(it.value.length) + t.substring(it.value.length) }
                ?: continue
        // A trailing line-continuation backslash is dropped before tokenizing.
        if (t.endsWith("\\")) t = t.dropLast(1)
        // Fence lines start at column 0 and carry no sentence context; afterCreate marks lines
        // following a directory-creating step in the same fence.
        sources.add(CmdSource(t, f.line, 0, "", "", t.length, false, f.afterCreate))
    }
    if (repoFacts) {
        for (s0 in sources) {
            if (stop()) break
            var text = s0.text
            if (s0.inline) text = INLINE_PROMPT.find(text)?.let { " ".repeat(it.value.length) + text.substring(it.value.length) } ?: text
            val segs = tokenizeShell(text, s0.col)
            // Sources with no segment whose first real token is a command of interest are skipped
            // before any sentence analysis.
            if (segs.none {
                val toks = stripPrefixes(it.toks)
                toks.isNotEmpty() && toks[0].v in COMMANDS_OF_INTEREST
            }) continue
            if (s0.inline && negated(s0.lineText, s0.col, s0.endCol, s0.prevText)) continue
            // Stored on the source so emitCmd below can drop missing-script findings when the
            // sentence places the command elsewhere.
            s0.elsewhere = s0.inline && ELSEWHERE.containsMatchIn(
                sentenceAround(s0.lineText, s0.col, s0.endCol, s0.prevText))
            // Three states: dirKnown false means the instruction directory; dirKnown with a dir
            // means that directory; dirKnown with null means unknown.
            var dir: String? = null  // cwd after a cd; null with dirKnown = unknown
            var dirKnown = false
            for ((si, seg) in segs.withIndex()) {
                if (capped) break
                val toks = stripPrefixes(seg.toks)
                if (toks.isEmpty()) continue
                // A cd/pushd changes the cwd for the later segments of this line.
                if (toks[0].v == "cd" || toks[0].v == "pushd") {
                    val target = toks.getOrNull(1)
                    if (target != null && !CD_TARGET_ABS.containsMatchIn(target.v)) {
                        // A target that is not a literal path cannot be resolved, so every later
                        // segment runs from an unknown cwd.
                        if (!isLiteralPath(target.v)) { dirKnown = true; dir = null; continue }
                        val base = if (dirKnown) dir else instrDir
                        if (base == null) continue  // cwd unknown
                        // Two candidates: relative to the current cwd and relative to the repo
                        // root; in docs/AGENTS.md, `cd packages/web` tries docs/packages/web, then
                        // packages/web.
                        val resolved = normalizeRel(posixJoin(base, target.v))
                        val cand2 = normalizeRel(target.v)
                        // `..` that climbs past the repo root leaves the cwd unknown.
                        if (resolved == null) { dirKnown = true; dir = null; continue }
                        val candidates = listOf(resolved, cand2)
                        // The first candidate that exists becomes the cwd; cand2 may be null.
                        val good = candidates.firstOrNull { it != null && ctx.isDirRel(it) }
                        if (good != null) { dirKnown = true; dir = good; continue }
                        // The target does not exist: the rest of the line runs
                        // from an unknown cwd.
                        dirKnown = true; dir = null
                        // A mkdir, git clone or scaffold earlier on this line (or
                        // before this fence line) creates the directory.
                        val createdBefore = s0.afterCreate ||
                            segs.subList(0, si).any { sg ->
                                sg.toks.isNotEmpty() && CREATOR_CMD.matches(sg.toks[0].v)
                            }
                        if (createdBefore) continue
                        // Inline spans always report; in a fence only when cd is the segment's
                        // literal first token, which the identity test checks since stripPrefixes
                        // returns a later token when it removed a prefix.
                        if (s0.inline || seg.toks[0] === toks[0]) {
                            // The message shows the repo-root form when it normalizes, else the
                            // cwd-relative form.
                            val shown = cand2 ?: resolved
                            if (!looksIgnoredOrGenerated(ctx, shown) && !(s0.inline && negated(s0.lineText, s0.col, s0.endCol, s0.prevText))) emitOnce(mkDiag(
                                "CD002", Severity.WARNING, rel, s0.line, target.s, target.e,
                                "`cd ${target.v}`: directory \"${target.v}\" does not exist in the repo.",
                                data = mapOf("kind" to "path", "path" to target.v, "resolved" to resolved,
                                             "parent" to ctx.nearestExistingParent(resolved), "sparse" to ctx.sparse)))
                        }
                    } else { dirKnown = true; dir = null }  // `cd ~/x` is absolute; `cd $DIR` undecidable
                    continue
                }
                // Commands after a cd into an unknown directory, and dynamic
                // segments, are not checked.
                if ((dirKnown && dir == null) || seg.dynamic) continue
                // The non-null assertion holds because the unknown-cwd case was skipped just
                // above.
                val effectiveDir = if (dirKnown) dir!! else instrDir
                facts.dir = if (dirKnown) dir else "."
                // Example: in a sparse checkout with a manifest found but no package hit, a cargo
                // finding is dropped and others are kept; with no manifest every CD001 is dropped.
                val emitCmd: (Diagnostic) -> Unit = { d ->
                    // Missing scripts are dropped when the sentence places the
                    // command elsewhere, and in a sparse checkout unless a
                    // manifest was found without any package hit and the
                    // finding is not a cargo one.
                    var keep = true
                    if (d.ruleId == "CD001") {
                        if (s0.elsewhere) keep = false
                        if (ctx.sparse) {
                            if (d.data["manifest"] != null && d.data["anyPkg"] != true) {
                                if ((d.data["kind"] as? String)?.startsWith("cargo") == true) keep = false
                            } else keep = false
                        }
                    }
                    if (keep) emitOnce(d)
                }
                // Runs the per-command checks from the effective cwd and reports through the
                // filter above.
                checkCommand(ctx, rel, s0, toks, effectiveDir, emitCmd, facts)
            }
        }
    }

    // ─── Prose package-manager claims ───────────────────────────────
    if (repoFacts && pmInfo != null) {
        for (p in doc.prose) {
            if (stop()) break
            for (m in PM_PROSE.findAll(p.text)) {
                val used = m.groupValues[1].lowercase()
                if (used == pmInfo.pm) continue
                // Column of the manager name: match start plus its offset inside the match; for
                // "Use `pnpm`" at column 10 that is 10 + 5 = 15.
                val abs = m.range.first + m.value.lastIndexOf(m.groupValues[1])
                // An 80-character window starting at the name, so PM_GLOBAL_AFTER can see "to
                // publish" or a -g flag.
                val after = p.text.substring(abs, minOf(p.text.length, abs + 80))
                if (PM_GLOBAL_AFTER.containsMatchIn(after)) continue
                // Code spans are stripped from the preceding context before the negation and
                // "over/instead of" tests.
                val before0 = stripSpans(contextBefore(p.text, m.range.first, p.prevText))
                if (negatedBefore(before0)) continue
                if (PM_OVER.containsMatchIn(before0)) continue
                emitOnce(mkDiag("CD003", Severity.WARNING, rel, p.line, abs, abs + m.groupValues[1].length,
                    "This file says to use $used, but the repo uses ${pmInfo.pm} (${pmInfo.source}).",
                    data = mapOf("kind" to "pm", "expected" to pmInfo.pm)))
            }
        }
    }

    // ─── Version claims ─────────────────────────────────────────────
    class VLine(val text: String, val line: Int, val prevText: String, val fence: Boolean)
    val vLines = ArrayList<VLine>()
    for (p in doc.prose) vLines.add(VLine(p.text, p.line, p.prevText, false))
    for (f in doc.fence) if (f.lang in SHELL_LANGS) vLines.add(VLine(f.text, f.line, "", true))

    if (repoFacts) {
        lines@ for (vl in vLines) {
            if (stop()) break
            // The count spans all patterns, so the 16-claim limit is per line, not per pattern.
            var perLine = 0
            for (pat in VERSION_PATTERNS) {
                if (vl.fence && !pat.cmd) continue
                // At most 16 claims per line; past that the rest of the line is skipped.
                for (m in pat.re.findAll(vl.text)) {
                    if (++perLine > 16) continue@lines
                    val op: String; val verStr: String; val minSuffix: String
                    // Command patterns put the version in group 1; prose patterns carry operator,
                    // version and minimum suffix in groups 1 to 3.
                    if (pat.cmd) { op = ""; verStr = m.groupValues[1]; minSuffix = "" }
                    else { op = m.groups[1]?.value ?: ""; verStr = m.groupValues[2]; minSuffix = m.groups[3]?.value ?: "" }
                    val v = parseVer(verStr) ?: continue
                    if (pat.minMajor > 0 && v[0] < pat.minMajor) continue
                    // Node majors above 40 are not taken as real claims.
                    if (pat.lang == "node" && v[0] > 40) continue
                    val concreteStart = m.range.first
                    // Exclusive end column of the claim span.
                    val concreteEnd = m.range.last + 1
                    val ctxB = stripSpans(contextBefore(vl.text, concreteStart, vl.prevText))
                    if (VERSION_NOT_A_CLAIM.containsMatchIn(ctxB)) continue
                    // The 60 characters after the claim feed the not-a-claim test and the
                    // multi-version loop.
                    val tail = vl.text.substring(concreteEnd, minOf(vl.text.length, concreteEnd + 60))
                    if (VERSION_TAIL_NOT_A_CLAIM.containsMatchIn(tail)) continue
                    // Further versions listed after the first ("18, 20 or 22",
                    // "18 to 22") join the claim; a range fills in the majors between.
                    val vers = arrayListOf(v)
                    var rest = tail
                    var rangeTo: List<Int>? = null
                    var guard = 0
                    // At most eight extra versions per claim. Example "Node 18 to 22": the tail "
                    // to 22" matches MULTI_TAIL and RANGE_REST, so rangeTo is [22].
                    while (guard++ < 8) {
                        val nm = MULTI_TAIL.find(rest) ?: break
                        val nv = parseVer(nm.groupValues[1]) ?: break
                        if (RANGE_REST.containsMatchIn(rest) || RANGE_REST2.containsMatchIn(rest)) rangeTo = nv
                        vers.add(nv); rest = rest.substring(nm.value.length)
                    }
                    // Majors between are filled only for a plain two-version range: 18 to 22 adds
                    // 19, 20 and 21; "18, 20 to 22" adds nothing.
                    if (rangeTo != null && vers.size == 2)
                        for (x in (v[0] + 1) until rangeTo[0]) vers.add(listOf(x))
                    // An operator such as >= or ^, a minimum suffix, or a "+"/"or newer" tail
                    // makes the claim a minimum rather than exact.
                    val isMin = minSuffix.isNotEmpty() || (op in listOf(">=", "=>", "≥", ">", "^")) || MIN_REST.containsMatchIn(rest)
                    val claim = Claim(vers, isMin)
                    // Only sources that disagree with the claim are reported; if all agree,
                    // nothing is emitted.
                    val offending = versionSources(ctx, pat.lang, instrDir).filter { !claimConsistent(claim, it) }
                    if (offending.isEmpty()) continue
                    val claimText = vl.text.substring(concreteStart, concreteEnd).trim()
                    val srcs = offending.joinToString("; ") { "${it.source} says ${it.value}" }
                    // A fix is offered only for a single exact claim against one pin.
                    val fixText = if (offending.size == 1 && offending[0].kind == "pin" && !isMin && vers.size == 1)
                        versionFix(vl.text, concreteStart, concreteEnd, verStr, offending[0]) else null
                    // The triple gives start column, end column and replacement text on the
                    // claim's line.
                    val fix = fixText?.let { (s, e, t) ->
                        Fix("Replace with \"$t\"", vl.line, s, vl.line, e, t)
                    }
                    emitOnce(mkDiag("CD004", Severity.WARNING, rel, vl.line, concreteStart, concreteEnd,
                        "Version claim \"$claimText\" does not match the repo: $srcs.",
                        data = mapOf("kind" to "version", "lang" to LANG_LABEL[pat.lang], "sources" to offending.map { it.source }),
                        fix = fix))
                }
            }
        }
    }

    // ─── Path & link checks (SKILL.md: only its bundle paths) ───────
    val ps = PathStats()
    facts.paths = ps
    // SKILL.md path checks resolve against the skill's own roots instead of the repo.
    val pathCtx = if (repoFacts) null else skillRoots(ctx, instrDir)
    // Counts warnings as missing paths; in a sparse checkout every path
    // finding is marked so it can be dropped later.
    fun emitPath(d: Diagnostic) {
        // INFO findings, the glob notices, are not counted as missing paths.
        if (d.severity != Severity.INFO) ps.missing++
        emitOnce(if (ctx.sparse) d.copy(data = d.data + ("sparse" to true)) else d)
    }
    for (s in doc.inline) {
        if (stop()) break
        // In SKILL.md only inline spans shaped like bundle paths are checked, after backslashes
        // become slashes; links are not filtered this way.
        if (!repoFacts && !s.text.replace('\\', '/').matches(SKILL_BUNDLE_PATH)) continue
        // A null classification means the span does not look like a path.
        if (classifyPathCandidate(s.text, false) == null) continue
        checkPathCandidate(ctx, rel, instrDir, s, false, ::emitPath, pathCtx, ps)
    }
    for (l in doc.links) {
        if (stop()) break
        if (classifyPathCandidate(l.text, true) == null) continue
        checkPathCandidate(ctx, rel, instrDir, l, true, ::emitPath, pathCtx, ps)
    }

    // ─── Glob patterns in scoped-rule frontmatter (CD002) ───────────
    run {
        // fm.first and fm.last are the delimiter lines; only lines strictly between them are read.
        val fm = doc.frontmatter ?: return@run
        if (stop()) return@run
        if (facts.kind != "cursor-rule" && facts.kind != "copilot-scoped") return@run
        // Globs are resolved relative to the rule's scope directory.
        val scopeDir = scopeDirOf(rel)
        var i = fm.first + 1
        while (i < fm.last) {
            // Lines longer than 4000 characters are skipped.
            val fmLine = doc.lines[i]
            if (fmLine.length > 4000) { i++; continue }
            val m = FM_GLOB_KEY.find(fmLine)
            if (m == null) { i++; continue }
            class Item(val g: String, val line: Int, val col: Int)
            val items = ArrayList<Item>()
            val inline = m.groupValues[2].trim()
            val valCol = if (inline.isNotEmpty()) fmLine.length - m.groupValues[2].length + m.groupValues[2].indexOf(inline) else 0
            if (inline.isNotEmpty()) {
                // Each element's column is its match start inside the trimmed value, so a quoted
                // element points at its quote.
                if (inline.startsWith("[")) FM_ARRAY_ITEM.findAll(inline).forEach { mm ->
                    val g = (mm.groups[1]?.value ?: mm.groups[2]?.value ?: mm.groups[3]?.value ?: "").trim()
                    items.add(Item(g, i, valCol + mm.range.first)) }
                else {
                    val q = if (inline[0] == '"' || inline[0] == '\'') 1 else 0
                    // The closing quote is removed only when the value ends with the same quote
                    // character it starts with.
                    val unq = inline.substring(q, inline.length - (if (q == 1 && inline.length > 1 && inline.endsWith(inline[0])) 1 else 0))
                    // Split on top-level commas only: brace alternatives stay intact.
                    // The running offset keeps each item's column.
                    var off = q
                    for (part in splitOutsideBraces(unq)) {
                        val g = part.trim()
                        if (g.isNotEmpty()) items.add(Item(g, i, valCol + off + part.indexOf(g)))
                        off += part.length + 1
                    }
                }
            } else {
                // A block list runs over consecutive "- item" lines and stops at the first
                // non-item, over-long line or empty item.
                var j = i + 1
                while (j < fm.last) {
                    val lj = doc.lines[j]
                    if (lj.length > 4000) break
                    val li = FM_LIST_ITEM.find(lj) ?: break
                    var g = li.groupValues[2].trimEnd(); var col = li.groupValues[1].length
                    // Surrounding matching quotes are removed and the column moves past the
                    // opening one.
                    if (g.length >= 2 && (g[0] == '"' || g[0] == '\'') && g.endsWith(g[0])) { g = g.substring(1, g.length - 1); col++ }
                    if (g.isEmpty()) break
                    items.add(Item(g, j, col)); j++
                }
            }
            for (item in items) {
                // Catch-all globs match everything, so they are skipped without counting.
                if (item.g.isEmpty() || item.g == "**" || item.g == "**/*" || item.g == "*") continue
                // The counter spans all glob keys in the file: past 200, every later key breaks on
                // its first counted item.
                if (++ps.globs > 200) break
                // The path used for the ignored/generated test drops a leading "./" or "/" and
                // falls back to the raw glob when it does not normalize.
                val shown = normalizeRel(posixJoin(scopeDir, item.g.replace(Regex("^\\.?/"), ""))) ?: item.g
                if (looksIgnoredOrGenerated(ctx, shown)) continue
                // The shared budget bounds the matching work for the whole file.
                if (ctx.globMatchesAny(item.g, scopeDir, ps.budget)) continue
                emitPath(mkDiag("CD002", Severity.INFO, rel, item.line, item.col, item.col + item.g.length,
                    "${m.groupValues[1]} pattern \"${item.g}\" matches no files in the repo, so this rule never applies.",
                    data = mapOf("kind" to "glob", "glob" to item.g)))
            }
            i++
        }
    }

    // ─── File size & duplicate lines ────────────────────────────────
    run {
        // These use emit, not emitOnce, and do not consult stop(), so they run even after a
        // timeout.
        sizeFinding(rel, facts.kind, text, doc, limits)?.let { emit(it) }
        for (d in duplicateLinesInFile(rel, doc)) emit(d)
    }

    // ─── Partial-coverage accounting ────────────────────────────────
    if (doc.longLines > 0) facts.longLines = doc.longLines
    if (doc.spansCapped) facts.spansCapped = true
    // Added directly to out so the notice passes both the cap and disable comments; its width is
    // at least one column.
    if (capped) out.add(mkDiag("CD002", Severity.INFO, rel, 0, 0, maxOf(1, doc.lines.firstOrNull()?.length ?: 0),
        "Stopped after 2000 findings; the rest of this file was not checked.",
        data = mapOf("kind" to "capped")))
    return FileResult(rel, out, facts, text, doc)
}

/** Every file in the repo index that classifies as an instruction file. */
fun findInstructionFiles(ctx: RepoContext): List<String> =
    ctx.files.filter { classifyInstructionFile(it) != null }

/** Analyze every instruction file in the workspace plus the overridden
 *  ones, within the options' time budget. A prepared RepoContext is
 *  reused; otherwise one is built from root. */
fun analyzeWorkspace(root: String, options: Options = Options(), context: RepoContext? = null): WorkspaceResult {
    val t0 = System.currentTimeMillis()
    val ctx = context ?: RepoContext.create(root)
    val ignore = options.ignoreRules.map { it.uppercase() }.toSet()
    val candidates = findInstructionFiles(ctx).toMutableList()
    // Override keys are absolute paths; those outside the root or not classified as instruction
    // files are ignored.
    for (abs in options.overrides.keys) {
        val r = relOf(ctx, abs) ?: continue
        if (classifyInstructionFile(r) != null && r !in candidates) candidates.add(r)
    }
    // Sorting makes the order deterministic, so a time-budget cut always skips the later paths.
    candidates.sort()
    val results = ArrayList<FileResult>()
    val files = ArrayList<String>()
    val skipped = ArrayList<SkippedFile>()
    var diags = ArrayList<Diagnostic>()
    val copied = ctx.looksLikeCopiedFolder()
    // A budget of zero or less means no deadline; the same deadline goes into analyzeText, so the
    // file running when it passes is only partly checked.
    val deadline = if (options.budgetMs > 0) t0 + options.budgetMs else Long.MAX_VALUE
    for (rel in candidates) {
        if (System.currentTimeMillis() > deadline) {
            skipped.add(SkippedFile(rel, "not checked: the run used up its time budget"))
            continue
        }
        // Override text (keyed by absolute path) wins over the file on disk.
        val abs = File(ctx.root, rel).path
        // The lookup key is built as File(root, rel).path, so an override only applies when its
        // key has exactly that form.
        var text = options.overrides[abs]
        if (text == null) {
            // A reason skips the file with an entry; null text with no reason skips it silently.
            val (t, reason) = ctx.readFresh(rel)
            if (reason != null) {
                skipped.add(SkippedFile(rel, reason))
                continue
            }
            if (t == null) continue
            text = t
        }
        // Repeated here so an oversized file gets a skipped entry; analyzeText would return an
        // empty result without one.
        if (text.length > 1048576) {
            skipped.add(SkippedFile(rel, "larger than 1 MB"))
            continue
        }
        // A failing analysis yields an empty result for the file.
        val result: FileResult = try {
            analyzeText(ctx, rel, text, deadline, options.sizeLimits)
        } catch (e: Exception) {
            FileResult(rel, emptyList(), FileFacts(classifyInstructionFile(rel)), text, null)
        }
        // A failed file is still listed among checked files, only with no findings.
        files.add(rel); results.add(result)
        var ds = result.diagnostics
        // A folder that is not a project root and whose referenced paths are
        // mostly missing looks like a copied instruction file: its CD002
        // findings are replaced by one INFO.
        val ps = result.facts.paths
        // Example: 4 missing of 6 checked gives 8 ≥ 6, so the replacement applies; 3 of 10 gives 6
        // < 10, so it does not.
        if (copied && ps != null && ps.missing >= 3 && ps.missing * 2 >= ps.checked) {
            ds = ds.filter { it.ruleId != "CD002" } + mkDiag(
                "CD002", Severity.INFO, rel, 0, 0, maxOf(1, splitLines(text).firstOrNull()?.length ?: 0),
                "Not a project root: this folder is not a git repository root and has no manifest (package.json, pyproject.toml, go.mod, ...), and ${ps.missing} of ${ps.checked} referenced paths are missing. It looks like a copy of an instruction file, so path checks were skipped.",
                data = mapOf("kind" to "not-project-root"))
        }
        // Partial-coverage disclosure: every limit that left part of this
        // file unscanned is reported as a skipped entry.
        if (result.facts.timedOut) skipped.add(SkippedFile(rel, "only partly checked: the run used up its time budget", true))
        if (result.facts.spansCapped) skipped.add(SkippedFile(rel, "more than 20000 code spans or links; the rest were not checked", true))
        if (result.facts.longLines > 0) skipped.add(SkippedFile(rel, "${result.facts.longLines} line(s) longer than 4000 characters were not checked", true))
        diags.addAll(ds)
    }

    // Sparse checkout: findings marked sparse prove nothing and are dropped.
    if (ctx.sparse)
        // This also removes cd findings, whose data carries the context's sparse flag, which is
        // true here.
        diags = ArrayList(diags.filter { it.data["sparse"] != true })

    // Cross-file rules run only when not ignored.
    if ("CD005" !in ignore) diags.addAll(crossFileConflicts(results))
    if ("CD007" !in ignore) diags.addAll(crossFileDuplicates(results))
    // CD006: stale version claims, only with the stale option and in a git checkout.
    if (options.stale && "CD006" !in ignore && ctx.gitRoot != null) diags.addAll(Git.staleness(ctx, results, options))

    // Final filter: ignored rules go, and CD006 only with the stale option.
    val diagsAfter = diags.filter { d ->
        d.ruleId !in ignore && (d.ruleId != "CD006" || options.stale)
    }

    return WorkspaceResult(ctx.root, files, skipped, sortDiags(diagsAfter), System.currentTimeMillis() - t0)
}

/** Path of abs relative to the context root, or null when it is the root
 *  itself or lies outside it (after normalization). */
fun relOf(ctx: RepoContext, abs: String): String? {
    // Both paths are made absolute and normalized, so ".." segments cannot escape the root check.
    val root = File(ctx.root).absoluteFile.normalize().toPath()
    val p = File(abs).absoluteFile.normalize().toPath()
    // Path.startsWith compares whole components, so /repo2 is not inside /repo.
    if (!p.startsWith(root)) return null
    val r = root.relativize(p).toString().replace(File.separatorChar, '/')
    return if (r.isEmpty() || r.startsWith("..")) null else r
}

/** Stable ordering: file, line, column, rule. */
fun sortDiags(diags: List<Diagnostic>) = diags.sortedWith(compareBy<Diagnostic> { it.file }.thenBy { it.line }.thenBy { it.column }.thenBy { it.ruleId })

/** Cross-file conflict rule (CD005): instruction files in the same scope
 *  that tell an agent different commands for the same verb. A conflict is
 *  reported only when the two command sets for a verb share no key. */
fun crossFileConflicts(results: List<FileResult>): List<Diagnostic> {
    val out = ArrayList<Diagnostic>()
    // Insertion order keeps groups in the order their first file appears in results.
    val groups = LinkedHashMap<String, MutableList<FileResult>>()
    for (r in results) {
        val k = r.facts.kind
        // Files with no kind, SKILL.md files and scoped Copilot rules never take part in
        // conflicts.
        if (k == null || k == "SKILL.md" || k == "copilot-scoped") continue
        val key = scopeDirOf(r.rel) // one conflict domain per scope directory
        groups.getOrPut(key) { mutableListOf() }.add(r)
    }
    for (list in groups.values) {
        for (a in list.indices) for (b in list.indices) {   // every ordered pair, so each file gets its finding
            if (a == b) continue
            val aR = list[a]; val bR = list[b]
            // Verb keys may carry extra parts after a NUL separator; only the part before it is
            // shown.
            for ((verb, cmdsB) in bR.facts.verbs) {
                val cmdsA = aR.facts.verbs[verb]
                if (cmdsA == null || cmdsA.isEmpty() || cmdsB.isEmpty()) continue
                // Disjoint = conflict. Overlap (any shared key) = compatible.
                val keysA = cmdsA.map { it.key }.toSet()
                // Example: A says {npm test} and B says {pnpm test}: disjoint, so B is reported
                // against A, and the reverse pair reports A against B.
                if (cmdsB.any { it.key in keysA }) continue
                // The finding is placed at B's first command for the verb.
                val first = cmdsB[0]
                val verbName = verb.split('\u0000')[0]
                out.add(mkDiag("CD005", Severity.INFO, bR.rel, first.line, first.col, first.endCol,
                    "${baseName(bR.rel)} says `${first.display}` to $verbName, but ${aR.rel} says `${cmdsA[0].display}`. Agents get different instructions.",
                    related = listOf(Related(aR.rel, cmdsA[0].line, cmdsA[0].col, cmdsA[0].endCol, "${aR.rel}: `${cmdsA[0].display}`")),
                    data = mapOf("kind" to "conflict", "verb" to verbName)))
            }
        }
    }
    // One finding per file position.
    val seen = HashSet<String>()
    // With three conflicting files, each position keeps only its first finding, the one against
    // the earliest partner.
    return out.filter { seen.add("${it.file}:${it.line}:${it.column}") }
}

/** Replacement for a version claim that contradicts a pin: the pinned
 *  version cut to the claim's number of components, placed over the last
 *  occurrence of the claimed version inside the claim span. */
private fun versionFix(lineText: String, startCol: Int, endCol: Int, verStr: String, src: VersionSource): Triple<Int, Int, String>? {
    // A source with no parsed components gives no fix.
    val pin = src.ver ?: return null
    val claimed = verStr.split('.').size
    // Example: pin [20, 11, 1] with claim "18" gives "20", with "18.0" gives "20.11"; a shorter
    // pin is used whole.
    val newVer = pin.take(maxOf(1, minOf(claimed, pin.size))).joinToString(".")
    // Searches backward from the span end; the hit is used only if it lies wholly inside the claim
    // span.
    val idx = lineText.lastIndexOf(verStr, endCol - 1)
    if (idx >= startCol && idx + verStr.length <= endCol) return Triple(idx, idx + verStr.length, newVer)
    return null
}

/** Split an inline glob value on top-level commas only (`{}` braces kept). */
fun splitOutsideBraces(t: String): List<String> {
    // depth counts open braces; a stray closing brace at depth zero is ignored rather than going
    // negative.
    val out = ArrayList<String>(); var depth = 0; var st = 0
    for (i in t.indices) {
        if (t[i] == '{') depth++
        else if (t[i] == '}' && depth > 0) depth--
        else if (t[i] == ',' && depth == 0) { out.add(t.substring(st, i)); st = i + 1 }
    }
    // The last part is always added: "" gives [""], and "a," gives ["a", ""], which callers drop
    // when trimmed empty.
    out.add(t.substring(st)); return out
}
