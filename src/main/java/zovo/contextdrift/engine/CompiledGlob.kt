package zovo.contextdrift.engine

/** Glob compiled into alternatives, each a list of path segments; a null segment stands for `**`. */
class CompiledGlob(val alts: List<List<CompiledSegment?>>)
