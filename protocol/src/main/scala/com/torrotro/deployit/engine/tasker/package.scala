/*
 * Defines TaskId, a plain String alias for task ids.
 */
package com.torrotro.deployit.engine

package object tasker {
  type TaskId = String
}
