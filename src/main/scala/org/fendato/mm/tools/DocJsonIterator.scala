/*
 * Streams documents from a search server as compact JSON strings, one per call to next.
 * Construction fetches the match count from an XML response to fix the last index. next loads a
 * new block of up to blockSize documents whenever the position lands on a block boundary, through
 * loadBuffer, which chains loadJson (HTTP fetch with retries) and parseBuffer (extracts the docs
 * array). The mutable curPos and buffer are shared by hasNext and next, so calls must follow each
 * other in sequence. A small app prints every document for a server and query given on the command
 * line.
 */
package org.fendato.mm.tools

import org.json4s._
import org.json4s.native.JsonMethods._
import scalaj.http.Http

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

class DocJsonIterator(server: String,
                      query: String) extends Iterator[String] {

  def this(server: String,
           isPrePrint: Boolean) {
    // The two queries select documents either inside or outside the same pre-prints collection.
    this(server, if (isPrePrint) "collection:(\"09-preprints\")"
                 else "*%20AND%20NOT%20collection:(%2209-preprints%22)")
  }

  val blockSize: Int = 100
  /**
   * Index of the final document: a total of 250 gives 249; a failed or zero count gives -1.
   */
  private val last: Int = {
    // Runs a network request during construction; a failed request counts as 0, which makes last
    // -1 and hasNext false from the start.
    val total = getTotal.getOrElse(0)
    if (total > 0) total - 1 else -1
  }
  private var curPos: Int = 0
  /**
   * Starts as an empty Some so hasNext can be true before any block is loaded; None marks a failed
   * load and ends iteration.
   */
  private var buffer: Option[Seq[JValue]] = Some(Seq())

  // Get number of documents from this iterator
  private def getTotal: Option[Int] = {
    val url = s"$server?output=xml&lang=en&from=0&sort=&format=summary&count=0&fb=&page=1&skfp=&index=tw&q=$query"
    val response = Http(url).timeout(60000, 600000).asString
    if (response.isSuccess) {
      val body = response.body
      // A body without numFound counts as zero documents rather than as a failure.
      val numFound = "numFound=\"(\\d+)\"".r.findFirstMatchIn(body) match {
        case Some(mat) => mat.group(1).toInt
        case None => 0
      }
      Some(numFound)
    } else None
  }

  // Loads the buffer for the iterator, with the position of its first document
  @tailrec
  private def loadBuffer(cPos: Int): Either[Throwable, (Seq[JValue], Int)] = {
    val ret: Either[Throwable, Seq[JValue]] = loadJson(cPos) flatMap (content => {
      parseBuffer(cPos, content) match {
        case Right(seq) =>
          if (seq.isEmpty) Left(new Exception(s"Empty sequence. cPos=$cPos"))
          else Right(seq)
        case Left(exception) => Left(exception)
      }
    })

    ret match {
      case Right(seq) => Right((seq, cPos))
      // On the final block the error is returned instead of skipping: with last 249 and cPos 200,
      // 300 > 249, so no further block is tried.
      case Left(exception) if cPos + blockSize > last => Left(exception)
      case Left(exception) =>
        println(s"ERROR: fatal error loading buffer msg=${exception.getMessage} cPos=$cPos. Jumping to next input block")
        // A failing or empty block is skipped whole, retrying at the next block boundary up to
        // the last document.
        loadBuffer(cPos + blockSize)
    }
  }

  // Loads the json files fetched from the server
  private def loadJson(cPos: Int,
                       times: Int = 0): Either[Throwable, String] = {
    // Allows attempts with times 0 to 9; a non-success status retries at once, while a thrown
    // exception first sleeps (times + 1) minutes, for example 1 minute after the first throw.
    if (times >= 10) Left(new Exception("Max load json times reached"))
    else {
      if (times > 0) {
        val url = s"$server?output=json&lang=en&from=${cPos + 1}&sort=&format=summary&count=$blockSize&fb=&page=1&skfp=&index=tw&q=$query"
        println(s"! loadJson cPos=$cPos times=$times url=$url")
      }
      // Block starts must be multiples of blockSize; the server's from is 1-based, so cPos 200
      // requests from=201.
      val posInBlock: Int = cPos % blockSize
      if (posInBlock != 0) Left(new Exception(s"Wrong cPos[$cPos] value"))
      else {
        val url = s"$server?output=json&lang=en&from=${cPos + 1}&sort=&format=summary&count=$blockSize&fb=&page=1&skfp=&index=tw&q=$query"
        Try {
          val response = Http(url).timeout(60000, 600000).asString
          if (response.isSuccess) Right(response.body)
          else loadJson(cPos, times + 1)
        } match {
          case Success(content) => content
          case Failure(_) =>
            Thread.sleep((times + 1) * 60 * 1000)
            loadJson(cPos, times + 1)
        }
      }
    }
  }

  // Parse the json files fetched from the server
  private def parseBuffer(cPos: Int,
                          content: String): Either[Throwable, Seq[JValue]] = {
    // An empty body raises IllegalArgumentException here, thrown rather than returned as a Left.
    require (content.nonEmpty)

    Try {
      val json = parse(content)
      val docs = json \ "diaServerResponse" \ "response" \ "docs"
      // Uses the children of the first entry under docs; a missing path yields an empty sequence,
      // which loadBuffer rejects.
      docs.children.headOption match {
        case Some(head) => head.children
        case None => Seq()
      }
    } match {
      case Success(documents) => Right(documents)
      case Failure(exception) =>
        val url = s"$server?output=json&lang=en&from=${cPos + 1}&sort=&format=summary&count=$blockSize&fb=&page=1&skfp=&index=tw&q=$query"
        exception.printStackTrace()
        println(s"ERROR: skipping element exception:$exception content=$content url=$url")
        Left(exception)
    }
  }

  override def hasNext: Boolean = buffer.isDefined && (curPos <= last)

  override def next(): String = {
    if (!hasNext) throw new NoSuchElementException()
    val posInBlock: Int = curPos % blockSize
    if (posInBlock == 0) { // Loads a new block
      println(s"+++$curPos")
      loadBuffer(curPos) match {
        case Right((seq, start)) =>
          buffer = Some(seq)
          // start can be ahead of curPos when blocks were skipped; it is still a multiple of
          // blockSize, so posInBlock stays 0. If block 100 fails and block 200 loads, reading
          // resumes at document 200.
          curPos = start
        case Left(exception) =>
          println(s"ERROR: ${exception.getMessage}")
          exception.printStackTrace()
          buffer = None
      }
    }

    buffer match {
      case Some(seq) =>
        val ref: JValue = seq(posInBlock)
        curPos += 1 //starts from the next element
        compact(render(ref))
      // After a failed load this yields an empty string; buffer being None makes hasNext false
      // afterwards.
      case None => new NoSuchElementException()
        ""
    }
  }
}

object DocJsonIteratorApp extends App {
  private def usage(): Unit = {
    System.err.println("usage: DocJsonIteratorApp <server> <query>")
    System.exit(1)
  }

  // usage exits with status 1, so the iterator is only built with at least two arguments.
  if (args.length < 2) usage()

  val iterator = new DocJsonIterator(args(0), args(1))

  iterator.foreach(json => {
    println("================================================================================")
    println(json)
  })
}
