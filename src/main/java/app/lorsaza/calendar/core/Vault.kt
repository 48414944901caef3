/*
 * Keeps the model's secrets (session, device credential, pairing, display state) as strings in
 * app-private preferences. Putting null deletes the key.
 */
package app.lorsaza.calendar.core

import android.content.Context

class Vault(context: Context) {
    private val preferences = context.getSharedPreferences("calendar-vault", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }
}
