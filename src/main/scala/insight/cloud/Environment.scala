/*
 * Names the two environments the code runs in: Local and Production.
 */
package insight.cloud

sealed trait Environment

object Environment {
  case object Local extends Environment
  case object Production extends Environment
}
