package com.zalvotra.app.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Book
import com.composables.icons.lucide.Bus
import com.composables.icons.lucide.Calendar
import com.composables.icons.lucide.Camera
import com.composables.icons.lucide.ChartBar
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Cloud
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.EllipsisVertical
import com.composables.icons.lucide.Expand
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.FileOutput
import com.composables.icons.lucide.Film
import com.composables.icons.lucide.Image
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Mail
import com.composables.icons.lucide.Map
import com.composables.icons.lucide.MapPin
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Plane
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.RotateCcw
import com.composables.icons.lucide.Route
import com.composables.icons.lucide.Scan
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Shield
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Ticket
import com.composables.icons.lucide.TrainFront
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Upload
import com.composables.icons.lucide.User
import com.composables.icons.lucide.Lucide as LucideSet

/**
 * 全站图标：Lucide（ISC）图标集，按应用里用到的名字逐个取出。
 * 图标集没有的名字取最接近的一枚（distance → Route，barChart → ChartBar，moreVertical → EllipsisVertical）。
 */
object Lucide {
    val arrowLeft: ImageVector get() = LucideSet.ArrowLeft
    val barChart: ImageVector get() = LucideSet.ChartBar
    val book: ImageVector get() = LucideSet.Book
    val bus: ImageVector get() = LucideSet.Bus
    val calendar: ImageVector get() = LucideSet.Calendar
    val camera: ImageVector get() = LucideSet.Camera
    val check: ImageVector get() = LucideSet.Check
    val chevronDown: ImageVector get() = LucideSet.ChevronDown
    val chevronLeft: ImageVector get() = LucideSet.ChevronLeft
    val chevronRight: ImageVector get() = LucideSet.ChevronRight
    val cloud: ImageVector get() = LucideSet.Cloud
    val distance: ImageVector get() = LucideSet.Route
    val download: ImageVector get() = LucideSet.Download
    val edit: ImageVector get() = LucideSet.Pencil
    val expand: ImageVector get() = LucideSet.Expand
    val externalLink: ImageVector get() = LucideSet.ExternalLink
    val film: ImageVector get() = LucideSet.Film
    val image: ImageVector get() = LucideSet.Image
    val info: ImageVector get() = LucideSet.Info
    val mail: ImageVector get() = LucideSet.Mail
    val map: ImageVector get() = LucideSet.Map
    val mapPin: ImageVector get() = LucideSet.MapPin
    val moreVertical: ImageVector get() = LucideSet.EllipsisVertical
    val plane: ImageVector get() = LucideSet.Plane
    val plus: ImageVector get() = LucideSet.Plus
    val refresh: ImageVector get() = LucideSet.RefreshCw
    val rotateCcw: ImageVector get() = LucideSet.RotateCcw
    val scan: ImageVector get() = LucideSet.Scan
    val settings: ImageVector get() = LucideSet.Settings
    val share: ImageVector get() = LucideSet.Share2
    val shield: ImageVector get() = LucideSet.Shield
    val sparkles: ImageVector get() = LucideSet.Sparkles
    val ticket: ImageVector get() = LucideSet.Ticket
    val trainFront: ImageVector get() = LucideSet.TrainFront
    val trash: ImageVector get() = LucideSet.Trash2
    val upload: ImageVector get() = LucideSet.Upload
    val user: ImageVector get() = LucideSet.User
}
