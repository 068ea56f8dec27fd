/*
 * Drives FsHttp.routes in process by turning the route into a function and sending GET requests.
 * The tests check status codes, plain-text replies, and the files, commits and git hooks each
 * endpoint leaves behind. One actor system serves every test and is stopped after the class, while
 * each request builds the routes afresh with a callback that counts updates. Most tests run on a
 * fresh fs from withFs, but createTestDb works on the shared test data root.
 */
package insight.fs.http

import java.io.File
import java.nio.file.Paths

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.unmarshalling.Unmarshal
import insight.cloud.Environment
import insight.fs.{CloudFs, TestCloudFs}
import insight.fs.Fixtures._
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

object FsHttpTest {
  /**
   * The actor system is shared because JUnit makes a new instance for each test method, and
   * AfterClass terminates it.
   */
  implicit val system: ActorSystem = ActorSystem("fs-http-test")

  @AfterClass def terminate(): Unit = system.terminate()
}

class FsHttpTest {
  import FsHttpTest.system

  /**
   * Counts calls of the change callback, and each test instance starts at zero.
   */
  private var updates = 0

  private def get(fs: CloudFs, uri: String): (Int, String) = {
    val route = FsHttp.routes(fs, Environment.Local, () => updates += 1)
    // Route.toFunction runs the route without binding a port, and the body is trimmed before it is
    // compared.
    val response = Await.result(Route.toFunction(route).apply(HttpRequest(uri = uri)), 60.seconds)
    (response.status.intValue, Await.result(Unmarshal(response.entity).to[String], 10.seconds).trim)
  }

  /**
   * Runs the real git client so that server-side hooks run on push. The output is read to its end
   * before waiting, and the exit code is returned.
   */
  private def gitPush(dir: String, ref: String): Int = {
    val builder = new ProcessBuilder("git", "push", "origin", ref).directory(new File(dir)).redirectErrorStream(true)
    builder.environment.put("USER", "someone")
    val process = builder.start()
    scala.io.Source.fromInputStream(process.getInputStream).mkString
    process.waitFor()
  }

  @Test def createCloudAndMono(): Unit = withFs { fs =>
    // A missing param still answers 200 with a message, while a second create at the same dest
    // answers 500.
    assertEquals((200, "Missing param: dest"), get(fs, "/fs/create-cloud"))
    val dest = Paths.get(fs.root, "cloud").toString
    assertEquals((200, s"Cloud FS initialized at $dest"), get(fs, s"/fs/create-cloud?dest=$dest"))
    val cloud = CloudFs(dest)
    // The new cloud starts with the two vnets and two authors, and its latest database commit is
    // the example author's creation.
    assertEquals(Set("open.vnet", "app.vnet"), cloud.vnetsDir.list.filter(_.endsWith(".vnet")).toSet)
    assertEquals(Set("janedoe.author", "system.author"), cloud.authors.map(_.file.getName).toSet)
    assertEquals("Created author @janedoe: authors/janedoe.author", headMessage(cloud.serverDatabasePath))
    assertEquals(500, get(fs, s"/fs/create-cloud?dest=$dest")._1)

    val mono = Paths.get(fs.root, "mono").toString
    assertEquals((200, s"Mono FS initialized at $mono"), get(fs, s"/fs/create-mono?dest=$mono"))
    assertTrue(headMessage(Paths.get(mono, "server/database.git").toString).startsWith("MonoFs initialized"))
    assertEquals(500, get(fs, s"/fs/create-mono?dest=$mono")._1)
  }

  /**
   * Fills the test data root from fixtures: lorem's staging copy comes from its .stage fixture,
   * while specfoo's comes from .live.
   */
  @Test def createTestDb(): Unit = {
    assertEquals((200, "Created."), get(TestCloudFs.fs, "/fs/create-test-db"))
    val fs = CloudFs(TestCloudFs.TestDataRoot)
    assertEquals(5, fs.authors.size)
    assertEquals(Set("lorem", "specfoo", "specbar"), fs.subnets)
    val fixtures = Paths.get(TestCloudFs.TestFixturesRoot, "subnets").toString
    assertEquals(read(fixtures, "lorem.stage", "home.space"), read(fs.stagingFilePath("lorem"), "home.space"))
    assertEquals(read(fixtures, "specfoo.live", "home.space"), read(fs.stagingFilePath("specfoo"), "home.space"))
    assertEquals(read(fixtures, "lorem.live", "home.space"), read(fs.liveFilePath("lorem"), "home.space"))
    assertEquals(read(fixtures, "../vnets/spec.vnet"), read(fs.vnetFile("spec").getPath))
  }

  @Test def createSubnetAndInstallHooks(): Unit = withFs { fs =>
    // Creating a subnet calls the callback once, writes the Project manifest and home.space, and
    // registers the public repo in the admin repo's .gitmodules. A second create reports
    // AlreadyExists.
    assertEquals((200, "Result: Success"), get(fs, "/fs/create-subnet/foo"))
    assertEquals(1, updates)
    assertTrue(read(fs.liveFilePath("foo"), "Project").contains("id: \"foo\""))
    assertEquals("# foo\n", read(fs.stagingFilePath("foo"), "home.space"))
    assertTrue(fs.withAdmin((_, path) => read(path, ".gitmodules")).contains(fs.publicPath("foo")))
    assertEquals((200, "Result: AlreadyExists"), get(fs, "/fs/create-subnet/foo"))

    // install-hooks restores a deleted update hook as executable. Pushing to master is then
    // rejected with exit 1, while pushing a new feature branch succeeds.
    fs.publicUpdateHook("foo").delete()
    assertEquals((200, "Complete"), get(fs, "/fs/install-hooks"))
    assertTrue(fs.publicUpdateHook("foo").canExecute)
    TestCloudFs.withClone(fs.publicGit("foo")) { (path, git) =>
      write("# edit\n", path, "home.space")
      git.commit.setAll(true).setMessage("Edit").call
      assertEquals(1, gitPush(path, "master"))
      assertEquals(0, gitPush(path, "master:feature"))
    }
  }

  @Test def createAuthorAndResetPassword(): Unit = withFs { fs =>
    // Usernames need the @ prefix, and a bad name, a taken name or an unknown author each answer
    // 200 with a message. A reset rewrites the author file and commits it as an update.
    val (status, created) = get(fs, "/fs/create-author/@ann/secret")
    assertTrue(created, created.startsWith("Complete: Author(@ann,"))
    assertEquals("Created author @ann: authors/ann.author", headMessage(fs.serverDatabasePath))
    assertEquals((200, "Complete: InvalidUsername(ann)"), get(fs, "/fs/create-author/ann/secret"))
    assertEquals((200, "Complete: UsernameTaken(@ann)"), get(fs, "/fs/create-author/@ann/other"))

    val before = read(fs.authorFile("@ann").getPath)
    assertTrue(get(fs, "/fs/reset-password/@ann/newer")._2.startsWith("Complete: Author(@ann,"))
    assertNotEquals(before, read(fs.authorFile("@ann").getPath))
    assertEquals("Updated author @ann: authors/ann.author", headMessage(fs.serverDatabasePath))
    assertEquals((200, "No such author: @nobody"), get(fs, "/fs/reset-password/@nobody/x"))
  }

  @Test def stageAndSubmitAll(): Unit = withFs { fs =>
    fs.createSubnet("foo")
    fs.createSubnet("bar")
    val rev = pushCommit(fs, "foo", "dev", "home.space", "# dev\n")
    // stage-all and submit-all need the branch in every subnet, so while bar lacks dev both report
    // BranchNotFound for bar. Once it is pushed they succeed, and submit moves the live database
    // rev with its own commit message.
    assertEquals((200, "Result: BranchNotFound(Set(bar))\n\""), get(fs, "/fs/stage-all/dev"))
    assertEquals((200, "Result: BranchNotFound(Set(bar))\n\""), get(fs, "/fs/submit-all/dev"))

    pushCommit(fs, "bar", "dev", "home.space", "# dev\n")
    assertEquals((200, "Result: Success\n\""), get(fs, "/fs/stage-all/dev"))
    assertEquals(rev, fs.stagedRev("foo"))
    val db = fs.liveDbRev
    assertEquals((200, "Result: Success\n\""), get(fs, "/fs/submit-all/dev"))
    assertEquals("# dev\n", read(fs.liveFilePath("bar"), "home.space"))
    assertNotEquals(db, fs.liveDbRev)
    assertEquals("Submitted all subnets from origin/dev", headMessage(fs.serverDatabasePath))
  }

  @Test def updatePullsTheDatabase(): Unit = withFs { fs =>
    // A commit pushed to the server database reaches the local database after /fs/update.
    val server = fs.serverDatabaseGit
    TestCloudFs.withClone(server) { (path, git) =>
      write("note\n", path, "NOTE")
      git.add.addFilepattern("NOTE").call
      git.commit.setMessage("Note").call
      git.push.call
    }
    assertEquals(200, get(fs, "/fs/update")._1)
    assertEquals("note\n", read(fs.databasePath, "NOTE"))
  }
}
