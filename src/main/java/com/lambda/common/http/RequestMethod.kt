/*
 * HTTP verbs for a Request; HttpHelper sends a constant's name as the connection's method.
 */
package com.lambda.common.http

enum class RequestMethod {
    GET,
    POST,
}
