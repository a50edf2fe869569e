/*
 * Reads JSON text into plain values: an object becomes a Map in file order, an array a List,
 * numbers a Long or a Double, plus strings, booleans and null. Malformed text throws
 * IllegalArgumentException.
 */
package zovo.contextdrift.engine

object Json {
    /**
     * Parses the whole text as one value. Whitespace may come before or after it, but any other
     * text after the value throws, so "1 2" fails at offset 2.
     */
    fun parse(text: String): Any? {
        val p = Parser(text)
        p.ws()
        val v = p.value(0)
        p.ws()
        if (p.i < text.length) p.fail("unexpected text")
        return v
    }

    /**
     * Reads the text in one pass with a single cursor i. Each reader starts on its value's first
     * character and leaves i just past it.
     */
    private class Parser(val s: String) {
        var i = 0

        fun fail(what: String): Nothing = throw IllegalArgumentException("JSON: $what at offset $i")

        fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

        /**
         * Chooses a reader from the first character. Any other character goes to num, which throws
         * unexpected character when no number starts there.
         */
        fun value(depth: Int): Any? {
            // Nesting is bounded so a hostile file cannot overflow the stack.
            if (depth > 512) fail("nesting too deep")
            if (i >= s.length) fail("unexpected end")
            return when (s[i]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        /**
         * Matches the literal in full, so "tru" fails here. Text such as "trueX" passes this check
         * and fails later, in the caller, as unexpected text or a missing separator.
         */
        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("unexpected character")
            i += w.length
            return v
        }

        /**
         * Keys keep file order. A repeated key keeps its first position but takes the last value,
         * because that is how LinkedHashMap handles put.
         */
        fun obj(depth: Int): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++; ws()
            // An empty object closes at once. Otherwise a trailing comma, as in {"a":1,}, fails
            // with expected a key.
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail("expected a key")
                val k = str()
                ws()
                if (i >= s.length || s[i] != ':') fail("expected ':'")
                i++; ws()
                m[k] = value(depth + 1)
                ws()
                if (i >= s.length) fail("unexpected end")
                // After a bad separator the cursor steps back, so the error offset points at the
                // offending character itself.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { i--; fail("expected ',' or '}'") }
                }
            }
        }

        fun arr(depth: Int): List<Any?> {
            val l = ArrayList<Any?>()
            i++; ws()
            // There is no key check here, so a trailing comma reaches value: in [1,] the ']' goes
            // to num, which throws unexpected character.
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                ws()
                l.add(value(depth + 1))
                ws()
                if (i >= s.length) fail("unexpected end")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { i--; fail("expected ',' or ']'") }
                }
            }
        }

        /**
         * Starts on the opening quote. Escapes are decoded, and a raw character below space, such
         * as a literal tab or newline, throws.
         */
        fun str(): String {
            val b = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail("unterminated string")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> b.append(e)
                            'b' -> b.append('\b')
                            'f' -> b.append('\u000C')
                            'n' -> b.append('\n')
                            'r' -> b.append('\r')
                            't' -> b.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) fail("bad escape")
                                b.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail("bad escape"))
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    c < ' ' -> fail("control character in string")
                    else -> b.append(c)
                }
            }
        }

        fun num(): Any {
            val m = NUMBER.matchAt(s, i) ?: fail("unexpected character")
            i = m.range.last + 1
            val t = m.value
            // Any fraction or exponent gives a Double. A plain integer gives a Long, and an
            // integer too large for a Long, such as 9223372036854775808, falls back to Double.
            return if (t.any { it == '.' || it == 'e' || it == 'E' }) t.toDouble() else t.toLongOrNull() ?: t.toDouble()
        }
    }

    /**
     * Matches strict JSON numbers: no leading plus, and digits are required after a point. For 01
     * only the 0 matches, and parse then fails on the 1 as unexpected text.
     */
    private val NUMBER = Regex("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?")
}
