/*
 * Draws the account page and runs its sign-in, registration, password-recovery, profile-edit,
 * password-reset and sign-out flows. AccountScreen keeps every form field and the current view as
 * remembered MutableState objects. It passes the state objects themselves, not their values, to
 * top-level helpers such as submitLogin, saveProfile and signOut, so those helpers can update the
 * UI from coroutines they launch on the main dispatcher. The view value picks the one card that is
 * drawn: Auth with its Login, Register and Recover tabs, Recovery to show a newly issued code,
 * Edit, Password, or Panel once a session is held. The submit helpers return at once while a
 * loading flag is set, validate input locally, set loading, call CloudApi, and clear loading in a
 * finally block or at the end of the coroutine. cloudMessage turns CloudException codes into the
 * text shown to the user.
 */
package com.zalvotra.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import kotlinx.coroutines.launch
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudCrypto
import com.zalvotra.app.data.CloudException
import com.zalvotra.app.data.ProfileSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.JddIconButton
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.zalvotra.app.BuildConfig
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.JddTheme
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.zalvotra.app.ui.theme.JddFontFamily
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.alpha
import androidx.compose.material3.Divider
import com.zalvotra.app.ui.theme.JddPalette
import androidx.compose.material3.Icon
import androidx.compose.foundation.Image
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Five avatar background colours. A numeric avatar value picks one by index, wrapped modulo the
 * list size in AccAvatar. EditCard shows the same list, in the same order, as its colour choices,
 * so a swatch's position is the index that gets saved.
 */
private val AVATAR_COLORS = listOf(
    Color(0xFF2E7FF2), Color(0xFFD0603A), Color(0xFF2F6B4F), Color(0xFF6B4A8C), Color(0xFFB8891A),
)

/**
 * Entry composable. The session passed in decides the starting view: Panel when it is non-null,
 * Auth otherwise. onSessionSaved receives each session produced by login, registration or
 * recovery. onSignedOut runs during sign-out, and onOpenData is called from the cloud-backup row
 * of the panel.
 */
@Composable
fun AccountScreen(
    session: CloudSession?,
    onBack: () -> Unit,
    onOpenData: () -> Unit,
    onSessionSaved: (CloudSession) -> Unit,
    onSignedOut: () -> Unit,
) {
    // Theme colours. They are also handed to authCardContent as its palette.
    val c = Jdd.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One SettingsStore is created for this composition and kept across recompositions. It
    // supplies the stored profile name and avatar flows and receives the profile writes from
    // acceptName and saveProfile.
    val settings = remember { SettingsStore(context) }
    // Until the flow emits, the name is the default literal. acceptName and onEditProfile compare
    // against the same literal to tell an unchanged default name from one the user chose.
    val profileNameState = settings.profileName.collectAsState(initial = "TraceDot用户")
    val profileName by profileNameState
    // The avatar is kept as a string: either a colour index such as "0" or a photo data URL. Both
    // AccAvatar and onEditProfile branch on which of the two it holds.
    val profileAvatarState = settings.profileAvatar.collectAsState(initial = "0")
    val profileAvatar by profileAvatarState

    // Each field exists twice: as the MutableState object and as a delegated var. The var is used
    // in this composable's own lambdas, while the object is passed to the top-level helpers, which
    // write through it. The view's initial value is computed once, from the session present at
    // first composition, because remember has no key.
    val viewState = remember { mutableStateOf(if (session != null) AccountView.Panel else AccountView.Auth) }
    var view by viewState
    val tabState = remember { mutableStateOf(AuthTab.Login) }
    var tab by tabState
    // The session this screen acts on. It starts from the parameter, is replaced after login,
    // registration or recovery, and is set to null by signOut.
    val currentState = remember { mutableStateOf(session) }
    var current by currentState
    // Prefilled from the session's user email when a session exists, so the Password card and the
    // auth forms start with it.
    val emailState = remember { mutableStateOf(session?.user?.email ?: "") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val password2State = remember { mutableStateOf("") }
    var password2 by password2State
    val recoveryInputState = remember { mutableStateOf("") }
    var recoveryInput by recoveryInputState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val successState = remember { mutableStateOf("") }
    var success by successState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Holds the one-time code returned by register or recover so that RecoveryCard can display it.
    // recoveryAfterReset selects that card's title and wording, and copied selects its copy-button
    // label.
    val recoveryCodeState = remember { mutableStateOf("") }
    var recoveryCode by recoveryCodeState
    val recoveryAfterResetState = remember { mutableStateOf(false) }
    var recoveryAfterReset by recoveryAfterResetState
    val copiedState = remember { mutableStateOf(false) }
    var copied by copiedState

    // Edit buffers. onEditProfile fills them when the edit card opens, and only saveProfile writes
    // them to storage. Cancelling simply leaves them behind until the card is opened again.
    val editNameState = remember { mutableStateOf("") }
    var editName by editNameState
    val editAvatarState = remember { mutableStateOf(0) }
    var editAvatar by editAvatarState
    val photoAvatarState = remember { mutableStateOf("") }
    var photoAvatar by photoAvatarState
    // Adopt a session handed in from outside once it is known.
    LaunchedEffect(session) { if (session != null) current = session }

    // Local helper that closes over the delegated vars. The top-level clearFeedback overload does
    // the same through the state objects.
    fun clearFeedback() { error = ""; success = "" }

    // Moves to the auth view on the requested tab. Through leaveToAuth it also wipes the password,
    // confirmation and recovery fields and both messages.
    fun openAuth(target: AuthTab) =
        leaveToAuth(tabState, viewState, passwordState, password2State, recoveryInputState, errorState, successState, target)

    // The subtitle depends only on whether the auth view is showing. Every other view shares the
    // same subtitle.
    val subtitle = if (view == AccountView.Auth) "6.0.3 稳定版 · 账号与云端备份" else "账号与资料"

    // The column scrolls and pads for the status bar, the navigation bar and the IME, so lower
    // fields can still be reached while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 28.dp),
    ) {
        // Back first unwinds a sub-view inside this screen. The host's onBack runs only from Auth
        // or Panel (see goBack).
        AccountHead(sub = subtitle, onBack = { goBack(onBack, viewState, currentState, errorState, successState) })

        if (view == AccountView.Auth) {
            // Switching tab clears the messages but keeps the typed fields. The email and both
            // passwords therefore carry over between the login, register and recover forms.
            AuthTabs(selected = tab, onSelect = { tab = it; clearFeedback() })
        }

        // Exactly one card is drawn for each view value. The auth tabs above appear only in the
        // Auth view.
        when (view) {
            AccountView.Auth -> AccCard {
                // authCardContent is a ColumnScope extension, so it is called inside AccCard's
                // column. Its submit lambdas hand the state objects to submitLogin, submitRegister
                // and submitRecover.
                authCardContent(
                    tab, email, { email = it }, password, { password = it },
                    error, success, loading,
                    onLogin = {
                        submitLogin(scope, loadingState, errorState, successState, emailState, passwordState,
                            onSessionSaved, currentState, settings, profileNameState, profileAvatarState, viewState, context)
                    },
                    password2, { password2 = it },
                    onRegister = {
                        submitRegister(scope, loadingState, errorState, successState, emailState, passwordState, password2State,
                            onSessionSaved, currentState, settings, profileNameState, profileAvatarState,
                            recoveryCodeState, recoveryAfterResetState, copiedState, viewState)
                    },
                    recoveryInput, { recoveryInput = it },
                    onReset = {
                        submitRecover(scope, loadingState, errorState, successState, emailState, recoveryInputState,
                            passwordState, password2State, onSessionSaved, currentState, settings, profileNameState,
                            profileAvatarState, recoveryCodeState, recoveryAfterResetState, copiedState, viewState)
                    },
                    onForgotPassword = { openAuth(AuthTab.Recover) },
                    palette = c,
                    onGoRegister = { openAuth(AuthTab.Register) },
                    onBackToLogin = { openAuth(AuthTab.Login) },
                )
            }
            // onCopy puts the recovery code on the system clipboard as labelled plain text and
            // then sets copied, which switches the button label. onDone goes to the panel and
            // clears the messages.
            AccountView.Recovery -> RecoveryCard(
                code = recoveryCode, afterReset = recoveryAfterReset, copied = copied,
                onCopy = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("TraceDot恢复码", recoveryCode))
                    copied = true; toast(context, "恢复码已复制")
                },
                onDone = { view = AccountView.Panel; clearFeedback() },
            )
            // Picking a colour also empties photoAvatar, so saveProfile falls back to the colour
            // index. This card shows only the error slot as feedback.
            AccountView.Edit -> EditCard(
                avatar = photoAvatar, nickname = editName, onNicknameChange = { editName = it },
                saving = loading, feedback = error,
                onSave = {
                    saveProfile(scope, loadingState, errorState, successState, editNameState, settings,
                        photoAvatarState, editAvatarState, currentState, context, viewState)
                },
                onCancel = { clearFeedback(); view = AccountView.Panel },
                selectedIndex = editAvatar,
                onPickColor = { editAvatar = it; photoAvatar = "" },
            )
            // Shows the session user's email, or the typed email when no session is held. The
            // submit path in onResetPassword uses the same fallback.
            AccountView.Password -> PasswordCard(
                email = current?.user?.email ?: email,
                recovery = recoveryInput, onRecovery = { recoveryInput = it },
                password = password, onPassword = { password = it },
                password2 = password2, onPassword2 = { password2 = it },
                error = error, loading = loading,
                onSubmit = {
                    onResetPassword(scope, loadingState, errorState, successState, currentState, emailState,
                        recoveryInputState, passwordState, password2State, onSessionSaved,
                        recoveryAfterResetState, viewState, recoveryCodeState, copiedState)
                },
                onCancel = { clearFeedback(); view = AccountView.Panel },
            )
            // The panel draws nothing while current is null. The session therefore has to be set
            // before this view is chosen, as the login, register and recover paths do.
            AccountView.Panel -> {
                val cur = current
                if (cur != null) {
                    val name = profileName
                    // A photo data URL does not parse as a number, so it becomes index 0 here.
                    // That index is used only as the initial colour choice on the edit card.
                    val avatarIdx = profileAvatar.toIntOrNull() ?: 0
                    // The raw avatar string is passed through, so UserCard can show a photo or a
                    // coloured initial.
                    UserCard(name = name, email = cur.user.email, avatar = profileAvatar)
                    // The password row clears the three secret fields and the messages before
                    // opening the Password view. The sign-out row runs signOut, which does nothing
                    // while a request is loading.
                    PanelGroup(
                        listOf(
                            PanelRow(Lucide.user, "个人资料", "昵称与头像，可随时修改", onClick = {
                                onEditProfile(name, cur, avatarIdx, editNameState, editAvatarState, profileAvatarState,
                                    photoAvatarState, errorState, successState, viewState)
                            }),
                            PanelRow(Lucide.shield, "修改密码", "用恢复码重置，不影响本机数据", onClick = {
                                password = ""; password2 = ""; recoveryInput = ""
                                clearFeedback(); view = AccountView.Password
                            }),
                            PanelRow(Lucide.cloud, "云端备份", "上传 · 恢复 · 历史版本", onClick = { onOpenData() }),
                            PanelRow(Lucide.upload, "退出登录", "清除本机保存的登录凭据", danger = true, onClick = {
                                signOut(scope, loadingState, onSignedOut, currentState, emailState, passwordState, password2State,
                                    recoveryInputState, recoveryCodeState, tabState, viewState, errorState, successState, context)
                            }),
                        ),
                    )
                    // A fixed caption under the panel rows. It is drawn only while a session is
                    // held.
                    Text(
                        "昵称与头像会随账号同步；票根与计划的云端备份在「数据与备份」里手动上传。",
                        modifier = Modifier.padding(start = 22.dp, top = 2.dp, end = 22.dp, bottom = 4.dp),
                        style = Jdd.type.caption,
                        color = c.text3,
                    )
                }
            }
        }
    }
}

/**
 * Thin one-line accessors and setters that read or write a state object's value. The helpers below
 * go through them instead of touching value directly, and several of them do the same thing under
 * different names.
 */
private fun viewOf(state: MutableState<AccountView>) = state.value

private fun authTabOf(state: MutableState<AuthTab>) = state.value

private fun sessionOf(state: MutableState<CloudSession?>) = state.value

private fun emailOf(state: MutableState<String>) = state.value

private fun passwordOf(state: MutableState<String>) = state.value

private fun nameOf(state: MutableState<String>) = state.value

private fun avatarOf(state: MutableState<String>) = state.value

private fun errorOf(state: MutableState<String>) = state.value

private fun noticeOf(state: MutableState<String>) = state.value

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun keyOf(state: MutableState<String>) = state.value

/**
 * isBusy and setBusy are internal rather than private, so other files in the module can call them.
 */
internal fun isBusy(state: MutableState<Boolean>) = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isVisible(state: MutableState<Boolean>) = state.value

private fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun tagOf(state: MutableState<String>) = state.value

private fun tabIndexOf(state: MutableState<Int>) = state.value

private fun setTabIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun titleOf(state: MutableState<String>) = state.value

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNotice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthTab(state: MutableState<AuthTab>, value: AuthTab) {
    state.value = value
}

private fun setView(state: MutableState<AccountView>, value: AccountView) {
    state.value = value
}

private fun setEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPassword2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryAfterReset(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSession(state: MutableState<CloudSession?>, value: CloudSession?) {
    state.value = value
}

private fun setCurrent(state: MutableState<CloudSession?>, value: CloudSession?) {
    state.value = value
}

private fun setEditAvatar(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setPhotoAvatar(state: MutableState<String>, value: String) {
    state.value = value
}

private fun currentSession(state: MutableState<CloudSession?>) = state.value

private fun editAvatarValue(state: MutableState<Int>) = state.value

private fun photoAvatarValue(state: MutableState<String>) = state.value

private fun photoDataUrlValue(state: State<String>) = state.value

private fun profileNameValue(state: MutableState<String>) = state.value

private fun localNameOf(state: State<String>) = state.value

private fun localAvatarOf(state: State<String>) = state.value

private fun emailValue(state: MutableState<String>) = state.value

private fun passwordValue(state: MutableState<String>) = state.value

private fun password2Value(state: MutableState<String>) = state.value

private fun recoveryInputValue(state: MutableState<String>) = state.value

private fun emailText(state: MutableState<String>) = state.value

private fun passwordText(state: MutableState<String>) = state.value

private fun password2Text(state: MutableState<String>) = state.value

private fun recoveryInputText(state: MutableState<String>) = state.value

/**
 * Empties both message slots. The login, register, recover, password-reset and profile-save
 * helpers call it before validating, so an old message never stays next to a new one.
 */
private fun clearFeedback(errorState: MutableState<String>, noticeState: MutableState<String>) {
    setError(errorState, "")
    setNotice(noticeState, "")
}

/**
 * Shared by the tab links in authCardContent and by the end of signOut. It only sets the tab and
 * the view and clears the secret fields and messages; the session is not touched.
 */
private fun leaveToAuth(
    tabState: MutableState<AuthTab>,
    viewState: MutableState<AccountView>,
    passwordState: MutableState<String>,
    password2State: MutableState<String>,
    recoveryInputState: MutableState<String>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    tab: AuthTab,
) {
    // The secrets are wiped so the auth form opens without them; the email is kept.
    setAuthTab(tabState, tab)
    setView(viewState, AccountView.Auth)
    setPassword(passwordState, "")
    setPassword2(password2State, "")
    setRecoveryInput(recoveryInputState, "")
    clearFeedback(errorState, noticeState)
}

/**
 * Decides what back means for each view. From Recovery, Edit or Password it returns to Panel when
 * a session is held, and to Auth otherwise. For example, Recovery right after a successful
 * registration returns to Panel.
 */
private fun goBack(
    onBack: () -> Unit,
    viewState: MutableState<AccountView>,
    sessionState: MutableState<CloudSession?>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
) {
    when (viewOf(viewState)) {
        AccountView.Recovery, AccountView.Edit, AccountView.Password -> {
            setView(
                viewState,
                if (sessionOf(sessionState) != null) AccountView.Panel else AccountView.Auth,
            )
            clearFeedback(errorState, noticeState)
        }

        // Only the two top-level views leave the screen through the host callback.
        AccountView.Auth, AccountView.Panel -> onBack()
    }
}

/**
 * Shows a short platform toast. The coroutine helpers in this file call it from the main
 * dispatcher.
 */
internal fun toast(context: Context, s: String) = Toast.makeText(context, s, Toast.LENGTH_SHORT).show()

// Replaces the default local name with the part of the email before '@', then syncs the profile.
private fun acceptName(
    scope: CoroutineScope,
    store: SettingsStore,
    nameState: State<String>,
    avatarState: State<String>,
    session: CloudSession,
) {
    // Launched as its own coroutine, so the caller carries on with its state updates and view
    // change without waiting for the store write or the profile sync.
    scope.launch(Dispatchers.Main) {
        if (localNameOf(nameState) == "TraceDot用户") {
            store.setProfile(session.user.email.substringBefore('@'), localAvatarOf(avatarState))
        }
        // Runs after every login, registration and recovery that reaches this helper, whether or
        // not the name was replaced.
        ProfileSync.afterLogin(session.token, store)
    }
}

private fun submitLogin(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    onSessionSaved: (CloudSession) -> Unit,
    sessionState: MutableState<CloudSession?>,
    store: SettingsStore,
    localNameState: State<String>,
    localAvatarState: State<String>,
    viewState: MutableState<AccountView>,
    context: Context,
) {
    // Guards against a double submit. A tap while a request is running returns before anything
    // happens, without even clearing the messages.
    if (isLoading(loadingState)) return

    clearFeedback(errorState, noticeState)
    // The normalized email is what gets checked and sent, while the field keeps the text as the
    // user typed it.
    val email = CloudCrypto.normalizeEmail(emailOf(emailState))
    // The emptiness check comes before the format check, so blank input gets the "enter email and
    // password" message rather than a format error.
    if (email.isEmpty() || passwordOf(passwordState).isEmpty()) {
        setError(errorState, "请输入邮箱和密码")
        return
    }
    if (!CloudCrypto.validEmail(email)) {
        setError(errorState, "邮箱格式不正确，请检查后重试")
        return
    }

    // Loading is set before the launch, so a second tap that arrives before the coroutine starts
    // is already stopped by the guard.
    setLoading(loadingState, true)
    scope.launch(Dispatchers.Main) {
        try {
            // The password is read from state when the coroutine runs, not captured at the moment
            // of the tap.
            val session = CloudApi.login(email, passwordOf(passwordState))
            // The local session is set before onSessionSaved and the view change, so the panel has
            // a non-null session to draw.
            setSession(sessionState, session)
            onSessionSaved(session)
            acceptName(scope, store, localNameState, localAvatarState, session)
            // The password is cleared only on success. After a failure it stays in the field so
            // the user can retry.
            setPassword(passwordState, "")
            setView(viewState, AccountView.Panel)
            toast(context, "已登录")
        } catch (e: CloudException) {
            // Passing "login" selects the login-specific wording for BAD_CREDENTIALS in
            // cloudMessage.
            setError(errorState, cloudMessage(e, "login"))
        } catch (e: Exception) {
            // For any other exception the message text is shown, or the exception's class name
            // when the message is null.
            setError(errorState, "登录失败：${e.message ?: e.javaClass.simpleName}，请稍后重试。")
        } finally {
            // Runs for success, failure and cancellation alike, so the button never stays stuck in
            // its loading state after this coroutine ends.
            setLoading(loadingState, false)
        }
    }
}

/**
 * Prepares the edit buffers from the values shown on the panel and then opens the Edit view.
 */
private fun onEditProfile(
    profile: String,
    session: CloudSession,
    avatar: Int,
    editName: MutableState<String>,
    editAvatar: MutableState<Int>,
    photoDataUrl: State<String>,
    photoAvatar: MutableState<String>,
    error: MutableState<String>,
    success: MutableState<String>,
    view: MutableState<AccountView>,
) {
    // 默认昵称时，用邮箱 @ 前的部分作为编辑初值
    val defaultName = session.user.email.substringBefore('@')
    setName(editName, if (profile == "TraceDot用户") defaultName else profile)
    // avatar is the parsed index from the panel, which is 0 when a photo is stored.
    setEditAvatar(editAvatar, avatar)
    // photoDataUrl is the stored avatar state. Only a value with the data:image/ prefix is kept as
    // the photo, so a numeric colour index leaves photoAvatar empty.
    setPhotoAvatar(photoAvatar, if (photoDataUrlValue(photoDataUrl).startsWith("data:image/")) photoDataUrlValue(photoDataUrl) else "")
    clearFeedback(error, success)
    setView(view, AccountView.Edit)
}

private fun saveProfile(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    success: MutableState<String>,
    editName: MutableState<String>,
    profileStore: SettingsStore,
    photoAvatar: MutableState<String>,
    editAvatar: MutableState<Int>,
    session: MutableState<CloudSession?>,
    context: Context,
    view: MutableState<AccountView>,
) {
    // Returns at once while a save is running.
    if (isLoading(loading)) return
    clearFeedback(error, success)
    // The name is trimmed before the check, so a name made only of spaces is rejected just like an
    // empty one.
    val name = profileNameValue(editName).trim()
    if (name.isEmpty()) {
        setError(error, "昵称不能为空")
        return
    }
    setLoading(loading, true)
    scope.launch(Dispatchers.Main) {
        // A photo takes precedence: a non-blank photoAvatar is saved unchanged. Otherwise the
        // colour index is saved as a decimal string, for example index 3 becomes "3", which
        // matches the numeric parse used on the panel.
        val avatarValue = photoAvatarValue(photoAvatar).ifBlank { editAvatarValue(editAvatar).toString() }
        // 先写本地。
        profileStore.setProfile(name, avatarValue)
        // 已登录时再同步到云端；同步失败只提示，本地保存不受影响。
        val current = currentSession(session)
        if (current != null) {
            // push returns null on success or an error text otherwise. An error is shown in a
            // toast and does not undo the local save.
            val cloudError = ProfileSync.push(current.token, name, avatarValue)
            if (cloudError != null) toast(context, "已保存到本机，云端同步失败：$cloudError")
        }
        // Loading is cleared and the panel shown only after both the local write and any cloud
        // push have finished.
        setLoading(loading, false)
        setView(view, AccountView.Panel)
        // This toast appears even when the cloud push failed, following the failure toast.
        toast(context, "资料已保存")
    }
}

private fun signOut(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    onLogout: () -> Unit,
    session: MutableState<CloudSession?>,
    email: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    recoveryInput: MutableState<String>,
    recoveryCode: MutableState<String>,
    authTab: MutableState<AuthTab>,
    accountView: MutableState<AccountView>,
    error: MutableState<String>,
    success: MutableState<String>,
    context: Context,
) {
    // Returns at once while another request is loading; otherwise it marks loading for the whole
    // sign-out.
    if (isLoading(loading)) return
    setLoading(loading, true)
    scope.launch(Dispatchers.Main) {
        // 服务端登出失败也照常清理本地状态
        currentSession(session)?.let {
            try {
                CloudApi.logout(it.token)
            } catch (e: Exception) {
            }
        }
        // The host is told about the sign-out before the local state is cleared.
        onLogout()
        // The session, email, passwords, recovery input and stored recovery code are all emptied,
        // so the next user starts from a blank form.
        setCurrent(session, null)
        setEmail(email, "")
        setPassword(password, "")
        setPassword2(password2, "")
        setRecoveryInput(recoveryInput, "")
        setRecoveryCode(recoveryCode, "")
        // Loading is cleared before leaving, so the login button is usable right away.
        setLoading(loading, false)
        // Lands on the Login tab. This also clears the messages and repeats the wiping of the
        // secret fields.
        leaveToAuth(authTab, accountView, password, password2, recoveryInput, error, success, AuthTab.Login)
        toast(context, "已退出登录")
    }
}

/**
 * Validates the Password view's form and hands the network call to recoverAccount.
 */
private fun onResetPassword(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    success: MutableState<String>,
    session: MutableState<CloudSession?>,
    email: MutableState<String>,
    recoveryInput: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    onSignedIn: (CloudSession) -> Unit,
    recoveryAfterReset: MutableState<Boolean>,
    accountView: MutableState<AccountView>,
    recoveryCode: MutableState<String>,
    copied: MutableState<Boolean>,
) {
    if (isLoading(loading)) return
    clearFeedback(error, success)
    // Uses the session's email when signed in, otherwise the typed email. This path does not check
    // the email for emptiness or format.
    val em = currentSession(session)?.user?.email ?: emailValue(email)
    val ms = CloudCrypto.normalizeEmail(em)
    // The recovery code is normalized before any check, so the length check below counts the
    // normalized form.
    val rc = CloudCrypto.normalizeRecoveryCode(recoveryInputValue(recoveryInput))
    if (rc.isEmpty() || passwordValue(password).isEmpty() || password2Value(password2).isEmpty()) {
        setError(error, "请填写恢复码和两次新密码")
        return
    }
    // Applies the same 20-character rule as submitRecover.
    if (rc.length != 20) {
        setError(error, "恢复码格式不正确，应为四组五位字符")
        return
    }
    // passwordProblem returns null for an acceptable password. Otherwise its message is shown with
    // the length and character hint appended, and the function returns from inside the let.
    CloudCrypto.passwordProblem(passwordValue(password))?.let { msg ->
        setError(error, "$msg（8–128 位，需字母与数字）")
        return
    }
    // Only the new password and its confirmation are compared.
    if (passwordValue(password) != password2Value(password2)) {
        setError(error, "两次输入的密码不一致")
        return
    }
    // Loading is set here; recoverAccount clears it in its finally block.
    setLoading(loading, true)
    scope.launch(Dispatchers.Main) {
        // The normalized email and code are passed as values, while the passwords and view are
        // passed as state for recoverAccount to read and update.
        recoverAccount(
            ms,
            rc,
            onSignedIn,
            password,
            session,
            recoveryCode,
            recoveryAfterReset,
            copied,
            password2,
            recoveryInput,
            accountView,
            success,
            error,
            loading,
        )
    }
}

// Header row of the account page: back button, then the title above a monospaced subtitle.
@Composable
private fun AccountHead(sub: String, onBack: () -> Unit) {
    val c = Jdd.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button calls the lambda from AccountScreen, which routes through goBack.
        JddIconButton(Lucide.arrowLeft, "返回", onBack, tint = c.text)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "账号", color = c.text,
                style = Jdd.type.detailTitle.copy(letterSpacing = 0.3.sp),
            )
            Spacer(Modifier.height(3.dp))
            Text(
                sub, color = c.text3,
                fontFamily = FontFamily.Monospace,
                style = Jdd.type.caption.copy(letterSpacing = 1.2.sp),
            )
        }
    }
}

/**
 * Segmented control with one equal-width cell per AuthTab entry, in declaration order. The
 * selected cell gets a shadow, a background and a bold deep-blue label.
 */
@Suppress("TestFunctionName")
@Composable
private fun AuthTabs(
    selected: AuthTab,
    onSelect: (AuthTab) -> Unit,
) {
    val colors = Jdd.colors
    val shape = RoundedCornerShape(9.dp)

    Row(
        Modifier.fillMaxWidth()
            .padding(start = 22.dp, end = 22.dp, bottom = 14.dp)
            .clip(RoundedCornerShape(Radii.r3))
            .background(colors.surface3)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Tapping a cell reports its tab. The caller decides what else changes, such as clearing
        // messages.
        AuthTab.entries.forEach { tab ->
            val active = tab == selected
            Box(
                Modifier.weight(1f)
                    .height(30.dp)
                    .then(if (active) Modifier.jddShadow(Elev.e1, shape) else Modifier)
                    .clip(shape)
                    .background(if (active) colors.bg else Color.Transparent)
                    .clickable { onSelect(tab) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = tab.label,
                    style = Jdd.type.t4.copy(
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                    color = if (active) colors.blueDeep else colors.text2,
                )
            }
        }
    }
}

/**
 * Card container for the auth, recovery, edit and password content. Outer padding comes first,
 * then shadow, clip, background and border on the same rounded shape, then inner padding for the
 * content.
 */
@Suppress("TestFunctionName")
@Composable
private fun AccCard(
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Jdd.colors
    val shape = RoundedCornerShape(18.dp)

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .jddShadow(Elev.e2, shape)
            .clip(shape)
            .background(colors.paper)
            .border(1.dp, colors.line, shape)
            .padding(start = 16.dp, top = 17.dp, end = 16.dp, bottom = 16.dp),
        content = content,
    )
}

/**
 * Draws a title, a lead line and spacing directly into the caller's layout, with no container of
 * its own, so it is placed inside a column such as AccCard's.
 */
@Suppress("TestFunctionName")
@Composable
private fun CardTitle(title: String, lead: String) {
    val colors = Jdd.colors

    Text(
        text = title,
        style = Jdd.type.sectionTitle,
        color = colors.text,
    )
    Spacer(Modifier.height(7.dp))
    Text(
        text = lead,
        style = Jdd.type.caption,
        color = colors.text2,
    )
    Spacer(Modifier.height(14.dp))
}

// Labelled account text field with focus highlight, placeholder, optional hint
// and password or mono styling.
@Composable
private fun AccField(
    label: String, value: String, onValueChange: (String) -> Unit,
    placeholder: String, hint: String? = null,
    password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text,
    mono: Boolean = false, enabled: Boolean = true,
) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(11.dp)
    // The interaction source is remembered per field, so its focus state survives recomposition.
    // Focus drives the border colour and the shadow.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(Modifier.fillMaxWidth().padding(vertical = 11.dp)) {
        Text(label, style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp),
            color = c.text3)
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier.fillMaxWidth().height(42.dp)
                .then(if (focused) Modifier.jddShadow(Elev.e1, shape) else Modifier)
                .clip(shape)
                .background(c.bg)
                .border(1.dp, if (focused) c.blue else c.line2, shape)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // A single-line field. The keyboard type comes from the caller and the IME action is
            // Next in every case.
            BasicTextField(
                value = value, onValueChange = onValueChange,
                enabled = enabled, singleLine = true,
                textStyle = Jdd.type.t4.copy(color = c.text,
                    fontFamily = if (mono) FontFamily.Monospace else JddFontFamily,
                    letterSpacing = if (mono) 1.2.sp else 0.sp),
                cursorBrush = SolidColor(c.blue),
                keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Next),
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                interactionSource = source,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn under the input only while the value is empty.
                        if (value.isEmpty()) {
                            Text(placeholder, color = c.text3,
                                fontFamily = if (mono) FontFamily.Monospace else JddFontFamily,
                                style = Jdd.type.bodySm.copy(
                                    letterSpacing = if (mono) 1.2.sp else 0.sp))
                        }
                        inner()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The hint line is drawn only when the caller passes one.
        if (hint != null) {
            Spacer(Modifier.height(5.dp))
            Text(hint, style = Jdd.type.caption, color = c.text3)
        }
    }
}

/**
 * Full-width button in two styles: filled deep blue, or ghost with a border. When disabled it
 * fades to 55% alpha.
 */
@Composable
private fun AccButton(
    text: String,
    onClick: () -> Unit,
    ghost: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Clicks are blocked when the button is disabled or loading. A loading button that is still
    // enabled therefore looks normal but ignores taps; callers pass enabled = !busy as well.
    val j = Jdd.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (ghost) j.bg else j.blueDeep)
            .then(
                if (ghost) Modifier.border(1.dp, j.line, RoundedCornerShape(12.dp))
                else Modifier
            )
            .alpha(if (enabled) 1f else 0.55f)
            .clickable(
                enabled = enabled && !loading,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, a small spinner sits before the label, white on the filled style and deep
        // blue on the ghost style.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                strokeWidth = 2.dp,
                color = if (ghost) j.blueDeep else Color.White,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(text, style = Jdd.type.button, color = if (ghost) j.text else Color.White)
    }
}

/**
 * An empty string draws nothing, so the error box, the success box, both or neither can appear.
 */
@Composable
private fun Feedback(error: String, success: String) {
    val j = Jdd.colors
    if (error.isNotEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(j.dangerSoft)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(error, style = Jdd.type.caption, color = Color(0xFFA8352C))
        }
    }
    if (success.isNotEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(j.okSoft)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(success, style = Jdd.type.caption, color = j.ok)
        }
    }
}

// Caption text inside a rounded orange box.
@Composable
private fun AccNote(text: String) {
    val c = com.zalvotra.app.ui.theme.Jdd.colors
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .background(c.orangeSoft).padding(horizontal = 10.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = c.orangeInk, style = com.zalvotra.app.ui.theme.Jdd.type.caption)
    }
}

// Card content for the login, register and recovery tabs.
@Composable
private fun ColumnScope.authCardContent(
  tab: AuthTab,
  email: String,
  onEmailChange: (String) -> Unit,
  password: String,
  onPasswordChange: (String) -> Unit,
  error: String,
  notice: String,
  busy: Boolean,
  onLogin: () -> Unit,
  confirmPassword: String,
  onConfirmPasswordChange: (String) -> Unit,
  onRegister: () -> Unit,
  recoveryCode: String,
  onRecoveryCodeChange: (String) -> Unit,
  onReset: () -> Unit,
  onForgotPassword: () -> Unit,
  palette: JddPalette,
  onGoRegister: () -> Unit,
  onBackToLogin: () -> Unit,
) {
  // Each tab draws its own title, fields, feedback and primary button. All of them share the same
  // email and password values.
  when (tab) {
    AuthTab.Login -> {
      CardTitle(
        "登录云端账号",
        "使用TraceDot需要先登录云端账号。6.0.3 已开放注册、登录与云端备份，换设备登录后可直接恢复。",
      )
      AccField("邮箱", email, onEmailChange, "you@example.com", keyboard = KeyboardType.Email)
      // The login fields do not pass enabled, so they stay editable while a request runs; only the
      // button and the links are disabled.
      AccField("密码", password, onPasswordChange, "请输入登录密码", password = true, keyboard = KeyboardType.Password)
      Feedback(error, notice)
      Spacer(Modifier.height(14.dp))
      // The button label and spinner follow busy. The two links below are disabled while busy.
      AccButton(if (busy) "登录中…" else "登录", onLogin, enabled = !busy, loading = busy)
      Row(
        Modifier.fillMaxWidth().padding(top = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          "忘记密码？",
          modifier = Modifier.clickable(enabled = !busy, onClick = onForgotPassword),
          style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold),
          color = palette.blueDeep,
        )
        Spacer(Modifier.weight(1f))
        Text(
          "注册账号",
          modifier = Modifier.clickable(enabled = !busy, onClick = onGoRegister),
          style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold),
          color = palette.blueDeep,
        )
      }
    }

    // The register form adds a confirmation field and a note about the recovery code.
    AuthTab.Register -> {
      CardTitle(
        "注册云端账号",
        "注册后会生成一串一次性恢复码，请立刻抄下并妥善保管。",
      )
      AccField("邮箱", email, onEmailChange, "you@example.com", keyboard = KeyboardType.Email)
      AccField("密码", password, onPasswordChange, "至少 8 位，含字母和数字",
        hint = "至少 8 位，需同时包含字母和数字", password = true, keyboard = KeyboardType.Password)
      AccField("确认密码", confirmPassword, onConfirmPasswordChange, "再次输入密码",
        password = true, keyboard = KeyboardType.Password)
      Feedback(error, notice)
      Spacer(Modifier.height(14.dp))
      AccButton(if (busy) "注册中…" else "注册并生成恢复码", onRegister, enabled = !busy, loading = busy)
      Spacer(Modifier.height(10.dp))
      AccNote("注册后请立刻抄下恢复码：它是忘记密码时唯一能找回数据的凭据，只显示这一次。")
    }

    // The recover form shares the password and confirmation fields with the register tab, plus a
    // monospace recovery-code field.
    AuthTab.Recover -> {
      CardTitle(
        "找回密码",
        "用注册时抄下的恢复码重设密码，本机已收藏的票根不会被清除。",
      )
      AccField("邮箱", email, onEmailChange, "you@example.com", keyboard = KeyboardType.Email)
      AccField("恢复码", recoveryCode, onRecoveryCodeChange, "ABCDE-FGHJK-LMNPQ-RSTUV",
        hint = "形如 ABCDE-FGHJK-LMNPQ-RSTUV", mono = true)
      AccField("新密码", password, onPasswordChange, "至少 8 位，含字母和数字",
        password = true, keyboard = KeyboardType.Password)
      AccField("确认新密码", confirmPassword, onConfirmPasswordChange, "再次输入新密码",
        password = true, keyboard = KeyboardType.Password)
      Feedback(error, notice)
      Spacer(Modifier.height(14.dp))
      AccButton(if (busy) "重设中…" else "重设密码", onReset, enabled = !busy, loading = busy)
      Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          "返回登录",
          modifier = Modifier.clickable(enabled = !busy, onClick = onBackToLogin),
          style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp),
          color = palette.blue,
        )
      }
    }
  }
}

// Card with the avatar, name, email and a signed-in badge.
@Composable
private fun UserCard(name: String, email: String, avatar: String) {
    val c = Jdd.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, end = 22.dp, bottom = 12.dp)
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.bg)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is 46 dp with a 17 sp initial, which is larger than the swatches on the edit
        // card.
        AccAvatar(name, avatar, 46.dp, 17.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = Jdd.type.cardTitle, color = c.text)
            Spacer(Modifier.height(4.dp))
            Text(email, style = Jdd.type.caption, color = c.text3)
            Spacer(Modifier.height(4.dp))
            // A pill badge in fixed green tones below the email.
            Box(
                Modifier
                    .clip(RoundedCornerShape(Radii.full))
                    .background(Color(0xFFE4F5EB))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "已登录 · 6.0.3",
                    style = Jdd.type.caption.copy(letterSpacing = 1.sp),
                    fontFamily = FontFamily.Monospace,
                    color = Color(0xFF1B7A4B),
                )
            }
        }
    }
}

// The PanelGroup composable draws a bordered card holding a list of tappable rows
// with icons, titles and subtitles.

@Composable
private fun PanelGroup(rows: List<PanelRow>) {
    // apply on the palette lets its colours (bg, line, surface2, danger, text2, text3, text) be
    // used without qualification inside the block.
    Jdd.colors.apply {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 12.dp)
                .clip(RoundedCornerShape(Radii.r4))
                .background(bg)
                .border(1.dp, line, RoundedCornerShape(Radii.r4))
        ) {
            // A 1 dp divider is drawn before every row except the first, so n rows get n−1
            // dividers.
            rows.forEachIndexed { i, row ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(line))
                // The whole row is the click target, including the icon and the chevron.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = row.onClick)
                        .padding(horizontal = 13.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(28.dp).clip(RoundedCornerShape(9.dp)).background(surface2),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Rows marked danger tint both the icon and the title with the danger
                        // colour.
                        Icon(
                            row.icon,
                            contentDescription = null,
                            tint = if (row.danger) danger else text2,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                    Spacer(Modifier.width(11.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            row.title,
                            color = if (row.danger) danger else text,
                            style = Jdd.type.cardTitle,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(row.sub, color = text3, style = Jdd.type.caption)
                    }
                    Icon(
                        Lucide.chevronRight,
                        contentDescription = null,
                        tint = text3,
                        modifier = Modifier.size(13.dp),
                    )
                }
            }
        }
    }
}

/** 头像：有照片显示照片（优先），否则首字圈 + 跟随 avatar 的底色 */
@Composable
private fun AccAvatar(name: String, avatar: String, size: Dp, textSize: TextUnit) {
    // A photo data URL does not parse as a number and falls back to index 0 for the background
    // colour.
    val idx = avatar.toIntOrNull() ?: 0
    // Double modulo keeps the index in range even when it is negative. For example, −1 becomes
    // ((−1 % 5) + 5) % 5 = 4, and 7 becomes 2.
    val color = AVATAR_COLORS[((idx % AVATAR_COLORS.size) + AVATAR_COLORS.size) % AVATAR_COLORS.size]
    // Decoding is cached per avatar string. A null result, for example from a colour index, draws
    // the initial instead.
    val photo = remember(avatar) { decodeAvatar(avatar) }
    Box(Modifier.size(size).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        if (photo != null) {
            androidx.compose.foundation.Image(
                bitmap = photo.asImageBitmap(), contentDescription = "头像",
                modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop,
            )
        } else {
            // The first character of the name in upper case, or T when the name is empty.
            val t = name.take(1).ifEmpty { "T" }.uppercase()
            Text(t, color = Color.White, style = Jdd.type.t2.copy(fontSize = textSize))
        }
    }
}

/**
 * Expression-bodied: the whole edit card is the AccCard call.
 */
@Composable
private fun EditCard(
    avatar: String, nickname: String, onNicknameChange: (String) -> Unit,
    saving: Boolean, feedback: String, onSave: () -> Unit, onCancel: () -> Unit,
    selectedIndex: Int, onPickColor: (Int) -> Unit,
) = AccCard {
    CardTitle("个人资料", "昵称与头像会随账号同步；换个设备登录也能恢复。")

    // Existing photo avatar preview.
    if (avatar.isNotBlank()) {
        // If decoding fails, the preview circle stays empty but the explanatory text is still
        // shown.
        val bmp = remember(avatar) { decodeAvatar(avatar) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(46.dp).clip(CircleShape)) {
                bmp?.let {
                    Image(
                        bitmap = it.asImageBitmap(), contentDescription = "当前头像",
                        modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Text(
                "当前使用相册头像；选下方颜色会替换掉它",
                style = Jdd.type.caption, color = Jdd.colors.text3,
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    Text("头像", style = Jdd.type.eyebrow, color = Jdd.colors.text3)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // One swatch per avatar colour. The selected one gets a light halo and a blue ring, and
        // each swatch shows the initial of the nickname being edited.
        AVATAR_COLORS.forEachIndexed { i, c ->
            val selected = i == selectedIndex
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(if (selected) Color(0x242E7FF2) else Color.Transparent, CircleShape)
                    .clickable { onPickColor(i) },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(c)
                        .border(2.dp, if (selected) Jdd.colors.blue else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Follows the live nickname field, falling back to T when it is empty.
                    val initial = nickname.take(1).ifEmpty { "T" }.uppercase()
                    Text(initial, style = Jdd.type.t2, color = Color.White)
                }
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    // The nickname field is locked while the save is running.
    AccField("昵称", nickname, onNicknameChange, placeholder = "输入昵称", enabled = !saving)
    // Only the error slot is used on this card.
    Feedback(feedback, "")
    Spacer(Modifier.height(14.dp))
    AccButton(if (saving) "保存中…" else "保存资料", onSave, enabled = !saving, loading = saving)
    Spacer(Modifier.height(10.dp))
    // Cancel is a ghost button and is disabled during a save.
    AccButton("取消", onCancel, ghost = true, enabled = !saving)
}

/**
 * Form for changing the password of the signed-in account with a recovery code. The caller
 * supplies the values and the submit and cancel lambdas.
 */
@Composable
private fun PasswordCard(
    email: String,
    recovery: String,
    onRecovery: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    password2: String,
    onPassword2: (String) -> Unit,
    error: String,
    loading: Boolean,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    AccCard {
        CardTitle("修改密码", "用恢复码重置密码，本机记录不会被清除。修改成功后需要重新登录。")
        // The account field is shown read-only.
        AccField("账号", email, {}, "", enabled = false)
        // Entered in monospace and locked while the request runs.
        AccField(
            "恢复码", recovery, onRecovery,
            "注册时生成的那串验证码",
            mono = true, enabled = !loading,
        )
        AccField(
            "新密码", password, onPassword,
            "至少 8 位，含字母和数字",
            password = true, keyboard = KeyboardType.Password,
            enabled = !loading,
        )
        AccField(
            "确认新密码", password2, onPassword2,
            "再次输入新密码",
            password = true, keyboard = KeyboardType.Password,
            enabled = !loading,
        )
        Feedback(error, "")
        Spacer(Modifier.height(14.dp))
        AccButton(
            text = if (loading) "提交中…" else "确认修改",
            onClick = onSubmit,
            enabled = !loading, loading = loading,
        )
        Spacer(Modifier.height(9.dp))
        // Positional arguments: ghost is true and enabled is !loading.
        AccButton("取消", onCancel, true, !loading)
    }
}

/** 把云端错误码映射成用户能看懂的中文。 */
private fun cloudMessage(e: CloudException, action: String?): String =
    when (e.code) {
        "BAD_EMAIL" -> "邮箱格式不正确"
        "EMAIL_TAKEN" -> "该邮箱已注册，请直接登录或找回密码"
        "BAD_CREDENTIALS" ->
            if (action == "login") "登录失败：邮箱或密码不正确，请重试。"
            else "密码或凭据不正确，请重试"
        "BAD_RECOVERY" -> "恢复码不正确，请检查后重试"
        "BAD_PASSWORD" -> e.message ?: "密码不符合要求"
        "RATE_LIMITED" -> e.message ?: "操作过于频繁，请稍后再试"
        "NO_RECOVERY" -> "该账号没有设置恢复码，无法用恢复码重设密码"
        "ACCOUNT_DISABLED" -> "账号已被停用，请联系支持"
        "NETWORK" -> "网络连接失败，请检查网络后重试"
        "TIMEOUT" -> "请求超时，请稍后重试"
        "VAULT" -> "密钥解开失败，密码或恢复码不正确"
        else -> e.message ?: "请求失败，请稍后重试"
    }

/**
 * 注册：email + 两次一致密码。本地先查（有空项 / 邮箱格式不对 / 密码不合要求 / 两次不一致 → 阻断，不发网络），
 * 再调 [CloudApi.register]。成功 → 登录并收下恢复码展示。
 */
private fun submitRegister(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    onSessionSaved: (CloudSession) -> Unit,
    current: MutableState<CloudSession?>,
    settingsStore: SettingsStore,
    localName: State<String>,
    localAvatar: State<String>,
    recoveryCode: MutableState<String>,
    recoveryAfterReset: MutableState<Boolean>,
    copied: MutableState<Boolean>,
    view: MutableState<AccountView>,
) {
    // Returns at once while a request is already running.
    if (isLoading(loading)) return
    clearFeedback(error, notice)
    // The normalized email is checked and sent, while the field keeps what the user typed.
    val mail = CloudCrypto.normalizeEmail(emailText(email))
    if (mail.isEmpty() || passwordText(password).isEmpty() || password2Text(password2).isEmpty()) {
        setError(error, "请填写邮箱和两次密码")
        return
    }
    if (!CloudCrypto.validEmail(mail)) {
        setError(error, "邮箱格式不正确，请检查后重试")
        return
    }
    // The password is checked only after the email passes, so at most one message is shown at a
    // time.
    val problem = CloudCrypto.passwordProblem(passwordText(password))
    if (problem != null) {
        setError(error, problem + "（8–128 位，需字母与数字）")
        return
    }
    if (passwordText(password) != password2Text(password2)) {
        setError(error, "两次输入的密码不一致")
        return
    }
    // Set before the launch, so a repeated tap is stopped by the guard.
    setLoading(loading, true)
    scope.launch(Dispatchers.Main) {
        try {
            // The result carries both the new session and the one-time recovery code.
            val result = CloudApi.register(mail, passwordText(password))
            // The session is stored locally and passed to the host before the rename and profile
            // sync are started.
            setCurrent(current, result.session)
            onSessionSaved(result.session)
            acceptName(scope, settingsStore, localName, localAvatar, result.session)
            // The code is kept in state only for RecoveryCard to display. false selects that
            // card's first-time wording.
            setRecoveryCode(recoveryCode, result.recoveryCode)
            setRecoveryAfterReset(recoveryAfterReset, false)
            setCopied(copied, false)
            // Both passwords are cleared on success, while the email stays in the field.
            setPassword(password, "")
            setPassword2(password2, "")
            // Registration leads to the Recovery view, not the panel, so the code is shown before
            // anything else.
            setView(view, AccountView.Recovery)
        } catch (e: CloudException) {
            // Passing "register" gives BAD_CREDENTIALS the generic wording instead of the login
            // wording.
            setError(error, cloudMessage(e, "register"))
        } catch (e: Exception) {
            setError(error, "注册失败：" + (e.message ?: e.javaClass.simpleName) + "，请稍后重试。")
        } finally {
            // Clears loading for success, failure and cancellation.
            setLoading(loading, false)
        }
    }
}

/**
 * 用恢复码重置密码：email + 恢复码 + 两次一致的新密码。本地校验通过后调 [CloudApi.recover]，
 * 成功 → 登录并展示新的恢复码。
 */
private fun submitRecover(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    email: MutableState<String>,
    recoveryInput: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    onSessionSaved: (CloudSession) -> Unit,
    current: MutableState<CloudSession?>,
    settingsStore: SettingsStore,
    localName: State<String>,
    localAvatar: State<String>,
    recoveryCode: MutableState<String>,
    recoveryAfterReset: MutableState<Boolean>,
    copied: MutableState<Boolean>,
    view: MutableState<AccountView>,
) {
    // Returns at once while a request is already running.
    if (isLoading(loading)) return
    clearFeedback(error, notice)
    val mail = CloudCrypto.normalizeEmail(emailText(email))
    // Normalized before the checks, so the 20-character rule counts the normalized form.
    val code = CloudCrypto.normalizeRecoveryCode(recoveryInputText(recoveryInput))
    if (mail.isEmpty() || code.isEmpty() || passwordText(password).isEmpty() || password2Text(password2).isEmpty()) {
        setError(error, "请填写邮箱、恢复码和两次新密码")
        return
    }
    if (!CloudCrypto.validEmail(mail)) {
        setError(error, "邮箱格式不正确，请检查后重试")
        return
    }
    // 规范化后的恢复码为四组五位，共 20 个字符
    if (code.length != 20) {
        setError(error, "恢复码格式不正确，应为四组五位字符")
        return
    }
    val problem = CloudCrypto.passwordProblem(passwordText(password))
    if (problem != null) {
        setError(error, problem + "（8–128 位，需字母与数字）")
        return
    }
    if (passwordText(password) != password2Text(password2)) {
        setError(error, "两次输入的密码不一致")
        return
    }
    setLoading(loading, true)
    scope.launch(Dispatchers.Main) {
        try {
            // The normalized email and code are sent with the new password read from state.
            val result = CloudApi.recover(mail, code, passwordText(password))
            setCurrent(current, result.session)
            onSessionSaved(result.session)
            // Recovery also renames a default profile and syncs it through acceptName.
            // recoverAccount, used by the Password view, does the same state updates without this
            // call.
            acceptName(scope, settingsStore, localName, localAvatar, result.session)
            setRecoveryCode(recoveryCode, result.recoveryCode)
            // true selects RecoveryCard's wording for a code issued after a reset.
            setRecoveryAfterReset(recoveryAfterReset, true)
            setCopied(copied, false)
            setPassword(password, "")
            setPassword2(password2, "")
            // Unlike registration, recovery also clears the recovery input, since the code just
            // used has been replaced.
            setRecoveryInput(recoveryInput, "")
            setView(view, AccountView.Recovery)
        } catch (e: CloudException) {
            // Passing "recover" gives BAD_CREDENTIALS the generic wording.
            setError(error, cloudMessage(e, "recover"))
        } catch (e: Exception) {
            setError(error, "重置失败：" + (e.message ?: e.javaClass.simpleName) + "，请稍后重试。")
        } finally {
            // Clears loading for success, failure and cancellation.
            setLoading(loading, false)
        }
    }
}

// Shows the one-time recovery code with a copy button and a button to continue.
@Composable
private fun RecoveryCard(
    code: String,
    afterReset: Boolean,
    copied: Boolean,
    onCopy: () -> Unit,
    onDone: () -> Unit
) {
    // The card shows the code, a ghost copy button, a primary continue button and a note.
    val j = Jdd.colors
    // Fully qualified names for composables of this same package; they resolve to the private ones
    // above.
    com.zalvotra.app.ui.profile.AccCard {
        com.zalvotra.app.ui.profile.CardTitle(
            if (afterReset) "请保存新的恢复码" else "请保存恢复码",
            if (afterReset) "密码已重设，旧恢复码已作废。恢复码只显示这一次，请立刻抄下来妥善保管（不要只截图存在本机）。"
            else "恢复码只显示这一次，请立刻抄下来妥善保管（不要只截图存在本机）。忘记密码时，只有它能解开你的数据。"
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r3))
                .background(j.blueWash)
                .border(1.dp, j.blue.copy(alpha = 0.35f), RoundedCornerShape(Radii.r3))
                .padding(horizontal = 10.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The code is drawn in monospace with wide letter spacing so each character is easy to
            // copy by hand.
            Text(
                code,
                style = Jdd.type.value.copy(fontFamily = FontFamily.Monospace, letterSpacing = 2.4.sp),
                color = j.blueDeep
            )
        }
        Spacer(Modifier.height(12.dp))
        // The positional true makes this the ghost style. Its label switches once copied is set.
        com.zalvotra.app.ui.profile.AccButton(
            if (copied) "已复制" else "复制恢复码",
            onCopy,
            true
        )
        Spacer(Modifier.height(10.dp))
        // The primary button runs onDone, which AccountScreen maps to the panel.
        com.zalvotra.app.ui.profile.AccButton(
            "我已保存，进入云端",
            onDone
        )
        com.zalvotra.app.ui.profile.AccNote("云端备份已开放：在「数据与备份」里手动上传或恢复，包体用账号密码派生的密钥加密。")
    }
}

/**
 * Suspending recovery step used by onResetPassword, which validates the input and sets loading
 * before launching it. The new password is read from the state object at the moment of the call.
 */
internal suspend fun recoverAccount(
    mail: String,
    code: String,
    onSessionSaved: (CloudSession) -> Unit,
    password: MutableState<String>,
    current: MutableState<CloudSession?>,
    recoveryCode: MutableState<String>,
    recoveryAfterReset: MutableState<Boolean>,
    copied: MutableState<Boolean>,
    password2: MutableState<String>,
    recoveryInput: MutableState<String>,
    view: MutableState<AccountView>,
    success: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val result = CloudApi.recover(mail, code, password.value)
        // The session is stored locally before the host is told, matching the order used by
        // submitRecover.
        current.value = result.session
        onSessionSaved(result.session)
        recoveryCode.value = result.recoveryCode
        recoveryAfterReset.value = true
        copied.value = false
        password.value = ""
        password2.value = ""
        recoveryInput.value = ""
        view.value = AccountView.Recovery
        // The success slot is cleared along with the form, so the Recovery view opens with no old
        // message.
        success.value = ""
    } catch (exception: CloudException) {
        // Passing "recover" selects the generic wording for BAD_CREDENTIALS.
        error.value = cloudMessage(exception, "recover")
    } catch (exception: Exception) {
        error.value = "重置失败：${exception.message ?: exception.javaClass.simpleName}，请稍后重试。"
    } finally {
        // Loading is cleared here in every case, because the caller set it and does not clear it
        // itself.
        loading.value = false
    }
}
