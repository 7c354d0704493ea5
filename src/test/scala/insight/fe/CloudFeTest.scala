/*
 * JUnit tests of CloudFe against a temporary root, which is created anew for each test instance.
 * They check the files a reload writes, what a later reload deletes, failure when a production
 * restart fails, and currentAuths on a root that doesn't exist.
 */
package insight.fe

import java.nio.file.Files

import insight.cloud.Environment
import insight.iocache._
import org.junit.Assert._
import org.junit.Test

class CloudFeTest {
  val root = Files.createTempDirectory("fe")
  val fe = CloudFe(root.toString, Environment.Development)
  /**
   * "bo b" checks that usernames become file ids, and "t2==" that tokens are written without
   * escaping.
   */
  val authors = Authors(Map("ann" -> Author("t1"), "bo b" -> Author("t2==")))
  def reload(subnets: Subnet*) = fe.reload(Compilation(Manifests(subnets), authors))
  def read(name: String) = Files.readString(root.resolve(name))

  @Test def reloadWrites(): Unit = {
    reload(Subnet("team a", Seq("ann", "bo b", "nobody")))
    // Only listed users that have an Author appear, in listing order, so "nobody" is dropped.
    assertEquals("\nann:t1\nbo_b:t2==\n    ", read("team_a.auth"))
    val conf = read("team_a.conf")
    assertTrue(conf.contains("<LocationMatch \"^/team_a.git\">"))
    assertTrue(conf.contains("Source Access to team_a\""))
    assertTrue(conf.contains("AuthUserFile /etc/httpd/auths/team_a.auth"))
    assertEquals(Seq("team_a"), fe.currentAuths)
  }

  @Test def reloadRemoves(): Unit = {
    reload(Subnet("a", Seq("ann")), Subnet("b b", Seq("bo b")))
    reload(Subnet("b b", Seq("nobody")))
    // A subnet whose only user has no author gets no auth, and the first reload's files are all
    // removed.
    assertEquals(Seq(), fe.currentAuths)
    assertEquals(0, root.toFile.list.length)
  }

  // src/test/bin/systemctl, first on the tests' PATH, always fails
  @Test(expected = classOf[IllegalStateException]) def failedRestartFailsReload(): Unit =
    CloudFe(root.toString, Environment.Production).reload(Compilation(Manifests(Seq(Subnet("a", Seq("ann")))), authors))

  @Test def missingRootHasNoAuths(): Unit =
    assertEquals(Seq(), CloudFe(root.resolve("missing").toString, Environment.Development).currentAuths)
}
