/*
 * Exposes the id a call is routed by, such as a container id or a screen id.
 */
package com.minerio.navigation.schema.calls

interface IRoutable {
  val routerId: String
}
