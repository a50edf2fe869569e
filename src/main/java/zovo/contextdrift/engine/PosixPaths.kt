/*
 * POSIX-style helpers for root-relative paths, where "" is the repository root: parent folder,
 * base name, normalization that never climbs above the root, joining, and the chain of folders
 * from one folder up to the root.
 */
package zovo.contextdrift.engine

/** The parent folder: "a/b/c" gives "a/b", "a" gives "". */
fun posixDirname(p: String): String {
    val t = p.trimEnd('/')
    val i = t.lastIndexOf('/')
    return if (i <= 0) "" else t.substring(0, i)
}

/** The last segment: "a/b/CLAUDE.md" gives "CLAUDE.md". */
fun baseName(p: String): String {
    val t = p.trimEnd('/')
    return t.substring(t.lastIndexOf('/') + 1)
}

/**
 * Resolves "." and ".." and drops empty and leading slashes; "a/./b/../c/" gives "a/c". Null for
 * null input or when ".." climbs above the root.
 */
fun normalizeRel(p: String?): String? {
    if (p == null) return null
    val out = ArrayList<String>()
    for (seg in p.split('/')) {
        when (seg) {
            "", "." -> {}
            ".." -> if (out.isEmpty()) return null else out.removeAt(out.size - 1)
            else -> out.add(seg)
        }
    }
    return out.joinToString("/")
}

/** [b] inside folder [a], normalized; null where [normalizeRel] gives null. */
fun posixJoin(a: String, b: String): String? = normalizeRel(if (a.isEmpty()) b else "$a/$b")

/** The folder itself, then each parent, ending with "" for the root. */
fun ancestors(dir: String): List<String> {
    val out = ArrayList<String>()
    var d = dir.trim('/')
    while (d.isNotEmpty()) { out.add(d); d = posixDirname(d) }
    out.add("")
    return out
}
