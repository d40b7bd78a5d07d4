/*
 * Unchecked exception that carries an integer status alongside its message text.
 */
package com.fenneria.data

class ApiException(val status: Int, message: String) : RuntimeException(message)
