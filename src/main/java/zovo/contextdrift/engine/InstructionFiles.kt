/*
 * Recognizes agent instruction files by their path and tells the folder each one governs. Also
 * names the folders that the repository walk skips and that path checks treat as ignored.
 */
package zovo.contextdrift.engine

/**
 * Folder names that are neither walked nor checked: version control, dependencies, virtualenvs,
 * caches and build output.
 */
val IGNORED_DIRS: Set<String> = setOf(
    ".git", ".hg", ".svn", ".jj",
    "node_modules", "bower_components", "jspm_packages", "vendor", ".pnpm-store", ".yarn",
    ".venv", "venv", ".virtualenv", "virtualenv", "__pypackages__",
    "__pycache__", ".mypy_cache", ".pytest_cache", ".ruff_cache", ".tox", ".nox", ".cache",
    ".gradle", ".parcel-cache", ".turbo", ".eslintcache", ".terraform",
    "dist", "build", "target", "coverage", ".next", ".nuxt", ".svelte-kit", ".output", ".vercel",
)

/** Config folders of agents and hosts; a file inside one governs the folder that holds it. */
private val CONFIG_DIRS = setOf(".cursor", ".windsurf", ".github", ".clinerules", ".claude")

private val BY_NAME = setOf(
    "AGENTS.md", "CLAUDE.md", "CLAUDE.local.md", "GEMINI.md", "SKILL.md",
    ".cursorrules", ".windsurfrules", ".clinerules",
)
private val CURSOR_RULE = Regex("(?:^|/)\\.cursor/rules/(?:[^/]+/)*[^/]+\\.mdc$")
private val WINDSURF_RULE = Regex("(?:^|/)\\.windsurf/rules/(?:[^/]+/)*[^/]+\\.md$")
private val COPILOT = Regex("(?:^|/)\\.github/copilot-instructions\\.md$")
private val COPILOT_SCOPED = Regex("(?:^|/)\\.github/instructions/(?:[^/]+/)*[^/]+\\.instructions\\.md$")
private val CLINE_RULE = Regex("(?:^|/)\\.clinerules/(?:[^/]+/)*[^/]+\\.(?:md|txt)$")

/**
 * The kind of instruction file at [path], repo-relative or absolute, or null for any other file.
 * Kinds: the file name for AGENTS.md, CLAUDE.md, CLAUDE.local.md, GEMINI.md, SKILL.md,
 * .cursorrules, .windsurfrules and .clinerules; cursor-rule, windsurf-rule, copilot-instructions,
 * copilot-scoped and cline-rule for the files in those agents' rule folders.
 */
fun classifyInstructionFile(path: String): String? {
    val p = path.replace('\\', '/')
    val name = baseName(p)
    if (name in BY_NAME) return name
    return when {
        CURSOR_RULE.containsMatchIn(p) -> "cursor-rule"
        WINDSURF_RULE.containsMatchIn(p) -> "windsurf-rule"
        COPILOT.containsMatchIn(p) -> "copilot-instructions"
        COPILOT_SCOPED.containsMatchIn(p) -> "copilot-scoped"
        CLINE_RULE.containsMatchIn(p) -> "cline-rule"
        else -> null
    }
}

/**
 * The folder an instruction file governs: its own folder, or for a file inside an agent's config
 * folder the folder holding that config folder; ".github/copilot-instructions.md" gives "".
 * Works on absolute paths too.
 */
fun scopeDirOf(path: String): String {
    val p = path.replace('\\', '/')
    val segs = p.split('/')
    // The config folder nearest the file decides; the file's own name is not a folder.
    val i = segs.subList(0, maxOf(0, segs.size - 1)).indexOfLast { it in CONFIG_DIRS }
    return if (i >= 0) segs.subList(0, i).joinToString("/") else posixDirname(p)
}
