package insight.io.manifest

import insight.io.SubnetId
import insight.source.YamlStream

/** A subnet's manifest; the directory of the stream it was read from is the subnet's root. */
case class SubnetManifest(id: SubnetId, stream: YamlStream) {
  def root(): String = stream.root
}
