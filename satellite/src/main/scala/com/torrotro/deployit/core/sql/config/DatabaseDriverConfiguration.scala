/*
 * Holds the driver class names of the main and reporting databases as shared mutable state and
 * reports whether each names a Microsoft SQL Server driver.
 */
package com.torrotro.deployit.core.sql.config

object DatabaseDriverConfiguration {
  /**
   * Both names start as null and must be assigned before any check runs, since the check calls
   * contains on them.
   */
  var mainDatabaseDriverClassName: String = _
  var reportingDatabaseDriverClassName: String = _

  def isMainDatabaseMSSqlServer: Boolean = isMSSqlDatabase(mainDatabaseDriverClassName)

  def isReportingDatabaseMSSqlServer: Boolean = isMSSqlDatabase(reportingDatabaseDriverClassName)

  def isMSSqlServer(isMainDatabase: Boolean): Boolean = if (isMainDatabase) isMainDatabaseMSSqlServer else isReportingDatabaseMSSqlServer

  /**
   * The match is case-sensitive, so a driver name such as
   * "com.microsoft.sqlserver.jdbc.SQLServerDriver" counts, while "Microsoft" would not.
   */
  def isMSSqlDatabase(driverName: String) = driverName.contains("microsoft")
}
