package zovo.contextdrift.engine

/** Remaining step budget shared by the matchers that are handed this instance. */
class Budget(var left: Int)
