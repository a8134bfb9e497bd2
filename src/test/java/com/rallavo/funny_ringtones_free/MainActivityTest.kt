/*
 * Drives MainActivity under Robolectric through its two method channels, sending calls as the Dart
 * side would. Each test then checks the reply, the screens started, the permissions asked for and
 * the rows written to the in-memory media and contacts providers. Kotlin runs field initializers
 * in order, so every test instance registers fresh providers before it builds and sets up a fresh
 * activity. A call that waits on the user stays unanswered until the test answers the permission
 * dialog with answerPermissions or brings the app back with returnToApp.
 */
package com.rallavo.funny_ringtones_free

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import providers.ContactsProvider
import providers.MediaProvider

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These two names must be exactly the keys MainActivity registers, as
     * launchRegistersBothChannels asserts.
     */
    private val permissionChannel = "requestNativePermission"
    private val storeChannel = "sample_dev/launch_store"
    /**
     * The authorities match the platform ones, "media" for MediaStore uris and
     * "com.android.contacts" for ContactsContract, so the app's resolver calls reach these
     * in-memory providers.
     */
    private val media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    private val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
    /**
     * setup() runs create, start, postCreate, resume and visible, so onCreate has already made the
     * engine and configureFlutterEngine has installed the channel handlers.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * The !! holds because the engine is set in onCreate; send calls the handler directly, so a
     * reply that is not deferred is already answered when this returns.
     */
    private fun send(channel: String, method: String, arguments: Any? = null) =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, arguments)

    /**
     * This channel takes a list of strings; with no vararg, permissionCall("getContactsList")
     * sends an empty list.
     */
    private fun permissionCall(method: String, vararg args: String) = send(permissionChannel, method, args.toList())

    /**
     * Arguments go as path, title, type label, number; the type is sent as the text of the string
     * resource, not its id, and the title is always "Tone".
     */
    private fun setRingtone(path: String, type: Int, number: String = "") =
        permissionCall("setRingtone", path, "Tone", activity.getString(type), number)

    /**
     * Robolectric removes the intent it returns from its queue, so successive calls see successive
     * screens, and the result is null when nothing was started.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity

    /** Answers the last permission request as the system dialog does. */
    private fun answerPermissions(result: Int) {
        // This is the permission request the activity made most recently.
        val request = shadowOf(activity).lastRequestedPermission
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // "@android:requestPermissions:" is the tag Activity.requestPermissions uses, so the
        // result is routed to onRequestPermissionsResult as a real dialog's would be; every
        // requested permission gets the same result.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    /**
     * This imitates leaving for a settings screen and coming back; a reply held for the user's
     * return is expected to be answered during this cycle.
     */
    private fun returnToApp() = controller.pause().stop().restart().resume()

    @Test
    fun launchRegistersBothChannels() {
        assertEquals(setOf(permissionChannel, storeChannel), activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.keys)
    }

    @Test
    fun unknownMethodOnEitherChannelIsNotImplemented() {
        // An unknown method must be answered as not implemented rather than left without a reply.
        assertTrue(send(permissionChannel, "unknown").notImplemented)
        assertTrue(send(storeChannel, "unknown").notImplemented)
    }

    @Test
    fun validateContentFolderLooksForDirectChildByName() {
        val folder = Files.createTempDirectory("tones").toFile()
        File(folder, "a.mp3").createNewFile()
        // Only an exact name directly inside the folder counts: "a" without its extension gives
        // false, and so does a folder that does not exist.
        assertEquals(true, permissionCall("validateContentFolder", folder.path, "a.mp3").value)
        assertEquals(false, permissionCall("validateContentFolder", folder.path, "a").value)
        assertEquals(false, permissionCall("validateContentFolder", File(folder, "missing").path, "a.mp3").value)
    }

    @Test
    fun launchOpensStorePageOfGivenOrOwnPackage() {
        // With android_id the store page is that package's; the empty map below falls back to the
        // activity's own package name. Either way the reply is null.
        val reply = send(storeChannel, "launch", mapOf("android_id" to "com.example"))
        assertTrue(reply.answered && reply.value == null)
        assertEquals("market://details?id=com.example", opened().dataString)
        send(storeChannel, "launch", emptyMap<String, String>())
        assertEquals("market://details?id=${activity.packageName}", opened().dataString)
    }

    @Test
    fun launchUserPageOpensPublisherSearch() {
        val reply = send(storeChannel, "launchUserPage", mapOf("android_user" to "dev"))
        assertTrue(reply.answered && reply.value == null)
        assertEquals("market://search?q=pub:dev", opened().dataString)
    }

    @Test
    fun storeLinksFallBackToHttpsWhenNoStoreAppHandlesMarket() {
        // With checkActivities(true), startActivity throws when nothing resolves the intent. Since
        // only a browser for https is registered, the market: link cannot start, and the https
        // page is expected instead.
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("browser", "Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        // CATEGORY_DEFAULT is needed because startActivity resolves implicit intents as if they
        // carried that category.
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        assertTrue(send(storeChannel, "launch", mapOf("android_id" to "x")).answered)
        assertEquals("https://play.google.com/store/apps/details?id=x", opened().dataString)
        assertTrue(send(storeChannel, "launchUserPage", mapOf("android_user" to "dev")).answered)
        // The https search has no pub: prefix, unlike the market link in
        // launchUserPageOpensPublisherSearch.
        assertEquals("https://play.google.com/store/search?q=dev", opened().dataString)
    }

    @Test
    fun setRingtoneMakesOneFreshRowEachDefault() {
        // Maps each type label resource to the RingtoneManager default it must set.
        val defaults = mapOf(R.string.allCall to RingtoneManager.TYPE_RINGTONE, R.string.allAlarm to RingtoneManager.TYPE_ALARM,
            R.string.allNotification to RingtoneManager.TYPE_NOTIFICATION)
        for ((type, default) in defaults) {
            assertEquals(true, setRingtone("/tones/a.mp3", type).value)
            // single() requires exactly one row after each pass, so the row left by the previous
            // pass for the same path must have been deleted before the insert.
            val (id, row) = media.rows.entries.single()
            // The default uri for that type must end in the id of the row just inserted.
            assertEquals(id, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(activity, default)))
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE))
            assertEquals(activity.getString(R.string.app_name), row.getAsString(MediaStore.Audio.Media.ARTIST))
        }
        val before = defaults.values.map { RingtoneManager.getActualDefaultRingtoneUri(activity, it) }
        // The label "other" matches none of the resources. The different path leaves the earlier
        // row, giving 2 rows, and the reply is still true, but no default changes.
        assertEquals(true, permissionCall("setRingtone", "/tones/b.mp3", "Other", "other", "").value)
        assertEquals(2, media.rows.size)
        assertEquals(before, defaults.values.map { RingtoneManager.getActualDefaultRingtoneUri(activity, it) })
    }

    @Test
    fun setRingtoneForContactWritesItsCustomRingtone() {
        val ann = contacts.add("Ann", "555-0101")
        // "5550101" finds Ann's "555-0101" because the provider's phone_lookup compares numbers
        // with PhoneNumberUtils.compare, which ignores the dash.
        assertEquals(true, setRingtone("/tones/a.mp3", R.string.allContact, "5550101").value)
        assertEquals(media.rows.keys.single(), ContentUris.parseId(Uri.parse(ann.customRingtone)))
        // No contact has the number 999, so the reply is false.
        assertEquals(false, setRingtone("/tones/a.mp3", R.string.allContact, "999").value)
    }

    @Test
    fun getContactsListGivesOneEntryPerNumber() {
        // Bob has no number and so gives no entry; Ann's two numbers give two entries in the order
        // they were added.
        contacts.add("Ann", "111", "222")
        contacts.add("Bob")
        contacts.add("Cy", "333")
        // This makes AsyncTask background work run at once on the calling thread. The result still
        // goes through the main looper, which the idle below drains before the reply is read.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        val reply = permissionCall("getContactsList")
        shadowOf(Looper.getMainLooper()).idle()
        val entries = listOf("Ann" to "111", "Ann" to "222", "Cy" to "333").map { """{"key":"${it.first}","value":"${it.second}"}""" }
        assertEquals(entries, reply.value)
    }

    @Test
    fun contactsPermissionRepliesGrantedOrTheDialogsAnswer() {
        // Each pair is a dialog answer and the reply code expected: granted gives 1, denied with
        // the rationale shown gives 2, and denied without it gives 3.
        val answers = listOf(PackageManager.PERMISSION_GRANTED to 1, PackageManager.PERMISSION_DENIED to 2, PackageManager.PERMISSION_DENIED to 3)
        for ((result, code) in answers) {
            // The rationale is true only in the pass that expects code 2, so it alone separates 2
            // from 3 for a denial.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, code == 2)
            val reply = permissionCall("requestPermissionWReadContacts")
            assertEquals(listOf(READ_CONTACTS, WRITE_CONTACTS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            // There is no reply until the dialog is answered.
            assertFalse(reply.answered)
            answerPermissions(result)
            assertEquals(code, reply.value)
        }
        val interrupted = permissionCall("requestPermissionWReadContacts")
        // An empty result, as when the request is interrupted, gives 2. The last loop pass left
        // the rationale false, so this 2 does not come from the rationale.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        assertEquals(2, interrupted.value)
        shadowOf(activity.application).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        // Once both permissions are held, the reply is 1 at once, with nothing left to answer.
        assertEquals(1, permissionCall("requestPermissionWReadContacts").value)
    }

    @Test
    fun storagePermissionRequestsWriteExternalStorage() {
        val reply = permissionCall("requestPermissionWriteExternalStorage")
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(PackageManager.PERMISSION_DENIED)
        // A denial with no rationale gives 3.
        assertEquals(3, reply.value)
    }

    @Test
    fun requestWriteSettingsRepliesAtOnceOrOnReturn() {
        // With the app op at its default, the reply is true at once.
        assertEquals(true, permissionCall("requestWriteSettings").value)
        returnToApp()
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED makes write settings not allowed, so the next call opens the system screen
        // for this package and holds its reply.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ERRORED)
        val reply = permissionCall("requestWriteSettings")
        val screen = opened()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS to "package:${activity.packageName}", screen.action to screen.dataString)
        assertFalse(reply.answered)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        returnToApp()
        // After allowing the op, coming back answers the held reply with true.
        assertEquals(true, reply.value)
        // A second answer would throw in Reply.success, so this extra return checks that the held
        // reply is answered only once.
        returnToApp()
    }

    @Test
    fun openSettingAppRepliesStorageGrantOnReturn() {
        val reply = permissionCall("openSettingApp")
        val screen = opened()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${activity.packageName}", screen.action to screen.dataString)
        assertFalse(reply.answered)
        // After the grant, returning answers the held reply with true; the further return below
        // checks it is not answered twice.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        returnToApp()
        assertEquals(true, reply.value)
        returnToApp()
    }
}
