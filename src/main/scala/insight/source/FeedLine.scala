/*
 * Represents a numbered line of text, optionally tagged with a source file path and media, and
 * supplies factories that build such lines from a number and text.
 */
package insight.source

import java.io.File

import insight.io.ast.MediaSrc

case class FeedLine (
    number: Int, 
    text: String, 
    file: Option [String] = None,
    media: Option [MediaSrc] = None
)

object FeedLine {
  type Factory = (Int, String) => FeedLine
  
  val DefaultFactory : Factory = (i,t) => FeedLine (number=i, text=t)
  
  /**
   * The absolute path is resolved once, so every line this factory builds carries that same path.
   */
  def FileFactory (file: File): Factory = {
    val f = file.getAbsolutePath
    (i,t) => FeedLine (number=i, text=t, file=Some (f))
  }
}
