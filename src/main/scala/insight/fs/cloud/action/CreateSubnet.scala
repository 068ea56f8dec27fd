/*
 * Creates a new subnet backed by git: a bare public repository at the path fs gives for the id,
 * seeded with an initial commit rendered from subnet templates, then added as both a live and a
 * staging submodule of the database repository and as a submodule of the admin repository. apply
 * returns AlreadyExists when the public directory is already on disk; otherwise create runs every
 * step in order inside one Try, logging elapsed milliseconds after each. The bare repo must hold a
 * pushed commit before the submodules are added, since each submodule clones from it. Any
 * exception stops the remaining steps and is logged and returned as Failure.
 */
package insight.fs.cloud.action

import java.nio.file.Paths

import org.eclipse.jgit.api._
import com.twitter.util.Stopwatch
import com.twitter.io.Files
import insight.fs.CloudFs
import insight.io.authors.Author
import insight.fs.template.SubnetTemplate
import insight.io.manifest.VnetManifest

object CreateSubnet {
  /**
   * Outcome of apply; exceptions from creation come back as Failure rather than being thrown.
   */
  sealed trait Result
  case class Failure(e: Throwable) extends Result
  case object Success extends Result
  case object AlreadyExists extends Result

  def apply(
    id: String, 
    name: Option[String] = None, 
    auths: Seq[Author] = Nil, 
    defaultVnet: String = VnetManifest.GlobalVnetId)
  (implicit fs: CloudFs): Result = {
    val publicPath = fs.publicPath(id)
    val publicDir = new java.io.File(publicPath)

    // Only the existence of the public directory decides AlreadyExists, e.g. a second call with
    // the same id returns it without touching any repository.
    if(publicDir.exists) AlreadyExists else {
      create(id, name, auths, defaultVnet, publicPath, publicDir)
    }
  }

  private def create(
    id: String, 
    name: Option[String], 
    auths: Seq[Author], 
    defaultVnet: String,
    publicPath: String, 
    publicDir: java.io.File)
  (implicit fs: CloudFs): Result = {
    // TODO OPTIMIZATION Can possibly be optimized by batching commits
    val elapsed = Stopwatch.start()

    // Logs at info level the step label followed by the milliseconds since create began.
    def debug(msg: String) = fs.logger.ifInfo(f"CreateSubnet($id) @ $msg: ${elapsed().inMillis}")
    debug("Start")

    util.Try {
      // Init bare repo that will serve as "origin" for every other checkouts
      Git.init.setBare(true).setDirectory(publicDir).call.close
      debug("Public init")
      InstallHooks(id)
      fs.repairOwner(publicDir)
      debug("Repaired owner")

      // Make the initial commit
      val initialGitPath = Paths.get(fs.publicPath(id + ".tmp")).toString
      val initialGitDir = new java.io.File(initialGitPath)
      val initialGit = Git.cloneRepository.setURI(publicPath).setDirectory(initialGitDir).call
      debug("Initial clone")
      try {
      
        // Template context: name falls back to id, and hasAuths lets templates test for authors
        // without inspecting the sequence.
        val ctx = Map(
            "id"          -> id, 
            "name"        -> name.getOrElse(id), 
            "defaultVnet" -> defaultVnet,
            "hasAuths"    -> auths.nonEmpty,
            "auths"       -> auths)
        val rootSpace = Paths.get(initialGitPath, "home.space")
        SubnetTemplate.root(fs.env).write(rootSpace.toFile, ctx)
        SubnetTemplate.files(fs.env).foreach{ case (path, template) =>
          template.write(Paths.get(initialGitPath, path).toFile, ctx)
        }
        debug("Initial write")
      
        // Stages every written file, home.space included, so the first commit holds all template
        // output.
        initialGit.add.addFilepattern(".").call
        initialGit.commit.setMessage("Created project %s".format(id)).call
        debug("Initial commit")

        initialGit.push.call
        debug("Initial push")
      } finally {
        initialGit.close
        // Now delete the repo
        Files.delete(initialGitDir)
      }
      debug("Initial delete")
      
      // Add staging (editable) and live (readonly) submodules,
      // using paths relative to the database root

      val livePath = fs.relativeLivePath(id)
      // Both submodules clone the same bare public repo, so live and staging start from the same
      // initial commit.
      fs.databaseGit.submoduleAdd.setURI(publicPath).setPath(livePath).call
      debug("Live submodule added")

      val stagingPath = fs.relativeStagingPath(id)
      fs.databaseGit.submoduleAdd.setURI(publicPath).setPath(stagingPath).call
      debug("Staging submodule added")

      fs.databaseGit.submoduleInit.addPath(livePath).call
      debug("Live submodule init")
      fs.databaseGit.submoduleInit.addPath(stagingPath).call
      debug("Staging submodule init")

      fs.databaseGit.submoduleUpdate.addPath(livePath).call
      debug("Live submodule update")
      fs.databaseGit.submoduleUpdate.addPath(stagingPath).call
      debug("Staging submodule init")

      val stagingGit = fs.stagingGit(id)
      val liveGit = fs.liveGit(id)
      // TODO Should also do a pull ??
      stagingGit.checkout.setName("master").call
      debug("Staging checkout")
      liveGit.checkout.setName("master").call
      debug("Live checkout")
      stagingGit.close
      liveGit.close

      val message = f"Created subnet $id"
      // Records the two new submodule entries and the updated .gitmodules in the database repo
      // before committing and pushing.
      fs.databaseGit.add
        .addFilepattern(stagingPath)
        .addFilepattern(livePath)
        .addFilepattern(".gitmodules")
        .call
      fs.databaseGit.commit.setMessage(message).call
      debug("Database submodule commit")
      fs.databaseGit.push.call
      debug("Database push")

      // Admin registration runs last, after the database push, with the admin repo and projects
      // dir supplied by withAdmin and credentials from fs.
      fs.withAdmin{ (adminGit, projectsDir) =>
        debug("withAdmin")
        val subnetPath = fs.adminSubnetPath(id)
        adminGit.submoduleAdd
          .setURI(fs.adminSubnetUri(id))
          .setPath(subnetPath)
          .setCredentialsProvider(fs.adminCredentialsProvider)
          .call
        debug("Admin submodule add")

        adminGit.add.addFilepattern(fs.adminSubnetPath(id)).addFilepattern(".gitmodules").call
        adminGit.commit.setMessage(message).call
        debug("Admin submodule commit")
        adminGit.push.call
        debug("Admin push")
      }
    } match {
      case util.Success(_)  => Success
      // The error is logged here and also returned, so callers get the cause without a thrown
      // exception.
      case util.Failure(e)  => {
        fs.logger.error(e, f"Failed to create subnet $id")
        Failure(e)
      }
    }
  }
}
