/*
 * Builds a statistics screen that counts diary moods, chats and photos over a chosen time window
 * and draws them as proportional bars with a ten-point mood score. onCreate does everything in one
 * pass: it reads the theme, time window, icon pack and premium flag from the "pref" preferences,
 * queries DatabaseHandler for counts since a start timestamp, and then sizes bar views through
 * LinearLayout weights. Changing the time window writes the new value to preferences and restarts
 * the activity, so the whole screen is rebuilt by onCreate rather than refreshed in place. For
 * non-premium users a native ad is loaded into a hidden frame, and onDestroy releases it.
 */
package com.elnoto.chatdiary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.math.roundToInt

/**
 * Every value shown is computed once in onCreate, so nothing here updates while the screen stays
 * open; a new window or new data needs a fresh instance.
 */
class MoodTrackingActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    /**
     * Time window code read from preferences: 1 means the last 7 days, 2 the last 30 days, and 3
     * (the default) or any other value means all time.
     */
    var sortorder = 3

    lateinit var toolbar: Toolbar

    /**
     * Bar views for the mood chart, from top to bottom; view1 is sized by the score-5 count and
     * view5 by the score-1 count.
     */
    lateinit var view1: View
    lateinit var view2: View
    lateinit var view3: View
    lateinit var view4: View
    lateinit var view5: View

    /**
     * Count labels that pair with view1..view5 in the same reversed order, so count1 shows the
     * score-5 total.
     */
    lateinit var count1: TextView
    lateinit var count2: TextView
    lateinit var count3: TextView
    lateinit var count4: TextView
    lateinit var count5: TextView

    /**
     * Icon views for the mood rows; onCreate gives mood1ImageView the score-5 drawable, so each
     * icon lines up with its bar.
     */
    lateinit var mood5ImageView: ImageView
    lateinit var mood4ImageView: ImageView
    lateinit var mood3ImageView: ImageView
    lateinit var mood2ImageView: ImageView
    lateinit var mood1ImageView: ImageView

    /**
     * Drawable ids for mood scores 1 to 5, starting from pack 0; they keep these values whenever
     * moodpack is outside 0..8.
     */
    var mood1 = R.drawable.smiley1_1
    var mood2 = R.drawable.smiley1_2
    var mood3 = R.drawable.smiley1_3
    var mood4 = R.drawable.smiley1_4
    var mood5 = R.drawable.smiley1_5

    lateinit var moodScoreMessage: TextView
    lateinit var moodScore: TextView
    lateinit var statscount1: TextView
    lateinit var statsview1: View
    lateinit var statscount2: TextView
    lateinit var statsview2: View
    lateinit var statscount3: TextView
    lateinit var statsview3: View
    lateinit var sortButton: ImageView
    var themeint :Int=R.style.WhiteTheme

    lateinit var moodchartTimeframe: TextView
    lateinit var moodscoreTimeframe: TextView
    lateinit var journalStatsTimeframe: TextView
    lateinit var journalStatsTitle: TextView
    lateinit var moodscoreTitle: TextView
    /**
     * Icon pack index chosen in preferences; the when block in onCreate maps 0..8 to the
     * smiley1..smiley9 drawable sets.
     */
    var moodpack=0
    /**
     * Non-zero skips ad loading entirely, so the ad frame stays hidden.
     */
    var premiumuser=0
    /**
     * Held so onDestroy can destroy the loaded ad; it stays null when no ad arrived or the user is
     * premium.
     */
    var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val sharedpref=getSharedPreferences("pref", Context.MODE_PRIVATE)
        themeint=sharedpref.getInt("theme",R.style.WhiteTheme)
        sortorder=sharedpref.getInt("sortorder",3)
        moodpack=sharedpref.getInt("moodpack",0)
        premiumuser= sharedpref.getInt("premiumuser",0)
        // The theme has to be set before setContentView, otherwise the inflated views would use
        // the manifest theme instead of the saved one.
        setTheme(themeint)
        setContentView(R.layout.activity_mood_tracking)
        // Any analytics failure is swallowed so the statistics still load.
        try {
            FirebaseAnalytics.getInstance(this).run {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MoodTrackingActivity")
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MoodTrackingActivity")
                logEvent("MoodTrackingActivity", bundle)
            }
        }catch (e:Exception){
        }
        db = DatabaseHandler(this)
        toolbar = findViewById(R.id.toolbar)
        view1 = findViewById(R.id.view1)
        view2 = findViewById(R.id.view2)
        view3 = findViewById(R.id.view3)
        view4 = findViewById(R.id.view4)
        view5 = findViewById(R.id.view5)
        count1 = findViewById(R.id.count1)
        count2 = findViewById(R.id.count2)
        count3 = findViewById(R.id.count3)
        count4 = findViewById(R.id.count4)
        count5 = findViewById(R.id.count5)
        mood5ImageView = findViewById(R.id.mood5)
        mood4ImageView = findViewById(R.id.mood4)
        mood3ImageView = findViewById(R.id.mood3)
        mood2ImageView = findViewById(R.id.mood2)
        mood1ImageView = findViewById(R.id.mood1)
        moodScore = findViewById(R.id.moodScore)
        moodScoreMessage = findViewById(R.id.moodScoreMessage)
        statscount1 = findViewById(R.id.statscount1)
        statsview1 = findViewById(R.id.statsview1)
        statscount2 = findViewById(R.id.statscount2)
        statsview2 = findViewById(R.id.statsview2)
        statscount3 = findViewById(R.id.statscount3)
        statsview3 = findViewById(R.id.statsview3)
        sortButton = findViewById(R.id.sortButton)
        moodchartTimeframe = findViewById(R.id.moodchartTimeframe)
        moodscoreTimeframe = findViewById(R.id.moodscoreTimeframe)
        journalStatsTimeframe = findViewById(R.id.journalStatsTimeframe)
        journalStatsTitle = findViewById(R.id.journalStatsTitle)
        moodscoreTitle = findViewById(R.id.moodscoreTitle)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Chooses the drawable set for the saved pack; an unknown index falls through and leaves
        // the defaults from the field initialisers.
        when (moodpack) {
            0 -> {
                mood1 = R.drawable.smiley1_1
                mood2 = R.drawable.smiley1_2
                mood3 = R.drawable.smiley1_3
                mood4 = R.drawable.smiley1_4
                mood5 = R.drawable.smiley1_5
            }
            1 -> {
                mood1 = R.drawable.smiley2_1
                mood2 = R.drawable.smiley2_2
                mood3 = R.drawable.smiley2_3
                mood4 = R.drawable.smiley2_4
                mood5 = R.drawable.smiley2_5
            }
            2 -> {
                mood1 = R.drawable.smiley3_1
                mood2 = R.drawable.smiley3_2
                mood3 = R.drawable.smiley3_3
                mood4 = R.drawable.smiley3_4
                mood5 = R.drawable.smiley3_5
            }
            3 -> {
                mood1 = R.drawable.smiley4_1
                mood2 = R.drawable.smiley4_2
                mood3 = R.drawable.smiley4_3
                mood4 = R.drawable.smiley4_4
                mood5 = R.drawable.smiley4_5
            }
            4 -> {
                mood1 = R.drawable.smiley5_1
                mood2 = R.drawable.smiley5_2
                mood3 = R.drawable.smiley5_3
                mood4 = R.drawable.smiley5_4
                mood5 = R.drawable.smiley5_5
            }
            5 -> {
                mood1 = R.drawable.smiley6_1
                mood2 = R.drawable.smiley6_2
                mood3 = R.drawable.smiley6_3
                mood4 = R.drawable.smiley6_4
                mood5 = R.drawable.smiley6_5
            }
            6 -> {
                mood1 = R.drawable.smiley7_1
                mood2 = R.drawable.smiley7_2
                mood3 = R.drawable.smiley7_3
                mood4 = R.drawable.smiley7_4
                mood5 = R.drawable.smiley7_5
            }
            7 -> {
                mood1 = R.drawable.smiley8_1
                mood2 = R.drawable.smiley8_2
                mood3 = R.drawable.smiley8_3
                mood4 = R.drawable.smiley8_4
                mood5 = R.drawable.smiley8_5
            }
            8 -> {
                mood1 = R.drawable.smiley9_1
                mood2 = R.drawable.smiley9_2
                mood3 = R.drawable.smiley9_3
                mood4 = R.drawable.smiley9_4
                mood5 = R.drawable.smiley9_5
            }
        }
        // The icons are assigned in reverse so that row 1 shows the best mood (score 5) and row 5
        // the worst, matching the counts and bars below.
        mood1ImageView.setImageResource(mood5)
        mood2ImageView.setImageResource(mood4)
        mood3ImageView.setImageResource(mood3)
        mood4ImageView.setImageResource(mood2)
        mood5ImageView.setImageResource(mood1)

        // Zero as the start time stands for the all-time window, so with sortorder 3 every entry
        // is counted.
        var startTimeFrame = 0L
        var timeframeTitle = getString(R.string.all_time)
        when (sortorder) {
            1 -> {
               // The 7L literal makes this Long arithmetic. The 30-day case needs that:
               // 30*24*3600*1000 = 2,592,000,000, which would overflow an Int (maximum
               // 2,147,483,647).
               startTimeFrame=System.currentTimeMillis()-7L*24*3600*1000
                timeframeTitle=getString(R.string.last_7_days)
            }
            2 -> {
                startTimeFrame=System.currentTimeMillis()-30L*24*3600*1000
                timeframeTitle=getString(R.string.last_30_days)
            }
        }

        moodchartTimeframe.text=timeframeTitle
        moodscoreTimeframe.text=timeframeTitle
        journalStatsTimeframe.text=timeframeTitle

        // Each score 5..1 is counted separately with the same start time, and these counts feed
        // both the chart and the mood score.
        val mood5Count= db.countMoodWithPeriod(5,startTimeFrame)
        val mood4Count = db.countMoodWithPeriod(4,startTimeFrame)
        val mood3Count = db.countMoodWithPeriod(3,startTimeFrame)
        val mood2Count = db.countMoodWithPeriod(2,startTimeFrame)
        val mood1Count = db.countMoodWithPeriod(1,startTimeFrame)

        // The largest bucket serves as the scale for the bars, so it gets weight 1.0. For example,
        // counts 4,2,0,1,0 give weights 1.0, 0.5, 0.01, 0.25 and 0.01. It is 0 only when every
        // count is 0, and in that case every bar takes the 0.01 branch, so there is never a
        // division by it.
        val maxCount=listOf(mood5Count,mood4Count,mood3Count,mood2Count,mood1Count).maxOrNull()?:0
        val totalMoods=mood5Count+mood4Count+mood3Count+mood2Count+mood1Count
        val totalScore=(mood5Count*5)+(mood4Count*4)+(mood3Count*3)+(mood2Count*2)+(mood1Count*1)
        // Highest possible score sum for the counted moods, used as the denominator so the score
        // lands on a 0–10 scale.
        val totalTimesFive=totalMoods*5
        var moodscorenum=0.0f
        if(totalTimesFive!=0){
            // With at least one mood the result lies between 2.0 (all score 1) and 10.0 (all score
            // 5). For example, two 5s and one 1 give 11/15*10 ≈ 7.33.
            moodscorenum=(totalScore.toFloat()/totalTimesFive.toFloat())*10
        }
        var moodscoreFinal=0.0
        if(moodscorenum!=0.0f){
            // Rounds to one decimal: 7.333 becomes 73.33, which rounds to 73, giving 7.3. The
            // score stays 0.0 only when no moods exist.
            moodscoreFinal=(moodscorenum*10.0).roundToInt()/10.0
        }
        val totalchats = db.countChatsWithPeriod(startTimeFrame)
        val totalphotos = db.countPhotosWithPeriod(startTimeFrame)
        val statsmaxcount=listOf(totalchats,totalphotos,totalMoods).maxOrNull()?:0

        // The counts go to the labels in reverse score order, matching the reversed icons.
        count1.text = mood5Count.toString()
        count2.text = mood4Count.toString()
        count3.text = mood3Count.toString()
        count4.text = mood2Count.toString()
        count5.text = mood1Count.toString()
        // A zero count gets a tiny weight of 0.01 so that its bar stays as a sliver instead of
        // collapsing to nothing. A non-zero count is at least 1 here, which guarantees maxCount >
        // 0 for the division.
        if(mood5Count==0) {
            view1.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.01f
            )
        }
        else{
            view1.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                mood5Count.toFloat() / maxCount.toFloat()
            )
        }
        if(mood4Count==0) {
            view2.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.01f
            )
        }
        else {
            view2.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                mood4Count.toFloat() / maxCount.toFloat()
            )
        }
        if(mood3Count==0) {
            view3.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.01f
            )
        }
        else {
            view3.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                mood3Count.toFloat() / maxCount.toFloat()
            )
        }
        if(mood2Count==0) {
            view4.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.01f
            )
        }
        else {
            view4.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                mood2Count.toFloat() / maxCount.toFloat()
            )
        }
        if(mood1Count==0) {
            view5.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.01f
            )
        }
        else {
            view5.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                mood1Count.toFloat() / maxCount.toFloat()
            )
        }

        // Since a non-empty period scores at least 2.0, 0.0 reliably means no moods were recorded,
        // and the score is hidden in favour of the no-moods message.
        moodScore.text=moodscoreFinal.toString()
        if(moodscoreFinal==0.0) {
            moodScore.visibility=View.GONE
            moodScoreMessage.text =getString(R.string.no_moods)
        }
        else if(moodscoreFinal<5){
            moodScore.setTextColor(ContextCompat.getColor(this, R.color.moodcolor5))
            moodScoreMessage.text=getString(R.string.score_message1)
        }
        else if(moodscoreFinal>7){
            moodScore.setTextColor(ContextCompat.getColor(this, R.color.moodcolor1))
            moodScoreMessage.text=getString(R.string.score_message3)
        }
        else{
            moodScore.setTextColor(ContextCompat.getColor(this, R.color.moodcolor3))
            moodScoreMessage.text=getString(R.string.score_message2)
        }

        // The journal stats bars share one scale, statsmaxcount, which is the largest of the chat,
        // photo and mood totals.
        statscount1.text=totalchats.toString()
        statscount2.text=totalphotos.toString()
        statscount3.text=totalMoods.toString()
        // The same 0.01 sliver rule as the mood chart; a non-zero total ensures statsmaxcount is
        // at least that total, so the division below is safe.
        if(totalchats==0) {
            statsview1.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.01f
            )
        }
        else{
            // Float divided by Int is float division in Kotlin. For example, 3 chats against a
            // maximum of 12 gives weight 0.25.
            statsview1.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                totalchats.toFloat() / statsmaxcount
            )
        }
        if(totalphotos==0) {
        statsview2.layoutParams = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            0.01f
        )
        }
        else{
            statsview2.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                totalphotos.toFloat() / statsmaxcount
            )
        }
        if(totalMoods==0) {
            statsview3.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.01f
            )
        }
        else {
            statsview3.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                totalMoods.toFloat() / statsmaxcount
            )
        }






        // The popup offers the three time windows; each choice saves the new sortorder and
        // rebuilds the screen with a new instance.
        sortButton.setOnClickListener {
                val popup = PopupMenu(this, sortButton, Gravity.END)
                popup.menuInflater.inflate(R.menu.sort_menu, popup.menu)
                popup.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.allTime -> {
                            val sharedpref = getSharedPreferences("pref", Context.MODE_PRIVATE)
                            val editpref = sharedpref.edit()
                            editpref.putInt("sortorder", 3)
                            // commit writes synchronously, so the value is on disk before the new
                            // activity's onCreate reads sortorder.
                            editpref.commit()
                            // Starting a fresh copy and finishing this one replaces the screen
                            // rather than stacking a second copy on top.
                            startActivity(Intent(this, MoodTrackingActivity::class.java))
                            finish()
                        }
                        R.id.last7Days -> {
                            val sharedpref = getSharedPreferences("pref", Context.MODE_PRIVATE)
                            val editpref = sharedpref.edit()
                            editpref.putInt("sortorder", 1)
                            editpref.commit()
                            startActivity(Intent(this, MoodTrackingActivity::class.java))
                            finish()
                        }
                        R.id.last30Days -> {
                            val sharedpref = getSharedPreferences("pref", Context.MODE_PRIVATE)
                            val editpref = sharedpref.edit()
                            editpref.putInt("sortorder", 2)
                            editpref.commit()
                            startActivity(Intent(this, MoodTrackingActivity::class.java))
                            finish()
                        }
                    }
                    // The click is reported as handled for every item, including ids that no
                    // branch matches.
                    return@setOnMenuItemClickListener true
                }
                popup.show()

        }

        // Both titles open a cancelable info dialog with a static layout, and nothing is read back
        // from it.
        moodscoreTitle.setOnClickListener {
            val builder = MaterialAlertDialogBuilder(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialogbox_mood_score_info, null)

            builder.setCancelable(true)
            builder.setView(view)

            val closeAlert = builder.create()
            closeAlert.show()
        }

        journalStatsTitle.setOnClickListener {
            val builder = MaterialAlertDialogBuilder(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialogbox_journal_stats_info, null)

            builder.setCancelable(true)
            builder.setView(view)

            val closeAlert = builder.create()
            closeAlert.show()
        }

        // The frame starts hidden and only becomes visible inside the ad callback, so a failed or
        // skipped load leaves no empty space.
        val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
        adFrame.visibility=View.GONE

        if(premiumuser==0){
        val builder = AdLoader.Builder(this, getString(
            R.string.native_ad_unit_content))
            // The callback runs only when an ad actually loads, and that is when the frame is
            // revealed and filled.
            builder.forNativeAd {
                // Kept so that onDestroy can release it.
                nativeAd = it
                adFrame.visibility=View.VISIBLE
                val adView = layoutInflater.inflate(R.layout.nativead_detail, null) as MaterialCardView
                // Populate the native ad layout with content
                populateNativeAdView(it,adView)
                // Clearing the frame first ensures it holds at most one ad card.
                adFrame.removeAllViews()
                adFrame.addView(adView)
            }
        val adLoader = builder.build()
            // A stored value of 2 makes the request non-personalized through AdMobAdapter network
            // extras; any other value sends a plain request.
            val termsaccept = sharedpref.getInt("termsaccept", 0)
            if(termsaccept==2) {
                val extras = Bundle()
                extras.putString("npa", "1") //npa for Non-Personalized Ads
                adLoader.loadAd(
                    AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                )
            }
            else{
                adLoader.loadAd(
                    AdRequest.Builder()
                        .build()
                )
                }
}
}

/**
 * The retained native ad is destroyed before the activity's own teardown; when no ad loaded,
 * nativeAd is null and the call is skipped.
 */
override fun onDestroy() {
    nativeAd?.destroy()
    super.onDestroy()
}

/**
 * The toolbar's up arrow behaves like the back button, and every item, including home, is still
 * passed on to super.
 */
override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when(item.itemId){
    android.R.id.home->{onBackPressed()}}
    return super.onOptionsItemSelected(item)
}

/**
 * Each asset view has to be registered on the NativeAdView before setNativeAd is called, so the
 * SDK can track clicks and impressions on those views. The text assets are copied from the ad into
 * the registered headline and button.
 */
private fun populateNativeAdView(nativeContentAd: NativeAd, adCardView: MaterialCardView) {
    // Get the ad view from the inflated card.
    val adView = adCardView.findViewById<NativeAdView>(R.id.nativecontentad)

    // Register the asset views.
    adView.headlineView = adView.findViewById<TextView>(R.id.contentad_headline)
    // The media view is registered but not filled directly here; only the headline and
    // call-to-action text are set by this method.
    adView.mediaView = adView.findViewById<MediaView>(R.id.contentad_image)
    adView.callToActionView = adView.findViewById<Button>(R.id.contentad_call_to_action)

    (adView.headlineView as TextView).text = nativeContentAd.headline

    (adView.callToActionView as Button).text = nativeContentAd.callToAction

    // Assign native ad object to the native view.
    adView.setNativeAd(nativeContentAd)
}
}
