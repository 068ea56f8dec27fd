/*
 * Provides tests with paths under the working directory, plus helpers for throwaway CloudFs stores
 * and Git clones. fs opens the shared store at data/test lazily and turns any failure into an
 * FsError that carries the cause's message and stack. withGen and withClone each create a
 * directory under data/tmp named with the current epoch milliseconds. Each passes that directory
 * to the caller's function, returns the result, and deletes the directory when delete is true.
 */
package insight.fs

import java.io.File
import java.nio.file.Paths
import com.twitter.io.{ Files => TFiles }
import com.twitter.util.Time
import org.eclipse.jgit.api.Git
import insight.cloud.Environment

object TestCloudFs {
  val SrcRoot = System.getProperty("user.dir")
  val TestFixturesRoot = Paths.get(SrcRoot, "data/fixtures/test").toString
  val TmpDataRoot = Paths.get(SrcRoot, "data/tmp").toString

  val DevDataRoot = Paths.get(SrcRoot, "data/dev").toString
  val AuthorDataRoot = Paths.get(SrcRoot, "app/data/dev").toString

  val TestDataRoot = Paths.get(SrcRoot, "data/test").toString

  // Sanity check: make sure fs-test is set up properly
  lazy val fs = try {
    new CloudFs(TestDataRoot)
  } catch {
    case x: Throwable =>
      throw FsError("""
            |Failed to initialize unit test fs.
            |  Try curl localhost:9090/fs/create-test-db"
            |
            |  Caused be %s:
            |    %s
          """.stripMargin.format(x.getMessage, x.getStackTrace.mkString("\n    ")))
  }

  val LocalProdDataRoot = Paths.get(SrcRoot, "data/prod").toString

  def withGen[T](delete: Boolean = true)(f: CloudFs => T): T = {
    // For instance, at 1700 milliseconds the root is data/tmp/fs-1700.
    val root = Paths.get(TmpDataRoot, "fs-%s".format(Time.now.inMillis.toString))

    val res = f(CloudFs.create(root.toString, Environment.Local))

    if (delete)
      TFiles.delete(new File(root.toString))

    res
  }

  def withClone[T](pub: Git, delete: Boolean = true)(f: (String, Git) => T): T = {
    val pubDir = pub.getRepository.getDirectory
    val cloneDir = new File(Paths.get(TmpDataRoot,
      "subnet-%s-%s".format(pubDir.getName, Time.now.inMillis.toString)).toString)

    val git =
      Git.cloneRepository()
        .setURI(pubDir.getAbsolutePath)
        .setDirectory(cloneDir)
        .call

    // The finally block closes the clone and removes its directory even when f throws.
    try f(cloneDir.getAbsolutePath, git)
    finally {
      git.close()
      if (delete)
        TFiles.delete(cloneDir)
    }
  }
}
