/*
 * Three severity levels, each carrying a lowercase text label matching its name.
 */
package zovo.contextdrift.engine

enum class Severity(val label: String) {
    ERROR("error"),
    WARNING("warning"),
    INFO("info"),
}
