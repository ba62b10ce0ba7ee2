package com.cyvilio.galnerel.study

/**
 * Declaration order fixes each ordinal and the iteration order of entries.
 */
enum class NavigationIcon {
    Study,
    Library,
    Listening,
    Profile,
}
