/*
 * Checks whether path-like spans in instruction text point at something real in the repository,
 * and reports CD002 diagnostics when they do not. classifyPathCandidate normalizes one raw span,
 * rejects non-path shapes through a chain of regexes, and returns a PathCandidate.
 * checkPathCandidate then drops mentions by their surrounding wording and skill rules, and
 * resolves what is left against one or more base directories through RepoContext lookups. Globs
 * and plain paths resolve on separate branches, and both skip ignored or generated locations
 * through looksIgnoredOrGenerated. PathStats is shared across calls to count checked spans and to
 * cap glob work.
 */
package zovo.contextdrift.engine

import java.net.URLDecoder

// ---------------------------------------------------------------------------
// Path classification
// ---------------------------------------------------------------------------

private val OUTPUT_DIRS = setOf(
    "out", "tmp", "temp", "logs", "log", ".env", "reports", "artifacts", "outputs", "output",
    "generated", "lib-cjs", "cjs", "esm", "storybook-static", "_site", "playwright-report",
    "test-results", "htmlcov", "blob-report",
)

/**
 * Matches anywhere inside a segment, in any case, so both "Generated" and "codegenerated" count.
 */
private val GENERATED_SEG = Regex("generated", RegexOption.IGNORE_CASE)

/**
 * Checks run cheapest first: the output-dir name, then ignored dir names, then build-format
 * segments, then generated names, and the gitignore lookup last. Null or empty input is false.
 * Example: "src/esm/a.js" is true through the depth rule, and "out/a" is true through its first
 * segment.
 */
fun looksIgnoredOrGenerated(ctx: RepoContext, rel: String?): Boolean {
    if (rel.isNullOrEmpty()) return false
    // Empty segments are dropped, so "a//b/" splits the same as "a/b".
    val segs = rel.split('/').filter { it.isNotEmpty() }
    if (segs.isEmpty()) return false
    // OUTPUT_DIRS applies only to the first segment, so "src/logs/x" is not caught here.
    if (OUTPUT_DIRS.contains(segs[0])) return true
    if (segs.any { IGNORED_DIRS.contains(it) }) return true
    // cjs/esm build dirs as a segment at depth >= 1
    if (segs.drop(1).any { it == "cjs" || it == "esm" || it == "lib-cjs" || it == "out" }) return true
    if (segs.any { GENERATED_SEG.containsMatchIn(it) }) return true
    return ctx.isGitignored(rel)
}

/**
 * path keeps any leading "./" and is the text the diagnostic quotes. clean drops one leading "./".
 * ext is the last segment's text after its final dot, empty if it has none. explicitRel means a
 * "./" or "../" start. rootRel means a leading "/", which classification only lets through for
 * links.
 */
data class PathCandidate(
    val path: String, val clean: String, val segs: List<String>, val last: String,
    val ext: String, val hasSlash: Boolean, val trailing: Boolean, val glob: Boolean,
    val explicitRel: Boolean, val rootRel: Boolean,
)

/**
 * A whitespace-separated list of lowercase extensions that mark a mention as a file.
 */
private val PATH_EXTS = (
    "md mdx mdc markdown txt json jsonc json5 yaml yml toml ini cfg conf js cjs mjs jsx ts cts mts " +
    "tsx py pyi ipynb rb go rs java kt kts swift c h cc cpp cxx hpp hh m mm cs fs php sh bash zsh fish " +
    "ps1 bat sql graphql gql proto html htm css scss sass less vue svelte astro xml gradle lock mk tf " +
    "tfvars hcl csv tsv prisma zig ex exs erl hrl dart lua r jl scala sc clj cljs ml mli nix cmake bzl " +
    "bazel star rst adoc svg png jpg jpeg gif webp ico wasm env example sample tpl tmpl j2 jinja hbs " +
    "ejs pug liquid njk pem crt plist entitlements xcconfig pbxproj storyboard xib sol move cairo nim v " +
    "cr hs elm rkt mdx http rest bru vsix gradle properties dockerfile containerfile service desktop " +
    "patch diff spec snap"
).split(Regex("\\s+")).toSet()

/**
 * Extension-less file names accepted as bare mentions, matched exactly with case.
 */
private val BARE_NAMES = setOf(
    "Makefile", "GNUmakefile", "Dockerfile", "Containerfile", "Justfile", "justfile", "Procfile",
    "Gemfile", "Rakefile", "Vagrantfile", "Brewfile", "CODEOWNERS", "Taskfile", "Earthfile",
    "Tiltfile", "Pipfile", "BUILD", "WORKSPACE",
)

/**
 * Compared after one trailing config extension is stripped by DOTFILE_EXT, so ".eslintrc.json" is
 * found as ".eslintrc".
 */
private val KNOWN_DOTFILES = setOf(
    ".nvmrc", ".node-version", ".python-version", ".tool-versions", ".editorconfig", ".prettierrc",
    ".eslintrc", ".npmrc", ".yarnrc", ".gitattributes", ".dockerignore", ".prettierignore",
    ".eslintignore", ".babelrc", ".swcrc", ".ruby-version", ".terraform-version", ".mise.toml",
    ".envrc", ".pre-commit-config.yaml", ".golangci.yml", ".golangci.yaml", ".markdownlint.json",
    ".lintstagedrc", ".czrc", ".releaserc", ".mocharc", ".c8rc", ".nycrc", ".stylelintrc",
    ".browserslistrc", ".huskyrc", ".commitlintrc",
)

/**
 * Bare mentions with exactly these names are skipped as likely build or run output.
 */
private val BUILD_OUTPUT_NAMES = setOf(
    "main.js", "bundle.js", "app.js", "styles.css", "output.css", "main.css", "index.css",
    "bundle.css", "manifest.json", "data.json", "sw.js", "service-worker.js", "worker.js",
    "server.js", "app.py", "out.json", "report.json", "results.json", "output.json", "log.txt",
)

// Canonical instruction-file and generic-example filenames mentioned in
// prose ("create CLAUDE.md here", "the canonical AGENTS.md") are not path
// claims. Matched exactly.
private val GENERIC_FILE_MENTIONS = setOf(
    "CLAUDE.md", "CLAUDE.local.md", "AGENTS.md", "AGENT.md", "GEMINI.md", "SKILL.md",
    ".cursorrules", ".windsurfrules", ".clinerules", "copilot-instructions.md",
    "settings.json", "settings.local.json", "llms.txt", "llms-full.txt", "MEMORY.md",
    "mcp.json", ".mcp.json", "config.toml", "config.json", "config.yaml", "config.yml",
    "index.html", "index.js", "index.ts", "main.py", "main.go", "main.rs",
    "lib.rs", "mod.rs", "__init__.py", "conftest.py",
    "README.md", "CHANGELOG.md", "CONTRIBUTING.md", "LICENSE", "LICENSE.md",
    "TODO.md", "NOTES.md", "PLAN.md", "SPEC.md", "STATUS.json", "DONE",
    "package-lock.json", "pnpm-lock.yaml", "yarn.lock", "bun.lockb", "bun.lock",
    "Cargo.lock", "poetry.lock", "uv.lock", "go.sum", "npm-shrinkwrap.json",
    "Gemfile.lock", "composer.lock", "Pipfile.lock",
    "tsconfig.json", "jsconfig.json", "vite.config.ts", "vite.config.js",
    "next.config.js", "next.config.mjs", "next.config.ts",
    ".env", ".env.local", ".env.example",
    "docker-compose.yml", "docker-compose.yaml", "compose.yaml", "compose.yml",
)

private val IC = RegexOption.IGNORE_CASE
private val WS_ANY = Regex("\\s")
/**
 * A backslash-separated relative path with at least two segments, e.g. "src\app\main.ts", which is
 * then rewritten to "src/app/main.ts".
 */
private val WIN_REL = Regex("^(?:\\.{1,2}\\\\)?[\\w@.+-]+(?:\\\\[\\w@.+-]+)+\\\\?$")
/**
 * Any letter-led prefix before a colon, which also matches "a.ts:" and "C:"; DRIVE separates the
 * drive case.
 */
private val SCHEME = Regex("^[a-z][a-z0-9+.-]*:", IC)
private val DRIVE = Regex("^[A-Za-z]:[\\\\/]")
/**
 * Recovers the file from "name.ext:line" or "name.ext:line:col", which SCHEME would otherwise
 * reject, e.g. "main.rs:42" becomes "main.rs".
 */
private val FILE_LINE = Regex("^(.+?\\.[A-Za-z0-9]+):\\d+(?::\\d+)?$")
private val QUERY_HASH = Regex("[?#].*$")
private val LINE_SUFFIX = Regex(":\\d+(?::\\d+)?$")
/**
 * Drops anchors such as "#L10" and "#L10-L20".
 */
private val GH_LINE = Regex("#L\\d+(?:-L?\\d+)?$")
/**
 * Drops a trailing test id, so "tests/a.py::test_x" becomes "tests/a.py".
 */
private val PYTEST_ID = Regex("::[\\w.\\[\\]-]+$")
/**
 * Replaced by its first group, so "doc.md#setup" keeps "doc.md".
 */
private val MD_ANCHOR = Regex("(\\.[A-Za-z0-9]+)#[\\w.-]+$")
/**
 * Keeps the extension and drops a symbol, so "api.ts:createUser" becomes "api.ts".
 */
private val TS_SYMBOL = Regex("(\\.[A-Za-z0-9]{1,8}):[A-Za-z_$][\\w$.]*$")
private val BRACE_ALT = Regex("\\{[^}]*,[^}]*\\}")
/**
 * Characters that mark code or templating; any one of them rejects the span.
 */
private val CODE_CHARS = Regex("[<>{}$%|`\"'(),;=!^&]")
private val PLACEHOLDER_WORDS =
    Regex("\\.\\.\\.|\\bpath/to\\b|\\b(?:your|my|some|example|sample|foo|bar|xxx|yyy|NNN|YYYY|MM-DD)\\b", IC)
// Placeholder prefixes joined by - or _: your-app, example_feature, my-command
private val PLACEHOLDER_PREFIX = Regex("(?:^|[^A-Za-z])(?:your|my|some|example|sample|new|other)[_-]", IC)
// Placeholder date/version tokens: YYYY-MM-DD, NNN, XXX, N-digit templates
private val PLACEHOLDER_NNN = Regex("(?:^|[^A-Za-z])(?:NNN|XXX|YYYY|N{2,})(?:[_-]|$)")
// MyX where MyCommand... is a generic placeholder, not a file
private val PLACEHOLDER_MY =
    Regex("(?:^|[^A-Za-z])my(?:command|app|project|module|service|file|package|tool|component|feature|plugin|lib|crate|func|handler|test|script|repo|class|widget|page|route|model|view|api|skill|agent)s?\\b", IC)
/**
 * Naming-convention examples such as "camelCase.ts", alone or as the last segment.
 */
private val NAMING =
    Regex("(?:^|/)(?:camelCase|PascalCase|kebab-case|snake_case|SCREAMING_SNAKE_CASE|lowercase|UPPERCASE)\\.\\w+$")
private val GENERIC_NAME =
    Regex("(?:^|/)(?:name|filename|file|component|module|feature|thing|x|xyz|abc|foo|bar|my|your|some|example|sample)\\.(?:[a-z0-9]+\\.)?[a-z0-9]+$", IC)
private val EXT_TAIL = Regex("\\.[A-Za-z0-9]{1,8}$")
/**
 * Exactly "." or "..".
 */
private val DOTS = Regex("^(?:\\.{1,2})$")
private val EXT_RE = Regex("\\.([A-Za-z0-9]+)$")
/**
 * A host name as the first segment, e.g. "site.io" in "site.io/docs".
 */
private val DOMAIN = Regex("^[\\w-]+(?:\\.[\\w-]+)*\\.(?:com|org|net|io|dev|ai|app|co|sh|me|so|xyz|gg|ly|edu|gov|cloud|page|site|tech|run)$", IC)
private val VERSIONISH = Regex("^\\d+(?:\\.\\d+)*$")
private val V_PREFIX = Regex("^v\\d")
/**
 * Only digits and the separators "/", "." and "-".
 */
private val DATEISH = Regex("^[\\d/.-]+$")
/**
 * Text made only of short extensions, such as ".d.ts".
 */
private val ONLY_EXTS = Regex("^(?:\\.[A-Za-z0-9]{1,4})+$")
private val SUFFIX_PATTERN = Regex("^\\.[a-z][\\w-]*\\.[a-z0-9]+$")
private val DOTFILE_EXT = Regex("\\.(json|js|cjs|mjs|ya?ml|toml)$")
private val ENV_DOT = Regex("^\\.env\\.")
private val STAR_DOT = Regex("^\\*\\*?\\.")
private val BRACKETS = Regex("\\[[^\\]]*\\]")
/**
 * Three or more lowercase dotted labels, tested together with HOST_TLD, e.g. "cdn.site.io".
 */
private val HOSTNAME = Regex("^[a-z0-9-]+(?:\\.[a-z0-9-]+){2,}$")
private val HOST_TLD = Regex("\\.(?:md|sh|rs|py|cc|ml|so|ws|ps|io|ai|dev)$")
/**
 * A leading dot directory or dotfile name, which then decides the unknown-dot-dir rule in
 * checkPathCandidate.
 */
private val TOOL_DOTDIR = Regex("^\\.[\\w-]+(?:/|$)")

/**
 * Returns null to reject a span and never throws; a failed decode keeps the raw text. Spans that
 * are empty, longer than 260 characters or that hold any whitespace are rejected at once.
 */
internal fun classifyPathCandidate(raw: String, isLink: Boolean): PathCandidate? {
    var p = raw.trim()
    if (p.isEmpty() || p.length > 260 || WS_ANY.containsMatchIn(p)) return null
    // Backslashes are converted only in prose and only when no forward slash is present.
    if (!isLink && !p.contains('/') && WIN_REL.matches(p)) p = p.replace('\\', '/')
    // Drive paths also match SCHEME, so they are excluded here and rejected later. Any other
    // scheme-led span survives only in file:line form.
    if (SCHEME.containsMatchIn(p) && !DRIVE.containsMatchIn(p)) {
        val fm = FILE_LINE.find(p) ?: return null
        p = fm.groupValues[1]
    }
    // Links lose their query and fragment, are percent-decoded, and are rejected if nothing
    // remains.
    if (isLink) {
        if (p.startsWith("#") || p.startsWith("//") || p.startsWith("mailto:")) return null
        p = p.replace(QUERY_HASH, "")
        p = try { decodeUriComponent(p) } catch (e: Exception) { p }
        if (p.isEmpty()) return null
    } else {
        // The order matters because each pattern anchors at the end. Example: "src/a.ts:10" loses
        // ":10" first, while "src/a.py::test_x" is left to PYTEST_ID because ":test_x" is not
        // numeric.
        p = p.replace(LINE_SUFFIX, "")
        p = p.replace(GH_LINE, "")
        p = p.replace(PYTEST_ID, "")
        p = p.replace(MD_ANCHOR, "\$1")
        p = p.replace(TS_SYMBOL, "\$1")
    }
    // Home-relative, drive and UNC paths are rejected in both prose and links.
    if (p.startsWith("~") || DRIVE.containsMatchIn(p) || p.startsWith("\\\\")) return null
    if (p.startsWith("/") && !isLink) return null
    if (p.startsWith("@") || p.startsWith("-") || p.startsWith("$") || p.startsWith("%")) return null
    // bash/glob brace alternation {a,b} is a legitimate glob; strip those before object-literal check
    val stripped = p.replace(BRACE_ALT, "")
    // The brace check uses the stripped copy: "src/{a,b}.ts" passes, but "{a}" has no comma, keeps
    // its braces and is rejected.
    if (CODE_CHARS.containsMatchIn(stripped)) return null
    // The placeholder checks run on p, not on the brace-stripped copy.
    if (PLACEHOLDER_WORDS.containsMatchIn(p)) return null
    if (PLACEHOLDER_PREFIX.containsMatchIn(p)) return null
    if (PLACEHOLDER_NNN.containsMatchIn(p)) return null
    if (PLACEHOLDER_MY.containsMatchIn(p)) return null
    if (NAMING.containsMatchIn(p)) return null
    if (GENERIC_NAME.containsMatchIn(p)) return null

    val glob = isGlob(p)
    // A root-relative link must end in an extension once a trailing slash is removed: "/about" and
    // "/docs/" are rejected, "/docs/a.md" is kept.
    if (isLink && p.startsWith("/") && !EXT_TAIL.containsMatchIn(p.removeSuffix("/"))) return null
    if (DOTS.matches(p)) return null

    // Only one leading "./" is removed, so segs and last never start with that prefix.
    val clean = p.removePrefix("./")
    val segs = clean.split('/').filter { it.isNotEmpty() }
    if (segs.isEmpty()) return null
    val last = segs.last()
    // Example: "a.tar.gz" gives "gz", and "Makefile" gives an empty ext.
    val ext = EXT_RE.find(last)?.groupValues?.get(1).orEmpty()
    val hasSlash = clean.contains('/')
    val trailing = p.endsWith("/")
    // A host name is rejected only when followed by a slash; a bare "site.io" falls to later
    // checks.
    if (DOMAIN.matches(segs[0]) && hasSlash) return null
    if (VERSIONISH.matches(clean)) return null
    if (V_PREFIX.containsMatchIn(clean)) return null
    if (DATEISH.matches(clean)) return null
    if (ONLY_EXTS.matches(clean)) return null
    // Example: ".test.ts" is rejected, ".eslintrc.json" is kept because it strips to ".eslintrc",
    // and ".env.local" is kept through ENV_DOT.
    if (!hasSlash && SUFFIX_PATTERN.matches(clean) &&
        !KNOWN_DOTFILES.contains(clean.replace(DOTFILE_EXT, "")) && !ENV_DOT.containsMatchIn(clean)
    ) return null
    if (glob) {
        // a wildcard only counts as a path when it has a directory segment,
        // a leading `*.`/`**.` in the last segment, or a known extension
        val fileGlob = hasSlash ||
            STAR_DOT.containsMatchIn(last) ||
            (ext.isNotEmpty() && PATH_EXTS.contains(ext))
        if (!fileGlob) return null
        // a bracket group in a bare name is not treated as a glob
        if (!hasSlash && BRACKETS.containsMatchIn(p)) return null
    }
    // three or more dotted labels ending in a host-like TLD is a hostname, not a file
    if (!hasSlash && HOSTNAME.matches(clean) && HOST_TLD.containsMatchIn(clean)) return null
    // explicitRel and rootRel are read from p, which still carries its "./", "../" or "/" start.
    return PathCandidate(p, clean, segs, last, ext, hasSlash, trailing, glob,
        p.startsWith("./") || p.startsWith("../"), p.startsWith("/"))
}

// Percent-decodes a link target; a literal '+' is kept, a stray '%' is rejected.
private fun decodeUriComponent(s: String): String {
    // URLDecoder uses form decoding, where '+' means a space, hence the "%2B" rewrite. The
    // exception thrown for a stray '%' is caught by the link branch, which then keeps the
    // undecoded text.
    if (!s.contains('%')) return s
    if (Regex("%(?![0-9A-Fa-f]{2})").containsMatchIn(s)) throw IllegalArgumentException("malformed")
    return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
}

/**
 * Treats rel as an import target. It tries each MODULE_EXTS suffix, then a directory, then an
 * index file. Example: "lib/dm" succeeds on "lib/dm.ts", on a "lib/dm" directory, or on
 * "lib/dm/index.ts".
 */
private fun existsAsModule(ctx: RepoContext, rel: String): Boolean {
    if (rel.isEmpty()) return false
    for (e in MODULE_EXTS) if (ctx.hasFile("$rel.$e")) return true
    if (ctx.isDirRel(rel)) return true
    for (e in MODULE_EXTS) if (ctx.hasFile("$rel/index.$e")) return true
    return false
}

/**
 * An empty d means the repo root, so no leading slash is produced.
 */
private fun childOf(d: String, n: String) = if (d.isNotEmpty()) "$d/$n" else n

/**
 * Builds the bases a skill's mentions may resolve against, in this order: instrDir, the nearest
 * enclosing ancestor with a plugin marker, the grandparent when the parent is named "skills", then
 * the root "". The plugin search skips the first entry that ancestors returns and stops at the
 * first hit.
 */
fun skillRoots(ctx: RepoContext, instrDir: String): SkillRoots {
    val out = mutableListOf(instrDir)
    // nearest enclosing plugin root (root-relative)
    for (d in ancestors(instrDir).drop(1)) {
        if (ctx.isDirRel(childOf(d, ".claude-plugin")) || ctx.isDirRel(childOf(d, ".codex-plugin")) ||
            ctx.hasFile(childOf(d, "plugin.json"))
        ) { out.add(d); break }
    }
    val parent = posixDirname(instrDir)
    // Example: for "p/skills/s" the parent is "p/skills", so "p" is added unless the plugin search
    // already added it.
    if (parent.substringAfterLast('/') == "skills") {
        val pr = posixDirname(parent)
        if (!out.contains(pr)) out.add(pr)
    }
    // The copy is taken before "" is appended, so it holds the root only when one of the earlier
    // entries was already "".
    val bundle = out.toList()
    if (!out.contains("")) out.add("")
    return SkillRoots(out, bundle)
}

/**
 * A mention starting with a skill bundle folder, e.g. "scripts/run.sh", optionally preceded by "/"
 * or "./".
 */
val SKILL_BUNDLE_PATH = Regex("^\\.?/?(?:scripts|references|reference|assets|templates|examples|resources)/\\S+$")
/**
 * Matches leaf names such as "session.json", "auth-token.json" or "token-cache.db". The keyword
 * must start the name or follow "-", "_" or ".".
 */
private val RUNTIME_FILE = Regex(
    "(?:^|[-_.])(?:state|session|sessions|cache|history|receipts?|tokens?|auth|credentials?|secrets?|pid|queue|checkpoint|progress)(?:[-_.][\\w-]*)?\\.(?:json|jsonl|ya?ml|db|sqlite3?|log|lock|txt|toml|pid)$",
    IC,
)
/**
 * Dot directories whose contents are still checked; other top-level dot dirs are skipped in
 * checkPathCandidate.
 */
private val KNOWN_REPO_DOTDIRS = setOf(
    ".github", ".gitlab", ".vscode", ".cursor", ".husky", ".devcontainer", ".circleci", ".changeset",
    ".storybook", ".config", ".cargo", ".claude", ".agents", ".windsurf", ".clinerules", ".idea",
    ".gitea", ".forgejo", ".buildkite", ".azure-pipelines", ".yarn", ".mvn", ".ddev", ".docker",
    ".k8s", ".helm", ".zed",
)
private val MODULE_EXTS = listOf(
    "ts", "tsx", "js", "jsx", "mjs", "cjs", "mts", "cts", "vue", "svelte", "astro", "py", "go",
    "rs", "rb", "java", "kt", "swift", "dart", "ex", "php", "cs", "md", "mdx", "json", "sh",
)
private val URL_BEFORE = Regex("\\]\\(https?:|https?://", IC)
private val URL_PREV_END = Regex("https?://\\S*$")
private val RELEASES = Regex("\\breleases/(?:latest|download)\\b")
/**
 * Import wording right before the span, e.g. "from " or "require(".
 */
private val IMPORT_BEFORE = Regex("\\b(?:from|import|require)\\s*\\(?\\s*$", IC)
/**
 * A backticked "owner/name" slug no more than 40 non-backtick characters before the span.
 */
private val SLUG_BEFORE = Regex("`([\\w.-]+)/([\\w.-]+)`[^`]{0,40}$")
private val EXT_ANY = Regex("\\.[a-z0-9]+$", IC)
private val SLUG_JS = Regex("^[\\w-]+\\.js$", IC)
private val CAP_JS = Regex("^[A-Z]\\w*\\.js$")
private val ENV_FILE = Regex("^\\.env(\\.|$)")
/**
 * A short all-lowercase single name such as "notes.txt"; bare mentions like it are skipped.
 */
private val ONE_WORD = Regex("^[a-z]{1,10}\\.[a-z]{1,5}$")
/**
 * A backticked span that starts with "~" or "/", or that contains "node_modules/".
 */
private val HOME_ABS_SPAN = Regex("`(?:~|/|[^`\\s]*node_modules/)[^`\\s]*`")
private val SENT_END = Regex("[.;!?]")
private val GLOB_CHAR = Regex("[*?{]")
private val STAR_TAIL = Regex("\\*\\*/?$|/\\*/?$")
private val LAST_HAS_EXT = Regex("\\.[A-Za-z0-9]+$")
private val WILD_FIRST = Regex("[*?\\[{]")

// Checks one path-like span and emits CD002 when it does not resolve in the repo.
fun checkPathCandidate(
    ctx: RepoContext, rel: String, instrDir: String, s: Span, isLink: Boolean,
    emit: (Diagnostic) -> Unit, skill: SkillRoots?, stats: PathStats?,
) {
    // Every early return means no diagnostic. The order runs: classify, wording filters, kind,
    // prose filters, skill rules, then resolution.
    val c = classifyPathCandidate(s.text, isLink) ?: return
    // Once 200 globs have been counted in stats, further globs are dropped before any other work.
    if (c.glob && stats != null && stats.globs >= 200) return

    // Bare globs like "*.ts" are never checked here, even though classification accepts them.
    if (c.glob && (c.path.startsWith("#") || !c.hasSlash)) return
    val localOnly = skill != null

    // The wording filters look at the heading, at the text before the span (prevText covers the
    // line above), and at the text after it. CREATE_AFTER is tried on both the raw and the
    // span-stripped trailing text, so either form can match.
    if (s.heading.isNotEmpty() && EXAMPLE_HEADING.containsMatchIn(s.heading)) return
    if (negated(s.lineText, s.col, s.endCol, s.prevText)) return
    if (!isLink && createdBefore(stripSpans(contextBefore(s.lineText, s.col, s.prevText)))) return

    if (CREATE_AFTER.containsMatchIn(contextAfter(s.lineText, s.endCol)) ||
        CREATE_AFTER.containsMatchIn(stripSpans(contextAfter(s.lineText, s.endCol)))
    ) return

    if (!isLink && ELSEWHERE.containsMatchIn(sentenceAround(s.lineText, s.col, s.endCol, s.prevText))) return

    // An uppercase extension never counts as known, so "README.MD" is not a known-extension file.
    val knownExt = c.ext.isNotEmpty() && PATH_EXTS.contains(c.ext) && c.ext == c.ext.lowercase()
    // Built like the classification check, so ".prettierrc.json" counts as a dotfile name.
    val isDotfileName = !c.hasSlash && KNOWN_DOTFILES.contains(c.clean.replace(DOTFILE_EXT, ""))
    val isBareKnown = !c.hasSlash && BARE_NAMES.contains(c.clean)
    // Links and mentions that carry a slash or start with "./" or "../" become paths. A bare prose
    // name must look like a file or it is dropped. Example: "npm" returns, "Makefile" is bare, and
    // "./setup" is a path.
    val kind = when {
        c.glob -> "glob"
        !c.hasSlash && !c.explicitRel && !isLink -> {
            if (knownExt || isDotfileName || isBareKnown) "bare" else return
        }
        else -> "path"
    }

    // Text that follows a URL on the same line is part of that URL, not a repo path.
    if (!isLink) {
        // The column is clamped to the line length. A span in the first two columns after a line
        // ending in a URL is treated as the URL's wrapped tail.
        if (URL_BEFORE.containsMatchIn(s.lineText.substring(0, minOf(s.col, s.lineText.length))) ||
            (s.col < 3 && URL_PREV_END.containsMatchIn(s.prevText))) return
    }
    // "releases/latest" / "releases/download" are release URLs
    if (!isLink && RELEASES.containsMatchIn(c.clean)) return
    // extension-less relative module in an import/require
    if (!isLink && c.explicitRel && c.ext.isEmpty() &&
        IMPORT_BEFORE.containsMatchIn(stripSpans(contextBefore(s.lineText, s.col, s.prevText)))
    ) return
    // `package-slug`/path inside a backtick span → relative to the mentioned package
    if (!isLink && SLUG_BEFORE.find(contextBefore(s.lineText, s.col, s.prevText))?.let {
            // Skipped only when the slug's name part has no extension and its owner part is a
            // directory neither at the root nor under instrDir.
            val bare = !EXT_ANY.containsMatchIn(it.groupValues[2])
            bare && !ctx.isDirRel(it.groupValues[1]) &&
                !ctx.isDirRel(posixJoin(instrDir, it.groupValues[1]) ?: "")
        } == true) return

    // Inside a skill, only mentions with an extension or a trailing slash are checked.
    if (skill != null && c.ext.isEmpty() && !c.trailing && !isLink) return

    // Inside a skill, the first segment must be a real directory under a bundle root.
    if (skill != null && !isLink) {
        // A failed join falls back to the bare first segment. If no bundle root holds that
        // directory, the mention is dropped.
        if (skill.bundle.none { b -> ctx.isDirRel(posixJoin(b, c.segs[0]) ?: c.segs[0]) }) return
    }

    // Outside skills only instrDir is a base here; ancestors and src variants are added later for
    // paths.
    val bases = if (skill != null) skill.all else listOf(instrDir)

    // A non-relative path without a known extension is only checked when its
    // first segment is a real directory, at the root or under a base.
    if (kind == "path" && !c.explicitRel && !c.trailing && !knownExt && !c.glob && !c.rootRel) {
        val firstSeg = c.segs[0]
        // Example: "utils/helpers" is checked only if "utils" is a directory at the root or under
        // a base.
        val real = ctx.isDirRel(firstSeg) || bases.any { b -> ctx.isDirRel(posixJoin(b, firstSeg) ?: "") }
        if (!real) return
    }
    // docs/dockerode.js where docs/ is not real dir → likely a JS slug, not path
    if (kind == "path" && !isLink && !c.explicitRel && c.segs.size == 2 &&
        SLUG_JS.matches(c.last) && !ctx.isDirRel(c.segs[0]) &&
        !ctx.isDirRel(posixJoin(instrDir, c.segs[0]) ?: "")
    ) return

    if (kind == "bare") {
        // The generic and build-output names are matched exactly and with case, so "readme.md" is
        // not covered by "README.md".
        if (GENERIC_FILE_MENTIONS.contains(c.clean)) return
        // JS constructor class names referenced in prose (NamedNodeMap.js)
        if (CAP_JS.matches(c.clean)) return
        if (ENV_FILE.containsMatchIn(c.clean)) return
        if (BUILD_OUTPUT_NAMES.contains(c.clean)) return
        if (ctx.basenameGitignored(c.clean)) return
        // This runs last among the bare filters, after the gitignore basename lookup.
        if (ONE_WORD.matches(c.clean)) return
    }
    // Runtime-generated state/session/receipt/cache artifacts never exist in a fresh
    // clone; checked against the leaf for bare names and paths.
    if (((kind == "bare") || kind == "path") && RUNTIME_FILE.containsMatchIn(c.last)) return
    // Skip mentions that follow a backticked home, absolute or node_modules path
    // with no sentence terminator in between. Only in prose, not markdown links.
    if (!isLink && !c.rootRel) {
        // Only the last such span before the mention matters. Example: in "`~/.cfg` holds
        // app/x.json" the mention is skipped, while "`/etc/x`. See docs/a.md" is checked because
        // "." comes between.
        val last = HOME_ABS_SPAN.findAll(contextBefore(s.lineText, s.col, s.prevText)).lastOrNull()
        if (last != null) {
            val rest = contextBefore(s.lineText, s.col, s.prevText).substring(last.range.last + 1)
            if (!SENT_END.containsMatchIn(stripSpans(rest))) return
        }
    }

    // rcol is where the cleaned path starts inside the span text. Example: col 5, text
    // "src/a.ts:10", path "src/a.ts" gives rcol 5.
    var rcol = s.col + maxOf(0, s.text.indexOf(c.path))
    // When the path is not in the raw text (decoded or backslash-converted), rcol falls back to
    // the width of leading whitespace.
    if (rcol == s.col && s.text.indexOf(c.path) < 0) {
        rcol = s.col + maxOf(0, s.text.length - s.text.trimStart().length)
    }
    // The end is clipped to the span. Continuing the example with endCol 16: 5 + min(8, 11) gives
    // 13. A span with no remaining width uses the full path length.
    val rEnd = rcol + minOf(c.path.length, if (s.endCol - rcol > 0) s.endCol - rcol else c.path.length)

    // Counts every span that reaches resolution, glob or path.
    stats?.let { it.checked++ }

    if (kind == "glob") {
        // This increment is the only place globs grows; past 200 the glob is left unreported.
        stats?.let { it.globs += 1; if (it.globs > 200) return }
        // Skills resolve only against their own bases; elsewhere every ancestor of instrDir is
        // tried as well, without duplicates.
        val gbases = if (localOnly) bases else (bases + ancestors(instrDir)).toSet()
        // A glob text that exists literally as a name is accepted.
        for (b in gbases) if (ctx.existsRel(normalizeRel(posixJoin(b, c.clean)) ?: "")) return
        if (ctx.existsRel(normalizeRel(c.clean) ?: "")) return
        val wi = GLOB_CHAR.find(c.clean)?.range?.first ?: -1
        val litDir = (if (wi >= 0) c.clean.substring(0, wi) else c.clean.dropLast(1)).replace(Regex("/[^/]*$"), "")
        // A tail-star glob is accepted when its literal directory exists under any base, even if
        // that directory is empty.
        if (litDir.isNotEmpty() && STAR_TAIL.containsMatchIn(c.clean)) {
            for (b in gbases) if (ctx.isDirRel(normalizeRel(posixJoin(b, litDir)) ?: "")) return
        }
        // A glob whose last segment has no extension needs a literal first segment that
        // is a real directory, or must start with `**`. A literal first segment that is
        // missing under every base is retried against same-named directories elsewhere.
        val firstSeg = c.segs[0]
        val lastHasExt = LAST_HAS_EXT.containsMatchIn(c.last)
        val firstLiteral = !WILD_FIRST.containsMatchIn(firstSeg)
        if (!lastHasExt && firstLiteral) {
            if (gbases.none { ctx.isDirRel(posixJoin(it, firstSeg) ?: firstSeg) }) return
        }
        if (!lastHasExt && !firstLiteral && firstSeg != "**") return
        // When the first segment exists under no base, up to 20 parents of same-named directories
        // elsewhere in the repo are tried as glob bases; with no such directory the glob is
        // dropped.
        if (firstLiteral && gbases.none { ctx.isDirRel(posixJoin(it, firstSeg) ?: firstSeg) }) {
            val parents = mutableListOf<String>()
            outer@ for (d in ctx.dirs) {
                if (!d.endsWith("/$firstSeg")) continue
                parents.add(posixDirname(d))
                if (parents.size >= 20) break@outer
            }
            if (parents.isEmpty()) return
            // Without stats each call makes its own new Budget, so matching work is not shared
            // across spans.
            val budget = stats?.budget ?: Budget(3000000)
            if (parents.any { ctx.globMatchesAny(c.clean, it, budget) }) return
        }
        // The trailing slash is removed so the ignore check sees a plain path, both as given and
        // joined to each base.
        val globIg = c.clean.removeSuffix("/")
        if (looksIgnoredOrGenerated(ctx, globIg) ||
            bases.any { looksIgnoredOrGenerated(ctx, normalizeRel(posixJoin(it, globIg)) ?: "") }) return
        val budget = stats?.budget ?: Budget(3000000)
        // Matching is tried from the root and then from every glob base; only a miss on all of
        // them emits the INFO diagnostic.
        if (ctx.globMatchesAny(c.clean, "", budget)) return
        if (gbases.any { ctx.globMatchesAny(c.clean, it, budget) }) return
        emit(mkDiag(rule = "CD002", severity = Severity.INFO, rel = rel, line = s.line, col = rcol, endCol = rEnd,
            msg = "Glob \"${c.path}\" matches no files in the repo.",
            data = mapOf("kind" to "glob", "glob" to c.path)))
        return
    }

    // The existence checks below work on the trimmed form; c.trailing still records the directory
    // intent.
    val clean = c.clean.trimEnd('/')
    // A join of instrDir and the path that yields null ends the check with no diagnostic.
    if (!c.rootRel && posixJoin(instrDir, clean) == null) return
    // paths under an unknown tool dot-dir are only checked for bare dot-files with an extension
    if (TOOL_DOTDIR.containsMatchIn(clean)) {
        val top = clean.split('/')[0]
        // Example: ".github/workflows/ci.yml" is checked, ".foo/x.json" and ".foo" are skipped,
        // and ".nvmrc" is checked because it has no slash and its ext is "nvmrc".
        if (!KNOWN_REPO_DOTDIRS.contains(top) && (clean.contains('/') || c.ext.isEmpty())) return
    }

    // A root-relative link has one candidate. Otherwise the candidates are each base, then the
    // further ancestors (not for skills or explicitly relative links), then a "src" child of every
    // ancestor (only for prose outside skills).
    val cands = mutableListOf<String?>()
    if (c.rootRel) cands.add(normalizeRel(clean))
    else {
        for (b in bases) cands.add(normalizeRel(posixJoin(b, clean)))
        if (skill == null && !(isLink && c.explicitRel)) {
            for (a in ancestors(instrDir).drop(1)) cands.add(normalizeRel(posixJoin(a, clean)))
        }
        // src/ prefix tolerance
        if (skill == null && !isLink) for (a in ancestors(instrDir)) {
            cands.add(normalizeRel(posixJoin(posixJoin(a, "src") ?: "src", clean)))
        }
    }
    // Failed joins and empty results are dropped; with no candidate left nothing is reported.
    val valid = cands.filterNotNull().filter { it.isNotEmpty() }
    if (valid.isEmpty()) return

    // Paths under a declared git submodule dir can't be checked from the outer index.
    val subs = ctx.submodulePaths()
    // A candidate equal to a submodule path, or below one, suppresses the whole check.
    if (subs.isNotEmpty() && valid.any { x -> subs.any { sp -> x == sp || x.startsWith("$sp/") } }) return

    // A trailing-slash mention must be a directory; anything else may be a file or a directory.
    if (valid.any { if (c.trailing) ctx.isDirRel(it) else ctx.existsRel(it) }) return
    // extension-less name that is really a module (./dm → dm.ts / dm/index.ts)
    if (!c.trailing && c.ext.isEmpty() && valid.any { existsAsModule(ctx, it) }) return
    if (valid.any { looksIgnoredOrGenerated(ctx, it) }) return
    if (looksIgnoredOrGenerated(ctx, clean)) return
    val suffix = "/$clean"
    // A bare name is accepted if any file anywhere has that base name, or if a directory is named
    // exactly that or ends in "/name".
    if (kind == "bare") {
        if ((ctx.byBase[clean] ?: emptyList()).isNotEmpty()) return
        if (ctx.dirs.contains(clean)) return
        if (ctx.dirs.any { it.endsWith(suffix) }) return
    } else if (!c.explicitRel && !isLink && skill == null) {
        // Example: "core/api.ts" is accepted when "packages/x/core/api.ts" exists.
        if (ctx.files.any { it.endsWith(suffix) }) return
        if (ctx.dirs.any { it.endsWith(suffix) }) return
        // extension-less mention matching a file anywhere once its extension is dropped
        if (c.ext.isEmpty() && !c.trailing && ctx.files.any { f ->
                val i = f.lastIndexOf('.'); i > 0 && f.substring(0, i).endsWith(suffix)
            }) return
    }
    // A suggestion needs exactly one non-ignored file with the same base name and a non-directory
    // mention. Example: ["a/x.ts", "dist/x.ts"] with dist ignored suggests "a/x.ts".
    val matches = ctx.byBase[c.last] ?: emptyList()
    val ig = matches.filter { looksIgnoredOrGenerated(ctx, it) }.size
    val suggestion = if (matches.size - ig == 1 && !c.trailing) matches.first { !looksIgnoredOrGenerated(ctx, it) } else null
    // The suggestion keeps the original's relativity: explicitly relative mentions and
    // links are relative to the instruction file's directory, the rest to the repo root.
    val fromDir = if (c.explicitRel || isLink) instrDir else ""
    // Skills never get a suggestion, so their warnings carry no fix.
    val friendly = if (suggestion != null && skill == null) relativeFrom(fromDir, suggestion, c.explicitRel) else null
    val what = if (c.trailing) "Directory" else if (kind == "bare") "File" else "Path"
    val msg = "$what \"${c.path}\" does not exist in the repo" +
        (if (friendly != null) ". Did you mean \"$friendly\"?" else ".")
    // The fix replaces exactly the rcol to rEnd range. "resolved" is the first candidate, which is
    // the first base join unless the mention is root-relative.
    emit(mkDiag(rule = "CD002", severity = Severity.WARNING, rel = rel, line = s.line, col = rcol, endCol = rEnd,
        msg = msg,
        fix = friendly?.let { Fix("Replace with \"$it\"", s.line, rcol, s.line, rEnd, it) },
        data = mapOf("kind" to "path", "path" to c.path, "resolved" to valid.first(),
            "parent" to ctx.nearestExistingParent(valid.first()), "bare" to (kind == "bare"))))
}

// Expresses a root-relative target relative to fromDir; an empty fromDir
// means the repo root.
internal fun relativeFrom(fromDir: String, target: String, keepDot: Boolean): String {
    // With the root as fromDir the target is returned as is, gaining "./" only when keepDot is
    // set.
    if (fromDir.isEmpty()) return (if (keepDot) "./" else "") + target
    val a = fromDir.split('/')
    val b = target.split('/')
    var i = 0
    // The loop stops before the target's last segment, so at least the file name is always kept.
    while (i < a.size && i < b.size - 1 && a[i] == b[i]) i++
    val up = a.size - i
    val ups = "../".repeat(up)
    // Example: fromDir "docs/guide" and target "docs/api/x.md" give i = 1 and up = 1, so the
    // result is "../api/x.md".
    val r = ups + b.drop(i).joinToString("/")
    // Example: fromDir "docs" and target "docs/x.md" give up = 0 and r = "x.md", which becomes
    // "./x.md" when keepDot is set.
    return if (up == 0 && keepDot) "./$r" else r
}
