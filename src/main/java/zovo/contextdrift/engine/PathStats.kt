/*
 * Mutable counters plus a Budget; each default-built instance gets its own fresh Budget.
 */
package zovo.contextdrift.engine

class PathStats(
    var checked: Int = 0,
    var missing: Int = 0,
    var globs: Int = 0,
    val budget: Budget = Budget(3_000_000),
)
