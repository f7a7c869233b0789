/*
 * Streams documents from a MongoDB collection as maps from field name to an array of strings. The
 * constructor opens one cursor, optionally filtered by a JSON query and restricted to the chosen
 * fields, capped at quantity documents and fetched bufferSize at a time; hasNext and next only
 * read from that cursor.
 */
package mrw

import com.mongodb.client.model.Projections
import com.mongodb.client.{MongoCollection, MongoCursor}
import org.bson.Document

import scala.jdk.CollectionConverters._

class MongoIteratorStr(query: Option[String],
                        coll: MongoCollection[Document],
                        quantity: Int,
                        bufferSize: Int,
                        outputFields: Option[Set[String]]) extends Iterator[Map[String, Array[String]]] {
  private val projections = outputFields.map(oflds => Projections.include(oflds.toList.asJava))
  /**
   * Each of the four branches covers one combination of optional filter and projection;
   * Document.parse runs here, so malformed query JSON throws during construction.
   */
  private val iter: MongoCursor[Document] = projections match {
    case Some(projection) => {
      query match {
        case Some(qry) =>
          coll.find(Document.parse(qry)).projection(projection).batchSize(bufferSize).limit(quantity).iterator()
        case None =>
          coll.find().projection(projection).batchSize(bufferSize).limit(quantity).iterator()
      }
    }
    case None => {
      query match {
        case Some(qry) =>
          coll.find(Document.parse(qry)).batchSize(bufferSize).limit(quantity).iterator()
        case None =>
          coll.find().batchSize(bufferSize).limit(quantity).iterator()
      }
    }
  }

  override def hasNext: Boolean = iter.hasNext

  override def next(): Map[String, Array[String]] = {
    val doc = iter.next()
    val fields = doc.entrySet().asScala
    // For example, a document {a: [1, 2], b: true} becomes a -> ["1", "2"] and b -> ["true"].
    fields.foldLeft(Map[String, Array[String]]()) { case (map, entry) =>
      // Arrays and lists keep every element as a string; any other value becomes a one-element array.
      // A null becomes "null".
      entry.getValue match {
        case array: Array[_] =>
          map + (entry.getKey -> array.map(_.toString))
        case list: java.util.List[_] =>
          map + (entry.getKey -> list.asScala.map(String.valueOf(_)).toArray)
        case value =>
          map + (entry.getKey -> Array(String.valueOf(value)))
      }
    }
  }
}
