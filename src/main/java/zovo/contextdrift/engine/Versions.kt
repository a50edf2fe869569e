/*
 * Parses loose version strings into integer component lists, compares them, and tests them against
 * npm-style and PEP 440-style ranges. It also holds the regexes that find runtime-version claims
 * in prose, and it gathers the pins and ranges a repository declares for Node, Python and Go.
 * claimConsistent checks a claim against one source: pins are matched by prefix or minimum, and
 * ranges go through claimFitsRange, which probes candidate versions with satisfiesRange and
 * satisfiesComparator. versionSources reads files through RepoContext and memoizes per language
 * and directory, so later calls for the same pair reuse the first list.
 */
package zovo.contextdrift.engine

import java.math.BigInteger

/**
 * This is not anchored at the end, so trailing text such as "-rc1" is ignored. Minor and patch may
 * each be a wildcard.
 */
private val VER = Regex("""^\s*v?(\d+)(?:\.(\d+|[xX*]))?(?:\.(\d+|[xX*]))?""")
private val DIGITS = Regex("^\\d+$")
private val COMP = Regex("""^(\^|~=|~|>=|<=|>|<|===|==|=|!=)?\s*v?(.+)$""")
private val HYPHEN_RANGE = Regex("""^v?([\d.xX*]+)\s+-\s+v?([\d.xX*]+)$""")
private val OP_SPACE = Regex("""(>=|<=|~=|==|!=|>|<|\^|~|=)\s+""")
private val COMP_SPLIT = Regex("[\\s,]+")
private val NUMS = Regex("\\d+(?:\\.\\d+){0,2}")

/**
 * Returns one to three components, or null when no leading number exists. For example, "v3.11.4"
 * gives [3,11,4] and "18.x.5" gives [18]. The result is never empty.
 */
fun parseVer(s: String): List<Int>? {
  val m = VER.find(s) ?: return null
  val out = mutableListOf(m.groupValues[1].toIntSafe())
  val g2 = m.groups[2]?.value
  if (g2 != null) {
    // A wildcard minor ends the version; anything after it is ignored.
    if (!DIGITS.matches(g2)) return out
    out.add(g2.toIntSafe())
  }
  val g3 = m.groups[3]?.value
  if (g3 != null && DIGITS.matches(g3)) out.add(g3.toIntSafe())
  return out
}

/**
 * A digit run too long for Int is clamped to Int.MAX_VALUE instead of throwing.
 */
private fun String.toIntSafe(): Int = BigInteger(this).min(BigInteger.valueOf(Int.MAX_VALUE.toLong())).toInt()

/**
 * Missing components count as 0. A len limits how many are compared: cmpVer([1,2,9],[1,2],2) is 0,
 * but without len it is 1.
 */
fun cmpVer(a: List<Int>, b: List<Int>, len: Int? = null): Int {
  val n = len ?: maxOf(a.size, b.size)
  for (i in 0 until n) {
    val x = a.getOrElse(i) { 0 }
    val y = b.getOrElse(i) { 0 }
    if (x == y) continue
    return if (x < y) -1 else 1
  }
  return 0
}

/**
 * Only the shared length is compared, so [18] equals [18,2,1] and an empty list matches anything.
 */
fun prefixEq(a: List<Int>, b: List<Int>): Boolean {
  for (i in 0 until minOf(a.size, b.size)) if (a[i] != b[i]) return false
  return true
}

/** One version comparator (npm or PEP 440 style) tested against v. */
fun satisfiesComparator(v: List<Int>, comp0: String): Boolean {
  val comp = comp0.trim()
  if (comp.isEmpty() || comp == "*" || comp == "x" || comp == "X") return true
  // A comparator that cannot be parsed counts as satisfied, so one odd token never fails a whole
  // range.
  val m = COMP.find(comp) ?: return true
  val op = m.groups[1]?.value ?: ""
  val r = parseVer(m.groupValues[2]) ?: return true
  // ">" and "<=" compare only r's length, so ">1.2" rejects every 1.2.x and "<=1.2" accepts 1.2.9.
  // "~=3.8" means at least 3.8 with major 3. "~=3.8.1" keeps 3.8.
  return when (op) {
    "^" -> when {
      // The caret range floors at r, then fixes the leftmost nonzero part. With ^1.2.3, the major
      // must equal 1.
      cmpVer(v, r) < 0 -> false
      r[0] > 0 || r.size == 1 -> v[0] == r[0]
      // With ^0.2.3 or ^0.0, v needs major 0 and the same minor. Only ^0.0.3 falls to a full
      // prefix match.
      r.getOrElse(1) { 0 } > 0 || r.size == 2 -> v[0] == 0 && v.getOrNull(1) == r.getOrNull(1)
      else -> prefixEq(v, r)
    }
    "~" -> when {
      cmpVer(v, r) < 0 -> false
      // The tilde range pins the major only when r has one component, as in ~1. Otherwise both
      // major and minor must match: ~1.2 accepts 1.2.x.
      r.size == 1 -> v[0] == r[0]
      else -> v[0] == r[0] && v.getOrNull(1) == r.getOrNull(1)
    }
    "~=" -> if (cmpVer(v, r) < 0) false else prefixEq(v, r.subList(0, maxOf(1, r.size - 1)))
    "===", "==", "=", "" -> prefixEq(v, r)
    "!=" -> !prefixEq(v, r)
    ">" -> cmpVer(v, r, r.size) > 0
    ">=" -> cmpVer(v, r) >= 0
    "<" -> cmpVer(v, r) < 0
    "<=" -> cmpVer(v, r, r.size) <= 0
    else -> true
  }
}

/** Full npm range match (||, hyphen range, space-joined comparators). */
fun satisfiesRange(v: List<Int>, range: String): Boolean =
  range.split("||").any { alt0 ->
    val alt = alt0.trim()
    // "1.2 - 2.3" accepts v from 1.2 through any 2.3.x, because the upper bound is compared over
    // hi's length.
    val hy = HYPHEN_RANGE.find(alt)
    if (hy != null) {
      val lo = parseVer(hy.groupValues[1])
      val hi = parseVer(hy.groupValues[2])
      lo != null && hi != null && cmpVer(v, lo) >= 0 && cmpVer(v, hi, hi.size) <= 0
    } else {
      // The space after an operator is removed before splitting, so ">= 3.8, < 4" becomes the
      // tokens ">=3.8" and "<4". Every token must hold.
      alt.replace(OP_SPACE, "$1").split(COMP_SPLIT).filter { it.isNotEmpty() }
        .all { satisfiesComparator(v, it) }
    }
  }

/** Can a claimed prefix fit inside a range? Tries the claim padded low and high to 3
  * components, plus every version in the range sharing its prefix; it fits if any of
  * those candidates satisfies the range. */
fun claimFitsRange(claim: List<Int>, range: String): Boolean {
  // Padding the claim low and high covers open ends. For claim [3] and ">=3.8,<4", the low pad
  // [3,0,0] fails but [3,999,999] passes.
  val cands = mutableListOf<List<Int>>(
    (claim + listOf(0, 0, 0)).take(3),
    (claim + listOf(999, 999, 999)).take(3),
  )
  // Bounds inside the range that share the claim's prefix are added too. In the example above,
  // "3.8" yields [3,8,0].
  for (n in NUMS.findAll(range)) {
    val p = parseVer(n.value) ?: continue
    if (prefixEq(p, claim)) cands.add((p + listOf(0, 0)).take(3))
  }
  return cands.any { satisfiesRange(it, range) }
}

/**
 * Returns the first line that is not blank once "#" comments are stripped, or "" for null or
 * all-blank text.
 */
fun firstLine(t: String?): String {
  for (l in splitLines(t ?: "")) {
    val s = l.replace(Regex("#.*"), "").trim()
    if (s.isNotEmpty()) return s
  }
  return ""
}

// ---- Node LTS codenames (lts/<name> aliases) ----

val NODE_LTS = mapOf(
  "argon" to 4, "boron" to 6, "carbon" to 8, "dubnium" to 10, "erbium" to 12,
  "fermium" to 14, "gallium" to 16, "hydrogen" to 18, "iron" to 20, "jod" to 22, "krypton" to 24,
)

val LANG_LABEL = mapOf("node" to "Node", "python" to "Python", "go" to "Go")

// ---- version patterns ----

private val LANG_ALT = mapOf(
  "node" to """(?:Node(?:\.?js)?|NODE(?:\.?JS)?|node(?:\.?js)(?=\W)|node(?=\s+version))(?![\w-])""",
  "python" to """(?:c?[Pp]ython|PYTHON)""",
  "go" to """(?:Go|golang|Golang|GoLang|GO)(?=\s)""",
)
/**
 * This optional group captures a minimum marker such as "+", "or later" or "(and up)".
 */
private const val MIN_SUFFIX = """(\s*(?:\+|(?:or|and)\s+(?:newer|later|above|higher|up)|\(?(?:newer|later|or later|or newer|and up)\)?))"""
/**
 * These allow "v" only before a digit, "version" only before whitespace, and for Node also "@"
 * between the name and the number.
 */
private const val NODE_GUARD = """(?:\s*(?:v(?=\d)|version(?=\s)|@))?"""
private const val PY_GUARD = """(?:\s*(?:v(?=\d)|version(?=\s)))?"""
private const val GO_GUARD = PY_GUARD
// Python claims are 2.x/3.x, Go claims are 1.x.
private const val NODE_VER = """(\d{1,2}(?:\.(?:\d+|x))?(?:\.(?:\d+|x))?)(?![\d.]*\w)"""
/**
 * The lookahead rejects a number that runs into letters, such as "3.11a". Patch may be a wildcard.
 */
private const val PY_VER = """([23]\.\d{1,2}(?:\.(?:\d+|x|\*))?)(?![\d.]*\w)"""
private const val GO_VER = """(1\.\d{1,2}(?:\.\d+)?)(?![\d.]*\w)"""
private const val NODE_CMP = """(>=|=>|\u2265|\^|~|>)"""
private const val PY_CMP = """(>=|=>|\u2265|~=|\^|>|==)"""
private const val GO_CMP = """(>=|\u2265)"""
/**
 * This lets any whitespace, or none, sit between the name, the operator and the number.
 */
private const val OP = """\s*"""

/**
 * For each language, a prose pattern puts the operator in group 1 and the version in group 2. A
 * command-line pattern captures only the version.
 */
val VERSION_PATTERNS: List<VersionPattern> = listOf(
  VersionPattern("node", Regex("\\b${LANG_ALT["node"]}$NODE_GUARD(?:$OP$NODE_CMP)?${OP}v?$NODE_VER$MIN_SUFFIX?"), false, 4),
  VersionPattern("node", Regex("""\bnvm\s+(?:use|install|alias\s+default)\s+v?(\d{1,2}(?:\.\d+){0,2})\b"""), true),
  VersionPattern("python", Regex("\\b${LANG_ALT["python"]}$PY_GUARD(?:$OP$PY_CMP)?$OP$PY_VER$MIN_SUFFIX?")),
  VersionPattern("python", Regex("""\bpyenv\s+(?:install|local|global|shell)\s+([23]\.\d{1,2}(?:\.\d+)?)\b"""), true),
  VersionPattern("python", Regex("""(?:--python[= ]|\buv\s+python\s+(?:install|pin)\s+|\buv\s+venv\s+-p\s+)([23]\.\d{1,2}(?:\.\d+)?)\b"""), true),
  VersionPattern("go", Regex("\\b${LANG_ALT["go"]}$GO_GUARD(?:$OP$GO_CMP)?$OP$GO_VER$MIN_SUFFIX?")),
)

/**
 * This ends in [^.;!?]*$, so it fires only when a cue word sits in the last clause of the text it
 * is run on.
 */
val VERSION_NOT_A_CLAIM = Regex(
  """\b(?:no longer|dropped|deprecated|removed|end[- ]of[- ]life|eol|unsupported|""" +
    """not supported|legacy|old|older|previously|formerly|was|were|used to|upgrade[ds]? from|""" +
    """migrat\w* from|before|until|below|less than|prior to|not|never|avoid|don'?t|doesn'?t|""" +
    """instead of|added in|introduced in|available (?:in|since)|since|new in|changed in|fixed in|""" +
    """as of|ci (?:runs|uses|pins|tests)|(?:docker|container|base) image|image|matrix|""" +
    """tested (?:on|with|against)|e\.g\.?|for example|such as|like)\b[^.;!?]*$""",
  RegexOption.IGNORE_CASE,
)

/**
 * This is anchored at the start and looks for disclaimers right after a version, such as "(root
 * workspace)", "is deprecated" or "too old" within 40 characters.
 */
val VERSION_TAIL_NOT_A_CLAIM = Regex(
  """^\s*\((?:[^)]{0,60}\b(?:root|parent|workspace|monorepo)\b)""" +
    """|^\s*\)?\s*(?:is|are|was|were|has been|have been)?\s*(?:no longer|dropped|deprecated|removed|""" +
    """EOL|end[- ]of[- ]life|unsupported|not supported|too old|is too old|too new|""" +
    """or older|and older|and below)\b""" +
    """|^[^.;!?]{0,40}\b(?:too old|too new|not supported|unsupported)\b""",
  RegexOption.IGNORE_CASE,
)

/**
 * This captures one more version joined by a separator, as in ", 20" or "to 22".
 */
val MULTI_TAIL = Regex("""^\s*(?:,|/|\bor\b|\band\b|&|-|\u2013|\bto\b|\bthrough\b)\s*v?(\d{1,2}(?:\.\d+)?)(?![\d.]*\w)""", RegexOption.IGNORE_CASE)

// ---- version sources ----

fun versionSources(ctx: RepoContext, lang: String, dir: String): List<VersionSource> =
  ctx.memo("vs:$lang:$dir") {
    val out = mutableListOf<VersionSource>()
    // The path of the nearest .tool-versions file is found once and shared by every language
    // branch.
    val toolVersions = ctx.nearestFile(dir, listOf(".tool-versions"))
    when (lang) {
      "python" -> {
        // Only lines starting with a digit count as pins, so ".python-version" holding 3.10 and
        // 3.11 becomes one "pins" source.
        ctx.nearestFile(dir, listOf(".python-version"))?.let { f ->
          val pins = splitLines(ctx.readRel(f) ?: "")
            .map { l -> l.replace(Regex("#.*"), "").trim() }
            .filter { it.contains(Regex("^\\d")) }
          if (pins.isNotEmpty()) out.add(VersionSource("pins", pins.joinToString(", "), f, vers = pins.mapNotNull(::parseVer)))
        }
        // runtime.txt is searched for the first "python-X.Y[.Z]".
        ctx.nearestFile(dir, listOf("runtime.txt"))?.let { rt ->
          Regex("python-(\\d+\\.\\d+(?:\\.\\d+)?)").find(ctx.readRel(rt) ?: "")?.let { m ->
            out.add(VersionSource("pin", m.groupValues[1], rt, ver = parseVer(m.groupValues[1])))
          }
        }
        // requires-python and the Poetry python constraint are kept as raw ranges, and only when
        // they contain a digit.
        ctx.nearestFile(dir, listOf("pyproject.toml"))?.let { pp ->
          val toml = ctx.readToml(pp)
          (toml?.get("project", "requires-python") as? String)?.let { rp ->
            if (rp.contains(Regex("\\d"))) out.add(VersionSource("range", rp, "$pp requires-python"))
          }
          (toml?.get("tool.poetry.dependencies", "python") as? String)?.let { pv ->
            if (pv.contains(Regex("\\d"))) out.add(VersionSource("range", pv, "$pp tool.poetry.dependencies.python"))
          }
        }
        addToolVersionPins(toolVersions, ctx, out, "python")
      }
      "go" -> {
        ctx.nearestFile(dir, listOf("go.mod"))?.let { gm ->
          val t = ctx.readRel(gm) ?: ""
          // The go directive states a minimum, so it becomes the range ">=1.21". The toolchain
          // line becomes an exact pin.
          Regex("^go\\s+(\\d+\\.\\d+(?:\\.\\d+)?)\\s*$", RegexOption.MULTILINE).find(t)?.let {
            out.add(VersionSource("range", ">=" + it.groupValues[1], "$gm go directive"))
          }
          Regex("^toolchain\\s+go(\\d+\\.\\d+(?:\\.\\d+)?)", RegexOption.MULTILINE).find(t)?.let {
            out.add(VersionSource("pin", it.groupValues[1], "$gm toolchain", ver = parseVer(it.groupValues[1])))
          }
        }
        addToolVersionPins(toolVersions, ctx, out, "golang")
      }
      "node" -> {
        // Both files are read when present, and each yields its own pin.
        for (n in listOf(".nvmrc", ".node-version")) {
          val f = ctx.nearestFile(dir, listOf(n)) ?: continue
          // A "node/" prefix is dropped. An "lts/<codename>" value is replaced by its major, so
          // "lts/iron" becomes "20". An unknown codename fails the digit check below.
          var s = firstLine(ctx.readRel(f)).replace(Regex("^node/", RegexOption.IGNORE_CASE), "")
          Regex("^lts/(\\w+)", RegexOption.IGNORE_CASE).find(s)?.let { m ->
            NODE_LTS[m.groupValues[1].lowercase()]?.let { s = it.toString() }
          }
          val v = parseVer(s)
          if (v != null && Regex("^v?\\d").containsMatchIn(s)) {
            out.add(VersionSource("pin", s, f, ver = v))
          }
        }
        // Only the first package returned is considered. If it is invalid, no package source is
        // added.
        for (p in ctx.pickPackages(dir).take(1)) {
          if (p.invalid) continue
          (p.json["engines"] as? Map<*, *>)?.get("node")?.let { e ->
            if (e is String && e.contains(Regex("\\d")))
              out.add(VersionSource("range", e, "${p.rel} engines.node"))
          }
          (p.json["volta"] as? Map<*, *>)?.get("node")?.let { vo ->
            if (vo is String)
              // A Volta-style pin is kept only when parseVer succeeds.
              parseVer(vo)?.let { out.add(VersionSource("pin", vo, "${p.rel} volta.node", ver = it)) }
          }
        }
        // Both "nodejs" and "node" entries are read, so a file listing both gives two pins.
        addToolVersionPins(toolVersions, ctx, out, "nodejs")
        addToolVersionPins(toolVersions, ctx, out, "node")
      }
    }
    out
  }

/** Overlap-aware: a multi-version file (".python-version\n3.10\n3.11") is consistent if ANY
  * pin matches. */
fun claimConsistent(claim: Claim, src: VersionSource): Boolean {
  val c = claim.vers
  return c.any { pv ->
    if (src.kind == "pin" || src.kind == "pins") {
      val pins = if (src.kind == "pin") listOfNotNull(src.ver) else src.vers
      // A minimum claim needs a pin at or above it over their shared length: "18+" with pin [20,1]
      // gives cmpVer 1. Otherwise the pin must start with the claim, so [3,11,4] fits 3.11.
      pins.any { p -> if (claim.min) cmpVer(p, pv, minOf(pv.size, p.size)) >= 0 else prefixEq(p, pv) }
    } else claimFitsRange(pv, src.value)
  }
}

private fun addToolVersionPins(toolVersions: String?, ctx: RepoContext, out: MutableList<VersionSource>, name: String) {
  if (toolVersions == null) return
  // The tool name is escaped and must start the line. Only the first token after it is read.
  val re = Regex("^\\s*" + Regex.escape(name) + "\\s+(\\S+)")
  for (l in splitLines(ctx.readRel(toolVersions) ?: "")) {
    val m = re.find(l) ?: continue
    // Entries that parseVer cannot read, such as non-numeric values, add nothing.
    parseVer(m.groupValues[1])?.let { out.add(VersionSource("pin", m.groupValues[1], toolVersions, ver = it)) }
  }
}
