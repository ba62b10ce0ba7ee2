/*
 * Lists the two server environments: development and production.
 */
package com.cyvilio.galnerel.data

enum class ServerEnvironment { DEVELOPMENT, PRODUCTION }
