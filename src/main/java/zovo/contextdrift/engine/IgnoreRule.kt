/*
 * Bundles a compiled ignore glob with its base, anchoring and directory-only flags.
 */
package zovo.contextdrift.engine

class IgnoreRule(val base: String, val g: CompiledGlob, val anchored: Boolean, val dirOnly: Boolean)
