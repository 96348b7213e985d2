/*
 * Stores diary chat entries in a local SQLite database through Android's SQLiteOpenHelper, using
 * three tables: a diary table keyed by an auto-assigned id and a unique creation time, a
 * one-column list of photo names, and a recycle-bin table with the diary's columns. Every public
 * method gets the database from the helper, runs one query or write and builds its result from the
 * cursor, and most close the database before returning, so no cursor is held between calls. Sync
 * state lives in two flag columns where 0 marks a row whose text or media is still pending. Each
 * fetch-one-pending method shares its filter with a count method, so callers check the count
 * before fetching.
 */
package com.elnoto.chatdiary

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper opens the file on first access to readableDatabase or writableDatabase. It
 * calls onCreate for a new file and onUpgrade when the stored version is below DATABASE_VERSION.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The creation time is UNIQUE, so a second insert with the same millisecond value is
        // rejected: SQLiteDatabase.insert catches the constraint error and returns -1, leaving the
        // table unchanged. The id column is INTEGER PRIMARY KEY, so SQLite fills it from the rowid
        // when an insert leaves it out.
        val createTable = "CREATE TABLE IF NOT EXISTS $TABLE_DIARY($KEY_ID INTEGER PRIMARY KEY,$KEY_CREATEDTIME INTEGER UNIQUE," +
                "$KEY_TEXTCONTENT TEXT,$KEY_MEDIACONTENT TEXT,$KEY_MOOD INTEGER,$KEY_SYNCSTATUS INTEGER,$KEY_SYNCSTATUS_MEDIA INTEGER)"
        db.execSQL(createTable)

        // Photo names have no key or constraint, so the same name can be stored several times; the
        // lookups below count or delete every copy.
        val createTableDeletedPhotos = "CREATE TABLE IF NOT EXISTS $TABLE_DELETED_PHOTOS($KEY_PHOTO_NAME TEXT)"
        db.execSQL(createTableDeletedPhotos)

        // Same columns as the diary table, but the creation time is not UNIQUE, so several binned
        // entries may share a time. Ids here are assigned separately from the diary's ids.
        val createTableRecycleBin = "CREATE TABLE IF NOT EXISTS $TABLE_RECYCLE_BIN($KEY_ID INTEGER PRIMARY KEY," +
                "$KEY_CREATEDTIME INTEGER,$KEY_TEXTCONTENT TEXT,$KEY_MEDIACONTENT TEXT,$KEY_MOOD INTEGER,$KEY_SYNCSTATUS INTEGER,$KEY_SYNCSTATUS_MEDIA INTEGER)"
        db.execSQL(createTableRecycleBin)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every CREATE uses IF NOT EXISTS, so an upgrade only adds tables that are absent;
        // existing tables keep their columns and rows.
        onCreate(db)
    }

    /**
     * Inserts a diary row without an id, so SQLite assigns one; a createdTime already present
     * leaves the table unchanged, as described at the schema.
     */
    fun addChat(createdTime: Long, textContent: String, mediaContent: String, mood: Int, syncStatus: Int,
                syncStatusMedia: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_CREATEDTIME, createdTime)
        values.put(KEY_TEXTCONTENT, textContent)
        values.put(KEY_MEDIACONTENT, mediaContent)
        values.put(KEY_MOOD, mood)
        values.put(KEY_SYNCSTATUS, syncStatus)
        values.put(KEY_SYNCSTATUS_MEDIA, syncStatusMedia)
        db.insert(TABLE_DIARY, null, values)
        db.close()
    }

    /**
     * Overwrites every column of the row with this id, including its creation time. A time that
     * already belongs to another row breaks the UNIQUE rule, and an id with no row updates
     * nothing.
     */
    fun updateChat(id: Long, createdTime: Long, textContent: String, mediaContent: String, mood: Int,
                   syncStatus: Int, syncStatusMedia: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_CREATEDTIME, createdTime)
        values.put(KEY_TEXTCONTENT, textContent)
        values.put(KEY_MEDIACONTENT, mediaContent)
        values.put(KEY_MOOD, mood)
        values.put(KEY_SYNCSTATUS, syncStatus)
        values.put(KEY_SYNCSTATUS_MEDIA, syncStatusMedia)
        db.update(TABLE_DIARY, values, "$KEY_ID = ?", arrayOf(id.toString()))
        db.close()
    }

    fun countChats(): Int {
        // COUNT(*) yields exactly one result row, 0 for an empty table, so moveToFirst and
        // getInt(0) always have a row to read.
        val countQuery = "SELECT COUNT (*) FROM $TABLE_DIARY"
        val db = this.writableDatabase
        val cursor = db.rawQuery(countQuery, null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    fun countPhotos(): Int {
        // NULL media is excluded twice: the != '' test is not true for NULL, and COUNT on a column
        // skips NULLs. For stored media 'a.jpg', '' and NULL the result is 1.
        val countQuery = "SELECT COUNT ($KEY_MEDIACONTENT) FROM $TABLE_DIARY WHERE $KEY_MEDIACONTENT!=''"
        val db = writableDatabase
        val cursor = db.rawQuery(countQuery, null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    fun getChats(): ArrayList<DataItemChat> {
        val chatList = arrayListOf<DataItemChat>()
        // Returns every entry, oldest first. Each column is read as a string and parsed, so id,
        // time, mood and both sync flags must be non-null numbers in every row.
        val selectAllQuery = "SELECT $KEY_ID,$KEY_CREATEDTIME,$KEY_TEXTCONTENT,$KEY_MEDIACONTENT," +
                "$KEY_MOOD,$KEY_SYNCSTATUS,$KEY_SYNCSTATUS_MEDIA FROM $TABLE_DIARY ORDER BY $KEY_CREATEDTIME ASC"
        val db = writableDatabase
        val cursor = db.rawQuery(selectAllQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0).toLong()
                val createdTime = cursor.getString(1).toLong()
                val textContent = cursor.getString(2)
                val mediaContent = cursor.getString(3)
                val mood = cursor.getString(4).toInt()
                val syncStatus = cursor.getString(5).toInt()
                val syncStatusMedia = cursor.getString(6).toInt()
                val dataItem = DataItemChat(id, createdTime, textContent, mediaContent, mood, syncStatus, syncStatusMedia)
                chatList.add(dataItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return chatList
    }

    /**
     * Ids are unique, so the loop keeps at most one item. If no row has this id, dataItem stays
     * null and the !! throws, so callers pass only ids they got from this table.
     */
    fun getAChat(id: Long): DataItemChat {
        var dataItem: DataItemChat? = null
        val selectAChatQuery = "SELECT $KEY_ID,$KEY_CREATEDTIME,$KEY_TEXTCONTENT,$KEY_MEDIACONTENT,$KEY_MOOD," +
                "$KEY_SYNCSTATUS,$KEY_SYNCSTATUS_MEDIA  FROM $TABLE_DIARY WHERE $KEY_ID=$id"
        val db = writableDatabase
        val cursor = db.rawQuery(selectAChatQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val iID = cursor.getString(0).toLong()
                val createdTime = cursor.getString(1).toLong()
                val textContent = cursor.getString(2)
                val mediaContent = cursor.getString(3)
                val mood = cursor.getString(4).toInt()
                val syncStatus = cursor.getString(5).toInt()
                val syncStatusMedia = cursor.getString(6).toInt()
                dataItem = DataItemChat(iID, createdTime, textContent, mediaContent, mood, syncStatus, syncStatusMedia)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return dataItem!!
    }

    fun getChatsInPeriod(startTime: Long, endTime: Long): ArrayList<DataItemChat> {
        val chatList = arrayListOf<DataItemChat>()
        // Both bounds are exclusive. With startTime 1000 and endTime 2000, rows created at 1000 or
        // 2000 are left out, and rows from 1001 to 1999 come back in ascending time.
        val selectAllQuery = "SELECT $KEY_ID,$KEY_CREATEDTIME,$KEY_TEXTCONTENT,$KEY_MEDIACONTENT," +
                "$KEY_MOOD,$KEY_SYNCSTATUS,$KEY_SYNCSTATUS_MEDIA FROM $TABLE_DIARY WHERE $KEY_CREATEDTIME>$startTime AND $KEY_CREATEDTIME<$endTime " +
                "ORDER BY $KEY_CREATEDTIME ASC"
        val db = writableDatabase
        val cursor = db.rawQuery(selectAllQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0).toLong()
                val createdTime = cursor.getString(1).toLong()
                val textContent = cursor.getString(2)
                val mediaContent = cursor.getString(3)
                val mood = cursor.getString(4).toInt()
                val syncStatus = cursor.getString(5).toInt()
                val syncStatusMedia = cursor.getString(6).toInt()
                val dataItem = DataItemChat(id, createdTime, textContent, mediaContent, mood, syncStatus, syncStatusMedia)
                chatList.add(dataItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return chatList
    }

    fun isChatCreatedTimePresent(createdTime: Long): Int {
        // The time is written as a quoted text literal, but the column has INTEGER affinity, so
        // SQLite converts it to a number before comparing. Because creation times are UNIQUE, the
        // count is 0 or 1.
        val selectQuery = "SELECT COUNT($KEY_CREATEDTIME) FROM $TABLE_DIARY WHERE $KEY_CREATEDTIME='$createdTime'"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        db.close()
        return count
    }

    /**
     * Removes only the diary row with this id; nothing is copied to the recycle bin, which is
     * filled only through addChatBin.
     */
    fun deleteChat(id: Long) {
        val deleteQuery = "DELETE FROM $TABLE_DIARY WHERE $KEY_ID = $id"
        val db = writableDatabase
        db.execSQL(deleteQuery)
    }

    /**
     * Returns the creation times of all diary rows as decimal strings. There is no ORDER BY, so
     * their order is not specified.
     */
    fun getChatCreatedList(): ArrayList<String> {
        val chatCreatedList = arrayListOf<String>()
        val selectAllQuery = "SELECT $KEY_CREATEDTIME FROM $TABLE_DIARY"
        val db = writableDatabase
        val cursor = db.rawQuery(selectAllQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val createdTime = cursor.getLong(0)
                chatCreatedList.add(createdTime.toString())
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return chatCreatedList
    }

    /**Return the created times of the chats not yet synced */
    fun getPendingSyncList(): ArrayList<String> {
        // Any flag value other than 0, such as 1, is treated as synced here and skipped.
        val chatCreatedList = arrayListOf<String>()
        val selectQuery = "SELECT $KEY_CREATEDTIME FROM $TABLE_DIARY WHERE $KEY_SYNCSTATUS = 0"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val createdTime = cursor.getLong(0)
                chatCreatedList.add(createdTime.toString())
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return chatCreatedList
    }

    /**
     * created must be a decimal long, or toLong throws NumberFormatException before any query
     * runs. Creation times are unique, so the list has at most one entry.
     */
    fun getAChatByCreatedTime(created: String): ArrayList<DataItemChat> {
        val createdTime = created.toLong()
        val chatLists = arrayListOf<DataItemChat>()
        val selectQuery = "SELECT $KEY_ID,$KEY_CREATEDTIME,$KEY_TEXTCONTENT,$KEY_MEDIACONTENT,$KEY_MOOD,$KEY_SYNCSTATUS,$KEY_SYNCSTATUS_MEDIA " +
                "FROM $TABLE_DIARY WHERE $KEY_CREATEDTIME = '$createdTime'"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(0)
                val createdTime = cursor.getLong(1)
                var textContent = cursor.getString(2)
                val mediaContent = cursor.getString(3)
                val mood = cursor.getInt(4)
                val status = cursor.getInt(5)
                val statusMedia = cursor.getInt(6)
                // NULL text or media becomes an empty string, so DataItemChat always gets non-null
                // strings here, unlike getChats, which passes cursor values through unchanged.
                if (textContent == null) {
                    textContent = ""
                }
                var mediaContents = ""
                if (mediaContent != null) {
                    mediaContents = mediaContent
                }
                val model = DataItemChat(id, createdTime, textContent, mediaContents, mood, status, statusMedia)
                chatLists.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return chatLists
    }

    /**
     * Matches by creation time, not id. Times are unique, so this updates one row, or none if the
     * time is absent.
     */
    fun updateSyncStatus(createdTime: Long, syncStatus: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_SYNCSTATUS, syncStatus)
        db.update(TABLE_DIARY, values, "$KEY_CREATEDTIME = ?", arrayOf(createdTime.toString()))
        db.close()
    }

    /**
     * Matches by media value, so every row holding the same media string gets the new flag.
     * Passing an empty string updates every row stored with empty media.
     */
    fun updateSyncStatusMedia(mediaContent: String, syncStatusMedia: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_SYNCSTATUS_MEDIA, syncStatusMedia)
        db.update(TABLE_DIARY, values, "$KEY_MEDIACONTENT = ?", arrayOf(mediaContent))
        db.close()
    }

    fun getAllMediaContent(): ArrayList<String> {
        val mediaContentContainer = arrayListOf<String>()
        // Returns non-empty media values, oldest first. Rows with NULL media fail the != '' test
        // and are left out.
        val selectQuery = "SELECT $KEY_MEDIACONTENT FROM $TABLE_DIARY WHERE $KEY_MEDIACONTENT!='' ORDER BY $KEY_CREATEDTIME ASC"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val mediaContent = cursor.getString(0)
                mediaContentContainer.add(mediaContent)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return mediaContentContainer
    }

    fun getSyncPendingMediaContent(): ArrayList<String> {
        val mediaContentContainer = arrayListOf<String>()
        // Unlike getAMediaContentToUpload, empty media is not filtered out. Rows without media
        // whose media flag is 0 appear in the list as empty strings or nulls.
        val selectQuery = "SELECT $KEY_MEDIACONTENT FROM $TABLE_DIARY WHERE $KEY_SYNCSTATUS_MEDIA=0"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val mediaContent = cursor.getString(0)
                mediaContentContainer.add(mediaContent)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return mediaContentContainer
    }

    /**
     * If several rows share the media value, the first row the cursor returns wins. With no match
     * the cursor is empty and getLong throws, so callers pass a value known to be stored.
     */
    fun getIdFromMediaContent(mediaContent: String): Long {
        val selectQuery = "SELECT $KEY_ID FROM $TABLE_DIARY WHERE $KEY_MEDIACONTENT=?"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, arrayOf(mediaContent))
        cursor.moveToFirst()
        val id = cursor.getLong(0)
        cursor.close()
        db.close()
        return id
    }

    /** Get a media content link which is not synced and is latest */
    fun getAMediaContentToUpload(): String {
        // LIMIT 0,1 means offset 0 and one row, so DESC picks the newest pending non-empty media.
        // The WHERE clause matches isMediaContentToUploadPresent: call that first and go on only
        // when it returns more than 0, because getString throws on an empty cursor.
        val selectQuery = "SELECT $KEY_MEDIACONTENT FROM $TABLE_DIARY WHERE $KEY_MEDIACONTENT!='' AND $KEY_SYNCSTATUS_MEDIA=0 ORDER BY $KEY_CREATEDTIME DESC LIMIT 0,1"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        val mediaContent = cursor.getString(0)
        cursor.close()
        db.close()
        return mediaContent
    }


    /**
     * Returns the newest row whose text sync flag is 0, or null when none is pending; the filter
     * is the same as in isChatContentToUploadPresent. NULL text or media become empty strings, as
     * in getAChatByCreatedTime.
     */
    fun getAChatContentToUpload(): DataItemChat? {
        var dataItem: DataItemChat? = null
        val selectAChatQuery = "SELECT $KEY_ID,$KEY_CREATEDTIME,$KEY_TEXTCONTENT,$KEY_MEDIACONTENT,$KEY_MOOD," +
                "$KEY_SYNCSTATUS,$KEY_SYNCSTATUS_MEDIA FROM $TABLE_DIARY WHERE $KEY_SYNCSTATUS=0 ORDER BY $KEY_CREATEDTIME DESC LIMIT 0,1"
        val db = writableDatabase
        val cursor = db.rawQuery(selectAChatQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(0)
                val createdTime = cursor.getLong(1)
                var textContent = cursor.getString(2)
                val mediaContent = cursor.getString(3)
                val mood = cursor.getInt(4)
                val syncStatus = cursor.getInt(5)
                val syncStatusMedia = cursor.getInt(6)
                if (textContent == null) {
                    textContent = ""
                }
                var mediaContents = ""
                if (mediaContent != null) {
                    mediaContents = mediaContent
                }
                dataItem = DataItemChat(id, createdTime, textContent, mediaContents, mood, syncStatus, syncStatusMedia)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return dataItem
    }


    /**
     * Returns a count, not a flag: any value above 0 means getAMediaContentToUpload has a row to
     * return, and 3 means three uploads are pending.
     */
    fun isMediaContentToUploadPresent(): Int {
        val selectQuery = "SELECT COUNT($KEY_MEDIACONTENT) FROM $TABLE_DIARY WHERE $KEY_MEDIACONTENT!='' AND $KEY_SYNCSTATUS_MEDIA=0"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        val totalAvailable = cursor.getInt(0)
        cursor.close()
        db.close()
        return totalAvailable
    }


    fun isChatContentToUploadPresent(): Int {
        // The id is the primary key and never NULL, so COUNT(id) counts every row whose text flag
        // is 0.
        val selectQuery = "SELECT COUNT($KEY_ID) FROM $TABLE_DIARY WHERE $KEY_SYNCSTATUS=0"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        val totalAvailable = cursor.getInt(0)
        cursor.close()
        db.close()
        return totalAvailable
    }




    /**
     * Returns the oldest creation time. On an empty table the cursor has no row and getLong
     * throws, so check countChats() > 0 before calling.
     */
    fun getOldestCreatedTime(): Long {
        val selectAllQuery = "SELECT $KEY_CREATEDTIME FROM $TABLE_DIARY ORDER BY $KEY_CREATEDTIME ASC LIMIT 0,1"
        val db = readableDatabase
        val cursor = db.rawQuery(selectAllQuery, null)
        cursor.moveToFirst()
        val oldestTime = cursor.getLong(0)
        cursor.close()
        db.close()
        return oldestTime
    }

    fun getPrintableDates(starttime: Long, endtime: Long): ArrayList<DataItemJournalMillis> {
        val dataList = arrayListOf<DataItemJournalMillis>()
        // Unlike getChatsInPeriod, both bounds are inclusive: with 1000 and 2000, rows at exactly
        // 1000 and 2000 are returned. Only the time is loaded, one DataItemJournalMillis per row.
        val selectQuery = "SELECT DISTINCT $KEY_CREATEDTIME FROM $TABLE_DIARY WHERE $KEY_CREATEDTIME >= $starttime" +
                " AND $KEY_CREATEDTIME<= $endtime ORDER BY $KEY_CREATEDTIME ASC"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val createdTime = cursor.getLong(0)
                val model = DataItemJournalMillis(createdTime)
                dataList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return dataList
    }

    /**
     * Appends the name even if it is already stored, so the same name can appear several times.
     */
    fun addDeletedPhotos(photoName: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_PHOTO_NAME, photoName)
        db.insert(TABLE_DELETED_PHOTOS, null, values)
        db.close()
    }

    /**
     * Reads the number of matching rows from the cursor's row count; 0 means the name is absent,
     * and 2 means it was added twice.
     */
    fun countDeletedPhoto(photoName: String): Int {
        val selectQuery = "SELECT * FROM $TABLE_DELETED_PHOTOS WHERE $KEY_PHOTO_NAME = ?"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, arrayOf(photoName))
        val count = cursor.count
        cursor.close()
        db.close()
        return count
    }

    /**
     * One statement removes every stored copy of the name.
     */
    fun deleteDeletedPhoto(photoName: String) {
        val deleteQuery = "DELETE FROM $TABLE_DELETED_PHOTOS WHERE $KEY_PHOTO_NAME = ?"
        val db = writableDatabase
        db.execSQL(deleteQuery, arrayOf(photoName))
    }
    /**
     * Ordering by the implicit rowid puts the highest rowid first, normally the latest insert. On
     * an empty table getString throws, so check totalCountDeletedPhoto() > 0 first.
     */
    fun getLastDeletedPhoto():String?{
        val selectQuery = "SELECT $KEY_PHOTO_NAME FROM $TABLE_DELETED_PHOTOS ORDER BY rowid DESC LIMIT 0,1"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        val photoName = cursor.getString(0)
        cursor.close()
        db.close()
        return photoName
    }

    fun totalCountDeletedPhoto(): Int {
        val selectQuery = "SELECT * FROM $TABLE_DELETED_PHOTOS"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        val count = cursor.count
        cursor.close()
        db.close()
        return count
    }

    /*query has be wrapped in single quotes '' and single quotes in query has to be replaced with ''*/
    fun getSearchChats(search: String): ArrayList<DataItemChat> {
        // For the search it's, the clause becomes LIKE '%it''s%' and matches any text containing
        // it's. SQLite LIKE ignores case for ASCII letters, a % or _ in search still acts as a
        // wildcard, and at most 500 rows come back in no specified order.
        val chatList = arrayListOf<DataItemChat>()
        val selectAllQuery = "SELECT $KEY_ID,$KEY_CREATEDTIME,$KEY_TEXTCONTENT,$KEY_MEDIACONTENT," +
                "$KEY_MOOD,$KEY_SYNCSTATUS,$KEY_SYNCSTATUS_MEDIA FROM $TABLE_DIARY WHERE $KEY_TEXTCONTENT LIKE '%${search.replace("'", "''")}%' LIMIT 0,500"
        val db = writableDatabase
        val cursor = db.rawQuery(selectAllQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0).toLong()
                val createdTime = cursor.getString(1).toLong()
                val textContent = cursor.getString(2)
                val mediaContent = cursor.getString(3)
                val mood = cursor.getString(4).toInt()
                val syncStatus = cursor.getString(5).toInt()
                val syncStatusMedia = cursor.getString(6).toInt()
                val dataItem = DataItemChat(id, createdTime, textContent, mediaContent, mood, syncStatus, syncStatusMedia)
                chatList.add(dataItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return chatList
    }

    fun countMoodWithPeriod(mood: Int, fromTimeMillis: Long): Int {
        // A fromTimeMillis of 0 drops the time filter and counts the mood across all rows;
        // otherwise only rows created strictly after it count. For mood 3 from 5000, a row at 5000
        // is left out and one at 5001 is counted.
        val countQuery = if (fromTimeMillis == 0L) {
            "SELECT COUNT($KEY_MOOD) FROM $TABLE_DIARY WHERE $KEY_MOOD=$mood"
        } else {
            "SELECT COUNT($KEY_MOOD) FROM $TABLE_DIARY WHERE $KEY_MOOD=$mood AND $KEY_CREATEDTIME>$fromTimeMillis"
        }
        val db = readableDatabase
        val cursor = db.rawQuery(countQuery, null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        db.close()
        return count
    }

    /**
     * Applies the same 0 rule as countMoodWithPeriod, but counts rows of every mood.
     */
    fun countChatsWithPeriod(fromTimeMillis: Long): Int {
        val countQuery = if (fromTimeMillis == 0L)
            "SELECT COUNT (*) FROM $TABLE_DIARY"
        else
            "SELECT COUNT (*) FROM $TABLE_DIARY WHERE $KEY_CREATEDTIME>$fromTimeMillis"
        val db = writableDatabase
        val cursor = db.rawQuery(countQuery, null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }


    fun countPhotosWithPeriod(fromTimeMillis: Long): Int {
        // There is no special case for 0 here: with 0, only rows created after time 0 are counted.
        // Empty or NULL media are left out, as in countPhotos.
        val countQuery = "SELECT COUNT ($KEY_MEDIACONTENT) FROM $TABLE_DIARY WHERE $KEY_MEDIACONTENT!='' AND $KEY_CREATEDTIME>$fromTimeMillis"
        val db = writableDatabase
        val cursor = db.rawQuery(countQuery, null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }


    /**
     * Writes to the recycle bin with the same columns as addChat. The bin row gets its own new id,
     * and because bin times are not unique, each call adds a row even for a repeated time.
     */
    fun addChatBin(createdTime: Long, textContent: String, mediaContent: String, mood: Int, syncStatus: Int,
                   syncStatusMedia: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_CREATEDTIME, createdTime)
        values.put(KEY_TEXTCONTENT, textContent)
        values.put(KEY_MEDIACONTENT, mediaContent)
        values.put(KEY_MOOD, mood)
        values.put(KEY_SYNCSTATUS, syncStatus)
        values.put(KEY_SYNCSTATUS_MEDIA, syncStatusMedia)
        db.insert(TABLE_RECYCLE_BIN, null, values)
        db.close()
    }

    fun countChatBin(): Int {
        val selectQuery = "SELECT * FROM $TABLE_RECYCLE_BIN"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        val count = cursor.count
        cursor.close()
        db.close()
        return count
    }

    /**
     * The id is the bin's own id as returned by getAllChatBin, not the id the entry had in the
     * diary table.
     */
    fun deleteChatBin(id: Long) {
        val db = writableDatabase
        db.delete(TABLE_RECYCLE_BIN, "$KEY_ID = ?", arrayOf(id.toString()))
        db.close()
    }

    /*Delete all the data in the recycle bin*/
    fun deleteAllChatBin() {
        val deleteQuery = "DELETE FROM $TABLE_RECYCLE_BIN"
        val db = writableDatabase
        db.execSQL(deleteQuery)
        db.close()
    }

    /**
     * Returns every binned entry, oldest first, parsed as in getChats, so the same non-null rule
     * applies to each column.
     */
    fun getAllChatBin(): ArrayList<DataItemChat> {
        val chatList = arrayListOf<DataItemChat>()
        val selectAllQuery = "SELECT $KEY_ID,$KEY_CREATEDTIME,$KEY_TEXTCONTENT,$KEY_MEDIACONTENT," +
                "$KEY_MOOD,$KEY_SYNCSTATUS,$KEY_SYNCSTATUS_MEDIA FROM $TABLE_RECYCLE_BIN ORDER BY $KEY_CREATEDTIME ASC"
        val db = writableDatabase
        val cursor = db.rawQuery(selectAllQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0).toLong()
                val createdTime = cursor.getString(1).toLong()
                val textContent = cursor.getString(2)
                val mediaContent = cursor.getString(3)
                val mood = cursor.getString(4).toInt()
                val syncStatus = cursor.getString(5).toInt()
                val syncStatusMedia = cursor.getString(6).toInt()
                val dataItem = DataItemChat(id, createdTime, textContent, mediaContent, mood, syncStatus, syncStatusMedia)
                chatList.add(dataItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return chatList
    }

    /**
     * Deletes every row from all three tables but keeps the tables, so later calls work without
     * onCreate running again.
     */
    fun droptables(){
        val db=writableDatabase
        db.execSQL("DELETE FROM $TABLE_DIARY")
        db.execSQL("DELETE FROM $TABLE_DELETED_PHOTOS")
        db.execSQL("DELETE FROM $TABLE_RECYCLE_BIN")
        db.close()
    }


    /**
     * Raising DATABASE_VERSION makes the helper call onUpgrade on the next open. The key names are
     * shared by the diary and recycle-bin tables, so both use identical column names.
     */
    companion object {
        private const val DATABASE_NAME = "chatdiary"
        private const val DATABASE_VERSION = 2
        private const val TABLE_DIARY = "chatdiarytable"
        private const val TABLE_DELETED_PHOTOS = "deletedphotos"
        private const val TABLE_RECYCLE_BIN = "recyclebin"
        private const val KEY_ID = "id"
        private const val KEY_CREATEDTIME = "createdTime"
        private const val KEY_TEXTCONTENT = "textContent"
        private const val KEY_MEDIACONTENT = "mediaContent"
        private const val KEY_SYNCSTATUS = "syncStatus"
        private const val KEY_SYNCSTATUS_MEDIA = "syncStatusMedia"
        private const val KEY_MOOD = "mood"
        private const val KEY_PHOTO_NAME = "photoName"
    }


}
