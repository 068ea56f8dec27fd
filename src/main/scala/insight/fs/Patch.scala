package insight.fs

import org.eclipse.jgit.diff.DiffEntry

object Patch {
  object Empty extends Patch()

  val SubnetsPrefix = "subnets/"
  val VnetsPrefix = "vnets/"
  val VnetsSuffix = ".vnet"

  /** Transforms a Git DiffEntry into a Patch object,
    * relative to the FS root.
    */
  def apply(entry: DiffEntry): Patch =
    // Both paths contribute, so a rename marks the source and the destination. JGit reports
    // "/dev/null" for an added or deleted side, which matches neither prefix.
    apply(entry.getOldPath)    ++
    apply(entry.getNewPath)

  /**
   * For example, "subnets/foo/a/b" gives subnets {"$foo"}, and "vnets/x/y.vnet" gives vnets
   * {"x/y"}. Other files under vnets/, such as its README, give no vnet.
   */
  private def apply(path: String): Patch =
    if (path.startsWith(SubnetsPrefix))
      Patch(
        subnets = path
          .drop(SubnetsPrefix.length)
          .split('/')
          .headOption.map("$" + _)
          .toSet)

    else if (path.startsWith(VnetsPrefix) && path.endsWith(VnetsSuffix))
      Patch(
        vnets = Set(
          path
            .drop(VnetsPrefix.length)
            .dropRight(VnetsSuffix.length)
        ))

    else Empty
}

case class Patch(
  subnets: Set[String] = Set.empty,
  vnets: Set[String] = Set.empty,
  authors: Set[String] = Set.empty
) {
  def isEmpty: Boolean = subnets.isEmpty && vnets.isEmpty && authors.isEmpty
  def nonEmpty: Boolean = !isEmpty

  def ++(other: Patch) = copy(
    subnets ++ other.subnets,
    vnets   ++ other.vnets,
    authors ++ other.authors
  )
}
