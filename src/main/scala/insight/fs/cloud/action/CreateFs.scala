/*
 * Lays out a new CloudFs tree under a root path: a server folder holding a public folder and two
 * bare git repositories, and a database working clone of one of those repositories. The clone is
 * seeded with a timestamped README and with authors, subnets and vnets folders, each holding an
 * example README rendered from a template. Those files are then committed and pushed back to the
 * bare repository. Nothing is created if the root already exists.
 */
package insight.fs.cloud.action

import insight.fs.FsError
import insight.mustache.Template

/**
 * Create a git backed CloudFs directory for storing authors, subnets
 * and vnets.
 */
object CreateFs {

  /**
   * Example README for database/authors, showing the fields an author entry carries.
   */
  val AuthorReadme = Template.inline("""
    |# Example:
    |username: "@janedoe"
    |password: falafel
    |fullname: Jane Doe
    """.stripMargin)

  /**
   * Example README for database/subnets, showing a create-subnet HTTP request.
   */
  val SubnetReadme = Template.inline("""
    |# Example:
    |curl localhost:9090/fs/create-subnet/foo
    """.stripMargin)

  /**
   * Example README for database/vnets, listing hosts and $-prefixed subnet entries.
   */
  val VnetReadme = Template.inline("""
    |# Example:
    |id: vnet.example
    |name: vnet.example
    |hosts:
    |  - local.vnet.example
    |  - vnet.example
    |subnets:
    |  - $foo
    |  - $bar
    """.stripMargin)

  /**
   * Order matters: the bare database repository must exist before it is cloned, and each folder
   * must exist before its README is written.
   */
  def apply(root: String) = {

    import java.io.File
    import java.io.PrintWriter
    import java.nio.file.Files
    import java.nio.file.Paths

    import com.twitter.util.Time
    import org.eclipse.jgit.api.Git

    // Throws FsError before touching disk, so an existing tree is never overwritten; a partial
    // tree left by an earlier failed run also blocks a retry.
    if (Files.exists(Paths.get(root)))
      throw new FsError("Cannot create cloudfs at %s: File already exists!".format(root))

    val root_path = Paths.get(root).toString

    val server_path = Paths.get(root_path, "server").toString
    val server_public_path = Paths.get(server_path, "public").toString
    val server_database_path = Paths.get(server_path, "database.git").toString
    val server_admin_path = Paths.get(server_path, "admin.git").toString

    val database_path = Paths.get(root_path, "database").toString
    val database_authors_path = Paths.get(database_path, "authors").toString
    val database_subnets_path = Paths.get(database_path, "subnets").toString
    val database_vnets_path = Paths.get(database_path, "vnets").toString

    val root_dir = new File(root_path)

    val server_dir = new File(server_path)
    val server_public_dir = new File(server_public_path)
    val server_database_dir = new File(server_database_path)
    val server_admin_dir = new File(server_admin_path)

    val database_dir = new File(database_path)
    val database_authors_dir = new File(database_authors_path)
    val database_subnets_dir = new File(database_subnets_path)
    val database_vnets_dir = new File(database_vnets_path)

    val database_readme_path = Paths.get(database_path, "README").toString()
    val authors_readme_path = Paths.get(database_authors_path, "README").toString()
    val subnets_readme_path = Paths.get(database_subnets_path, "README").toString()
    val vnets_readme_path = Paths.get(database_vnets_path, "README").toString()

    val authors_readme = new File(authors_readme_path)
    val subnets_readme = new File(subnets_readme_path)
    val vnets_readme = new File(vnets_readme_path)

    root_dir.mkdir()

    server_dir.mkdir()
    server_public_dir.mkdir()
    server_database_dir.mkdir()
    server_admin_dir.mkdir()

    Git.init().setBare(true).setDirectory(server_database_dir).call.close

    // Cloning from the local bare path makes it the clone's origin, so the later push with no
    // remote goes back to server/database.git.
    Git.cloneRepository().setURI(server_database_path).setDirectory(database_dir).call.close

    val message = "CloudFs initialized %s" format (Time.now)

    val database_readme = new PrintWriter(database_readme_path)
    database_readme.println(message)
    database_readme.close()

    database_authors_dir.mkdir()
    database_subnets_dir.mkdir()
    database_vnets_dir.mkdir()

    AuthorReadme.write(authors_readme)
    SubnetReadme.write(subnets_readme)
    VnetReadme.write(vnets_readme)

    val system = Git.open(database_dir)

    // Stages every file in the clone; since each folder holds a README, git tracks all three
    // folders.
    system.add.addFilepattern(".").call
    system.commit.setMessage(message).call
    system.push.call
    system.close

    // The admin repository is created bare and left empty, with no clone or commit.
    Git.init().setBare(true).setDirectory(server_admin_dir).call.close
  }
}
