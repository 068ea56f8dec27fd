/*
 * Validates an author, renders it into YAML through an inline template, and writes it only if
 * parsing that text back reproduces the author's fields. apply rejects a badly formed username,
 * then an existing file unless update is set, then loads the rendered text with SafeConstructor
 * and marshals it through Authors. A clean round trip writes the file, then adds, commits and
 * pushes it in the database git repository.
 */
package insight.fs.cloud.action

import insight.fs.CloudFs
import insight.io.authors.{Author, Username}
import insight.iohelp.Authors
import insight.mustache.Template
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object WriteAuthor {
  
  sealed trait Result
  
  case class UsernameTaken(username: Username) extends Result
  case class InvalidUsername(username: Username) extends Result
  case class ParseError(e: Throwable, yaml: String) extends Result
  case class Failure(message: String) extends Result
  case object Success extends Result
  
  val UsernamePattern = "^@[a-zA-Z0-9_]{1,}$".r

  val Config = Template.inline("""
      |username: "{{username}}"
      |email: "{{email}}"
      |git_token: "{{gitToken}}"
      |web_token: "{{webToken}}"
      |web_token_salt: "{{webTokenSalt}}"
      |fullname: "{{fullname}}"
      |avatar: "{{avatar}}"
      |created_at_ms: {{createdAtMs}}
    """.stripMargin)
  
  def apply(author: Author, update: Boolean = false)(implicit fs: CloudFs): Result = {
    // findFirstIn yields an Option, so size 1 means the full-string match succeeded.
    if (UsernamePattern.findFirstIn(author.username).size != 1) { return InvalidUsername(author.username) }
    val file = fs.authorFile(author.username)
    if (file.isFile && !update) { return UsernameTaken(author.username) }
    val yaml = new Yaml(new SafeConstructor())
    val config = WriteAuthor.Config.render(author)
    // Try catches YAML and marshalling errors; ParseError keeps the rendered text so the failing
    // input can be inspected.
    com.twitter.util.Try(Authors.marshall(yaml.load(config))) match {
      case com.twitter.util.Throw(e) =>
        ParseError(e, config)

      case com.twitter.util.Return(marshalled) =>
        // A value that changes the quoted YAML when substituted parses back differently and fails
        // here before anything is written.
        if (marshalled.username != author.username) {
          Failure("Usernames not equal: %s != %s".format(marshalled.username, author.username))
        } else if (marshalled.email != author.email) {
          Failure("Emails not equal: %s != %s".format(marshalled.email, author.email))
        } else if (marshalled.gitToken != author.gitToken) {
          Failure("Git tokens not equal: %s != %s".format(marshalled.gitToken, author.gitToken))
        } else if (marshalled.webToken != author.webToken) {
          Failure("Web tokens not equal: %s != %s".format(marshalled.webToken, author.webToken))
        } else if (marshalled.webTokenSalt != author.webTokenSalt) {
          Failure("Web token salts not equal: %s != %s".format(marshalled.webTokenSalt, author.webTokenSalt))
        } else if (marshalled.fullname != author.fullname) {
          Failure("Fullnames not equal: %s != %s".format(marshalled.fullname, author.fullname))
        } else {
          // All good.
          WriteAuthor.Config.write(file, author)
          val path = fs.authorPath(author.username)
          val message = (if (update) "Updated author %s: %s" else "Created author %s: %s").format(author.username, path)
          // Add, commit and push run in that order outside the Try, so their exceptions propagate.
          fs.databaseGit.add.addFilepattern(path).call
          fs.databaseGit.commit.setMessage(message).call
          fs.databaseGit.push.call
          Success
        }
    }
  }
}
