/*
 * Checks shell commands found in repo files against the repo's own runner configs (package.json
 * scripts, Makefiles, justfiles, Taskfiles, Cargo and pyproject) and records the development verb,
 * such as test, lint or format, that each command expresses. checkCommand dispatches on the first
 * token. Each checker skips flags, finds the script or target token, records a verb into FileFacts
 * through addVerb, then looks the name up through RepoContext and reports CD001 (undefined name)
 * or CD003 (mixed package manager) through emit. Whenever a config is missing, invalid or marked
 * uncertain, the checkers return without a diagnostic, so silence only means no evidence of drift.
 */
package zovo.contextdrift.engine

import java.nio.file.Files

/**
 * A null verb (for example, a VERB_SYNONYMS lookup that found nothing) records nothing. Otherwise
 * the fact is stored under a verb-plus-directory bucket.
 */
fun addVerb(facts: FileFacts, verb: String?, key: String, display: String, line: Int, col: Int, endCol: Int) {
    if (verb == null) return
    // The NUL separator keeps verb and directory apart, so "test" in dir "a" and "test" at the
    // root (null dir treated as "") land in different buckets.
    val k = "$verb\u0000${facts.dir ?: ""}"
    val arr = facts.verbs.getOrPut(k) { arrayListOf() }
    // Deduplicates by key within a bucket, so the first position seen for "make:test" is kept and
    // later repeats are dropped.
    if (!arr.any { it.key == key }) arr.add(VerbFact(key, display, line, col, endCol))
}

/**
 * Returns the index of the first token that is not a flag (or toks.size) together with the flag
 * names seen. It stops at "--". A flag listed in valueFlags also consumes the following token, so
 * for ["x","--f","v","run"] with "--f" in valueFlags, the call from 1 returns (3, ["--f"]).
 */
private fun parseFlags(toks: List<Tok>, i0: Int, valueFlags: Set<String>): Pair<Int, List<String>> {
    var i = i0
    val flags = ArrayList<String>()
    // A bare "--" ends option parsing and is left for the caller.
    while (i < toks.size && toks[i].v.startsWith("-") && toks[i].v != "--") {
        val f = toks[i].v
        // Only the name before any "=" is kept, so "--filter=web" is reported as "--filter".
        flags.add(f.split('=')[0])
        i++
        if (valueFlags.contains(f) && i < toks.size) i++
    }
    // valueFlags is matched against the whole token, so a "--f=v" form never swallows the next
    // token.
    return Pair(i, flags)
}

/* ── dispatcher ────────────────────────────────────────────────────────── */

fun checkCommand(ctx: RepoContext, rel: String, src: CmdSource, toks: List<Tok>, dir: String, emit: (Diagnostic) -> Unit, facts: FileFacts) {
    // Expects a non-empty token list; toks[0] is the program name.
    val cmd = toks[0].v
    // One-shot package runners are never checked against manifests. Only the tool they launch
    // contributes a verb.
    if (cmd == "npx" || cmd == "bunx" || cmd == "pnpx") {
        var i = 1
        // Skips the runner's own leading flags to reach the launched tool's name.
        while (i < toks.size && toks[i].v.startsWith("-")) i++
        if (i < toks.size) recordToolVerb(facts, toks.subList(i, toks.size), src)
        return
    }
    // Runners with a source of truth in the repo get full checks; anything else only contributes a
    // verb.
    when (cmd) {
        "bun", "npm", "pnpm", "yarn" -> checkJsPm(ctx, rel, src, toks, dir, emit, facts)
        "poetry", "uv", "pdm", "rye" -> checkPyRun(ctx, rel, src, toks, emit, facts)
        "just" -> checkJust(ctx, rel, src, toks, dir, emit, facts)
        "make", "gmake" -> checkMake(ctx, rel, src, toks, dir, emit, facts)
        "task", "go-task" -> checkTask(ctx, rel, src, toks, dir, emit, facts)
        "cargo" -> checkCargo(ctx, rel, src, toks, emit, facts)
        else -> recordToolVerb(facts, toks, src)
    }
}

// Only source-of-truth runners are *checked*; one-shot tool launches still
// contribute evidence of intent via their verb.
fun recordToolVerb(facts: FileFacts, toks: List<Tok>, src: CmdSource) {
    // sub is "" when the command has no second token, so single-word tools still match below.
    // Unknown tools record nothing.
    val c = toks[0].v
    val sub = toks.getOrNull(1)?.v ?: ""
    when {
        // For go, only these four subcommands map to a verb. Other go subcommands fall through
        // silently.
        c == "go" -> when (sub) {
            "test" -> recordToolVerbAt(facts, toks, src, "test", "go:test")
            "build" -> recordToolVerbAt(facts, toks, src, "build", "go:build")
            "vet" -> recordToolVerbAt(facts, toks, src, "lint", "go:vet")
            "fmt" -> recordToolVerbAt(facts, toks, src, "format", "go:fmt")
        }
        // The key is the tool name itself, so gofmt and `go fmt` count as distinct keys under the
        // same format verb.
        c == "gofmt" -> recordToolVerbAt(facts, toks, src, "format", "gofmt")
        c == "golangci-lint" -> recordToolVerbAt(facts, toks, src, "lint", "golangci-lint")
        // For `python -m ruff` the branch below re-enters recordToolVerb on the list from "ruff",
        // so `python -m ruff check` is handled exactly like `ruff check`.
        c == "pytest" || c == "py.test" -> recordToolVerbAt(facts, toks, src, "test", "pytest")
        (c == "python" || c == "python3") && sub == "-m" && toks.size > 2 -> when (toks[2].v) {
            "pytest" -> recordToolVerbAt(facts, toks, src, "test", "pytest")
            "unittest" -> recordToolVerbAt(facts, toks, src, "test", "unittest")
            "mypy" -> recordToolVerbAt(facts, toks, src, "typecheck", "mypy")
            "ruff" -> recordToolVerb(facts, toks.subList(2, toks.size), src)
            "black" -> recordToolVerbAt(facts, toks, src, "format", "black")
        }
        // A bare `ruff` with no known subcommand records no verb.
        c == "ruff" -> when (sub) {
            "check" -> recordToolVerbAt(facts, toks, src, "lint", "ruff:check")
            "format" -> recordToolVerbAt(facts, toks, src, "format", "ruff:format")
        }
        c == "black" -> recordToolVerbAt(facts, toks, src, "format", "black")
        // mypy and pyright share the typecheck verb but keep separate keys.
        c == "mypy" || c == "pyright" -> recordToolVerbAt(facts, toks, src, "typecheck", c)
        // These linters take no subcommand, so the first token alone decides.
        c == "eslint" || c == "oxlint" || c == "flake8" || c == "pylint" -> recordToolVerbAt(facts, toks, src, "lint", c)
        c == "prettier" -> recordToolVerbAt(facts, toks, src, "format", "prettier")
        // The key keeps biome's subcommand, so `biome lint` and `biome check` are separate facts
        // under lint.
        c == "biome" -> when (sub) {
            "lint", "check" -> recordToolVerbAt(facts, toks, src, "lint", "biome:$sub")
            "format" -> recordToolVerbAt(facts, toks, src, "format", "biome:format")
        }
        // Test runners are recognised by name only, regardless of arguments.
        c == "vitest" || c == "jest" || c == "mocha" || c == "ava" -> recordToolVerbAt(facts, toks, src, "test", c)
        c == "tsc" -> recordToolVerbAt(facts, toks, src, "typecheck", "tsc")
        // `node` only counts as a test command with `--test` as the very next token.
        c == "node" && sub == "--test" -> recordToolVerbAt(facts, toks, src, "test", "node:test")
        // The verb comes from VERB_SYNONYMS. If that map has no entry for the subcommand, addVerb
        // drops the fact.
        c == "deno" -> if (sub in setOf("test", "lint", "fmt")) recordToolVerbAt(facts, toks, src, VERB_SYNONYMS[sub], "deno:$sub")
    }
}

// The verb's display is the first (up to) three tokens of the command.
private fun recordToolVerbAt(facts: FileFacts, toks: List<Tok>, src: CmdSource, verb: String?, key: String) {
    // The span runs from the first token's start to the end of the last token shown. For "go test
    // ./... -v", the display is "go test ./..." and endCol is toks[2].e. For a lone "pytest",
    // minOf(1, 3) - 1 = 0, so the end is toks[0].e.
    addVerb(facts, verb, key, toks.take(3).joinToString(" ") { it.v }, src.line, toks[0].s, toks[minOf(toks.size, 3) - 1].e)
}

/* ── JS package managers ───────────────────────────────────────────────── */

private val PROJECT_SUBS = setOf(
    "install", "i", "ci", "add", "remove", "rm", "uninstall", "un", "run", "run-script",
    "test", "t", "start", "update", "up", "upgrade", "exec", "workspace", "workspaces", "dedupe", "link",
)
private val VERSION_SUFFIX = Regex("@[^@/]*$")
/**
 * Any dot or slash marks the token as a file path rather than a script name, as in `bun ./cli.ts`
 * or `bun run index.ts`.
 */
private val DOT_SLASH = Regex("[./]")

/**
 * First classifies the subcommand to find the script token and its form, then runs the CD003
 * package-manager check, then the CD001 missing-script check. Both read the same index i and
 * flags.
 */
private fun checkJsPm(ctx: RepoContext, rel: String, src: CmdSource, toks: List<Tok>, dir: String, emit: (Diagnostic) -> Unit, facts: FileFacts) {
    val pm = toks[0].v
    // Any manager not listed here, which in practice is bun, uses bun's value flags.
    val valueFlags = mapOf("npm" to NPM_VALUE_FLAGS, "pnpm" to PNPM_VALUE_FLAGS, "yarn" to YARN_VALUE_FLAGS).getOrDefault(pm, BUN_VALUE_FLAGS)
    val (i0, flags) = parseFlags(toks, 1, valueFlags)
    var i = i0
    // When set, the script may live in any workspace package, so the CD001 lookup widens to
    // ctx.allPackages().
    var anyPkg = flags.any { ANY_PKG_FLAGS.contains(it) }
    // Global operations are excluded from both checks.
    val global = flags.contains("-g") || flags.contains("--global")

    var scriptTok: Tok? = null
    var strict = false
    // "bare" is `yarn build`, "run" is `npm run build`, and "lifecycle" is `npm test` or `npm
    // start`.
    var form = "other" // bare | run | lifecycle

    // sub is "" when only flags follow the manager name, as in a bare `yarn`.
    val sub = toks.getOrNull(i)?.v ?: ""
    // i + 2 skips "workspace" and the workspace name, so for `yarn workspace web build` the script
    // token is "build".
    if (pm == "yarn" && sub == "workspace") {
        val after = parseFlags(toks, i + 2, valueFlags)
        scriptTok = toks.getOrNull(after.first)
        anyPkg = true; form = "bare"
        // In `yarn workspace <name> <x>` a builtin <x> names no script, except
        // `test`, `start` and an explicit `run <script>`.
        if (scriptTok != null && YARN_BUILTINS.contains(scriptTok.v)) {
            // A builtin other than run, test or start means the command names no script, so
            // nothing is checked.
            if (scriptTok.v !in setOf("run", "test", "start")) scriptTok = null
        }
        // For `yarn workspace web run build`, the token after "run" is the script.
        if (scriptTok != null && scriptTok.v == "run") scriptTok = toks.getOrNull(after.first + 1)
    } else if (pm == "yarn" && sub == "workspaces") {
        // Only `yarn workspaces run <script>` names a script. Other workspaces subcommands leave
        // scriptTok null.
        if (toks.getOrNull(i + 1)?.v == "run") { scriptTok = toks.getOrNull(i + 2); anyPkg = true; form = "run" }
    } else if ((pm == "npm" && NPM_RUN.contains(sub)) || (pm != "npm" && sub == "run")) {
        val after = parseFlags(toks, i + 1, valueFlags)
        // This return exits the whole function, so an --if-present run skips CD003 as well as
        // CD001, since a missing script is tolerated there.
        if (after.second.contains("--if-present")) return
        if (after.second.any { ANY_PKG_FLAGS.contains(it) }) anyPkg = true
        scriptTok = toks.getOrNull(after.first)
        // Only npm and pnpm run count as strict, which later allows an ERROR severity.
        strict = (pm == "npm" || pm == "pnpm"); form = "run"
        if (scriptTok != null) {
            // Flags placed after the script name, up to "--", still affect the lookup.
            for (t in toks.drop(after.first + 1)) {
                if (t.v == "--") break
                if (ANY_PKG_FLAGS.contains(t.v.split('=')[0])) anyPkg = true
                if (t.v == "--if-present") return
            }
        }
        // Under bun, `run` with a path-like argument executes a file, so no script is checked.
        if (pm == "bun" && scriptTok != null && DOT_SLASH.containsMatchIn(scriptTok.v)) scriptTok = null
    } else if (sub in setOf("test", "t", "tst") && pm != "bun") {
        // yarn has no "t"/"tst" aliases, so those end the check entirely.
        if (pm == "yarn" && sub != "test") return
        // Builds a token with text "test" at the alias's columns, so `npm t` is checked as the
        // script "test" and diagnostics point at "t".
        scriptTok = Tok("test", toks[i].s, toks[i].e); strict = true; form = "lifecycle"
        // Flags before "--" can still widen the lookup to all packages.
        for (t in toks.drop(i + 1)) { if (t.v == "--") break; if (ANY_PKG_FLAGS.contains(t.v.split('=')[0])) anyPkg = true }
    } else if (sub == "start" && pm != "bun") {
        // bun start is excluded for the same reason as bun test.
        scriptTok = toks[i]; strict = true; form = "lifecycle"
    } else if (pm != "npm" && sub.isNotEmpty() && !sub.startsWith("-")) {
        // Any manager without its own builtin set here (bun) uses BUN_BUILTINS.
        val builtins = mapOf("pnpm" to PNPM_BUILTINS, "yarn" to YARN_BUILTINS).getOrDefault(pm, BUN_BUILTINS)
        if (!builtins.contains(sub)) {
            if (pm == "bun" && DOT_SLASH.containsMatchIn(sub)) scriptTok = null
            else { scriptTok = toks[i]; form = "bare" }
        }
    }

    // CD003 — mixed package manager (local ops only; `-g` is legitimately global)
    val pmInfo = ctx.repoPackageManager(dir)
    // Fires only when the repo declares a manager and the command uses a different one locally.
    if (pmInfo != null && pmInfo.pm != pm && !global) {
        // A bare `yarn` installs, so an empty sub is treated as "install".
        val projectSub = if (pm == "yarn" && sub.isEmpty()) "install" else sub
        // Bare script invocations count as project operations even when their subcommand is not
        // listed.
        val isProject = PROJECT_SUBS.contains(projectSub) || form == "bare"
        // Positional arguments after the subcommand, with version suffixes removed, so "mylib@2"
        // compares as "mylib".
        val args = toks.drop(i + 1).filter { !it.v.startsWith("-") }.map { it.v.replace(VERSION_SUFFIX, "") }
        // Only valid manifests with a string "name" contribute to the repo's own package names.
        val ownNames = ctx.allPackages().filter { !it.invalid }.mapNotNull { it.json["name"] as? String }.toSet()
        // Installing only the repo's own published packages (e.g. `npm install mylib` in usage
        // docs) is a consumer instruction, so it is not flagged.
        val consumerInstall = (projectSub == "install" || projectSub == "i" || projectSub == "add") &&
            args.isNotEmpty() && args.all { ownNames.contains(it) }
        if (isProject && !consumerInstall && !(projectSub == "link" && global)) {
            var fix: Fix? = null
            // Used to tell a plain `install` from one that adds named packages.
            val hasPkgArgs = toks.drop(i + 1).any { !it.v.startsWith("-") }
            // For run and lifecycle forms only the manager name changes. Bare form into npm needs
            // "npm run" because npm has no bare form. A plain install maps one-to-one, and all
            // other subcommands get no suggested replacement.
            val newText = when {
                form == "run" || form == "lifecycle" -> pmInfo.pm
                form == "bare" -> if (pmInfo.pm == "npm") "npm run" else pmInfo.pm
                (projectSub == "install" || projectSub == "i") && !hasPkgArgs -> pmInfo.pm
                else -> null
            }
            // The replacement covers only the manager token, so the rest of the command stays as
            // written.
            if (newText != null) fix = Fix("Replace `$pm` with `$newText`", src.line, toks[0].s, src.line, toks[0].e, newText)
            emit(mkDiag("CD003", Severity.WARNING, rel, src.line, toks[0].s, toks[0].e,
                "`$pm` is used here, but the repo uses ${pmInfo.pm} (${pmInfo.source}).",
                fix = fix, data = mapOf("kind" to "pm", "expected" to pmInfo.pm, "used" to pm)))
        }
    }

    // CD001 — undefined script
    if (scriptTok != null && !global) {
        val script = scriptTok.v
        // Names that are not literal, or that contain a slash, are not checked at all and record
        // no verb.
        if (!isLiteralName(script) || script.contains('/')) return
        // The verb is recorded before existence is known, so a command counts as evidence of
        // intent even if its script turns out to be missing. The display is "npm run build" or
        // "pnpm build" depending on form.
        addVerb(facts, VERB_SYNONYMS[script], "script:$script", "$pm ${if (form == "run") "run " else ""}$script", src.line, toks[0].s, scriptTok.e)
        var pkgs = if (anyPkg) ctx.allPackages() else ctx.pickPackages(dir)
        var fallbackAll = false
        // If no packages were picked for dir, the whole repo is searched instead, and the result
        // is later softened to a warning.
        if (pkgs.isEmpty()) { pkgs = ctx.allPackages(); fallbackAll = true }
        if (pkgs.isEmpty()) return
        // An invalid manifest makes its script list unknowable, so nothing is reported.
        if (pkgs.any { it.invalid }) return
        if (pkgs.any { it.scripts.containsKey(script) }) return
        // npm/pnpm auto-fall back to `node server.js` with no `start` script.
        if (script == "start") {
            // server.js is looked up in each candidate package's directory, or at the repo root
            // for a package with an empty dir.
            if (pkgs.any { ctx.hasFile(if (it.dir.isNotEmpty()) "${it.dir}/server.js" else "server.js") }) return
        }
        // Except for strict `run`, a manager can also execute a binary by name (e.g. `yarn jest`),
        // so known or installed binaries suppress the warning.
        if (!strict || form != "run") {
            if (KNOWN_JS_BINS.contains(script)) return
            if (ctx.allDeps().contains(script)) return
            // Names with ':' are script-style names, so they are not looked up as dependency
            // binaries.
            if (!script.contains(':') && ctx.binFromDependency(dir, script)) return
        }
        if (!anyPkg && !fallbackAll) {
            // A script defined in some other package of the repo still suppresses the report when
            // the lookup was narrowed to picked packages.
            if (ctx.allPackages().any { !it.invalid && it.scripts.containsKey(script) }) return
        }
        // Packages outside the repo's own tree that are ancestors may define the script too.
        if (ctx.outsideAncestorPackages().any { it.contains(script) }) return

        // ERROR is reserved for npm/pnpm `run` against the narrowly picked packages. Every other
        // case is a WARNING.
        val hard = strict && form == "run" && !anyPkg && !fallbackAll
        // A linked set keeps first-seen order and drops duplicates across packages, so suggestions
        // and listings are stable.
        val names = pkgs.flatMap { it.scripts.keys }.toCollection(linkedSetOf())
        val sugg = closest(script, names)
        // At most three manifest paths are named in the message.
        val where = pkgs.take(3).joinToString(", ") { it.rel }
        val msg = "Script \"$script\" is not defined in $where" + when {
            sugg != null -> ". Did you mean \"$sugg\"?"
            // Lists up to eight names and appends an ellipsis when there are more, e.g. nine
            // scripts show eight plus ", …".
            names.isNotEmpty() -> ". Available: ${names.take(8).joinToString(", ")}" + (if (names.size > 8) ", …" else "") + "."
            else -> " (it has no scripts)."
        }
        // Lifecycle forms get no replacement, because swapping "test" for another name in `npm
        // test` would not run that script.
        val fix = if (sugg != null && form != "lifecycle") Fix("Replace with \"$sugg\"", src.line, scriptTok.s, src.line, scriptTok.e, sugg) else null
        emit(mkDiag("CD001", if (hard) Severity.ERROR else Severity.WARNING, rel, src.line, scriptTok.s, scriptTok.e, msg, fix = fix,
            data = mapOf("kind" to "script", "manifest" to pkgs[0].rel, "script" to script, "anyPkg" to (anyPkg || fallbackAll))))
    }
}

/* ── make ──────────────────────────────────────────────────────────────── */

private val CAP_WORD = Regex("^[A-Z][a-z]")
/**
 * Matches a leading variable assignment such as "CC=gcc", which make takes as an override, not a
 * target.
 */
private val ASSIGN = Regex("^[A-Za-z_][A-Za-z0-9_]*=")
/**
 * A whole-token number, used to tell `-j 4` from `-j test`.
 */
private val NUM = Regex("^\\d+$")

/**
 * Parses make's flags to find the working directory, an explicit makefile and up to
 * MAX_MAKE_TARGETS targets. It then resolves which makefiles apply and reports targets none of
 * them define.
 */
private fun checkMake(ctx: RepoContext, rel: String, src: CmdSource, toks: List<Tok>, dir: String, emit: (Diagnostic) -> Unit, facts: FileFacts) {
    // mdir tracks -C; it starts at the command's own directory.
    var mdir = dir
    var mfile: String? = null
    val targets = ArrayList<Tok>()
    var i = 1
    loop@ while (i < toks.size) {
        val v = toks[i].v
        // A gap of two or more columns between adjacent tokens means something was dropped between
        // them, which per the inline note is a redirection. Later tokens are not targets.
        if (i > 1 && toks[i].s - toks[i - 1].e >= 2) break  // shell redirection
        // These tokens begin comments, options-like punctuation or prose in documentation, so
        // scanning stops.
        if (v in setOf("#", "-", "|", "–", "—")) break   // em-dash prose in docs
        // after a target, a capitalised word is prose that ran on after the
        // command, not another target
        if (targets.isNotEmpty() && CAP_WORD.containsMatchIn(v)) break
        // The directory is first resolved relative to dir and, if that is not a directory, read as
        // a repo-relative path. Any unresolvable or non-literal value aborts the whole check.
        if (v == "-C" || v == "--directory") {
            val d = toks.getOrNull(i + 1) ?: return
            val n = normalizeRel(posixJoin(dir, d.v)) ?: return
            if (!isLiteralPath(d.v)) return
            mdir = if (ctx.isDirRel(n)) n else (normalizeRel(d.v) ?: return)
            if (!ctx.isDirRel(mdir)) return
            i += 2; continue
        }
        // The attached form "-Csub" is resolved only relative to dir.
        if (v.startsWith("-C") && v.length > 2) {
            val n = normalizeRel(posixJoin(dir, v.substring(2)))
            if (n != null && ctx.isDirRel(n)) { mdir = n; i++; continue }
            return
        }
        // A missing value after -f aborts. Otherwise the name is kept for resolution against the
        // final mdir.
        if (v == "-f" || v == "--makefile" || v == "--file") {
            val f = toks.getOrNull(i + 1) ?: return
            mfile = f.v; i += 2; continue
        }
        // substring(12) drops the "--directory=" prefix.
        if (v.startsWith("--directory=")) {
            val n = normalizeRel(posixJoin(dir, v.substring(12)))
            if (n != null && ctx.isDirRel(n)) { mdir = n; i++; continue }
            return
        }
        // Takes the text after the first "=" as the makefile name.
        if (v.startsWith("--file=") || v.startsWith("--makefile=")) { mfile = v.split('=')[1]; i++; continue }
        if (v.startsWith("-")) {
            // These flags consume the following token as their value.
            if (v in MAKE_VALUE_FLAGS) { i += 2; continue }
            // -j takes an optional count, so the next token is skipped only when it is numeric. In
            // `make -j test`, "test" stays a target.
            if (v == "-j" && i + 1 < toks.size && NUM.matches(toks[i + 1].v)) { i += 2; continue }
            i += 1; continue
        }
        // "VAR=1" arguments are skipped, not treated as targets.
        if (ASSIGN.containsMatchIn(v)) { i++; continue }   // make ... VAR=1
        targets.add(toks[i])
        // Scanning stops once the target cap is reached; any further tokens are ignored.
        if (targets.size >= MAX_MAKE_TARGETS) break
        i++
    }
    // A make command with no targets is not checked and records no verb.
    if (targets.isEmpty()) return

    var makefiles: List<String>
    if (mfile != null) {
        // An explicit makefile is resolved relative to mdir. A missing file is reported across the
        // whole command span.
        if (!isLiteralPath(mfile)) return
        val f = normalizeRel(posixJoin(mdir, mfile)) ?: return
        if (!ctx.hasFile(f)) {
            emit(mkDiag("CD001", Severity.WARNING, rel, src.line, toks[0].s, toks.last().e,
                "`make -f $mfile`: $f does not exist.", data = mapOf("kind" to "make")))
            return
        }
        makefiles = listOf(f)
    } else {
        // The nearest makefile at or above mdir, plus the root makefile; distinct() collapses them
        // when they are the same file.
        val near = ancestors(mdir).firstNotNullOfOrNull { ctx.makefileIn(it) }
        val root = ctx.makefileIn("")
        // Without -C both nearby and root makefiles are consulted. With -C, only a makefile
        // directly in mdir counts, as make itself would read there.
        makefiles = if (dir == mdir) listOfNotNull(near, root).distinct()
                    else listOfNotNull(ctx.makefileIn(mdir))
    }

    // Verbs are recorded for every literal target before any existence check.
    for (t in targets) if (isLiteralName(t.v)) addVerb(facts, VERB_SYNONYMS[t.v], "make:${t.v}", "make ${t.v}", src.line, toks[0].s, t.e)

    // With no applicable makefile, stay quiet if the repo has any makefile elsewhere or inputs
    // that generate one (configure, CMake, meson, …).
    if (makefiles.isEmpty()) {
        val any = ctx.filesNamed(*MAKEFILE_NAMES.toTypedArray())
        val generated = ctx.filesNamed("configure", "configure.ac", "Makefile.am", "Makefile.in", "CMakeLists.txt", "meson.build", "Makefile.PL", "premake5.lua").isNotEmpty()
        if (generated || any.isNotEmpty()) return
        // A repo with no runner or manifest files at all gives no basis for expecting a Makefile,
        // so nothing is reported.
        if (ctx.filesNamed(*(JUSTFILE_NAMES + TASKFILE_NAMES + listOf("package.json", "pyproject.toml", "Cargo.toml", "go.mod")).toTypedArray()).isEmpty()) return
        // Only the first target is named in the "no Makefile" warning.
        val t = targets[0]
        emit(mkDiag("CD001", Severity.WARNING, rel, src.line, toks[0].s, t.e,
            "`make ${t.v}`: the repo has no Makefile.", data = mapOf("kind" to "make")))
        return
    }

    val parsed = makefiles.map { ctx.parseMakefile(it, 0) }
    // If any makefile could not be parsed with certainty, no target is reported missing.
    if (parsed.any { it.uncertain }) return

    for (t in targets) {
        if (!isLiteralName(t.v)) continue
        if (parsed.any { it.targets.contains(t.v) }) continue
        // A target can also be a file path under mdir; if posixJoin yields null, the raw name is
        // checked instead.
        val tr = posixJoin(mdir, t.v) ?: t.v
        if (!ctx.existsRel(tr)) {
            // make's built-in implicit rules can build "foo" from "foo.c", "foo.go" and the like,
            // so a matching source file counts as defined.
            val exts = listOf("c", "cc", "cpp", "f", "p", "s", "y", "l", "go")
            if (exts.any { ctx.hasFile(posixJoin(mdir, "${t.v}.$it") ?: "") }) continue
            // Makefiles in subdirectories may define the target for recursive builds.
            if (subMakefilesDefine(ctx, mdir, t.v)) continue
            val all = parsed.flatMap { it.targets }.toCollection(linkedSetOf())
            val sugg = closest(t.v, all)
            // ERROR only when the first makefile sits in mdir itself. Targets checked against an
            // ancestor or root makefile get a WARNING.
            val hard = posixDirname(makefiles[0]) == mdir
            val fix = if (sugg != null) Fix("Replace with \"$sugg\"", src.line, t.s, src.line, t.e, sugg) else null
            emit(mkDiag("CD001", if (hard) Severity.ERROR else Severity.WARNING, rel, src.line, t.s, t.e,
                "`make ${t.v}`: no target \"${t.v}\" in ${makefiles.joinToString(", ")}" + (if (sugg != null) ". Did you mean \"$sugg\"?" else "."),
                fix = fix, data = mapOf("kind" to "make", "manifest" to makefiles[0], "target" to t.v)))
        }
    }
}

/**
 * Scans makefiles strictly below dir. Returns true if one defines target or is uncertain, and
 * gives up with false after fifty files.
 */
private fun subMakefilesDefine(ctx: RepoContext, dir: String, target: String): Boolean {
    var n = 0
    for (f in ctx.filesNamed(*MAKEFILE_NAMES.toTypedArray())) {
        // An empty dir means the repo root, so every makefile is a candidate.
        if (dir.isNotEmpty() && !f.startsWith("$dir/")) continue
        // Makefiles in dir itself were already consulted by the caller.
        if (posixDirname(f) == dir) continue
        // Pre-increment: the 51st candidate file ends the scan with false.
        if (++n > 50) return false
        val p = ctx.parseMakefile(f, 0)
        // An uncertain parse counts as a possible definition, so no warning follows.
        if (p.targets.contains(target) || p.uncertain) return true
    }
    return false
}

/* ── just ──────────────────────────────────────────────────────────────── */

private val JUST_STOP = setOf(
    "--list", "-l", "--summary", "--evaluate", "--choose", "--show", "-s",
    "--dump", "--fmt", "--init", "--edit", "-e", "--help", "--version",
)
/**
 * Rejects module paths like "a::b" and path-like names.
 */
private val JUST_BAD = Regex("::|/")
/**
 * A leading "name=value" is a variable override, not a recipe; hyphens are allowed in the name.
 */
private val JUST_ASSIGN = Regex("^[A-Za-z_][\\w-]*=")

/**
 * Skips just's options, takes the first positional as the recipe, and checks it against the
 * nearest and root justfiles or an explicit -f file.
 */
private fun checkJust(ctx: RepoContext, rel: String, src: CmdSource, toks: List<Tok>, dir: String, emit: (Diagnostic) -> Unit, facts: FileFacts) {
    var i = 1
    var jfile: String? = null
    while (i < toks.size && toks[i].v.startsWith("-")) {
        val v = toks[i].v
        when {
            // The -f value may be null when it is the last token; a null jfile falls back to
            // discovery.
            v == "-f" || v == "--justfile" -> { jfile = toks.getOrNull(i + 1)?.v; i += 2 }
            // These options take a value, so two tokens are skipped; --set takes a name and a value.
            v == "-d" || v == "--working-directory" -> i += 2
            v == "--set" -> i += 3
            // These options list, edit or inspect rather than run a recipe, so there is nothing to
            // check.
            v in JUST_STOP -> return
            else -> i++
        }
    }
    val t = toks.getOrNull(i) ?: return
    if (!isLiteralName(t.v) || JUST_BAD.containsMatchIn(t.v) || JUST_ASSIGN.containsMatchIn(t.v)) return
    // Same gap rule as make: two or more columns between words means the recipe token is not
    // contiguous with the command.
    if (i > 1 && t.s - toks[i - 1].e >= 2) return   // shell redirection splits words
    addVerb(facts, VERB_SYNONYMS[t.v], "just:${t.v}", "just ${t.v}", src.line, toks[0].s, t.e)

    val files = ArrayList<String>()
    if (jfile == null) {
        // The nearest justfile above dir plus the root one, without duplicates, in that order.
        val near = ancestors(dir).firstNotNullOfOrNull { ctx.justfileIn(it) }
        if (near != null) files.add(near)
        val root = ctx.justfileIn("")
        if (root != null && !files.contains(root)) files.add(root)
    } else {
        // Unlike make, a missing -f justfile returns silently rather than reporting.
        if (!isLiteralPath(jfile)) return
        val f = normalizeRel(posixJoin(dir, jfile))
        if (f == null || !ctx.hasFile(f)) return
        files.add(f)
    }
    if (files.isEmpty()) {
        // A justfile elsewhere in the repo means the command may run from another directory, so no
        // report.
        if (ctx.filesNamed(*JUSTFILE_NAMES.toTypedArray()).isNotEmpty()) return
        // With no runner or manifest at all, a missing justfile is not reported.
        if (ctx.filesNamed(*(MAKEFILE_NAMES + TASKFILE_NAMES + listOf("package.json", "pyproject.toml", "Cargo.toml", "go.mod")).toTypedArray()).isEmpty()) return
        emit(mkDiag("CD001", Severity.WARNING, rel, src.line, toks[0].s, t.e,
            "`just ${t.v}`: the repo has no justfile.", data = mapOf("kind" to "just")))
        return
    }
    val parsed = files.map { ctx.parseJustfile(it, 0) }
    if (parsed.any { it.uncertain }) return
    // A module name is accepted as well as a recipe name.
    if (parsed.any { it.recipes.contains(t.v) || it.modules.contains(t.v) }) return
    val all = parsed.flatMap { it.recipes }.toCollection(linkedSetOf())
    val sugg = closest(t.v, all)
    val fix = if (sugg != null) Fix("Replace with \"$sugg\"", src.line, t.s, src.line, t.e, sugg) else null
    // Justfile misses are always warnings, with the first file named as the manifest.
    emit(mkDiag("CD001", Severity.WARNING, rel, src.line, t.s, t.e,
        "`just ${t.v}`: no recipe \"${t.v}\" in ${files.joinToString(", ")}" + (if (sugg != null) ". Did you mean \"$sugg\"?" else "."),
        fix = fix, data = mapOf("kind" to "just", "manifest" to files[0], "target" to t.v)))
}

/* ── go-task ───────────────────────────────────────────────────────────── */

private val TASK_STOP = setOf("--list", "-l", "--list-all", "-a", "--init", "-i", "--help", "-h", "--version", "--summary")
/**
 * Options whose value is the next token.
 */
private val TASK_VALUE = setOf("-d", "--dir", "-t", "--taskfile", "-o", "--output", "-c", "--concurrency", "-I", "--interval")

/**
 * Checks the first positional against the nearest Taskfile, allowing glob-pattern tasks and
 * tolerating uncertainty.
 */
private fun checkTask(ctx: RepoContext, rel: String, src: CmdSource, toks: List<Tok>, dir: String, emit: (Diagnostic) -> Unit, facts: FileFacts) {
    var i = 1
    while (i < toks.size && toks[i].v.startsWith("-")) {
        val v = toks[i].v
        when {
            v in TASK_STOP -> return
            // The extra increment here plus the one below skips both option and value.
            v in TASK_VALUE -> i++
        }
        i++
    }
    val t = toks.getOrNull(i) ?: return
    // "NAME=value" arguments set variables and are not task names.
    if (!isLiteralName(t.v) || t.v.contains('=')) return
    // Without any Taskfile at or above dir, nothing is checked or recorded, not even the verb.
    val near = ancestors(dir).firstNotNullOfOrNull { ctx.taskfileIn(it) } ?: return
    addVerb(facts, VERB_SYNONYMS[t.v], "task:${t.v}", "task ${t.v}", src.line, toks[0].s, t.e)
    val p = ctx.parseTaskfile(near)
    // Namespaced names like "db:migrate" may come from included taskfiles, which an uncertain
    // parse may have missed.
    if (p.uncertain && t.v.contains(':')) return
    if (p.tasks.contains(t.v)) return
    // Colons become slashes before glob matching, so "docs:build" is tested as "docs/build"
    // against pattern tasks.
    if (p.patterns.any { globMatch(it, t.v.replace(':', '/')) }) return
    // A plain name that is still unmatched is only reported when the parse was certain.
    if (p.uncertain) return
    val sugg = closest(t.v, p.tasks)
    // No replacement is offered here, only a suggestion in the message.
    emit(mkDiag("CD001", Severity.WARNING, rel, src.line, t.s, t.e,
        "`task ${t.v}`: no task \"${t.v}\" in $near" + (if (sugg != null) ". Did you mean \"$sugg\"?" else "."),
        data = mapOf("kind" to "task", "manifest" to near, "target" to t.v)))
}

/* ── cargo ─────────────────────────────────────────────────────────────── */

private val CARGO_SUB = Regex("^[a-z][\\w-]*$")
/**
 * Glob characters mean the package spec is a pattern, not a single name.
 */
private val GLOB_CHARS = Regex("[*?]")

/**
 * Skips options and an optional "+toolchain", then either validates -p/--bin arguments for known
 * subcommands or reports an unknown subcommand.
 */
private fun checkCargo(ctx: RepoContext, rel: String, src: CmdSource, toks: List<Tok>, emit: (Diagnostic) -> Unit, facts: FileFacts) {
    var i = 1
    while (i < toks.size && toks[i].v.startsWith("-")) i++
    if (i < toks.size && toks[i].v.startsWith("+")) { i++; while (i < toks.size && toks[i].v.startsWith("-")) i++ }
    val sub = toks.getOrNull(i) ?: return
    val cargo = ctx.cargoFacts()
    // Without any Cargo manifest, cargo commands are neither checked nor recorded.
    if (cargo.manifests.isEmpty()) return

    val vmap = mapOf("test" to "test", "t" to "test", "build" to "build", "b" to "build", "fmt" to "format", "clippy" to "lint", "nextest" to "test")
    // The short aliases are normalised, so `cargo t` and `cargo test` share the key "cargo:test".
    vmap[sub.v]?.let { addVerb(facts, it, "cargo:${if (sub.v == "t") "test" else if (sub.v == "b") "build" else sub.v}", "cargo ${sub.v}", src.line, toks[0].s, sub.e) }

    // Built-ins, configured aliases and names that cannot be subcommands take this branch; only a
    // well-formed unknown name falls through to the alias check.
    if (CARGO_BUILTINS.contains(sub.v) || cargo.aliases.contains(sub.v) || !isLiteralName(sub.v) || !CARGO_SUB.matches(sub.v)) {
        var j = i + 1
        while (j < toks.size) {
            val v = toks[j].v
            if (v == "--") break
            var name: String? = null; var tok: Tok? = null; var what: String? = null
            when {
                (v == "-p" || v == "--package") && j + 1 < toks.size -> { tok = toks[j + 1]; name = tok.v; what = "package"; j++ }
                // substring(10) drops "--package=".
                v.startsWith("--package=") -> { tok = toks[j]; name = v.substring(10); what = "package" }
                // The attached form "-pfoo", excluding long options.
                v.startsWith("-p") && v.length > 2 && !v.startsWith("--") -> { tok = toks[j]; name = v.substring(2); what = "package" }
                v == "--bin" && j + 1 < toks.size -> { tok = toks[j + 1]; name = tok.v; what = "bin"; j++ }
            }
            j++
            if (name == null || tok == null || !isLiteralName(name) || GLOB_CHARS.containsMatchIn(name)) continue
            name = name.replace(Regex("@.*$"), "")
            // Checked only when the workspace crate list is known. An empty list suppresses the
            // warning.
            if (what == "package" && cargo.packages.isNotEmpty() && !cargo.packages.contains(name)) {
                val sugg = closest(name, cargo.packages)
                emit(mkDiag("CD001", Severity.WARNING, rel, src.line, tok.s, tok.e,
                    "`cargo ${sub.v} -p $name`: no crate named \"$name\" in the workspace" + (if (sugg != null) ". Did you mean \"$sugg\"?" else "."),
                    data = mapOf("kind" to "cargo-package")))
            }
            // Same rule for binaries: without known bin targets nothing is reported.
            if (what == "bin" && cargo.bins.isNotEmpty() && !cargo.bins.contains(name)) {
                emit(mkDiag("CD001", Severity.WARNING, rel, src.line, tok.s, tok.e,
                    "`cargo ${sub.v} --bin $name`: no binary target \"$name\".", data = mapOf("kind" to "cargo-bin")))
            }
        }
        // Known subcommands never reach the unknown-subcommand report.
        return
    }

    // Without an alias table the name is assumed to be a plugin, except xtask, which is still
    // reported.
    if (!cargo.hasAliasTable && sub.v != "xtask") return  // a plugin may provide it
    emit(mkDiag("CD001", Severity.WARNING, rel, src.line, sub.s, sub.e,
        "`cargo ${sub.v}`: not a built-in command and not an alias in .cargo/config.toml" +
            (if (cargo.aliases.isNotEmpty()) " (aliases: ${cargo.aliases.joinToString(", ")})" else "") +
            ". If it is an installed plugin (cargo-${sub.v}), ignore this.", data = mapOf("kind" to "cargo-alias")))
}

/* ── Python: poetry run / uv run ───────────────────────────────────────── */

private val PY_PATHISH = Regex("[./\\\\]")

/**
 * Shared by poetry, uv, pdm and rye. Finds the program after `run`, records its verb, then checks
 * it against pyproject scripts, dependencies and virtualenv binaries.
 */
private fun checkPyRun(ctx: RepoContext, rel: String, src: CmdSource, toks: List<Tok>, emit: (Diagnostic) -> Unit, facts: FileFacts) {
    var i = 1
    val tool = toks[0].v
    // Options before "run" are skipped using uv's value-flag list for every tool.
    while (i < toks.size && toks[i].v.startsWith("-")) { if (UV_VALUE_FLAGS.contains(toks[i].v)) i++; i++ }
    if (toks.getOrNull(i)?.v != "run") return
    i++
    while (i < toks.size && toks[i].v.startsWith("-")) {
        val v = toks[i].v
        // Module and script modes run a Python module or file, so the next token is not a command
        // name.
        if (v in setOf("-m", "-s", "--module", "--script")) return
        // "--" ends options, and the following token is the program.
        if (v == "--") { i++; break }
        if (UV_VALUE_FLAGS.contains(v)) i++
        i++
    }
    val t = toks.getOrNull(i) ?: return
    // Recorded before any checks, so `poetry run pytest` yields a test verb even when pyproject is
    // absent.
    recordToolVerb(facts, toks.subList(i, toks.size), src)   // `poetry run pytest` → test verb
    val x = t.v
    // Paths such as "./tool" or "scripts/x" are not checked.
    if (!isLiteralName(x) || PY_PATHISH.containsMatchIn(x)) return

    val f = ctx.pythonFacts()
    // With no pyproject.toml, nothing is reported.
    if (f.pyprojects.isEmpty()) return
    if (f.scripts.contains(x) || PY_KNOWN_BINS.contains(x)) return
    // The normalised form is used for the dependency lookups that follow.
    val norm = normPyName(x)
    if (f.deps.contains(norm)) return
    // Prefix matches in either direction count, so a dependency "django" covers "django-admin".
    if (f.deps.any { x.startsWith(it) || it.startsWith(norm) }) return
    // Covers distributions whose executables differ from their names, via PY_BIN_ALIASES.
    if (f.deps.any { (PY_BIN_ALIASES[it] ?: emptyList()).contains(x) }) return
    // Looks for an installed executable of that name inside a local virtualenv under the repo.
    if (listOf(".venv/bin/", "venv/bin/", ".venv/Scripts/").any { Files.exists(ctx.abs("$it$x")) }) return

    emit(mkDiag("CD001", Severity.WARNING, rel, src.line, t.s, t.e,
        "`${tool} run $x`: \"$x\" is not a script in pyproject.toml ([project.scripts]/[tool.poetry.scripts]) and not a declared dependency.",
        data = mapOf("kind" to "py-script", "manifest" to f.pyprojects[0])))
}

/**
 * make options whose value is the following token, skipped together with it.
 */
private val MAKE_VALUE_FLAGS = setOf(
    "-C", "--directory", "-f", "--file", "--makefile", "-I", "--include-dir",
    "-o", "--old-file", "-W", "--what-if", "--assume-new",
    "-l", "--load-average", "--eval",
)
/**
 * Upper bound on targets collected from a single make command.
 */
private const val MAX_MAKE_TARGETS = 32
/**
 * Options of the Python runners that take the next token as their value.
 */
private val UV_VALUE_FLAGS = setOf(
    "--with", "--with-editable", "--with-requirements", "--extra", "--group", "--only-group",
    "--no-group", "--package", "--project", "--directory", "--python", "-p", "--env-file",
    "--index", "--index-url", "--extra-index-url", "--isolated-not", "-C", "--config-setting", "--script-not",
)
/**
 * Maps a dependency name to the executables it installs, for commands whose name differs from the
 * package's.
 */
private val PY_BIN_ALIASES = mapOf(
    "pip-tools" to listOf("pip-compile", "pip-sync"), "jupyterlab" to listOf("jupyter-lab", "jupyter"),
    "notebook" to listOf("jupyter-notebook", "jupyter"), "django" to listOf("django-admin"),
    "sphinx" to listOf("sphinx-build", "sphinx-apidoc", "sphinx-quickstart"),
    "mkdocs-material" to listOf("mkdocs"), "python-semantic-release" to listOf("semantic-release"),
    "build" to listOf("pyproject-build"), "jupyter-core" to listOf("jupyter"),
    "nbconvert" to listOf("jupyter-nbconvert"), "datamodel-code-generator" to listOf("datamodel-codegen"),
    "langgraph-cli" to listOf("langgraph"), "huggingface-hub" to listOf("huggingface-cli", "hf"),
    "grpcio-tools" to listOf("python-grpc-tools-protoc"), "setuptools" to listOf("easy_install"),
)
