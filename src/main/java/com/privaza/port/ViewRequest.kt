/*
 * Pairs an aspect mode with a zoom step for a requested view.
 */
package com.privaza.port

internal data class ViewRequest(val aspect: AspectMode, val zoom: Int)
