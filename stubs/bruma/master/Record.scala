// Stand-in for the bruma ISIS library's record classes (not the real library): only the members
// that Isis2MongoDB calls. See ../shared/isis-formats.md for the layouts read.
package bruma.master

import scala.jdk.CollectionConverters._

class Record(mfn: Int, active: Boolean, fields: Seq[Field]) {
  def getMfn: Int = mfn

  /** False for a deleted record */
  def isActive: Boolean = active

  /** The fields with that tag, in record order */
  def getFieldList(tag: Int): java.util.List[Field] = fields.filter(_.tag == tag).asJava
}

class Field(val tag: Int, content: String) {
  def getContent: String = content

  /** A subfield runs from '^' and its code to the next '^' or the field's end; codes ignore case */
  def getSubfield(code: Char, occurrence: Int): Subfield =
    content.split('^').toSeq.drop(1).filter(_.nonEmpty)
      .filter(_.head.toLower == code.toLower)
      .drop(occurrence - 1).headOption
      .map(sub => new Subfield(sub.tail)).orNull
}

class Subfield(content: String) {
  def getContent: String = content
}
