/*
 * Loads three books into test.books, then checks both iterators and MongoIteratorApp against them.
 * The checks cover queries, field projection, the document cap, conversion of values to strings
 * and failure on a malformed query.
 */
package mrw

import org.bson.Document
import org.fendato.mm.Support._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class MongoIteratorTest {
  private val coll = client.getDatabase("test").getCollection("books")
  coll.drop()
  // A and B share year 1896 so that a query matches two documents. A alone holds a list and a
  // null, for the conversion checks.
  coll.insertMany(Seq(
    new Document("title", "A").append("year", 1896).append("tags", List("x", "y").asJava).append("note", null),
    new Document("title", "B").append("year", 1896),
    new Document("title", "C").append("year", 1900)).asJava)

  @Test
  def mongoIteratorAppPrintsDocumentsBothWays(): Unit = {
    // The first run projects title and tags through MongoIterator; the second reads every field
    // through MongoIteratorStr. Both must print tags as [x, y].
    for (flag <- Seq("-fields=title,tags", "--str")) {
      val (code, out) = run("mrw.MongoIteratorApp", "-database=test", "-collection=books", s"-port=$mongoPort",
                            """-query={"title":"A"}""", flag)
      assertEquals(0, code, out)
      assertTrue(out.contains("tags: [x, y]") && out.contains("title: "), out)
    }
  }

  @Test
  def mongoIteratorQueriesProjectsAndLimits(): Unit = {
    // The query matches A and B, but the third argument of 1 lets only one document through. The
    // projection still returns _id beside the fields asked for.
    val docs = new MongoIterator(Some("""{"year":1896}"""), coll, 1, 10, Some(Set("title", "tags"))).toList
    assertEquals(1, docs.size)
    assertEquals(Set("_id", "title", "tags"), docs.head.keySet)
    assertArrayEquals(Array[AnyRef]("x", "y"), docs.head("tags").asInstanceOf[Array[AnyRef]])
  }

  @Test
  def mongoIteratorStrTurnsEveryValueIntoStrings(): Unit = {
    // Every value comes back as an array of strings: the number 1896 becomes "1896" and the null
    // becomes "null".
    val doc = new MongoIteratorStr(Some("""{"title":"A"}"""), coll, 0, 10, None).next()
    assertArrayEquals(Array[AnyRef]("x", "y"), doc("tags").asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("1896"), doc("year").asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("null"), doc("note").asInstanceOf[Array[AnyRef]])
  }

  @Test
  def malformedQueryFailsWhenTheIteratorIsBuilt(): Unit = {
    // The malformed JSON must fail in the constructor, before any next call.
    assertThrows(classOf[Exception], () => new MongoIterator(Some("{year:"), coll, 0, 10, None))
    assertThrows(classOf[Exception], () => new MongoIteratorStr(Some("{year:"), coll, 0, 10, None))
  }
}
