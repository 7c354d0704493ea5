/*
 * Compiles mustache.java templates from strings and renders them into files. The factory's encode
 * writes values without escaping. write first converts each Scala scope, including nested maps and
 * sequences, to Java collections, then executes the template into the file and closes the writer
 * even when execution throws.
 */
package insight.mustache

import java.io.{File, FileWriter, StringReader, Writer}
import scala.jdk.CollectionConverters._

import com.github.mustachejava.{DefaultMustacheFactory, Mustache}

object Template {
  // Config files, not HTML: values are written as they are
  private val factory = new DefaultMustacheFactory {
    override def encode(value: String, writer: Writer): Unit = writer.write(value)
  }

  def inline(source: String) = Template(factory.compile(new StringReader(source), "inline"))

  // mustache.java reads Java collections only
  private def java(value: Any): AnyRef = value match {
    case map: Map[_, _] => map.map { case (k, v) => k -> java(v) }.asJava
    case seq: Seq[_] => seq.map(java).asJava
    // Anything else, a Scala Set or Option included, passes through unconverted.
    case other => other.asInstanceOf[AnyRef]
  }
}
case class Template(mustache: Mustache) {
  def write(file: File, scopes: Seq[Any]): Unit = {
    // If the directories can't be made, the FileWriter constructor below throws.
    file.getParentFile.mkdirs()
    val writer = new FileWriter(file)
    try mustache.execute(writer, scopes.map(Template.java).asJava) finally writer.close()
  }
}
