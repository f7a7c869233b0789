/*
 * Command-line entry point that copies every string produced by an FIAdminIterator over a named
 * FI-Admin database into a MongoDB collection through MongoDbWriter. The App body parses
 * -key=value and --flag arguments into a map and calls usage to exit when a required key is
 * missing. It then builds the writer parameters and times one call to exportDocuments. That call
 * wraps the whole read-and-write pass in a Try, so a thrown error is reported on stderr with exit
 * status 1, while success exits with status 0.
 */
package org.fendato.mm

import java.util.{Calendar, Date}

import mrw.{MongoDbWriter, mdwParameters}
import org.fendato.mm.tools.FIAdminIterator

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

object FIAdmin2MongoDB extends App {

  /**
    * Filter documents from the FI-Admin database and writes them to a MongoDB collection.
    *
    * @param fiadminDatabase FI-Admin database name
    * @param mongoParam MongoDB input parameters
    * @return a Try representing an error case or a success with unit
    */
  def exportDocuments(fiadminDatabase: String,
                      mongoParam: mdwParameters): Try[Unit] = {
    Try {
      val docs: Iterator[String] = new FIAdminIterator(fiadminDatabase)
      val mongoWriter: MongoDbWriter = new MongoDbWriter(mongoParam)
      // One buffer is created per export and handed to every insert call and then to closeStr, so
      // whatever the writer keeps in it carries across documents.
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
    System.err.println("Filter documents from IAHx database and exportDocuments them to a MongoDB collection")
    System.err.println("usage: FIAdmin2MongoDB <options>")
    System.err.println("Options:")
    System.err.println("\t-fiadminDatabase=<str> - FI-Admin database used to filter the documents to be exported")
    System.err.println("\t-database=<str> - name of the MongoDb database into where the documents will be exported")
    System.err.println("\t-collection=<str> - name of the MongoDb collection into where the documents will be exported")
    System.err.println("\t[-host=<url>] - url of the MongoDb server. Default value is localhost")
    System.err.println("\t[-port=<port>] - port number of the MongoDb server. Default port is 27017")
    System.err.println("\t[-user=<str>] - MongoDb user name")
    System.err.println("\t[-password=<str>] - MongoDb password")
    System.err.println("\t[--append] - if absent, it will append documents into the MongoDB database, otherwise the database will be previously erased")
    System.err.println("\t[--noUpdDate] - if present, it will not create de update date field (_updd), otherwise it will be created")

    System.exit(1)
  }

  // -fiadminDatabase=iahx_model_fi-admin -database=iahx_model -collection=decs -user=? -password=?
  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // The limit of 2 splits only at the first '=', with spaces around it allowed:
      // "-database=iahx_model" gives key "database" after dropping one dash, while "--append" has
      // no '=' and loses two leading characters to become key "append" with an empty value.
      val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else if (split.size == 2) map + ((split(0).substring(1), split(1)))
      else {
        usage()
        map
      }
  }
  // usage ends the process with status 1, so the later parameters(...) lookups of these keys
  // cannot miss.
  if (!Set("fiadminDatabase", "database", "collection").forall(parameters.contains)) usage()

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
  val exp: Try[Unit] = exportDocuments(parameters("fiadminDatabase"), mdw)
  val end: Date = Calendar.getInstance().getTime
  /**
   * Integer division gives whole seconds, e.g. 2,500 ms elapsed prints "Elapsed time: 2s".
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
