package zovo.contextdrift.engine

// A matched text with its position, heading and surrounding line context.
class Span(
    val text: String,
    val line: Int,
    val col: Int,
    val endCol: Int,
    val heading: String,
    var lineText: String = "",
    var prevText: String = "",
)
