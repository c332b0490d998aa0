/*
 * Hosts the whole app UI: everything sits behind an activation gate, then one mutable Route held
 * in composition state picks the screen that JddNavHost renders, with the glass tab bar and the
 * ticket-type sheet drawn on top. Records, plans and the cloud session come from stores collected
 * as Compose state, and the same lists and session are handed to the screens that need them.
 * Screen callbacks either assign a new route or launch repository and store writes on the
 * composition's coroutine scope. tabKeyOf, isRootTab, isSettingsPage and parentOf classify routes
 * for the nav host and back handling. saveRecord and importSamples render thumbnails before saving
 * tickets.
 */
package com.zalvotra.app.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.rememberGraphicsLayer
import com.zalvotra.app.data.ActivationStore
import com.zalvotra.app.data.AlbumFilter
import com.zalvotra.app.data.CloudSessionStore
import com.zalvotra.app.data.JddDatabase
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.ProfileSync
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.SampleTickets
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.activation.ActivationScreen
import com.zalvotra.app.ui.album.AlbumDetailScreen
import com.zalvotra.app.ui.album.AlbumFilterScreen
import com.zalvotra.app.ui.album.AlbumScreen
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.components.JddListRow
import com.zalvotra.app.ui.components.JddTab
import com.zalvotra.app.ui.components.JddTabBar
import com.zalvotra.app.ui.components.glassBackdropSource
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.map.MapFullScreen
import com.zalvotra.app.ui.map.MapScreen
import com.zalvotra.app.ui.nav.JddNavHost
import com.zalvotra.app.ui.plan.AiPlanScreen
import com.zalvotra.app.ui.plan.PlanDetailScreen
import com.zalvotra.app.ui.plan.PlanListScreen
import com.zalvotra.app.ui.plan.PlanPrepScreen
import com.zalvotra.app.ui.profile.AccountScreen
import com.zalvotra.app.ui.profile.DataHubScreen
import com.zalvotra.app.ui.profile.MessageCenterScreen
import com.zalvotra.app.ui.profile.MessageDetailScreen
import com.zalvotra.app.ui.profile.ProfileScreen
import com.zalvotra.app.ui.profile.SettingsHubScreen
import com.zalvotra.app.ui.query.QueryScreen
import com.zalvotra.app.ui.report.AnnualDataScreen
import com.zalvotra.app.ui.report.ReportScreen
import com.zalvotra.app.ui.studios.StudiosScreen
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.ticket.TicketRenderer
import com.zalvotra.app.ui.workshop.FlightWorkshopScreen
import com.zalvotra.app.ui.workshop.RailWorkshopScreen
import com.zalvotra.app.ui.workshop.TransitWorkshopScreen
import com.zalvotra.app.ui.workshop.VenueWorkshopScreen
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * App 根：根据 [Route] 切换渲染，统一全局底栏（仅五个顶层页）。
 */
@Composable
fun AppRoot(resumeTick: Int = 0) {
    val context = LocalContext.current

    // The repository is created once and kept across recompositions; records starts as an empty
    // list until the first emission, so screens receiving it briefly see no records.
    val repository = remember { RecordRepository(JddDatabase.get(context).records()) }
    val records by repository.records.collectAsState(initial = emptyList())
    val planStore = remember { PlanStore(context) }
    val plans by planStore.plans.collectAsState(initial = emptyList())

    // 云端账号会话 + 设置。
    val cloudStore = remember { CloudSessionStore(context) }
    // Starts as null before the store's first emission, so every screen given session must handle
    // null.
    val session by cloudStore.session.collectAsState(initial = null)
    val settingsStore = remember { SettingsStore(context) }

    // 激活门闸：未激活先过激活页。
    val activated = remember { mutableStateOf(ActivationStore.isActivated(context)) }
    // Holds the revocation reason shown by ActivationScreen; it is cleared on successful
    // activation so an old reason does not reappear.
    val activationNotice = remember { mutableStateOf<String?>(null) }
    // While not activated, only ActivationScreen is composed and the early return skips every
    // later remember and effect; setting activated to true recomposes AppRoot, which then falls
    // through to the full UI.
    if (!activated.value) {
        ActivationScreen(
            onActivated = { activationNotice.value = null; activated.value = true },
            reason = activationNotice.value,
        )
        return
    }

    // 每次回到前台静默复核（节流 10 秒，防叠加），被吊销则打回激活页展示原因。
    val scope = rememberCoroutineScope()
    // An AtomicLong inside remember keeps the last check time across recompositions, and updating
    // it triggers no recomposition; 0 means no check has run yet.
    val lastCheck = remember { AtomicLong(0L) }
    // Keyed on resumeTick, so the effect runs on first composition and again whenever the caller
    // passes a new tick value.
    LaunchedEffect(resumeTick) {
        if (!activated.value) return@LaunchedEffect
        val now = SystemClock.elapsedRealtime()
        // Throttle example: a check at 20_000 ms and a resume at 25_000 ms give 5_000 < 10_000, so
        // the second is skipped. elapsedRealtime is monotonic, so wall-clock changes do not affect
        // the gap.
        if (now - lastCheck.get() < 10_000) return@LaunchedEffect
        // The timestamp is stored before the suspending check, so a resume that arrives while a
        // check is still running is throttled as well.
        lastCheck.set(now)
        val result = ActivationStore.check(context)
        // Only a Revoked result acts; any other result leaves the user in the app.
        if (result is ActivationStore.Check.Revoked) {
            activationNotice.value = result.reason
            activated.value = false
        }
    }

    // 会话令牌变化（登录 / 注册成功）后静默同步档案与设置。
    LaunchedEffect(session?.token) {
        // Keyed on the token rather than the whole session, so only a token change triggers a
        // resync; a null session does nothing.
        session?.let { ProfileSync.afterLogin(it.token, settingsStore) }
    }

    val versionName = remember {
        // Falls back to a fixed string when the lookup throws or versionName is null; it is
        // computed once and then remembered.
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName } catch (e: Throwable) { null } ?: "6.0.3"
    }

    // Single navigation state: every screen callback writes it, and JddNavHost receives it with
    // the helper functions that give level, tab and back target.
    var route by remember { mutableStateOf<Route>(Route.MapTab) }
    // Held here rather than in AlbumScreen so the filter survives the round trip through the
    // filter page and switching tabs.
    val albumFilter = remember { mutableStateOf(AlbumFilter()) }
    var sheetOpen by remember { mutableStateOf(false) }
    // 导入示例票根的状态与进度。
    var importing by remember { mutableStateOf(false) }
    // Counts samples saved so far in the current import; AlbumScreen shows it alongside importing.
    var importProgress by remember { mutableIntStateOf(0) }
    val colors = Jdd.colors

    // 背景层：glassBackdropSource 把内容区录进图层，作为 JddTabBar 玻璃底栏的背景源。
    val backdropLayer = rememberGraphicsLayer()
    Box(Modifier.fillMaxSize().background(colors.bg)) {
    Box(Modifier.fillMaxSize().glassBackdropSource(backdropLayer)) {

    // levelOf gives the five root tabs level 0 and every other route level 1; onBack and MapFull's
    // exit both go through parentOf.
    JddNavHost(
        route = route,
        levelOf = { if (isRootTab(it)) 0 else 1 },
        tabOf = ::tabKeyOf,
        parentOf = ::parentOf,
        onBack = { route = parentOf(route) },
        softNavOf = { isSettingsPage(it) },
        content = { r ->
        when (r) {
            // —— 顶层五页 ——
            Route.MapTab -> MapScreen(records = records, onFull = { route = Route.MapFull })
            Route.MapFull -> MapFullScreen(records = records, onExit = { route = parentOf(r) })
            // importSamples runs outside composition, so import state is passed as getter and
            // setter lambdas that let the coroutine read and write these remembered vars.
            Route.Album -> AlbumScreen(
                records = records,
                filter = albumFilter.value,
                onFilterChange = { albumFilter.value = it },
                onOpenFilterPage = { route = Route.AlbumFilterPage(albumFilter.value) },
                onRecord = { sheetOpen = true },
                onCard = { route = Route.Detail(it) },
                onClearSamples = { scope.launch { repository.deleteSamples() } },
                onDeleteMany = { list -> scope.launch { repository.deleteAll(list) } },
                // 导入示例票根：进度由 importing / importProgress 呈现。
                onImportSamples = { importSamples(scope, importing = { importing }, setImporting = { importing = it }, repo = repository, context = context, progress = { importProgress }, setProgress = { importProgress = it }) },
                importing = importing,
                importProgress = importProgress,
            )
            is Route.AlbumFilterPage -> AlbumFilterScreen(records = records, initial = r.initial, onBack = { route = Route.Album }, onApply = { albumFilter.value = it; route = Route.Album })
            Route.Plans -> PlanListScreen(onOpen = { route = Route.PlanDetail(it) }, onOpenAi = { route = Route.AiPlan(it) })
            Route.Studios -> StudiosScreen(
                onOpenRail = { route = Route.Rail() },
                onOpenFlight = { route = Route.Flight() },
                onOpenTransit = { route = Route.Transit() },
                onOpenVenue = { route = Route.Venue() },
            )
            Route.Profile -> ProfileScreen(
                records = records,
                session = session,
                onOpenReport = { route = Route.Report },
                onOpenQuery = { route = Route.Query },
                onOpenData = { route = Route.DataHub },
                onOpenSettings = { route = Route.SettingsHub },
                onOpenAi = { route = Route.AiPlan(it, fromProfile = true) },
                onOpenAccount = { route = Route.Account() },
                onOpenMessages = { route = Route.Messages },
            )
            // A null year from the report becomes an empty string before ReportMore is built.
            Route.Report -> ReportScreen(records = records, onBack = { route = Route.Profile }, onOpenMore = { route = Route.ReportMore(it ?: "") }, onGoStudios = { route = Route.Studios })
            is Route.ReportMore -> AnnualDataScreen(records = records, year = r.year, onBack = { route = Route.Report })
            // Converted query tickets get a thumbnail and are saved without changing the route; a
            // null thumbnail path saves the ticket unchanged.
            Route.Query -> QueryScreen(onBack = { route = Route.Profile }, onConvert = { t ->
                scope.launch {
                    val path = TicketRenderer.makeThumb(context, t)
                    repository.save(if (path != null) t.copy(thumb = path) else t)
                }
            })
            // onClearAll clears records and then plans, one after the other in the same coroutine.
            Route.DataHub -> DataHubScreen(
                records = records, versionName = versionName, session = session, onBack = { route = Route.Profile },
                onOpenAccount = { route = Route.Account() },
                onClearAll = { scope.launch { repository.clear(); planStore.clear() } },
            )
            // Opening Account from here sets fromSettings, so parentOf sends back navigation to
            // SettingsHub instead of Profile.
            Route.SettingsHub -> SettingsHubScreen(versionName = versionName, session = session, onBack = { route = Route.Profile }, onOpenAccount = { route = Route.Account(fromSettings = true) })
            Route.Messages -> MessageCenterScreen(session = session, onBack = { route = Route.Profile }, onOpen = { route = Route.MessageDetail(it) })
            is Route.MessageDetail -> MessageDetailScreen(messageId = r.id, session = session, onBack = { route = Route.Messages })
            is Route.Account -> AccountScreen(session = session, onBack = { route = parentOf(r) }, onOpenData = { route = Route.DataHub }, onSessionSaved = { scope.launch { cloudStore.save(it) } }, onSignedOut = { scope.launch { cloudStore.clear() } })
            // —— 行程子流 ——
            is Route.PlanDetail -> PlanDetailScreen(planId = r.id, onBack = { route = Route.Plans }, onPrep = { route = Route.PlanPrep(it) }, onGoStudios = { route = Route.Studios })
            is Route.PlanPrep -> PlanPrepScreen(planId = r.id, onBack = { route = parentOf(r) }, onGoStudios = { route = Route.Studios })
            is Route.AiPlan -> AiPlanScreen(initialNeed = r.need, onBack = { route = parentOf(r) }, onSaved = { route = Route.PlanDetail(it) })
            // —— 详情：记录不存在时回到「珍藏」——
            is Route.Detail -> records.find { it.id == r.id }?.let { rec ->
                AlbumDetailScreen(record = rec, onBack = { route = Route.Album }, onEdit = { route = when (rec.kind) { "航班" -> Route.Flight(rec.id); "船","公交","地铁","客运","出租车" -> Route.Transit(rec.id); "景区","电影","演唱会" -> Route.Venue(rec.id); else -> Route.Rail(rec.id) } }, onDelete = { scope.launch { repository.delete(rec.id); route = Route.Album } })
            } ?: run { route = Route.Album }
            // —— 工坊（编辑模式取不到对应记录时回到「工坊」）——
            is Route.Rail -> {
                // editId comes from the detail page's onEdit, which picks the workshop by record
                // kind and uses Rail for any kind not listed. If that record is no longer in
                // records, the route switches to Studios instead of opening the editor.
                val rec = r.editId?.let { id -> records.find { it.id == id } }
                if (r.editId != null && rec == null) {
                    route = Route.Studios
                } else {
                    // The found record is passed as editing, so saveRecord merges into it and
                    // finishes on its detail page; with no editId, editing is null and the flow
                    // ends on the album.
                    RailWorkshopScreen(onBack = { route = parentOf(r) }, onSave = { saveRecord(scope, context, repository, editing = rec, draftForm = it) { route = it } }, editing = rec)
                }
            }
            is Route.Flight -> {
                // Same edit-mode lookup and Studios fallback as the Rail branch.
                val rec = r.editId?.let { id -> records.find { it.id == id } }
                if (r.editId != null && rec == null) {
                    route = Route.Studios
                } else {
                    FlightWorkshopScreen(onBack = { route = parentOf(r) }, onSave = { saveRecord(scope, context, repository, editing = rec, draftForm = it) { route = it } }, editing = rec)
                }
            }
            is Route.Transit -> {
                val rec = r.editId?.let { id -> records.find { it.id == id } }
                if (r.editId != null && rec == null) {
                    route = Route.Studios
                } else {
                    // Among the four workshops, only the transit one also receives the full record
                    // list.
                    TransitWorkshopScreen(onBack = { route = parentOf(r) }, onSave = { saveRecord(scope, context, repository, editing = rec, draftForm = it) { route = it } }, editing = rec, records = records)
                }
            }
            is Route.Venue -> {
                val rec = r.editId?.let { id -> records.find { it.id == id } }
                if (r.editId != null && rec == null) {
                    route = Route.Studios
                } else {
                    VenueWorkshopScreen(onBack = { route = parentOf(r) }, onSave = { saveRecord(scope, context, repository, editing = rec, draftForm = it) { route = it } }, editing = rec)
                }
            }
        }
    })
    }

    // 浮动玻璃底栏（仅根页可见）。
    if (isRootTab(route)) {
        // Shown only on the five root routes; the selected key maps back to a root route, and
        // unknown keys fall back to Album.
        JddTabBar(
            tabs = ROOT_TABS,
            current = tabKeyOf(route),
            onSelect = { key ->
                route = when (key) {
                    "map" -> Route.MapTab
                    "plans" -> Route.Plans
                    "studios" -> Route.Studios
                    "album" -> Route.Album
                    "profile" -> Route.Profile
                    else -> Route.Album
                }
            },
            backdrop = backdropLayer,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
    }

    // 「记一张票」底部面板：选择后进入对应工坊（Rail/Flight/Transit/Venue）。
    if (sheetOpen) {
        // Each row closes the sheet before routing. The workshop routes are built without an
        // editId, so they open in new-ticket mode.
        JddBottomSheet(onDismiss = { sheetOpen = false }, title = "记一张票", subtitle = "选择工坊") {
            JddListRow(title = "火车票", subtitle = "8 套票面 · 高铁 / 普速", icon = Lucide.trainFront, onClick = { sheetOpen = false; route = Route.Rail() })
            JddListRow(title = "登机牌", subtitle = "6 套票面 · 含航司 Logo", icon = Lucide.plane, onClick = { sheetOpen = false; route = Route.Flight() })
            JddListRow(title = "交通票", subtitle = "公交 / 地铁 / 出租车 / 客运 / 船", icon = Lucide.bus, onClick = { sheetOpen = false; route = Route.Transit() })
            JddListRow(title = "电影 / 景区 / 演唱会", subtitle = "20 套票面 · 含影院联名", icon = Lucide.ticket, onClick = { sheetOpen = false; route = Route.Venue() })
        }
    }
}

/** 路由所属的底栏键。 */
private fun tabKeyOf(r: Route): String = when (r) {
    // Sub-pages map to the tab they belong to, e.g. Route.PlanPrep gives "plans" and Route.Account
    // gives "profile"; any route not listed falls to "map".
    Route.MapTab, Route.MapFull -> "map"
    Route.Plans, is Route.PlanDetail, is Route.PlanPrep, is Route.AiPlan -> "plans"
    Route.Studios, is Route.Rail, is Route.Flight, is Route.Transit, is Route.Venue -> "studios"
    Route.Album, is Route.Detail, is Route.AlbumFilterPage -> "album"
    Route.Profile, Route.Report, is Route.ReportMore, Route.Query, Route.DataHub, Route.SettingsHub,
    Route.Messages, is Route.MessageDetail, is Route.Account -> "profile"
    else -> "map"
}

/**
 * Compared with ==; true for exactly the five routes whose keys appear in ROOT_TABS, and it
 * decides both nav level 0 and tab bar visibility.
 */
private fun isRootTab(r: Route): Boolean =
    r == Route.MapTab || r == Route.Plans || r == Route.Studios || r == Route.Album || r == Route.Profile

/**
 * Account is matched with is because it carries parameters; the other three are compared by
 * equality.
 */
private fun isSettingsPage(r: Route): Boolean =
    r == Route.SettingsHub || r == Route.DataHub || r == Route.Messages || r is Route.Account

/** 返回键的上一级路由；工坊编辑态回到对应详情。 */
private fun parentOf(r: Route): Route = when (r) {
    // Workshop routes with an editId return to that record's detail, otherwise to Studios, e.g.
    // Route.Rail with editId x gives Route.Detail(x). Root tabs and anything unlisted fall to
    // MapTab.
    Route.MapFull -> Route.MapTab
    is Route.Rail -> r.editId?.let { Route.Detail(it) } ?: Route.Studios
    is Route.Flight -> r.editId?.let { Route.Detail(it) } ?: Route.Studios
    is Route.Transit -> r.editId?.let { Route.Detail(it) } ?: Route.Studios
    is Route.Venue -> r.editId?.let { Route.Detail(it) } ?: Route.Studios
    is Route.PlanDetail -> Route.Plans
    is Route.PlanPrep -> Route.PlanDetail(r.id)
    is Route.AiPlan -> if (r.fromProfile) Route.Profile else Route.Plans
    is Route.Detail -> Route.Album
    is Route.AlbumFilterPage -> Route.Album
    Route.Report -> Route.Profile
    Route.Query -> Route.Profile
    is Route.ReportMore -> Route.Report
    Route.DataHub -> Route.Profile
    Route.SettingsHub -> Route.Profile
    Route.Messages -> Route.Profile
    is Route.MessageDetail -> Route.Messages
    is Route.Account -> if (r.fromSettings) Route.SettingsHub else Route.Profile
    else -> Route.MapTab
}

/** 编辑态先与表单合并，再渲染缩略图落库；完成后编辑态进入详情，新建进入「珍藏」。 */
private fun saveRecord(scope: CoroutineScope, context: Context, repository: RecordRepository, editing: TicketRecord?, draftForm: TicketRecord, onDone: (Route) -> Unit) {
    // Runs in the caller's scope; onDone is called from inside the coroutine only after the save
    // has finished.
    scope.launch {
        // Edits go through mergeForEdit with the existing record first; new tickets are saved as
        // drafted.
        val form = if (editing != null) RecordRepository.mergeForEdit(editing, draftForm) else draftForm
        // A null path means no thumbnail was produced; the record is then saved with its thumb
        // unchanged.
        val path = TicketRenderer.makeThumb(context, form)
        val toSave = if (path != null) form.copy(thumb = path) else form
        repository.save(toSave)
        // The detail route uses form.id, the id of the record just saved.
        onDone(if (editing != null) Route.Detail(form.id) else Route.Album)
    }
}

/** 载入离线示例票根。已存在 sample == true 的记录时提示并跳过；
 *  导入进度经 [setImporting]/[setProgress] 写回。 */
private fun importSamples(
    scope: CoroutineScope,
    importing: () -> Boolean,
    setImporting: (Boolean) -> Unit,
    repo: RecordRepository,
    context: Context,
    progress: () -> Int,
    setProgress: (Int) -> Unit,
) {
    // Returns at once if an import is already marked as running; the flag itself is set only
    // later, inside the coroutine, after the duplicate check.
    if (importing()) return
    // Runs on Dispatchers.Main so the Toasts and the Compose state setters run on the main thread;
    // the repository and renderer calls suspend in between.
    scope.launch(Dispatchers.Main) {
        val all = repo.all()
        // Any sample-flagged record stops the whole import; comparing with == true treats a null
        // flag as not a sample.
        if (all.any { it.sample == true }) {
            android.widget.Toast.makeText(context, "示例票面已在珍藏册中，无需重复导入", android.widget.Toast.LENGTH_SHORT).show()
            return@launch
        }
        // The counter is reset before the loop so progress always counts from 0 for this run.
        setImporting(true)
        setProgress(0)
        val samples = SampleTickets.build()
        for (rec in samples) {
            // 逐张渲染缩略图后落库。
            val path = TicketRenderer.makeThumb(context, rec)
            repo.save(if (path != null) rec.copy(thumb = path) else rec)
            // Progress is read back through progress() at each step, so with 3 samples it goes 1,
            // 2, 3 and ends at samples.size.
            setProgress(progress() + 1)
        }
        // importing goes back to false only after every sample has been rendered and saved.
        setImporting(false)
        android.widget.Toast.makeText(context, "已导入 ${samples.size} 张示例票根", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/**
 * The list order is the tab bar's display order. The keys must match tabKeyOf and the onSelect
 * mapping in AppRoot, and studios is flagged as the main action.
 */
private val ROOT_TABS = listOf(
    JddTab("map", "地图", Lucide.map),
    JddTab("plans", "计划", Lucide.calendar),
    JddTab("studios", "工坊", Lucide.plus, isMainAction = true),
    JddTab("album", "珍藏", Lucide.ticket),
    JddTab("profile", "我的", Lucide.user),
)
