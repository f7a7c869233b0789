package org.fendato.mm.tools

import org.apache.poi.ss.usermodel.{Cell, CellType, Row}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
  * A class for reading the rows of an Excel sheet as sequences of strings.
  *
  * @param inputFile the complete path of the Excel file to be read
  * @param sheetName the name of the Excel sheet to be read
  */
class ImportExcel(inputFile: String,
                  sheetName: String = "Sheet1") {
  private val workbook = new XSSFWorkbook(inputFile)
  private val sheet = workbook.getSheet(sheetName)
  /**
   * One iterator is shared, so rows handed out by getRowList are consumed and a second call
   * continues after them.
   */
  private val rowIterator = sheet.rowIterator.asScala

  private val numberOfColumns: Try[Int] = Try {
    if (rowIterator.isEmpty) 0
    else {
      val row0 = sheet.getRow(0)
      // getLastCellNum is one past the last cell index, so first 0 and last 5 give 5 columns,
      // counting blank gaps.
      row0.getLastCellNum - row0.getFirstCellNum
    }
  }

  private val header: Try[Seq[String]] = Try {
    if (rowIterator.isEmpty) Seq.empty
    else sheet.getRow(0).cellIterator().asScala.toSeq.map {
      // A non-string header cell throws, so header becomes Failure and getHeader returns None.
      cell => cell.getStringCellValue.trim
    }
  }

  // Reads rows until one with at most one physical cell is found, skipping rows that yield no cells
  private def getNextRow(pos: Int): LazyList[Seq[String]] = {
    if (!rowIterator.hasNext) LazyList.empty
    else {
      val nextRow = rowIterator.next()
      // A row with at most one physical cell ends the whole list rather than being skipped.
      if (nextRow.getPhysicalNumberOfCells <= 1) LazyList.empty
      else {
        val seq = nextRow.getFirstCellNum.toInt.until(nextRow.getLastCellNum).foldLeft(Seq.empty[String]) {
          case (sq, idx) =>
            // Missing cells come back blank, so each value stays at its column position.
            val cel: Cell = nextRow.getCell(idx, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)
            cel.getCellType match {
              case CellType.STRING => sq :+ cel.getStringCellValue
              case CellType.BLANK => sq :+ ""
              case CellType.NUMERIC => sq :+ cel.toString
              case _ =>
                println("Error: cell type not espected. Replacing it by '???'")
                sq :+ "???"
            }
        }
        if (seq.isEmpty) getNextRow(pos + 1)
        else seq #:: getNextRow(pos + 1)
      }
    }
  }

  /**
    * Tries to compute the number of columns of the input Excel sheet
    */
  def getNumberOfColumns: Try[Int] = numberOfColumns

  /**
    * Obtains the header of the input Excel sheet if it exists
    */
  def getHeader: Option[Seq[String]] = header match {
    case Failure(_) => None
    case Success(value) => Some(value)
  }

  /**
    * get the rows of the input Excel sheet as a list of sequence of strings
    */
  def getRowList: LazyList[Seq[String]] = getNextRow(1)
}
