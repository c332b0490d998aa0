package com.zalvotra.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.ui.theme.Jdd

private fun sheetKey(state: MutableState<String>): String {
    return state.value
}

/**
 * "V" is prepended here, so the label should not carry its own prefix. For example, "1.2" becomes
 * "已是最新版本 V1.2".
 */
private fun showLatestToast(context: Context, label: String) {
    Toast.makeText(context, "已是最新版本 V$label", Toast.LENGTH_SHORT).show()
}

// Bottom-sheet content for the settings entry whose key is held in [state]; every sheet closes by clearing the key.
@Composable
private fun ColumnScope.SettingsSheet(
    session: CloudSession,
    version: String,
    onBetaApplied: () -> Unit,
    state: MutableState<String>,
) {
    // Reading state.value during composition makes this sheet recompose whenever the key changes.
    // Keys with no branch show the About sheet.
    when (sheetKey(state)) {
        "appearance" -> {
            AppearanceSheet({ setSheetKey(state, "") })
        }

        "beta" -> {
            // On a successful apply, the sheet closes first and then onBetaApplied runs. The plain
            // dismiss callback only closes it.
            BetaSheet(session, version, { closeAndInvoke(onBetaApplied, state) }, { setSheetKey(state, "") })
        }

        "privacy" -> {
            SheetBody(
                listOf(
                    "票根、计划与偏好都保存在本机，不上传服务器。",
                    "调用 AI 规划时只把你在输入框里写的需求发给所配置的模型服务；不发送账本记录。",
                    "AI Key 存在本机加密偏好里，随时可在 AI 设置里清除。",
                    "导出的备份与表格由你自己保管，路径在「下载/迹点点」。",
                )
            ) { setSheetKey(state, "") }
        }

        "thanks" -> {
            SheetBody(
                listOf(
                    "TraceDot站在许多开源作品肩上。以下按类别列出本版本实际使用的项目、许可与作者；完整原文见官网「致谢」与仓库同名的致谢文件。",
                    "一、票面与工坊内核",
                    "12306 火车票票根编辑器（MIT）· 火车票工坊由其 V6.2.x 内核演化而来，Canvas 绘制管线、六款底图、PDF 导入与 OCR 均源自该项目。",
                    "pdf.js 3.11.174（Apache-2.0，Mozilla Foundation）· 解析 12306「行程信息提示」PDF；维护者 Alex Morgan，主要贡献者 contrib-one、contrib-two、contrib-three、contrib-four、contrib-five 等。",
                    "html2canvas 1.4.1（MIT）· 登机牌 / 交通票 / 影演票的票面导出管线。",
                    "qrcode-generator（MIT，© 2009 Sam Lee / qr-author.example）· 票面二维码。",
                    "bwip-js（MIT）· 交通票与影演票的真条码渲染（Code128 / Code39）。",
                    "LZ-String（MIT）· 行程数据压缩进分享链接。",
                    "二、识别与推理",
                    "PaddleOCR PP-OCRv5 / PP-OCRv6（Apache-2.0）· 本地高精度 OCR 引擎。",
                    "Tesseract.js 5.0.4（Apache-2.0）· 本地轻量 OCR 回退；By @dev-alpha、@dev-beta、@dev-gamma，主要贡献者 dev-gamma、dev-delta、dev-epsilon 等。",
                    "ONNX Runtime Web（MIT）· 本地 OCR 的浏览器端推理运行时。",
                    "三、数据",
                    "OpenStreetMap（ODbL 1.0，© OpenStreetMap contributors）· 车站坐标主源，约 87.8%；由全球数十万志愿者共同绘制，按惯例统一署名。",
                    "China-Railway-Station-Database（CC0-1.0，作者 station-author）· 车站坐标补缺源，约 12.1%。",
                    "OurAirports（Unlicense，Chris Taylor）· 机场坐标数据源。",
                    "RailGo（MIT，RailGoApps · railgo.dev）· 车次、车站、动车组与列车图鉴数据接口。",
                    "中国铁路 12306 官方车站表 · 现役客运站站名与所属城市来源。",
                    "四、界面与字体",
                    "MiSans 小米兰亭（小米科技有限责任公司，MiSans 字体知识产权许可协议，免费商用、允许嵌入）· 全站显示字体，内嵌 GB2312 常用子集；由小米联合蒙纳、汉仪共同制作。",
                    "Lucide（ISC）· 全站图标，按原路径使用，未做自绘近似。",
                    "Material Symbols（Apache-2.0）· 行程地图航班图标。",
                    "五、运行壳与基础组件",
                    "Capacitor 8 与官方插件（MIT）· 安卓原生壳、文件落盘与分享、相册导出、返回键与状态栏。",
                    "AndroidX（Apache-2.0）· AppCompat / Core / CoordinatorLayout / Splashscreen / WebKit。",
                    "六、其他",
                    "系统字体 PingFang SC（Apple）、Microsoft YaHei（Microsoft）与 sans-serif · 作为 MiSans 未覆盖时的回退。",
                    "第三方 AI 识别服务仅被调用，不参与开源致谢；收到的是你在输入框里写的需求，不包含账本记录。",
                    "再次感谢以上项目、数据库与字体的作者与维护者。若你是其中一员并希望调整署名方式，请通过官网联系我们。",
                )
            ) { setSheetKey(state, "") }
        }

        else -> {
            // The version is shown as passed, with no "V" prefix, unlike the update toast.
            SheetBody(
                listOf(
                    "TraceDot $version 预览版",
                    "把每一张票根留成抵达的证据：飞机、火车、大巴、自驾，演出与电影。",
                    "预览版仍在补齐功能，遇到问题请先导出备份。",
                )
            ) { setSheetKey(state, "") }
        }
    }
}

/**
 * The key is cleared before the action runs, so a sheet key that the action sets itself is not
 * overwritten by the close.
 */
private fun closeAndInvoke(action: () -> Unit, state: MutableState<String>) {
    setSheetKey(state, "")
    action()
}

/**
 * Keys here must match the branches in SettingsSheet. Any other key gets the About title, which
 * pairs with that function's fallback body.
 */
private fun sheetTitle(key: String): String {
    return when (key) {
        "appearance" -> {
            "界面与显示"
        }

        "privacy" -> {
            "隐私与数据"
        }

        "beta" -> {
            "申请内测版"
        }

        "thanks" -> {
            "致谢"
        }

        else -> {
            "关于TraceDot"
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = Jdd.type.eyebrow,
        color = Jdd.colors.text3,
    )
}
