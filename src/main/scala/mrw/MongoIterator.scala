package mrw

import scala.collection._
import org.bson._
import org.bson.conversions.Bson
import java.util.ArrayList
import com.mongodb.client._
import com.mongodb.client.model.Projections
import scala.jdk.CollectionConverters._

/**
  * Sequentially iterate through a Mongo collection, given a query and set of desired fields
  *
  * @param query : Option[String]  :  optional query in JSON format, i.e. """ {"Year":1896}  """ or """ {"Name":"Isaac Newton"} """
  * @param coll : MongoCollection[Document]   : a MongoDB collection
  * @param quantity : Int   :  number of records base query should return
  * @param bufferSize : Int   :  size of each block of results the database should send to the client; the entire set of results will still be returned...
  *                             this just governs the size of each individual "packet" of data transferred from the database to the client
  * @param outputFields : Option[immutable.Set[String]]    :  optional set of field names the query should return; if None, all fields will be returned for each result
  */

class MongoIterator(query:Option[String], coll:MongoCollection[Document], quantity:Int, bufferSize:Int, outputFields:Option[immutable.Set[String]]) extends scala.collection.Iterator[immutable.Map[String,AnyRef]] {

  /**
   * Inclusion projection, so the server still returns _id unless it is excluded.
   */
  private val projections:Option[Bson] = for(oflds<-outputFields) yield Projections.include(oflds.toList.asJava)

  /**
   * The query is sent and the cursor opened when the iterator is constructed, not on the first
   * hasNext.
   */
  private val iter:MongoCursor[Document] = projections match {
    case Some(projection) => {
      query match {
        case Some (qry) => {
          // Malformed JSON makes parse throw, so construction fails.
          val filter = Document.parse(qry)
          // A limit of 0 means no limit in MongoDB.
          coll.find(filter).projection(projection).batchSize(bufferSize).limit(quantity).iterator()
        }
        case None => {
          coll.find().projection(projection).batchSize(bufferSize).limit(quantity).iterator()
        }
      }
    }
    case None => {
      query match {
        case Some (qry) => {
          val filter = Document.parse(qry)
          coll.find(filter).batchSize(bufferSize).limit(quantity).iterator()
        }
        case None => {
          coll.find().batchSize(bufferSize).limit(quantity).iterator()
        }
      }
    }
  }

  /**
   * This can block while the cursor fetches the next batch from the server.
   */
  override def hasNext: Boolean = iter.hasNext()

  override def next():immutable.Map[String,AnyRef] = {
    val doc:Document = iter.next()
    val fields:mutable.Set[java.util.Map.Entry[String,AnyRef]] = doc.entrySet().asScala
    // Java lists are turned into arrays; all other values are kept as they are
    fields.foldLeft(immutable.Map.empty[String,AnyRef]) { (map1,entry) =>
      entry.getValue match {
        // Type erasure means this matches any ArrayList, whatever its element type; other List
        // types fall through unchanged.
        case alist:ArrayList[AnyRef] => {
          map1 + (entry.getKey->alist.toArray)
        }
        case _ => {
          map1 + (entry.getKey->entry.getValue)
        }
      }
    }
  }
}
