/*
 * Holds a mutable start and end pair; end stays 0 until assigned.
 */
package com.minerio.performance

data class Duration(var start: Long, var end: Long = 0L)
