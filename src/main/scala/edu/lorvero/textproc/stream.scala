/*
 * Streams the elements with a given local name out of an XML input as scala.xml Nodes, without
 * building the whole document. The public xml methods wrap the input in a dummy root unless it
 * begins with a declaration, then pass it to xmlparse. There, one StAX event reader is shared by
 * two recursions: outside skips events up to a matching start tag, and inside rebuilds that
 * element as text up to its matching end tag for loadString to parse. The tail of the stream is
 * lazy, so the reader advances only as the caller consumes nodes.
 */
package edu.lorvero.textproc

import scala.collection.JavaConverters._

object stream {

  import javax.xml.stream.{
    XMLInputFactory,
    XMLStreamConstants => sc
  }
  import java.io.{
    BufferedInputStream,
    ByteArrayInputStream,
    FileInputStream,
    InputStream,
    SequenceInputStream
  }
  import java.nio.file.Path
  import java.util.Vector
  import scala.xml.XML.loadString
  import scala.xml.Node

  // escapes the XML special characters of a text segment
  private def escape(s: String): String = s.foldLeft("") {
    case (acc, c) => acc + (c match {
      case '<'   => "&lt;"
      case '>'   => "&gt;"
      case '&'   => "&amp;"
      case '"'   => "&quot;"
      case '\''  => "&apos;"
      case other => other
    })
  }

  // a qualified name as written, "xml:lang" and not "{http://...}lang"
  private def qname(n: javax.xml.namespace.QName): String =
    if (n.getPrefix.isEmpty) n.getLocalPart else n.getPrefix + ":" + n.getLocalPart

  // A document that opens with an XML or document type declaration has its own root, and the
  // declaration may not follow the dummy root, so such a document is parsed as it is.
  private def declared(in: BufferedInputStream): Boolean = {
    // Twelve bytes cover a three-byte UTF-8 byte order mark plus the nine of "<!DOCTYPE"; reset
    // puts them back so the parser still sees them.
    in.mark(12)
    val head = new String(Iterator.continually(in.read).takeWhile(_ >= 0).take(12).map(_.toByte).toArray, "UTF-8")
    in.reset
    // A decoded byte order mark is skipped before the prefix test, but leading whitespace is not,
    // so a document indented before its declaration is wrapped.
    Seq("<?xml", "<!DOCTYPE").exists(head.dropWhile(_ == '\uFEFF').startsWith(_))
  }

  private def xmlparse(input: InputStream)(tag: String): Stream[Node] = {
    val xif = XMLInputFactory.newInstance
    xif.setProperty(XMLInputFactory.IS_VALIDATING, false)
    xif.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true)
    // Coalescing delivers each run of text as one CHARACTERS event.
    xif.setProperty(XMLInputFactory.IS_COALESCING, true)
    // Entity references stay separate events, which inside drops, and external entities are not
    // resolved.
    xif.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false)
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)

    // lazily yields every element named tag, each parsed into a Node
    def outside(cur: javax.xml.stream.XMLEventReader): Stream[Node] = {
      if (!cur.hasNext) Stream.empty
      else {
        val ev = cur.nextEvent
        ev.getEventType match {
          case sc.START_ELEMENT => {
            val elem = ev.asStartElement
            val nme = elem.getName.getLocalPart
            // Only the local name is compared, so a prefixed tag with the same local part also
            // matches.
            if (nme == tag) {
              val attrl = elem.getAttributes.asScala.toList
              val attr = attrl
                .map { a =>
                  "%s=\"%s\"".format(qname(a.getName), escape(a.getValue))
                }
                .mkString(" ")

              def inside(cur: javax.xml.stream.XMLEventReader,
                         count: Int,
                         buf: String): Node = {
                if (!cur.hasNext)
                  // Input that ends inside a match fails here, reporting how many elements named
                  // tag are still open.
                  throw new RuntimeException(
                    "</%s> not found (depth %d)".format(tag, count))
                else {
                  val ev = cur.nextEvent
                  ev.getEventType match {
                    case sc.START_ELEMENT => {
                      val elem = ev.asStartElement
                      val nme = elem.getName.getLocalPart
                      val attrl = elem.getAttributes.asScala.toList
                      val attr = attrl
                        .map { a =>
                          "%s=\"%s\"".format(qname(a.getName), escape(a.getValue))
                        }
                        .mkString(" ")
                      // Nested start tags are rewritten with their local name only; count rises
                      // for each further element named tag, so a nested one cannot end the match
                      // early.
                      inside(cur,
                             if (nme == tag) count + 1 else count,
                             buf + "<%s %s>".format(nme, attr))
                    }
                    case sc.END_ELEMENT => {
                      val elem = ev.asEndElement
                      val nme = elem.getName.getLocalPart
                      if (nme != tag) inside(cur, count, buf + "</" + nme + ">")
                      else {
                        // For <s><s/></s>, count goes 1, 2, 1, and the outer end tag, seen at
                        // count 1, closes the buffer and parses it.
                        if (count == 1) loadString(buf + "</" + nme + ">")
                        else inside(cur, count - 1, buf + "</" + nme + ">")
                      }
                    }
                    case sc.CHARACTERS => {
                      val chars = ev.asCharacters
                      // getData returns unescaped text, so it is escaped again before it joins the
                      // buffer.
                      inside(cur, count, buf + escape(chars.getData))
                    }
                    case _ => inside(cur, count, buf)
                  }
                }
              }
              val node = inside(cur, 1, "<%s %s>".format(nme, attr))
              // The tail is deferred, so the next match is sought only when it is read.
              return node #:: outside(cur)
            } else () // end START_ELEMENT
          }
          case _ => ()
        }
        outside(cur)
      }
    }

    outside(xif.createXMLEventReader(input))
  }

  // the input is wrapped in a dummy root element so that a sequence of
  // top-level elements still forms one document
  def xml(input: InputStream)(tag: String): Stream[Node] = {
    // SequenceInputStream reads these three streams in order: the opening dummy tag, the input,
    // then the closing tag.
    val inputStreams = new Vector[InputStream](
      List.fill(3)(null).asJava
    )
    inputStreams.setElementAt(
      new ByteArrayInputStream("<streamreaderrootdummy>".getBytes),
      0)
    val in = new BufferedInputStream(input)
    inputStreams.setElementAt(in, 1)
    inputStreams.setElementAt(
      new ByteArrayInputStream("</streamreaderrootdummy>".getBytes),
      2)
    // declared must run before parsing, and its mark and reset leave the input's bytes in place
    // for either branch.
    xmlparse(if (declared(in)) in else new SequenceInputStream(inputStreams.elements))(tag)
  }

  def xml(path: Path)(tag: String): Stream[Node] =
    xml(new FileInputStream(path.toFile))(tag)

}
