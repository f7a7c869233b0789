/*
 * Command-line entry point that runs a Lucene query against one of two known servers and copies
 * each string returned by DocJsonIterator into a MongoDB collection via MongoDbWriter. The App
 * body parses arguments into a map and requires luceneServer, luceneQuery, database and
 * collection. It then builds the writer parameters and times one call to exportDocuments. That
 * call wraps writer creation, server lookup, iteration and the final closeStr in one Try. The body
 * prints the outcome and the elapsed seconds on stderr, then exits 0 on success and 1 on failure.
 */
package org.fendato.mm

import java.util.{Calendar, Date}

import mrw.{MongoDbWriter, mdwParameters}
import org.fendato.mm.tools.{DocJsonIterator, ServerUrls}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

object IahxCovid2MongoDB extends App {
  /**
    * Filter documents from the COVID-19 IAHx database and writes them to a MongoDB collection.
    *
    * @param luceneServer Lucene server name
    * @param luceneQuery Query used to conduct the search and filter the documents to be exported
    * @param mdw MongoDB input parameters
    * @return a Try representing an error case or a success with unit
    */
  def exportDocuments(luceneServer: String,
                      luceneQuery: String,
                      mdw: mdwParameters): Try[Unit] = {
    Try {
      val mongoWriter : MongoDbWriter = new MongoDbWriter(mdw)
      // The name must match exactly, so "portal" is rejected; the thrown IllegalArgumentException
      // is caught by the enclosing Try and ends the run as a failure printing "invalid server
      // name".
      val server: String = luceneServer match {
        case "PORTAL" => ServerUrls.PORTAL
        case "COVID19" => ServerUrls.COVID19
        case _ => throw new IllegalArgumentException(s"invalid server name: $luceneServer")
      }
      val docs : Iterator[String] = new DocJsonIterator(server, luceneQuery)

      // The same buffer is passed to every insert and finally to closeStr, so writer state held in
      // it spans the whole query result.
      val buffer: mutable.Buffer[String] = mutable.Buffer[String]()
      docs.foreach(doc => mongoWriter.insertDocBufferStr(
        doc = doc,
        buffer = buffer
      )
      )
      mongoWriter.closeStr(buffer)
    }
  }

  private def usage(): Unit = {
    System.err.println("Given a Lucene query, filter documents from the COVID-19 IAHx and exportDocuments them to a MongoDB collection")
    System.err.println("usage: IahxCovid2MongoDB <options>")
    System.err.println("Options:")
    System.err.println("\t-luceneServer=str> - Lucene server. Valid values are: PORTAL and COVID19")
    System.err.println("\t-luceneQuery=<str> - Lucene search query used to filter the documents to be exported")
    System.err.println("\t-database=<str> - name of the MongoDb database into where the documents will be exported")
    System.err.println("\t-collection=<str> - name of the MongoDb collection into where the documents will be exported")
    System.err.println("\t[-host=<url>] - url of the MongoDb server. Default value is 'localhost'")
    System.err.println("\t[-port=<port>] - port number of the MongoDb server. Default port is 27017")
    System.err.println("\t[-user=<str>] - MongoDb user name")
    System.err.println("\t[-password=<str>] - MongoDb password")
    System.err.println("\t[--append] - if absent, it will append documents into the MongoDB database, otherwise the database will be previously erased")
    System.err.println("\t[--noUpdDate] - if present, it will not create de update date field (_updd), otherwise it will be created")

    System.exit(1)
  }

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // The limit of 2 keeps later '=' signs in the value, so "-luceneQuery=ti:a=b" yields key
      // "luceneQuery" with value "ti:a=b"; bare flags such as "--noUpdDate" drop two characters
      // and map to an empty string.
      val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else if (split.size == 2) map + ((split(0).substring(1), split(1)))
      else {
        usage()
        map
      }
  }
  // usage exits with status 1, so a missing key stops the program before mdw is built.
  if (!Set("luceneServer", "luceneQuery", "database", "collection").forall(parameters.contains)) usage()

  /**
   * The port string is converted with toInt while building these parameters, outside the Try and
   * before timing starts.
   */
  val mdw: mdwParameters = new mdwParameters(
    database = parameters("database"),
    collection = parameters("collection"),
    clear = !parameters.contains("append"),
    addUpdDate = !parameters.contains("noUpdDate"),
    idField = None,
    host = parameters.get("host"),
    port = parameters.get("port").map(x => x.toInt),
    user = parameters.get("user"),
    password = parameters.get("password")
  )
  val begin: Date = Calendar.getInstance().getTime
  val exp: Try[Unit] = exportDocuments(parameters("luceneServer"), parameters("luceneQuery"), mdw)
  val end: Date = Calendar.getInstance().getTime
  /**
   * Integer division truncates to whole seconds, so 59,999 ms prints 59s.
   */
  val msg: String = "Elapsed time: " + ((end.getTime - begin.getTime) / 1000) + "s"

  exp match {
    case Success(_) =>
      System.err.println("Conversion finished!")
      System.err.println(msg)
      System.exit(0)
    case Failure(exception) =>
      System.err.println(s"Conversion error: ${exception.getMessage}")
      exception.printStackTrace()
      System.err.println(msg)
      System.exit(1)
  }
}
