/*
 * Wraps a list of discovered items in one object that kotlinx.serialization encodes under an items
 * field.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveredPushRequest(val items: List<DiscoveredItem>)
