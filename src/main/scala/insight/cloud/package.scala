package insight

import com.twitter.logging.Logger
import com.twitter.util.Stopwatch

package object cloud {
  private val log = Logger.get("insight.cloud")

  /** Runs block, logs name with the milliseconds it took, and returns the block's value. */
  def time[T](name: String)(block: => T): T = {
    val elapsed = Stopwatch.start()
    val res = block
    log.info("%s: %d ms", name, elapsed().inMillis)
    res
  }
}
