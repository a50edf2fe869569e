/*
 * Bundles engine settings with defaults; now is read once at construction, so one instance keeps a
 * fixed clock.
 */
package zovo.contextdrift.engine

data class Options(
    val ignoreRules: Set<String> = emptySet(),
    val overrides: Map<String, String> = emptyMap(),
    val stale: Boolean = false,
    val staleDays: Int = 180,
    val staleCommits: Int = 50,
    val budgetMs: Long = 20000,
    val sizeLimits: SizeLimits = SizeLimits(),
    val now: Long = System.currentTimeMillis(),
    val salt: Int = 0,
)
