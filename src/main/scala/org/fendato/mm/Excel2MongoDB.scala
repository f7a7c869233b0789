/*
 * Command-line program that copies the rows of one Excel sheet into a MongoDB collection. The
 * arguments become a Parameters value, and an optional conversion file renames header columns. The
 * first row of the sheet is taken as the header, and each later row is zipped with it into a map
 * of strings. These maps go to MongoDbWriter in batches of 1000. A row whose cell count differs
 * from the header is reported on stderr and skipped, and the process exits with 0 on success or 1
 * on a usage error or failure.
 */
package org.fendato.mm

import mrw.{MongoDbWriter, mdwParameters}
import org.fendato.mm.tools.ImportExcel

import java.util.Date
import scala.annotation.tailrec
import scala.io.Source
import scala.util.{Failure, Success, Try}

object Excel2MongoDB extends App {
  private case class Parameters(excel: String,
                                stylesheet: String,
                                database: String,
                                collection: String,
                                convTable: Option[String],
                                host: Option[String],
                                port: Option[Int],
                                user: Option[String],
                                password: Option[String],
                                idCol: Option[String],
                                append: Boolean,
                                updDate: Boolean)

  /**
   * Exits the JVM with status 1, so callers never continue after it.
   */
  private def usage(): Unit = {
    System.err.println("Convert an Excel stylesheet into a MongoDB collection")
    System.err.println("usage: Excel2MongoDB <options>")
    System.err.println("options:")
    System.err.println("\t-excel=<path> - Excel file path")
    System.err.println("\t-stylesheet=<name> - stylesheet name")
    System.err.println("\t-database=<name> - MongoDB database name")
    System.err.println("\t-collection=<name> - MongoDB collection name")
    System.err.println("\t[-convTable=<path>] - conversion file path. Each line contains the following pattern:")
    System.err.println("\t\t<column name> => <MongoDB document field name>")
    System.err.println("\t[-host=<string>] - MongoDB host")
    System.err.println("\t[-port=<number>] - MongoDB port. Default is 27017")
    System.err.println("\t[-user=<name>])    - MongoDB user name")
    System.err.println("\t[-password=<pwd>]  - MongoDB user password")
    System.err.println("\t[-idCol=<name>] - Name of the column having the document id. If present, the document inserted will replace another one with same id")
    System.err.println("\t[--append] - if absent, it will append documents into the MongoDB database, otherwise the database will be previously erased")
    System.err.println("\t[--noUpdDate] - if present, it will not create de update date field (_updd), otherwise it will be created")
    System.exit(1)
  }

  private def parseParameters(args: Array[String]): Parameters = {
    val params: Map[String, String] = args.foldLeft[Map[String, String]] (Map[String, String]()) {
      case (map, par) =>
        // The limit of 2 splits only on the first '=', so a value may contain further '=' signs.
        val split = par.split(" *= *", 2)
        // A flag with no '=' loses two leading characters, so "--append" becomes key "append". A
        // "-key=value" pair loses one, so "-port = 27018" gives "port" -> "27018".
        if (split.size == 1) map + ((split(0).substring(2), ""))
        else if (split.size == 2) map + ((split(0).substring(1), split(1)))
        else {
          usage()
          map
        }
    }
    // If any required key is missing, usage() exits before the params(...) lookups below could
    // throw.
    if (!Set("excel", "stylesheet", "database", "collection")
                                                 .forall(params.contains)) usage()

    Parameters(excel = params("excel"),
               stylesheet = params("stylesheet"),
               database = params("database"),
               collection = params("collection"),
               convTable = params.get("convTable"),
               host = params.get("host"),
               port = params.get("port").map(_.toInt),
               user = params.get("user"),
               password = params.get("password"),
               idCol = params.get("idCol"),
               append = params.contains("append"),
               updDate = !params.contains("noUpdDate"))
  }

  def process(parameters: Parameters): Try[Unit] = {
    Try {
      val table: Option[Map[String, String]] = processTable(parameters.convTable)
      val excel = new ImportExcel(parameters.excel, parameters.stylesheet)
      // Each header name is replaced by its conversion-table entry when one exists and kept
      // otherwise, so ["Name","Age"] with Name => name gives ["name","Age"]. A missing header
      // makes .get throw, and the surrounding Try catches it.
      val header = excel.getHeader.get.map(colName =>
                                       table.map(mp => mp.getOrElse(colName, colName)).getOrElse(colName))
      val mdw = mdwParameters(database = parameters.database,
                              collection = parameters.collection,
                              clear = !parameters.append,
                              addUpdDate = parameters.updDate,
                              idField = parameters.idCol,
                              user = parameters.user,
                              password = parameters.password,
                              host = parameters.host,
                              port = parameters.port)
      val mongoWriter = new MongoDbWriter(mdw)
      // tail drops the header row so that it is not stored as a document. The writer is closed
      // only after the last batch has been written.
      processMany(excel.getRowList.tail, mongoWriter, header, parameters.updDate, parameters.idCol)
      mongoWriter.close()
    }
  }

  /**
   * Blank lines are ignored, and a later line for the same column replaces an earlier one. A line
   * without "=>" throws IllegalArgumentException, which becomes a Failure in process.
   */
  private def processTable(convTable: Option[String]): Option[Map[String, String]] = {
    convTable.map {
      cTable =>
        val src = Source.fromFile(cTable, "utf-8")
        val ret = src.getLines().foldLeft[Map[String, String]] (Map[String, String]()) {
          case (map, line) =>
            line.trim match {
              case "" => map
              case trimmed =>
                // Splits on the first "=>" and drops the spaces around it, so "Col A => colA" maps
                // "Col A" to "colA".
                val split = trimmed.split(" *=> *", 2)
                if (split.size == 2) map + ((split(0), split(1)))
                else throw new IllegalArgumentException(s"Conversion table error: $trimmed")
            }
        }
        src.close()
        ret
    }
  }

  // Converts and inserts the rows in batches of bufferSize documents
  @tailrec
  private def processMany(rowList: LazyList[Seq[String]],
                          mongoWriter: MongoDbWriter,
                          header: Seq[String],
                          updDate: Boolean,
                          idCol: Option[String]): Unit = {
    // Each call handles at most bufferSize rows and then recurses on the rest, so 2500 rows go out
    // as batches of 1000, 1000 and 500. @tailrec keeps the stack flat however long the sheet is.
    if (rowList.nonEmpty) {
      val bufferSize = 1000
      val docs = rowList.take(bufferSize).foldLeft[Seq[Map[String,String]]] (Nil) {
        case (seq, row) =>
          convertRow(row, header, updDate) match {
            case Right(doc) => seq.appended(doc)
            case Left(msg) =>
              System.err.println(s"Row [${row.mkString("|")}] could not be converted to a MongoDB document: $msg")
              seq
          }
      }
      // Prints one progress marker per batch, not per row.
      println("+++ row")
      idCol match {
        // With an id column, each document is sent on its own, and .get rethrows any failed
        // insert, which aborts the run. Without one, the whole batch goes in a single call whose
        // result is not checked.
        case Some(_) => docs.foreach( doc => mongoWriter.insertDocument(doc).get)
        case None => mongoWriter.insertDocuments(docs)
      }

      processMany(rowList.drop(bufferSize), mongoWriter, header, updDate, idCol)
    }
  }
  private def convertRow(row: Seq[String],
                         header: Seq[String],
                         updDate: Boolean): Either[String, Map[String, String]] = {
    if (row.length != header.length)
      Left(s"row.length[${row.length}] != header.length[${header.length}]")
    else {
      // If two header names are equal, toMap keeps the later column's value.
      val mapRow = header.zip(row).toMap
      // _updd holds the conversion time as Date.toString, so every row in a run gets a timestamp
      // close to the others.
      Right(if (updDate) mapRow + ("_updd" -> new Date().toString) else mapRow)
    }
  }

  // Entry point: a failure in process is printed with its stack trace and sets exit status 1.
  process(parseParameters(args)) match {
    case Success(_) =>
      println("Conversion finished!")
      System.exit(0)
    case Failure(exception)  =>
      println(s"Conversion ERROR: ${exception.toString}")
      exception.printStackTrace()
      System.exit(1)
  }
}
