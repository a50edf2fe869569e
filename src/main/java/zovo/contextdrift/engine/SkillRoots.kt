/*
 * Holds two string lists, all and bundle, with no checks between them.
 */
package zovo.contextdrift.engine

class SkillRoots(val all: List<String>, val bundle: List<String>)
