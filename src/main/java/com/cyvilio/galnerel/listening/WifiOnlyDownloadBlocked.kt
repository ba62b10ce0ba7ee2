package com.cyvilio.galnerel.listening

/**
 * Private at top level, so only code in this file can throw it.
 */
private class WifiOnlyDownloadBlocked : IllegalStateException()
