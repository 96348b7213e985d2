package com.elnoto.chatdiary

/** A createdTime that has diary entries, as getPrintableDates lists them. */
class DataItemJournalMillis(val createdTime: Long)
