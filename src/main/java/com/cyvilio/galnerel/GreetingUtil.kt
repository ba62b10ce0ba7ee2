package com.cyvilio.galnerel

/**
 * Pure greeting logic, separated from [Greeting].
 */
fun sayHello(to: String): String = "Hello, $to!"
