/*
 * Declares one suspending request for public audio permission, answered by implementers with a
 * Boolean.
 */
package com.cyvilio.galnerel

interface PublicAudioPermissionHost {
    suspend fun requestPublicAudioPermission(): Boolean
}
