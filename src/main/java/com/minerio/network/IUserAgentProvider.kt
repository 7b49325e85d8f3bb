/*
 * Gives a javax.inject Provider of String its own interface type.
 */
package com.minerio.network

import javax.inject.Provider

interface IUserAgentProvider : Provider<String>
