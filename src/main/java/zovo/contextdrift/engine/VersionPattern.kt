/*
 * One regex that finds runtime-version claims for a language; cmd marks a command-line pattern,
 * and claims below minMajor are not taken.
 */
package zovo.contextdrift.engine

class VersionPattern(val lang: String, val re: Regex, val cmd: Boolean = false, val minMajor: Int = 0)
