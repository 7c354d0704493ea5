/*
 * Regenerates per-subnet basic-auth credential files and matching httpd location configs under a
 * conf root, based on a compilation's subnets and authors. reload takes the existing ids from
 * currentAuths, builds the desired credentials, deletes files for subnets that no longer need
 * them, rewrites the rest, and restarts httpd only in production.
 */
package insight.fe

import java.io.File
import java.nio.file.Paths

import com.twitter.io.Files
import com.twitter.logging.{Logger, NullLogger}
import insight.cloud.Environment
import insight.io.SubnetId
import insight.iocache.Compilation
import insight.iohelp.{AuthorFileId, SubnetFileId}
import insight.mustache.Template

import scala.sys.process._

object CloudFe {
  // htpasswd-style credentials file, one "username:password" line per author
  val AuthsConf = Template.inline(
    """
      |{{#auths}}
      |{{username}}:{{password}}
      |{{/auths}}
    """.stripMargin)

  // httpd config that guards a subnet's git repository with basic auth
  val SourceConf = Template.inline(
    """
      |<LocationMatch "^/{{name}}.git">
      |  Require valid-user
      |  AuthType Basic
      |  AuthName "Claimspace Cloud / Source Access to {{name}}"
      |  AuthBasicProvider file
      |  AuthUserFile /etc/httpd/auths/{{name}}.auth
      |</LocationMatch>
    """.stripMargin)

  val ProductionConfRoot = "/etc/httpd/auths"
  val DevConfRoot = Paths.get(System.getProperty("user.dir"), "data/dev/auths").toString

  val AuthSuffix = ".auth"
  val SourceConfSuffix = ".conf"
}
case class CloudFe(confRoot: String, env: Environment, logger: Logger = NullLogger) {

  /**
   * Both files share the SubnetFileId base name and differ only by suffix, which lets currentAuths
   * recover ids from the auth file names alone.
   */
  def authFile(id: SubnetId) = new File(Paths.get(confRoot, SubnetFileId(id) + CloudFe.AuthSuffix).toString)
  def confFile(id: SubnetId) = new File(Paths.get(confRoot, SubnetFileId(id) + CloudFe.SourceConfSuffix).toString)

  // Ids of all subnets that currently have an auth file in the conf root
  def currentAuths: Seq[SubnetId] = {
    val conf = new File(confRoot)

    // Non-auth files are skipped, and the suffix is stripped, so "lab.auth" yields "lab".
    if (conf.isDirectory) conf.listFiles collect {
      case file if file.getName.endsWith(CloudFe.AuthSuffix) => file.getName.dropRight(CloudFe.AuthSuffix.length)
    }
    else {
      logger.ifWarning("CloudFe conf root does not exist!")
      Nil
    }
  }

  def reload(compilation: Compilation) = {
    val current = currentAuths
    // Usernames without a matching author are dropped by the Option flatMap, so a subnet can end
    // up with an empty credential list.
    val next = compilation.manifests.subnets.map(subnet => {
      SubnetFileId(subnet.id) -> subnet.authorizations.flatMap(username => {
        compilation.authors.byUsername.get(username).map((author) => {
          Map(
            "username" -> AuthorFileId(username),
            "password" -> author.gitToken
          )
        })
      })
    }).toMap

    val toWrite = next.filter {
      case (id, auths) => auths.nonEmpty
    }
    // Subnets with empty lists fall out of toWrite, so their existing files are deleted; for
    // example, current {a, b} and toWrite {b, c} delete a.
    val toDelete = current.toSet -- toWrite.keys.toSet

    toDelete.foreach(delete => {
      Files.delete(authFile(delete))
      Files.delete(confFile(delete))
    })

    toWrite.foreach { case (id, auths) => {
      CloudFe.AuthsConf.write(authFile(id), Seq(Map("auths" -> auths)))
      CloudFe.SourceConf.write(confFile(id), Seq(Map("name" -> SubnetFileId(id))))
    }}

    if (env == Environment.Production) {
      // A nonzero exit status throws, but only after all files have already been changed on disk.
      if ("systemctl restart httpd".! != 0) throw new IllegalStateException("httpd restart failed")
    }

    logger.ifInfo("Front end reloaded: %s auths installed, %s removed" format (toWrite.size, toDelete.size))
  }
}
