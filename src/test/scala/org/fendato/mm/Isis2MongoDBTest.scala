/*
 * Builds the same three records in two forms: an ISIS master (.mst plus .xrf) and an ISO 2709
 * file. It then runs Isis2MongoDB with a conversion table that maps tags 10, 20 and 30 and
 * subfield 20^a. The master test checks that deleted MFN 2 is skipped, that repeated fields and
 * subfields become lists, and that -idField upserts. The ISO test checks -count and the default
 * _updd date.
 */
package org.fendato.mm

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.fendato.mm.Support._

import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}
import scala.jdk.CollectionConverters._

class Isis2MongoDBTest {
  // Record 2 is deleted; record 1 repeats field 20 with subfields
  private val records = Seq(
    (true, Seq(10 -> "São Paulo", 20 -> "Smith^aJohn", 20 -> "Doe^aJane", 30 -> "r1")),
    (false, Seq(10 -> "Gone", 30 -> "r2")),
    (true, Seq(10 -> "Third", 20 -> "Solo^bX", 30 -> "r3")))
  /**
   * 20^a maps only the ^a subfields of field 20, while 20 maps the whole field contents.
   */
  private val table = tempFile(".txt", "10 => title\n20 => authors\n20^a => firstNames\n30 => id\n")

  /**
   * Little-endian byte order, the order the bruma.iterator reader in the stubs folder uses.
   */
  private def le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

  /** NAME.mst and NAME.xrf as ../shared/isis-formats.md lays them out */
  private val master: String = {
    val name = Files.createTempDirectory("isis").resolve("base").toString
    // The control record holds 0, then the next MFN to assign, records.size + 1 = 4; the reader
    // takes 4 - 1 = 3 as the last MFN.
    val mst = le(4096).putInt(0).putInt(records.size + 1)
    // The first int of each 512-byte .xrf block is not a pointer: the reader skips it, so the
    // pointer for MFN 1 lands at byte 4.
    val xrf = le(512).putInt(-1)
    // Records begin after the 64-byte control record.
    mst.position(64)
    records.zipWithIndex.foreach { case ((active, fields), i) =>
      val pos = mst.position()
      val data = fields.map(_._2.getBytes(ISO_8859_1))
      // An 18-byte leader and 6-byte directory entries come before the data. For record 1 with
      // four fields, base = 18 + 24 = 42.
      val base = 18 + 6 * fields.size
      // The leader holds the MFN, record length, an int and a short of 0, base, field count, and
      // status 0 for active or 1 for deleted. The reader finds base at byte 12, the count at 14
      // and the status at 16.
      mst.putInt(i + 1).putShort((base + data.map(_.length).sum).toShort).putInt(0).putShort(0)
        .putShort(base.toShort).putShort(fields.size.toShort).putShort((if (active) 0 else 1).toShort)
      // Each entry holds tag, offset from base and length, and the fold carries the running
      // offset: 0, then 9 after "São Paulo".
      data.zip(fields).foldLeft(0) { case (at, (bytes, (tag, _))) =>
        mst.putShort(tag.toShort).putShort(at.toShort).putShort(bytes.length.toShort)
        at + bytes.length
      }
      data.foreach(mst.put)
      // The pointer packs the block into multiples of 2048 plus the offset in the block. Position
      // 64 gives 2048 + 64 = 2112, which the reader turns back into (1 - 1) * 512 + 64 = 64. A
      // deleted record is marked by a negative pointer.
      val pointer = (pos / 512 + 1) * 2048 + pos % 512
      xrf.putInt(if (active) pointer else -pointer)
    }
    Files.write(java.nio.file.Path.of(name + ".mst"), mst.array())
    Files.write(java.nio.file.Path.of(name + ".xrf"), xrf.array())
    name
  }

  /** ISO 2709 records with '#' terminators, in 80-character lines */
  private val iso: String = {
    // Each directory entry is 12 characters: a 3-digit tag, a 4-digit length that counts the '#'
    // terminator, and a 5-digit start. ISO 8859-1 gives one byte per character here, so character
    // counts equal byte offsets.
    val text = records.map { case (_, fields) =>
      val dir = fields.foldLeft((0, "")) { case ((start, d), (tag, value)) =>
        (start + value.length + 1, d + f"$tag%03d${value.length + 1}%04d$start%05d")
      }._2
      // 24 leader characters, the directory and the '#' after it. The reader gets the field count
      // back as (base - 25) / 12.
      val base = 24 + dir.length + 1
      val data = fields.map(_._2 + "#").mkString + "#"
      // A 24-character leader: the record length in 5 digits, 7 zeros, base in 5 digits at offset
      // 12, and 7 zeros.
      f"${base + data.length}%05d0000000$base%05d0000000" + dir + "#" + data
    }.mkString.grouped(80).mkString("\n")
    val path = Files.createTempFile("mm", ".iso")
    Files.write(path, text.getBytes(ISO_8859_1))
    path.toString
  }

  private def isis2Mongo(collection: String, options: String*): String = {
    val (code, out) = run("org.fendato.mm.Isis2MongoDB", Seq(s"-convTable=$table") ++ mongoArgs(collection) ++ options: _*)
    assertEquals(0, code, out)
    out
  }

  @Test
  def loadsMasterFileUpsertingByIdField(): Unit = {
    val out = isis2Mongo("master", s"-master=$master", "-idField=30", "--noUpdDate")
    assertTrue(out.contains("Record mfn=2 is not active"), out)
    // The .mst suffix is also accepted. With -idField=30 and --append, the second load replaces r1
    // and r3 instead of adding copies.
    isis2Mongo("master", s"-master=$master.mst", "-idField=30", "--noUpdDate", "--append")
    val docs = Support.docs("master").sortBy(_.getString("id"))
    assertEquals(Seq("r1", "r3"), docs.map(_.getString("id")))
    assertEquals("São Paulo", docs.head.getString("title"))
    // Repeated field 20 becomes a list of whole contents, and 20^a a list of the ^a subfields.
    assertEquals(List("Smith^aJohn", "Doe^aJane"), docs.head.getList("authors", classOf[String]).asScala.toList)
    assertEquals(List("John", "Jane"), docs.head.getList("firstNames", classOf[String]).asScala.toList)
    // Record 3's field 20 has only a ^b subfield, so firstNames is an empty string.
    assertEquals("", docs(1).getString("firstNames"))
    assertTrue(docs.forall(!_.containsKey("_updd")))
  }

  @Test
  def loadsIsoFileUpToCount(): Unit = {
    // The ISO file has no deleted flag, so r2 is loaded, and -count=2 stops before r3.
    isis2Mongo("iso", s"-iso=$iso", "-count=2")
    val docs = Support.docs("iso").sortBy(_.getString("id"))
    assertEquals(Seq("r1", "r2"), docs.map(_.getString("id")))
    assertEquals("São Paulo", docs.head.getString("title"))
    assertEquals(List("John", "Jane"), docs.head.getList("firstNames", classOf[String]).asScala.toList)
    assertNotNull(docs.head.getDate("_updd"))
  }
}
