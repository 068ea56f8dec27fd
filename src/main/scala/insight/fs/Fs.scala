/*
 * Defines the abstract data store: revision ids for the live database and staged subnets, author
 * and attribution YAML streams, manifest streams, a name blacklist and compile switches.
 */
package insight.fs

import insight.io._
import insight.source._

object Fs {
  val ManifestFileNames = Set("Project", "Manifest")
  val VnetExt = ".vnet"
}

trait Fs {
  def liveDbRev: String
  def stagedRev(id: SubnetId): String

  def authors: Seq[YamlStream]
  def attributions: Seq[YamlStream]

  def manifests: ManifestProvider

  def blacklist: Set[String]

  /**
   * Only CloudFs instances report true unless a subclass overrides this.
   */
  def requiresIdentityVnets: Boolean = this.isInstanceOf[CloudFs]

  def compileProps: Boolean = true
  def verifyXRefs: Boolean = true
}

trait ManifestProvider {
  def live: ManifestStreams
  def staged(ids: Set[SubnetId]): ManifestStreams
}
