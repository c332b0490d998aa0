/*
 * Enumerates the five views of the account area.
 */
package com.zalvotra.app.ui.profile

internal enum class AccountView {
    Auth,
    Recovery,
    Panel,
    Edit,
    Password
}
