/*
 * Ad levels derived by CmpConsent; Unknown is used only by CmpConsent.unknown.
 */
package com.melnovel.quizzclub.cmp

enum class CmpAdMode {
    All,
    NonPersonalized,
    Limited,
    None,
    Unknown,
}
