/*
 * Keeps byte values in one SQLite table whose text key joins a token and a key with a colon. The
 * database helper lives in the companion, so all instances share it. Each new instance first moves
 * Base64 strings from an older SharedPreferences file into the table, then clears that file. put
 * deletes before inserting, so through this class each composite key has at most one row.
 */
package com.minerio.crypto

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.Cursor
import android.util.Base64
import com.minerio.navigation.NavigationApplication

class EncryptorStore {

    companion object {
        private var db = DatabaseHelper(NavigationApplication.instance)
    }

    init {
        migrateSharedPrefsToSqlite()
    }

    fun get(token: String, key: String): ByteArray? {
        var answer: ByteArray? = null
        // The lambda runs only when a row matches, so answer stays null otherwise.
        query(token, key) {
            answer = it.getBlob(0)
        }
        return answer
    }

    fun put(token: String, key: String, value: ByteArray) {
        remove(token, key)

        db.write.insert("entries", "_id", ContentValues().apply {
            this.put("key", keyFor(token, key))
            this.put("value", value)
        })
    }

    fun remove(token: String, key: String) {
        db.write.delete("entries", "key=?", arrayOf(keyFor(token, key)))
    }

    fun removeAll() {
        db.write.execSQL("delete from entries;")
    }

    private class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        companion object {
            const val DATABASE_NAME = "encrypted-storage.db"
            const val DATABASE_VERSION = 1
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        override fun onCreate(db: SQLiteDatabase) {
            // key is neither unique nor indexed; one row per key is kept by put, not by the
            // schema.
            db.execSQL("CREATE TABLE IF NOT EXISTS entries (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, key TEXT, value BLOB);")
        }

        internal val read: SQLiteDatabase
            get() = writableDatabase

        internal val write: SQLiteDatabase
            get() = writableDatabase
    }

    /**
     * Prefs keys are copied unchanged as row keys; values that are not non-blank strings are not
     * copied, yet the final clear removes them too.
     */
    private fun migrateSharedPrefsToSqlite() = synchronized(db) {
        val storeSharedPrefs = NavigationApplication.instance.getSharedPreferences(
            "mobile-encryptor",
            Context.MODE_PRIVATE)
        val all = storeSharedPrefs.all
        for (key in storeSharedPrefs.all.keys) {
            val value = all[key]
            if (value is String && !value.isBlank()) {
                db.write.delete("entries", "key=?", arrayOf(key))
                db.write.insert("entries", "_id", ContentValues().apply {
                    put("key", key)
                    put("value", Base64.decode(value, Base64.DEFAULT))
                })
            }
        }

        storeSharedPrefs.edit().clear().apply()
    }

    private fun query(token: String, key: String, parser: (Cursor) -> Unit) {
        db.read.query(
            true,
            "entries",
            arrayOf("value"),
            "key=?",
            arrayOf(keyFor(token, key)),
            null,
            null,
            null,
            null,
        )?.use {
            // Only the first matching row is read.
            if (it.count > 0) {
                it.moveToFirst()
                parser(it)
            }
        }
    }

    private fun keyFor(token: String, key: String): String {
        // For token "a1" and key "aes_key" this gives "a1:aes_key".
        return "$token:$key"
    }
}
