/*
 * Fetches one staging repository and checks out the given revision, returning RevNotFound when it
 * doesn't resolve to a stored object.
 */
package insight.fs.cloud.action

import insight.fs._

/** Updates one staging environments to the specified commit id */
object StageRev {

  sealed trait Result
  case class RevNotFound(rev : String) extends Result
  case object Success extends Result

  def apply(id: String, rev: String)(implicit fs: CloudFs): Result = {
    val stagingGit = fs.stagingGit(id)

    // The finally closes the repository handle even when fetch or checkout throws.
    try {
      stagingGit.fetch().call()
      FsAction.validObjectId(rev, stagingGit) match {
        case None =>
          RevNotFound(rev)

        case Some(objectId) =>
          stagingGit.checkout().setName(rev).call()
          Success
      }
    } finally stagingGit.close()
  }
}
