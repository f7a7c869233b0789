// Stand-in for a MongoDB server (not MongoDB): mongo-java-server's in-memory backend on localhost,
// for running the programs here. Data lives only as long as this process.
package standin

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoServerStandIn extends App {
  val port = args.headOption.map(_.toInt).getOrElse(27017)
  new MongoServer(new MemoryBackend()).bind("localhost", port)
  println(s"MongoDB stand-in listening on localhost:$port")
}
