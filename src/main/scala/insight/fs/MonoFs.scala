/*
 * Presents a git working copy at root as an Fs. Author, attribution, subnet and vnet data come
 * from YAML files in fixed subdirectories. Patches are the diff between a given revision and the
 * current files, and staging commits everything and returns the new commit id. Subnets are
 * filtered through a blacklist file that is chosen by environment. The companion's create sets up
 * a bare server repository and a cloned database working copy seeded with README files, then
 * commits and pushes them.
 */
package insight.fs

import java.io.File
import java.nio.file._

import com.twitter.util.{Future, FuturePool, Time}

import insight.cloud.Environment
import insight.cloud.time
import insight.iohelp._
import insight.io._
import insight.io.authors._
import insight.source._
import insight.fs.cloud.action.CreateFs

import org.eclipse.jgit.api.{Git => JGit}
import org.eclipse.jgit.treewalk.CanonicalTreeParser

import scala.collection.JavaConverters._

/**
 * openGit decides how the repository at databasePath is opened, so callers can pass their own
 * opener instead of JGit.open.
 */
case class MonoFs(
  val root: String,
  val env: Environment,
  val openGit: File => JGit = JGit.open _) extends Fs {
  import insight.fs.Fs._
  import MonoFs._

  val databasePath = Paths.get(root).toString
  /**
   * Lazy, so the repository is opened only when a git-backed method first runs; file-only reads
   * such as authors or blacklist never open it.
   */
  lazy val databaseGit = openGit(new File(databasePath))
  val authorsPath = Paths.get(databasePath, "authors").toString
  val attributionsPath = Paths.get(authorsPath, "attributed.authors").toString
  val subnetsPath = Paths.get(databasePath, "subnets").toString
  val subnetsDir = new File(subnetsPath)
  val vnetsPath = Paths.get(databasePath, "vnets").toString
  val vnetsDir = new File(vnetsPath)

  val blacklistPath = Paths.get(subnetsPath, "blacklist.txt").toString
  val devBlacklistPath = Paths.get(subnetsPath, "blacklist.dev.txt").toString
  val userBlacklistPath =
    // The JVM's user.name picks the per-user file; for user "ann" this is
    // subnets/blacklist.ann.txt.
    Paths.get(subnetsPath, "blacklist.%s.txt".format(UserName)).toString

  /**
   * Relative to the database root, whereas authorFile builds the absolute path under authorsPath.
   */
  def authorPath(username: Username): String =
    "authors/%s.author".format(AuthorFileId(username))
  def authorFile(username: Username): File = new File(Paths.get(authorsPath, "%s.author".format(AuthorFileId(username))).toString)
  def attributionsFile: File = new File(attributionsPath)

  def liveDbRev: String = {
    // Resolves HEAD to the hex id of the checked-out commit.
    databaseGit.getRepository().resolve("HEAD").getName()
  }

  /**
   * The id is ignored, so every subnet reports the live revision.
   */
  def stagedRev(id: SubnetId) = liveDbRev

  private def treeForRef(ref: String) = {
    val repo = databaseGit.getRepository()
    val reader = repo.newObjectReader()
    val tree = new CanonicalTreeParser()
    // "^{tree}" peels the ref to its tree object, so either a commit id or a branch name gives the
    // tree the parser needs.
    val treeRef = databaseGit.getRepository().resolve(ref + "^{tree}")
    // The parser reads the whole tree here, so the reader can be closed once it is done.
    try tree.reset(reader, treeRef) finally reader.close()
    tree
  }

  def isDevelopment = time("MonoFs.isDevelopment") {
    // getFullBranch returns the full ref name, so this compares against "refs/heads/master"; any
    // other branch counts as development.
    branch != Master
  }

  def isDebug = time("MonoFs.isDebug") {
    // For example, refs/heads/feature.debug counts as debug.
    branch.endsWith(".debug")
  }

  private def branch = {
    databaseGit.getRepository().getFullBranch()
  }

  override def compileProps = {
    // Props are compiled on master, and also on a development branch whose name ends in ".debug".
    !isDevelopment || isDebug
  }

  override def verifyXRefs = false

  def patch(since: String): Patch = {
    println("patch---------------------------")
    time("MonoFs.patch") {
      // No new tree is set, so JGit compares the since tree against the working tree and reports
      // only paths and change types.
      val entries = databaseGit.diff
        .setOldTree(treeForRef(since))
        .setShowNameAndStatusOnly(true)
        .call()
      // Starts from an empty Patch and appends one Patch per changed path.
      entries.asScala.foldLeft(Patch()) { (patch, entry) =>
        println(entry)
        patch ++ Patch(entry)
      }
    }
  }

  /**
   * Runs on an unbounded pool so the blocking git work stays off the caller's thread; the future
   * yields the new commit id.
   */
  def stagePatch(): Future[String] = FuturePool.interruptibleUnboundedPool {
    time("MonoFs.stagePatch") {
      // add "." stages new and modified files, and setAll(true) on the commit also picks up
      // deletions of tracked files.
      databaseGit.add
        .addFilepattern(".")
        .call()

      val commit = databaseGit.commit
        .setAll(true)
        .setMessage("Staging patch at " + Time.now)
        .call()
      println("staged patch: " + commit.getName())
      commit.getName()
    }
  }

  /**
   * Only ".author" files are read, so the README that create writes here is skipped.
   */
  def authors: Seq[FileYamlStream] = new File(authorsPath).listFiles.collect {
    case f if f.getName().endsWith(".author") =>
      new FileYamlStream(f)
  }

  def attributions =
    // With no attributed.authors file there are no attribution streams.
    if (attributionsFile.isFile)
      Seq(new FileYamlStream(attributionsFile))
    else
      Nil

  def activeSubnetIds: Set[String] =
    subnetsDir.listFiles.collect {
      // Ids are directory names with a "$" prefix, for example subnets/foo gives "$foo", so
      // blacklist lines must use the same form.
      case dir if dir.isDirectory => "$" + dir.getName
    }.toSet -- blacklist

  def blacklist = {
    // Production reads only the shared list; elsewhere the first file that exists wins, checked in
    // the order user, dev, shared. With none present, nothing is blacklisted.
    val from =
      if (env == Environment.Production)
        blacklistFromFile(blacklistPath)
      else
        blacklistFromFile(userBlacklistPath) orElse
        blacklistFromFile(devBlacklistPath) orElse
        blacklistFromFile(devBlacklistPath) orElse
        blacklistFromFile(blacklistPath)
    from getOrElse Set.empty
  }

  private def blacklistFromFile(path: String): Option[Set[String]] = {
    val file = new File(path)
    if (file.exists) {
      val s = scala.io.Source.fromFile(file)
      // Each line becomes one entry, so repeated lines collapse.
      val list = s.getLines().toSet
      s.close()
      Some(list)
    } else {
      None
    }
  }

  val manifests = new ManifestProvider {
    def live: ManifestStreams = {
      val subnets = subnetsDir.listFiles
        .collect {
          case subnetDir if subnetDir.isDirectory =>
            // The first name in ManifestFileNames that exists as a file in the subnet directory is
            // used, so the list order sets precedence.
            val file = ManifestFileNames.map(name => new File(Paths.get(subnetDir.getAbsolutePath, name).toString)).collectFirst {
              case file if file.isFile => file
            }
            new FileYamlStream(file.get)
        }
      val vnets = vnetsDir.listFiles
        .collect {
          case file if file.getName.endsWith(Fs.VnetExt) =>
            new FileYamlStream(file)
        }
      ManifestStreams(subnets, vnets)
    }

    // The ids are ignored and the live manifests are returned.
    def staged(ids: Set[SubnetId]): ManifestStreams = live
  }
}

object MonoFs {
  val Master = "refs/heads/master"
  val AuthorDataRoot = Paths.get(System.getProperty("user.dir")).toString
  val DevDataRoot = Paths.get(System.getProperty("user.dir"), "data/mono").toString
  val UserName = System.getProperty("user.name")

  /**
   * Throws FsError if root exists already, so an existing tree is never overwritten.
   */
  def create(root: String, env: Environment) = {
    import java.io.PrintWriter

    if (Files.exists(Paths.get(root)))
      throw new FsError("Cannot create monofs at %s: File already exists!".format(root))

    import CreateFs._

    val rootPath = Paths.get(root).toString
    val serverPath = Paths.get(rootPath, "server").toString
    val serverPublicPath = Paths.get(serverPath, "public").toString
    val serverDatabasePath = Paths.get(serverPath, "database.git").toString
    val databasePath = Paths.get(rootPath, "database").toString
    val databaseAuthorsPath = Paths.get(databasePath, "authors").toString
    val databaseSubnetsPath = Paths.get(databasePath, "subnets").toString
    val databaseVnetsPath = Paths.get(databasePath, "vnets").toString

    val rootDir = new File(rootPath)
    val serverDir = new File(serverPath)
    val serverPublicDir = new File(serverPublicPath)
    val serverDatabaseDir = new File(serverDatabasePath)
    val databaseDir = new File(databasePath)
    val databaseAuthorsDir = new File(databaseAuthorsPath)
    val databaseSubnetsDir = new File(databaseSubnetsPath)
    val databaseVnetsDir = new File(databaseVnetsPath)

    val databaseReadmePath = Paths.get(databasePath, "README").toString
    val authorsReadmePath = Paths.get(databaseAuthorsPath, "README").toString
    val subnetsReadmePath = Paths.get(databaseSubnetsPath, "README").toString
    val vnetsReadmePath = Paths.get(databaseVnetsPath, "README").toString

    val authorsReadme = new File(authorsReadmePath)
    val subnetsReadme = new File(subnetsReadmePath)
    val vnetsReadme = new File(vnetsReadmePath)

    {
      rootDir.mkdir()
      serverDir.mkdir()
      serverPublicDir.mkdir()
      serverDatabaseDir.mkdir()
        
      // The bare repository acts as the remote, and cloning it makes it the origin that the later
      // push targets.
      JGit.init
        .setBare(true)
        .setDirectory(serverDatabaseDir)
        .call()
        .close()
      JGit.cloneRepository
        .setURI(serverDatabasePath)
        .setDirectory(databaseDir)
        .call()
        .close()

      // The same message is written to the README and used for the initial commit.
      val message = "MonoFs initialized %s".format(Time.now)
      val readme = new PrintWriter(databaseReadmePath)
      readme.println(message)
      readme.close()

      databaseAuthorsDir.mkdir()
      databaseSubnetsDir.mkdir()
      databaseVnetsDir.mkdir()

      AuthorReadme.write(authorsReadme)
      SubnetReadme.write(subnetsReadme)
      VnetReadme.write(vnetsReadme)

      val system = JGit.open(databaseDir)
      system.add
        .addFilepattern(".")
        .call()
      system.commit
        .setMessage(message)
        .call()
      // Sends the initial commit to the bare server repository.
      system.push()
        .call()
      system.close()

      // This ensures that the filesystem is accessible by the server.
      if (env == Environment.Production) {
        Runtime.getRuntime.exec("chown -R apache:apache %s".format(serverPath))
      }
    }
  }
}
