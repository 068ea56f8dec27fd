/*
 * Tests MonoFs on a tree that is created under data/tmp for each test and deleted afterwards. The
 * tests cover reading subnet, author and attribution files, and how the blacklist depends on the
 * environment and on which blacklist files exist. They also cover the flags derived from the
 * database's current branch, and patches that list what changed since a revision.
 */
package insight.fs

import java.io.File
import java.nio.file.Paths

import com.twitter.util.{Await, Time}
import insight.cloud.Environment
import insight.fs.Fixtures._
import org.junit.Assert._
import org.junit.Test

class MonoFsTest {
  private def withMono[T](f: MonoFs => T): T = {
    new File(TestCloudFs.TmpDataRoot).mkdirs()
    // The millisecond timestamp gives each run its own root directory.
    val root = Paths.get(TestCloudFs.TmpDataRoot, "mono-" + Time.now.inMillis).toString
    MonoFs.create(root, Environment.Local)
    // The fs opens at the database directory inside the created root, and the finally deletes the
    // whole root even when the test fails.
    try f(MonoFs(Paths.get(root, "database").toString, Environment.Local))
    finally com.twitter.io.Files.delete(new File(root))
  }

  @Test def readsAndBlacklistOrder(): Unit = withMono { fs =>
    write("id: a\n", fs.subnetsPath, "a", "Project")
    write("id: b\n", fs.subnetsPath, "b", "Manifest")
    write("username: \"@ann\"\n", fs.authorsPath, "ann.author")
    write("- \"@ann\"\n", fs.attributionsPath)
    assertEquals(1, fs.authors.size)
    assertEquals(1, fs.attributions.size)
    // Subnet manifests are found whatever their file name, and staging $a gives the same manifests
    // as live here.
    assertEquals(Set("Project", "Manifest"), fs.manifests.live.subnets.map { case s: insight.source.FileYamlStream => s.file.getName }.toSet)
    assertEquals(fs.manifests.live, fs.manifests.staged(Set("$a")))
    assertEquals(Set("$a", "$b"), fs.activeSubnetIds)

    // A blacklisted id drops out of activeSubnetIds.
    write("$a\n", fs.blacklistPath)
    assertEquals(Set("$b"), fs.activeSubnetIds)
    // In Local the user blacklist wins over the dev blacklist, which wins over the main one.
    // Production reads only the main file, so $a comes back.
    write("$b\n", fs.devBlacklistPath)
    assertEquals(Set("$b"), fs.blacklist)
    write("$c\n", fs.userBlacklistPath)
    assertEquals(Set("$c"), fs.blacklist)
    assertEquals(Set("$a"), fs.copy(env = Environment.Production).blacklist)
  }

  @Test def branchFlags(): Unit = withMono { fs =>
    def flags = (fs.isDevelopment, fs.isDebug, fs.compileProps)
    // On master there is no development, no debug, and props are compiled. A branch named feature
    // counts as development and skips props, while a .debug suffix turns on debug and props again.
    assertEquals((false, false, true), flags)
    fs.databaseGit.checkout.setName("feature").setCreateBranch(true).call
    assertEquals((true, false, false), flags)
    fs.databaseGit.checkout.setName("feature.debug").setCreateBranch(true).call
    assertEquals((true, true, true), flags)
  }

  @Test def patchAndStagePatch(): Unit = withMono { fs =>
    val since = fs.liveDbRev
    write("id: foo\n", fs.subnetsPath, "foo", "Project")
    write("id: lan\n", fs.vnetsPath, "lan.vnet")
    write("edited\n", fs.vnetsPath, "README")
    // Only changed subnet and vnet ids land in the patch, the subnet id with its $ prefix, while
    // the README edit under vnets adds nothing.
    val expected = Patch(subnets = Set("$foo"), vnets = Set("lan"))
    assertEquals(expected, fs.patch(since))

    // stagePatch commits the edits and its commit becomes the live database rev. A patch since
    // that commit is empty, while one since the earlier rev stays unchanged.
    val commit = Await.result(fs.stagePatch())
    assertEquals(commit, fs.liveDbRev)
    assertEquals(expected, fs.patch(since))
    assertTrue(fs.patch(commit).isEmpty)
  }
}
