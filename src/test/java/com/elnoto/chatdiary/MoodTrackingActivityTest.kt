/*
 * Runs MoodTrackingActivity in Robolectric against the real DatabaseHandler and the "pref" shared
 * preferences. Each test writes entries and preferences first, then builds the activity, which
 * reads them while it starts. Ads and analytics come from the stub SDK classes, which only write
 * to the Android log, so tests check requests and screen events through ShadowLog.
 */
package com.elnoto.chatdiary

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MoodTrackingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(app)
    private val day = 24L * 3600 * 1000

    /**
     * commit writes synchronously, so the value is stored before the next open().
     */
    private fun pref(key: String, value: Int) =
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt(key, value).commit()

    /**
     * setup() takes the activity to resumed, so counts, bars and the ad are in place when a test
     * reads them.
     */
    private fun open() = Robolectric.buildActivity(MoodTrackingActivity::class.java).setup().get()

    private fun MoodTrackingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MoodTrackingActivity.weight(id: Int) =
        (findViewById<View>(id).layoutParams as LinearLayout.LayoutParams).weight

    private fun addMoods(vararg moods: Int) {
        val now = System.currentTimeMillis()
        // Entry i is dated (i + 1) seconds before now, so with moods 5, 3 the 5 sits at now - 1000
        // and the 3 at now - 2000; all fall inside every period.
        moods.forEachIndexed { i, mood -> db.addChat(now - i * 1000L - 1000, "entry $i", "", mood, 0, 0) }
    }

    private fun iconOf(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun opensWithTheChosenIconPackCountsAndBars() {
        addMoods(5, 5, 5, 5, 3, 3, 1)
        pref("moodpack", 3)
        val activity = open()
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(R.drawable.smiley4_5, iconOf(activity.mood1ImageView))
        assertEquals(R.drawable.smiley4_1, iconOf(activity.mood5ImageView))
        // Moods 5,5,5,5,3,3,1 give counts 4, 0, 2, 0, 1 for moods 5 down to 1. Each bar weighs its
        // count over the largest (4), so 2 gives 0.5, and an empty mood gets 0.01 rather than 0.
        assertEquals(listOf("4", "0", "2", "0", "1"),
            listOf(R.id.count1, R.id.count2, R.id.count3, R.id.count4, R.id.count5).map { activity.text(it) })
        assertEquals(listOf(1f, 0.01f, 0.5f, 0.01f, 0.25f),
            listOf(R.id.view1, R.id.view2, R.id.view3, R.id.view4, R.id.view5).map { activity.weight(it) })
        // Without a saved sortorder every period label reads All time.
        assertEquals(listOf("All time", "All time", "All time"),
            listOf(R.id.moodchartTimeframe, R.id.moodscoreTimeframe, R.id.journalStatsTimeframe).map { activity.text(it) })

        pref("moodpack", 9)
        assertEquals(R.drawable.smiley1_5, iconOf(open().mood1ImageView))
    }

    @Test
    fun moodScoreIsColouredAndExplained() {
        // The expected scores equal twice the mean mood to one decimal: (5 + 5 + 3) / 3 * 2 =
        // 8.67, shown as 8.7, and (1 + 2 + 3) / 3 * 2 = 4.0.
        for ((moods, expected) in listOf(
                intArrayOf(5, 5, 3) to Triple("8.7", R.color.moodcolor1, R.string.score_message3),
                intArrayOf(3, 3) to Triple("6.0", R.color.moodcolor3, R.string.score_message2),
                intArrayOf(1, 2, 3) to Triple("4.0", R.color.moodcolor5, R.string.score_message1))) {
            val (score, colour, message) = expected
            // The database outlives each open(), so it is emptied before every case.
            db.droptables()
            addMoods(*moods)
            val activity = open()
            assertEquals(score, activity.moodScore.text.toString())
            assertEquals(ContextCompat.getColor(app, colour), activity.moodScore.currentTextColor)
            assertEquals(app.getString(message), activity.text(R.id.moodScoreMessage))
        }
        db.droptables()
        val empty = open()
        // With no entries the score is hidden and only the no_moods message shows.
        assertEquals(View.GONE, empty.moodScore.visibility)
        assertEquals(app.getString(R.string.no_moods), empty.text(R.id.moodScoreMessage))
    }

    @Test
    fun journalStatsShareOneScale() {
        val now = System.currentTimeMillis()
        db.addChat(now - 1000, "a", "a.jpg", 5, 0, 0)
        db.addChat(now - 2000, "b", "", 4, 0, 0)
        db.addChat(now - 3000, "c", "", 0, 0, 0)
        val activity = open()
        // Three entries, one photo and two entries whose mood is not 0 give 3, 1, 2. All bars
        // share the largest count, 3, as their scale.
        assertEquals(listOf("3", "1", "2"),
            listOf(R.id.statscount1, R.id.statscount2, R.id.statscount3).map { activity.text(it) })
        assertEquals(listOf(1f, 1f / 3, 2f / 3),
            listOf(R.id.statsview1, R.id.statsview2, R.id.statsview3).map { activity.weight(it) })
    }

    @Test
    fun sortMenuSavesThePeriodAndReopensTheScreen() {
        val now = System.currentTimeMillis()
        db.addChat(now - day, "yesterday", "", 5, 0, 0)
        db.addChat(now - 10 * day, "ten days ago", "", 4, 0, 0)
        db.addChat(now - 40 * day, "forty days ago", "", 3, 0, 0)
        // With these entries the period's entry count happens to equal its sortorder.
        for ((item, sortorder, title) in listOf(Triple(R.id.last7Days, 1, "Last 7 days"),
                Triple(R.id.last30Days, 2, "Last 30 days"), Triple(R.id.allTime, 3, "All time"))) {
            val activity = open()
            activity.sortButton.performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // The popup is not clicked through its UI; the test calls the stored item listener
            // with the chosen item.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            assertEquals(sortorder, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("sortorder", 0))
            assertTrue(activity.isFinishing)
            // The click finishes the activity and starts a new one; building an activity from that
            // intent checks that it reads the saved period.
            val next = shadowOf(activity).nextStartedActivity
            val reopened = Robolectric.buildActivity(MoodTrackingActivity::class.java, next).setup().get()
            assertEquals(title, reopened.text(R.id.moodchartTimeframe))
            assertEquals(sortorder.toString(), reopened.text(R.id.statscount1))
        }
    }

    @Test
    fun titlesOpenTheirInfoDialogs() {
        val activity = open()
        for ((title, info) in listOf(R.id.moodscoreTitle to R.string.mood_score_info,
                R.id.journalStatsTitle to R.string.journal_stats_info)) {
            activity.findViewById<View>(title).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertTrue(hasText(dialog.window!!.decorView, app.getString(info)))
            dialog.dismiss()
        }
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly.
     */
    private fun hasText(view: View, text: String): Boolean = (view is TextView && view.text.toString() == text) ||
        (view is ViewGroup && (0 until view.childCount).any { hasText(view.getChildAt(it), text) })

    @Test
    fun upLeavesTheScreen() {
        val activity = open()
        // android.R.id.home is the Up arrow enabled by DISPLAY_HOME_AS_UP.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nonPremiumUserGetsTheAdCard() {
        // With termsaccept 2 the request must carry the npa=1 extra, which AdMob reads as a
        // request for non-personalized ads; with 0 the extra is absent.
        pref("termsaccept", 2)
        val activity = open()
        val frame = activity.findViewById<FrameLayout>(R.id.ad_frame)
        assertEquals(View.VISIBLE, frame.visibility)
        assertEquals("Test ad", activity.text(R.id.contentad_headline))
        assertEquals("Test ad: no action", activity.text(R.id.contentad_call_to_action))
        val request = ShadowLog.getLogsForTag("Ads").single().msg
        assertTrue(request.contains(app.getString(R.string.native_ad_unit_content)))
        assertTrue(request.contains("npa=1"))

        // Cleared so the second activity's request is the only Ads line.
        ShadowLog.clear()
        pref("termsaccept", 0)
        open()
        assertFalse(ShadowLog.getLogsForTag("Ads").single().msg.contains("npa"))
    }

    @Test
    fun premiumUserGetsNoAd() {
        pref("premiumuser", 1)
        val frame = open().findViewById<FrameLayout>(R.id.ad_frame)
        assertEquals(View.GONE, frame.visibility)
        // A premium user gets an empty, hidden frame and no ad request at all.
        assertEquals(0, frame.childCount)
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty())
    }

    @Test
    fun openingTheScreenLogsItsScreenEvent() {
        open()
        // The stub analytics logs each event under the tag FA, and the message must name the
        // activity.
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg.contains("MoodTrackingActivity") })
    }
}
