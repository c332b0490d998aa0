/*
 * Same pass-through as refreshMessageCenterA, delegating straight to MessageCenter.refresh with
 * the context and session.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.MessageCenter

internal suspend fun refreshMessageCenterB(context: Context, session: CloudSession) {
    MessageCenter.refresh(context, session)
}
