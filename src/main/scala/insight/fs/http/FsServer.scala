/*
 * Starts a local HTTP server for the fs admin routes over a CloudFs rooted at the first argument
 * or the dev data root, logging to the console at INFO. Binding must finish within 30 seconds or
 * main throws, and after binding the main thread blocks until the actor system terminates.
 */
package insight.fs.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import com.twitter.logging.{ConsoleHandler, Level, LoggerFactory}
import insight.cloud.Environment
import insight.fs.{AdminInterface, CloudFs, TestCloudFs}

import scala.concurrent.Await
import scala.concurrent.duration._

/** Serves FsHttp.routes on localhost:9090 over the CloudFs at the first argument, data/dev by default. */
object FsServer {
  def main(args: Array[String]): Unit = {
    val root = args.headOption.getOrElse(TestCloudFs.DevDataRoot)
    val env = Environment.Local
    val logger = LoggerFactory(node = "", level = Some(Level.INFO), handlers = List(ConsoleHandler()))()
    val cloudfs = CloudFs(root, env, AdminInterface.local(root), logger)

    implicit val system: ActorSystem = ActorSystem("insight-fs")
    // The callback is run when the routes change the fs, and here it only logs the root.
    val routes = FsHttp.routes(cloudfs, env, () => logger.info("The fs at %s changed", root))
    Await.result(Http().newServerAt("localhost", 9090).bind(routes), 30.seconds)
    logger.info("Serving localhost:9090/fs over %s", root)
    // Waits with no time limit, so the JVM keeps serving until something terminates the actor
    // system.
    Await.result(system.whenTerminated, Duration.Inf)
  }
}
