/*
 * Decides, from the prose around a path mention in a line of text, whether that mention is negated
 * or historical and whether the path is something to be created rather than expected to exist.
 * contextBefore and contextAfter cut up to CONTEXT_CHARS characters on each side, trimmed to the
 * current clause, and stripSpans blanks code spans and joins dotted abbreviations before any
 * pattern is tried. negated runs governingClause and negatedBefore on the left side, then
 * NEG_AFTER on the right; createdBefore and CREATE_AFTER play the same role for creation wording.
 * The patterns are case-insensitive and keep no state between calls.
 */
package zovo.contextdrift.engine

/**
 * Shared case-insensitive option, so "Deprecated" and "deprecated" match alike.
 */
private val I = RegexOption.IGNORE_CASE

/* Historical instruction before the path. This includes projects that moved from one tool
   or package name to another. */
val NEG_BEFORE = Regex(
    "(?:\\b(?:no|not|never|don'?t|doesn'?t|do not|does not|isn'?t|aren'?t|wasn'?t|weren'?t|cannot|can'?t|won'?t|" +
        "avoid|instead of|rather than|no longer|deprecated|removed|former|formerly|previously|legacy|replaced|" +
        "stop using|stopped using|without|unlike|versus|vs\\.?|nor|" +
        "old|obsolete|used to|switched from|moved from|migrated from|renamed from|upgraded? from|migrating from|" +
        "forbidden|banned|prohibited)\\b|~~)[^.;!?]*\$", I,
)

/* Historical note after the path. A few leading words may sit between the path and the note
   ("`x` config file is removed"). */
val NEG_AFTER = Regex(
    """^(?:\s*(?:[\w-]+\s+){0,3}?(?:is|was|are|were|has been|have been|got)\s+(?:now\s+)?(?:removed|deleted|deprecated|gone|renamed|replaced|obsolete|retired|dropped|forbidden|banned)\b""" +
        """|\s*(?:\(|\u2014|\u2013|-|:)?\s*(?:deprecated|removed|old|legacy|obsolete|no longer)\b""" +
        // "no longer" may follow up to 3 words; a negated "exist"/"work" may follow up to 2.
        """|\s*(?:[\w-]+\s+){0,3}?no longer\b""" +
        """|\s*(?:[\w-]+\s+){0,2}?(?:doesn'?t|does not|won'?t|will not)\s+(?:exist|work)\b""" +
        """|\s*~~)""", I,
)

/* Source that creates or claims the target. */
val CREATE_BEFORE = Regex(
    "\\b(?:create|creates|created|creating|add|adds|adding|generate[sd]?|generating|write|writes|written|writing|emit|emits|" +
        /* write/written/writing: the writer IS the creator ("run the script to write it", "writing it out to <path>",
           "it is written at <path>"); a path after one of these did not exist and must not be invalidated as moved. */
        "touch|mkdir|scaffold|will be|would be|e[._]g[._]?|eg|i[._]e[._]?|for example|for instance|such as|examples?|" +
        "look for|check for|search for|detect|whether|any of|optionally|optional|if (?:you )?(?:have|need|want)|" +
        "if present|if it exists|save (?:it )?(?:to|as)|rename(?:d)? (?:it )?to|move(?:d)? (?:it )?to|copy (?:it )?to|" +
        "produces?|goes to|lands in|named|called|" +
        "make sure|ensure|ensures|expects?|may|might|could|would|" +
        "regenerate[sd]?|regenerating|rebuild|exports?|" +
        "retained in|re-?create[sd]?|codegen|branch(?:es)?|sibling|defaults? to|for a starter with|naming|" +
        /* "naming … ending in" / "ending in" / "emitted": a literal the code produces/passes to a generator — a produced artifact */
        "ending in|ends? (?:with|in)|end in|emitted|" +
        /* suffixed/prefixed/stored: a literal the code WRITES onto names or files ("prefix keys with", "suffixed"); that
           literal doesn't exist on disk, so a path beside it is not a moved source */
        "suffix(?:ed)?|prefix(?:ed)?|stored|saved|persisted|cached|remembered|logged|organi[sz]ed by|by category|" +
        /* "Rewrites from X" / "Overwrites X from": the writer BUILDS the target from X — X is a source it consumes, not a
           moved path. */
        "rewrites?|overwrites?|replays? from|reads? back|" +
        /* a git SUBMODULE is a separate sibling repo, not a package in this one ("the X submodule") */
        "submodules?|" +
        /* "<path> subpath" / "wildcard export-resolved subpath": a subpath/export glob call site, not a moved on-disk path */
        "subpaths?|wildcard)\\b[^.;!?]*\$", I,
)

/* Creation words checked only among the last four words of the final sentence before the path, so a clause
   about something else doesn't carry over. */
private val CREATE_NEAR = Regex("\\b(?:new|like|into|either|output|outputs|locally)\\b", I)
/**
 * A terminator counts only when whitespace or the end follows it, so "v1.2" or "a.b" never splits
 * a sentence.
 */
private val SENTENCE_SPLIT = Regex("[.;!?](?:\\s|$)")
/**
 * Runs of whitespace, so repeated spaces never produce empty words for takeLast(4).
 */
private val WS = Regex("\\s+")

/**
 * True when creation or hedging wording governs the text before a path: first the broad
 * CREATE_BEFORE check over the last sentence, then CREATE_NEAR over only its last four words.
 */
fun createdBefore(b: String): Boolean {
    // The trailing [^.;!?]*$ lets a keyword count only after the last sentence mark, so
    // "Generated. See" does not match.
    if (CREATE_BEFORE.containsMatchIn(b)) return true
    // Example: "Done. Put it into" splits into "Done" and "Put it into", whose last four words
    // contain "into", giving true; "Put it into the old folder and read" gives false, as "into"
    // falls outside "old folder and read".
    val clause = b.split(SENTENCE_SPLIT).last().trim()
    return CREATE_NEAR.containsMatchIn(clause.split(WS).takeLast(4).joinToString(" "))
}

/* Wording after the path saying it is created, generated, optional, local or not yet present. */
val CREATE_AFTER = Regex(
    "^(?:[^.;!?]*?\\b(?:will be|is|are|gets|get|be)\\s+(?:auto-?)?(?:created|generated|written|produced|built|emitted|downloaded|installed)\\b" +
        "|\\s*\\(?\\s*(?:generated|created|gitignored|ignored|local(?:ly)?|optional|if present|if it exists|if exists|not committed|untracked|when present|once created)\\b" +
        "|[^.;!?]*\\bif (?:it |they )?(?:exists?|present)\\b" +
        "|[^.;!?]*\\b(?:does ?n[o']t exist yet|not exist yet|to be created)\\b" +
        "|[^.;!?]*\\b(?:folder|directory|dir|file)?\\s*exists\\b" +
        "|[^.;!?]*\\bgenerated\\b" +
        "|[^.;!?]*\\b(?:git )?submodule\\b" +
        /* a subpath / import alias and a config-resolved dir annotation ("(state dir)") name a path, not a moved on-disk target */
        "|[^.;!?]*\\bsubpath\\b" +
        "|\\s*(?:alias|aliases)\\b" +
        "|\\s*\\(\\s*(?:state|cache|runtime|data|log|logs|output|tmp|temp|user|home|config)\\s+(?:dir|directory|folder|file)\\b)", I,
)

/**
 * Matches heading words such as "Example" or "Output format"; word boundaries keep "formatting" or
 * "outputs" from matching.
 */
val EXAMPLE_HEADING = Regex("\\b(?:examples?|samples?|templates?|placeholders?|illustrations?|format|output)\\b", I)

/**
 * Matches wording that places a path in another package, checkout or root.
 */
val ELSEWHERE = Regex(
    "\\b(?:" +
        // scoping to another package or project ("in its own package", "from the workspace"); "from this package"
        // has no listed modifier, so it stays checkable
        "(?:inside|in|from|within|under)\\s+(?:its|the|each|that|a|every|their|your)\\s+(?:own\\s+)?(?:package|workspace|app|project|sub-?project|module|crate|playground|library)(?:\\s+(?:dir(?:ectory)?|folder))?" +
        "|per[- ](?:package|app|project|workspace)" +
        /* the workspace/monorepo root ("from the monorepo parent root", "from the workspace root") is not this repo, so a
           path scoped to it is not checkable here; THIS repo's root ("from the repo root") stays checkable */
        "|(?:from|at|in)\\s+(?:the\\s+)?(?:workspace|monorepo|parent|outer|top-level)\\s+root" +
        "|outside\\s+(?:this|the)\\s+repo" +
        // upstream, library or neighbouring-repo scoping: the path resolves in another checkout, not this one
        "|upstream" +
        "|(?:from|in)\\s+the\\s+(?:library|other\\s+repo|parent\\s+repo)" +
        "|(?:separate|nested|other|another)\\s+(?:nested\\s+)?(?:repo|repository|package|project)" +
        "|(?:library|upstream|template|vendor)'s" +
        ")\\b", I,
)
/* Characters of line context taken on either side of a mention. */
const val CONTEXT_CHARS = 200

/**
 * Returns the text just before column col, clipped to CONTEXT_CHARS, cut at the last sentence
 * boundary and stripped of trailing backticks; prevText tops it up only when the whole line prefix
 * fits.
 */
fun contextBefore(lineText: String, col: Int, prevText: String?): String {
    var start = maxOf(0, col - CONTEXT_CHARS)
    // an odd number of backticks before the window means it starts inside a code span; skip past its closing backtick
    if (start > 0 && lineText.substring(0, start).count { it == '`' } % 2 == 1) {
        // Example: col 250 gives start 50; if one backtick lies in [0, 50), start moves past the
        // next backtick, but only when that backtick sits before col, otherwise the window keeps
        // its raw start.
        val nb = lineText.indexOf('`', start)
        if (nb in 0 until col) start = nb + 1
    }
    // minOf clamps both ends, so a col past the line end yields the tail instead of throwing.
    var s = lineText.substring(minOf(start, lineText.length), minOf(col, lineText.length))
    // Example: col 30 with start 0 gives s of length 30, equal to col, so the last 170 characters
    // of prevText are prepended with a space; a window starting after 0 has s shorter than col and
    // gets nothing.
    if (prevText != null && prevText.isNotEmpty()) {
        /* when the whole line prefix fits in the window, fill the remaining budget from the previous text */
        if (s.length == col && s.length < CONTEXT_CHARS) s = prevText.takeLast(CONTEXT_CHARS - s.length) + " " + s
    }
    // Each boundary is a mark plus a space, so substring(cut + 2) drops both: "Build it. Then run"
    // gives "Then run". A mark with no following space is not a cut.
    val cut = maxOf(s.lastIndexOf(". "), s.lastIndexOf("; "), s.lastIndexOf("! "), s.lastIndexOf("? "))
    // keep only the text after the last sentence or clause boundary, without trailing backticks
    return (if (cut >= 0) s.substring(cut + 2) else s).replace(Regex("`+\$"), "")
}

/**
 * Text after the mention, up to CONTEXT_CHARS characters, with leading backticks dropped so a
 * closing code-span backtick doesn't precede the wording.
 */
fun contextAfter(lineText: String, endCol: Int): String {
    // Empty when the mention ends at or past the line end, which keeps the substring in range.
    if (endCol >= lineText.length) return ""

    return lineText.substring(endCol, minOf(lineText.length, endCol + CONTEXT_CHARS)).replace(Regex("^`+"), "")
}
/* Code spans become spaces and dots inside words become underscores, so "e.g." reads as "e_g". */
private val SPAN_RE = Regex("`[^`]*`")

/**
 * Matches a dot whose next character is neither whitespace nor another dot, so "e.g. x" becomes
 * "e_g. x" while a sentence-ending ". " survives for the clause splitters.
 */
private val INNER_DOT = Regex("\\.(?=[^\\s.])")

/**
 * Spans are replaced first, so a dotted path inside backticks becomes one space and never reaches
 * INNER_DOT.
 */
fun stripSpans(t: String): String = SPAN_RE.replace(t, " ").replace(INNER_DOT, "_")
/* The clause that governs the mention: only what follows the last clause pivot, independent-clause comma or
   clause-opening "and" carries the negation for it. */
private val CLAUSE_PIVOT = Regex("\\b(?:until|unless|before|once|but|otherwise|then)\\b", RegexOption.IGNORE_CASE)

/**
 * Words that invert a negation before them ("don't forget to", "never skip"); used only by
 * negatedBefore.
 */
private val NEG_FLIP = Regex("\\b(?:without|forget(?:ting)?|fail(?:ing)?\\s+to|skip(?:ping)?|omit(?:ting)?|ignor(?:e|ing))\\b", RegexOption.IGNORE_CASE)

/**
 * A remainder opening with one of these words continues the previous clause, so the comma or "and"
 * before it never starts a new governing clause.
 */
private val CONTINUES = Regex(
    "^\\s*(?:or|and|nor|which|that|who|where|whose|e_g|i_e|eg|ie|for example|for instance|such as|like|including|especially|etc|neither|not)\\b",
    RegexOption.IGNORE_CASE,
)
/* A clause that opens with a command ("use Y", "just run Z"). */
private val IMPERATIVE = Regex(
    "^\\s*(?:(?:always|just|instead|then|also|first|only|please)\\s+)?" +
        "(?:run|use|call|invoke|execute|regenerate|rebuild|try|prefer|start|launch|type)\\b",
    RegexOption.IGNORE_CASE,
)
/* A clause head that is nothing but a negation ("do not", "don't", "never"). */
private val BARE_NEG = Regex("^\\s*(?:please\\s+)?(?:do not|don'?t|never|not|no)(?:\\s+ever)?\\s*\$", RegexOption.IGNORE_CASE)
/* A clause introducing an alternative ("instead of X", "unlike Y") with no comma of its own. */
private val INTRO_ALT = Regex("^\\s*(?:instead of|unlike|rather than|as opposed to|compared (?:to|with))\\b[^,]*$", RegexOption.IGNORE_CASE)
/* After a flipping word, only an optional verb or article before the mention. */
private val FLIP_DIRECT = Regex("^\\s*(?:(?:first|also|always|ever)\\s+)?(?:(?:to\\s+)?(?:run|running|call|calling|invoke|invoking|execute|executing|use|using)\\s+)?(?:(?:the|a)\\s+)?\$", RegexOption.IGNORE_CASE)

/**
 * Word-bounded, so "band" or "android" never count as a conjunction.
 */
private val AND_RE = Regex("\\band\\b", RegexOption.IGNORE_CASE)

private val TRAILING_WS = Regex("\\s+\$")

/**
 * Returns the tail of b that decides negation for the mention; cut is its start offset, clamped at
 * 0 wherever it indexes b, and the whole of b comes back when no boundary moves it past 0.
 */
fun governingClause(b: String): String {
    // cut starts from lastEnd over the pivot words, and a later comma or "and" can only move it
    // forward.
    var cut = lastEnd(CLAUSE_PIVOT, b)
    val comma = b.lastIndexOf(',')
    if (comma > cut) {
        // independent-clause comma: a real subject or command follows; a command right after a bare
        // negation ("don't, use Y") stays governed by it
        val rest = b.substring(comma + 1)
        // The comma splits only when rest doesn't continue the clause and either wordCount gives
        // at least two or rest is a command whose lead-in up to the comma isn't a bare negation.
        // Example: in "Don't, run" with rest under two words, BARE_NEG matches "Don't", so cut
        // stays and "Don't" still governs.
        if (!CONTINUES.containsMatchIn(rest) &&
            (rest.wordCount() >= 2 || IMPERATIVE.containsMatchIn(rest) &&
                !BARE_NEG.containsMatchIn(b.substring(cut.coerceAtLeast(0), comma).split(',')[0])
            )
        ) {
            cut = comma + 1
        } else if (rest.wordCount() == 0) {
            // nothing after the comma: an introduced alternative before it ("instead of X,") opens a new clause
            val g = b.substring(cut.coerceAtLeast(0), comma)
            // Example: "Instead of the old script," with nothing after the comma moves cut past
            // the comma, since that lead-in has no comma of its own.
            if (INTRO_ALT.containsMatchIn(g)) {
                cut = comma + 1
            }
        }
    }
    // "do not X and Y": the negation governs both unless a longer clause follows the "and", or a short
    // command follows a lead-in of at least four words
    val and = lastEnd(AND_RE, b)
    if (and > cut && !CONTINUES.containsMatchIn(b.substring(and))) {
        val rest = b.substring(and)
        // The "and" opens a new clause when wordCount gives its remainder three or more, or when
        // the remainder is a command and the text between cut and and - 3 counts at least four
        // words.
        if (rest.wordCount() >= 3 ||
            IMPERATIVE.containsMatchIn(rest) &&
            b.substring(cut.coerceAtLeast(0), (and - 3).coerceAtLeast(cut.coerceAtLeast(0))).wordCount() >= 4
        ) {
            cut = and
        }
    }
    // A cut of zero or below returns b unchanged.
    return if (cut > 0) b.substring(cut) else b
}

/**
 * True when the governing clause carries a negation word, unless the last flipping word is itself
 * negated and directly precedes the mention.
 */
fun negatedBefore(b: String): Boolean {
    val t = governingClause(b)
    if (!NEG_BEFORE.containsMatchIn(t)) return false
    // a negated flipping word ("don't forget to run `x`") cancels out when it directly governs the mention
    NEG_FLIP.findAll(t).lastOrNull()?.let { f ->
        if (NEG_BEFORE.containsMatchIn(t.substring(0, f.range.first).replace(TRAILING_WS, " x"))) {
            // Example: "don't forget to run " — the prefix "don't ", turned into "don't x",
            // matches NEG_BEFORE, and " to run " fits FLIP_DIRECT, so the result is false.
            return !t.substring(f.range.last + 1).contains(FLIP_DIRECT)
        }
    }
    return true
}

/**
 * Null or empty line text gives false. The before-context is tested first and short-circuits, so
 * the after-context is tried only when it finds no negation; both sides pass through stripSpans so
 * text inside backticks can't supply negation words.
 */
fun negated(lineText: String?, col: Int, endCol: Int, prevText: String?): Boolean {
    if (lineText.isNullOrEmpty()) return false
    val b = stripSpans(contextBefore(lineText, col, prevText))
    if (negatedBefore(b)) return true
    return NEG_AFTER.containsMatchIn(stripSpans(contextAfter(lineText, endCol)))
}

/**
 * Joins the clause before the mention, the mention itself and the after-text up to its first
 * sentence end, with spaces between, then strips spans across the whole result.
 */
fun sentenceAround(lineText: String, col: Int, endCol: Int, prevText: String?): String {
    val after = contextAfter(lineText, endCol)
    // -1 when no sentence end occurs, and then the whole after-context is kept.
    val stop = SENT_STOP.find(after)?.range?.first ?: -1
    return stripSpans(
        contextBefore(lineText, col, prevText) + " " +
            lineText.substring(minOf(col, lineText.length), minOf(endCol, lineText.length)) + " " +
            (if (stop >= 0) after.substring(0, stop) else after)
    )
}
/* Sentence end that cuts the text after a mention. */
private val SENT_STOP = Regex("[.;!?](?:\\s|\$)")
