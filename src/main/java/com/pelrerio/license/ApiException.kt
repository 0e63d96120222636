/*
 * Exception that carries an integer code alongside the message passed to Exception.
 */
package com.pelrerio.license

class ApiException(
    val code: Int,
    message: String
) : Exception(message)
