package insight.iohelp

import insight.io.manifest.VnetManifest

import scala.collection.JavaConverters._

object Manifests {
  object vnet {
    /** The vnet that snakeyaml loads from a .vnet file, keys as in WriteVnet.Config. */
    def marshall(loaded: java.util.Map[String, AnyRef]): VnetManifest = VnetManifest(
      id = loaded.get("id").toString,
      name = loaded.get("name").toString,
      hosts = list(loaded.get("hosts")),
      subnets = list(loaded.get("subnets")))

    // A key with no list under it loads as null.
    private def list(loaded: AnyRef): Seq[String] =
      Option(loaded.asInstanceOf[java.util.List[AnyRef]]).map(_.asScala.map(_.toString).toList).getOrElse(Nil)
  }
}
