/*
 * Holds the name constant shared by AppModule's annotation and getName.
 */
package com.minerio.module

object AppModuleNames {
    const val NWApp = "NWApp"
}
