package insight.iohelp

// An id as it may stand in a file name, a URL and an htpasswd line; a second application changes nothing
object SubnetFileId {
  def apply(id: String): String = id.replaceAll("[^A-Za-z0-9_-]", "_")
}
object AuthorFileId {
  def apply(username: String): String = SubnetFileId(username)
}
