/*
 * Groups a pyprojects list with scripts and deps sets, which drop duplicate names.
 */
package zovo.contextdrift.engine

class PyFacts(
    val pyprojects: List<String>,
    val scripts: Set<String>,
    val deps: Set<String>,
)
