/*
 * Parses a subset of TOML into a map from table name to key/value map, walking the lines once with
 * an index that multi-line values move forward. Headers switch the current table, and each key
 * line goes through splitTomlKey and setTomlKey. Values become strings or lists of quoted strings;
 * numbers and booleans stay raw trimmed text. The root table has the empty name.
 */
package zovo.contextdrift.engine

private val ARR_TABLE = Regex("^\\[\\[\\s*([^\\]]+?)\\s*\\]\\]")
private val TABLE = Regex("^\\[\\s*([^\\]]+?)\\s*\\]")
private val QUOTED_ITEM = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|'([^']*)'")
private val STRING_VAL = Regex("^\"((?:[^\"\\\\]|\\\\.)*)\"|^'([^']*)'")
private val KEY_OK = Regex("^[A-Za-z0-9_.\\- \"']+$")
private val KEY_CHAR = Regex("[A-Za-z0-9_.\\- ]")
private val HASH_COMMENT = Regex("\\s#")
private val QUOTES = Regex("[\"']")
private val DOT_SPACES = Regex("\\s*\\.\\s*")

fun parseTomlLite(text: String): TomlLite {
    val tables = linkedMapOf<String, LinkedHashMap<String, Any?>>()
    var cur = ""
    tables[cur] = linkedMapOf()

    val lines = splitLines(text)
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        // Lines over 4000 characters are skipped whole.
        if (line.length > 4000) { i++; continue }
        val t = line.trim()
        if (t.isEmpty() || t.startsWith("#")) { i++; continue }

        val am = ARR_TABLE.find(t)
        if (am != null) {
            // Each [[name]] header gets its own table keyed by the name, "[]#" and the line index,
            // so [[bin]] at index 7 becomes "bin[]#7" and repeated entries stay apart.
            cur = am.groupValues[1].replace(QUOTES, "") + "[]#" + i // unique key
            tables[cur] = linkedMapOf()
            i++; continue
        }
        val tm = TABLE.find(t)
        if (tm != null) {
            // Spaces around dots and all quotes are removed, so [ a . "b" ] maps to a.b; a
            // repeated header reuses the existing table.
            cur = tm.groupValues[1].replace(DOT_SPACES, ".").replace(QUOTES, "")
            tables.getOrPut(cur) { linkedMapOf() }
            i++; continue
        }

        val kv = splitTomlKey(t)
        if (kv == null) { i++; continue }
        var (key, v) = kv
        if (v.startsWith("\"\"\"") || v.startsWith("'''")) {
            val q = v.substring(0, 3)
            var body = v.substring(3)
            // Appends following lines until the closing delimiter appears, the body reaches 1 MiB
            // or input ends; text after the closer is dropped.
            while (!body.contains(q) && i + 1 < lines.size && body.length < 1_048_576) {
                i++; body += "\n" + lines[i]
            }
            val e = body.indexOf(q)
            // A newline right after the opening delimiter is not part of the value.
            setTomlKey(tables, cur, key, (if (e >= 0) body.substring(0, e) else body).removePrefix("\n"))
            i++; continue
        }
        if (v.startsWith("[")) {
            var depth = bracketDepth(v)
            // Reads until the brackets balance; lines over 4000 characters are consumed but not
            // appended.
            while (depth > 0 && i + 1 < lines.size) {
                i++
                val nx = lines[i]
                if (nx.length <= 4000) { v += "\n" + nx; depth += bracketDepth(nx) }
            }
            // Only quoted items are kept, so bare numbers or words inside an array are dropped.
            val body = QUOTED_ITEM.findAll(
                v.split('\n').joinToString("\n") { stripTomlTrailingComment(it) }
            ).map { if (it.groups[1] != null) it.groupValues[1] else it.groupValues[2] }.toList()
            setTomlKey(tables, cur, key, body)
            i++; continue
        }
        val sm = STRING_VAL.find(v)
        if (sm != null) {
            setTomlKey(tables, cur, key, if (sm.groups[1] != null) sm.groupValues[1] else sm.groupValues[2])
            i++; continue
        }
        val hc = HASH_COMMENT.find(v)?.range?.first ?: -1
        setTomlKey(tables, cur, key, (if (hc >= 0) v.substring(0, hc) else v).trim())
        i++
    }
    return TomlLite(tables)
}

/**
 * Splits at the first = outside quotes; a disallowed unquoted character before it, or no =, yields
 * null and the line is ignored.
 */
private fun splitTomlKey(t: String): Pair<String, String>? {
    var q: Char? = null
    for (c in t.indices) {
        val ch = t[c]
        if (q != null) { if (ch == q) q = null; continue }
        if (ch == '"' || ch == '\'') { q = ch; continue }
        if (ch == '=') {
            val k = t.substring(0, c).trim()
            if (k.isEmpty() || !KEY_OK.matches(k)) return null
            return Pair(k.replace(QUOTES, "").trim(), t.substring(c + 1).trim())
        }
        if (!KEY_CHAR.matches(ch.toString())) return null
    }
    return null
}

private fun stripTomlTrailingComment(line: String): String {
    // Only a # outside quotes counts as a comment, so a # inside a quoted item survives and quotes
    // inside the comment do not hide it.
    var q: Char? = null
    var i = 0
    while (i < line.length) {
        val ch = line[i]
        if (q != null) {
            if (ch == '\\' && q == '"') i++ else if (ch == q) q = null
        } else if (ch == '"' || ch == '\'') q = ch
        else if (ch == '#') return line.substring(0, i)
        i++
    }
    return line
}

/**
 * Returns opening minus closing brackets and braces outside quotes, stopping at an unquoted #; a
 * backslash inside double quotes skips the next character.
 */
private fun bracketDepth(s: String): Int {
    var d = 0
    var q: Char? = null
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        if (q != null) {
            if (ch == '\\' && q == '"') i++ else if (ch == q) q = null
            i++; continue
        }
        when (ch) {
            '"', '\'' -> q = ch
            '#' -> return d
            '[', '{' -> d++
            ']', '}' -> d--
        }
        i++
    }
    return d
}

private fun setTomlKey(
    tables: LinkedHashMap<String, LinkedHashMap<String, Any?>>,
    cur: String,
    key: String,
    v: Any?
) {
    // A dotted key lands in a sub-table of the current one: a.b = 1 under table x sets b in table
    // x.a.
    val parts = key.split('.').map { it.trim() }.toMutableList()
    val k = parts.removeAt(parts.size - 1)
    val t = if (parts.isNotEmpty()) (if (cur.isNotEmpty()) "$cur." else "") + parts.joinToString(".") else cur
    tables.getOrPut(t) { linkedMapOf() }[k] = v
}
