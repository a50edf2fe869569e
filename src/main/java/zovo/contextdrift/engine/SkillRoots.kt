/*
 * The folders a SKILL.md's paths resolve against: all of them, ending with the repository root,
 * and bundle, the same folders before the root was added, one of which must hold the bundle
 * folder (scripts/, references/, ...) that a mention starts with.
 */
package zovo.contextdrift.engine

class SkillRoots(val all: List<String>, val bundle: List<String>)
