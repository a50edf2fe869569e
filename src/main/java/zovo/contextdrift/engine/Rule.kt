/*
 * Describes one drift check: identifier, short name, default severity, description and default
 * enablement.
 */
package zovo.contextdrift.engine

data class Rule(
    val id: String,
    val name: String,
    val defaultSeverity: Severity,
    val description: String,
    // CD006 is opt-in
    val defaultOn: Boolean = true,
)
