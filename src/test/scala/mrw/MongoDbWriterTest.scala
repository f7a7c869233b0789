/*
 * Runs MongoDbWriter against the in-memory server from Support and reads the results back with
 * docs. The tests check that JSON buffers are written when full and on closeStr, that an empty
 * batch writes nothing, and that clear drops what an earlier writer stored.
 */
package mrw

import org.fendato.mm.Support._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class MongoDbWriterTest {
  private def writer(collection: String, clear: Boolean) =
    new MongoDbWriter(mdwParameters("test", collection, clear, addUpdDate = false, None, None, Some(mongoPort), None, None))

  @Test
  def buffersAreWrittenWhenFullAndOnClose(): Unit = {
    val mdw = writer("buffered", clear = true)
    val buffer = mutable.Buffer[String]()
    (1 to mdw.bufferSize + 1).foreach(i => mdw.insertDocBufferStr(s"""{"n": $i}""", buffer))
    assertEquals(mdw.bufferSize, docs("buffered").size)
    mdw.closeStr(buffer)
    assertEquals(mdw.bufferSize + 1, docs("buffered").size)
  }

  @Test
  def emptyBatchWritesNothingAndClearDropsTheCollection(): Unit = {
    val first = writer("cleared", clear = true)
    first.insertDocuments(Seq(Map("a" -> "1")))
    first.insertDocuments(Nil)
    first.close()
    assertEquals(1, docs("cleared").size)
    // The second writer drops the collection as it is built, and closing with an empty buffer adds
    // nothing, so the count falls from 1 to 0.
    writer("cleared", clear = true).close(mutable.Buffer[Map[String, Any]]())
    assertEquals(0, docs("cleared").size)
  }
}
