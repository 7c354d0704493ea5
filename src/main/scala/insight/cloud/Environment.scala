/*
 * Sealed set of the two run modes a front end can be built for.
 */
package insight.cloud

sealed trait Environment
object Environment {
  case object Development extends Environment
  case object Production extends Environment
}
