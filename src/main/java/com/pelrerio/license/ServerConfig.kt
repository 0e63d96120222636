/*
 * Holds the backend base URL as a compile-time constant string.
 */
package com.pelrerio.license

/** 后端地址。 */
object ServerConfig {
    const val BASE_URL = "http://203.0.113.10"
}
