package zovo.contextdrift.engine

// A run of tokens; dynamic marks a segment whose content is not fixed text.
class Segment(val toks: List<Tok>, val dynamic: Boolean)
