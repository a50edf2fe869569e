/*
 * Holds the parsed tables and looks up a value by table name and key.
 */
package zovo.contextdrift.engine

class TomlLite(val tables: LinkedHashMap<String, LinkedHashMap<String, Any?>>) {

    fun get(table: String, key: String): Any? = tables[table]?.get(key)
}
