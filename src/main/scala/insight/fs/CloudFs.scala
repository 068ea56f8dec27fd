/*
 * Manages a root directory holding server bare repositories, a database checkout of authors,
 * subnets and vnets, and public subnet repositories. It offers path builders, readers that open
 * JGit repositories and YAML streams, and mutators that hand off to action objects and log or
 * rethrow their results. The companion's create builds the tree, fixes ownership, then seeds two
 * vnets and two authors. Subnet filters match ".live" and ".stage" directory names, so manifests
 * can be read as all live subnets or with chosen subnets swapped for their staged copies.
 * withAdmin gives each caller its own throwaway clone of the server admin repository.
 */
package insight.fs

import java.io.File
import java.nio.file.{Files, Path, Paths}

import com.twitter.io.{Files => TwitterFiles}
import com.twitter.logging.{Logger, NullLogger}
import com.twitter.util.{Future, FuturePool, Time}
import insight.cloud.Environment
import insight.fs.cloud.action._
import insight.io._
import insight.io.authors.{Author, ExampleAuthor, SystemAuthor, Username}
import insight.io.manifest.VnetManifest
import insight.iohelp.{AuthorFileId, SubnetFileId}
import insight.source.{FileYamlStream, ManifestStreams}
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.{CredentialsProvider, UsernamePasswordCredentialsProvider}

import scala.io.Source

/**
 * Unchecked error carrying only a message; repairOwner throws it for a path that is missing or
 * outside the root.
 */
case class FsError(message: String) extends RuntimeException(message)

object CloudFs {
	/** Create an empty CloudFs, initializing it with the default vnets and authors */
	def create(root: String,
	           env: Environment,
	           adminInterface: AdminInterface = AdminInterface.local(TestCloudFs.TestDataRoot),
	           logger: Logger = NullLogger) = {

		// The tree must exist before the next steps, because repairOwner throws FsError when the
		// server path does not exist.
		CreateFs(root)

		// Todo: safety check.
		val fs = CloudFs(root, env, adminInterface, logger)
		// The results of these writes are not checked here; createVnet and createAuthor only log
		// failures, so create returns the instance either way.
		fs.repairOwner(Paths.get(root, "server"))
		fs.createVnet(VnetManifest.EmptyOpen)
		fs.createVnet(VnetManifest.EmptyApp)
		fs.createAuthor(SystemAuthor)
		fs.createAuthor(ExampleAuthor)
		fs
	}

	/**
	 * Receives a directory name under the subnets directory, such as one ending in ".live" or
	 * ".stage", and says whether to include it.
	 */
	type SubnetFilter = String => Boolean

	private val LiveExt = ".live"
	private val StageExt = ".stage"
	private val LiveExtLen = LiveExt.length
	private val StageExtLen = StageExt.length

	val Live: SubnetFilter = _.endsWith(LiveExt)

	/**
	 * Ids go through SubnetFileId, so they compare in the same form as the directory names. For a
	 * clean set holding "x": "x.live" gives false, "x.stage" gives true, "y.live" gives true,
	 * "y.stage" gives false, and a name with neither suffix gives false. The result is every live
	 * subnet, except that each listed subnet is replaced by its staged copy.
	 */
	def Staged(ids: Set[String]): SubnetFilter = {
		val clean = ids.map(SubnetFileId(_))
		// TODO: Beautify
		s =>
			if ( s.endsWith(LiveExt)  && !clean.contains(s.dropRight(LiveExtLen))) true  else
			if ( s.endsWith(LiveExt)  &&  clean.contains(s.dropRight(LiveExtLen))) false else
			if ( s.endsWith(StageExt) &&  clean.contains(s.dropRight(StageExtLen))) true  else
			if ( s.endsWith(StageExt) && !clean.contains(s.dropRight(StageExtLen))) false else
			false
	}

	// TODO: Move to matryoshka
	def test = TestCloudFs
}

/**
 * Where the admin server's subnet repos are found, and the credentials to access them.
 */
case class AdminInterface(adminServerSubnetUri: String => String,
                          cp: CredentialsProvider)

object AdminInterface {
	/**
	 * Points at the bare repositories under server/public, the same layout that publicPath uses,
	 * with the platform's default credentials.
	 */
	def local(root: String) = AdminInterface(
		id => Paths.get(root, f"server/public/${SubnetFileId(id)}.git").toString,
		CredentialsProvider.getDefault)

	/**
	 * The variable is read each time prod is called, and sys.env throws NoSuchElementException
	 * when it is unset.
	 */
	def prod = AdminInterface(
		id => f"https://admin-source.insight.example/public/${SubnetFileId(id)}.git",
		// The password is a setting of the production server, kept out of the code.
		new UsernamePasswordCredentialsProvider("admin", sys.env("INSIGHT_ADMIN_PASSWORD")))
}

/**
 * Filesystem (database, server) containing all subnets, vnets, authors, attributions, etc.
 */
case class CloudFs(root: String,
                   env: Environment = Environment.Local,
                   adminInterface: AdminInterface = AdminInterface.local(TestCloudFs.TestDataRoot),
                   logger: Logger = NullLogger,
                   openGit: File => Git = Git.open)
	extends Fs {
	// Todo: Too long, split up.

	implicit val _cloudfs = this

	// Server paths
	val serverPath           = Paths.get(root, "server")
	val serverDatabasePath   = Paths.get(root, "server/database.git").toString
	/**
	 * Opened on first use and kept for the instance's lifetime; the def accessors below open a new
	 * Git on every call instead.
	 */
	lazy val serverDatabaseGit   = openGit(new java.io.File(serverDatabasePath))
	val serverAdminPath      = Paths.get(root, "server/admin.git").toString
	lazy val serverAdminGit  = openGit(new java.io.File(serverAdminPath))

	// Database paths
	val databasePath    = Paths.get(root, "database").toString
	lazy val databaseGit    = openGit(new java.io.File(databasePath))
	// Author paths
	val authorsPath     = Paths.get(databasePath, "authors").toString
	/**
	 * Relative to the database repository, for use in git paths; authorFile gives the absolute
	 * file for the same author.
	 */
	def authorPath(username: Username) = f"authors/${AuthorFileId(username)}.author"
	def authorFile(username: Username) = new File(Paths.get(authorsPath, f"${AuthorFileId(username)}.author").toString)
	val attributionsPath = Paths.get(authorsPath, "attributed.authors").toString
	def attributionsFile = new File(attributionsPath)
	// Subnet paths
	val subnetsPath     = Paths.get(databasePath, "subnets").toString
	val subnetsDir      = new File(subnetsPath)
	val blacklistPath   = Paths.get(subnetsPath, "blacklist.txt").toString
	// Vnet paths
	val vnetsPath       = Paths.get(databasePath, "vnets").toString
	val vnetsDir        = new File(vnetsPath)
	/**
	 * Relative to the database repository, as with authorPath; vnetFile is its absolute
	 * counterpart.
	 */
	def vnetPath(vnetId: String) = f"vnets/$vnetId.vnet"
	def vnetFile(vnetId: String) = new File(Paths.get(vnetsPath, f"$vnetId.vnet").toString)

	// Public bare repo paths.
	def publicPath(id: String)       = Paths.get(root, f"server/public/${SubnetFileId(id)}.git").toString
	def publicHooks(id: String)         = new File(Paths.get(publicPath(id), "hooks").toString)
	def publicUpdateHook(id: String)    = new File(Paths.get(publicPath(id), "hooks/update").toString)

	/**
	 * Opens a new handle on each call, which the caller has to close.
	 */
	def publicGit(id: String)        = openGit(new java.io.File(publicPath(id)))

	// Staged subnet paths.
	def relativeStagingPath(id: String) = f"subnets/${SubnetFileId(id)}.stage"
	def stagingFilePath(id: String)  = Paths.get(databasePath, relativeStagingPath(id)).toString
	/**
	 * Git keeps a submodule's repository under .git/modules/<path>, so this opens the staged
	 * submodule's repository directly instead of its working directory.
	 */
	def stagingGitPath(id: String)   = Paths.get(databasePath, f".git/modules/subnets/${SubnetFileId(id)}.stage").toString
	def stagingGit(id: String)       = openGit(new java.io.File(stagingGitPath(id)))
	/**
	 * Uses the raw id, not SubnetFileId, in both the host name and the path. Production uses https
	 * with no port; every other environment uses http on port 9000 under a local subdomain.
	 */
	def stagingHttp(id: String, rev: String) = env match {
		case Environment.Production => f"https://staging-$id-$rev.insight.example/$id"
		case _ => f"http://staging-$id-$rev.local.insight.example:9000/$id"
	}

	// Live subnet paths.
	def relativeLivePath(id: String) = f"subnets/${SubnetFileId(id)}.live"
	def liveFilePath(id: String)  = Paths.get(databasePath, relativeLivePath(id)).toString
	def liveGitPath(id: String)   = Paths.get(databasePath, f".git/modules/subnets/${SubnetFileId(id)}.live").toString
	def liveGit(id: String)      = openGit(new java.io.File(liveGitPath(id)))

	// Admin paths
	def adminSubnetUri(id: String) = adminInterface.adminServerSubnetUri(SubnetFileId(id))
	def adminSubnetPath(id: String) = f"subnets/${SubnetFileId(id)}"
	val adminCredentialsProvider = adminInterface.cp
	/**
	 * Each call clones the local server admin repository into a directory under root named from
	 * the current millisecond. f gets the handle and that path, and its result is returned. The
	 * finally block closes and deletes the clone even when f throws.
	 */
	def withAdmin[T](f: (Git, String) => T): T = {
		// Clone the private repo for this transaction.
		val adminPath = Paths.get(root, f"admin-${Time.now.inMillis}").toString
		val adminDir = new java.io.File(adminPath)

		val adminGit = Git.cloneRepository()
			.setURI(serverAdminPath)
			.setDirectory(new java.io.File(adminPath))
			.call()

		try f(adminGit,adminPath)
		finally {
			// Close and delete the private repo.
			adminGit.close()
			TwitterFiles.delete(adminDir)
		}
	}

	def repairOwner(path: String): Unit = repairOwner(Paths.get(path))
	def repairOwner(file: File): Unit = repairOwner(file.toPath)
	/**
	 * The path must exist and its string form must start with root, or FsError is thrown. Outside
	 * production nothing else happens. In production chown is started as a process and is not
	 * waited for.
	 */
	def repairOwner(path: Path): Unit =
		if(Files.exists(path)                 // Path exists
			&& path.toString.startsWith(root)) { // Path is underneath CloudFs root
				if(env == Environment.Production) // We're running on the server
					Runtime.getRuntime.exec(Array("chown", "-R", "apache:apache", path.toString))
			}
		else throw FsError(f"Invalid path given to repairOwner: ${path.toString}")

	/**
	 * Each line of the file is one entry, duplicate lines collapse, and a missing file gives an
	 * empty set.
	 */
	def blacklist = {
		val file = new File(blacklistPath)
		if(file.exists) {
			val source = Source.fromFile(file)
			try source.getLines().toSet finally source.close()
		}
		else Set.empty[String]
	}

	/**
	 * Matches files and directories alike by name, unlike manifests, which only takes directories.
	 */
	def subnets = new File(subnetsPath).listFiles().collect {
		// "foo.live" becomes "foo". Staged copies are not listed.
		case file if file.getName.endsWith(CloudFs.LiveExt) => file.getName.dropRight(CloudFs.LiveExtLen)
	}.toSet

	/**
	 * "attributed.authors" ends in ".authors", not ".author", so it is left out here and returned
	 * by attributions instead.
	 */
	def authors: Seq[FileYamlStream] = new File(authorsPath).listFiles().collect {
		case file if file.getName.endsWith(".author") => new FileYamlStream(file)
	}

	def attributions =
		if(attributionsFile.isFile) Seq(new FileYamlStream(attributionsFile))
		else Nil

	def authorStream(username: Username) = {
		val file = authorFile(username)
		if(file.isFile) Some(new FileYamlStream(file))
		else None
	}

	/**
	 * A subnet directory's manifest is the first existing file among Fs.ManifestFileNames, tried
	 * in order. The .get throws NoSuchElementException when none of them exists. Vnets are every
	 * file with Fs.VnetExt.
	 */
	val manifests = new ManifestProvider {
		override def live = withSubnetFilter(CloudFs.Live)
		def withStaged(subnetId: SubnetId) = withSubnetFilter(CloudFs.Staged(Set(subnetId)))
		override def staged(subnetIds: Set[SubnetId]) = withSubnetFilter(CloudFs.Staged(subnetIds))

		private def withSubnetFilter(subnetFilter: CloudFs.SubnetFilter) = new ManifestStreams(
			subnets = subnetsDir.listFiles().collect {
				case file if file.isDirectory && subnetFilter(file.getName) =>
				// todo: error conditions
					new FileYamlStream(Fs.ManifestFileNames
						.map(name => new File(Paths.get(file.getAbsolutePath, name).toString))
						.collectFirst {
						case file if file.isFile => file
					}.get)
			},
			vnets = vnetsDir.listFiles().collect {
				case file if file.getName.endsWith(Fs.VnetExt) =>
					new FileYamlStream(file)
			})
	}

	def liveRev(id: SubnetId) = {
		val lg = liveGit(id)
		// Gives the full hex object id that HEAD resolves to, and the repository opened for this
		// call is closed after reading it.
		val res = lg.getRepository.resolve("HEAD").getName
		lg.close()
		res
	}

	def stagedRev(id: SubnetId) = {
		val sg = stagingGit(id)
		val res = sg.getRepository.resolve("HEAD").getName
		sg.close()
		res
	}

	/**
	 * Reads through the shared lazy databaseGit, so the handle is left open, unlike liveRev and
	 * stagedRev.
	 */
	def liveDbRev = databaseGit.getRepository.resolve("HEAD").getName

	// Mutate

	def installHooks() = InstallHooks()

	/**
	 * Any result other than Success is logged as an error and returned, not thrown; the vnet
	 * methods below follow the same pattern.
	 */
	def createAuthor(author: Author) = {
		val result = WriteAuthor(author)
		if(result == WriteAuthor.Success) logger.ifInfo(f"Created author ${author.username}")
		else logger.ifError(f"Failed to create author ${author.username}: $result")
		result
	}

	def updateAuthor(author: Author) = {
		val result = WriteAuthor(author, update = true)
		if(result == WriteAuthor.Success) logger.ifInfo(f"Updated author ${author.username}")
		else logger.ifError(f"Failed to update author ${author.username}: $result")
		result
	}

	def createVnet(vnet: VnetManifest) = {
		val result = WriteVnet(vnet, Some("Create"))
		if(result == WriteVnet.Success) logger.ifInfo(f"Created vnet ${vnet.id}")
		else logger.ifError(f"Failed to create vnet ${vnet.id}: $result")
		result
	}

	def updateVnet(vnet: VnetManifest, message: Option[String] = None) = {
		val result = WriteVnet(vnet, message, update = true)
		if(result == WriteVnet.Success) logger.ifInfo(f"Updated vnet ${vnet.id}; ${message.getOrElse("")}")
		else logger.ifError(f"Failed to update vnet ${vnet.id}; ${message.getOrElse("")}: $result")
		result
	}

	def createSubnet(id: String, name: Option[String] = None, auths: Seq[Author] = Nil, defaultVnet: String = VnetManifest.GlobalVnetId) =
		// A Failure is unwrapped and its exception thrown, and every other result is returned
		// unchanged.
		CreateSubnet(id, name, auths, defaultVnet) match {
			case e: CreateSubnet.Failure => throw e.e
			case res => res
		}

	def createSubnetAsync(id: String, name: Option[String] = None, auths: Seq[Author] = Nil, defaultVnet: String = VnetManifest.GlobalVnetId): Future[CreateSubnet.Result] =
		// Runs on an unbounded pool thread, so the exception that createSubnet throws for a
		// Failure becomes a failed Future.
		FuturePool.unboundedPool { createSubnet(id, name, auths, defaultVnet) }

	// Stage the given live rev into wip
	def stageRev(id: String, rev: String) = StageRev(id, rev)

	// Stage all live revs into staging branch `branch`
	def stageAll(branch: String) = StageAll(branch)

	// Submit the given rev
	def submitRev(id: String, rev: String) = SubmitRev(id, rev)

	// Submit branch `branch`
	def submitAll(branch: String) = SubmitAll(branch)

	// Run any necessary migrations
	def updateSystem() = UpdateSystem()

}
