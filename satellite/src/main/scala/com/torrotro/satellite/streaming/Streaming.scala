/*
 * Builds the stream stages of a download: optional inflation, byte-based throttling, writing
 * chunks to a channel, SHA-256 digesting and error reporting. Except inflation, each stage passes
 * its chunks on unchanged. The file and digest stages hold their channel or digest as statefulMap
 * state, made anew each time the stream is materialized and closed or reported on completion.
 */
package com.torrotro.satellite.streaming

import java.nio.channels.{FileChannel, WritableByteChannel}
import java.nio.file.{Files, Path, StandardOpenOption}
import java.security.MessageDigest

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.ThrottleMode
import org.apache.pekko.stream.scaladsl.Flow
import org.apache.pekko.util.ByteString

import scala.concurrent.duration._

trait ChannelFactory {
  def open(path: Path): WritableByteChannel
}

object ChannelFactory {
  object Nio extends ChannelFactory {
    override def open(path: Path): WritableByteChannel = {
      Files.createDirectories(path.getParent)
      // TRUNCATE_EXISTING drops any older content, so an earlier, longer file leaves no tail
      // behind.
      FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
    }
  }
}

/**
 * throttleSpeed is in KB/s per connection; None means no throttling.
 */
case class StreamConfig(compression: Boolean, throttleSpeed: Option[Int], tickDuration: FiniteDuration)

object DownloadStages {
  object Throttling {
    def flow(config: StreamConfig): Flow[ByteString, ByteString, NotUsed] = config.throttleSpeed match {
      case Some(speed) =>
        // E.g. 100 KB/s with 100 ms ticks gives 100*1024*100/1000 = 10240 bytes per tick; max
        // keeps the allowance at least 1 byte.
        val bytesPerTick = math.max(1L, speed * 1024L * config.tickDuration.toMillis / 1000).toInt
        // Each chunk costs its length in bytes, and Shaping delays chunks instead of failing the
        // stream.
        Flow[ByteString].throttle(bytesPerTick, config.tickDuration, bytesPerTick, (bytes: ByteString) => bytes.length, ThrottleMode.Shaping)
      case None => Flow[ByteString]
    }
  }

  object WriteToFile {
    /**
     * Writes each chunk to the file, created when the stream starts, and passes it on.
     */
    def flow(id: String, path: Path, writer: ChannelFactory): Flow[ByteString, ByteString, NotUsed] =
      Flow[ByteString].statefulMap(() => writer.open(path))((channel, bytes) => {
        val buffer = bytes.asByteBuffer
        // A channel write may take only part of the buffer, so it loops until the whole chunk is
        // written.
        while (buffer.hasRemaining) channel.write(buffer)
        (channel, bytes)
      }, channel => {
        channel.close()
        None
      }).named(s"write-$id")
  }
}

object Compression {
  def decompress(config: StreamConfig): Flow[ByteString, ByteString, NotUsed] =
    if (config.compression) org.apache.pekko.stream.scaladsl.Compression.inflate() else Flow[ByteString]
}

case class Digest(checksum: String, size: Long)

object DigesterStage {
  val algorithm = "SHA-256"

  /**
   * Gives two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters.
   */
  def hex(bytes: Array[Byte]): String = bytes.map("%02x".format(_)).mkString

  /**
   * Hands the checksum and byte count of what passed to onDigest when the stream completes.
   */
  def flow(onDigest: Digest => Unit): Flow[ByteString, ByteString, NotUsed] =
    Flow[ByteString].statefulMap(() => (MessageDigest.getInstance(algorithm), 0L))({
      case ((digest, size), bytes) =>
        bytes.asByteBuffers.foreach(digest.update)
        ((digest, size + bytes.length), bytes)
    }, {
      case (digest, size) =>
        onDigest(Digest(hex(digest.digest()), size))
        None
    })
}

object ErrorStage {
  /**
   * onError runs only as a side effect and the same cause is rethrown, so the stream still fails.
   */
  def flow[T](onError: Throwable => Unit): Flow[T, T, NotUsed] = Flow[T].mapError { case cause =>
    onError(cause)
    cause
  }
}
