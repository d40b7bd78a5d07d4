package com.fenneria

import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenneria.data.ApiException
import com.fenneria.data.Broadcast
import com.fenneria.data.ServerConfig
import com.fenneria.data.TokenStore
import com.fenneria.data.User
import com.fenneria.ui.AppSettings
import com.fenneria.ui.Loc
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Состояние сессии. На холодном старте токен из [TokenStore] сначала
 * проверяется на сервере (пока состояние LOADING), и только потом выбирается экран.
 */
class AppViewModel : ViewModel() {

    enum class AuthState { LOADING, GUEST, AUTH, OFFLINE }
    enum class LockResult { UNLOCKED, DURESS, WRONG }

    private var pollsStarted = false

    /** Последние увиденные id одобренных пополнений — чтобы не спамить. */
    private var seenApprovedTopups: MutableSet<Int>? = null

    private val app = FenneRia.instance
    val api = app.api
    val tokenStore = app.tokenStore
    private val lockStore = app.lockStore

    private val _auth = MutableStateFlow(AuthState.LOADING)
    val auth = _auth.asStateFlow()

    private val _user = MutableStateFlow<User?>(null)
    val user = _user.asStateFlow()

    private val _supportUnread = MutableStateFlow(0)
    val supportUnread = _supportUnread.asStateFlow()

    // Непрочитанные рассылки.
    private val _pendingBroadcasts = MutableStateFlow<List<Broadcast>>(emptyList())
    val pendingBroadcasts = _pendingBroadcasts.asStateFlow()

    // Событие: одобрено новое пополнение.
    private val _topupNotice = MutableSharedFlow<TopupNotice>(extraBufferCapacity = 8)
    val topupNotice = _topupNotice.asSharedFlow()

    // --- лок/дюресс/вайп ---
    private val _isLocked = MutableStateFlow(lockStore.hasPasscode)
    val isLocked = _isLocked.asStateFlow()
    val hasPasscode: Boolean get() = lockStore.hasPasscode
    val hasDuress: Boolean get() = lockStore.hasDuress

    /** Блокируем, только если пасскод задан. */
    fun lockIfEnabled() { if (lockStore.hasPasscode) _isLocked.value = true }

    /** Проверка ввода на экране блокировки: дюресс / пасскод / неверно. */
    fun submitLockCode(code: String): LockResult {
        // Duress is checked before the passcode, so a code that matches both wipes the app instead
        // of unlocking it.
        if (lockStore.matchesDuress(code)) { wipeAll(); return LockResult.DURESS }
        if (lockStore.matchesPasscode(code)) { _isLocked.value = false; return LockResult.UNLOCKED }
        return LockResult.WRONG
    }

    fun setPasscode(code: String?) {
        lockStore.setPasscode(code)
        // Removing the passcode also removes the duress code and unlocks, so duress never exists
        // without a passcode.
        if (code == null) { lockStore.setDuress(null); _isLocked.value = false }
    }

    fun setDuress(code: String?) { lockStore.setDuress(code) }

    /** Проверка старого пасскода — для смены/снятия в настройках. */
    fun matchesPasscode(code: String): Boolean = lockStore.matchesPasscode(code)

    /**
     * Полный вайп: стираем токен и данные блокировки, сбрасываем состояние
     * и сносим данные приложения.
     */
    fun wipeAll() {
        // Token removal runs in the background, while the lock data and state are cleared right
        // away. Failures are caught so the duress path never throws.
        viewModelScope.launch { runCatching { tokenStore.set(null) } }
        lockStore.clear()
        _pendingBroadcasts.value = emptyList()
        _user.value = null
        _supportUnread.value = 0
        runCatching {
            (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .clearApplicationUserData()
        }
    }

    init { viewModelScope.launch { restoreSession() } }

    /** Повторная попытка после экрана «нет сети». */
    fun retrySession() {
        viewModelScope.launch {
            // Shows LOADING again before the retry so the offline screen is replaced.
            _auth.value = AuthState.LOADING
            restoreSession()
        }
    }

    private suspend fun restoreSession() {
        // Определяем адрес сервера; ошибку игнорируем.
        runCatching { ServerConfig.resolve() }

        val token = app.tokenStore.get()
        if (token.isNullOrBlank()) { _auth.value = AuthState.GUEST; return }
        // Несколько попыток: холодный старт может прийти в обрыв сети — не
        // выкидываем живого пользователя на вход и не показываем сразу «нет сети».
        var last: Throwable? = null
        repeat(3) { attempt ->
            try { enter(api.me()); return } catch (e: Throwable) {
                if (e is CancellationException) throw e // корутину не глотаем
                last = e
                // 401 and 403 end the session at once without further attempts; any other error is
                // retried.
                if (e is ApiException && (e.status == 401 || e.status == 403)) {
                    dropSession(); return
                }
                // Waits 1200 ms after the first failure and 2400 ms after the second. There is no
                // wait after the third attempt.
                if (attempt < 2) delay((attempt + 1) * 1200L)
            }
        }
        // Reached only when all three attempts failed with a non-auth error, so last is set and
        // the screen shows OFFLINE.
        if (last != null) _auth.value = AuthState.OFFLINE
    }

    /** Входим в приложение и поднимаем фоновые поллинги (один раз за сессию). */
    private fun enter(user: User) {
        _user.value = user
        _auth.value = AuthState.AUTH
        // Keeps a repeat enter() from starting a second copy of each loop. The loops stop
        // themselves once auth leaves AUTH, and dropSession()/logout() reset the flag so the next
        // login starts them again.
        if (!pollsStarted) {
            pollsStarted = true
            startSupportPolling()
            startBalancePolling()
            startTopupNotifyPolling()
            loadUnreadBroadcasts()
            loadRates()
        }
    }

    private suspend fun dropSession() {
        pollsStarted = false
        app.tokenStore.set(null)
        _user.value = null
        _auth.value = AuthState.GUEST
    }

    fun onAuthorized(token: String, user: User) {
        viewModelScope.launch {
            app.tokenStore.set(token)
            // Токен записан до первого запроса. seen-set сбрасываем в null —
            // baseline возьмётся на первом опросе.
            seenApprovedTopups = null
            enter(user)
        }
    }

    /** Загружаем курсы в AppSettings. */
    fun loadRates() {
        viewModelScope.launch { runCatching { api.rates() }.onSuccess { AppSettings.setRates(it) } }
    }

    /** Загружаем непрочитанные рассылки. */
    fun loadUnreadBroadcasts() {
        viewModelScope.launch { runCatching { _pendingBroadcasts.value = api.unreadBroadcasts() } }
    }

    /** Убираем рассылку локально и помечаем прочитанной на сервере. */
    fun dismissBroadcast(id: Int) {
        // The broadcast is removed locally whatever the server result. If marking it read fails,
        // the next load can bring it back.
        _pendingBroadcasts.value = _pendingBroadcasts.value.filterNot { it.id == id }
        viewModelScope.launch { runCatching { api.markBroadcastRead(id) } }
    }

    fun refreshSupportUnread() {
        viewModelScope.launch { runCatching { _supportUnread.value = api.supportUnreadCount() } }
    }

    /** Лёгкий фоновый поллинг счётчика непрочитанных в поддержке. */
    private fun startSupportPolling() {
        viewModelScope.launch {
            // The auth state is checked before each request, so polling stops within one 12 s
            // cycle after leaving AUTH.
            while (isActive && _auth.value == AuthState.AUTH) {
                refreshSupportUnread()
                delay(12_000)
            }
        }
    }

    /**
     * Фоновый поллинг баланса: раз в ~5 с запрашиваем api.me() и обновляем
     * пользователя на экране.
     */
    private fun startBalancePolling() {
        viewModelScope.launch {
            while (isActive && _auth.value == AuthState.AUTH) {
                // Waits before the first request because enter() has just set the user.
                delay(5_000)
                runCatching {
                    val fresh = api.me()
                    val old = _user.value
                    // Перерисовываем ТОЛЬКО когда реально изменился баланс (чтобы
                    // фоновый опрос не дёргал UI без нужды).
                    if (old == null || fresh.balance != old.balance || fresh.chip_balance != old.chip_balance)
                        _user.value = fresh
                }
            }
        }
    }

    /**
     * Раз в ~8 с ищем новые одобренные пополнения — шлём уведомление и событие
     * [topupNotice]. Первый проход только запоминает текущие одобренные, чтобы
     * не уведомлять обо всей истории.
     */
    private fun startTopupNotifyPolling() {
        viewModelScope.launch {
            while (isActive && _auth.value == AuthState.AUTH) {
                runCatching { api.myTopups() }.onSuccess { topups ->
                    val approved = topups.filter { it.status == "approved" }
                    val seen = seenApprovedTopups
                    // A null set means the first pass after login, which only records the current
                    // approved ids as the baseline.
                    if (seen == null) {
                        seenApprovedTopups = approved.map { it.id }.toMutableSet()
                    } else {
                        // Example: seen {1,2} and approved {1,2,3} gives fresh [3], so one
                        // notification is sent and 3 is added to seen.
                        val fresh = approved.filter { it.id !in seen }
                        if (fresh.isNotEmpty()) {
                            fresh.forEach { seen.add(it.id) }
                            fresh.forEach { notifyTopup(it.amount) }
                            refreshMe() // обновляем баланс
                        }
                    }
                }
                delay(8_000)
            }
        }
    }

    private fun notifyTopup(amount: Double) {
        // With the buffer of 8 already full, tryEmit returns false and the event is dropped. The
        // system notification below is still shown.
        _topupNotice.tryEmit(TopupNotice(amount))
        // Formats with the default locale, for example 12.5 becomes "+12.50 USDT" (the decimal
        // separator may be a comma).
        val fmt = "+%.2f USDT".format(amount)
        Notifier.showTopup(app, Loc.t("notify.topup.title"), Loc.t("notify.topup.desc").format(fmt))
    }

    fun refreshMe() {
        viewModelScope.launch { runCatching { _user.value = api.me() } }
    }

    fun setUser(u: User) { _user.value = u }

    /** After a game round: the balance shown follows the server's. */
    fun refreshBalance() = refreshMe()

    /**
     * Exchanges money for chips (`/api/chips/exchange`) and puts both new balances into the user;
     * a refusal throws with the server's message ("INSUFFICIENT" when the balance is short).
     */
    suspend fun exchangeCoins(amount: Double, currency: String) {
        val r = api.exchangeChips(amount, currency)
        _user.value = _user.value?.copy(balance = r.balance, chip_balance = r.chip_balance)
    }

    fun logout() {
        pollsStarted = false
        viewModelScope.launch {
            app.tokenStore.set(null)
            _user.value = null
            _supportUnread.value = 0
            _pendingBroadcasts.value = emptyList()
            seenApprovedTopups = null
            // Явный выход — на экран входа.
            _auth.value = AuthState.GUEST
        }
    }

    /** Разовое событие: одобренное пополнение. */
    data class TopupNotice(val amount: Double)
}
