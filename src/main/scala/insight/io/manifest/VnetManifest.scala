package insight.io.manifest

import insight.io.SubnetId

case class VnetManifest(
  id: String,
  name: String,
  hosts: Seq[String] = Nil,
  subnets: Seq[SubnetId] = Nil)

object VnetManifest {
  /** The two vnets every new CloudFs starts with. */
  val EmptyOpen = VnetManifest("open", "open")
  val EmptyApp = VnetManifest("app", "app")

  /** The default vnet of a new subnet. */
  val GlobalVnetId = EmptyOpen.id
}
