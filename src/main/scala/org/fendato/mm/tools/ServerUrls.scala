package org.fendato.mm.tools

/**
 * Url to access different VHL data from pesquisa website
 */
object ServerUrls {
  /**
   * Both base URLs end with a slash, before any appended query string.
   */
  val PORTAL = "https://pesquisa.bvsalud.org/portal/"
  val COVID19 = "https://search.bvsalud.org/global-literature-on-novel-coronavirus-2019-ncov/"
}
