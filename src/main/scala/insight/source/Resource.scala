/*
 * Sorts files on disk into a tree of resources. Hidden files are dropped, directories recurse into
 * their children, Markdown and Claimlang files by extension get their own types, and every other
 * file becomes an asset. Claimlang resources pass numbered lines to a callback, tagging each line
 * with the path and a media source read from a first-line directive. Ad hoc code strings reuse
 * that callback interface under a hash-based id. Markdown hands back a line iterator plus a closer
 * that the caller must invoke.
 */
package insight.source

import java.io.File

import insight.io.ast.MediaSrc

import scala.io.BufferedSource
import scala.util.matching.Regex

sealed trait Resource {
  def name: String
}

object Resource {

  // Directive of the form `#@ <kind>:<id>`, e.g. `#@ gdoc:<document id>`
  private val MediaSrcPattern: Regex = """#@ ([a-z]+):(.+)""".r

  private def parseMediaSrcDirective(line: String): Option[MediaSrc] =
    // Only the first match in the line counts, and any kind other than gdoc gives None.
    MediaSrcPattern.findAllIn(line).matchData.toSeq.headOption.flatMap { mtch: Regex.Match =>
      mtch.subgroups match {
        case "gdoc" :: gdocId :: Nil => Some(MediaSrc.GdocSrc(gdocId))
        case _ => None
      }
    }

  case class Directory(name: String, resources: Seq[Resource] = Nil) extends Resource

  case class Claimlang(name: String, absolute: String) extends Resource {

    /**
      * Stream lines from the file.
      * @param f Iteratee to accept lines.
      */
    def streamLines[T](f: FeedLine => Unit): Unit = {
      val file = new File(this.absolute)
      val stream = new java.io.FileInputStream(file)
      val source = new BufferedSource(stream)
      val lines = source.getLines()
      var i = 1
      var mediaSrc: Option[MediaSrc] = None
      while (lines.hasNext) {
        val line = lines.next()
        if (i == 1) {
          mediaSrc = parseMediaSrcDirective(line)
        }
        f(FeedLine(i, line, Some(this.absolute), mediaSrc))
        i += 1
      }
      stream.close()
    }
  }

  object Claimlang {
    def adhoc(code: String) = {
      // Name and path are both "Adhoc:" plus the hash, so identical code gets the same id.
      val id = f"Adhoc:${ code.hashCode }%s"
      val lines = code split '\n'
      new Claimlang(id, id) {

        /**
          * Stream lines of the ad hoc code.
          * @param f Iteratee to accept lines.
          */
        override def streamLines[T](f: FeedLine => Unit): Unit =
          lines.zipWithIndex foreach {
            case (line, i) =>
              // Lines are numbered from 1 to match file streaming, and no directive is parsed
              // here.
              f(FeedLine(i + 1, line, Some(absolute)))
          }
      }
    }
  }

  case class Markdown(name: String, absolute: String) extends Resource {
    def read(): (Iterator[String], () => Unit) = {
      val source = scala.io.Source.fromFile(this.absolute)
      (source.getLines(), () => source.close())
    }
  }

  case class Asset(name: String, absolute: String) extends Resource

  private val ClaimlangExtensions = Set("space", "line", "model", "i")
  private val MarkdownExtensions = Seq(".doc", ".doc.md", ".md")

  def from(file: File): Option[Resource] = {
    val fullName = file.getName
    val absolute = file.getAbsolutePath
    // For "a.b.space" this yields name "a.b" and ext "space". A name with no dot gives an empty
    // name and an ext equal to the whole name.
    val name = fullName.split('.').dropRight(1).mkString(".")
    val ext = fullName.split('.').last
    if (file.isHidden)
      None
    else if (file.isDirectory)
      Some {
        Directory(
          fullName,
          file.listFiles.flatMap(Resource.from)
        )
      }
    else if (MarkdownExtensions.exists(fullName.endsWith))
      // The first suffix that matches is stripped. For "x.doc.md", ".doc" fails and ".doc.md"
      // matches, leaving "x".
      Some(Markdown(fullName dropRight MarkdownExtensions.find(fullName.endsWith).get.length, absolute))
    else if (ClaimlangExtensions.contains(ext))
      Some(Claimlang(name, absolute))
    else
      Some(Asset(fullName, absolute))
  }
}
