/*
 * Loads the rollback snapshot with the same BackupFiles.read call that readImportSnapshot uses.
 */
package com.zalvotra.app.ui.profile

import android.content.Context

internal suspend fun readRollbackSnapshot(context: Context): BackupFiles.Snapshot? = BackupFiles.read(context)
