package com.elnoto.chatdiary

/** One diary entry (or recycle-bin row) as DatabaseHandler reads it. */
class DataItemChat(val id: Long, val createdTime: Long, val textContent: String?, val mediaContent: String?,
                   val mood: Int, val syncStatus: Int, val syncStatusMedia: Int)
