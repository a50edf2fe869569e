/*
 * Lists known build, task and manifest file names, plus pure string helpers for Makefile rule
 * targets and Python package names.
 */
package zovo.contextdrift.engine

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
