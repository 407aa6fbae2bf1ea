/*
 * Two gauges that read a FileStore's total or unallocated byte count afresh on each measure call.
 */
package com.torrotro.satellite.metrics

import java.nio.file.FileStore

import com.tqdev.metrics.core.Gauge

class TotalSpaceMetric(fileStore: FileStore) extends Gauge {
  override def measure(): Long = fileStore.getTotalSpace
}

class UnallocatedSpaceMetric(fileStore: FileStore) extends Gauge {
  override def measure(): Long = fileStore.getUnallocatedSpace
}
