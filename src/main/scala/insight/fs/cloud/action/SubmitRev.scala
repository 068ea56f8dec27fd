package insight.fs.cloud.action

import insight.fs.CloudFs
import org.eclipse.jgit.merge.MergeStrategy

/** This object holds the logic to merge a given revision into a subnet's live repository. */
object SubmitRev {
  sealed trait Result

  case object Success extends Result
  case class RevNotFound(rev : String) extends Result

  /**
   * Executes the Submit action on a given subnet.
   *
   * @param id of the subnet to submit.
   * @param rev to submit.
   * @param fs to use.
   * @return result of this action.
   */
  def apply(id: String, rev : String)(implicit fs : CloudFs): Result = {

    val liveGit = fs.liveGit(id)

    try {
      liveGit.fetch().call()

      // An unresolvable rev returns RevNotFound before anything is merged, pushed or staged.
      FsAction.validObjectId(rev, liveGit) match {
        case None =>
          RevNotFound(rev)
        case Some(objectId) =>
          val message = "Deployed new version of %s from commit: %s".format(id, rev)

          liveGit.
            merge().include(objectId).
            setSquash(true).
            setStrategy(MergeStrategy.THEIRS).
            setMessage(message).
            call()
          // Squash merges do not commit, so the merged changes are committed here.
          liveGit.commit().setMessage(message).call()
          liveGit.push().setRemote("origin").call()

          // Stage the live repository path in the database.
          fs.databaseGit.add().addFilepattern(fs.relativeLivePath(id)).call()
          fs.databaseGit.commit().setMessage(message).call()
          fs.databaseGit.push().call()

          // Ownership is only repaired after a successful submit.
          fs.repairOwner(fs.serverDatabasePath)
          fs.repairOwner(fs.publicPath(id))

          Success
      }
    } finally {
      // Closed on both outcomes, and when a step throws.
      liveGit.close()
    }
  }
}
