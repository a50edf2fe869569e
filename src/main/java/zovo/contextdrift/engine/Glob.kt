/*
 * Compiles slash-separated glob patterns once and then matches them against repo-relative paths.
 * compileGlob first expands brace groups through expandBraces, then splits each alternative on
 * '/', turns every segment into tokens with compileSegment and stores `**` as null. globMatch
 * splits the path the same way and tries each alternative with segsMatch, a backwards table over
 * pattern and path segments that calls segmentMatch for each segment pair. An optional shared
 * Budget is charged per character step there, and GlobBudgetExceeded is thrown once it goes
 * negative; isGlob is a separate regex test.
 */
package zovo.contextdrift.engine

// Doublestar glob for manifest patterns vs. repo-relative POSIX paths.
//
//   *        any run of characters within one path segment
//   **       any number (including zero) of segments
//   ?        one character within a segment
//   [abc] [a-z] [!abc]   character class within a segment
//   {a,b,c}  match any of the listed alternatives
// Note: {} expansion is performed before globbing (see compileGlob).

private const val MAX_GLOB_CHARS = 512
private const val MAX_GLOB_SEGMENTS = 64
// Cap on the number of brace-expanded alternatives. This is a memory
// (eager-expansion) guard; matching work itself is bounded by the Budget.
private const val MAX_BRACE_EXPANSIONS = 32

/**
 * Expands {a,b,c} brace alternation into the full set of literal patterns.
 * The first top-level group is split on its depth-0 commas, and each
 * resulting pattern is expanded again recursively. Returns false when the
 * expansion count exceeds MAX_BRACE_EXPANSIONS (adversarial-pattern guard),
 * or when the input `out` list already has too many entries or the recursion
 * is too deep.
 */
private fun expandBraces(glob: String, out: MutableList<String>, depth: Int): Boolean {
    if (out.size > MAX_BRACE_EXPANSIONS || depth > 8) return false
    // Find the outermost brace group.
    var open = -1
    var level = 0
    var i = 0
    while (i < glob.length) {
        val c = glob[i]
        // A backslash skips itself and the next character, so an escaped brace or comma never
        // opens, closes or splits a group.
        if (c == '\\') {
            i += 2
            continue
        }
        if (c == '{') {
            if (level == 0) open = i
            level++
        } else if (c == '}' && level > 0) {
            level--
            if (level == 0) {
                // Split the group interior on depth-0 commas.
                val body = glob.substring(open + 1, i)
                val alts = ArrayList<String>()
                var innerLevel = 0
                var st = 0
                var j = 0
                while (j < body.length) {
                    val d = body[j]
                    if (d == '\\') {
                        j += 2
                        continue
                    }
                    // innerLevel tracks nesting inside the group, so "a,{b,c}" splits into "a" and
                    // "{b,c}", and the inner group is expanded by the recursive call.
                    if (d == '{') innerLevel++ else if (d == '}') innerLevel--
                    else if (d == ',' && innerLevel == 0) {
                        alts.add(body.substring(st, j))
                        st = j + 1
                    }
                    j++
                }
                // Adds the text after the last depth-0 comma, so a trailing comma yields an empty
                // alternative: "{a,}" gives "a" and "".
                alts.add(body.substring(minOf(st, body.length)))
                if (alts.size < 2) {
                    // A single-element or empty group ({a} or {}) is a literal
                    // in glob semantics — braces are only special around a real
                    // comma alternation. Keep scanning instead of bailing out.
                    i++
                    continue
                }
                // Only the first complete group is expanded here, and later groups are handled by
                // recursion: "src/{a,b}.kt" becomes "src/a.kt" and "src/b.kt".
                val pre = glob.substring(0, open)
                val post = glob.substring(i + 1)
                for (a in alts) {
                    if (!expandBraces(pre + a + post, out, depth + 1)) return false
                }
                return true
            }
        }
        i++
    }
    // No expandable group is left, so the pattern is recorded as one finished alternative.
    out.add(glob)
    return out.size <= MAX_BRACE_EXPANSIONS
}

private fun compileSegment(seg: String): CompiledSegment {
    val toks = ArrayList<GTok>()
    var i = 0
    while (i < seg.length) {
        val c = seg[i]
        when {
            // Runs of '*' collapse into one Star token, which leaves segmentMatch a single
            // backtrack point for them.
            c == '*' -> if (toks.isEmpty() || toks.last() != GTok.Star) toks.add(GTok.Star)
            c == '?' -> toks.add(GTok.Any)
            c == '[' -> {
                // The closing bracket is searched from i + 2, so `[]...]` keeps `]` as a member.
                val end = if (i + 2 <= seg.length) seg.indexOf(']', i + 2) else -1
                // An unclosed '[' is treated as a literal bracket.
                if (end < 0) {
                    toks.add(GTok.Lit(c))
                } else {
                    var body = seg.substring(i + 1, end)
                    var neg = false
                    if (body.startsWith("!") || body.startsWith("^")) {
                        neg = true
                        body = body.substring(1)
                    }
                    val ranges = ArrayList<Pair<Int, Int>>()
                    var k = 0
                    while (k < body.length) {
                        // "a-z" becomes the code range (97,122); a '-' that is first or last stays
                        // a single member, and a reversed range such as "z-a" can never hit.
                        if (k + 1 < body.length && body[k + 1] == '-' && k + 2 < body.length) {
                            ranges.add(body[k].code to body[k + 2].code)
                            k += 3
                        } else {
                            ranges.add(body[k].code to body[k].code)
                            k++
                        }
                    }
                    toks.add(GTok.Cls(neg, ranges))
                    // The i++ below then moves past the closing ']'.
                    i = end
                }
            }
            // A trailing backslash with nothing after it falls through to the literal branch.
            c == '\\' && i + 1 < seg.length -> {
                i++
                toks.add(GTok.Lit(seg[i]))
            }
            else -> toks.add(GTok.Lit(c))
        }
        i++
    }
    return CompiledSegment(toks)
}

private fun tokMatches(tok: GTok, ch: Char): Boolean = when (tok) {
    is GTok.Lit -> tok.c == ch
    GTok.Any -> true
    is GTok.Cls -> {
        val code = ch.code
        val hit = tok.ranges.any { code >= it.first && code <= it.second }
        if (tok.neg) !hit else hit
    }
    // segmentMatch never reaches this arm, because it checks for Star before calling tokMatches.
    GTok.Star -> true
}

private fun segmentMatch(cs: CompiledSegment, s: String, budget: Budget?): Boolean {
    // When the segment is flagged literal, the comparison is direct and charges no budget.
    if (cs.literal) return cs.text == s
    val toks = cs.toks
    var ti = 0
    var si = 0
    var starTi = -1
    var starSi = 0
    // Wildcard matching with one backtrack point: for "*.kt" against "a.kt", '.' first fails on
    // 'a', so starSi advances to 1 and matching resumes after the star, which succeeds; every
    // step, including the star step, costs one budget unit.
    while (si < s.length) {
        if (budget != null) {
            budget.left--
            if (budget.left < 0) throw GlobBudgetExceeded()
        }
        if (ti < toks.size && toks[ti] !is GTok.Star && tokMatches(toks[ti], s[si])) {
            ti++; si++
        } else if (ti < toks.size && toks[ti] is GTok.Star) {
            starTi = ti; ti++; starSi = si
        } else if (starTi >= 0) {
            ti = starTi + 1; starSi++; si = starSi
        } else return false
    }
    // Trailing stars can match the empty remainder.
    while (ti < toks.size && toks[ti] is GTok.Star) ti++
    return ti == toks.size
}

/** Compile a glob pattern (with optional brace alternation). Call once per
 *  pattern, then reuse across every path being tested. Returns null on a
 *  pattern exceeding the length/segment/expansion caps. */
fun compileGlob(glob: String): CompiledGlob? {
    if (glob.length > MAX_GLOB_CHARS) return null
    val alts = ArrayList<String>()
    if (!expandBraces(glob, alts, 0)) return null
    val out = ArrayList<List<CompiledSegment?>>()
    for (a in alts) {
        val segs = ArrayList<CompiledSegment?>() // null marks a `**` segment
        var lastStar = false
        for (raw in a.split('/')) {
            // Empty pieces are skipped, so leading, trailing or doubled slashes do not count as
            // segments, just as in globMatch.
            if (raw.isEmpty()) continue
            if (raw == "**") {
                // Collapse adjacent `**` segments to a single recursive segment.
                if (!lastStar) segs.add(null)
                lastStar = true
            } else {
                lastStar = false
                segs.add(compileSegment(raw))
            }
        }
        // The segment cap applies to each alternative after `**` runs have been collapsed.
        if (segs.size > MAX_GLOB_SEGMENTS) return null
        out.add(segs)
    }
    return CompiledGlob(out)
}

/** Iterative segment matcher (DP over pattern index × path index); the step
 *  budget is charged inside segmentMatch. */
private fun segsMatch(p: List<CompiledSegment?>, s: List<String>, budget: Budget?): Boolean {
    val pn = p.size
    val sn = s.size
    // dp[pi][si] = p[pi:] matches s[si:]; filled backwards.
    var next = BooleanArray(sn + 1)
    next[sn] = true // empty pattern remainder matches empty path remainder
    for (pi in pn - 1 downTo 0) {
        val cur = BooleanArray(sn + 1)
        val ps = p[pi] // null segment means `**`
        // si runs downward so that cur[si + 1] is already filled when `**` consumes one segment;
        // with pattern [**, "*.kt"] and path ["src","a.kt"], cur[1] is true and so cur[0] becomes
        // true.
        for (si in sn downTo 0) {
            cur[si] = if (ps == null) {
                // `**` matches zero segments (next) or consumes one (cur shifted)
                next[si] || (si < sn && cur[si + 1])
            } else {
                // Short-circuiting means segmentMatch runs, and spends budget, only where the rest
                // of the pattern can still match.
                si < sn && next[si + 1] && segmentMatch(ps, s[si], budget)
            }
        }
        next = cur
    }
    return next[0]
}

/** Test a precompiled alternative set against one repo-relative POSIX path.
 *  `budget`, when given, bounds the total matching work and may be shared
 *  across calls. */
fun globMatch(compiled: CompiledGlob?, p: String, budget: Budget? = null): Boolean {
    // A pattern that compileGlob rejected matches no path.
    if (compiled == null) return false
    val s = p.split('/').filter { it.isNotEmpty() }
    // The first matching alternative ends the search, and all alternatives draw on the same
    // budget.
    for (alt in compiled.alts) {
        if (segsMatch(alt, s, budget)) return true
    }
    return false
}

/** True when the string is a glob rather than a plain literal path prefix.
 *  The {}-with-comma branch is the brace alternation; a single-element or
 *  empty group ({} / {a}) is a literal here as well as in globMatch. */
fun isGlob(s: String): Boolean = IS_GLOB.containsMatchIn(s)

/**
 * Matches '*' or '?', a bracket with at least one character inside, or a brace group containing a
 * comma with no nested braces, so "[]" and "{a}" are not counted as globs.
 */
private val IS_GLOB = Regex("""[*?]|\[[^\]]+\]|\{[^{}]*,[^{}]*\}""")
