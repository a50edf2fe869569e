package zovo.contextdrift.engine

/** Glob compiled into alternatives, each a list of path segments. */
class CompiledGlob(val alts: List<List<CompiledSegment>>)
