/*
 * Tests the photo cleaner against five images inserted into Robolectric's FakeMediaProvider. It
 * covers the range screen grouped by month and day, marking and keeping by swipe, resuming an
 * unfinished review, deleting the marked photos and per-range restoring of marks. Before
 * MainActivity starts, the rule chain grants READ_MEDIA_IMAGES, registers the fake provider and
 * inserts the photos. It records each MediaStore id under its key, so tests can compare against
 * what stays in the provider. Tests either drive the UI or build PhotoCleanerViewModel directly
 * and pump the main looper until photos load.
 */
package com.example.remote_camera.photocleaner

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.MainActivity
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.ui.photocleaner.SwipeDirection
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import com.example.remote_camera.viewmodel.PhotoCleanerViewModel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.FakeMediaProvider

/** 照片清理：相册（Robolectric 的 FakeMediaProvider）里有 2024 年 3 月 3 张（5 日 2 张、20 日 1 张）和 4 月 2 张照片。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PhotoCleanerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Filled by the rule before each test; tests use it to name the photo expected to be deleted
     * or marked.
     */
    private val ids = mutableMapOf<String, Long>() // "月-日-序号" -> MediaStore id

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("has_agreed_privacy", true).commit()
            // Granted before the activity starts so the cleaner can read images without asking.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
            // The app's queries and this test's inserts, updates and lookups all go through this
            // one provider registered for the MediaStore authority.
            Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
            listOf("3-5-0", "3-5-1", "3-20-0", "4-2-0", "4-10-0").forEachIndexed { i, key ->
                val (month, day, n) = key.split("-").map { it.toInt() }
                // n becomes the minute, so the two photos of 5 March are 12:00 and 12:01. clear()
                // first drops the current time's fields. The result is in seconds in the default
                // time zone.
                val seconds = Calendar.getInstance().apply { clear(); set(2024, month - 1, day, 12, n) }.timeInMillis / 1000
                val uri = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(Media.DISPLAY_NAME, "p$i.jpg")
                    put(Media.MIME_TYPE, "image/jpeg")
                    // Sizes are 1000 × (position + 1), i.e. 1000 to 5000 bytes; "3-5-1" at
                    // position 1 is 2000.
                    put(Media.SIZE, 1000L * (i + 1))
                    // DATE_TAKEN is in milliseconds, unlike DATE_ADDED, which is set in seconds
                    // below.
                    put(Media.DATE_TAKEN, seconds * 1000)
                })!!
                // FakeMediaProvider 在插入时把 DATE_ADDED 设为当前时间，这里改回照片的时间
                app.contentResolver.update(uri, ContentValues().apply { put(Media.DATE_ADDED, seconds) }, null, null)
                // The new row's id is the last path segment of the returned content URI.
                ids[key] = uri.lastPathSegment!!.toLong()
            }
        }
    }).around(rule)

    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Opens the cleaner from the Camera tab, then the given range; the counter, e.g. "1 / 3",
     * confirms the range's first photo is shown.
     */
    private fun openRange(title: String, counter: String) {
        rule.onNodeWithText("照片清理").performClick()
        waitForText(title)
        rule.onNodeWithText(title).performClick()
        waitForText(counter)
    }

    private fun swipe(left: Boolean) {
        // A left swipe marks the photo and a right swipe keeps it, as the tests below check.
        rule.onNodeWithContentDescription("照片").performTouchInput { if (left) swipeLeft() else swipeRight() }
        rule.waitForIdle()
    }

    /**
     * Collects every image id still in the provider, to compare against the inserted ones.
     */
    private fun remainingIds(): Set<Long> = buildSet {
        app.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID), null, null, null)!!
            .use { while (it.moveToNext()) add(it.getLong(0)) }
    }

    @Test
    fun rangeScreenListsMonthsAndDaysAndOpensCleaner() {
        rule.onNodeWithText("照片清理").performClick()
        // 5 is the total for all photos, 3 is March and 2 is April.
        waitForText("5 张照片")
        rule.onNodeWithText("所有照片").assertExists()
        rule.onNodeWithText("3 张照片").assertExists()
        rule.onNodeWithText("2 张照片").assertExists()
        // 最新的月份在前
        val april = rule.onNodeWithText("2024年04月").fetchSemanticsNode().positionInRoot.y
        val march = rule.onNodeWithText("2024年03月").fetchSemanticsNode().positionInRoot.y
        assertTrue(april < march)

        // Index 1 is the second expander, which is March because the newest month comes first.
        rule.onAllNodesWithContentDescription("展开")[1].performClick()
        waitForText("20日")
        rule.onNodeWithText("5日").performClick()
        // The 5th has two photos, so the counter starts at 1 / 2.
        waitForText("1 / 2")
        rule.onNodeWithText("2024年03月05日").assertExists()
    }

    @Test
    fun swipesMarkAndKeepThenBannerResumesAtSavedIndex() {
        openRange("2024年03月", "1 / 3")
        swipe(left = true)
        swipe(left = false)
        // Two swipes moved the counter from 1 / 3 to 3 / 3, with one of them marking.
        rule.onNodeWithText("3 / 3").assertExists()
        rule.onAllNodesWithContentDescription("已标记").assertCountEquals(1)
        rule.onNodeWithText("删除已标记的 1 张", substring = true).assertExists()

        // Back is dispatched on the UI thread; leaving with a pending mark brings up the resume
        // banner.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("有未完成的清理")
        rule.onNodeWithText("2024年03月 · 已标记 1 张", substring = true).assertExists()
        rule.onNodeWithText("继续审核").performClick()
        waitForText("3 / 3")
        rule.onAllNodesWithContentDescription("已标记").assertCountEquals(1)
    }

    @Test
    fun deleteRemovesExactlyTheMarkedPhotosAndClearsMarks() {
        openRange("2024年04月", "1 / 2")
        swipe(left = true) // 4 月 10 日（最新的一张）
        rule.onNodeWithText("删除已标记的 1 张", substring = true).performClick()
        waitForText("删除已标记的 0 张")
        // Only the id of the 10 April photo is gone from the provider.
        assertEquals(ids.values.toSet() - ids.getValue("4-10-0"), remainingIds())
        // Deleting also clears the saved pending marks.
        assertNull(PhotoCleanerPersistenceService.loadPendingMarks(app))
        // 删除的照片在当前位置之前，位置前移，仍指向 4 月 2 日那张
        rule.onNodeWithText("1 / 1").assertExists()
    }

    @Test
    fun keepUnmarksAndMarksOfAnotherRangeAreNotRestored() {
        // A fresh view model on the same app, so its marks and index come only from what was
        // saved. Loading is awaited for up to about 250 × 20 ms = 5 s.
        fun loaded(filter: PhotoCleanerFilter) = PhotoCleanerViewModel(app).apply {
            load(filter)
            repeat(250) { if (photos.value.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        }
        val march = loaded(PhotoCleanerFilter.Month(2024, 3))
        // Two left swipes mark the 20th and the second photo of the 5th; index 0 and a right swipe
        // then unmark the 20th.
        march.onSwipe(SwipeDirection.Left)
        march.onSwipe(SwipeDirection.Left)
        march.setCurrentIndex(0)
        march.onSwipe(SwipeDirection.Right)
        // 最新在前：20 日、5 日第二张、5 日第一张；20 日那张被保留（取消标记）
        assertEquals(setOf(ids.getValue("3-5-1").toString()), march.markedPhotoIds.value)
        // Only "3-5-1" is marked; it was inserted at position 1, so 1000 × 2 = 2000 bytes.
        assertEquals(2000L, march.markedTotalSize.value)

        val april = loaded(PhotoCleanerFilter.Month(2024, 4))
        // April's view model restores none of March's marks and starts at index 0.
        assertEquals(emptySet<String>(), april.markedPhotoIds.value)
        assertEquals(0, april.currentIndex.value)
        // A new March view model resumes at index 1, where the right swipe at index 0 left it.
        assertEquals(1, loaded(PhotoCleanerFilter.Month(2024, 3)).currentIndex.value)
    }
}
