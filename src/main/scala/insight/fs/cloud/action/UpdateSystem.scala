/*
 * Updates the database repository by running a JGit pull through the implicit CloudFs.
 */
package insight.fs.cloud.action

import insight.fs.CloudFs

object UpdateSystem {
  def apply()(implicit fs : CloudFs): Unit = {
    fs.databaseGit.pull().call()
  }
}
