package zovo.contextdrift.engine

/** Facts gathered from Cargo manifests. */
class CargoFacts(
    val manifests: List<String>,
    val packages: Set<String>,
    val bins: Set<String>,
    val aliases: Set<String>,
    val hasAliasTable: Boolean,
)
