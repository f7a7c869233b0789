/*
 * Streams every document of one indexed database from a paged JSON catalog API, yielding each as
 * compact JSON text. At construction the iterator asks once for the total count. `next` then
 * fetches pages of `blockSize` documents by offset and keeps the current page in `buffer`, with
 * that page's offset in `pageStart`. `loadBuffer` and `loadJson` retry or step past offsets that
 * fail, so a page can start later than requested, and `next` realigns `curPos` to the page
 * actually loaded. `FIAdminIteratorApp` prints each document of the database named on the command
 * line.
 */
package org.fendato.mm.tools

import org.json4s.native.JsonMethods.{compact, render}
import org.json4s.native.JsonParser.parse
import org.json4s.{JArray, JValue}
import scalaj.http.{Http, HttpResponse}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

class FIAdminIterator(database: String) extends Iterator[String] {
  /**
   * The system property `fiadmin.url` overrides this base URL, and query parameters are appended
   * to it directly.
   */
  val server = sys.props.getOrElse("fiadmin.url", "https://catalog-api.example/api/bibliographic/")
  val blockSize = 100
  /**
   * Index of the final document. A failed count request and a count of zero both give -1, and
   * `hasNext` then reports nothing to read.
   */
  private val last: Int = getTotal.getOrElse(0) match {
    case n if n > 0 => n - 1
    case _ => -1
  }
  private var curPos: Int = 0
  private var pageStart: Int = 0
  /**
   * Starting as an empty `Some` keeps `hasNext` true before the first page, so the first `next`
   * call loads it. `None` after a failed load ends iteration.
   */
  private var buffer: Option[Seq[JValue]] = Some(Seq())

  private def getTotal: Option[Int] = {
    val url: String = server + "?format=json&limit=1&indexed_database=" + database
    // Allows 60 seconds to connect and 600 seconds to read.
    val response: HttpResponse[String] = Http(url).timeout(60000, 600000).asString
    if (response.isSuccess) {
      val body = response.body
      // The count is taken from the raw body with a regex that needs at least one space after the
      // colon. With no match the count is 0, `last` becomes -1 and nothing is read.
      val numFound: Int = "\"total_count\": +(\\d+)".r.findFirstMatchIn(body) match {
        case Some(mat) => mat.group(1).toInt
        case None => 0
      }
      Some(numFound)
    } else None
  }

  @tailrec
  private def loadBuffer(cPos: Int): Either[Throwable,(Seq[JValue],Int)] = {
    loadJson(cPos).flatMap { case (content,currentPos) =>
      parseBuffer(currentPos, content) match {
        case Right(seq) =>
          // An empty page counts as a failure, so the retry below moves one offset ahead.
          if (seq.isEmpty) {
            Left(new Exception("Empty sequence. cPos=" + currentPos))
          } else {
            Right((seq, currentPos))
          }
        case Left(exception) => Left(exception)
      }
    } match {
      case Right(loaded) => Right(loaded)
      case Left(exception) if cPos > last => Left(exception)
      case Left(exception) =>
        println(s"ERROR: fatal error loading buffer msg=${exception.getMessage} cPos=$cPos. Jumping to 1 documents ahead.")
        // Any failure moves one offset ahead and tries again, so a bad page start ends the run only
        // past the last document.
        loadBuffer(cPos + 1)
    }
  }

  private def loadJson(cPos: Int,
                       times: Int = 0): Either[Throwable,(String,Int)] = {
    // This bound also ends the chain of 4xx skips below.
    if (cPos > last) {
      Left(new IllegalArgumentException(s"cPos[$cPos] > last[$last]"))
    } else if (times >= 5) {
        Left(new Exception("Max load json times reached"))
    } else {
      val url = server + "?format=json&limit=" + blockSize + "&indexed_database=" + database + "&offset=" + cPos
      Try {
        val response: HttpResponse[String] = Http(url).timeout(60000, 600000).asString
        if (response.isSuccess) {
          Right((response.body, cPos))
        } else {
          println(s"! loadJson times=$times cPos=$cPos url=$url response.code=${response.code}")
          if (response.is4xx) {
            println(s"! loadJson - skipping 1 document. Reloading from position ${cPos + 1}")
            // Skipping restarts the attempt count at 0 for the new offset.
            loadJson(cPos + 1)
          } else {
            // The wait grows linearly, 1 minute after the first failure up to 5 after the fifth,
            // so one offset can stall for 15 minutes before giving up.
            Thread.sleep((times + 1) * 60 * 1000)
            println(s"! loadJson - retrying loadJson call. times=${times + 1}")
            loadJson(cPos, times + 1)
          }
        }
      } match {
        case Success(content) => content
        case Failure(exception) =>
          println(s"! loadJson times=$times cPos=$cPos url=$url exception=${exception.getMessage}")
          Thread.sleep((times + 1) * 60 * 1000)
          loadJson(cPos, times + 1)
      }
    }
  }

  private def parseBuffer(cPos: Int,
                          content: String): Either[Throwable,Seq[JValue]]  = {
    // This check runs outside the `Try`, so an empty body throws out of `next` instead of becoming
    // a `Left`.
    require (content.nonEmpty)

    Try {
      val json = parse(content)
      json \ "objects" match {
        case JArray(elems) => elems
        // A missing or non-array `objects` gives an empty page, which `loadBuffer` rejects.
        case _ => Seq()
      }
    } match {
      case Success(documents) => Right(documents)
      case Failure(exception) =>
        val url: String = server + "?format=json&limit=" + blockSize + "&indexed_database=" + database + "&offset=" + cPos
        exception.printStackTrace()
        println(s"ERROR: skipping element exception:$exception content=$content url=$url")
        Left(exception)
    }
  }

  /** Returns true if at least one more element is available */
  override def hasNext: Boolean = buffer.isDefined && (curPos <= last)

  /** Returns the next element or throws an exception */
  override def next(): String = {
    if (!hasNext) throw new NoSuchElementException()

    // Example: a page loaded at offset 3 sets `pageStart` to 3, and after 100 documents `curPos`
    // is 103, so (103-3)%100 is 0 and the next page loads.
    val posInBlock: Int = (curPos - pageStart) % blockSize

    // A new page is fetched every `blockSize` documents from where the last one started, which is
    // past `curPos` when offsets were skipped.
    if (posInBlock == 0) {
      println("+++" + curPos)
      loadBuffer(curPos) match {
        case Right((seq, start)) =>
          buffer = Some(seq)
          // Counting continues from the offset the page really starts at.
          curPos = start
          pageStart = start
        case Left(exception) =>
          println("ERROR: " + exception.getMessage)
          exception.printStackTrace()
          buffer = None
      }
    }

    buffer match {
      case Some(seq) =>
        val ret = compact(render(seq(posInBlock)))
        curPos += 1
        ret
      // A failed load gives an empty string for this call, and `hasNext` is false afterwards.
      case None => new NoSuchElementException()
        ""
    }
  }
}

object FIAdminIteratorApp extends App {
  private def usage(): Unit = {
    System.err.println("usage: FIAdminIteratorApp <database>")
    System.exit(1)
  }

  // Exits with status 1 before `args(0)` is read.
  if (args.length < 1) usage()

  val iterator: FIAdminIterator = new FIAdminIterator(args(0))

  iterator.foreach { json =>
    println("================================================================================")
    println(json)
  }
}
