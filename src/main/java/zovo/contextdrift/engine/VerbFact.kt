/*
 * One command an instruction file gives for a development verb: its comparison key, the text
 * shown in messages, and where it stands.
 */
package zovo.contextdrift.engine

class VerbFact(val key: String, val display: String, val line: Int, val col: Int, val endCol: Int)
