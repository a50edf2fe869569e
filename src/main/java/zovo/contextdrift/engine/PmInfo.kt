package zovo.contextdrift.engine

/**
 * The package manager a folder uses and the file or field that says so.
 */
class PmInfo(val pm: String, val source: String)
