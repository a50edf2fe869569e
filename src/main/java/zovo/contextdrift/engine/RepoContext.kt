/*
 * Lists known build, task and manifest file names, plus pure string helpers for Makefile rule
 * targets and Python package names.
 *
 * Walks a workspace directory once at creation into relative file and directory lists, an index by
 * base name, and git facts read from .git pointer files, then answers questions about it. Every
 * content read goes through readRel or readFresh, which refuse non-regular files, oversized files,
 * paths whose real location leaves the real root, and text judged binary. Parsers for
 * package.json, Makefiles, justfiles, Taskfiles, TOML manifests, .gitignore and .gitmodules build
 * on those reads and store results in one shared map under keys like "pkg:" or "make:" plus a
 * path, so each is computed once until invalidateManifests clears it. Paths are POSIX-style and
 * root-relative, with "" meaning the root.
 */
package zovo.contextdrift.engine

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

// On-disk workspace, built once. Reads go through here so symlink containment and the
// 1 MB cap are enforced by one implementation, and repeated reads hit a cache.
class RepoContext private constructor(
    val root: String, internal val realRoot: String, val files: List<String>,
    internal val fileSet: Set<String>, internal val dirs: Set<String>, val truncated: Boolean,
    internal val byBase: Map<String, List<String>>,
    val gitRoot: String?, internal val gitDir: String?, val sparse: Boolean,
) {
    /**
     * Shared store for every memoized lookup; values may be null, and presence is tested with
     * containsKey.
     */
    private val cache = HashMap<String, Any?>()
    @Suppress("UNCHECKED_CAST")
    internal fun <T> memo(key: String, fn: () -> T): T {
        // containsKey rather than a null check, so a cached null (for example an unreadable file)
        // still counts as a hit and is not recomputed.
        if (cache.containsKey(key)) return cache[key] as T
        // The value is stored only after fn returns; if fn throws, nothing is cached and the next
        // call runs fn again.
        val v = fn(); cache[key] = v; return v
    }
    internal fun cacheHas(key: String) = cache.containsKey(key)
    internal fun cachePut(key: String, v: Any?) { cache[key] = v }
    internal fun cacheGet(key: String): Any? = cache[key]

    // Drops every cached read and parse result.
    fun invalidateManifests() { synchronized(cache) { cache.clear() } }

    /**
     * Joins rel onto the normalized root without any containment check; callers that read content
     * pass the result through insideRoot.
     */
    internal fun abs(rel: String): Path = Paths.get(root, rel)
    /**
     * Resolves symlinks and compares with realRoot plus a trailing separator, so a sibling such as
     * "/work/repo2" does not pass for root "/work/repo". Any resolution failure, including a
     * missing file, gives false.
     */
    internal fun insideRoot(abs: Path): Boolean = try {
        val real = abs.toRealPath().toString()
        real == realRoot || real.startsWith(if (realRoot.endsWith(File.separator)) realRoot else realRoot + File.separator)
    } catch (e: Exception) { false }
    /**
     * The cache key holds only the path, so whichever maxBytes the first call used decides the
     * cached result for later calls on that path. Returns null for missing, non-regular,
     * oversized, outside-root, binary or failing reads.
     */
    internal fun readRel(rel: String, maxBytes: Int = 1_048_576): String? = memo("read:$rel") {
        try {
            val p = abs(rel)
            // Size is checked before containment, so an oversized file is rejected without
            // resolving its real path.
            if (!Files.isRegularFile(p) || Files.size(p) > maxBytes) null
            else if (!insideRoot(p)) null
            else {
                // Bytes are decoded as UTF-8 first; isBinaryText then judges the decoded text, and
                // stripBom removes a leading byte-order mark.
                val t = Files.readAllBytes(p).toString(Charsets.UTF_8)
                if (isBinaryText(t)) null else stripBom(t)
            }
        } catch (e: Exception) { null }
    }
    // Uncached read that also reports why a file was skipped.
    internal fun readFresh(rel: String): Pair<String?, String?> = try {
        // Checks containment before size, so a large symlink leaving the workspace is reported as
        // leaving it. A missing or non-regular path and any exception both give (null, null),
        // meaning no content and no reason.
        val p = abs(rel)
        if (!Files.isRegularFile(p)) null to null
        else if (!insideRoot(p)) null to "symlink to a file outside the workspace"
        else if (Files.size(p) > 1_048_576L) null to "larger than 1 MB"
        else {
            val t = Files.readAllBytes(p).toString(Charsets.UTF_8)
            if (isBinaryText(t)) null to "binary file" else stripBom(t) to null
        }
    } catch (e: Exception) { null to null }

    /**
     * Consults only the walked set, so files skipped by the walk or past truncation are absent;
     * existsRel and isDirRel fall back to the filesystem.
     */
    internal fun hasFile(rel: String?) = rel != null && rel in fileSet
    internal fun existsRel(rel: String?) = rel != null && (rel in fileSet || rel in dirs ||
        try { Files.exists(abs(rel)) } catch (e: Exception) { false })
    internal fun isDirRel(rel: String?) = rel != null && (rel in dirs ||
        try { Files.isDirectory(abs(rel)) } catch (e: Exception) { false })
    /**
     * Results follow the order of names, then walk order within each name.
     */
    internal fun filesNamed(vararg names: String) = names.flatMap { byBase[it] ?: emptyList() }

    /**
     * Null only when no package.json was walked in dirRel; a file that cannot be read or does not
     * parse to a JSON object yields a PackageJson flagged invalid, so callers can tell absent from
     * broken.
     */
    internal fun readPackage(dirRel: String): PackageJson? = memo("pkg:$dirRel") {
        val rel = if (dirRel.isNotEmpty()) "$dirRel/package.json" else "package.json"
        if (!hasFile(rel)) null else {
            val s = readRel(rel) ?: return@memo PackageJson(dirRel, rel, true)
            try {
                val j = Json.parse(s) as? Map<String, Any?> ?: return@memo PackageJson(dirRel, rel, true)
                @Suppress("UNCHECKED_CAST")
                val scripts = j["scripts"] as? Map<String, Any?> ?: emptyMap()
                val deps = LinkedHashSet<String>()
                // Names from all four dependency tables merge into one insertion-ordered set;
                // version specs are discarded.
                for (k in listOf("dependencies", "devDependencies", "optionalDependencies", "peerDependencies"))
                    (j[k] as? Map<*, *>)?.keys?.forEach { deps.add(it.toString()) }
                PackageJson(dirRel, rel, false, j, scripts, deps)
            } catch (e: Exception) { PackageJson(dirRel, rel, true) }
        }
    }
    internal fun allPackages(): List<PackageJson> = memo("allpkgs") {
        // Parses each walked package.json through readPackage, so these share the per-directory
        // "pkg:" cache entries.
        filesNamed("package.json").mapNotNull { readPackage(posixDirname(it)) }
    }
    /**
     * Takes the first package.json met while iterating ancestors(dir), then appends the root one
     * unless it is already that entry.
     */
    internal fun pickPackages(dir: String): List<PackageJson> {
        val res = ArrayList<PackageJson>()
        for (d in ancestors(dir)) { val p = readPackage(d); if (p != null) { res.add(p); break } }
        // readPackage is memoized, so the same directory yields the same instance and the
        // membership test catches the root appearing twice.
        readPackage("")?.let { if (it !in res) res.add(it) }
        return res
    }
    internal fun allDeps(): Set<String> = memo("alldeps") {
        val s = HashSet<String>()
        // Each dependency is added under its full name and under the part after the last slash, so
        // "@scope/tool" also registers "tool"; invalid manifests add nothing.
        for (p in allPackages()) if (!p.invalid) for (d in p.deps) { s.add(d); s.add(d.substring(d.lastIndexOf('/') + 1)) }
        s
    }
    /**
     * Reads package.json files in directories above the root, up to the git top and at most 16
     * steps, collecting their script-name sets; these lie outside the workspace, so they are read
     * with java.io instead of readRel.
     */
    internal fun outsideAncestorPackages(): List<Set<String>> = memo("outsidepkgs") {
        val out = ArrayList<Set<String>>()
        if (gitRoot == null) return@memo out
        val top = File(gitRoot).absoluteFile.normalize()
        var d = File(root).absoluteFile.normalize()
        var k = 0
        // The test runs before stepping up, so the git top's own package.json is read but the
        // root's is not; when the root is the top, nothing is read.
        while (k++ < 16 && d != top) {
            d = d.parentFile ?: break
            try {
                // Oversized files, non-object JSON and a missing or non-object "scripts" skip that
                // directory; parse errors are swallowed so one bad file does not stop the climb.
                val f = File(d, "package.json"); if (!f.isFile || f.length() > 1_048_576) continue
                val j = Json.parse(f.readText()) as? Map<String, Any?> ?: continue
                @Suppress("UNCHECKED_CAST")
                val sc = j["scripts"] as? Map<String, Any?> ?: continue
                out.add(sc.keys.map { it.toString() }.toSet())
            } catch (e: Exception) { }
        }
        out
    }

    internal fun binFromDependency(dir: String, name: String): Boolean {
        fun flat(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")
        val n = flat(name)
        return allDeps().any {
            val f = flat(it); f == n || (f.length >= 6 && n.startsWith(f)) || (n.length >= 6 && f.startsWith(n))
        } || ancestors(dir).any { Files.exists(abs("${if (it.isNotEmpty()) "$it/" else ""}node_modules/.bin/$name")) }
    }

    // Package manager from the nearest "packageManager" field or a single kind of lockfile;
    // null when lockfiles of several managers sit in the same directory.
    internal fun repoPackageManager(dir: String): PmInfo? = memo("pm:$dir") {
        for (d in ancestors(dir)) {
            val pkg = readPackage(d)
            // Only a valid manifest's string field counts; the part before the first '@' is taken,
            // so "yarn@x" gives "yarn". An unrecognized manager name falls through to lockfile
            // detection in the same directory.
            val pmField = if (pkg != null && !pkg.invalid) pkg.json["packageManager"] as? String else null
            if (pmField != null) {
                val name = pmField.split('@')[0].trim().lowercase()
                if (name in listOf("npm", "pnpm", "yarn", "bun"))
                    return@memo PmInfo(name, "${pkg!!.rel} \"packageManager\"")
            }
            val kinds = LinkedHashMap<String, String>()
            fun pmFileAt(n: String) = hasFile(if (d.isNotEmpty()) "$d/$n" else n)
            // Each manager counts once per directory: package-lock.json is preferred over
            // npm-shrinkwrap.json and bun.lock over bun.lockb for the reported file.
            if (pmFileAt("package-lock.json")) kinds["npm"] = "package-lock.json"
            else if (pmFileAt("npm-shrinkwrap.json")) kinds["npm"] = "npm-shrinkwrap.json"
            if (pmFileAt("pnpm-lock.yaml")) kinds["pnpm"] = "pnpm-lock.yaml"
            if (pmFileAt("yarn.lock")) kinds["yarn"] = "yarn.lock"
            if (pmFileAt("bun.lock")) kinds["bun"] = "bun.lock"
            else if (pmFileAt("bun.lockb")) kinds["bun"] = "bun.lockb"
            // No lockfile here moves on to the next ancestor; exactly one kind answers; two or
            // more kinds end the whole search with null instead of looking higher.
            when {
                kinds.size == 1 -> {
                    val (pm, f) = kinds.entries.first()
                    return@memo PmInfo(pm, if (d.isNotEmpty()) "$d/$f" else f)
                }
                kinds.size > 1 -> return@memo null
            }
        }
        null
    }

    /**
     * Collects explicit target names, setting uncertain whenever something cannot be resolved
     * statically. Includes recurse with depth + 1 and stop at depth 4 with uncertainty, which also
     * bounds a file that includes itself. The cache key omits depth, so an included file keeps the
     * result of its first parse.
     */
    internal fun parseMakefile(rel: String, depth: Int): MakeFacts = memo("make:$rel") {
        val res = MakeFacts()
        val s = readRel(rel) ?: run { res.uncertain = true; return@memo res }
        val lines = splitLines(s)
        var inDefine = false
        var i = -1
        while (++i < lines.size) {
            var line = lines[i]
            // Backslash continuations are joined with a space; joining stops once the line passes
            // 4000 characters, and such a line is then skipped and marks uncertainty.
            while (line.endsWith("\\") && i + 1 < lines.size && line.length <= 4000)
                line = line.dropLast(1) + " " + lines[++i]
            if (line.length > 4000) { res.uncertain = true; continue }
            // Text inside define...endef is never a rule, but a non-tab body line that
            // splitMakeRule accepts marks uncertainty, since expanding the define could produce
            // targets.
            if (inDefine) {
                if (line.contains(Regex("^\\s*endef\\b"))) inDefine = false
                else if (!line.startsWith("\t") && splitMakeRule(line) != null) res.uncertain = true
                continue
            }
            if (line.contains(Regex("^\\s*define\\b"))) { inDefine = true; continue }
            // Tab-indented lines are recipe commands, not rule heads.
            if (line.startsWith("\t")) continue
            // Strips a comment starting at an unescaped '#', keeping the preceding character via
            // $1; "a: b # x" becomes "a: b ".
            val noComment = line.replace(Regex("(^|[^\\\\])#.*$"), "$1")
            // Targets made by $(eval), $(call) or $(foreach) at line start, or by $(eval anywhere,
            // cannot be listed statically.
            if (noComment.contains(Regex("^\\s*\\$\\((?:eval|call|foreach)\\b")) || noComment.contains(Regex("\\$\\(eval\\b"))) {
                res.uncertain = true; continue
            }
            // Matches include, sinclude and -include. Each word resolves against this Makefile's
            // directory; a word with $, *, ? or %, or a path not in the walk, marks uncertainty.
            val inc = Regex("^\\s*-?(?:s?include)\\s+(.+)$").find(noComment)
            if (inc != null) {
                if (depth >= 4) { res.uncertain = true; continue }
                for (f in inc.groupValues[1].trim().split(Regex("\\s+"))) {
                    if (f.contains(Regex("[$*?%]"))) { res.uncertain = true; continue }
                    val incRel = normalizeRel(posixJoin(posixDirname(rel), f))
                    if (incRel == null || !hasFile(incRel)) res.uncertain = true
                    else { val sub = parseMakefile(incRel, depth + 1); res.targets.addAll(sub.targets); if (sub.uncertain) res.uncertain = true }
                }
                continue
            }
            // Lines that are not rule heads, such as plain assignments, are dropped when
            // splitMakeRule returns null.
            val head = splitMakeRule(noComment) ?: continue
            if (head.contains(Regex("^\\s*(?:export|override|ifeq|ifneq|ifdef|ifndef|else|endif|vpath)\\b"))) continue
            for (tg in head.trim().split(Regex("\\s+"))) {
                if (tg.isEmpty()) continue
                // Pattern and variable-named targets mark uncertainty; special targets like
                // ".PHONY" are left out without marking it.
                if (tg.contains('%') || tg.contains('$')) { res.uncertain = true; continue }
                if (!tg.matches(Regex("^\\.[A-Z_]+$"))) res.targets.add(tg)
            }
        }
        res
    }
    internal fun makefileIn(dirRel: String): String? {
        // The first name present wins, so the order of MAKEFILE_NAMES sets precedence; justfileIn
        // and taskfileIn work the same way.
        for (n in MAKEFILE_NAMES) { val rel = if (dirRel.isNotEmpty()) "$dirRel/$n" else n; if (hasFile(rel)) return rel }
        return null
    }

    internal fun justfileIn(dirRel: String): String? {
        for (n in JUSTFILE_NAMES) { val rel = if (dirRel.isNotEmpty()) "$dirRel/$n" else n; if (hasFile(rel)) return rel }
        return null
    }
    /**
     * Collects recipe names, alias names and module names. seen gathers every file visited during
     * this parse, so importing an already visited file marks uncertainty instead of recursing;
     * depth is capped at 4 the same way.
     */
    internal fun parseJustfile(rel: String, depth: Int, seen: MutableSet<String> = HashSet()): JustFacts = memo("just:$rel") {
        val res = JustFacts(); seen.add(rel)
        val s = readRel(rel) ?: run { res.uncertain = true; return@memo res }
        for (line in splitLines(s)) {
            if (line.length > 4000) { res.uncertain = true; continue }
            // Indented lines are recipe bodies; comment lines and attribute lines such as
            // "[private]" are skipped.
            if (line.isEmpty() || line[0].isWhitespace()) continue
            if (line.startsWith("#") || line.startsWith("[")) continue
            // "alias b := build" records "b" as a recipe name.
            var m = Regex("^alias\\s+([A-Za-z_][\\w-]*)\\s*:=").find(line)
            if (m != null) { res.recipes.add(m.groupValues[1]); continue }
            m = Regex("^mod\\??\\s+([A-Za-z_][\\w-]*)").find(line)
            if (m != null) { res.modules.add(m.groupValues[1]); continue }
            m = Regex("^import\\??\\s+['\"]([^'\"]+)['\"]").find(line)
            if (m != null) {
                val incRel = normalizeRel(posixJoin(posixDirname(rel), m.groupValues[1]))
                if (depth >= 4 || incRel == null || !hasFile(incRel) || incRel in seen) res.uncertain = true
                else { val sub = parseJustfile(incRel, depth + 1, seen); res.recipes.addAll(sub.recipes); res.modules.addAll(sub.modules); if (sub.uncertain) res.uncertain = true }
                continue
            }
            // Setting and import-style lines that the patterns above did not match are skipped
            // here.
            if (line.contains(Regex("^(?:set|export|alias|import|mod)\\s"))) continue
            // A recipe head is an optional '@' and a name followed by ':' that is not ":=":
            // "build:" and "test arg:" count, while "x := 1" does not.
            m = Regex("^@?([A-Za-z_][\\w-]*)").find(line) ?: continue
            val rest = line.substring(m.value.length)
            val c = rest.indexOf(':')
            if (c >= 0 && rest.getOrNull(c + 1) != '=' && (c == 0 || rest[0].isWhitespace())) res.recipes.add(m.groupValues[1])
        }
        res
    }
    internal fun taskfileIn(dirRel: String): String? {
        for (n in TASKFILE_NAMES) { val rel = if (dirRel.isNotEmpty()) "$dirRel/$n" else n; if (hasFile(rel)) return rel }
        return null
    }

    // Deliberately not YAML: reads the keys of a top-level tasks: block at one consistent
    // indent; an includes: block marks the result uncertain.
    internal fun parseTaskfile(rel: String): TaskFacts = memo("task:$rel") {
        val res = TaskFacts()
        val s = readRel(rel) ?: run { res.uncertain = true; return@memo res }
        // indent holds the column of the first key under tasks:, reset on every top-level line;
        // keys at other columns are nested fields and are ignored. In "tasks:", "  build:", "
        // cmds:", only "build" is kept.
        var inTasks = false; var indent = -1
        for (line in splitLines(s)) {
            if (line.length > 4000) continue
            // Any non-indented line ends the current block; it restarts the tasks block only when
            // it is "tasks:", and "includes:" marks uncertainty.
            if (line.isNotEmpty() && !line[0].isWhitespace()) {
                inTasks = Regex("^tasks\\s*:").containsMatchIn(line)
                if (Regex("^includes\\s*:").containsMatchIn(line)) res.uncertain = true
                indent = -1
                continue
            }
            if (!inTasks || line.isBlank() || Regex("^\\s*#").containsMatchIn(line)) continue
            val m = parseTaskKey(line) ?: continue
            if (indent < 0) indent = m.first
            if (m.first != indent) continue
            if (m.second.contains('*')) {
                val g = compileGlob(m.second.replace(':', '/'))
                if (g == null) res.uncertain = true else res.patterns.add(g)
            } else res.tasks.add(m.second)
        }
        res
    }
    /**
     * Returns (indent, key) for an indented "key:" line. Quoted keys need ':' then whitespace or
     * line end after the closing quote; unquoted keys end at the first ':' followed by space, tab
     * or end, so "a:b: x" gives "a:b". A '#' or quote before that colon rejects the line. Tabs
     * count as one column.
     */
    private fun parseTaskKey(line: String): Pair<Int, String>? {
        var i = 0; while (i < line.length && (line[i] == ' ' || line[i] == '\t')) i++
        if (i == 0 || i >= line.length) return null
        var name: String
        when (line[i]) {
            '"', '\'' -> {
                val end = line.indexOf(line[i], i + 1); if (end < 0) return null
                name = line.substring(i + 1, end)
                val rest = line.substring(end + 1).trimStart()
                if (rest.isEmpty() || rest[0] != ':' || (rest.length > 1 && !rest[1].isWhitespace())) return null
            }
            else -> {
                var c = -1
                var k = i
                while (k < line.length) {
                    val ch = line[k]
                    if (ch == '#' || ch == '"' || ch == '\'') return null
                    if (ch == ':' && (k + 1 == line.length || line[k + 1] == ' ' || line[k + 1] == '\t')) { c = k; break }
                    k++
                }
                if (c < 0) return null
                name = line.substring(i, c).trimEnd()
            }
        }
        // Rejects empty keys and quoted keys that begin with whitespace.
        if (name.isEmpty() || name[0].isWhitespace()) return null
        return i to name
    }

    /**
     * Unreadable and unparseable files both cache null.
     */
    internal fun readToml(rel: String): TomlLite? = memo("toml:$rel") {
        val s = readRel(rel) ?: return@memo null
        try { parseTomlLite(s) } catch (e: Exception) { null }
    }
    // Script and dependency names from pyproject.toml (Poetry, PDM, uv and PEP 621 tables)
    // and from requirements files.
    internal fun pythonFacts(): PyFacts = memo("py") {
        val scripts = LinkedHashSet<String>(); val deps = LinkedHashSet<String>()
        val pyprojects = filesNamed("pyproject.toml")
        for (rel in pyprojects) {
            val toml = readToml(rel) ?: continue
            for ((name, tbl) in toml.tables) {
                // Script tables contribute their keys; Poetry dependency tables contribute keys
                // normalized by normPyName, and list-valued groups contribute PEP 508 strings
                // reduced to names by pep508Name.
                if (name in setOf("project.scripts", "project.gui-scripts", "tool.poetry.scripts", "tool.pdm.scripts"))
                    scripts.addAll(tbl.keys)
                if (name == "tool.poetry.dependencies" || name == "tool.poetry.dev-dependencies" ||
                    name.matches(Regex("^tool\\.poetry\\.group\\.[^.]+\\.dependencies$")))
                    for (k in tbl.keys) deps.add(normPyName(k))
                if (name == "dependency-groups" || name == "tool.pdm.dev-dependencies" ||
                    name == "project.optional-dependencies")
                    for (v in tbl.values) if (v is List<*>) for (s in v)
                        pep508Name(s.toString())?.let { deps.add(it) }
            }
            for ((table, key) in listOf("project" to "dependencies", "tool.uv" to "dev-dependencies")) {
                val v = toml.get(table, key)
                if (v is List<*>) for (s in v) pep508Name(s.toString())?.let { deps.add(it) }
            }
            // The project's own name is added to both the script and the dependency sets.
            val pname = toml.get("project", "name") ?: toml.get("tool.poetry", "name")
            if (pname is String) { scripts.add(pname); deps.add(normPyName(pname)) }
        }
        for (f in files) {
            val b = f.substring(f.lastIndexOf('/') + 1)
            // Matches base names such as requirements.txt or requirements-dev.in anywhere in the
            // walk; text after '#' is cut before each line is parsed.
            if (!b.matches(Regex("^requirements.*\\.(txt|in)$"))) continue
            val s = readRel(f) ?: continue
            for (line in splitLines(s)) pep508Name(line.replace(Regex("#.*"), ""))?.let { deps.add(it) }
        }
        PyFacts(pyprojects, scripts, deps)
    }

    internal fun cargoFacts(): CargoFacts = memo("cargo") {
        val packages = LinkedHashSet<String>(); val bins = LinkedHashSet<String>()
        val aliases = LinkedHashSet<String>(); var hasAliasTable = false
        val manifests = filesNamed("Cargo.toml")
        for (rel in manifests) {
            val toml = readToml(rel) ?: continue
            for ((name, tbl) in toml.tables) {
                (tbl["name"] as? String)?.let {
                    if (name == "package") { packages.add(it); bins.add(it) }
                    if (name.startsWith("bin[]")) bins.add(it)
                }
            }
        }
        // Binaries also come from the Cargo layout: src/bin/foo.rs or src/bin/foo/main.rs gives
        // "foo". Alias keys come from .cargo/config or .cargo/config.toml, and hasAliasTable is
        // set even when the alias table is empty.
        for (f in files) {
            (Regex("(?:^|/)src/bin/([^/]+)\\.rs$").find(f) ?: Regex("(?:^|/)src/bin/([^/]+)/main\\.rs$").find(f))
                ?.let { bins.add(it.groupValues[1]) }
            if (f.contains(Regex("(?:^|/)\\.cargo/config(?:\\.toml)?$"))) {
                readToml(f)?.tables?.get("alias")?.let { hasAliasTable = true; aliases.addAll(it.keys) }
            }
        }
        CargoFacts(manifests, packages, bins, aliases, hasAliasTable)
    }

    /**
     * Each walked .gitignore yields rules relative to its own directory; the null entry stands for
     * info/exclude in gitDir, applied from the root. Negations are skipped, lines over 512
     * characters are dropped, .gitignore files are read with a 256 KiB cap, and collection stops
     * at 5000 rules.
     */
    internal fun gitignoreRules(): List<IgnoreRule> = memo("gitignore") {
        val rules = ArrayList<IgnoreRule>()
        val gis = ArrayList<String?>(filesNamed(".gitignore")); if (gitDir != null) gis.add(null)
        for (gi in gis) {
            val base = if (gi == null) "" else posixDirname(gi)
            val t = if (gi == null) {
                val s = try { File(gitDir, "info/exclude").takeIf { it.isFile && it.length() <= 1_048_576 }?.readText() }
                catch (e: Exception) { null }
                // info/exclude applies only when the workspace is the repository top
                if (gitRoot != null && File(gitRoot).absoluteFile.normalize() != File(root).absoluteFile.normalize()) null else s
            } else readRel(gi, 262_144)
            if (t == null) continue
            for (raw in splitLines(t)) {
                if (rules.size >= 5000) return@memo rules
                if (raw.length > 512) continue
                var line = raw.trimEnd(); if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) continue
                var dirOnly = false
                if (line.endsWith("/")) { dirOnly = true; line = line.dropLast(1) }
                val anchored = line.replace(Regex("/\\*\\*$"), "").contains('/')
                line = line.removePrefix("/")
                rules.add(IgnoreRule(base, compileGlob(line) ?: continue, anchored, dirOnly))
            }
        }
        rules
    }

    /**
     * Memoized per path once any rule exists. An anchored rule is tried on every leading slice of
     * the path below its base, an unanchored one on each single segment: base "web", rule "dist",
     * path "web/src/dist/a.js" matches on segment "dist". Running out of budget counts as ignored.
     */
    internal fun isGitignored(rel: String): Boolean {
        val rules = gitignoreRules(); if (rules.isEmpty()) return false
        return memo("ign:$rel") {
            val budget = Budget(200_000)
            try { rules.any { r ->
                if (r.base.isNotEmpty() && rel != r.base && !rel.startsWith("${r.base}/")) return@any false
                // minOf covers rel equal to base, which leaves no segments and so no match.
                val local = if (r.base.isEmpty()) rel else rel.substring(minOf(rel.length, r.base.length + 1))
                val lp = local.split('/').filter { it.isNotEmpty() }
                (1..lp.size).any { if (r.anchored) globMatch(r.g, lp.subList(0, it).joinToString("/"), budget) else globMatch(r.g, lp[it - 1], budget) }
            } }
            catch (e: GlobBudgetExceeded) { true }
        }
    }

    /**
     * Tests a bare name against unanchored rules only; here budget exhaustion gives false, unlike
     * isGitignored.
     */
    internal fun basenameGitignored(name: String): Boolean { val budget = Budget(200_000)
        return try { gitignoreRules().any { !it.anchored && globMatch(it.g, name, budget) } }
        catch (e: GlobBudgetExceeded) { false }
    }

    /**
     * Climbs by posixDirname until an existing directory is found; null input and no match both
     * end at "".
     */
    internal fun nearestExistingParent(rel: String?): String {
        var d = posixDirname(rel ?: "")
        while (d.isNotEmpty() && !isDirRel(d)) d = posixDirname(d)
        return d
    }

    /**
     * Normalizes backslashes and a leading "./"; a leading '/' anchors to the root instead of
     * baseDir, and a trailing '/' searches directories only. Results, including budget exhaustion
     * counted as a match, are cached under base and glob joined by a NUL character. A glob that
     * fails to compile counts as a match.
     */
    internal fun globMatchesAny(glob: String, baseDir: String, budget: Budget?): Boolean {
        var g = glob.replace('\\', '/').removePrefix("./"); var anchoredBase = baseDir
        if (g.startsWith("/")) { g = g.substring(1); anchoredBase = "" }
        val dirOnly = g.endsWith("/"); if (dirOnly) g = g.dropLast(1)
        val key = "glob:$anchoredBase\u0000$g${if (dirOnly) "/" else ""}"
        if (cacheHas(key)) return cacheGet(key) as Boolean
        val compiled = compileGlob(g) ?: return true
        val hasSlash = g.contains('/')
        val last = g.substring(g.lastIndexOf('/') + 1)
        val alsoDirs = !dirOnly && !Regex("\\.[A-Za-z0-9*?]+$").containsMatchIn(last)
        val parts = g.split('/'); val lead = ArrayList<String>()
        for (seg in parts) { if (seg.isEmpty() || seg.contains(Regex("[*?\\[\\]{}\\\\]"))) break; lead.add(seg) }
        if (lead.size == parts.size) lead.removeAt(lead.size - 1)
        val prefix = lead.joinToString("/")
        // Patterns with a slash are matched against the whole path below base; patterns without
        // one only against the base name. Each candidate costs one unit of budget.
        fun test(pool: Collection<String>, base: String, needSlash: Boolean): Boolean {
            for (f in pool) {
                budget?.let { if (--it.left < 0) throw GlobBudgetExceeded() }
                var local = f
                if (base.isNotEmpty()) { if (!f.startsWith("$base/")) continue; local = f.substring(base.length + 1) }
                if (needSlash) {
                    if ((prefix.isNotEmpty() && local != prefix && !local.startsWith("$prefix/")) || !globMatch(compiled, local, budget)) continue
                } else {
                    val s = local.substring(local.lastIndexOf('/') + 1)
                    if (!globMatch(compiled, s, budget)) continue
                }
                return true
            }
            return false
        }
        val hit = try {
            val pools = if (dirOnly) listOf(dirs) else if (alsoDirs) listOf(files, dirs) else listOf(files)
            // When a base is set and the pattern has a slash, a second pass tries the pattern from
            // the root.
            pools.any { test(it, anchoredBase, hasSlash) ||
                (anchoredBase.isNotEmpty() && hasSlash && test(it, "", true)) }
        } catch (e: GlobBudgetExceeded) { true }
        cachePut(key, hit); return hit
    }

    /**
     * path values are resolved against the directory of their .gitmodules; an unreadable file acts
     * as empty and lines over 4000 characters are ignored.
     */
    internal fun submodulePaths(): List<String> = memo("submodules") {
        val out = ArrayList<String>()
        for (gm in filesNamed(".gitmodules")) {
            val base = posixDirname(gm); val s = readRel(gm) ?: ""
            for (line in splitLines(s)) {
                val v = Regex("^\\s*path\\s*=(.*)$").find(if (line.length <= 4000) line else "")?.groupValues?.get(1)?.trim()
                if (!v.isNullOrEmpty()) normalizeRel(posixJoin(base, v))?.let { out.add(it) }
            }
        }
        out
    }
    /**
     * Ancestors are tried in order and names in order within each, so a closer directory beats an
     * earlier name.
     */
    internal fun nearestFile(dir: String, names: List<String>): String? {
        for (d in ancestors(dir)) for (n in names) {
            val rel = if (d.isNotEmpty()) "$d/$n" else n; if (hasFile(rel)) return rel
        }
        return null
    }

    /**
     * False when the root is the git top; otherwise true only if no MANIFEST_NAMES file and no
     * .csproj or .sln file was walked.
     */
    internal fun looksLikeCopiedFolder(): Boolean = memo("copied") {
        if (gitRoot != null && File(gitRoot).absoluteFile.normalize() == File(root).absoluteFile.normalize()) false
        else MANIFEST_NAMES.none { (byBase[it] ?: emptyList()).isNotEmpty() } &&
            files.none { it.contains(Regex("\\.csproj$|\\.sln$")) }
    }

    companion object {
        /**
         * realRoot falls back to the normalized path when resolution fails; git info is read from
         * the root upward.
         */
        fun create(rootPath: String): RepoContext {
            val root = File(rootPath).absoluteFile.normalize().path
            val w = walk(root)
            val byBase = HashMap<String, MutableList<String>>()
            for (f in w.files) byBase.getOrPut(f.substring(f.lastIndexOf('/') + 1)) { ArrayList() }.add(f)
            val realRoot = try { File(root).toPath().toRealPath().toString() } catch (e: Exception) { root }
            val git = gitInfo(root)
            return RepoContext(root, realRoot, w.files, HashSet(w.files), w.dirs, w.truncated,
                byBase, git.first, git.second, git.third)
        }

        private class Walk(val files: List<String>, val dirs: Set<String>, val truncated: Boolean)
        /**
         * Depth-first with an explicit stack and entries sorted by name per directory;
         * subdirectories are popped last-pushed first, so siblings are descended in reverse name
         * order. Counting spans all entries and stops after 200000, setting truncated and keeping
         * what was already added. Unlistable directories are skipped.
         */
        private fun walk(root: String): Walk {
            val files = ArrayList<String>(); val dirs = LinkedHashSet<String>(); dirs.add("")
            var count = 0; var truncated = false
            val stack = ArrayDeque<String>(); stack.addLast("")
            while (stack.isNotEmpty()) {
                if (truncated) break
                val rel = stack.removeLast()
                val dir = if (rel.isEmpty()) File(root) else File(root, rel)
                val ents = dir.listFiles() ?: continue
                ents.sortBy { it.name }
                // nested repositories are not walked
                if (rel.isNotEmpty() && ents.any { it.name == ".git" }) continue
                for (e in ents) {
                    count++
                    if (count > 200_000) { truncated = true; break }
                    val r = if (rel.isEmpty()) e.name else "$rel/${e.name}"
                    val p = e.toPath()
                    // Symlinks are recorded as file or directory by their target but never
                    // descended; IGNORED_DIRS are neither recorded nor descended.
                    if (Files.isSymbolicLink(p)) {
                        try { if (Files.isRegularFile(p)) files.add(r) else if (Files.isDirectory(p)) dirs.add(r) }
                        catch (e2: Exception) { }
                    } else if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                        if (e.name !in IGNORED_DIRS) { dirs.add(r); stack.addLast(r) }
                    } else if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) files.add(r)
                }
            }
            return Walk(files, dirs, truncated)
        }

        // Reads .git pointer files directly; no git binary is run.
        private fun gitInfo(root: String): Triple<String?, String?, Boolean> {
            // Checks the root and up to 63 parents; the first .git found, file or directory, ends
            // the search and its directory becomes the git root.
            var d: File? = File(root); var k = 0
            while (d != null && k++ < 64) {
                val dotgit = File(d, ".git")
                if (dotgit.exists()) {
                    // A .git file's "gitdir:" line gives the git directory, resolved against the
                    // directory holding .git when relative; an unreadable pointer leaves it null.
                    var gd: File? = if (dotgit.isFile) try {
                        Regex("^gitdir:\\s*(.+)$", RegexOption.MULTILINE).find(dotgit.readText().take(4096))
                            ?.groupValues?.get(1)?.trim()?.let { File(d, it).let { f -> if (File(it).isAbsolute) File(it) else f }.normalize() }
                    } catch (e: Exception) { null } else dotgit
                    var sparse = false
                    if (gd != null) {
                        val gdirs = ArrayList<File>(); gdirs.add(gd)
                        // A commondir entry adds the shared git directory, and both are checked:
                        // sparse is set by an info/sparse-checkout file or a "sparsecheckout =
                        // true" line in config or config.worktree.
                        try { File(gd, "commondir").readText().trim().takeIf { it.isNotEmpty() }?.let { gdirs.add(File(gd, it).normalize()) } }
                        catch (e: Exception) { }
                        for (g in gdirs) {
                            if (File(g, "info/sparse-checkout").exists()) sparse = true
                            for (cf in listOf("config", "config.worktree")) try {
                                val t = File(g, cf).readText().take(262_144)
                                if (t.contains(Regex("^[ \\t]*sparsecheckout[ \\t]*=[ \\t]*true[ \\t]*$",
                                    setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)))) sparse = true
                            } catch (e: Exception) { }
                        }
                    }
                    return Triple(d.path, gd?.path, sparse)
                }
                d = d.parentFile
            }
            return Triple(null, null, false)
        }
    }
}

val MAKEFILE_NAMES: List<String> = listOf("GNUmakefile", "makefile", "Makefile")

val JUSTFILE_NAMES: List<String> = listOf("justfile", "Justfile", ".justfile", "JUSTFILE")

val TASKFILE_NAMES: List<String> = listOf(
    "Taskfile.yml", "Taskfile.yaml", "taskfile.yml", "taskfile.yaml",
    "Taskfile.dist.yml", "Taskfile.dist.yaml",
)

val MANIFEST_NAMES: List<String> = listOf(
    "package.json", "pyproject.toml", "setup.py", "setup.cfg", "requirements.txt",
    "Pipfile", "Cargo.toml", "go.mod", "pom.xml", "build.gradle", "build.gradle.kts",
    "Gemfile", "composer.json", "deno.json", "deno.jsonc", "mix.exs", "pubspec.yaml",
    "CMakeLists.txt", "Package.swift", "Makefile", "makefile", "GNUmakefile", "justfile",
    "Justfile", "Taskfile.yml", "Taskfile.yaml", "flake.nix", "BUILD.bazel", "WORKSPACE",
    "meson.build", "Dockerfile",
)

// Returns the target part of a Makefile rule line, or null for variable assignments and non-rules.
fun splitMakeRule(line: String): String? {
    // Lines starting with whitespace, ':', '=' or '#' are treated as recipes, comments or
    // assignments.
    if (line.isEmpty() || Regex("^[\\s:=#]").containsMatchIn(line)) return null
    val colon = line.indexOf(':')
    if (colon <= 0) return null
    val head = line.substring(0, colon)
    if (head.contains('=') || head.contains('#')) return null
    // Skips one extra ':' so 'a:=b' and 'a::=b' return null but 'a::b' passes with target 'a'.
    var after = colon + 1
    if (line.getOrNull(after) == ':') after++
    if (line.getOrNull(after) == '=' || line.getOrNull(after) == ':') return null
    // Drops a trailing '&' and spaces: head 'a b &' becomes 'a b ', with targets left unsplit.
    val name = head.replace(Regex("&\\s*$"), "")
    return if (name.isNotBlank()) name else null
}

/**
 * Collapses runs of '-', '_' and '.' into one '-': 'Foo__Bar.baz' gives 'foo-bar-baz'.
 */
fun normPyName(n: String): String {
    return n.lowercase().replace(Regex("[-_.]+"), "-")
}

/**
 * ' Requests>=2' gives 'requests'; null unless the first non-space character is an ASCII letter or
 * digit.
 */
fun pep508Name(s: String): String? {
    val m = Regex("^\\s*([A-Za-z0-9][A-Za-z0-9._-]*)").find(s) ?: return null
    return normPyName(m.groupValues[1])
}
