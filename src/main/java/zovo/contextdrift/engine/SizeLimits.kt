/*
 * Default size caps per kind of agent file, measured in bytes, characters or lines as each name
 * says.
 */
package zovo.contextdrift.engine

data class SizeLimits(
    val agentsMdBytes: Int = 32768,
    val claudeMdChars: Int = 40000,
    val copilotChars: Int = 4000,
    val windsurfChars: Int = 6000,
    val cursorLines: Int = 500,
    val otherChars: Int = 40000,
)
