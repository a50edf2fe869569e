/*
 * Plain text helpers shared by the scanners and rules: line splitting, byte-order marks, binary
 * detection, word counts, the end of a regex's last match and the nearest name for a typo.
 */
package zovo.contextdrift.engine

private val LINE_BREAK = Regex("\r\n|\r|\n")
private val WORD = Regex("\\S+")

/** Lines of text without their breaks; a final line break does not open another line. */
fun splitLines(text: String): List<String> {
    if (text.isEmpty()) return emptyList()
    val lines = text.split(LINE_BREAK)
    return if (lines.size > 1 && lines.last().isEmpty()) lines.dropLast(1) else lines
}

fun stripBom(text: String): String = text.removePrefix("\uFEFF")

/** Text holding a NUL character is taken for a binary file. */
fun isBinaryText(text: String): Boolean = text.indexOf('\u0000') >= 0

/** The number of whitespace-separated words. */
fun String.wordCount(): Int = WORD.findAll(this).count()

/** End offset of the last match of [re] in [text], or -1 when there is none. */
fun lastEnd(re: Regex, text: String): Int = re.findAll(text).lastOrNull()?.let { it.range.last + 1 } ?: -1

/**
 * The name in [names] nearest to [name] when it is close enough to be a typo (an edit distance,
 * counting a swap of two neighbours as one edit, of at most a third of the name's length, and at
 * least one), else null. Ties go to the earliest name.
 */
fun closest(name: String, names: Collection<String>): String? {
    val limit = maxOf(1, minOf(3, name.length / 3))
    var best: String? = null
    var bestD = limit + 1
    val a = name.lowercase()
    for (n in names) {
        if (n == name) continue
        val d = editDistance(a, n.lowercase())
        if (d < bestD) { best = n; bestD = d }
    }
    return best
}

private fun editDistance(a: String, b: String): Int {
    if (kotlin.math.abs(a.length - b.length) > 3) return Int.MAX_VALUE
    val d = Array(a.length + 1) { IntArray(b.length + 1) }
    for (i in 0..a.length) d[i][0] = i
    for (j in 0..b.length) d[0][j] = j
    for (i in 1..a.length) for (j in 1..b.length) {
        val cost = if (a[i - 1] == b[j - 1]) 0 else 1
        var v = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
        if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) v = minOf(v, d[i - 2][j - 2] + 1)
        d[i][j] = v
    }
    return d[a.length][b.length]
}
