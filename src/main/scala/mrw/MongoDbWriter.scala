package mrw

import com.mongodb.client.model.{Filters, ReplaceOptions}
import com.mongodb.client.{MongoClient, MongoClients, MongoCollection}
import com.mongodb.{MongoClientSettings, MongoCredential, ServerAddress}
import org.bson.Document

import java.util.Date
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * Where and how MongoDbWriter writes.
  *
  * @param clear if true, the collection is dropped before anything is written
  * @param addUpdDate if true, each written document gets the field _updd with the date of writing
  * @param idField field holding the document id: if present, a document replaces the one with the same id
  * @param host MongoDB host. Default is localhost
  * @param port MongoDB port. Default is 27017
  */
case class mdwParameters(database: String,
                         collection: String,
                         clear: Boolean,
                         addUpdDate: Boolean,
                         idField: Option[String],
                         host: Option[String],
                         port: Option[Int],
                         user: Option[String],
                         password: Option[String])

/**
  * Writes documents into a MongoDB collection.
  */
class MongoDbWriter(mdw: mdwParameters) {
  val bufferSize: Int = 1000

  private val client: MongoClient = {
    val address = new ServerAddress(mdw.host.getOrElse("localhost"), mdw.port.getOrElse(27017))
    val builder = MongoClientSettings.builder()
      .applyToClusterSettings(b => b.hosts(List(address).asJava))
    for (user <- mdw.user; password <- mdw.password)
      builder.credential(MongoCredential.createCredential(user, "admin", password.toCharArray))
    MongoClients.create(builder.build())
  }
  private val coll: MongoCollection[Document] = client.getDatabase(mdw.database).getCollection(mdw.collection)
  if (mdw.clear) coll.drop()

  // Scala Seqs and Maps are no BSON values: they become Java lists and documents
  private def toBson(value: Any): Any = value match {
    case seq: Seq[_] => seq.map(toBson).asJava
    case map: Map[_, _] => new Document(map.map { case (k, v) => (k.toString, toBson(v)) }.asJava)
    case other => other
  }

  private def toDocument(doc: Map[String, Any]): Document = withDate(toBson(doc).asInstanceOf[Document])

  private def withDate(doc: Document): Document = {
    if (mdw.addUpdDate) doc.put("_updd", new Date())
    doc
  }

  /**
    * Inserts one document, or with idField replaces the one having the same id (upsert)
    */
  def insertDocument(doc: Map[String, Any]): Try[Unit] = Try {
    mdw.idField.flatMap(field => doc.get(field).map(id => (field, id))) match {
      case Some((field, id)) =>
        coll.replaceOne(Filters.eq(field, toBson(id)), toDocument(doc), new ReplaceOptions().upsert(true))
      case None => coll.insertOne(toDocument(doc))
    }
  }

  private def fromJson(json: String): Document = withDate(Document.parse(json))

  private def insertMany(docs: Seq[Document]): Unit = if (docs.nonEmpty) coll.insertMany(docs.asJava)

  /**
    * Inserts the documents as one batch
    */
  def insertDocuments(docs: Seq[Map[String, Any]]): Unit = insertMany(docs.map(toDocument))

  /**
    * Adds the document to the buffer, writing the buffer when it is full
    */
  def insertDocBuffer(doc: Map[String, Any],
                      buffer: mutable.Buffer[Map[String, Any]]): Try[Unit] = Try {
    buffer += doc
    if (buffer.size >= bufferSize) flush(buffer, toDocument)
  }

  /**
    * Adds the JSON document to the buffer, writing the buffer when it is full
    */
  def insertDocBufferStr(doc: String,
                         buffer: mutable.Buffer[String]): Unit = {
    buffer += doc
    if (buffer.size >= bufferSize) flush(buffer, fromJson)
  }

  private def flush[T](buffer: mutable.Buffer[T], convert: T => Document): Unit = {
    insertMany(buffer.toSeq.map(convert))
    buffer.clear()
  }

  def close(): Unit = client.close()

  def close(buffer: mutable.Buffer[Map[String, Any]]): Unit = {
    flush(buffer, toDocument)
    close()
  }

  def closeStr(buffer: mutable.Buffer[String]): Unit = {
    flush(buffer, fromJson)
    close()
  }
}
