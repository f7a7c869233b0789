// Stand-in for the bruma ISIS library's record iterators (not the real library): only the members
// that Isis2MongoDB calls, reading ISIS master files and ISO 2709 files as ../shared/isis-formats.md
// describes them.
package bruma.iterator

import bruma.master.{Field, Record}

import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.nio.{ByteBuffer, ByteOrder}

abstract class AbstractRecordIterator extends java.util.Iterator[Record] {
  protected val records: Iterator[Record]

  override def hasNext: Boolean = records.hasNext

  override def next(): Record = records.next()

  def close(): Unit
}

/** Reads the records of NAME.mst, through NAME.xrf, in MFN order */
class IsisRecordIterator(master: String, encoding: String) extends AbstractRecordIterator {
  private val name = master.stripSuffix(".mst")
  private val mst = new RandomAccessFile(name + ".mst", "r")
  private val xrf = new RandomAccessFile(name + ".xrf", "r")

  private def read(file: RandomAccessFile, pos: Long, len: Int): ByteBuffer = {
    val bytes = new Array[Byte](len)
    file.seek(pos)
    file.readFully(bytes)
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
  }

  // NXTMFN in the control record is the next MFN to assign
  private val lastMfn = read(mst, 0, 8).getInt(4) - 1

  protected val records: Iterator[Record] = (1 to lastMfn).iterator.flatMap { mfn =>
    val pointer = read(xrf, (mfn - 1) / 127 * 512L + 4 + (mfn - 1) % 127 * 4, 4).getInt(0)
    if (pointer == 0) None
    else if (pointer < 0) Some(new Record(mfn, false, Nil))
    else Some(readRecord(mfn, (pointer / 2048 - 1) * 512L + pointer % 512))
  }

  private def readRecord(mfn: Int, pos: Long): Record = {
    val leader = read(mst, pos, 18)
    val base = leader.getShort(12)
    val nvf = leader.getShort(14)
    val dir = read(mst, pos + 18, nvf * 6)
    val entries = (0 until nvf).map(i => (dir.getShort(i * 6), dir.getShort(i * 6 + 2), dir.getShort(i * 6 + 4)))
    val data = read(mst, pos + base, entries.map { case (_, p, len) => p + len }.maxOption.getOrElse(0)).array()
    new Record(mfn, leader.getShort(16) == 0, entries.map { case (tag, p, len) => new Field(tag, new String(data, p, len, encoding)) })
  }

  def close(): Unit = {
    mst.close()
    xrf.close()
  }
}

/** Reads the records of an ISO 2709 file, numbering them 1, 2, 3... */
class ISO2709RecordIterator(iso: String, encoding: String) extends AbstractRecordIterator {
  // Line breaks are no part of any record
  private val bytes = Files.readAllBytes(Paths.get(iso)).filter(b => b != '\r' && b != '\n')

  private def number(pos: Int, len: Int): Int = new String(bytes, pos, len, StandardCharsets.US_ASCII).toInt

  protected val records: Iterator[Record] = Iterator.unfold((0, 1)) { case (pos, mfn) =>
    if (pos >= bytes.length) None
    else Some((readRecord(pos, mfn), (pos + number(pos, 5), mfn + 1)))
  }

  // Fields are read by the directory's lengths, without their terminators
  private def readRecord(pos: Int, mfn: Int): Record = {
    val base = number(pos + 12, 5)
    val fields = (0 until (base - 25) / 12).map { i =>
      val entry = pos + 24 + i * 12
      new Field(number(entry, 3), new String(bytes, pos + base + number(entry + 7, 5), number(entry + 3, 4) - 1, encoding))
    }
    new Record(mfn, true, fields)
  }

  def close(): Unit = ()
}
