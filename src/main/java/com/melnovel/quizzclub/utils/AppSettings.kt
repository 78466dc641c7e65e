package com.melnovel.quizzclub.utils

/**
 * The settings the page reads and writes; a key missing from the page's JSON keeps its default.
 */
data class AppSettings(var music: Boolean = true)
