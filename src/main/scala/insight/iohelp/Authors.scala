package insight.iohelp

import java.security.{MessageDigest, SecureRandom}

import com.twitter.util.Time
import insight.io.authors.{Author, Username}

object Authors {
  private val random = new SecureRandom

  private def hex(bytes: Array[Byte]): String = bytes.map("%02x".format(_)).mkString

  private def token(): String = {
    val bytes = new Array[Byte](20)
    random.nextBytes(bytes)
    hex(bytes)
  }

  /** A new author; only the SHA-256 of the salted password is kept, as its web token. */
  def mk(username: Username, email: String, password: String, fullname: String): Author = {
    val salt = token()
    val webToken = hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes("UTF-8")))
    Author(username, email, token(), webToken, salt, fullname, "", Time.now.inMillis)
  }

  /** The author that snakeyaml loads from an .author file, keys as in WriteAuthor.Config. */
  def marshall(loaded: java.util.Map[String, AnyRef]): Author = Author(
    username = loaded.get("username").toString,
    email = loaded.get("email").toString,
    gitToken = loaded.get("git_token").toString,
    webToken = loaded.get("web_token").toString,
    webTokenSalt = loaded.get("web_token_salt").toString,
    fullname = loaded.get("fullname").toString,
    avatar = loaded.get("avatar").toString,
    createdAtMs = loaded.get("created_at_ms").asInstanceOf[Number].longValue)
}
