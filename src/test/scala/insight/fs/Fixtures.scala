package insight.fs

import java.io.File
import java.nio.file.{Files, Paths}

object Fixtures {
  /** A fresh CloudFs under data/tmp, joined to its own admin server as the service joins its fs. */
  def withFs[T](f: CloudFs => T): T = {
    new File(TestCloudFs.TmpDataRoot).mkdirs()
    TestCloudFs.withGen() { gen => f(gen.copy(adminInterface = AdminInterface.local(gen.root))) }
  }

  /** Commits text to file on branch in a clone of the subnet's public repo, pushes it and gives its id. */
  def pushCommit(fs: CloudFs, id: String, branch: String, file: String, text: String): String =
    TestCloudFs.withClone(fs.publicGit(id)) { (path, git) =>
      if (branch != "master") git.checkout.setName(branch).setCreateBranch(true).call
      Files.write(Paths.get(path, file), text.getBytes("UTF-8"))
      git.add.addFilepattern(file).call
      val rev = git.commit.setMessage(s"Edit $file").call.getName
      git.push.call
      rev
    }

  def read(first: String, more: String*): String = new String(Files.readAllBytes(Paths.get(first, more: _*)), "UTF-8")

  def write(text: String, first: String, more: String*): Unit = {
    val path = Paths.get(first, more: _*)
    Files.createDirectories(path.getParent)
    Files.write(path, text.getBytes("UTF-8"))
  }

  def headMessage(gitDir: String): String = {
    val git = org.eclipse.jgit.api.Git.open(new File(gitDir))
    try git.log.setMaxCount(1).call.iterator.next.getFullMessage finally git.close()
  }
}
