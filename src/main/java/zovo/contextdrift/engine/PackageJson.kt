/*
 * Holds one package.json record; json, scripts and deps default to empty when omitted.
 */
package zovo.contextdrift.engine

class PackageJson(
    val dir: String,
    val rel: String,
    val invalid: Boolean,
    val json: Map<String, Any?> = emptyMap(),
    val scripts: Map<String, Any?> = emptyMap(),
    val deps: Set<String> = emptySet(),
)
