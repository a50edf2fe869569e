package zovo.contextdrift.ide

/** Severity of a file change for cached drift state, ordered from least to most invalidation. */
internal enum class Impact { NONE, RESULTS, MANIFESTS, TREE }
