package insight.iohelp

import insight.io.SubnetId
import insight.io.authors.Username

/** The on-disk name of a subnet: its id without the "$" prefix. */
object SubnetFileId {
  def apply(id: SubnetId): String = id.stripPrefix("$")
}

/** The file name of an author: the username without the "@" prefix. */
object AuthorFileId {
  def apply(username: Username): String = username.stripPrefix("@")
}
