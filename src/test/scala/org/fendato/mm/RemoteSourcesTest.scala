/*
 * Runs the FI-Admin and iahx programs in child JVMs against SearchServerStandIn, and against small
 * HTTP servers that report totals larger than what they serve or fail one page. The ids printed or
 * stored are compared as sorted lists with the ids expected.
 */
package org.fendato.mm

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.fendato.mm.Support._

import com.sun.net.httpserver.HttpServer
import java.net.{InetSocketAddress, ServerSocket}

/** The FI-Admin and iahx jobs against the search stand-in, with more documents than one page */
object RemoteSourcesTest {
  /**
   * Lazy, so the server starts once, on first use, in this JVM; its HTTP server keeps serving
   * after main returns. The port comes from binding 0 and closing the socket.
   */
  lazy val port: Int = {
    val socket = new ServerSocket(0)
    val free = socket.getLocalPort
    socket.close()
    // Documents 1 to 250 list LILACS in an array, and 251 to 260 give MEDLINE as a plain string,
    // so both shapes are read.
    val json = (1 to 260).map(i => s"""{"id": "d$i", "indexed_database": ${if (i <= 250) "[\"LILACS\"]" else "\"MEDLINE\""}}""")
    standin.SearchServerStandIn.main(Array(free.toString, tempFile(".json", json.mkString("[", ",", "]"))))
    free
  }
  lazy val props = Seq(s"-Dfiadmin.url=http://localhost:$port/api/bibliographic/",
                       s"-Dportal.url=http://localhost:$port/portal/", s"-Dcovid19.url=http://localhost:$port/covid19/")

  /** Both APIs on a free port, counting total documents while only the first served can be fetched, and offset failing answers 400 */
  def faultyServer(total: Int, served: Int, failing: Option[Int] = None): String = {
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", exchange => {
      val par = exchange.getRequestURI.getQuery.split("&").map(_.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
      // A limit parameter marks an FI-Admin request with a 0-based offset; otherwise it is an iahx
      // request whose from is 1-based, so it is shifted by one.
      val fiAdmin = par.contains("limit")
      val (offset, count) = if (fiAdmin) (par.getOrElse("offset", "0").toInt, par("limit").toInt) else (par("from").toInt - 1, par("count").toInt)
      // Ids stop at served, so with total 250 and served 200 the page at offset 200 is an empty
      // array while the total still says 250.
      val docs = (offset until (offset + count).min(served)).map(i => s"""{"id":"d${i + 1}"}""").mkString("[", ",", "]")
      val body = if (fiAdmin) s"""{"meta": {"total_count": $total}, "objects": $docs}"""
                 else if (par("output") == "xml") s"""<response numFound="$total"/>"""
                 else s"""{"diaServerResponse":[{"response":{"docs":$docs}}]}"""
      // Only the page whose offset equals failing answers 400, and its body is still sent.
      exchange.sendResponseHeaders(if (failing.contains(offset)) 400 else 200, body.length)
      exchange.getResponseBody.write(body.getBytes)
      exchange.close()
    })
    server.start()
    s"http://localhost:${server.getAddress.getPort}/"
  }

  /** The ids that FIAdminIteratorApp and DocJsonIteratorApp print from the server */
  def iterated(url: String): Seq[Seq[String]] =
    // The FI-Admin app reads the LILACS database and the DocJson app the query "*"; each must exit
    // with 0.
    Seq(runWith(Seq(s"-Dfiadmin.url=$url"), "org.fendato.mm.tools.FIAdminIteratorApp", "LILACS"),
        run("org.fendato.mm.tools.DocJsonIteratorApp", url, "*")).map { case (code, out) =>
      assertEquals(0, code, out)
      printedIds(out)
    }

  def ids(count: Int): Seq[String] = (1 to count).map(i => s"d$i").sorted

  /**
   * Matches the compact {"id":"dN" form the apps print, then sorts so that order does not matter.
   */
  def printedIds(out: String): Seq[String] = """\{"id":"(d\d+)"""".r.findAllMatchIn(out).map(_.group(1)).toSeq.sorted
}

class RemoteSourcesTest {
  import RemoteSourcesTest._

  @Test
  def iteratorsReadTheOnlyDocument(): Unit = assertEquals(Seq(Seq("d1"), Seq("d1")), iterated(faultyServer(1, 1)))

  @Test
  def iteratorsEndWhenTheLastPagesAreMissing(): Unit = assertEquals(Seq(ids(200), ids(200)), iterated(faultyServer(250, 200)))

  @Test
  def iteratorsGoOnAfterAFailingPageWithTheDocumentsItsSuccessorHolds(): Unit = {
    // FI-Admin output must lack only d101, while DocJson output lacks the hundred ids d101 to
    // d200.
    val (fiAdmin, docJson) = (ids(250).filter(_ != "d101"), ids(250).filterNot((101 to 200).map(i => s"d$i").contains))
    assertEquals(Seq(fiAdmin, docJson), iterated(faultyServer(250, 250, failing = Some(100))))
  }

  @Test
  def fiAdmin2MongoDBWritesOnlyTheDatabaseAsked(): Unit = {
    // Only the 250 LILACS documents must be stored; the 10 MEDLINE ones are left out.
    val (code, out) = runWith(props, "org.fendato.mm.FIAdmin2MongoDB", "-fiadminDatabase=LILACS" +: mongoArgs("fiadmin"): _*)
    assertEquals(0, code, out)
    assertEquals(ids(250), docs("fiadmin").map(_.getString("id")).sorted)
  }

  @Test
  def fiAdminIteratorAppPrintsEachDocumentOnce(): Unit = {
    val (code, out) = runWith(props, "org.fendato.mm.tools.FIAdminIteratorApp", "LILACS")
    assertEquals(0, code, out)
    assertEquals(ids(250), printedIds(out))
  }

  @Test
  def iahxCovid2MongoDBWritesEveryDocument(): Unit = {
    val (code, out) = runWith(props, "org.fendato.mm.IahxCovid2MongoDB", Seq("-luceneServer=COVID19", "-luceneQuery=*") ++ mongoArgs("covid"): _*)
    assertEquals(0, code, out)
    // All 260 are expected, because the iahx paths serve every document whatever the query or
    // database.
    assertEquals(ids(260), docs("covid").map(_.getString("id")).sorted)
    assertNotNull(docs("covid").head.getDate("_updd"))
  }

  @Test
  def iahxCovid2MongoDBRejectsAnUnknownServer(): Unit = {
    // An unknown server name must end with status 1 and name the server in the error.
    val (code, out) = runWith(props, "org.fendato.mm.IahxCovid2MongoDB", Seq("-luceneServer=OTHER", "-luceneQuery=*") ++ mongoArgs("other"): _*)
    assertEquals(1, code, out)
    assertTrue(out.contains("Conversion error: invalid server name: OTHER"), out)
  }

  @Test
  def docJsonIteratorAppPrintsEachDocumentOnce(): Unit = {
    val (code, out) = run("org.fendato.mm.tools.DocJsonIteratorApp", s"http://localhost:$port/portal/", "*")
    assertEquals(0, code, out)
    assertEquals(ids(260), printedIds(out))
  }
}
