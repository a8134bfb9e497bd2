/*
 * Launches MainActivity after filling the contacts provider from a system property, then sends one
 * channel call taken from another property. It waits up to 50 rounds, each idling the main looper
 * and sleeping 20 ms, for an answer. It then prints the reply state, the first screen started and
 * the permissions asked for. For setRingtone it also prints the media rows, the three default
 * tones and each contact's ringtone.
 */
package com.rallavo.funny_ringtones_free

import android.media.RingtoneManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import providers.ContactsProvider
import providers.MediaProvider

/**
 * The start (not part of the ordinary test run): launches MainActivity under Robolectric as Android
 * launches the app, then plays the Dart side for one call and prints what came back.
 * -Dcall=CHANNEL,METHOD[,ARG...]: a list of strings for requestNativePermission, NAME=VALUE pairs for
 * sample_dev/launch_store. -Dcontacts=NAME:NUMBER:NUMBER,NAME... fills the contacts stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
        // Gives -Dcontacts=Ann:111:222,Bob Ann with two numbers and Bob with none; empty pieces
        // are dropped, so leaving the property out adds nobody.
        System.getProperty("contacts", "").split(",").filter { it.isNotEmpty() }.forEach {
            val parts = it.split(":")
            contacts.add(parts[0], *parts.drop(1).toTypedArray())
        }
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // -Dcall is required, with at least a channel and a method;
        // -Dcall=sample_dev/launch_store,launch,android_id=com.example leaves args as
        // [android_id=com.example].
        val call = System.getProperty("call").split(",")
        val args = call.drop(2)
        // A pair splits at its first "=", so "a=b=c" gives a to b=c; an item with no "=" maps to
        // itself as key and value, since both substring calls then return the whole string.
        val arguments = if (call[0] == "requestNativePermission") args else args.associate { it.substringBefore("=") to it.substringAfter("=") }
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.send(call[0], call[1], arguments)
        // A reply from a background task reaches the main looper a little later.
        repeat(50) {
            // Once the reply is answered, the remaining rounds do nothing, so an immediate reply
            // costs no waiting.
            if (!reply.answered) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        // notImplemented is tested first because notImplemented() also sets answered.
        println(if (reply.notImplemented) "reply: not implemented" else if (reply.answered) "reply: ${reply.value}" else "no reply yet: waits for the user")
        shadowOf(activity).nextStartedActivity?.let { println("opened: ${it.action} ${it.dataString}") }
        shadowOf(activity).lastRequestedPermission?.let { println("asks for: ${it.requestedPermissions.joinToString()}") }
        if (call[1] == "setRingtone") {
            media.rows.forEach { (id, row) -> println("media row $id: $row") }
            mapOf("ringtone" to RingtoneManager.TYPE_RINGTONE, "alarm" to RingtoneManager.TYPE_ALARM, "notification" to RingtoneManager.TYPE_NOTIFICATION)
                .forEach { (name, type) -> println("default $name: ${RingtoneManager.getActualDefaultRingtoneUri(activity, type)}") }
            contacts.contacts.forEach { println("contact ${it.name}: ringtone ${it.customRingtone}") }
        }
    }
}
