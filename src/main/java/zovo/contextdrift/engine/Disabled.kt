/*
 * Collects the rule ids that are disabled for a whole file or for single lines.
 */
package zovo.contextdrift.engine

import java.util.HashMap
import java.util.HashSet

class Disabled {
    var fileAll: Boolean = false
    val fileIds: HashSet<String> = HashSet()
    /**
     * Maps a line number to an id set; the value may be null.
     */
    val lines: HashMap<Int, MutableSet<String>?> = HashMap()
    var hasFile: Boolean = false
}
