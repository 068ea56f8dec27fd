/*
 * Wraps a manifest with the directory resource its root path resolves to; building one fails with
 * SourceError unless that path yields a directory.
 */
package insight.source

import insight.io.manifest._
import java.io.File

case class SourceError(message: String) extends RuntimeException(message)

case class SubnetSource(root: Resource.Directory, manifest: SubnetManifest) {
  def id: String = manifest.id

  def resources: Seq[Resource] = root.resources
}
object SubnetSource {
  def from(sm: SubnetManifest): SubnetSource = {
    Resource.from(new File(sm.root())) match {
      case Some(dir: Resource.Directory) =>
        SubnetSource(dir, sm)
      // Catches both None and any resource that is not a directory.
      case other =>
        throw SourceError(s"${sm.root()} is not a subnet source root! Found resource: ${other}")
    }
  }
}
