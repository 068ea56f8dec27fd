package insight.io.ast

/** Where the text of a source file comes from, as its first-line `#@ kind:id` directive names it. */
sealed trait MediaSrc

object MediaSrc {
  case class GdocSrc(id: String) extends MediaSrc
}
