/*
 * Records a file that was left out, with its reason; partial defaults to false.
 */
package zovo.contextdrift.engine

data class SkippedFile(
    val file: String,
    val reason: String,
    val partial: Boolean = false,
)
