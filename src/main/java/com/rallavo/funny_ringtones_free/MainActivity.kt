/*
 * Connects a Flutter app to Android for setting ringtones, listing contacts, asking for
 * permissions and opening store pages, through two method channels registered in
 * configureFlutterEngine. Calls on the "requestNativePermission" channel store their call and
 * result in pendingCall and pendingResult first. Several replies arrive later through those
 * fields: from onRequestPermissionsResult, from onRestart when the user returns from a settings
 * screen, or from helpers such as applyRingtone and folderContainsFile that reply through
 * pendingResult instead of a passed result. Each new call overwrites the stored pair, so a late
 * reply goes to the newest call. Contact listing runs queryContacts on an AsyncTask and returns
 * one JSON string per phone number.
 */
package com.rallavo.funny_ringtones_free

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager

import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File

import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; both
     * map to the same reply codes, so the reply does not say which group was answered.
     */
    private val storageRequestCode = 101
    private val contactsRequestCode = 102
    /**
     * Result of the latest requestNativePermission call, written before dispatch; lateinit, so
     * onRestart checks isInitialized before reading it.
     */
    lateinit var pendingResult: MethodChannel.Result
    /**
     * Always assigned together with pendingResult, so the isInitialized check on pendingResult
     * also covers this field; onRestart reads its method to tell which settings screen the user
     * left.
     */
    private lateinit var pendingCall: MethodCall
    /** True while pendingResult waits for onRestart, so that a return to the app replies only once. */
    private var awaitingRestart = false

    /**
     * Runs queryContacts off the main thread and replies on the main thread in onPostExecute; if
     * activity is null, doInBackground yields null and the reply is null. It holds the activity
     * directly, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    class ContactsLoader(
        private val activity: MainActivity?,
        private val result: MethodChannel.Result
    ) : AsyncTask<Any, Int, ArrayList<String>>() {
        override fun onPostExecute(listaContacts: ArrayList<String>?) {
            super.onPostExecute(listaContacts)
            result.success(listaContacts)
        }
        override fun doInBackground(vararg args: Any?): ArrayList<String>? {
            return activity?.queryContacts()
        }
    }


    /**
     * Registers the file at labelFuente in MediaStore, titled labelDestino and flagged as
     * ringtone, notification and alarm, then applies it as tipoLlamada selects: to the contact
     * matching numeroContacto, or as the default ringtone, alarm or notification sound. Replies
     * through pendingResult: true once a MediaStore row was inserted, false otherwise. A
     * tipoLlamada matching none of the resources still inserts the row and replies true without
     * applying anything.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private fun applyRingtone(
        context: Context,
        labelFuente: String,
        labelDestino: String,
        tipoLlamada: String,
        numeroContacto: String
    ) {
        val fuente = File(labelFuente)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, fuente.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, labelDestino)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
        // The artist column is set to the app name only from API level R on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name))
        }
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        values.put(MediaStore.Audio.Media.IS_ALARM, true)
        val uri = Uri.fromFile(fuente)
        if (uri == null) {
            pendingResult.success(false)
        } else if (tipoLlamada == context.getString(R.string.allContact)) {
            // PhoneLookup resolves numeroContacto to contact rows; only the first row found is
            // used.
            val uriPhone = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                numeroContacto
            )
            val projection = arrayOf(ContactsContract.Data._ID, ContactsContract.Data.LOOKUP_KEY)
            val cursor = contentResolver.query(uriPhone, projection, null, null, null)
            cursor!!.moveToFirst()
            try {
                // The lookup URI combines row id and lookup key; when none is produced the call
                // replies false, and the finally block still closes the cursor.
                val lookupUri =
                    ContactsContract.Contacts.getLookupUri(
                        cursor.getLong(0),
                        cursor.getString(1)
                    )
                        ?: return pendingResult.success(false)
                val contentUri = MediaStore.Audio.Media.getContentUriForPath(fuente.absolutePath)
                // Removes earlier rows with the same file path before inserting, so repeated calls
                // for one file do not add duplicate rows.
                contentResolver.delete(
                    contentUri!!,
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(fuente.absolutePath)
                )
                val newUri = contentResolver.insert(contentUri, values)
                if (newUri != null) {
                    // CUSTOM_RINGTONE is added to the same values, pointing the contact at the new
                    // MediaStore row, before the contact update.
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString())
                    contentResolver.update(lookupUri, values, null, null)
                }
                pendingResult.success(newUri != null)
            } catch (e: Exception) {
                println(e)
                pendingResult.success(false)
            } finally {
                cursor.close()
            }
        } else {
            // Same delete-then-insert as the contact branch, followed by setting one system
            // default.
            val contentUri = MediaStore.Audio.Media.getContentUriForPath(fuente.absolutePath)
            contentResolver.delete(
                contentUri!!,
                MediaStore.MediaColumns.DATA + "=?",
                arrayOf(fuente.absolutePath)
            )
            val newUri = contentResolver.insert(contentUri, values)
            if (newUri != null) {
                // setActualDefaultRingtoneUri writes a system setting, which needs the permission
                // that requestWriteSettings asks the user for.
                if (tipoLlamada == context.getString(R.string.allCall)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_RINGTONE,
                        newUri
                    )
                } else if (tipoLlamada == context.getString(R.string.allAlarm)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_ALARM,
                        newUri
                    )
                } else if (tipoLlamada == context.getString(R.string.allNotification)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_NOTIFICATION,
                        newUri
                    )
                }
            }
            pendingResult.success(newUri != null)
        }
    }

    /**
     * Replies true at once when the app can already write system settings; otherwise opens that
     * permission's screen and leaves the reply to onRestart, which reports canWrite after the user
     * comes back.
     */
    fun requestWriteSettings(result: MethodChannel.Result) {
        if (Settings.System.canWrite(this)) {
            result.success(true)
        } else {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + this.packageName)
            awaitingRestart = true
            startActivity(intent)
        }
    }

    /**
     * Replies through pendingResult whether folderPath holds an entry named exactly fileName. The
     * match is case-sensitive and does not look into subfolders; a missing or unlistable folder
     * gives null from list(), counts as empty and answers false.
     */
    private fun folderContainsFile(
        folderPath: String,
        fileName: String
    ) {
        var esCoincidencia = false
        val fileNames = File(folderPath).list() ?: arrayOf<String>()
        for (element in fileNames) {
            if (element == fileName) {
                esCoincidencia = true
                break
            }
        }
        pendingResult.success(esCoincidencia)
    }

    /**
     * Takes the result as a parameter rather than reading pendingResult, so a later channel call
     * cannot redirect this reply.
     */
    private fun loadContactsAsync(result: MethodChannel.Result) {
        ContactsLoader(
            this,
            result
        )
            .execute()
    }
    /**
     * Asks for read and write together when either is missing, and the answer comes from
     * onRequestPermissionsResult, which reads only the first entry, READ_CONTACTS. Replies 1 at
     * once when both are granted.
     */
    private fun requestContactsPermission(result: MethodChannel.Result) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
                ), contactsRequestCode
            )
        } else {
            result.success(1)
        }
    }

    /**
     * Replies 1 at once if already granted; otherwise the answer comes from
     * onRequestPermissionsResult under storageRequestCode.
     */
    private fun requestStoragePermission(result: MethodChannel.Result) {

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                storageRequestCode
            )
        } else { //permiso consedido
            result.success(1)

        }
    }

    /**
     * Opens this app's page in system settings; the caller sets awaitingRestart first so onRestart
     * replies with the storage grant after the user returns.
     */
    private fun startAppDetailsSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    /**
     * Returns one JSON string per phone number of every contact whose HAS_PHONE_NUMBER is above
     * zero, so a contact with two numbers appears twice. Runs on the AsyncTask worker thread and
     * issues a phone query for each such contact.
     */
    private fun queryContacts(): ArrayList<String> {
        val listaContacts = ArrayList<String>()
        val cursor: Cursor? =
            contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
        if (cursor!!.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getString(
                    cursor.getColumnIndex(
                        ContactsContract.Contacts._ID
                    )
                )
                val name =
                    cursor.getString(
                        cursor.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME
                        )
                    )
                // HAS_PHONE_NUMBER is read as a string and parsed; "1" gives 1, which passes the
                // check, and "0" skips the contact.
                if (cursor.getString(
                        cursor.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER
                        )
                    ).toInt() > 0
                ) {
                    // Phone rows are filtered by CONTACT_ID, with the contact id bound as the
                    // selection argument.
                    val pCur: Cursor? = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        arrayOf(id),
                        null
                    )
                    if (pCur!!.count > 0) {
                        val pCur: Cursor? = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            arrayOf(id),
                            null
                        )
                        while (pCur!!.count > 0 && pCur.moveToNext()) {
                            val phoneNo =
                                pCur.getString(
                                    pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER
                                    )
                                )
                            // A display name "Home" with number "123" becomes
                            // {"key":"Home","value":"123"}.
                            val jsonObj = JSONObject()
                            jsonObj.put("key", name)
                            jsonObj.put("value", phoneNo)
                            listaContacts.add(jsonObj.toString())
                        }
                        pCur.close()
                    }
                    pCur.close()
                }
            }
        }
        cursor.close()
        return listaContacts
    }

    /**
     * Handles "sample_dev/launch_store": "launch" opens the details page for android_id, or this
     * app's package when that argument is missing, and "launchUserPage" searches for the publisher
     * android_user. Each tries the store app's URI first and falls back to the store web page when
     * no activity handles it, then replies null.
     */
    private fun registerLaunchStoreChannel() {
        val channel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "sample_dev/launch_store")
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "launch" -> {
                    val id = call.argument<String>("android_id") ?: packageName
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("market://details?id=$id")
                        startActivity(intent)
                    } catch (anfe: ActivityNotFoundException) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            Uri.parse("https://play.google.com/store/apps/details?id=$id")
                        startActivity(intent)
                    }
                    result.success(null)
                }
                "launchUserPage" -> {
                    val android_user: String? = call.argument<String>("android_user")
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            Uri.parse("market://search?q=pub:$android_user")
                        startActivity(intent)
                    } catch (anfe: ActivityNotFoundException) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            Uri.parse("https://play.google.com/store/search?q=$android_user")
                        startActivity(intent)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Dispatches "requestNativePermission" calls by method name. Each call first replaces
     * pendingCall and pendingResult and clears awaitingRestart, so a reply from onRestart is only
     * for the newest call; requestWriteSettings and openSettingApp set the flag again when they
     * leave the app.
     */
    private fun registerPermissionChannel() {
        val channel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "requestNativePermission")
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            pendingCall = call
            pendingResult = result
            awaitingRestart = false
            if (call.method.equals("setRingtone")) {
                // setRingtone expects four strings in order: source path, title, tipoLlamada and
                // contact number.
                val args = call.arguments as List<String>
                applyRingtone(
                    this,
                    args[0],
                    args[1],
                    args[2],
                    args[3]
                )
            } else if (call.method.equals("requestWriteSettings")) {
                requestWriteSettings(result)
            } else if (call.method.equals("requestPermissionWReadContacts")) {
                requestContactsPermission(result)
            } else if (call.method.equals("getContactsList")) {
                loadContactsAsync(result)
            } else if (call.method.equals("requestPermissionWriteExternalStorage")) {
                requestStoragePermission(result)
            } else if (call.method.equals("openSettingApp")) {
                // Set before startActivity so that onRestart, on return from the details screen,
                // sends the reply.
                awaitingRestart = true
                startAppDetailsSettings()
            } else if (call.method.equals("validateContentFolder")) {
                // validateContentFolder expects the folder path, then the file name.
                val args = call.arguments as List<String>
                folderContainsFile(args[0], args[1])
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Clears the fullscreen flag, registers the generated plugins, then both channels; the channel
     * registrations read the activity's flutterEngine property rather than this parameter.
     */
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        registerPermissionChannel()
        registerLaunchStoreChannel()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        @NonNull permissions: Array<String>,
        @NonNull grantResults: IntArray
    ) {
        // Only the first permission's result is read. Reply codes: 1 granted, 2 denied but the
        // rationale can still be shown, or the dialog was interrupted (empty results), 3 denied
        // with no rationale (the user chose not to be asked again).
        if (requestCode == storageRequestCode || requestCode == contactsRequestCode) {
            // Other request codes get no reply here. For example, the first time READ_CONTACTS is
            // denied, the rationale check returns true and the reply is 2.
            when {
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                    //permiso consedido
                    pendingResult.success(1)
                }
                grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_DENIED -> {
                    //permiso rechazado 1 vez
                    if (grantResults.isEmpty() || shouldShowRequestPermissionRationale(permissions[0])) {
                        pendingResult.success(2)
                    } else { // 'Deny and never ask' is selected - app still alive
                        pendingResult.success(3)
                    }
                }
            }
        }
    }
    override fun onRestart() {
        super.onRestart()
        // The isInitialized check guards against a restart that happens before any channel call;
        // awaitingRestart against replying again to a call that has its answer.
        if (this::pendingResult.isInitialized && awaitingRestart && pendingCall.method.equals("requestWriteSettings")) {
            awaitingRestart = false
            // canWrite is read again on return, so the reply reflects the user's choice; leaving
            // the screen without granting gives false.
            pendingResult.success(Settings.System.canWrite(this))
        }
        if (this::pendingResult.isInitialized && awaitingRestart && pendingCall.method.equals("openSettingApp")) {
            awaitingRestart = false
            // Only the storage permission is reported, whatever else the user changed on the app's
            // settings page.
            val storageGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            pendingResult.success(storageGranted)
        }
    }
}
