package com.cyvilio.galnerel.data

// Rewrites plain-HTTP audio URLs on the open.live.bbc.co.uk host to their HTTPS form; other URLs pass through unchanged.
fun securePodcastAudioUrl(url: String): String {
    var secure = url
    if ((secure.startsWith("http://", ignoreCase = true) || secure.startsWith("https://", ignoreCase = true)) &&
        secure.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore(':')
            .equals("open.live.bbc.co.uk", ignoreCase = true)
    ) {
        if (secure.startsWith("http://", ignoreCase = true)) {
            secure = "https://" + secure.substring("http://".length)
        }
        // The protocol segment in the path is switched as well, ignoring case.
        secure = secure.replace("/proto/http/", "/proto/https/", ignoreCase = true)
    }
    return secure
}
