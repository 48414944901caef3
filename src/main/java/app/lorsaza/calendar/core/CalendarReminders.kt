/*
 * Schedules and posts calendar reminder notifications from plans held in a CalendarReminderStore,
 * and exposes the most recently posted plan through a StateFlow. Every entry point goes through
 * withStore. That step resets a store whose key is gone and migrates legacy Vault payloads on
 * first use. The entry point then changes the store inside a transaction, cancels notifications
 * whose plans vanished, and re-arms the one shared AlarmManager broadcast. Delivery posts each
 * due, undelivered plan, records it in the store's delivered ledger, and schedules the next alarm.
 * Public mutators are @Synchronized on the object, so store changes and alarm re-arming from
 * different callers never interleave.
 */
package app.lorsaza.calendar.core

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object CalendarReminders {
  private const val NORMAL = "calendar-events"
  private const val SILENT = "calendar-events-silent-v1"
  /**
   * One hour in milliseconds (60 × 60 × 1000 = 3,600,000). Callers subtract it from now, so a plan
   * whose trigger passed within the last hour still counts as pending or due.
   */
  private const val recent = 60 * 60 * 1000L
  /**
   * Unknown keys are skipped so payloads carrying extra fields still decode, and defaults are
   * written so stored preferences round-trip completely.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }
  /**
   * Vault keys from older storage formats. They are deleted after migration and again by clear.
   */
  private val legacyKeys = listOf(
    "reminders-v2",
    "reminders",
    "reminder-snapshot",
    "reminder-occurrences",
    "reminder-delivered",
  )
  /**
   * The last plan posted by deliver. It is reset to null when that plan is dismissed, snoozed or
   * removed from the store, and by clear.
   */
  private val mutable = MutableStateFlow<CalendarReminderPlan?>(null)
  val current: StateFlow<CalendarReminderPlan?> = mutable.asStateFlow()

  private fun alarm(context: Context): AlarmManager =
    context.getSystemService(AlarmManager::class.java)!!

  private fun notifications(context: Context): NotificationManager =
    context.getSystemService(NotificationManager::class.java)!!

  /**
   * The fixed request code 0 and fixed action make every call return the same alarm PendingIntent,
   * so cancel(pending) always removes whichever reminder alarm is armed; only one can exist at a
   * time.
   */
  private fun pending(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, CalendarReminderReceiver::class.java)
        .setAction("app.lorsaza.calendar.REMIND"),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  /**
   * Null when the package has no launch intent. schedule then skips the alarm-clock path, and
   * notify sets no content intent.
   */
  private fun openCalendar(context: Context): PendingIntent? =
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
      PendingIntent.getActivity(
        context,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

  /**
   * Clearing comes before the initialized check so that a store reset here is migrated again in
   * the same call. The store is closed by use even when work throws.
   */
  private fun <T> withStore(context: Context, work: (CalendarReminderStore) -> T): T =
    CalendarReminderStore(context).use { store ->
      // An initialized store whose key is gone cannot be read; start it over.
      if (store.initialized() && !store.hasKey()) {
        store.clear()
      }
      if (!store.initialized()) {
        migrate(context, store)
      }
      work(store)
    }

  /**
   * All store writes happen inside one transaction. The legacy keys are deleted only after that
   * block returns, so an exception leaves them in place for the next attempt.
   */
  private fun migrate(context: Context, store: CalendarReminderStore) {
    val vault = Vault(context)
    val migrationNow = System.currentTimeMillis()
    store.transaction {
      store.initialize()
      migrateLegacy(
        vault = vault,
        key = "reminders-v2",
        serializer = ListSerializer(CalendarReminderPlan.serializer()),
      )
        ?.forEach(store::put)
      migrateLegacy(
        vault = vault,
        key = "reminder-delivered",
        serializer = MapSerializer(String.serializer(), Long.serializer()),
      )
        ?.forEach { (id, time) -> store.mark(id, time) }
      val legacySnapshot = migrateLegacy(
        vault = vault,
        key = "reminder-snapshot",
        serializer = Snapshot.serializer(),
      )
      val legacyOccurrences = migrateLegacy(
        vault = vault,
        key = "reminder-occurrences",
        serializer = ListSerializer(Occurrence.serializer()),
      )
      // Rebuilding plans needs both the snapshot and its occurrences; with only one present, just
      // the plans and ledger entries above are carried over.
      if (legacySnapshot != null && legacyOccurrences != null) {
        store.replace(
          household = legacySnapshot.household,
          sources = CalendarReminderPolicy.sources(legacySnapshot, legacyOccurrences),
          preferences = preferences(context),
          after = migrationNow - recent,
        )
      }
      store.pruneLedger(migrationNow)
    }
    // Writing null removes each key, so migration never reads the same payload twice.
    legacyKeys.forEach { vault.put(it, null) }
  }

  /** Reads a legacy payload, or null when it is missing or unreadable. */
  private fun <T> migrateLegacy(
    vault: Vault,
    key: String,
    serializer: KSerializer<T>,
  ): T? = vault.get(key)?.let { payload ->
    runCatching { CalendarStoredPayload.decode(json, serializer, payload) }.getOrNull()
  }

  /**
   * Returns the defaults whenever the stored value is missing, fails to decode or fails the policy
   * check, so callers always get usable preferences.
   */
  fun preferences(c: Context): ReminderPreferences =
    Vault(c).get("reminder-preferences")
      ?.let {
        runCatching { json.decodeFromString<ReminderPreferences>(it) }.getOrNull()
      }
      ?.takeIf(CalendarReminderPolicy::valid)
      ?: CalendarReminderPolicy.defaults

  @Synchronized
  fun savePreferences(c: Context, p: ReminderPreferences) {
    // Throws IllegalArgumentException before anything is written. The following restore rebuilds
    // the plans so the new settings take effect at once.
    require(CalendarReminderPolicy.valid(p))
    Vault(c).put(
      "reminder-preferences",
      json.encodeToString(ReminderPreferences.serializer(), p),
    )
    restore(c)
  }

  fun setPushToken(c: Context, token: String) =
    Vault(c).put("calendar-push-token", token)

  fun pushToken(c: Context): String? = Vault(c).get("calendar-push-token")

  /**
   * Returns at most 512 store keys.
   */
  @Synchronized
  fun coverage(c: Context): List<String> =
    withStore(c) { it.keys(512) }

  /**
   * Returns whether the delivery ends up in the ledger. An already-delivered key returns true
   * untouched. A dismissed, snoozed or delivered status with no ledger entry returns false and
   * stores nothing. Otherwise the plan is stored, deliver runs, and the result is false if
   * notifications are off or the plan is not yet due.
   */
  @Synchronized
  fun consume(c: Context, delivery: ReminderDelivery, household: Household): Boolean =
    withStore(c) { store ->
      val delivered = store.delivered(delivery.key)
      if (delivered ||
        delivery.status in setOf("dismissed", "snoozed", "delivered")
      ) {
        return@withStore delivered
      }
      val plan = CalendarReminderPolicy.cloud(delivery, household)
      // Channel names follow the locale of the latest plan.
      Vault(c).put("reminder-locale", plan.locale)
      store.transaction {
        store.put(plan)
        store.trim()
      }
      deliver(c, store)
      store.delivered(plan.id)
    }

  /**
   * Before Android 12 (API S) exact alarms need no special grant.
   */
  fun exactAllowed(c: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm(c).canScheduleExactAlarms()

  /**
   * Creating a channel whose id already exists only updates its name, so calling this repeatedly
   * refreshes the names into the stored locale.
   */
  private fun channels(context: Context) {
    val locale = Vault(context).get("reminder-locale") ?: Locale.getDefault().toLanguageTag()
    notifications(context).run {
      createNotificationChannel(
        NotificationChannel(
          NORMAL,
          calendarText("Calendar reminders", locale = locale),
          NotificationManager.IMPORTANCE_HIGH,
        ),
      )
      createNotificationChannel(
        NotificationChannel(
          SILENT,
          calendarText("Silent calendar reminders", locale = locale),
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          setSound(null, null)
          enableVibration(false)
        },
      )
    }
  }

  /**
   * A channel that getNotificationChannel cannot find makes the let yield null, and null != false
   * is true, so only an explicit IMPORTANCE_NONE or app-wide blocking counts as disabled.
   */
  fun enabled(c: Context): Boolean {
    channels(c)
    val channelId = if (preferences(c).sound == "silent") SILENT else NORMAL
    return notifications(c).areNotificationsEnabled() &&
      notifications(c).getNotificationChannel(channelId)
        ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
  }

  /**
   * Because the method is synchronized, current() is checked after the lock is taken, so a caller
   * that went stale while waiting does nothing.
   */
  @Synchronized
  fun replace(
    c: Context,
    snapshot: Snapshot,
    occurrences: List<Occurrence>,
    current: () -> Boolean = { true },
  ) {
    if (!current()) return
    withStore(c) { store ->
      val now = System.currentTimeMillis()
      // The locale is saved before channels runs so that the channel names match the new
      // household.
      Vault(c).put(
        "reminder-locale",
        CalendarReminderPolicy.presentation(snapshot.household).locale,
      )
      channels(c)
      store.transaction {
        store.replace(
          household = snapshot.household,
          sources = CalendarReminderPolicy.sources(snapshot, occurrences),
          preferences = preferences(c),
          after = now - recent,
        )
      }
      // Stale notifications are cancelled before scheduling, so the alarm is armed only from plans
      // that still exist.
      cancelRemoved(c, store)
      schedule(c, store, now - recent)
    }
  }

  @Synchronized
  fun clear(c: Context) {
    // Opens the store directly rather than through withStore, so it never migrates legacy payloads
    // that are about to be deleted.
    CalendarReminderStore(c).use(CalendarReminderStore::clear)
    Vault(c).run {
      (legacyKeys + "reminder-locale").forEach { put(it, null) }
    }
    mutable.value = null
    alarm(c).cancel(pending(c))
    notifications(c).cancelAll()
  }

  @Synchronized
  fun restore(c: Context) {
    withStore(c) { store ->
      val now = System.currentTimeMillis()
      store.household()?.let { household ->
        store.transaction {
          store.rebuild(household, preferences(c), now - recent)
        }
        cancelRemoved(c, store)
      }
      schedule(c, store, now - recent)
    }
  }

  @Synchronized
  internal fun restorePendingAlarm(
    c: Context,
    householdId: String,
    current: () -> Boolean,
  ) {
    if (!current()) return
    withStore(c) { store ->
      val household = store.household()
      // The household may have changed since the caller checked; recheck before rescheduling.
      if (household?.id == householdId && current()) {
        schedule(c, store, System.currentTimeMillis() - recent)
      }
    }
  }

  /**
   * Reminder notifications are posted with the plan id as tag and 0 as id, so a tag that is no
   * longer in the store identifies an orphaned notification.
   */
  private fun cancelRemoved(context: Context, store: CalendarReminderStore) {
    val manager = notifications(context)
    manager.activeNotifications.forEach {
      val tag = it.tag
      if (tag != null && tag.startsWith("cal:") && !store.has(tag)) {
        // Reminder notifications are tagged with their plan id; drop those whose plan is gone.
        manager.cancel(
          tag,
          it.id,
        )
      }
    }
    mutable.value?.takeUnless { store.has(it.id) }?.let { mutable.value = null }
  }

  /**
   * The existing alarm is cancelled first, so when nothing is pending no alarm remains. The
   * trigger is kept at least 100 ms ahead; a plan due 5 s ago fires at now + 100. Inexact alarms
   * are used when exact ones are not allowed or setting an exact one throws SecurityException. The
   * display package, with or without the .staging suffix, uses an alarm clock whose info opens the
   * app.
   */
  private fun schedule(context: Context, store: CalendarReminderStore, after: Long) {
    val manager = alarm(context)
    val intent = pending(context)
    manager.cancel(intent)
    val next = store.next(after) ?: return
    val trigger = next.coerceAtLeast(System.currentTimeMillis() + 100)
    try {
      if (!exactAllowed(context)) {
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent)
        return
      }
      if (context.packageName.removeSuffix(".staging") == "app.lorsaza.calendar.display") {
        openCalendar(context)?.let {
          manager.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, it), intent)
          return
        }
      }
      manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent)
    } catch (e: SecurityException) {
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent)
    }
  }

  /**
   * Marking the key in the ledger stops deliver from posting it again. The cancel uses the same
   * tag and id 0 as notify.
   */
  @Synchronized
  fun dismiss(c: Context, key: String) {
    withStore(c) { store ->
      val now = System.currentTimeMillis()
      store.transaction {
        store.mark(key, now)
        store.pruneLedger(now)
      }
      notifications(c).cancel(key, 0)
      if (mutable.value?.id == key) mutable.value = null
      schedule(c, store, now - recent)
    }
  }

  /**
   * The minutes check runs after the store is opened and throws for values outside 1..60. For key
   * "cal:a" at now = 1,000,000 ms with 10 minutes, next is 1,600,000 and the new id is
   * "cal:a:snooze:1600000". Snoozing that snooze keeps parentId "cal:a", so removeSnoozes drops
   * the earlier one first. The sound is silent when preferences say so or when the new time falls
   * in quiet hours.
   */
  @Synchronized
  fun snooze(c: Context, key: String, minutes: Int = 10) {
    withStore(c) { store ->
      require(minutes in 1..60)
      val plan = store.plan(key) ?: return@withStore
      val now = System.currentTimeMillis()
      val parentId = plan.parentId ?: plan.id
      val next = now + minutes * 60_000L
      val preferences = preferences(c)
      val snoozed = plan.copy(
        id = "$parentId:snooze:$next",
        parentId = parentId,
        at = next,
        sound = if (
          preferences.sound == "silent" ||
          CalendarReminderPolicy.quiet(
            Instant.ofEpochMilli(next),
            plan.quietTimeZone,
            preferences,
          )
        ) {
          "silent"
        } else {
          "default"
        },
      )
      store.transaction {
        store.mark(key, now)
        store.pruneLedger(now)
        store.removeSnoozes(parentId)
        store.put(snoozed)
        store.trim()
      }
      notifications(c).cancel(key, 0)
      if (mutable.value?.id == key) mutable.value = null
      schedule(c, store, now - recent)
    }
  }

  @Synchronized
  internal fun deliver(c: Context) {
    withStore(c) { deliver(c, it) }
  }

  /**
   * The due window runs from an hour ago to 500 ms ahead, so plans that are almost due are posted
   * now. The next alarm is then searched from now + 500 so those same plans are not armed again.
   */
  private fun deliver(context: Context, store: CalendarReminderStore) {
    val now = System.currentTimeMillis()
    channels(context)
    if (enabled(context) && preferences(context).enabled) {
      store.transaction {
        store.due(now - recent, now + 500) { plan ->
          if (!store.delivered(plan.id)) {
            try {
              notify(context, plan)
              // Marked only after notify returns; a failed post leaves the plan due for a later
              // attempt.
              store.mark(plan.id, now)
              mutable.value = plan
            } catch (e: SecurityException) {
              // Posting failed, e.g. the permission was revoked; leave the plan unmarked.
            }
          }
        }
        store.pruneLedger(now)
      }
    }
    // Schedule the next alarm even when notifications are off.
    schedule(context, store, now + 500)
  }

  /**
   * The tag is the plan id and the id is fixed at 0, which matches the cancel calls in dismiss,
   * snooze and cancelRemoved. VISIBILITY_PRIVATE hides the contents on a secure lock screen.
   */
  private fun notify(context: Context, plan: CalendarReminderPlan) {
    val channel = if (plan.sound == "silent") SILENT else NORMAL
    val notification = Notification.Builder(context, channel)
      .setSmallIcon(
        android.R.drawable.ic_lock_idle_alarm,
      )
      .setContentTitle(plan.title)
      .setContentText(CalendarReminderPolicy.detail(plan))
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setContentIntent(openCalendar(context))
      .setDeleteIntent(notifyAction(context, plan, "app.lorsaza.calendar.DISMISS"))
      .addAction(
        Notification.Action.Builder(
          null,
          calendarText("Snooze 10 min", locale = plan.locale ?: Locale.getDefault().toLanguageTag()),
          notifyAction(context, plan, "app.lorsaza.calendar.SNOOZE"),
        ).build(),
      )
      .build()
    notifications(context).notify(plan.id, 0, notification)
  }

  /**
   * Each PendingIntent carries its own action and a data URI built from the plan id. Intents with
   * different data or actions are not equal, so dismiss and snooze intents for different plans do
   * not replace one another even when the hashCode request codes collide.
   */
  private fun notifyAction(
    context: Context,
    plan: CalendarReminderPlan,
    action: String,
  ): PendingIntent = PendingIntent.getBroadcast(
    context,
    plan.id.hashCode(),
    Intent(context, CalendarReminderReceiver::class.java)
      .setAction(action)
      .setData(
        Uri.parse(
          "lorsaza-calendar://reminder/${Uri.encode(plan.id)}",
        ),
      )
      .putExtra("key", plan.id),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
}
