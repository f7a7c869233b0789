package org.fendato.mm.tools

/**
 * Url to access different VHL data from pesquisa website
 */
object ServerUrls {
  /**
   * Both base URLs end with a slash, before any appended query string.
   */
  val PORTAL = sys.props.getOrElse("portal.url", "https://pesquisa.bvsalud.org/portal/")
  val COVID19 = sys.props.getOrElse("covid19.url", "https://search.bvsalud.org/global-literature-on-novel-coronavirus-2019-ncov/")
}
