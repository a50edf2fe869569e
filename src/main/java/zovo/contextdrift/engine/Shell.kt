/*
 * Turns a shell command string into token segments and filters out what does not name a real
 * command, name or path. tokenizeShell splits the text into list and pipeline segments of tokens,
 * each token keeping its offsets shifted by the caller's base. stripPrefixes then takes one
 * segment's tokens and skips env assignments and runner prefixes to reach the actual command word.
 * isLiteralName and isLiteralPath reject expansions and placeholders. The remaining top-level sets
 * are fixed vocabularies of subcommands, option names and tool binaries, and no mutable state is
 * shared between calls.
 */
package zovo.contextdrift.engine

/**
 * Runner words that stripPrefixes skips past, along with whatever leading dash options follow
 * them.
 */
private val PREFIX_CMDS = setOf(
    "sudo", "time", "nohup", "exec", "command", "env",
    "cross-env", "dotenv", "caffeinate", "timeout",
    "nice", "unbuffer", "xvfb-run", "op",
)
/**
 * Matches a token that begins with an identifier and then '=', so "NODE_ENV=test" counts as an
 * assignment but "1A=x" and "=x" do not.
 */
private val ENV_ASSIGN = Regex("""^[A-Za-z_][A-Za-z0-9_]*=""")
/**
 * Tokens after timeout are skipped while they start with '-' or a digit, so in "timeout 30s npm
 * test" the "30s" is dropped and the scan stops at "npm".
 */
private val TIMEOUT_ARG = Regex("""^-|^\d""")

/** Minimal shell lexer -- splits a command into list/pipeline segments of
 *  tokens, flagging segments that use command substitution (`$(...)` or
 *  backticks). Does not try to be a full parser; a `#` ends the input. */
fun tokenizeShell(str: String, base: Int): List<Segment> {
    // Segments collect only non-empty token lists; dynamic records whether any token in the
    // current segment used command substitution.
    val segments = mutableListOf<Segment>()
    var toks = mutableListOf<Tok>()
    var dynamic = false
    // Flushes the current tokens as a segment and resets both the list and the flag. A run such as
    // "&&" calls it twice, and the second call adds nothing because toks is already empty.
    fun push() {
        if (toks.isNotEmpty()) segments.add(Segment(toks, dynamic))
        toks = mutableListOf()
        dynamic = false
    }

    var i = 0
    while (i < str.length) {
        val c = str[i]
        when {
            // At a token boundary, whitespace is skipped and each separator character ends the
            // current segment.
            c == ' ' || c == '\t' -> { i++; continue }
            c == '\n' || c == ';' || c == '&' || c == '|' || c == '(' || c == ')' -> { push(); i++; continue }
            // A '#' ends the input only at the start of a token. Inside a word it is just another
            // character, so "a#b" stays one token.
            c == '#' -> break
        }
        // s is the token's start in str, so the recorded offsets include any quote characters that
        // are removed from the value.
        val s = i
        val v = StringBuilder()
        outer@ while (i < str.length) {
            val ch = str[i]
            when {
                ch == ' ' || ch == '\t' || ch == '\n' || ch == ';' || ch == '&' ||
                    ch == '|' || ch == ')' -> break@outer
                // A '(' cuts a word only when nothing has been collected yet. Mid-word it is kept,
                // which is how "$(" stays together in a token.
                ch == '(' && v.isEmpty() -> break@outer
                ch == '\'' || ch == '"' -> {
                    // Looks for the next matching quote with no escape handling inside quotes, and
                    // appends the quoted text without its quotes.
                    val end = str.indexOf(ch, i + 1)
                    // An unterminated quote takes everything up to the end of the input as part of
                    // the value.
                    if (end < 0) { v.append(str, i + 1, str.length); i = str.length; break@outer }
                    val inner = str.substring(i + 1, end)
                    v.append(inner)
                    // Only double-quoted text is searched for "$(" or a backtick. Single-quoted
                    // text never sets the flag.
                    if (ch == '"' && ("$(" in inner || '`' in inner)) dynamic = true
                    i = end + 1
                }
                // An unquoted "$(" marks the segment dynamic. The '$' is appended here and the '('
                // on the next pass, because by then v is non-empty.
                ch == '$' && i + 1 < str.length && str[i + 1] == '(' -> { dynamic = true; v.append(ch); i++ }
                ch == '`' -> { dynamic = true; v.append(ch); i++ }
                // A backslash is dropped and the next character is kept literally. A trailing
                // backslash with nothing after it falls through to the default branch and is kept.
                ch == '\\' && i + 1 < str.length -> { v.append(str[i + 1]); i += 2 }
                else -> { v.append(ch); i++ }
            }
        }
        // Offsets are absolute. With base 10, the input "'a b' x" yields Tok("a b", 10, 15). The
        // else branch advances i so the loop cannot stall if nothing was consumed.
        if (i > s) toks.add(Tok(v.toString(), base + s, base + i)) else i++
    }
    // Flushes the last segment, since the input need not end with a separator.
    push()
    return segments
}

/** Strip leading env assignments and runner prefixes -- `sudo`, `timeout 30`,
 *  `op run --` etc. -- and return the tokens of the command that follows. */
fun stripPrefixes(toks: List<Tok>): List<Tok> {
    // i only moves forward, and the tokens from i onward are returned.
    var i = 0
    while (i < toks.size) {
        val v = toks[i].v
        // Env assignments are skipped anywhere in the prefix chain, as in "sudo FOO=1 npm test".
        if (ENV_ASSIGN.containsMatchIn(v)) { i++; continue }
        // The first token that is neither an assignment nor a prefix word is the command, and the
        // scan stops there.
        if (v !in PREFIX_CMDS) break
        i++
        when (v) {
            "timeout" -> while (i < toks.size && TIMEOUT_ARG.containsMatchIn(toks[i].v)) i++
            "op" -> {
                // For "op", a following "run" is optional. All dash options after it are skipped,
                // including "--" itself.
                if (toks.getOrNull(i)?.v == "run") i++
                while (i < toks.size && toks[i].v.startsWith("-")) i++
            }
            else -> while (i < toks.size && toks[i].v.startsWith("-") && toks[i].v != "--") i++
        }
        // Consumes a "--" that ends a prefix's options. For "env -i FOO=1 npm test", "-i" is
        // skipped, FOO=1 is skipped on the next pass, and [npm, test] is returned.
        if (toks.getOrNull(i)?.v == "--") i++
    }
    // minOf keeps the start index within bounds when every token was consumed, which gives an
    // empty list.
    return toks.subList(minOf(i, toks.size), toks.size)
}

/**
 * Redirection, brace, dollar, glob, bracket, pipe, backtick or quote characters, or an ellipsis,
 * mark a name as not literal.
 */
private val NOT_LITERAL = Regex("""[<>{}$*?\[\]|`'"]|\.\.\.""")
/**
 * The whole string must match, ignoring case. So "XXX", "foo", "your-app" and "<name>" are
 * placeholders, while "food" is not.
 */
private val PLACEHOLDER_NAME = Regex(
    """^(?:x+|foo|bar|baz|name|script|target|recipe|task|cmd|command|your-?\w*|my-?\w*|<.*)$""", RegexOption.IGNORE_CASE
)

/** A name reference only counts if it is a plain literal -- not a quoted
 *  instruction, shell expansion, or common placeholder. */
fun isLiteralName(s: String?): Boolean =
    !s.isNullOrEmpty() && !NOT_LITERAL.containsMatchIn(s) && !PLACEHOLDER_NAME.matches(s)

/**
 * Unlike names, paths may contain quotes and brackets. Placeholder words count only at word
 * boundaries, so "packages/your-project" is rejected and "food/src" is accepted.
 */
private val NOT_LITERAL_PATH = Regex(
    """[<>{}$*?|`]|\.\.\.|\bpath/to\b|\b(?:your|my|some|example|sample|foo|bar|xxx|project-name|app-name|repo-name)\b""",
    RegexOption.IGNORE_CASE
)

/** A path only counts if it is a plain literal -- paths with shell
 *  metacharacters or placeholders like `path/to` or `your-project` are
 *  ignored. */
fun isLiteralPath(p: String): Boolean = !NOT_LITERAL_PATH.containsMatchIn(p)

/**
 * A token found in this set is treated as an npm run subcommand, and the match is exact and
 * case-sensitive.
 */
val NPM_RUN = setOf("run", "run-script", "rum", "urn")
/**
 * npm option names kept with their dashes, so a lookup has to use the raw token, for example "-w"
 * and not "w".
 */
val NPM_VALUE_FLAGS = setOf(
    "-w", "--workspace", "--prefix", "-C",
    "--loglevel", "--userconfig", "--cache", "--registry",
)
/**
 * pnpm option names, stored with their dashes, in both short and long forms.
 */
val PNPM_VALUE_FLAGS = setOf(
    "-F", "--filter", "-C", "--dir", "--loglevel",
    "--reporter", "--workspace-concurrency", "--filter-prod",
    "--test-pattern", "--changed-files-ignore-pattern",
    "--resume-from", "--cwd",
)
/**
 * Yarn option names, long forms only.
 */
val YARN_VALUE_FLAGS = setOf("--cwd", "--modules-folder", "--cache-folder", "--mutex", "--network-timeout")
/**
 * Bun option names. The set includes short aliases such as "-c" and "-r".
 */
val BUN_VALUE_FLAGS = setOf(
    "--cwd", "-c", "--config", "--filter", "-F",
    "--env-file", "--preload", "-r", "--tsconfig-override",
)
/**
 * Workspace, directory and filter options collected across the package managers into one set.
 */
val ANY_PKG_FLAGS = setOf(
    "-w", "--workspace", "--workspaces", "-ws", "--prefix", "-C", "--dir",
    "-F", "--filter", "-r", "--recursive", "--cwd", "--filter-prod",
    "--include-workspace-root", "--workspace-root",
)

/**
 * pnpm subcommand names, including aliases like "i", "rm" and "t", and the script runners "run",
 * "test" and "start".
 */
val PNPM_BUILTINS = setOf(
    "add", "install", "i", "update", "up", "upgrade", "remove", "rm", "un", "uninstall",
    "link", "ln", "unlink", "import", "rebuild", "rb", "prune", "fetch", "patch",
    "patch-commit", "patch-remove", "audit", "list", "ls", "ll", "la", "outdated",
    "why", "licenses", "exec", "dlx", "create", "init", "publish", "pack", "store",
    "root", "bin", "setup", "env", "deploy", "config", "c", "get", "set", "doctor",
    "server", "recursive", "help", "self-update", "cat-file", "cat-index", "find-hash",
    "approve-builds", "ignored-builds", "catalog", "dedupe", "completion",
    "install-test", "it", "version", "view", "info", "show", "login", "logout", "whoami", "owner",
    "dist-tag", "docs", "home", "repo", "bugs", "search", "unpublish", "deprecate", "undeprecate",
    "cache", "sbom", "x", "restart", "stop", "run", "test", "t", "tst", "start", "node", "ci",
    "clean", "update-interactive", "add-global", "runtime", "store-path",
    "pkg", "fund", "ping", "access", "token", "team", "star", "stars", "profile",
    "hook", "edit", "explore", "query", "shrinkwrap"
)

/**
 * Yarn subcommand names. Membership is an exact string match.
 */
val YARN_BUILTINS = setOf(
    "add", "install", "remove", "upgrade", "up", "init", "info", "why",
    "workspaces", "workspace", "dlx", "exec", "node", "bin", "cache", "config",
    "constraints", "dedupe", "explain", "npm", "pack", "patch", "patch-commit",
    "plugin", "rebuild", "set", "unplug", "version", "global", "link", "unlink",
    "login", "logout", "publish", "audit", "autoclean", "check", "create",
    "generate-lock-entry", "import", "licenses", "list", "outdated", "owner",
    "policies", "tag", "team", "upgrade-interactive", "help",
    "run", "test", "start", "stage", "search",
    "sdks", "tsc-not", "refresh", "remove-unused"
)

/**
 * Bun subcommand names, including short aliases such as "a", "c" and "i".
 */
val BUN_BUILTINS = setOf(
    "run", "test", "x", "repl", "exec", "init", "create", "c", "install", "i",
    "add", "a", "remove", "rm", "update", "outdated", "link", "unlink", "pm",
    "build", "upgrade", "publish", "audit", "info", "patch", "patch-commit",
    "why", "completions", "help", "feedback", "discord", "getcompletes", "ci"
)

/**
 * Executable names of JavaScript tooling, matched exactly and case-sensitively.
 */
val KNOWN_JS_BINS = setOf(
    "tsc", "tsserver", "node", "eslint", "prettier", "jest", "vitest", "mocha",
    "ava", "tap", "c8", "nyc", "playwright", "cypress", "webpack", "rollup",
    "vite", "esbuild", "tsup", "tsx", "ts-node", "swc", "babel", "next",
    "nuxi", "nuxt", "astro", "remix", "svelte-kit", "svelte-check",
    "vue-tsc", "ng", "nest", "expo", "react-native", "turbo", "nx",
    "lerna", "changeset", "prisma", "drizzle-kit", "wrangler", "vercel",
    "netlify", "biome", "oxlint", "stylelint", "husky", "lint-staged",
    "concurrently", "rimraf", "serve", "http-server", "electron",
    "electron-builder", "tauri", "storybook", "sb", "typedoc", "jsdoc",
    "knip", "depcheck", "syncpack", "eslint_d", "tsc-alias", "vsce",
    "ovsx", "semantic-release", "release-it", "np", "graphql-codegen",
    "openapi-typescript", "orval", "size-limit", "madge", "commitlint",
    "cz", "sort-package-json", "pkg", "nodemon", "pm2", "zx", "shx",
    "cpy", "del-cli", "npm-run-all", "run-p", "run-s", "wireit",
    "react-scripts", "gatsby", "docusaurus", "vitepress", "vuepress",
    "eleventy", "hexo", "ts-jest", "tsd", "attw", "publint", "api-extractor",
    "lefthook", "markdownlint", "markdownlint-cli2", "cspell", "jscodeshift",
    "quasar", "ionic", "cap", "workbox", "mkdirp", "json", "dotenv",
    "env-cmd", "kysely", "knex", "sequelize", "typeorm", "mikro-orm",
    "supabase", "firebase", "convex", "sst", "cdk", "serverless", "sls",
    "pulumi", "cdktf", "turbowatch", "tsdown", "unbuild", "rolldown",
    "rspack", "rsbuild", "parcel", "snowpack", "jiti", "bunchee",
    "microbundle", "plop", "hygen", "degit", "patch-package", "only-allow", "npx"
)

/**
 * Python tool executables. The set includes "manage.py" and both "pytest" and "py.test".
 */
val PY_KNOWN_BINS = setOf(
    "python", "python3", "pip", "pip3", "pytest", "py.test", "ruff", "mypy",
    "black", "isort", "flake8", "pylint", "coverage", "tox", "nox",
    "pre-commit", "ipython", "jupyter", "jupyter-lab", "sphinx-build",
    "sphinx-autobuild", "mkdocs", "uvicorn", "gunicorn", "hypercorn",
    "alembic", "django-admin", "celery", "pyright", "basedpyright",
    "maturin", "fastapi", "flask", "streamlit", "gradio", "dagster",
    "airflow", "scrapy", "locust", "bandit", "safety", "pip-audit", "twine",
    "build", "hatch", "pdm", "poetry", "uv", "pyinstaller", "cython",
    "nuitka", "behave", "ward", "hypothesis", "pydocstyle", "autopep8",
    "yapf", "codespell", "interrogate", "vulture", "radon", "xenon",
    "deptry", "pyupgrade", "ty", "pyrefly", "marimo", "dvc", "mlflow",
    "huggingface-cli", "modal", "ansible", "ansible-playbook", "invoke",
    "inv", "doit", "scons", "sqlfluff", "dbt", "datasette", "litestar",
    "granian", "daphne", "textual", "pyside6-uic", "manage.py", "semgrep",
    "cookiecutter", "copier", "bumpversion", "bump-my-version", "towncrier",
    "commitizen", "cz", "mike", "griffe", "pdoc", "nbqa", "jupytext",
    "papermill"
)

/**
 * Cargo subcommand names, covering both built-in commands and extension commands such as "nextest"
 * and "clippy".
 */
val CARGO_BUILTINS = setOf(
    "build", "b", "check", "c", "clean", "doc", "d", "new", "init", "add",
    "remove", "rm", "run", "r", "test", "t", "bench", "update", "search",
    "publish", "install", "uninstall", "fmt", "clippy", "fix", "tree",
    "metadata", "vendor", "package", "login", "logout", "owner", "yank",
    "help", "version", "generate-lockfile", "locate-project", "pkgid",
    "report", "rustc", "rustdoc", "fetch", "verify-project", "config",
    "info", "read-manifest", "git-checkout", "miri", "nextest", "llvm-cov",
    "audit", "deny", "watch", "expand", "machete", "insta", "make",
    "binstall", "edit", "udeps", "outdated", "criterion", "tarpaulin",
    "dist", "release", "hack", "about", "sweep", "mutants", "flamegraph",
    "leptos", "tauri", "shuttle", "lambda", "component", "ndk", "apk",
    "mobile", "web", "wasi", "xwin", "zigbuild", "cross", "semver-checks",
    "msrv", "bloat", "asm", "show-asm", "geiger", "sort", "upgrade",
    "set-version", "workspaces", "ws", "smart-release", "changelog",
    "public-api", "llvm-lines", "fuzz", "kani", "pgrx", "sqlx", "leptosfmt",
    "dylint", "careful", "auditable", "cyclonedx", "license",
    "minimal-versions", "xtask-not", "chef", "contracts", "stylus",
    "risczero", "shear", "autoinherit", "run-script", "cmd", "script",
    "generate", "zisk", "pgo", "bundle", "deb", "rpm", "wix", "aur",
    "appimage", "ui", "modules", "docs-rs", "rdme", "readme", "update-installed",
    "cache", "local-registry", "vet", "crev", "supply-chain", "acl",
    "all-features", "clean-all", "wasm", "binutils", "objdump", "nm",
    "size", "strip", "cov", "show"
)

// The commands whose invocations are examined.
val COMMANDS_OF_INTEREST = setOf(
    "cd", "pushd", "npm", "pnpm", "yarn", "bun", "npx", "bunx", "pnpx", "make",
    "gmake", "just", "task", "go-task", "cargo", "uv", "poetry", "pdm", "rye",
    "go", "gofmt", "golangci-lint", "pytest", "py.test", "python", "python3",
    "ruff", "black", "mypy", "pyright", "eslint", "oxlint", "flake8", "pylint",
    "prettier", "biome", "vitest", "jest", "mocha", "ava", "tsc", "node", "deno",
)

/** Maps verb names and their synonyms to a canonical verb. */
val VERB_SYNONYMS = mapOf(
    "test" to "test", "tests" to "test",
    "build" to "build",
    "lint" to "lint",
    "format" to "format", "fmt" to "format",
    "dev" to "dev",
    "typecheck" to "typecheck", "type-check" to "typecheck", "types" to "typecheck", "tsc" to "typecheck",
)
