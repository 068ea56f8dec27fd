package insight.fs.cloud.action

import insight.fs.CloudFs
import insight.io.SubnetId
import org.eclipse.jgit.merge.MergeStrategy

/** This object contains the action to submit all subnets from a branch. */
object SubmitAll {

  /** This format needs to be applied to turn a branch name into a reference. */
  val RefFormat = "origin/%s"

  sealed trait Result

  case object Success extends Result
  case class BranchNotFound(subnetIds : Set[SubnetId]) extends Result

  /**
   * Apply this action.
   *
   * @param branch to submit.
   * @param fs to use.
   * @return result of this action.
   */
  def apply(branch : String)(implicit fs : CloudFs) : Result = {

    val subnets = fs.subnets

    // For branch "dev" this gives "origin/dev", a remote-tracking ref.
    val ref = RefFormat.format(branch)

    val failures = subnets.flatMap {
      subnetId =>

        val liveGit = fs.liveGit(subnetId)

        try {
          // Fetch before findRef so the remote-tracking ref reflects the remote's current branch.
          liveGit.fetch().call()

          val foundRef = liveGit.getRepository.findRef(ref)

          if (foundRef != null) {
            val message = "Deployed new version of %s from commit: %s".format(subnetId, ref)

            liveGit.
              merge().include(foundRef).
              setSquash(true).
              setStrategy(MergeStrategy.THEIRS).
              setMessage(message).
              call()
            // A squash merge leaves the result uncommitted, so this commit records it.
            liveGit.commit().setMessage(message).call()
            liveGit.push().call()
            Seq()
          } else {
            Seq(subnetId)
          }
        } finally liveGit.close()
    }

    // The database is only committed when every subnet had the branch.
    if(failures.isEmpty) {
      // Stage the live repository paths in the database.
      subnets.foreach{
        subnetId =>
          fs.databaseGit.add().addFilepattern(fs.relativeLivePath(subnetId)).call()
      }
      fs.databaseGit.commit().setMessage("Submitted all subnets from %s".format(ref)).call()
      fs.databaseGit.push().call()
    }

    // Runs whether or not any subnet failed.
    fs.repairOwner(fs.serverPath)

    if (failures.isEmpty) {
      Success
    } else {
      BranchNotFound(failures)
    }
  }

}
