/*
 * Helpers for git-backed actions: turning a revision string into an object id that exists in the
 * repository, and setting a file's permissions so it can run.
 */
package insight.fs.cloud.action

import java.nio.file._
import java.nio.file.attribute.PosixFilePermission

import org.eclipse.jgit.api._
import org.eclipse.jgit.lib.ObjectId

import scala.collection.JavaConverters._
import scala.util.Try

object FsAction {

  val ExecPermissions : java.util.Set[PosixFilePermission] = Set(
    PosixFilePermission.OWNER_READ,
    PosixFilePermission.OWNER_WRITE,
    PosixFilePermission.OWNER_EXECUTE,
    PosixFilePermission.GROUP_READ,
    PosixFilePermission.GROUP_WRITE,
    PosixFilePermission.GROUP_EXECUTE,
    PosixFilePermission.OTHERS_EXECUTE).asJava

  def validObjectId(id: String, git : Git) : Option[ObjectId] = {
    // Exceptions from resolve become None, as does a null result; a resolved id missing from the
    // object database is also dropped.
    Try(git.getRepository.resolve(id)).toOption.collect {
      case id : ObjectId if git.getRepository.getObjectDatabase.has(id) => id
    }
  }

  def setExecutable(path : Path) : Unit = {
    Files.setPosixFilePermissions(path, ExecPermissions)
  }
}
