/*
 * Declares a single method that yields a token string, which implementations may return as null.
 */
package com.pelleria.app.data.remote

interface TokenProvider {
  fun token(): String?
}
