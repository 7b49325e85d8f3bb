package com.minerio.core.collections

/**
 * Names a concrete HashMap from String keys to non-null values.
 */
class MapOfStringToAny : HashMap<String, Any>()
