/*
 * Carries a path string alongside its split pieces and flags, all filled in by whoever constructs
 * it.
 */
package zovo.contextdrift.engine

class PathCandidate(
    val path: String,
    val clean: String,
    val segs: List<String>,
    val last: String,
    val ext: String,
    val hasSlash: Boolean,
    val trailing: Boolean,
    val glob: Boolean,
    val explicitRel: Boolean,
    val rootRel: Boolean,
)
