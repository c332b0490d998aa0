/*
 * Id and email of the cloud user, stored inside CloudSession.
 */
package com.zalvotra.app.data

data class CloudUser(val id: String, val email: String)
