/*
 * Parses -key=value command-line arguments, opens the chosen sheet through ImportExcel and prints
 * its column count, its header and then each row joined by a separator. As an App, the body runs
 * top to bottom, so parsing and the check for "excel" finish before importE is called at the end.
 */
package org.fendato.mm.tools

object ImportExcelTest extends App {

  private def usage(): Unit = {
    System.err.println("usage: ImportExcelTest <options>")
    System.err.println("Options:")
    System.err.println("\t-excel=<fileName>")
    System.err.println("\t[-sheet=<sheetName]")
    System.err.println("\t[-separator=<char>]")
    System.exit(1)
  }

  if (args.length<1)
    usage()

  /**
   * A split into two parts drops the first character of the key, so "-excel=a.xlsx" gives
   * ("excel", "a.xlsx"); an argument without '=' drops two characters, so "--flag" gives ("flag",
   * "").
   */
  private val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      val split = par.split(" *= *", 2)
      if (split.length == 1) map + ((split(0).substring(2), ""))
      else if (split.length == 2) map + ((split(0).substring(1), split(1)))
      else {
        usage()
        map
      }
  }
  // usage exits with status 1, so parameters("excel") below is only reached when the key exists.
  if (!parameters.contains("excel")) {
    usage()
  }

  private val excel = parameters("excel")                      // Input excel file name
  private val sheet = parameters.get("sheet")                  // Excel sheet name
  /**
   * Only the first character of the separator value is used; an empty value keeps the default.
   */
  private val separator = parameters.get("separator").flatMap(_.headOption) // Separator character for the printed columns

  private def importE(excel:String,
                      sheet:Option[String],
                      separator: Option[Char]): Unit = {
    val impE = new ImportExcel(excel, sheet.getOrElse("Sheet1"))
    // With no separator the two-character string "¨¨" is used; because the two branches have
    // different types, toString turns either into a String.
    val sep = separator.getOrElse("¨¨").toString

    // -1 is printed when counting the columns failed.
    println(s"\nNumber of columns:${impE.getNumberOfColumns.getOrElse(-1)}")
    println(s"\nHeader: ${impE.getHeader.getOrElse(Seq()).mkString(sep)}")
    println(s"\n")
    println("======================================================")
    // The rows are read lazily as they are printed, and reading stops at the first row with at
    // most one physical cell.
    impE.getRowList.foreach {
      seq =>
        println(seq.mkString(sep))
        println("__________________________________________________")
    }
  }

  importE(excel, sheet, separator)
}
