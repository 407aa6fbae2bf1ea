/*
 * Publishes the metrics registry over JMX. register puts a dynamic MBean on the platform server
 * once, then opens an RMI registry and a connector server on the given host and port. The MBean is
 * read-only, and its attribute list and values are recomputed from the registry's groups and keys
 * on each request.
 */
package com.torrotro.satellite.metrics

import java.lang.management.ManagementFactory
import java.rmi.registry.LocateRegistry
import javax.management._
import javax.management.remote.{JMXConnectorServer, JMXConnectorServerFactory, JMXServiceURL}

import scala.jdk.CollectionConverters._

/**
 * Exposes MetricsConfig.jmxRegistry as one MBean whose attributes, named "group/key", are read
 * from the registry at the time they are read.
 */
object JmxMetrics {
  val objectName = new ObjectName(MetricsConfig.domain, "name", "metrics")

  def register(hostname: String, port: Int): JMXConnectorServer = {
    val server = ManagementFactory.getPlatformMBeanServer
    // The check keeps a second registration from throwing InstanceAlreadyExistsException.
    if (!server.isRegistered(objectName)) server.registerMBean(new RegistryMBean, objectName)
    // The connection's stubs point at the metrics host rather than the machine's address.
    if (System.getProperty("java.rmi.server.hostname") == null) System.setProperty("java.rmi.server.hostname", hostname)
    LocateRegistry.createRegistry(port)
    val url = new JMXServiceURL(s"service:jmx:rmi://$hostname:$port/jndi/rmi://$hostname:$port/jmxrmi")
    val connector = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server)
    connector.start()
    connector
  }

  private class RegistryMBean extends DynamicMBean {
    private def registry = MetricsConfig.jmxRegistry

    private def names: Seq[(String, String)] =
      registry.getTypes.asScala.toSeq.flatMap(group => registry.getKeys(group).asScala.map(group -> _))

    /**
     * Attribute "jvm/threads" is found by scanning every pair for group jvm and key threads.
     */
    override def getAttribute(attribute: String): AnyRef = names.find { case (g, k) => s"$g/$k" == attribute } match {
      // Boxed to match the "long" type declared in getMBeanInfo.
      case Some((group, key)) => Long.box(registry.get(group, key))
      case None => throw new AttributeNotFoundException(attribute)
    }

    override def getAttributes(attributes: Array[String]): AttributeList =
      new AttributeList(attributes.toSeq.map(a => new Attribute(a, getAttribute(a))).asJava)

    override def getMBeanInfo: MBeanInfo = new MBeanInfo(getClass.getName, MetricsConfig.description,
      names.map { case (g, k) => new MBeanAttributeInfo(s"$g/$k", "long", s"$k of $g", true, false, false) }.toArray,
      null, null, null)

    /**
     * Writes are refused: setAttribute throws, and setAttributes sets nothing and returns an empty
     * list.
     */
    override def setAttribute(attribute: Attribute): Unit = throw new AttributeNotFoundException(attribute.getName)

    override def setAttributes(attributes: AttributeList): AttributeList = new AttributeList()

    override def invoke(actionName: String, params: Array[AnyRef], signature: Array[String]): AnyRef =
      throw new ReflectionException(new NoSuchMethodException(actionName))
  }
}
