package zovo.contextdrift.engine

/** A token value with its start and end columns. */
class Tok(val v: String, val s: Int, val e: Int)
