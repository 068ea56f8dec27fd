/*
 * Tests CloudFs on a fresh fs from Fixtures.withFs. The tests cover reading authors, subnets,
 * blacklists, manifests and git revisions, and the staged filter on directory names. They also
 * cover writing vnet manifests with their database commit messages, and staging and submitting
 * subnet revisions. Each test builds its own fs, so subnets and pushed commits are set up inside
 * the test.
 */
package insight.fs

import com.twitter.util.{Await, Duration}
import insight.fs.Fixtures._
import insight.fs.cloud.action.{CreateSubnet, StageRev, SubmitRev, WriteVnet}
import insight.io.manifest.VnetManifest
import insight.iohelp.Manifests
import org.junit.Assert._
import org.junit.Test
import org.yaml.snakeyaml.Yaml

class CloudFsTest {
  @Test def readsAuthorsSubnetsManifestsAndRevs(): Unit = withFs { fs =>
    fs.createSubnet("foo")
    fs.createSubnet("bar")
    // A new fs already holds the example author and the system author, and nothing is attributed
    // or blacklisted.
    assertEquals(Set("janedoe.author", "system.author"), fs.authors.map(_.file.getName).toSet)
    assertEquals(Nil, fs.attributions)
    assertEquals(Set.empty, fs.blacklist)
    // Writing the blacklist file is enough for the next read to show the id, which keeps its $
    // prefix while subnets lists bare names.
    write("$bar\n", fs.blacklistPath)
    assertEquals(Set("$bar"), fs.blacklist)
    assertEquals(Set("foo", "bar"), fs.subnets)

    def dirs(streams: Seq[insight.source.YamlStream]) = streams.map(s => new java.io.File(s.root).getName).toSet
    assertEquals(Set("foo.live", "bar.live"), dirs(fs.manifests.live.subnets))
    // Staging $foo swaps foo's directory to .stage while bar stays on .live.
    assertEquals(Set("foo.stage", "bar.live"), dirs(fs.manifests.staged(Set("$foo")).subnets))
    assertEquals(Set("open.vnet", "app.vnet"),
      fs.manifests.live.vnets.collect { case s: insight.source.FileYamlStream => s.file.getName }.toSet)

    // A new subnet's live rev is the HEAD of its live repo, and its staged rev starts equal to it.
    assertEquals(fs.liveGit("foo").getRepository.resolve("HEAD").getName, fs.liveRev("foo"))
    assertEquals(fs.liveRev("foo"), fs.stagedRev("$foo"))
    assertEquals(fs.databaseGit.getRepository.resolve("HEAD").getName, fs.liveDbRev)
    assertTrue(fs.authorStream("@janedoe").isDefined)
    assertEquals(None, fs.authorStream("@nobody"))
  }

  @Test def stagedFilterSwapsOnlyTheGivenIds(): Unit = {
    // Staged works as a predicate on directory names: ids in its set accept .stage instead of
    // .live, other ids keep .live, and names with neither suffix fail.
    val staged = CloudFs.Staged(Set("$foo"))
    assertEquals(Seq(true, false, true, false, false),
      Seq("foo.stage", "foo.live", "bar.live", "bar.stage", "README").map(staged))
  }

  @Test def createAndUpdateVnet(): Unit = withFs { fs =>
    val vnet = VnetManifest("demo", "Demo", Seq("demo.example", "www.demo.example"), Seq("$foo", "$bar"))
    assertEquals(WriteVnet.Success, fs.createVnet(vnet))
    val loaded = new Yaml().load[java.util.Map[String, AnyRef]](read(fs.vnetFile("demo").getPath))
    assertEquals(vnet, Manifests.vnet.marshall(loaded))
    // Each vnet write commits to the server database, with the given reason as the message, or
    // Create for a new vnet.
    assertEquals("Updated vnet demo: Create", headMessage(fs.serverDatabasePath))

    assertEquals(WriteVnet.Success, fs.updateVnet(vnet.copy(hosts = Nil), Some("drop hosts")))
    assertTrue(!read(fs.vnetFile("demo").getPath).contains("demo.example"))
    assertEquals("Updated vnet demo: drop hosts", headMessage(fs.serverDatabasePath))

    // Creating an id that already exists returns VnetIdTaken rather than overwriting the file.
    assertEquals(WriteVnet.VnetIdTaken("demo"), fs.createVnet(vnet))
  }

  @Test def stageAndSubmitRevs(): Unit = withFs { fs =>
    assertEquals(CreateSubnet.Success, Await.result(fs.createSubnetAsync("foo"), Duration.fromSeconds(60)))
    val rev = pushCommit(fs, "foo", "dev", "home.space", "# changed\n")

    // Staging moves the staged rev, and submitting copies that rev into the live files and makes
    // the live database rev match the server database's master.
    assertEquals(StageRev.Success, fs.stageRev("foo", rev))
    assertEquals(rev, fs.stagedRev("foo"))
    assertEquals(SubmitRev.Success, fs.submitRev("foo", rev))
    assertEquals("# changed\n", read(fs.liveFilePath("foo"), "home.space"))
    assertEquals(fs.liveDbRev, fs.serverDatabaseGit.getRepository.resolve("master").getName)

    val db = fs.liveDbRev
    // An unknown rev fails both steps and leaves the staged rev and the live database rev as they
    // were.
    assertEquals(StageRev.RevNotFound("deadbeef"), fs.stageRev("foo", "deadbeef"))
    assertEquals(SubmitRev.RevNotFound("deadbeef"), fs.submitRev("foo", "deadbeef"))
    assertEquals(rev, fs.stagedRev("foo"))
    assertEquals(db, fs.liveDbRev)
  }
}
