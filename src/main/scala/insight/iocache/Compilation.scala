/*
 * Plain data a reload consumes: the subnets with their allowed usernames, and each author's git
 * token keyed by username.
 */
package insight.iocache

import insight.io.SubnetId

case class Subnet(id: SubnetId, authorizations: Seq[String])
case class Manifests(subnets: Seq[Subnet])
case class Author(gitToken: String)
case class Authors(byUsername: Map[String, Author])
case class Compilation(manifests: Manifests, authors: Authors)
