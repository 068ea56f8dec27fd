package insight.io

import insight.iohelp.Authors

package object authors {
  type Username = String

  /** The author of what the system itself writes. It has no tokens, so nobody signs in as it. */
  val SystemAuthor = Author("@system", "", "", "", "", "System", "", 0L)

  /** The example author of CreateFs.AuthorReadme. */
  val ExampleAuthor = Authors.mk("@janedoe", "janedoe@mail.example", "falafel", "Jane Doe")
}
