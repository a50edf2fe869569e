package zovo.contextdrift.ide

/** Tree node payloads. */
class FileNode(val root: String, val rel: String, val count: Int)
