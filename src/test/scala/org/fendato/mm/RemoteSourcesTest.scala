package org.fendato.mm

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.fendato.mm.Support._

import java.net.ServerSocket

/** The FI-Admin and iahx jobs against the search stand-in, with more documents than one page */
object RemoteSourcesTest {
  lazy val port: Int = {
    val socket = new ServerSocket(0)
    val free = socket.getLocalPort
    socket.close()
    val json = (1 to 260).map(i => s"""{"id": "d$i", "indexed_database": ${if (i <= 250) "[\"LILACS\"]" else "\"MEDLINE\""}}""")
    standin.SearchServerStandIn.main(Array(free.toString, tempFile(".json", json.mkString("[", ",", "]"))))
    free
  }
  lazy val props = Seq(s"-Dfiadmin.url=http://localhost:$port/api/bibliographic/",
                       s"-Dportal.url=http://localhost:$port/portal/", s"-Dcovid19.url=http://localhost:$port/covid19/")
}

class RemoteSourcesTest {
  import RemoteSourcesTest._

  private def ids(count: Int) = (1 to count).map(i => s"d$i").sorted

  private def printedIds(out: String) = """\{"id":"(d\d+)"""".r.findAllMatchIn(out).map(_.group(1)).toSeq.sorted

  @Test
  def fiAdmin2MongoDBWritesOnlyTheDatabaseAsked(): Unit = {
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
    assertEquals(ids(260), docs("covid").map(_.getString("id")).sorted)
    assertNotNull(docs("covid").head.getDate("_updd"))
  }

  @Test
  def iahxCovid2MongoDBRejectsAnUnknownServer(): Unit = {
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
