/*
 * Thin wrapper that returns whatever BackupFiles.read yields for this context, possibly null.
 */
package com.zalvotra.app.ui.profile

import android.content.Context

fun loadSnapshot(context: Context): BackupFiles.Snapshot? = BackupFiles.read(context)
