/*
 * Holds version numbers as integer-component lists, plus a min flag.
 */
package zovo.contextdrift.engine

class Claim(val vers: List<List<Int>>, val min: Boolean)
