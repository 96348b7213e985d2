/*
 * Checks DatabaseHandler under Robolectric, which gives every test a fresh application without a
 * database file, so each test starts from empty tables. Tests write rows through the handler's add
 * methods and read them back through its queries. Where a sort is expected, rows go in out of time
 * order. Where order is not checked, results are sorted first.
 */
package com.elnoto.chatdiary

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy so the upgrade test can write its version-1 file before the first use of db creates the
     * handler.
     */
    private val db by lazy { DatabaseHandler(app) }

    private fun times(chats: List<DataItemChat>) = chats.map { it.createdTime }

    @Test
    fun newDatabaseHasItsThreeEmptyTables() {
        assertEquals(0, db.countChats())
        assertEquals(0, db.totalCountDeletedPhoto())
        assertEquals(0, db.countChatBin())
    }

    @Test
    fun upgradeFromVersion1AddsMissingTablesAndKeepsRows() {
        // Assumes the handler's file is named chatdiary; a fresh application may lack the
        // databases folder.
        val path = app.getDatabasePath("chatdiary")
        path.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
            old.execSQL("CREATE TABLE chatdiarytable(id INTEGER PRIMARY KEY,createdTime INTEGER UNIQUE,textContent TEXT," +
                    "mediaContent TEXT,mood INTEGER,syncStatus INTEGER,syncStatusMedia INTEGER)")
            old.execSQL("INSERT INTO chatdiarytable(createdTime,textContent,mediaContent,mood,syncStatus,syncStatusMedia) " +
                    "VALUES (?,?,?,?,?,?)", arrayOf<Any>(1000L, "kept", "", 4, 1, 1))
            // Marks the hand-built file, which holds only the diary table, as version 1, so the
            // handler finds an older version when db first opens it.
            old.version = 1
        }
        assertEquals("kept", db.getChats().single().textContent)
        db.addDeletedPhotos("a.jpg")
        db.addChatBin(1000, "kept", "", 4, 1, 1)
        assertEquals(1, db.totalCountDeletedPhoto())
        assertEquals(1, db.countChatBin())
    }

    @Test
    fun diaryEntriesAreAddedUpdatedReadAndDeleted() {
        // Added out of time order so getChats is seen to sort by createdTime, not by insertion.
        db.addChat(3000, "third", "c.jpg", 2, 0, 0)
        db.addChat(1000, "first", "", 5, 1, 1)
        db.addChat(2000, "second", "b.jpg", 3, 0, 1)
        assertEquals(listOf(1000L, 2000L, 3000L), times(db.getChats()))
        assertEquals(3, db.countChats())
        assertEquals(listOf("1000", "2000", "3000"), db.getChatCreatedList().sorted())
        val second = db.getChats()[1]
        // updateChat rewrites every column of the row with this id, createdTime included, so 2000
        // stops being present and 2500 appears.
        db.updateChat(second.id, 2500, "edited", "", 4, 1, 1)
        val edited = db.getAChat(second.id)
        assertEquals(listOf<Any?>(2500L, "edited", "", 4, 1, 1),
            listOf(edited.createdTime, edited.textContent, edited.mediaContent, edited.mood, edited.syncStatus, edited.syncStatusMedia))
        assertEquals(second.id, db.getAChatByCreatedTime("2500").single().id)
        assertEquals(1, db.isChatCreatedTimePresent(2500))
        assertEquals(0, db.isChatCreatedTimePresent(2000))
        db.deleteChat(second.id)
        assertEquals(listOf(1000L, 3000L), times(db.getChats()))
        assertEquals(2, db.countChats())
    }

    @Test
    fun createdTimeIsUniqueInTheDiaryButNotInTheBin() {
        db.addChat(1000, "first", "", 5, 0, 0)
        // Same createdTime as above: the first row stays and this one is dropped; the bin below
        // keeps both duplicates.
        db.addChat(1000, "again", "", 1, 0, 0)
        assertEquals(listOf("first"), db.getChats().map { it.textContent })
        db.addChatBin(1000, "first", "", 5, 0, 0)
        db.addChatBin(1000, "first", "", 5, 0, 0)
        assertEquals(2, db.countChatBin())
    }

    @Test
    fun entriesByDateKeepOrLeaveOutTheBounds() {
        for (t in listOf(3000L, 1000L, 2000L, 4000L)) db.addChat(t, "at $t", "", 3, 0, 0)
        // getChatsInPeriod leaves out both bounds (1000 and 4000), while getPrintableDates below
        // keeps both (1000 to 3000).
        assertEquals(listOf(2000L, 3000L), times(db.getChatsInPeriod(1000, 4000)))
        assertEquals(listOf(1000L, 2000L, 3000L), db.getPrintableDates(1000, 3000).map { it.createdTime })
        assertEquals(1000L, db.getOldestCreatedTime())
    }

    @Test
    fun searchFindsTextWithQuotesAndStopsAt500() {
        db.addChat(1, "it's sunny", "", 5, 0, 0)
        db.addChat(2, "rainy", "", 2, 0, 0)
        db.addChat(3, "Sunny again", "", 4, 0, 0)
        // The apostrophes must not break the query; matching ignores case, so "sunny" finds
        // entries 1 and 3.
        assertEquals(listOf(1L), times(db.getSearchChats("it's")))
        assertEquals(listOf(1L, 3L), times(db.getSearchChats("sunny")).sorted())
        // 10..510 is inclusive, so 501 matching rows go in and the search returns 500.
        for (t in 10L..510L) db.addChat(t, "walk", "", 3, 0, 0)
        assertEquals(500, db.getSearchChats("walk").size)
    }

    @Test
    fun textSyncBookkeeping() {
        assertNull(db.getAChatContentToUpload())
        db.addChat(1000, "old", "", 3, 0, 0)
        db.addChat(3000, "newest", "", 3, 0, 0)
        // syncStatus 1 marks an uploaded entry; only the two rows with 0 are pending, listed as
        // createdTime strings.
        db.addChat(2000, "synced", "", 3, 1, 0)
        assertEquals(listOf("1000", "3000"), db.getPendingSyncList().sorted())
        assertEquals(2, db.isChatContentToUploadPresent())
        // The pending entry with the newest createdTime (3000) comes first; once updateSyncStatus
        // marks 3000 as 1, 1000 is next.
        assertEquals("newest", db.getAChatContentToUpload()!!.textContent)
        db.updateSyncStatus(3000, 1)
        assertEquals(listOf("1000"), db.getPendingSyncList())
        assertEquals("old", db.getAChatContentToUpload()!!.textContent)
    }

    @Test
    fun photoSyncBookkeeping() {
        db.addChat(1000, "a", "a.jpg", 3, 0, 0)
        db.addChat(2000, "no photo", "", 3, 0, 0)
        db.addChat(3000, "c", "c.jpg", 3, 0, 0)
        db.addChat(4000, "d", "d.jpg", 3, 0, 1)
        assertEquals(listOf("a.jpg", "c.jpg", "d.jpg"), db.getAllMediaContent())
        // Pending means syncStatusMedia 0, so the entry without a photo shows up here as an empty
        // name, while 4000 (already 1) does not.
        assertEquals(listOf("", "a.jpg", "c.jpg"), db.getSyncPendingMediaContent().sorted())
        // The next upload is the newest pending photo, c.jpg; empty names are skipped, so a.jpg,
        // not the 2000 row, follows, and the count is 2.
        assertEquals("c.jpg", db.getAMediaContentToUpload())
        assertEquals(2, db.isMediaContentToUploadPresent())
        assertEquals(db.getAChatByCreatedTime("3000").single().id, db.getIdFromMediaContent("c.jpg"))
        db.updateSyncStatusMedia("c.jpg", 1)
        assertEquals("a.jpg", db.getAMediaContentToUpload())
        assertEquals(1, db.isMediaContentToUploadPresent())
        assertEquals(3, db.countPhotos())
    }

    @Test
    fun deletedPhotoList() {
        db.addDeletedPhotos("a.jpg")
        db.addDeletedPhotos("b.jpg")
        // The list keeps duplicates; getLastDeletedPhoto gives the most recently added name, and
        // deleteDeletedPhoto removes every row with that name.
        db.addDeletedPhotos("a.jpg")
        assertEquals(2, db.countDeletedPhoto("a.jpg"))
        assertEquals("a.jpg", db.getLastDeletedPhoto())
        db.deleteDeletedPhoto("a.jpg")
        assertEquals(0, db.countDeletedPhoto("a.jpg"))
        assertEquals("b.jpg", db.getLastDeletedPhoto())
        assertEquals(1, db.totalCountDeletedPhoto())
    }

    @Test
    fun recycleBin() {
        db.addChatBin(2000, "b", "b.jpg", 2, 1, 1)
        db.addChatBin(1000, "a", "", 4, 0, 0)
        db.addChatBin(3000, "c", "", 1, 0, 0)
        val bin = db.getAllChatBin()
        assertEquals(listOf(1000L, 2000L, 3000L), times(bin))
        db.deleteChatBin(bin[1].id)
        assertEquals(listOf(1000L, 3000L), times(db.getAllChatBin()))
        assertEquals(2, db.countChatBin())
        db.deleteAllChatBin()
        assertEquals(0, db.countChatBin())
    }

    @Test
    fun periodStatisticsCountAllForZeroAndOnlyLaterEntriesForATime() {
        db.addChat(1000, "a", "a.jpg", 5, 0, 0)
        db.addChat(2000, "b", "", 5, 0, 0)
        db.addChat(3000, "c", "c.jpg", 5, 0, 0)
        db.addChat(4000, "d", "", 2, 0, 0)
        // With a time, only entries after it count, the bound itself excluded: mood 5 since 1000
        // finds 2000 and 3000, while 0 counts everything.
        assertEquals(3, db.countMoodWithPeriod(5, 0))
        assertEquals(2, db.countMoodWithPeriod(5, 1000))
        assertEquals(4, db.countChatsWithPeriod(0))
        assertEquals(2, db.countChatsWithPeriod(2000))
        assertEquals(2, db.countPhotosWithPeriod(0))
        assertEquals(1, db.countPhotosWithPeriod(1000))
    }

    @Test
    fun droptablesEmptiesTheTablesAndKeepsThem() {
        db.addChat(1000, "a", "a.jpg", 5, 0, 0)
        db.addDeletedPhotos("a.jpg")
        db.addChatBin(1000, "a", "", 5, 0, 0)
        // droptables empties all three tables, and the adds that follow show the tables still
        // exist.
        db.droptables()
        assertEquals(listOf(0, 0, 0), listOf(db.countChats(), db.totalCountDeletedPhoto(), db.countChatBin()))
        db.addChat(1000, "a", "", 5, 0, 0)
        db.addDeletedPhotos("a.jpg")
        db.addChatBin(1000, "a", "", 5, 0, 0)
        assertEquals(listOf(1, 1, 1), listOf(db.countChats(), db.totalCountDeletedPhoto(), db.countChatBin()))
    }
}
