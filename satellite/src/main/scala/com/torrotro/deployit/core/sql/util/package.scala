/*
 * Splits lists of values into chunks no larger than the dialect's in-clause limit, so that no
 * single SQL IN list exceeds what the database accepts. Callers either supply a query function
 * that runs once per chunk, or get back a textual condition or a sequence of InCondition objects
 * to build queries with. Literal values placed into SQL text are escaped by doubling single
 * quotes. All chunking reads the limit from the implicit SchemaInfo.
 */
package com.torrotro.deployit.core.sql

import java.util.{ArrayList => JArrayList, List => JList}

import scala.jdk.CollectionConverters._

package object util {

  def queryWithInClause[T, X](input: Seq[T])(querySubGroup: Seq[T] => Iterable[X])(implicit schemaInfo: SchemaInfo): List[X] = {
    // Runs one query per chunk and concatenates the results in chunk order; empty input runs no
    // query and returns an empty list.
    input.grouped(schemaInfo.sqlDialect.inClauseLimit).flatMap(querySubGroup).toList
  }

  def queryStringWithInClause[X](values: Iterable[String])(queryString: String, columnName: String, marker: String)(executeQuery: String => List[X])(implicit schemaInfo: SchemaInfo): List[X]  = {
    val inClauseValuesFragment = values.grouped(schemaInfo.sqlDialect.inClauseLimit).map { s =>
      s.map(escapeLiteral).mkString("'", "', '", "'")
    }.mkString(s"$columnName in (", s") or $columnName in (", ")")
    // Only the text ":marker" is replaced, so the query string must contain the marker prefixed by
    // a colon.
    executeQuery(queryString.replace(":" + marker, inClauseValuesFragment))
  }

  // Returns the loaded entries in the order of the input ids
  def queryWithInClausePreserveOrder[T, X](input: Seq[T], extractId: X => T)(querySubGroup: Seq[T] => Iterable[X])(implicit schemaInfo: SchemaInfo): List[X] = {
    queryWithInClause(input) { subGroup =>
      val loaded = querySubGroup(subGroup).map(entry => extractId(entry) -> entry).toMap
      // Ids with no loaded entry are dropped. If several entries share an id, the last one mapped
      // wins.
      subGroup.flatMap(key => loaded.get(key))
    }
  }

  def prepareAndGetInConditions(references: Set[String], columnName: Selectable)(implicit schemaInfo: SchemaInfo): Seq[InCondition] = {
    val inConditions = new JArrayList[InCondition]()
    // Each chunk from processReferences becomes one InCondition, in the set's iteration order.
    processReferences(references.toSeq.asJava.subList(0, references.size))(schemaInfo).stream()
      .forEach((chunk: JList[String]) => inConditions.add(SqlCondition.in(columnName, chunk.asScala.toSeq)))
    inConditions.asScala.toSeq
  }

  def prepareAndGetInConditionString(references: Set[String], columnName: Selectable)(implicit schemaInfo: SchemaInfo): Seq[InConditionString] = {
    val inConditionString = new JArrayList[InConditionString]()
    processReferences(references.toSeq.asJava.subList(0, references.size))(schemaInfo).stream()
      .forEach((chunk: JList[String]) => inConditionString.add(SqlCondition.inString(columnName, chunk.asScala.toSeq.map(escapeLiteral).mkString("'", "','", "'"))))
    inConditionString.asScala.toSeq
  }

  private def escapeLiteral(value: String): String =
    if (value == null) value else value.replace("'", "''")

  private def processReferences(references: JList[String])(schemaInfo: SchemaInfo): JList[JList[String]] = {
    val processedReferences: JList[JList[String]] = new JArrayList[JList[String]]()
    val limit = schemaInfo.sqlDialect.inClauseLimit
    // With limit 1000 and 2500 references, this gives two full chunks and a leftover of 500,
    // covering indexes 0–999, 1000–1999 and 2000–2499.
    val totalReferences = references.size / limit
    val leftOver = references.size % limit
    var start: Int = 0
    for (i <- 0 until totalReferences) {
      processedReferences.add(new JArrayList[String](references.subList(start, start + limit)))
      start = start + limit
    }
    if (leftOver > 0) {
      processedReferences.add(references.subList(limit * totalReferences, references.size))
    }
    processedReferences
  }
}
