// Stand-in for the FI-Admin bibliographic API and the iahx search servers (not the real services):
// serves the documents of a JSON file (an array of objects) as FIAdminIterator and DocJsonIterator
// ask for them. No search engine: the iahx paths serve every document whatever q says.
//   /api/bibliographic/?format=json&limit=L&offset=O&indexed_database=DB  FI-Admin
//   any other path ?output=xml&count=0 | ?output=json&from=F&count=C       iahx
package standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.json4s._
import org.json4s.native.JsonMethods._

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import scala.io.Source

/**
 * Loads the JSON array once at startup, then answers on localhost from memory: the bibliographic
 * path keeps documents whose indexed_database string or array holds the requested database (none
 * when it is absent) and pages them by offset and limit; other paths page all documents from a
 * 1-based from.
 */
object SearchServerStandIn extends App {
  if (args.length < 2) {
    System.err.println("usage: SearchServerStandIn <port> <documents.json>")
    System.exit(1)
  }
  val src = Source.fromFile(args(1), "utf-8")
  val docs: List[JValue] = parse(src.mkString).children
  src.close()

  private def params(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(key, value) => key -> URLDecoder.decode(value, UTF_8)
    }.toMap

  private def answer(exchange: HttpExchange, body: String): Unit = {
    val bytes = body.getBytes(UTF_8)
    exchange.sendResponseHeaders(200, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def indexedIn(doc: JValue, database: String): Boolean = doc \ "indexed_database" match {
    case JString(db) => db == database
    case JArray(dbs) => dbs.contains(JString(database))
    case _ => false
  }

  val server = HttpServer.create(new InetSocketAddress("localhost", args(0).toInt), 0)
  server.createContext("/api/bibliographic/", exchange => {
    val par = params(exchange)
    val selected = docs.filter(doc => par.get("indexed_database").exists(db => indexedIn(doc, db)))
    val (limit, offset) = (par.getOrElse("limit", "20").toInt, par.getOrElse("offset", "0").toInt)
    val objects = compact(render(JArray(selected.slice(offset, offset + limit))))
    answer(exchange, s"""{"meta": {"limit": $limit, "offset": $offset, "total_count": ${selected.size}}, "objects": $objects}""")
  })
  server.createContext("/", exchange => {
    val par = params(exchange)
    val count = par.getOrElse("count", "10").toInt
    if (par.get("output").contains("xml"))
      answer(exchange, s"""<?xml version="1.0" encoding="UTF-8"?><response><result name="response" numFound="${docs.size}" start="0"/></response>""")
    else {
      val start = par.getOrElse("from", "1").toInt - 1
      val response = JObject("numFound" -> JInt(docs.size), "start" -> JInt(start), "docs" -> JArray(docs.slice(start, start + count)))
      answer(exchange, compact(render(JObject("diaServerResponse" -> JArray(List(JObject("response" -> response)))))))
    }
  })
  server.start()
  println(s"Search stand-in listening on localhost:${args(0)}")
}
