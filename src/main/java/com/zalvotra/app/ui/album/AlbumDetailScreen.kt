/*
 * Renders one ticket record as a detail screen: a fixed top bar, then a scrolling body with the
 * ticket face, a list of label/value rows and an edit button. Three boolean states drive three
 * bottom sheets: the action sheet, the export-format sheet opened from it, and the delete
 * confirmation. Every save or share action goes through withBitmap, which renders the ticket to a
 * Bitmap and hands it to saveImage, savePdf or shareImage. A single shared busy flag ignores any
 * new render request while one is still running. On API 29+ the helpers write through MediaStore,
 * and on older systems they write into the app's own external files directory.
 */
package com.zalvotra.app.ui.album

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.zalvotra.app.data.AlbumModel
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.ticket.TicketFace
import com.zalvotra.app.ui.ticket.TicketRenderer
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 册·详情。
 * 顶栏（返回 + ⋯ 动作面板）→ 票面渲染 → "票面信息"明细行列表 → 重新编辑按钮。
 * ⋯ 动作面板 5 项：导出票根 / 分享给朋友 / 加入精选 / 打印票根 / 删除这条记录；导出票根点击进「导出选项」二级面板。
 */
@Composable
fun AlbumDetailScreen(
    record: TicketRecord,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = Jdd.colors
    // This scope is cancelled when the screen leaves composition, so a render started by
    // withBitmap is cancelled along with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // "更多操作"动作面板
    val showMore = remember { mutableStateOf(false) }
    // "导出选项"二级面板
    val showExport = remember { mutableStateOf(false) }
    // 删除二次确认面板
    val showDelete = remember { mutableStateOf(false) }
    // 渲染保存中（防重复点击）
    val busy = remember { mutableStateOf(false) }

    // A stored ticketNo is cut to its first 8 characters, for example "ABCDEFGHIJ" becomes
    // "ABCDEFGH". If ticketNo is null, the last 6 characters of the id are upper-cased, so id
    // "x1y2z3w4" becomes "Y2Z3W4".
    val ticketNo = record.ticketNo?.take(8) ?: record.id.takeLast(6).uppercase()
    // An empty city string shows as a dash so the caption never ends with a bare separator.
    val cityShort = AlbumModel.cityOf(record).ifEmpty { "—" }
    // 明细行
    val rows = remember(record) { AlbumModel.detailRows(record) }

    // The top bar sits outside the scrolling column, so it stays in place while the body scrolls.
    Column(modifier = Modifier.fillMaxSize().background(c.bg)) {
        // 顶栏：返回 + ⋯
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 22.dp, end = 22.dp, top = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            JddIconButton(icon = Lucide.arrowLeft, contentDescription = "返回", onClick = onBack)
            Spacer(Modifier.weight(1f))
            // ⋯ 打开"更多操作"动作面板
            JddIconButton(icon = Lucide.moreVertical, contentDescription = "更多操作", onClick = { showMore.value = true })
        }

        // weight(1f) gives the scrolling body all the height left after the top bar.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp)) {
            // 编号 · 城市（monospace）
            Text(
                "编号 $ticketNo · $cityShort",
                style = Jdd.type.caption,
                color = c.text3,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.6.sp,
                modifier = Modifier.padding(bottom = 10.dp, end = 2.dp, start = 2.dp, top = 2.dp),
            )
            // 票面渲染
            TicketFace(record = record, mode = "album", modifier = Modifier.fillMaxWidth())
            // "票面信息"区标头
            Row(modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("票面信息", style = Jdd.type.sectionTitle, color = c.text, letterSpacing = 1.4.sp)
                Spacer(Modifier.weight(1f))
                // The count comes from the same rows list rendered below, so it always matches the
                // number of lines shown.
                Text("共 ${rows.size} 项", style = Jdd.type.caption, color = c.text3, letterSpacing = 1.6.sp, fontFamily = FontFamily.Monospace)
            }
            // 明细行
            Column(
                modifier = Modifier.fillMaxWidth().background(c.surface, RoundedCornerShape(14.dp)).border(1.dp, c.line, RoundedCornerShape(14.dp)),
            ) {
                // A 1dp divider goes before every row except the first, so n rows get n−1
                // dividers.
                rows.forEachIndexed { i, (k, v) ->
                    if (i > 0) Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.line2))
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The fixed 74dp label width lines up every value column. Values are
                        // right-aligned, take the remaining width and wrap to at most 2 lines.
                        Text(k, style = Jdd.type.bodySm, color = c.text3, letterSpacing = 0.5.sp, modifier = Modifier.width(74.dp))
                        Text(v, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold), color = c.text, textAlign = TextAlign.End, maxLines = 2, modifier = Modifier.weight(1f), letterSpacing = 0.2.sp)
                    }
                }
            }
            // 重新编辑按钮
            Spacer(Modifier.height(18.dp))
            JddButton(
                text = "重新编辑这张票",
                onClick = onEdit,
                modifier = Modifier.fillMaxWidth(),
                icon = Lucide.edit,
            )
            Text(
                "二维码为装饰图形 · 接入后沿用系统原有生成逻辑",
                style = Jdd.type.caption,
                color = c.text3,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    // ── "更多操作"动作面板 ──
    if (showMore.value) {
        // Every row in this sheet sets showMore to false before it does anything else, so the
        // action sheet is already gone when a render, toast or second sheet appears.
        JddBottomSheet(
            onDismiss = { showMore.value = false },
            title = "更多操作",
            subtitle = AlbumModel.titleOf(record),
        ) {
            Spacer(Modifier.height(Space.s3))
            // "导出票根" and "删除这条记录" only swap this sheet for another one. "分享给朋友" and "打印票根" render
            // and save the image. "加入精选" only shows a message and leaves the record unchanged.
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // 导出票根 → 转入「导出选项」二级面板
                SheetRow(icon = Lucide.image, title = "导出票根", sub = "长图 / PDF / 分享图", onClick = {
                    showMore.value = false
                    showExport.value = true
                })
                // 分享给朋友 → 渲染票面后保存并分享
                SheetRow(icon = Lucide.share, title = "分享给朋友", sub = "生成一张带编号的分享卡片", onClick = {
                    showMore.value = false
                    withBitmap(scope, busy, context, record) { bmp ->
                        val uri = saveImage(context, bmp, "迹点点_票根分享")
                        if (uri != null) shareImage(context, uri)
                        else toast(context, "保存失败，无法分享")
                    }
                })
                // 加入精选：仅弹轻提示，不改数据
                SheetRow(icon = Lucide.sparkles, title = "加入精选", sub = "放进珍藏册顶部的轮播", onClick = {
                    showMore.value = false
                    toast(context, "珍藏册顶部按最近入册自动排列，无需手动精选")
                })
                // 打印票根 → 票根图保存到相册
                SheetRow(icon = Lucide.ticket, title = "打印票根", sub = "按 100 × 60 mm 输出", onClick = {
                    showMore.value = false
                    withBitmap(scope, busy, context, record) { bmp ->
                        val uri = saveImage(context, bmp, "迹点点_票根打印")
                        // This action only saves the rendered PNG. The print size appears in the
                        // message and is not applied to the image.
                        if (uri != null) toast(context, "票根图已存到相册，可从相册按 100 × 60 mm 打印")
                        else toast(context, "保存失败，请检查存储权限")
                    }
                })
                // 删除这条记录（危险样）→ 二次确认面板
                SheetRow(icon = Lucide.trash, title = "删除这条记录", sub = "删除后统计与报告会同步更新", danger = true, onClick = {
                    showMore.value = false
                    showDelete.value = true
                })
            }
        }
    }

    // ── "导出选项"二级面板 ──
    if (showExport.value) {
        // This sheet can only be opened from the "导出票根" row. Each option closes it first and then
        // renders through the shared busy guard.
        JddBottomSheet(
            onDismiss = { showExport.value = false },
            title = "导出票根",
            subtitle = "选一种格式导出「${AlbumModel.titleOf(record)}」",
        ) {
            Spacer(Modifier.height(Space.s3))
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // 长图 → 渲染票面保存到相册（Pictures/迹点点）
                SheetRow(icon = Lucide.image, title = "长图", sub = "整张票面 + 票面信息，适合发朋友圈", onClick = {
                    showExport.value = false
                    withBitmap(scope, busy, context, record) { bmp ->
                        val uri = saveImage(context, bmp, "迹点点_票根长图")
                        if (uri != null) toast(context, "长图已保存到相册 Pictures/迹点点")
                        else toast(context, "保存失败，请检查存储权限")
                    }
                })
                // PDF → A4 单页，票面图居中嵌入
                SheetRow(icon = Lucide.ticket, title = "PDF", sub = "A4 单页，保留编号与二维码占位", onClick = {
                    showExport.value = false
                    withBitmap(scope, busy, context, record) { bmp ->
                        val uri = savePdf(context, bmp, "迹点点_票根")
                        // savePdf returns null on any exception, so this single null check covers
                        // render-to-page, insert and write failures.
                        if (uri != null) toast(context, "PDF 已保存到下载目录")
                        else toast(context, "PDF 保存失败")
                    }
                })
                // 分享图 → 保存后调起分享
                SheetRow(icon = Lucide.mapPin, title = "分享图", sub = "方形裁切，带 TraceDot 水印", onClick = {
                    showExport.value = false
                    withBitmap(scope, busy, context, record) { bmp ->
                        val uri = saveImage(context, bmp, "迹点点_票根分享图")
                        // This option uses the same saveImage and shareImage path as "分享给朋友". Only
                        // the file name prefix differs.
                        if (uri != null) shareImage(context, uri)
                        else toast(context, "保存失败，无法分享")
                    }
                })
            }
        }
    }

    // ── 删除二次确认面板（危险样）──
    if (showDelete.value) {
        JddBottomSheet(
            onDismiss = { showDelete.value = false },
            title = "删除这张票根？",
            subtitle = "「${AlbumModel.titleOf(record)}」会从珍藏册、地图与年度报告里移除，删除后不可恢复。",
        ) {
            Spacer(Modifier.height(Space.s3))
            // The confirm button hides the sheet and then calls onDelete. The parent decides what
            // deleting means. Cancel and dismiss only hide the sheet.
            JddButton(
                text = "删除",
                onClick = { showDelete.value = false; onDelete() },
                modifier = Modifier.fillMaxWidth(),
                variant = ButtonVariant.Danger,
            )
            Spacer(Modifier.height(Space.s2))
            JddButton(
                text = "取消",
                onClick = { showDelete.value = false },
                modifier = Modifier.fillMaxWidth(),
                variant = ButtonVariant.Secondary,
            )
        }
    }
}

/**
 * 「更多操作 / 导出选项」面板里的一行动作项。
 * danger=true 时图标与标题用危险色（对应删除项）。
 */
@Composable
private fun SheetRow(
    icon: ImageVector,
    title: String,
    sub: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Jdd.colors
    // The danger flag changes three things: the border becomes the danger colour at 22% alpha, and
    // the icon tint and title colour switch to the danger colour. heightIn keeps every row at
    // least 44dp tall.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(c.surface, RoundedCornerShape(Radii.r3))
            .border(1.dp, if (danger) c.danger.copy(alpha = 0.22f) else c.line, RoundedCornerShape(Radii.r3))
            .clickable(enabled = true, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Icon(icon, contentDescription = null, tint = if (danger) c.danger else c.blue, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(10.dp))
        Text(title, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold), color = if (danger) c.danger else c.text)
        Spacer(Modifier.weight(1f))
        // The subtitle takes whatever width is left after the title and is right-aligned against
        // the row's end.
        Text(sub, style = Jdd.type.caption, color = c.text3, textAlign = TextAlign.End, modifier = Modifier.padding(start = 8.dp))
    }
}

/** 弹轻提示。 */
private fun toast(context: Context, text: String) {
    // Toasts use the short duration everywhere on this screen.
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * 渲染票面后交给 [action] 保存/分享。
 *
 * 在 [scope] 里调用 [TicketRenderer.render] 得到 [Bitmap]，再交给 [action]。
 * 渲染失败（返回 null）弹轻提示，避免静默失败。
 */
private fun withBitmap(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    record: TicketRecord,
    action: (Bitmap) -> Unit,
) {
    // The busy flag is shared by all five render actions. While any render is in flight, a tap on
    // any of them returns here with no feedback.
    if (busy.value) return  // 防重复触发
    busy.value = true
    // The render runs in the screen's coroutine scope, so it ends if the screen leaves composition
    // before it finishes.
    scope.launch {
        val bmp = TicketRenderer.render(context, record, mode = "album")
        // The flag is cleared as soon as rendering returns and before action runs. The save or
        // share step itself is not covered by the busy guard.
        busy.value = false
        // The action is only called with a non-null Bitmap. A failed render ends with this toast.
        if (bmp == null) {
            Toast.makeText(context, "票面渲染失败，请稍后再试", Toast.LENGTH_SHORT).show()
        } else {
            action(bmp)
        }
    }
}

/**
 * 保存长图 PNG 到相册 Pictures/迹点点（API 29+ 走 MediaStore，低版本写入应用外部文件目录）。
 * 返回可用于分享的 Uri；失败返回 null。
 */
private fun saveImage(context: Context, bitmap: Bitmap, prefix: String): Uri? = runCatching {
    // The millisecond timestamp keeps names from repeated exports of the same prefix from
    // colliding.
    val fileName = "${prefix}_${System.currentTimeMillis()}.png"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/迹点点")
            // IS_PENDING set to 1 keeps the new entry hidden from other apps until the bytes are
            // written and the flag is cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // This return null leaves saveImage itself, not just the lambda, because runCatching is
        // inline.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The same ContentValues object is reused: it is cleared so that the update changes only
        // IS_PENDING back to 0, publishing the image.
        values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        uri
    } else {
        @Suppress("DEPRECATION")
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        val file = java.io.File(dir, fileName)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    }
}.getOrNull()

/**
 * 调起系统分享面板分享图片。
 * 本地 file:// Uri 需经 FileProvider 转 content:// 再分享。
 */
private fun shareImage(context: Context, uri: Uri) {
    // API 29 以下保存的是 file:// Uri，包装成 content:// 才能跨应用授权读取
    val shareUri = if (uri.scheme == "file") {
        runCatching {
            // getUriForFile throws if no FileProvider with this authority covers the file's
            // directory. runCatching turns that into the toast below. If the Uri has no path, the
            // return exits shareImage without sharing and without a message.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", java.io.File(uri.path ?: return))
        }.getOrNull() ?: run { toast(context, "保存失败，无法分享"); return }
    } else uri
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, shareUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Launch failures, such as no activity accepting ACTION_SEND, are caught and reported with a
    // toast instead of crashing.
    runCatching { context.startActivity(Intent.createChooser(intent, "分享票根")) }
        .onFailure { toast(context, "没有可用的分享目标") }
}

/**
 * 票面图 → A4 PDF（595×842pt），按比例缩放居中嵌入。
 * 保存到下载目录（Download/迹点点）。返回写出的 Uri，失败 null。
 */
private fun savePdf(context: Context, bitmap: Bitmap, prefix: String): Uri? {
    // The document is created outside the try block so the finally block can close it after the
    // page has been written out or the attempt has failed.
    val doc = PdfDocument()
    // Closing in `finally` releases the document's resources on every path, after `writeTo`.
    try { return runCatching {
    // A4 in PostScript points is 595 × 842, which PdfDocument uses as page units.
    val pageWidth = 595   // A4 @72dpi
    val pageHeight = 842
    // The page number is 1 because the PDF always has exactly one page.
    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
    val page = doc.startPage(pageInfo)
    val canvas = page.canvas
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    // 票面图按比例缩放居中
    val margin = 40f
    // The smaller of the two ratios fits the whole image inside 40pt margins without distortion.
    // For a 1000×600 bitmap: width ratio 515/1000 = 0.515 and height ratio 762/600 = 1.27, so the
    // scale is 0.515. The image is drawn at 515×309, and small images are scaled up the same way.
    val scale = minOf(
        (pageWidth - margin * 2) / bitmap.width,
        (pageHeight - margin * 2) / bitmap.height,
    )
    val drawW = bitmap.width * scale
    val drawH = bitmap.height * scale
    // Centering the 515×309 example gives left (595−515)/2 = 40 and top (842−309)/2 = 266.5, so
    // the limiting side touches the margin.
    val left = (pageWidth - drawW) / 2
    val top = (pageHeight - drawH) / 2
    canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawW, top + drawH), paint)
    // The page must be finished before writeTo. The later write steps only serialise the finished
    // document.
    doc.finishPage(page)

    // As in saveImage, the timestamp suffix keeps repeated exports under distinct names.
    val fileName = "${prefix}_${System.currentTimeMillis()}.pdf"
    val resolver = context.contentResolver
    val uri: Uri
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/迹点点")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A failed insert returns null from savePdf. The finally block still closes the document
        // on that path.
        uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { doc.writeTo(it) }
        // Clearing IS_PENDING after the write makes the PDF visible in the Downloads collection.
        values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    } else {
        @Suppress("DEPRECATION")
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
        val file = java.io.File(dir, fileName)
        FileOutputStream(file).use { doc.writeTo(it) }
        uri = Uri.fromFile(file)
    }
    // This Uri is the value of runCatching. Any exception above becomes null, and the document is
    // closed only after this value is computed.
    uri
}.getOrNull() } finally { doc.close() }
}
