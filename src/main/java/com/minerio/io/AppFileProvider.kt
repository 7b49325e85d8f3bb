package com.minerio.io

import androidx.core.content.FileProvider

/**
 * This class is specified in the android manifest and extended in order to enable
 * file access via "content" Uri's from other applications.
 */
class AppFileProvider : FileProvider()
