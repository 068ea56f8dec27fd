package insight.fs.cloud.action

import insight.fs._
import insight.io.SubnetId

/** Updates all the staging environments to the specified branch */
object StageAll {

  val RefFormat = "origin/%s"

  sealed trait Result
  case class BranchNotFound(subnetIds : Set[SubnetId]) extends Result
  case object Success extends Result

  def apply(branch : String)(implicit fs : CloudFs) : Result = {
    val failures = fs.subnets.flatMap { subnetId =>

      val stagingGit = fs.stagingGit(subnetId)

      // A remote-tracking ref, e.g. branch "dev" becomes "origin/dev".
      val ref = RefFormat.format(branch)

      try {
        // Fetch first so branches pushed since the last fetch are found.
        stagingGit.fetch().call()
        // A null ref marks this subnet as a failure.
        if(stagingGit.getRepository.findRef(ref) == null)
          Some(subnetId)
        else {
          // Switch to the given branch as detached head.
          stagingGit.checkout().setName(ref).call()
          None
        }
      } finally stagingGit.close()

    }

    if(failures.isEmpty)
      Success
    else
      BranchNotFound(failures)
  }
}
