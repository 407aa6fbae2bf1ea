package ai.digital.deploy.task.serdes

import java.io._

import org.apache.pekko.actor.{ActorSystem, ExtendedActorSystem}
import org.apache.pekko.serialization.{JavaSerializer, SerializationExtension, Serializer}

import scala.util.DynamicVariable

/**
 * Serializes every TaskerSerializable message with Java object streams, reading classes through
 * the actor system's class loader.
 */
class TaskPekkoSerializer(system: ExtendedActorSystem) extends Serializer {
  import TaskPekkoSerializer._

  @volatile private var externalWorker: Option[Conf] = None

  override def identifier: Int = 4711

  override def includeManifest: Boolean = false

  def initExternalWorker(conf: Conf): Unit = externalWorker = Some(conf)

  override def toBinary(o: AnyRef): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new ObjectOutputStream(bytes)
    JavaSerializer.currentSystem.withValue(system)(out.writeObject(o))
    out.close()
    bytes.toByteArray
  }

  override def fromBinary(bytes: Array[Byte], clazz: Option[Class[_]]): AnyRef =
    currentConf.withValue(externalWorker) {
      JavaSerializer.currentSystem.withValue(system)(readObject(new ByteArrayInputStream(bytes), system.dynamicAccess.classLoader))
    }
}

object TaskPekkoSerializer {

  case class Conf(workDir: File)

  /**
   * The external worker configuration of the serializer that is reading, if any.
   */
  val currentConf = new DynamicVariable[Option[Conf]](None)

  def taskPekkoSerializer(system: ActorSystem, clazz: Class[_]): TaskPekkoSerializer =
    SerializationExtension(system).serializerFor(clazz).asInstanceOf[TaskPekkoSerializer]

  /**
   * Reads one object, loading its classes from loader; resolve may replace each object read.
   */
  def readObject(in: InputStream, loader: ClassLoader, resolve: AnyRef => AnyRef = identity): AnyRef = {
    val objects = new ObjectInputStream(in) {
      enableResolveObject(true)

      override def resolveClass(desc: ObjectStreamClass): Class[_] =
        try Class.forName(desc.getName, false, loader)
        catch { case _: ClassNotFoundException => super.resolveClass(desc) }

      override def resolveObject(obj: AnyRef): AnyRef = resolve(obj)
    }
    try objects.readObject() finally objects.close()
  }
}
