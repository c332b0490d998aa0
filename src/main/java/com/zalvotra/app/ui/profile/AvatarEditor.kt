/*
 * Lets the user take a profile picture from the gallery or the camera, frame it inside a square
 * viewfinder, and hand the cropped square to saveAvatarAndSync. AvatarEditorSheet keeps the
 * decoded bitmap in picked: while it is null the source sheet is shown, and once a launcher
 * callback decodes an image the same composable switches to CropDialog. CropDialog holds zoom, pan
 * offsets and the measured frame size. Its canvas drawing and its Done handler run the same scale
 * and clamp arithmetic, so the pixels cropped are the ones on screen. Cancelling clears picked,
 * which returns to the sheet. The busy flag is shared between the two composables.
 */
package com.zalvotra.app.ui.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 头像编辑：从相册或相机取图，在裁剪器中缩放、拖动取景后裁成方形保存。
 */
@Composable
fun AvatarEditorSheet(
    visible: Boolean,
    session: CloudSession?,
    onDismiss: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // The early return skips every remember below, so those groups leave composition while hidden;
    // reopening starts again with no picked image, no error and busy false.
    if (!visible) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { SettingsStore(context) }
    val c = Jdd.colors
    // The MutableState holders for picked and busy are kept as named values so saveAvatarAndSync
    // receives the holders themselves rather than the current snapshot values.
    val pickedState = remember { mutableStateOf<Bitmap?>(null) }
    var picked by pickedState
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var error by remember { mutableStateOf("") }

    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch {
            // Any decode exception is caught here and turned into an inline error message. picked
            // stays as it was, so the sheet remains on screen.
            runCatching {
                val resolver = context.contentResolver
                val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The software allocator keeps ImageDecoder from returning a hardware-backed
                    // bitmap, whose pixels cannot be read on the CPU for later cropping.
                    ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(resolver, uri),
                        ImageDecoder.OnHeaderDecodedListener { decoder, _, _ ->
                            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                        },
                    )
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Images.Media.getBitmap(resolver, uri)
                }
                picked = decoded
            }.onFailure { error = "读取图片失败，请换一张试试。" }
        }
    }
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved ->
        val uri = cameraUri
        // saved is false when the user backs out of the camera, so nothing is decoded. The URI
        // comes from cameraUri, which the launch below stores before starting the camera.
        if (saved && uri != null) scope.launch {
            runCatching {
                val decoded = context.contentResolver.openInputStream(uri).use { input ->
                    BitmapFactory.decodeStream(input)
                }
                // BitmapFactory.decodeStream signals an unreadable image with null rather than an
                // exception. Throwing here routes that case into the same onFailure message.
                if (decoded == null) throw IllegalStateException("decode")
                picked = decoded
            }.onFailure { error = "拍照结果读取失败，请再拍一张。" }
        }
    }

    val bitmap = picked

    // Only one of the two surfaces is ever composed: no bitmap means the source sheet, and a
    // decoded bitmap means the full-screen crop dialog.
    if (bitmap == null) {
        JddBottomSheet(
            onDismiss = onDismiss,
            title = "更换头像",
            subtitle = "裁剪成方形，压缩到 200KB 以内；登录后随账号同步到云端。",
        ) {
            // Without a session a banner offers login. Its tap closes this sheet first and then
            // calls onNeedLogin, so the login flow does not open over the editor.
            if (session == null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Radii.r4))
                        .background(c.surface2)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "未登录 · 头像只保存在本机",
                        color = c.text2,
                        style = Jdd.type.bodySm,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "去登录",
                        color = c.blueDeep,
                        style = Jdd.type.bodySm.copy(fontWeight = FontWeight.SemiBold),
                        modifier = Modifier
                            .clip(RoundedCornerShape(Radii.full))
                            .clickable(onClick = {
                                onDismiss()
                                onNeedLogin()
                            })
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
                Spacer(Modifier.height(Space.s3))
            }
            AvatarSourceRow(Lucide.image, "从相册选择", "JPG / PNG，会自动裁成方形") {
                // Clearing the previous error before each new attempt keeps a stale message from
                // sitting beside a fresh result.
                error = ""
                photoPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }
            Spacer(Modifier.height(8.dp))
            AvatarSourceRow(Lucide.camera, "拍照", "用相机拍一张，同样会裁剪") {
                error = ""
                runCatching {
                    // Each shot gets a new timestamped file under cacheDir/avatar. The
                    // FileProvider authority is the package name plus ".fileprovider", and it must
                    // match the provider declared for this app. If getUriForFile or the launch
                    // throws, the camera is reported as unavailable.
                    val dir = File(context.cacheDir, "avatar").apply { mkdirs() }
                    val file = File(dir, "shot_${System.currentTimeMillis()}.jpg")
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file,
                    )
                    cameraUri = uri
                    camera.launch(uri)
                }.onFailure { error = "没有可用的相机，请从相册选择" }
            }
            if (error.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = c.danger, style = Jdd.type.bodySm)
            }
        }
    } else {
        // Cancel is ignored while busy. Outside that, setting picked to null drops the bitmap and
        // brings the source sheet back.
        CropDialog(
            bitmap = bitmap,
            busy = busy,
            onCancel = { if (!busy) picked = null },
            onDone = { cropped ->
                scope.launch(Dispatchers.Main) {
                    // busy disables Cancel, Done and dismiss in the dialog until the save
                    // finishes. The avatar is stored as a data URL and pushed to the cloud
                    // profile when signed in.
                    saveAvatarAndSync(store, session, onDismiss, busyState, cropped, context, pickedState)
                }
            },
        )
    }
}

/**
 * Draws one tappable source option: an icon tile, a title and a caption, inside a bordered rounded
 * row that fills the width.
 */
@Composable
private fun AvatarSourceRow(
    icon: ImageVector,
    title: String,
    sub: String,
    onClick: () -> Unit,
) {
    val c = Jdd.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.bg)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(c.surface2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = c.blueDeep, modifier = Modifier.size(16.dp))
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, style = Jdd.type.cardTitle)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = c.text3, style = Jdd.type.caption)
        }
    }
}

/** 裁剪器：方形取景框内双指缩放 + 拖动取景，底部滑杆也可缩放 */
@Composable
private fun CropDialog(
    bitmap: Bitmap,
    busy: Boolean,
    onCancel: () -> Unit,
    onDone: (Bitmap) -> Unit,
) {
    // The conversion to ImageBitmap is remembered per bitmap, so recompositions from zoom or pan
    // changes reuse it.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // zoom multiplies the cover scale and runs from 1 to 4 via the slider. The offsets are the pan
    // in view pixels from the centred position. viewSize is the measured side of the square frame;
    // it starts at 1 until onSizeChanged reports the real width.
    val zoomState = remember { mutableFloatStateOf(1f) }
    var zoom by zoomState
    val offsetXState = remember { mutableFloatStateOf(0f) }
    var offsetX by offsetXState
    val offsetYState = remember { mutableFloatStateOf(0f) }
    var offsetY by offsetYState
    val viewSizeState = remember { mutableFloatStateOf(1f) }
    var viewSize by viewSizeState

    // Dismissal through back or an outside tap is ignored while busy. usePlatformDefaultWidth =
    // false lets the dialog fill the screen.
    Dialog(
        onDismissRequest = { if (!busy) onCancel() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF101318))
                .statusBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "取消",
                    color = Color(0xFFD6DBE3),
                    style = Jdd.type.bodySm,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.full))
                        .clickable(enabled = !busy, onClick = onCancel)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                )
                Text(
                    "裁剪头像",
                    color = Color.White,
                    style = Jdd.type.cardTitle,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.full))
                        .background(if (busy) Color(0xFF3A4351) else Color(0xFF2E7FF2))
                        .clickable(enabled = !busy) {
                            // fitScale uses the larger ratio so the image covers the frame, with
                            // its shorter side exactly filling it. For a 2000×1000 bitmap in a 500
                            // px frame, fitScale = max(0.25, 0.5) = 0.5.
                            val fitScale = maxOf(
                                viewSize / bitmap.width,
                                viewSize / bitmap.height,
                            )
                            val scale = fitScale * zoom
                            val cropSize = viewSize / scale
                            // The pan limit on each axis is half the scaled overhang. In the
                            // 2000×1000 example at zoom 1 the scaled image is 1000×500, so maxX =
                            // 250 and maxY = 0, which means no vertical pan.
                            val maxX = ((bitmap.width * scale - viewSize) / 2f).coerceAtLeast(0f)
                            val maxY = ((bitmap.height * scale - viewSize) / 2f).coerceAtLeast(0f)
                            // left and top place the scaled image's corner in view pixels:
                            // centred, then shifted by the clamped offset. The canvas below uses
                            // the same clamping, so the crop matches the preview.
                            val left = (viewSize - bitmap.width * scale) / 2f + offsetX.coerceIn(-maxX, maxX)
                            val top = (viewSize - bitmap.height * scale) / 2f + offsetY.coerceIn(-maxY, maxY)
                            // These convert the frame centre into bitmap pixels, so cropSquare
                            // receives a centre and a side length. In the example with offsetX 0,
                            // cropSize = 500 / 0.5 = 1000, left = -250 and cropX = 500 + 500 =
                            // 1000, the bitmap centre. With offsetX 250, left = 0 and cropX = 500.
                            val cropX = -left / scale + cropSize / 2f
                            val cropY = -top / scale + cropSize / 2f
                            onDone(cropSquare(bitmap, cropX, cropY, cropSize))
                        }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                ) {
                    Text(
                        if (busy) "处理中…" else "完成",
                        color = Color.White,
                        style = Jdd.type.button,
                    )
                }
            }

            // 取景区：填满可用空间的最大方形
            BoxWithConstraints(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // The viewfinder is the largest square that fits the space between the top bar and
                // the slider.
                val side = minOf(maxWidth, maxHeight)
                // onSizeChanged stores the measured width in viewSize. Because the frame is
                // square, the width alone gives the side used by both the drawing and the Done
                // handler.
                BoxWithConstraints(
                    modifier = Modifier
                        .size(side)
                        .aspectRatio(1f)
                        .onSizeChanged { viewSize = it.width.toFloat() },
                ) {
                    if (viewSize > 0f) {
                        // This repeats the Done handler's fitScale and pan limits, so any change
                        // to one must be made to the other, or the saved crop will drift from the
                        // preview.
                        val fitScale = maxOf(viewSize / bitmap.width, viewSize / bitmap.height)
                        val scale = fitScale * zoom
                        val maxX = ((bitmap.width * scale - viewSize) / 2f).coerceAtLeast(0f)
                        val maxY = ((bitmap.height * scale - viewSize) / 2f).coerceAtLeast(0f)

                        Canvas(
                            modifier = Modifier
                                .fillMaxSize()
                                // Keyed on fitScale; the handler reads the frame size from
                                // viewSizeState, so the pan limits use the measured view.
                                .pointerInput(
                                    fitScale,
                                    CropGestureHandler(fitScale, bitmap, zoomState, viewSizeState, offsetXState, offsetYState),
                                ),
                        ) {
                            // The image is drawn scaled around the frame centre, with the stored
                            // offsets clamped to the current limits. Offsets held beyond those
                            // limits therefore show as the edge position, and zooming back in can
                            // make them take effect again.
                            val drawScale = fitScale * zoom
                            val drawW = bitmap.width * drawScale
                            val drawH = bitmap.height * drawScale
                            val ox = (size.width - drawW) / 2f + offsetX.coerceIn(-maxX, maxX)
                            val oy = (size.height - drawH) / 2f + offsetY.coerceIn(-maxY, maxY)
                            drawImage(
                                image = image,
                                srcOffset = IntOffset.Zero,
                                srcSize = IntSize(bitmap.width, bitmap.height),
                                dstOffset = IntOffset(ox.roundToInt(), oy.roundToInt()),
                                dstSize = IntSize(drawW.roundToInt(), drawH.roundToInt()),
                                filterQuality = FilterQuality.Medium,
                            )
                            // 三分网格 + 取景轮廓
                            val gridColor = Color(0x40FFFFFF)
                            // One third of the width serves for both vertical and horizontal grid
                            // lines, since the canvas is square.
                            val w = size.width / 3f
                            for (i in 1..2) {
                                drawLine(gridColor, Offset(w * i, 0f), Offset(w * i, size.height), strokeWidth = 1f)
                                drawLine(gridColor, Offset(0f, w * i), Offset(size.width, w * i), strokeWidth = 1f)
                            }
                            // The radius is inset by 1 px. Because the 2 px stroke is centred on
                            // the radius, the circle then stays inside the canvas bounds.
                            drawCircle(
                                color = Color(0xCCFFFFFF),
                                radius = size.minDimension / 2f - 1f,
                                style = Stroke(width = 2f),
                            )
                        }
                        // This overlay matches the square's size and only adds a thin rounded
                        // border around the viewfinder; it draws nothing else.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .border(1.dp, Color(0x66FFFFFF), RoundedCornerShape(Radii.r2)),
                        )
                    }
                }
            }

            // 底部提示 + 缩放滑杆
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 26.dp, vertical = 22.dp),
            ) {
                Text(
                    "双指缩放 · 拖动取景",
                    color = Color(0xFF9AA3B0),
                    style = Jdd.type.bodySm,
                )
                Spacer(Modifier.height(4.dp))
                // At the slider minimum of 1 the image just covers the frame. At 4 the crop side
                // shrinks to a quarter of the covered size, which tightens the framing.
                Slider(
                    value = zoom,
                    onValueChange = { zoom = it },
                    valueRange = 1f..4f,
                )
            }
        }
    }
}
