/**
 * Tasker environment specific serializable
 */
package ai.digital.deploy.task.serdes

/**
 * An empty marker trait with no members: mixing it in only tags a type and adds no behaviour.
 */
trait TaskerSerializable
