package org.fendato.mm

import com.mongodb.client.{MongoClient, MongoClients}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.bson.Document

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters._

/** A MongoDB stand-in on a free port, and the programs run as users run them: in a child JVM */
object Support {
  lazy val mongoPort: Int = new MongoServer(new MemoryBackend()).bind().getPort
  lazy val client: MongoClient = MongoClients.create(s"mongodb://localhost:$mongoPort")

  def docs(collection: String): Seq[Document] =
    client.getDatabase("test").getCollection(collection).find().into(new java.util.ArrayList[Document]()).asScala.toSeq

  /** Exit code and output (stdout and stderr) of the main class */
  def run(mainClass: String, args: String*): (Int, String) = runWith(Nil, mainClass, args: _*)

  def runWith(props: Seq[String], mainClass: String, args: String*): (Int, String) = {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path")) ++ props ++ (mainClass +: args)
    val process = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).start()
    val out = new String(process.getInputStream.readAllBytes())
    (process.waitFor(), out)
  }

  def tempFile(suffix: String, content: String): String = {
    val path = Files.createTempFile("mm", suffix)
    Files.writeString(path, content)
    path.toString
  }

  def mongoArgs(collection: String): Seq[String] = Seq("-database=test", s"-collection=$collection", s"-port=$mongoPort")
}
