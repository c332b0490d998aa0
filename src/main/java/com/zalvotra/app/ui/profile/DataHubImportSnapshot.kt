/*
 * Hands the import flow whatever snapshot BackupFiles.read loads, which may be null.
 */
package com.zalvotra.app.ui.profile

import android.content.Context

internal suspend fun readImportSnapshot(context: Context): BackupFiles.Snapshot? = BackupFiles.read(context)
