/*
 * Writes a WorkDir with the master system's serializer and reads it with the worker's. It comes
 * back unchanged at first, then, after initExternalWorker, re-rooted under the worker's configured
 * folder.
 */
package ai.digital.deploy.task.serdes

import java.io.File

import ai.digital.deploy.task.serdes.TaskPekkoSerializer.Conf
import com.torrotro.deployit.repository.WorkDir
import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TaskPekkoSerializerTest {
  @Test def workDirComesBackUnderTheExternalWorkersDirectory(): Unit = {
    val master = ActorSystem("master")
    val worker = ActorSystem("worker")
    try {
      val workDir = WorkDir(new File("/master/work/task-1"))
      // taskPekkoSerializer looks up the serializer Pekko binds to WorkDir and casts it.
      val bytes = TaskPekkoSerializer.taskPekkoSerializer(master, classOf[WorkDir]).toBinary(workDir)
      val serializer = TaskPekkoSerializer.taskPekkoSerializer(worker, classOf[WorkDir])
      assertEquals(workDir, serializer.fromBinary(bytes))

      serializer.initExternalWorker(Conf(new File("/satellite/work")))
      // Only the last name, task-1, is kept and joined to /satellite/work.
      assertEquals(WorkDir(new File("/satellite/work/task-1")), serializer.fromBinary(bytes))
    } finally {
      master.terminate()
      worker.terminate()
    }
  }
}
