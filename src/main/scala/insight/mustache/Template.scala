package insight.mustache

import java.io.{File, StringReader, StringWriter, Writer}
import java.nio.file.Files

import com.github.mustachejava.{DefaultMustacheFactory, Iteration, Mustache}
import com.github.mustachejava.reflect.ReflectionObjectHandler

import scala.collection.JavaConverters._

/** A mustache template rendered from Scala values: case-class fields, Maps, Seqs and Booleans. */
class Template private (mustache: Mustache) {
  def render(ctx: Any): String = {
    val writer = new StringWriter
    mustache.execute(writer, Template.ScalaObjectHandler.coerce(ctx.asInstanceOf[AnyRef])).flush()
    writer.toString
  }

  def write(file: File): Unit = write(file, Map.empty)

  def write(file: File, ctx: Any): Unit = Files.write(file.toPath, render(ctx).getBytes("UTF-8"))
}

object Template {
  private object ScalaObjectHandler extends ReflectionObjectHandler {
    override def coerce(value: AnyRef): AnyRef = value match {
      case map: scala.collection.Map[_, _] => map.asJava
      case _ => super.coerce(value)
    }

    // Seqs stay Scala values, so that a dot reaches their members ({{#hosts.nonEmpty}}).
    override def iterate(it: Iteration, writer: Writer, value: AnyRef, scopes: java.util.List[AnyRef]): Writer =
      value match {
        case seq: Iterable[_] => seq.foldLeft(writer)((w, e) => it.next(w, coerce(e.asInstanceOf[AnyRef]), scopes))
        case _ => super.iterate(it, writer, value, scopes)
      }

    override def falsey(it: Iteration, writer: Writer, value: AnyRef, scopes: java.util.List[AnyRef]): Writer =
      value match {
        case seq: Iterable[_] => if (seq.isEmpty) it.next(writer, value, scopes) else writer
        case _ => super.falsey(it, writer, value, scopes)
      }
  }

  private val factory = new DefaultMustacheFactory {
    // Templates write YAML, shell and source files, not HTML: values go in as they are.
    override def encode(value: String, writer: Writer): Unit = writer.write(value)
  }
  factory.setObjectHandler(ScalaObjectHandler)

  /** A template under src/main/resources. */
  def apply(path: String): Template = new Template(factory.compile(path))

  def inline(text: String): Template = new Template(factory.compile(new StringReader(text), "inline"))
}
