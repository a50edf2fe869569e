package zovo.contextdrift.engine

/**
 * Plain class pairing pm and source; equality is by identity, not value.
 */
class PmInfo(val pm: String, val source: String)
