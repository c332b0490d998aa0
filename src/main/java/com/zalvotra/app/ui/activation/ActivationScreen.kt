/*
 * Shows an activation screen that collects a code, hands it to ActivationStore.activate inside a
 * coroutine and, on success, calls onActivated. On failure it shows the returned message under the
 * field. Three remembered states work together: code holds the field text, error holds the message
 * to show, and checking blocks repeated submits while disabling the button and showing its
 * spinner. Editing the field clears any earlier error. A non-blank reason adds a re-activation
 * notice, and a help card opens an external page through an ACTION_VIEW intent.
 */
package com.zalvotra.app.ui.activation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvotra.app.R
import com.zalvotra.app.data.ActivationStore
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddTextField
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow
import kotlinx.coroutines.launch

/**
 * 激活界面：输入激活码，激活成功后回调 onActivated；reason 非空时提示需要重新激活。
 */
@Composable
fun ActivationScreen(
    onActivated: () -> Unit,
    reason: String? = null
) {
    val css = Jdd.colors
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so the typed code lasts across recompositions but
    // is lost if the activity is recreated.
    val code = remember { mutableStateOf("") }
    // Null means no message is shown. It is set only from a Failed result and cleared by the next
    // edit in the field.
    val error = remember { mutableStateOf<String?>(null) }
    // One flag drives the guard in onClick, the button's enabled state and its loading indicator,
    // so all three always agree.
    val checking = remember { mutableStateOf(false) }
    // This scope belongs to the composition, so leaving the screen cancels any activation still in
    // progress.
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .fillMaxSize()
            .background(css.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 26.dp, end = 22.dp, bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(26.dp))
        Image(
            painter = painterResource(R.drawable.ic_brand_logo),
            contentDescription = "TraceDot",
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .jddShadow(Elev.e3, CircleShape)
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = "TraceDot · 激活通道",
            color = css.blueDeep,
            style = Jdd.type.pageTitle
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "首次打开请输入激活码，激活后断网也能正常使用。",
            color = css.text2,
            style = Jdd.type.bodySm,
            textAlign = TextAlign.Center
        )

        // isNullOrBlank skips the notice for both null and whitespace-only reasons. The reason
        // text starts the sentence below.
        if (!reason.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "$reason，请重新激活。本机已有的票根与计划不会丢失。",
                color = css.orange,
                style = Jdd.type.bodySm,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(24.dp))
        // clip comes before background so the fill takes the rounded corners, and the border uses
        // the same Radii.r4 shape to follow that outline.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r4))
                .background(css.surface)
                .border(1.dp, css.line, RoundedCornerShape(Radii.r4))
                .jddShadow(Elev.e2, RoundedCornerShape(Radii.r4))
                .padding(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            JddTextField(
                label = "激活码",
                value = code.value,
                onValueChange = {
                    code.value = it
                    if (error.value != null) {
                        // Typing after a failed attempt removes the old message, so a stale error
                        // never sits beside a new code.
                        error.value = null
                    }
                },
                placeholder = "请输入激活码",
                error = error.value
            )
            Spacer(Modifier.height(14.dp))
            JddButton(
                text = "激活并进入",
                onClick = {
                    if (!checking.value) {
                        scope.launch {
                            checking.value = true
                            // The code is sent exactly as typed, including spaces. On Success,
                            // what happens next is left to the onActivated caller; on Failed, the
                            // result's message becomes the field's error text.
                            when (val result = ActivationStore.activate(context, code.value)) {
                                is ActivationStore.Result.Success -> onActivated()
                                is ActivationStore.Result.Failed -> error.value = result.message
                            }
                            // Reached after either branch, so the button is usable again once a
                            // Failed result is shown.
                            checking.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !checking.value,
                loading = checking.value
            )
        }

        Spacer(Modifier.height(14.dp))
        // This help card repeats the input card's shape and border but has no shadow, so it sits
        // visually below the input card.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r4))
                .background(css.surface)
                .border(1.dp, css.line, RoundedCornerShape(Radii.r4))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("激活码获取方式", color = css.text3, style = Jdd.type.eyebrow)
            Spacer(Modifier.height(7.dp))
            Text(
                text = "进入作者抖音官方群，在群内自行获取免费激活码。",
                color = css.text2,
                style = Jdd.type.bodySm
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "点击打开作者抖音主页 ↗",
                color = css.orange,
                style = Jdd.type.bodySm,
                modifier = Modifier.clickable {
                    // runCatching absorbs any exception from startActivity, such as no app being
                    // able to handle the link, so the tap then does nothing instead of crashing.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.example/activation-group/"))
                        )
                    }
                }
            )
        }

        Spacer(Modifier.height(26.dp))
        // This footer line closes the scrolling column, and the bottom padding of 28.dp keeps it
        // clear of the screen edge.
        Text(
            text = "TraceDot · 把每一次出发，化作一张温润可触的记忆",
            color = css.text3,
            style = Jdd.type.caption,
            textAlign = TextAlign.Center
        )
    }
}
