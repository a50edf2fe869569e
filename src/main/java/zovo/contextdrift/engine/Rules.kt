/*
 * Holds the fixed catalogue of eight drift rules, CD001 to CD008, as singleton values. ALL gathers
 * them in identifier order, and byId looks one up by its exact identifier.
 */
package zovo.contextdrift.engine

object Rules {
    val CD001 = Rule("CD001", "command-drift", Severity.ERROR,
        "A documented command does not exist in the repo (npm/pnpm/yarn/bun scripts, make, just, task, cargo, uv/poetry).")

    val CD002 = Rule("CD002", "path-drift", Severity.WARNING,
        "A referenced relative path does not exist (globs that match nothing are reported as info).")

    val CD003 = Rule("CD003", "package-manager-drift", Severity.WARNING,
        "The file uses one package manager but the lockfile or packageManager field says another.")

    val CD004 = Rule("CD004", "version-drift", Severity.WARNING,
        "A Node, Python or Go version claim contradicts .nvmrc, engines, .python-version, requires-python or go.mod.")

    val CD005 = Rule("CD005", "cross-file-conflict", Severity.INFO,
        "Two instruction files in the same scope give different commands for the same verb (test, build, lint, format, dev, typecheck).")

    /**
     * Off by default, as it runs git log.
     */
    val CD006 = Rule("CD006", "stale-file", Severity.INFO,
        "The instruction file has not changed for a long time while the repo kept moving (git log, off by default).",
        defaultOn = false)

    val CD007 = Rule("CD007", "duplicated-rule", Severity.WARNING,
        "The same instruction appears twice in one file, or in two instruction files that agents load together.")

    val CD008 = Rule("CD008", "size-limit", Severity.WARNING,
        "The instruction file is larger than what the agent that reads it loads or recommends.")

    /**
     * Callers that walk ALL see rules in this order, and byId can find a rule only if it is listed
     * here.
     */
    val ALL: List<Rule> = listOf(CD001, CD002, CD003, CD004, CD005, CD006, CD007, CD008)

    /**
     * Linear scan with a case-sensitive match; an unknown or differently cased identifier such as
     * "cd001" returns null.
     */
    fun byId(id: String): Rule? = ALL.firstOrNull { it.id == id }
}
