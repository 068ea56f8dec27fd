/*
 * Writes a vnet manifest as YAML into the cloud filesystem, then commits and pushes it to the
 * database repository. The manifest is rendered through a Mustache template and parsed back with a
 * safe YAML loader. The parsed id, name, hosts and subnets are compared with the input before
 * anything is written, and each outcome is returned as a Result value.
 */
package insight.fs.cloud.action

import com.twitter.util.{Return, Throw, Try}
import insight.fs._
import insight.iohelp.Manifests.vnet._
import insight.io.manifest.VnetManifest
import insight.mustache.Template

import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object WriteVnet {
  /**
   * The hosts and subnets items appear only when their lists are non-empty, and an empty subnets
   * list leaves out the key entirely.
   */
  val Config = Template.inline(
    """
      |id: "{{id}}"
      |name: "{{name}}"
      |hosts:
      |{{#hosts.nonEmpty}}{{#hosts}}
      |  - "{{.}}"
      |{{/hosts}}{{/hosts.nonEmpty}}
      |{{#subnets.nonEmpty}}subnets:
      |{{#subnets}}
      |  - "{{.}}"
      |{{/subnets}}{{/subnets.nonEmpty}}
    """.stripMargin
  )

  sealed trait Result

  case class  Failure(message: String) extends Result

  case class  ParseError(e: Throwable, yaml: String) extends Result

  case class  VnetIdTaken(id: String) extends Result

  case object Success extends Result

  def apply(vnet: VnetManifest, message: Option[String] = None, update: Boolean = false)(implicit fs: CloudFs): Result = {
    val file = fs.vnetFile(vnet.id)
    // Unless update is set, an existing file for this id returns VnetIdTaken and writes nothing.
    if (file.isFile && !update) {
      return VnetIdTaken(vnet.id)
    }

    // Render the vnet manifest as yaml
    val yaml = new Yaml(new SafeConstructor())
    val config = Config.render(vnet)

    // Test that yaml renders properly into a VnetManifest
    Try(marshall(yaml.load(config))) match {
      // The ParseError carries the rendered text so it can be inspected.
      case Throw(e) => ParseError(e, config)

      case Return(marshalled) => // Sanity checks
        // Any mismatch returns Failure before the write, so the file and repository are left
        // unchanged.
        if (marshalled.id != vnet.id) return Failure("Ids not equal: %s != %s".format(marshalled.id, vnet.id))
        if (marshalled.name != vnet.name) return Failure("Names not equal: %s != %s".format(marshalled.name, vnet.name))
        if (marshalled.hosts != vnet.hosts) return Failure("Hosts not equal: %s != %s".format(marshalled.hosts, vnet.hosts))
        if (marshalled.subnets != vnet.subnets) return Failure("Subnets not equal: %s != %s".format(marshalled.subnets, vnet.subnets))

        // Write everything
        Config.write(file, vnet)

        // Update local repository
        val path          = fs.vnetPath(vnet.id)
        // For example, id "a1" with Some("x") gives "Updated vnet a1: x".
        val commitMessage = "Updated vnet %s".format(vnet.id) +  (message match { case Some(m) => s": $m"; case None => "" })
        // Add, commit and push are not wrapped in Try, so a failing call throws out of apply after
        // the file is already written.
        fs.databaseGit.add().addFilepattern(path).call()
        fs.databaseGit.commit().setMessage(commitMessage).call()
        fs.databaseGit.push().call()

        // Done!
        Success
    }
  }
}
