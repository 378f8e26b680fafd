package com.alravo.core.abs

/**
 * Pairs a timestamp with a piece of string data.
 */
class TimedData constructor(val timestamp: Long, val data: String)
