/*
 * Command-line entry that turns its arguments into a Compilation and runs one CloudFe reload with
 * it. Arguments containing a colon become authors and the rest become subnets.
 */
package insight.fe

import com.twitter.logging.Logger
import insight.cloud.Environment
import insight.iocache._

// Reloads the front end once: [production] SUBNET=USERNAME,USERNAME... USERNAME:GITTOKEN...
object CloudFeExample {
  def main(args: Array[String]): Unit = {
    val production = args.headOption.contains("production")
    // For example, "a=ann,bo ann:t1" gives subnet a with users ann and bo, and author ann with
    // token t1. span keeps the separator, hence drop(1).
    val (authors, subnets) = args.drop(if (production) 1 else 0).partition(_.contains(":"))
    val compilation = Compilation(
      Manifests(subnets.toSeq.map(_.span(_ != '=')).map { case (id, users) => Subnet(id, users.drop(1).split(",").toSeq) }),
      Authors(authors.map(_.span(_ != ':')).map { case (name, token) => name -> Author(token.drop(1)) }.toMap))
    val (env, root) =
      if (production) (Environment.Production, CloudFe.ProductionConfRoot)
      else (Environment.Development, CloudFe.DevConfRoot)
    CloudFe(root, env, Logger.get()).reload(compilation)
  }
}
