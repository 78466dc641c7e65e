/*
 * Tests whether a URL matches, in full, any of a fixed list of wildcard patterns.
 */
package com.melnovel.quizzclub.utils

// Wildcard URL list turned into one anchored alternation regex
private val localUrlPattern = Regex("""\s+""").split("""https://trivia-app.example/* http://trivia-app.example/* https://*.trivia-app.example/* http://*.trivia-app.example/* https://*.trivia-alt.example/* http://*.trivia-alt.example/* /*""")
    .joinToString("|", "^(", ")") {
        Regex("""([.*+?^${'$'}{}()|\[\]/\\])""").replace(it, """\\$1""")
            .replace("""\*\.""", """[\w.-]*\.""")
            .replace("""\*""", ".*")
    }.toRegex()

fun isLocalUrl(url: String) = localUrlPattern.matches(url)
