package org.fendato.mm

import com.mongodb.client.{MongoClient, MongoClients}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.bson.Document

import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters._

/** A MongoDB stand-in on a free port, and the programs run as users run them: in a child JVM */
object Support {
  lazy val mongoPort: Int = new MongoServer(new MemoryBackend()).bind().getPort
  lazy val client: MongoClient = MongoClients.create(s"mongodb://localhost:$mongoPort")

  def docs(collection: String): Seq[Document] =
    client.getDatabase("test").getCollection(collection).find().into(new java.util.ArrayList[Document]()).asScala.toSeq

  /** Exit code and output (stdout and stderr) of the main class, or -1 when it runs over 60 s */
  def run(mainClass: String, args: String*): (Int, String) = runWith(Nil, mainClass, args: _*)

  def runWith(props: Seq[String], mainClass: String, args: String*): (Int, String) = {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path")) ++ props ++ (mainClass +: args)
    val out = Files.createTempFile("mm", ".out")
    val process = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).redirectOutput(out.toFile).start()
    try {
      if (process.waitFor(60, TimeUnit.SECONDS)) (process.exitValue(), new String(Files.readAllBytes(out)))
      else {
        process.destroyForcibly()
        (-1, s"$mainClass did not end within 60 s")
      }
    } finally Files.delete(out)
  }

  def tempFile(suffix: String, content: String): String = {
    val path = Files.createTempFile("mm", suffix)
    Files.writeString(path, content)
    path.toString
  }

  def mongoArgs(collection: String): Seq[String] = Seq("-database=test", s"-collection=$collection", s"-port=$mongoPort")
}
