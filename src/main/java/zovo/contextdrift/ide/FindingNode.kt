/*
 * Tree payload pairing one diagnostic with the root it came from.
 */
package zovo.contextdrift.ide

import zovo.contextdrift.engine.Diagnostic

class FindingNode(val root: String, val d: Diagnostic)
