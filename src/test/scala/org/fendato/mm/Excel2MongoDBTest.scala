/*
 * Writes a small xlsx sheet with a header and four rows, then runs Excel2MongoDB and
 * ImportExcelTest in child JVMs through Support. The tests check the conversion table, upserts by
 * id column, append and replace modes, the _updd date, the exit status on a failed write and the
 * printed sheet.
 */
package org.fendato.mm

import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.fendato.mm.Support._

import java.io.FileOutputStream
import java.nio.file.Files

class Excel2MongoDBTest {
  private val excel: String = {
    val path = Files.createTempFile("mm", ".xlsx").toString
    val workbook = new XSSFWorkbook()
    val sheet = workbook.createSheet("Data")
    // Row C3 has a fourth cell beyond the three header columns, and the program must report it as
    // not convertible.
    Seq(Seq("Code", "Name", "Qty"), Seq("A1", "Apple", 3), Seq("B2", "Banana", 5),
        Seq("C3", "Cherry", 7, "extra"), Seq("D4", "Date", 9)).zipWithIndex.foreach { case (cells, r) =>
      val row = sheet.createRow(r)
      cells.zipWithIndex.foreach {
        case (s: String, c) => row.createCell(c).setCellValue(s)
        // Numbers are stored as doubles, so they read back as "3.0" and "5.0".
        case (n: Int, c) => row.createCell(c).setCellValue(n.toDouble)
      }
    }
    val out = new FileOutputStream(path)
    workbook.write(out)
    out.close()
    path
  }
  /**
   * Only Code and Name are renamed, so the unlisted Qty column keeps its header name.
   */
  private val table = tempFile(".txt", "Code => code\nName => name\n")

  private def excel2Mongo(collection: String, options: String*): String = {
    val (code, out) = run("org.fendato.mm.Excel2MongoDB", Seq(s"-excel=$excel", "-stylesheet=Data") ++ mongoArgs(collection) ++ options: _*)
    assertEquals(0, code, out)
    out
  }

  @Test
  def loadsRowsAndReplacesThemByIdColumn(): Unit = {
    val out = excel2Mongo("fruits", s"-convTable=$table", "-idCol=code")
    assertTrue(out.contains("Row [C3|Cherry|7.0|extra] could not be converted"), out)
    // With --append and -idCol=code, the second run replaces by code, so A1, B2 and D4 stay single
    // documents. C3 never appears.
    excel2Mongo("fruits", s"-convTable=$table", "-idCol=code", "--append")
    val fruits = docs("fruits")
    assertEquals(Seq("A1", "B2", "D4"), fruits.map(_.getString("code")).sorted)
    val apple = fruits.find(_.getString("code") == "A1").get
    assertEquals("Apple", apple.getString("name"))
    assertEquals("3.0", apple.getString("Qty"))
    // _updd is written unless --noUpdDate is given.
    assertNotNull(apple.getDate("_updd"))
  }

  @Test
  def appendAddsAndNoUpdDateLeavesTheDateOut(): Unit = {
    // The counts go 3, then 6 with --append, then 3 again, so a run without --append clears what
    // came before.
    excel2Mongo("plain", "--noUpdDate")
    assertEquals(3, docs("plain").size)
    assertTrue(docs("plain").forall(doc => !doc.containsKey("_updd") && doc.containsKey("Code")))
    excel2Mongo("plain", "--append")
    assertEquals(6, docs("plain").size)
    excel2Mongo("plain")
    assertEquals(3, docs("plain").size)
  }

  @Test
  def aFailedWriteByIdColumnEndsInError(): Unit = {
    // Binding port 0 and closing the socket leaves a free port with no server behind it. The write
    // must fail there, exit with 1 and print "Conversion ERROR".
    val socket = new java.net.ServerSocket(0)
    socket.close()
    val (code, out) = run("org.fendato.mm.Excel2MongoDB", s"-excel=$excel", "-stylesheet=Data", "-database=test",
                          "-collection=none", s"-port=${socket.getLocalPort}", "-idCol=Code", "--append")
    assertEquals(1, code, out)
    assertTrue(out.contains("Conversion ERROR"), out)
  }

  @Test
  def importExcelTestPrintsHeaderAndRows(): Unit = {
    // ImportExcelTest prints the column count, the header and each row joined by the separator,
    // with numbers as doubles.
    val (code, out) = run("org.fendato.mm.tools.ImportExcelTest", s"-excel=$excel", "-sheet=Data", "-separator=|")
    assertEquals(0, code, out)
    assertTrue(out.contains("Number of columns:3"), out)
    assertTrue(out.contains("Header: Code|Name|Qty"), out)
    assertTrue(out.contains("\nB2|Banana|5.0\n"), out)
  }
}
