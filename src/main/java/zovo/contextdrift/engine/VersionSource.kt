/*
 * A version the repository declares: kind is pin, pins or range; value is the text as written,
 * source names the file (and field) it came from, ver and vers hold the parsed pins.
 */
package zovo.contextdrift.engine

class VersionSource(
    val kind: String,
    val value: String,
    val source: String,
    val ver: List<Int>? = null,
    val vers: List<List<Int>> = emptyList(),
)
