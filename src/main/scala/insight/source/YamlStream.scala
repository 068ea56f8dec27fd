/*
 * Wraps YAML from an in-memory string or a file behind one trait that opens a fresh stream per
 * call; ManifestStreams groups such sources for subnets and vnets.
 */
package insight.source

import java.io.{ ByteArrayInputStream, File, FileInputStream, InputStream }

case class ManifestStreams(
  subnets: Seq[YamlStream],
  vnets: Seq[YamlStream])

sealed trait YamlStream {
  def stream: InputStream

  def withStream[T](f: (InputStream => T)): T = {
    // Each stream call opens a new InputStream, so the one f reads is kept here to be closed.
    val s = stream
    try f(s)
    finally s.close()
  }

  def root: String
}

case class TestYamlStream(yaml: String) extends YamlStream {
  def stream = new ByteArrayInputStream(yaml.getBytes("UTF-8"))
  val root = "test"
}

case class FileYamlStream(file: File) extends YamlStream {
  def stream = new FileInputStream(file)
  // Absolute path of the directory holding the file, keeping the trailing separator
  val root = file.getAbsolutePath.dropRight(file.getName.length)
}
