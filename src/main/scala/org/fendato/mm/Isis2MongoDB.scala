/*
 * Converts records from an Isis master file or an ISO2709 file into documents in a MongoDB
 * collection. Command-line arguments become Parameters, and a conversion table maps Isis field
 * tags, optionally with a subfield, to document field names. process opens the matching record
 * iterator, builds a MongoDbWriter and hands both to exportRecords. exportRecords turns each
 * active record into a map with convertRec, then either writes it at once when an id field is
 * given or collects it in a buffer that is passed to the writer's close at the end. The process
 * exits with status 0 on success and 1 on failure or bad usage.
 */
package org.fendato.mm

import bruma.iterator.{AbstractRecordIterator, ISO2709RecordIterator, IsisRecordIterator}
import bruma.master.Record
import mrw.{MongoDbWriter, mdwParameters}

import java.util.Date
import scala.collection.immutable.{SeqMap, TreeMap}
import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.io.Source
import scala.util.{Failure, Success, Try}

object Isis2MongoDB extends App {
  /**
   * The parsed options. append and updDate are booleans set from whether a flag is present, and
   * count caps how many records are read.
   */
  private case class Parameters(master: Option[String],
                                iso: Option[String],
                                database: String,
                                collection: String,
                                convTable: String,
                                encoding: String,
                                host: Option[String],
                                port: Option[Int],
                                user: Option[String],
                                password: Option[String],
                                count: Int,
                                idField: Option[String],
                                append: Boolean,
                                updDate: Boolean)

  /**
   * Prints the option summary and ends the JVM with status 1, so no caller code after a call to it
   * ever runs.
   */
  private def usage(): Unit = {
    System.err.println("Convert an Isis master file into a MongoDB collection")
    System.err.println("usage: Isis2MongoDB <options>")
    System.err.println("options:")
    System.err.println("\t-master=<path>|-iso=<path> - Isis master or ISO8859-1 file path")
    System.err.println("\t-database=<name> - MongoDB database name")
    System.err.println("\t-collection=<name> - MongoDB collection name")
    System.err.println("\t-convTable=<path> - conversion file path. Each line contains the following patterns:")
    System.err.println("\t\t<Isis record field tag> => <MongoDB document field name>")
    System.err.println("\t\t<Isis record tag>^<Isis record subfield tag> => <MongoDB document field name>")
    System.err.println("\t[-encoding=<string>] - Isis master record encoding. Default is ISO8859-1")
    System.err.println("\t[-host=<string>] - MongoDB host. Default value is 'localhost'")
    System.err.println("\t[-port=<number>] - MongoDB port. Default is 27017")
    System.err.println("\t[-user=<name>])    - MongoDB user name")
    System.err.println("\t[-password=<pwd>]  - MongoDB user password")
    System.err.println("\t[-count=<number> - number of documents to be exported. Default is to exportDocuments all records")
    System.err.println("\t[-idField=<isis field tag>] - if present the document will be upserted (using <isis field tag> as primary key), otherwise it will be inserted")
    System.err.println("\t[--append] - if absent, it will append documents into the MongoDB database, otherwise the database will be previously erased")
    System.err.println("\t[--noUpdDate] - if present, it will not create de update date field (_updd), oterwise it will be created")
    System.exit(1)
  }

  /**
   * Each argument is split at its first '=', ignoring spaces around it. "-database=x" drops one
   * leading character and gives ("database","x"). "--append" has no '=' and drops two characters,
   * giving ("append",""). A repeated option keeps its last value.
   */
  private def parseParameters(args: Array[String]): Parameters = {
    val params: Map[String, String] = args.foldLeft[Map[String, String]](Map[String, String]()) {
      case (map, par) => val split = par.split(" *= *", 2)
        split.size match {
          case 1 => map + ((split(0).substring(2), ""))
          case 2 => map + ((split(0).substring(1), split(1)))
          case _ => usage(); map
        }
    }

    // These three options have no default, and the params(...) lookups below would fail without
    // them.
    if (!Set("database", "collection", "convTable").forall(params.contains)) usage()

    val master: Option[String] = params.get("master")
    val iso: Option[String] = params.get("iso")
    // If both are given, process uses master and ignores iso.
    if (master.isEmpty && iso.isEmpty) usage()

    new Parameters(master,
      iso,
      params("database"),
      params("collection"),
      params("convTable"),
      params.getOrElse("encoding", "ISO8859-1"),
      params.get("host"),
      params.get("port").map(_.toInt),
      params.get("user"),
      params.get("password"),
      params.getOrElse("count", "999999999").toInt,
      params.get("idField"),
      params.contains("append"),
      !params.contains("noUpdDate")
    )
  }

  /**
   * Wrapping everything in Try turns errors from reading the table, opening the iterator or
   * writing into a Failure for the caller.
   */
  def process(parameters: Parameters): Try[Unit] = {
    Try {
      val table: Map[String, String] = processTable(parameters.convTable)
      val absRecIterator: AbstractRecordIterator = if (parameters.master.isDefined) { // Se a base estiver no formato isis mdb
        new IsisRecordIterator(parameters.master.get, parameters.encoding)
      } else {                             // Se a base tiver no formato ISO2709
        new ISO2709RecordIterator(parameters.iso.get, parameters.encoding)
      }
      val recIterator: Iterator[Record] = absRecIterator.asScala
      // The id tag is translated through the table. For example, idField "10" with the line "10 =>
      // id" gives "id", and an unmapped tag is passed through unchanged. The erase flag is the
      // negation of append.
      val mdw: mdwParameters = new mdwParameters(parameters.database, parameters.collection,
        !parameters.append, parameters.updDate, parameters.idField.map(tag => table.getOrElse(tag, tag)),
        parameters.host, parameters.port,
        parameters.user, parameters.password)
      val mongoWriter: MongoDbWriter = new MongoDbWriter(mdw)
      exportRecords(recIterator, mongoWriter, table, parameters)
      // The iterator is closed only when exportRecords returns normally.
      absRecIterator.close()
    }
  }

  /**
   * Blank lines are skipped. A non-blank line without "=>" throws IllegalArgumentException, which
   * process's Try catches. "245^a => title" becomes ("245^a","title"). SeqMap keeps file order,
   * and a repeated tag keeps its last name.
   */
  private def processTable(convTable: String): Map[String, String] = {
    val src = Source.fromFile(convTable, "utf-8")
    val ret: SeqMap[String, String] = src.getLines().foldLeft[SeqMap[String, String]](SeqMap[String, String]()) {
      case (map, line) => val s = line.trim
        if (s.isEmpty) map
        else {
          val split = s.split(" *=> *", 2)
          if (split.size != 2) throw new IllegalArgumentException(s"Conversion table error: $s")
          map + ((split(0), split(1)))
        }
    }
    src.close()
    ret
  }

  private def exportRecords(recIterator: Iterator[Record],
                            mongoWriter: MongoDbWriter,
                            table: Map[String, String],
                            parameters: Parameters): Unit = {

    val buffer: mutable.Buffer[Map[String, Any]] = mutable.Buffer[Map[String, Any]]()

    // Positions start at 0, so a count of 3 handles positions 0, 1 and 2. A progress line is
    // printed every 10000 records, starting with the first.
    recIterator.zipWithIndex.takeWhile(_._2 < parameters.count)
               .foreach { case (rec, pos) =>
                 if (pos % 10000 == 0) println(s"+++$pos")

                 convertRec(rec, table, parameters.updDate) match {
                   // On the upsert path each document is written on its own, and a write error is
                   // only printed, so the loop goes on to the next record.
                   case Some(doc) => if (parameters.idField.isDefined) { // Do upsert
                     mongoWriter.insertDocument(doc) match {
                       case Success(_) =>
                       case Failure(exception) => System.err.println(s"Mongo write error: $exception")
                     }
                   } else {
                     // Do insert
                     mongoWriter.insertDocBuffer(doc, buffer) match {
                       case Success(_) =>
                       case Failure(exception) =>
                         System.err.println(s"Mongo write error: $exception")
                         exception.printStackTrace()
                     }
                   }
                   case None => System.err.println(s"Record mfn=${rec.getMfn} could not be converted to a MongoDB document")
                 }
               }

    // The buffer is handed to close so the writer also receives documents still held in it.
    mongoWriter.close(buffer)
  }

  /**
   * Folds the table into a TreeMap keyed by document field name, so keys come out sorted. If two
   * tags map to the same name, the one later in table order overwrites the earlier one when
   * present.
   */
  private def convertRec(record: Record,
                         table: Map[String, String],
                         updDate: Boolean): Option[Map[String, Any]] = {
    if (record.isActive) {
      val map = table.foldLeft[Map[String, Any]](TreeMap[String, Any]()) {
        case (map1, (prefix, suffix)) => prefix.split("\\^", 2) match {
          case sp if sp.size == 1 =>
            // A non-numeric tag makes toInt throw, which aborts the whole process.
            val fieldList = record.getFieldList(prefix.toInt).asScala.toList
            // An absent field adds no key, one occurrence stores its content string, and several
            // store a list of contents.
            fieldList.size match {
              case 0 => map1
              case 1 => map1 + ((suffix, fieldList.head.getContent))
              case _ => map1 + ((suffix, fieldList.map(fld => fld.getContent)))
            }
          case sp =>
            // Only the first character after '^' is used. Each field contributes its first
            // occurrence of that subfield, or "" when it has none. For example, two 245 fields
            // where only the first has ^a give Seq(content, "").
            val subTag: Char = sp(1).head
            val fieldList = record.getFieldList(sp(0).toInt).asScala.toList
            fieldList.size match {
              case 0 => map1
              case 1 => map1 + ((suffix, Option(fieldList.head.getSubfield(subTag, 1)).map(_.getContent).getOrElse("")))
              case _ =>
                val subFlds: Seq[String] = fieldList.foldLeft[Seq[String]](Seq[String]()) {
                  case (seq, fld) => seq.appended(Option(fld.getSubfield(subTag, 1)).map(_.getContent).getOrElse(""))
                }
                map1 + ((suffix, subFlds))
            }
        }
      }
      // _updd stores the time the record was converted.
      Some(if (updDate) map + (("_updd", new Date())) else map)
    } else {
      System.err.println(s"Record mfn=${record.getMfn} is not active")
      None
    }
  }

  // Runs as the object's body because it extends App. Parameter parsing happens outside process's
  // Try, so a bad port or count makes toInt throw here instead of producing a Failure.
  process(parseParameters(args)) match {
    case Success(_) =>
      println(s"Conversion finished!")
      System.exit(0)
    case Failure(exception) =>
      println(s"Conversion ERROR: ${exception.toString}")
      exception.printStackTrace()
      System.exit(1)
  }

}
