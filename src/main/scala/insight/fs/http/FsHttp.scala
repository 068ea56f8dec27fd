/*
 * Builds an Akka HTTP route tree under the "fs" prefix for administering file systems: creating
 * cloud or mono stores at a given path, installing hooks, creating subnets, updating the system,
 * staging or submitting branches, and creating authors or resetting their passwords. Subnet and
 * author handlers call the supplied onUpdate callback only after a write reports success, while
 * the update route always calls it. Results are returned as plain text. The create-test-db route
 * rebuilds a fixture database from scratch, seeding authors, subnets through setupSubnet and vnets
 * files.
 */
package insight.fs.http

import java.io.File
import java.nio.file.{ Files, StandardCopyOption, Paths }

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import insight.cloud.Environment
import insight.fs.{TestCloudFs, CloudFs, MonoFs}
import insight.fs.cloud.action.{WriteAuthor, CreateSubnet}
import insight.io.authors.Author
import insight.iohelp.Authors
import org.apache.commons.io.FileUtils
import org.yaml.snakeyaml.Yaml

object FsHttp {

  def routes(cloudfs: CloudFs, env: Environment, onUpdate: () => Unit): Route =
    pathPrefix("fs") {
      path("create-cloud") {
        parameterMap { pm =>
          pm.get("dest") match {
            case None => complete (
              """
                |Missing param: dest
              """.stripMargin)
            case Some(dest) =>
              // The dest value is passed through unchanged. A missing dest still completes
              // normally, with a text message rather than an error status.
              CloudFs.create(dest, env)
              complete (
                """
                  |Cloud FS initialized at %s
                """.stripMargin.format(dest))
          }
        }
      } ~ path("create-mono") {
        parameterMap { pm =>
          pm.get("dest") match {
            case None => complete (
              """
                |Missing param: dest
              """.stripMargin)
            case Some(dest) =>
              MonoFs.create(dest, env)
              complete (
                """
                  |Mono FS initialized at %s
                """.stripMargin.format(dest))
          }
        }
      } ~ path("install-hooks") {
        cloudfs.installHooks()
        complete("Complete\n")
      } ~ path("create-subnet" / Segment) { subnetId =>
        val res = cloudfs.createSubnet(subnetId)
        // Any result other than CreateSubnet.Success is still echoed in the response, but it does
        // not trigger onUpdate.
        if (res == CreateSubnet.Success)
          onUpdate()

        complete (
          """
            |Result: %s
          """.stripMargin.format(res))
      } ~ path("update") {
        // onUpdate runs after updateSystem returns, whatever the update did.
        cloudfs.updateSystem()
        onUpdate()
        complete (
          """
            |Complete
            |""""
            .stripMargin.format())
      } ~ path("stage-all" / Segment) { branch =>
        val res = cloudfs.stageAll(branch)
        complete (
          """
            |Result: %s
            |""""
            .stripMargin.format(res))
      } ~ path("submit-all" / Segment) { branch =>
        val res = cloudfs.submitAll(branch)
        complete (
          """
            |Result: %s
            |""""
            .stripMargin.format(res))
      } ~ path("create-test-db") {
        // The test root is wiped first, so fixtures always land in an empty store. The new store
        // shares cloudfs's logger but is a separate instance, and onUpdate is not called for it.
        com.twitter.io.Files.delete(new File(CloudFs.test.TestDataRoot))
        val fs = CloudFs.create(CloudFs.test.TestDataRoot, env, logger = cloudfs.logger)

        fs.createAuthor(Authors.mk("@test1", "test1@mail.example", "falafel", "Test User 1"))
        fs.createAuthor(Authors.mk("@test2", "test2@mail.example", "falafel", "Test User 2"))
        fs.createAuthor(Authors.mk("@test3", "test3@mail.example", "falafel", "Test User 3"))

        setupSubnet(fs, "lorem")
        setupSubnet(fs, "specfoo")
        setupSubnet(fs, "specbar")

        // -- create VNETS db

        val vnetsSource = Paths.get(TestCloudFs.TestFixturesRoot, "vnets")
        val vnetsTarget = Paths.get(fs.root, "database/vnets")

        // Hidden entries are skipped. Files.copy is given no replace option here, so it throws if
        // a file of that name already exists in the target.
        new File(vnetsSource.toString).listFiles().foreach { file =>
            if (!file.isHidden) {
              Files.copy(Paths.get(file.getAbsolutePath), Paths.get(vnetsTarget.toString, file.getName))
            }
        }

        complete (
          """
            |Created.
          """.stripMargin)
      } ~ path("create-dev-db") {
        val location = CloudFs.test.DevDataRoot
        CloudFs.create(location, env)

        complete(
          "Dev database created at %s\n".format(location))
      } ~ path("create-author" / Segment / Segment) { (username, password) =>
        // The email is left empty and the username doubles as the full name. On success the
        // response shows the new author, otherwise the failure result.
        val author = Authors.mk(username, "", password, username)
        val result = cloudfs.createAuthor(author)
        val res =
          if (WriteAuthor.Success == result) {
            onUpdate()
            author
          }
          else {
            result
          }
        complete (
          """
            |Complete: %s
          """.stripMargin.format(res))

      } ~ path("reset-password" / Segment / Segment) { (username, password) =>
        cloudfs.authorStream(username) match {
          case None => complete("No such author: %s\n".format(username))
          // The stored author is read as YAML. Username, email and full name are kept, and the
          // record is rebuilt with only the password replaced.
          case Some(stream) => stream.withStream { is =>
            val yaml = new Yaml
            val orig: Author = Authors.marshall(yaml.load(is))
            val next = Authors.mk(orig.username, orig.email, password, orig.fullname)
            val result = cloudfs.updateAuthor(next)
            val res =
              if (WriteAuthor.Success == result) {
                onUpdate()
                next
              }
              else {
                result
              }
            complete("Complete: %s\n".format(res))
          }
        }
      }
    }

  /**
   * Creates the subnet, then clones its public repository. It commits and pushes the
   * subnets/<id>.live fixtures and submits that revision. If subnets/<id>.stage exists, those
   * files are committed on a new "test" branch, pushed and staged; otherwise the live revision is
   * staged as well. For example, "lorem" reads subnets/lorem.live.
   */
  private def setupSubnet(fs: CloudFs, id: String): Unit = {
    fs.createSubnet(id)
    TestCloudFs.withClone(fs.publicGit(id)) { (path, git) =>
      val liveDir = new File(Paths.get(TestCloudFs.TestFixturesRoot, "subnets/%s.live".format(id)).toString)
      val stagedDir = new File(Paths.get(TestCloudFs.TestFixturesRoot, "subnets/%s.stage".format(id)).toString)

      // Load the live data directly through git
      copyAll(liveDir, path)
      git.add.addFilepattern(".").call()
      val liveRev = git.commit().setMessage("Setup master").call()
      git.push.call()
      fs.submitRev(id, liveRev.getName)

      // Staged data goes on its own branch; without it the live rev is staged
      if (stagedDir.exists()) {
        git.checkout().setName("test").setCreateBranch(true).call()
        // Staged files are copied over the live working tree, so live files missing from the stage
        // fixture remain in the staged commit.
        copyAll(stagedDir, path)
        git.add.addFilepattern(".").call()
        val stageRev = git.commit().setMessage("Setup staging").call()
        git.push.call()
        fs.stageRev(id, stageRev.getName)
      }
      else {
        fs.stageRev(id, liveRev.getName)
      }

    }
  }

  /**
   * Copies only the top-level entries of dir into path, skipping hidden ones. Plain files replace
   * existing targets, and directories are copied recursively into any same-named directory already
   * there.
   */
  private def copyAll(dir: File, path: String): Unit = dir.listFiles.foreach { file =>
    if (file.isHidden) {
      // nothing
    }
    else if (file.isFile) {
      Files.copy(
        Paths.get(file.getAbsolutePath),
        Paths.get(path, file.getName),
        StandardCopyOption.REPLACE_EXISTING)
    }
    else if (file.isDirectory) {
      FileUtils.copyDirectory(file, Paths.get(path, file.getName).toFile)
    }
  }

}
