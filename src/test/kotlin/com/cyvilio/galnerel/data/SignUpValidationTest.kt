/*
 * Checks that signUpValidationErrors gives each field its own message and that an email padded
 * with spaces still passes validation.
 */
package com.cyvilio.galnerel.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignUpValidationTest {
    @Test
    fun eachFieldGetsItsOwnMessage() {
        val errors = signUpValidationErrors("123", "a..b@example.com", "has space", "other")
        assertEquals(SIGNUP_NAME_HINT, errors["name"])
        assertEquals("Enter a valid email address.", errors["email"])
        assertEquals("Password must not contain whitespace.", errors["password"])
        assertNull(emailValidationError(" reader@example.com "))
    }
}
