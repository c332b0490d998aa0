/*
 * Suspends while MessageCenter.refresh runs for the given context and cloud session, adding no
 * logic of its own.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.MessageCenter

internal suspend fun refreshMessageCenterA(context: Context, session: CloudSession) {
    MessageCenter.refresh(context, session)
}
