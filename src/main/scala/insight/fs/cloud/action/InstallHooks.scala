package insight.fs.cloud.action

import insight.fs.CloudFs
import insight.io.SubnetId
import insight.mustache.Template

/** Installs scripts that run when a given event occurs in the git repo
  * ( pre-commit, pre-push, et.)
  *
  * Currently only installs an update hook, which rejects pushes to master by non-root users.
  */
object InstallHooks {

  /**
   * The update hook receives the ref name as its first argument; it exits 1, refusing the ref
   * update, only for non-root users pushing refs/heads/master.
   */
  val UpdateHook = Template.inline(
    """
      |#!/bin/sh
      |
      |if [ "$USER" != "root" ];
      |then
      |  if [ "$1" = refs/heads/master ];
      |  then
      |    echo
      |    echo "*************************************"
      |    echo
      |    echo Preview rejected!
      |    echo
      |    echo Development in master is forbidden.
      |    echo Please choose a development branch.
      |    echo
      |    echo "*************************************"
      |    echo
      |
      |    exit 1
      |  fi
      |fi
    """.stripMargin)

  def apply()(implicit fs : CloudFs) : Unit = {
    fs.subnets.foreach(apply)
  }

  def apply(subnetId: SubnetId)(implicit fs : CloudFs): Unit = {

    // Delete other hooks
    fs.publicHooks(subnetId).listFiles.foreach(_.delete())

    // Apply scripts
    val update = fs.publicUpdateHook(subnetId)

    // The file must exist before its permissions can be set, so write comes first.
    UpdateHook.write(update)
    FsAction.setExecutable(update.toPath)

    // Change ownership
    fs.repairOwner(update)
  }

}
