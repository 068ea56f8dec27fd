/*
 * Tests how a subnet directory turns into resources: kinds chosen by extension, hidden entries
 * skipped, and nested directories kept. It also checks the error for a manifest with no directory
 * behind it, and the lines streamed from claimlang files with their optional first-line media
 * directive.
 */
package insight.source

import java.io.File
import java.nio.file.Files

import insight.fs.Fixtures.write
import insight.io.ast.MediaSrc.GdocSrc
import insight.io.manifest.SubnetManifest
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

class SourceTest {
  /**
   * Each test instance gets its own temp directory, and files are written into it by name.
   */
  private val dir = Files.createTempDirectory("subnet").toFile
  private def path(name: String) = new File(dir, name).getAbsolutePath
  /**
   * Collects every FeedLine that streamLines passes to its callback, in order.
   */
  private def lines(c: Resource.Claimlang) = { val b = ArrayBuffer[FeedLine](); c.streamLines(b += _); b.toList }

  @Test def resourceKinds(): Unit = {
    // Files ending in .doc.md, .md or .doc become Markdown, and .space, .line or .i become
    // Claimlang, each named without its extension. e.png stays an Asset with its full name, and
    // .hidden and .git are left out.
    Seq("a.doc.md", "b.md", "c.doc", "home.space", "x.y.line", "e.png", ".hidden", "sub/d.i", ".git/config")
      .foreach(n => write("text\n", path(n)))
    val root = Resource.from(dir).get.asInstanceOf[Resource.Directory]
    assertEquals(Set(
      Resource.Markdown("a", path("a.doc.md")), Resource.Markdown("b", path("b.md")), Resource.Markdown("c", path("c.doc")),
      Resource.Claimlang("home", path("home.space")), Resource.Claimlang("x.y", path("x.y.line")),
      Resource.Asset("e.png", path("e.png")),
      Resource.Directory("sub", Seq(Resource.Claimlang("d", path("sub/d.i"))))), root.resources.toSet)

    // A source built from a manifest file takes the file's directory as its root and yields the
    // same resources.
    val source = SubnetSource.from(SubnetManifest("$s", FileYamlStream(new File(path("Project")))))
    assertEquals(root.resources.toSet, source.resources.toSet)
    // read returns the text lines first, and "text" is the only one.
    assertEquals(List("text"), Resource.Markdown("a", path("a.doc.md")).read()._1.toList)
  }

  @Test def notADirectoryIsASourceError(): Unit = {
    // A manifest stream with no directory behind it throws SourceError.
    try { SubnetSource.from(SubnetManifest("$s", TestYamlStream("id: s"))); fail() }
    catch { case _: SourceError => }
  }

  @Test def gdocDirectiveOnTheFirstLineOnly(): Unit = {
    // The directive counts only on the first line, and then tags every line of the file with its
    // media. Further down it is plain text.
    write("#@ gdoc:abc\nline\n", path("doc.space"))
    write("line\n#@ gdoc:abc\n", path("plain.space"))
    val file = Some(path("doc.space"))
    assertEquals(List(FeedLine(1, "#@ gdoc:abc", file, Some(GdocSrc("abc"))), FeedLine(2, "line", file, Some(GdocSrc("abc")))),
      lines(Resource.Claimlang("doc", path("doc.space"))))
    assertEquals(List(None, None), lines(Resource.Claimlang("plain", path("plain.space"))).map(_.media))

    // Ad hoc text numbers its lines from 1 and gives its own absolute path as the file.
    val adhoc = Resource.Claimlang.adhoc("a\nb")
    assertEquals(List(FeedLine(1, "a", Some(adhoc.absolute)), FeedLine(2, "b", Some(adhoc.absolute))), lines(adhoc))
    assertEquals(FeedLine(3, "t", file), FeedLine.FileFactory(new File(path("doc.space")))(3, "t"))
  }
}
