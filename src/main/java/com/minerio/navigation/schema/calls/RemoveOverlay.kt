/*
 * Declares an empty call type with no fields, constructor or validation.
 */
package com.minerio.navigation.schema.calls

class RemoveOverlay
