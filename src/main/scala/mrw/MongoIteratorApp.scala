/*
 * Prints the documents of one MongoDB collection, chosen by -key=value arguments. The arguments
 * are folded into a map, and the program stops through usage when database or collection is
 * missing. It then opens a client from host and port, reads through MongoIteratorStr when --str is
 * given and through MongoIterator otherwise, and prints each document under a rule of '=' signs.
 * The client is closed only after every document has been printed.
 */
package mrw

import com.mongodb.client.MongoClients

object MongoIteratorApp extends App {
  private def usage(): Unit = {
    System.err.println("Print the documents of a MongoDB collection")
    System.err.println("usage: MongoIteratorApp <options>")
    System.err.println("options:")
    System.err.println("\t-database=<name> - MongoDB database name")
    System.err.println("\t-collection=<name> - MongoDB collection name")
    System.err.println("\t[-query=<json>] - MongoDB query, i.e. {\"Year\":1896}. Default is all documents")
    System.err.println("\t[-fields=<name>,<name>,...] - fields to be printed. Default is all fields")
    System.err.println("\t[-host=<string>] - MongoDB host. Default value is 'localhost'")
    System.err.println("\t[-port=<number>] - MongoDB port. Default is 27017")
    System.err.println("\t[--str] - if present, it will read the documents through MongoIteratorStr, otherwise through MongoIterator")
    System.exit(1)
  }

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // The split limit of 2 keeps any '=' inside the value, so -query={"a":"b=c"} yields query ->
      // {"a":"b=c"}. An argument without '=' drops two leading characters, so --str yields str ->
      // "", while one with '=' drops only the '-'.
      val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else map + ((split(0).substring(1), split(1)))
  }
  // usage ends the JVM with status 1, so nothing below runs without both keys.
  if (!Set("database", "collection").forall(parameters.contains)) usage()

  /**
   * The connection string carries only host and port, so this program passes no user or password.
   */
  val client = MongoClients.create(s"mongodb://${parameters.getOrElse("host", "localhost")}:${parameters.getOrElse("port", "27017")}")
  val coll = client.getDatabase(parameters("database")).getCollection(parameters("collection"))
  val query = parameters.get("query")
  val fields = parameters.get("fields").map(_.split(",").toSet)
  // A quantity of 0 means no limit
  val docs: Iterator[Map[String, AnyRef]] =
    if (parameters.contains("str")) new MongoIteratorStr(query, coll, 0, 1000, fields)
    else new MongoIterator(query, coll, 0, 1000, fields)

  docs.foreach { doc =>
    println("================================================================================")
    doc.foreach {
      // Array values are printed in brackets, so a tags list reads "tags: [x, y]". Any other value
      // is printed through its toString.
      case (key, values: Array[_]) => println(s"$key: ${values.mkString("[", ", ", "]")}")
      case (key, value) => println(s"$key: $value")
    }
  }
  client.close()
}
