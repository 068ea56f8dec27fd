/*
 * Holds an author's identity, credentials and creation time in milliseconds.
 */
package insight.io.authors

case class Author(
  username: Username,
  email: String,
  gitToken: String,
  webToken: String,
  webTokenSalt: String,
  fullname: String,
  avatar: String,
  createdAtMs: Long)
