// Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric
// lacks: contacts kept in memory, answering only the queries and the update that the app makes.
package providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    class Contact(val id: Long, val name: String, val numbers: List<String>) {
        val lookupKey = "LK$id"
        var customRingtone: String? = null
    }

    val contacts = mutableListOf<Contact>()

    fun add(name: String, vararg numbers: String) = Contact(contacts.size + 1L, name, numbers.toList()).also { contacts.add(it) }

    override fun onCreate() = true

    /**
     * contacts: every contact; data/phones with "contact_id=?": that contact's numbers;
     * phone_lookup/NUMBER: the contacts having that number.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): MatrixCursor {
        val rows = when (uri.pathSegments[0]) {
            "contacts" -> contacts.map { contactRow(it) }
            "data" -> contacts.filter { it.id.toString() == selectionArgs!![0] }
                .flatMap { c -> c.numbers.map { mapOf(Phone.CONTACT_ID to c.id, Phone.NUMBER to it) } }
            "phone_lookup" -> contacts.filter { c -> c.numbers.any { PhoneNumberUtils.compare(it, uri.lastPathSegment) } }
                .map { contactRow(it) }
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf(Contacts._ID)
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    private fun contactRow(c: Contact) = mapOf(
        Contacts._ID to c.id, Contacts.LOOKUP_KEY to c.lookupKey, Contacts.DISPLAY_NAME to c.name,
        Contacts.HAS_PHONE_NUMBER to if (c.numbers.isEmpty()) 0 else 1, Contacts.CUSTOM_RINGTONE to c.customRingtone
    )

    /** contacts/lookup/KEY/ID: writes CUSTOM_RINGTONE to the contact with that lookup key. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val found = contacts.filter { it.lookupKey == uri.pathSegments[2] }
        found.forEach { it.customRingtone = values!!.getAsString(Contacts.CUSTOM_RINGTONE) }
        return found.size
    }

    /**
     * Insert stores nothing and delete removes nothing, whereas Android's contacts provider writes
     * and removes rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri) = null
}
