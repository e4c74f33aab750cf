/*
 * Main screen tests against the mock provider. Each test saves a playlist, by default the Xtream
 * one whose id is "x-Mi Xtream", launches MainActivity and waits until the loading overlay is gone
 * before it interacts. The tests cover live filtering and favourites, toolbar navigation, load
 * errors, category settings and PIN locks, the movies grid and poster rebinding, series seasons,
 * continue watching and the update prompt. Player launches are checked through the extras of the
 * next started intent.
 */
package com.vallatra.m3ustream

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.adapter.MovieAdapter
import com.vallatra.m3ustream.data.SettingsStore
import com.vallatra.m3ustream.model.Movie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5-9, 11 and 14: the main screen. */
class MainJobsTest : AppTest() {

    /**
     * Matches the id that xtream() builds from its default name.
     */
    private val pid = "x-Mi Xtream"
    private lateinit var main: MainActivity
    /**
     * Looked up on each access so the views always belong to the current main.
     */
    private val categories get() = main.findViewById<RecyclerView>(R.id.rvCategories)
    private val content get() = main.findViewById<RecyclerView>(R.id.rvChannels)

    private fun open(config: SettingsStore.Config = xtream()) {
        // As the first saved playlist it becomes current, which is the one MainActivity opens.
        settings.savePlaylist(config)
        main = launch(MainActivity::class.java)
        // The wait covers the provider requests, which run on other threads.
        idleUntil { main.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
    }

    /**
     * One label per adapter position, read from the laid-out row.
     */
    private fun categoryNames() = (0 until categories.adapter!!.itemCount)
        .map { categories.row(it).findViewById<TextView>(R.id.tvCategory).text.toString() }

    private fun playerExtras(vararg keys: String): List<String?> {
        // Takes the next started intent and checks that it targets PlayerActivity before reading
        // the extras.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        return keys.map { intent.getStringExtra(it) }
    }

    @Test
    fun liveChannelsFilterByCategoryAndNameKeepFavouritesAndPlay() {
        open()
        // An all-categories entry comes first, then the provider's two live categories; all three
        // streams show until a category is chosen.
        assertEquals(listOf("Todos", "Noticias", "Deportes"), categoryNames())
        assertEquals(3, content.adapter!!.itemCount)
        // Row 2 is Deportes, which holds streams 12 and 13; the search for "gol" then leaves only
        // Gol TV.
        categories.row(2).performClick()
        assertEquals(2, content.adapter!!.itemCount)
        main.findViewById<EditText>(R.id.etSearch).setText("gol")
        assertEquals(1, content.adapter!!.itemCount)

        // Live URLs are /live/user/pass/<stream id>, and that URL is what the favourites set
        // stores.
        val url = provider.url("/live/user/pass/12").toString()
        content.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        assertEquals(setOf(url), settings.getFavoriteChannels(pid))
        content.row(0).performClick()
        assertEquals(listOf(url, "Gol TV", "live"), playerExtras("url", "name", "contentType"))
        // After the click, the played row shows its play indicator.
        assertEquals(View.VISIBLE, content.row(0).findViewById<View>(R.id.playIndicator).visibility)
    }

    @Test
    fun toolbarMenuReloadsAndOpensPlaylistsAndSettings() {
        open()
        // Snapshot of the requests so far, so the wait below needs the refresh to make new ones.
        val requests = provider.requestCount
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        idleUntil { provider.requestCount > requests && main.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        shadowOf(main).clickMenuItem(R.id.action_playlists)
        follow(main, PlaylistsActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_config)
        follow(main, SettingsActivity::class.java)
    }

    @Test
    fun loadErrorsAreShownNotThrown() {
        // A wrong password makes the login call answer auth 0 with its message, which shows both
        // as the empty-state text and as a toast.
        open(xtream(user = "user").copy(password = "wrong"))
        assertEquals("Credenciales incorrectas: Cuenta vencida", main.findViewById<TextView>(R.id.tvEmpty).text.toString())
        assertEquals("Credenciales incorrectas: Cuenta vencida", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun categorySettingsRenameLockFavouriteAndMoveToAnotherTab() {
        open()
        // A long press opens the settings dialog for Noticias, the row at position 1.
        categories.row(1).performLongClick()
        dialog().findViewById<EditText>(R.id.etDisplayName)!!.setText("Info")
        dialog().findViewById<EditText>(R.id.etCategoryPin)!!.setText("99")
        dialog().findViewById<CheckBox>(R.id.chkFavorite)!!.isChecked = true
        answer()
        assertEquals(listOf("Todos", "Info", "Deportes"), categoryNames())
        assertEquals(View.VISIBLE, categories.row(1).findViewById<View>(R.id.tvLock).visibility)
        assertEquals(View.VISIBLE, categories.row(1).findViewById<View>(R.id.tvFavorite).visibility)
        // The config is stored under the original name, while the list shows the new display name.
        assertEquals("Info", settings.getCategoryConfigs(pid)["Noticias"]!!.displayName)
        assertEquals(2, content.adapter!!.itemCount)

        categories.row(1).performClick()
        dialog().findViewById<EditText>(R.id.etPin)!!.setText("11")
        dialog().findViewById<View>(R.id.btnConfirm)!!.performClick()
        // A wrong PIN leaves the category closed and shows a toast.
        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast())
        categories.row(1).performClick()
        dialog().findViewById<EditText>(R.id.etPin)!!.setText("99")
        dialog().findViewById<View>(R.id.btnConfirm)!!.performClick()
        // The right PIN opens Noticias, which has one stream.
        assertEquals(1, content.adapter!!.itemCount)

        // Moving Deportes to the movies tab removes it from the live list; on the movies tab it
        // follows the movie categories.
        categories.row(2).performLongClick()
        dialog().findViewById<RadioButton>(R.id.radioTabMovies)!!.isChecked = true
        answer()
        assertEquals(listOf("Todos", "Info"), categoryNames())
        main.findViewById<View>(R.id.tabMovies).performClick()
        assertEquals(listOf("Todos", "Acción", "Deportes"), categoryNames())
        categories.row(2).performClick()
        assertEquals(2, content.adapter!!.itemCount)
        content.row(0).performClick()
        // Its streams still play as live channels after the move.
        assertEquals(listOf("Gol TV", "live"), playerExtras("name", "contentType"))
    }

    @Test
    fun moviesGridShowsProgressAndPlays() {
        settings.setGridColumns(3)
        // 30 s watched of 120 s, so the movie's progress bar should read 25.
        settings.saveWatchProgress("movie", pid, "51", SettingsStore.WatchProgress(30_000, 120_000, false))
        open()
        main.findViewById<View>(R.id.tabMovies).performClick()
        // The span count comes from the stored grid columns, set to 3 above.
        assertEquals(3, (content.layoutManager as GridLayoutManager).spanCount)
        val row = content.row(0)
        assertEquals("La Película", row.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(25, row.findViewById<android.widget.ProgressBar>(R.id.progressWatch).progress)
        row.performClick()
        // Movie URLs are /movie/user/pass/<id>.<container_extension>, here .mp4.
        assertEquals(listOf(provider.url("/movie/user/pass/51.mp4").toString(), "movie", "51"),
            playerExtras("url", "contentType", "contentId"))

        // A row bound again to a movie without a poster shows the placeholder, not the earlier one.
        val movies = content.adapter as MovieAdapter
        // First binds row 0 to a movie with a poster, so the next bind reuses that view.
        movies.submitList(listOf(Movie("1", "Con póster", "u", provider.url("/p.png").toString())))
        content.row(0)
        movies.submitList(listOf(Movie("2", "Sin póster", "u")))
        val poster = content.row(0).findViewById<ImageView>(R.id.ivPoster).drawable
        assertEquals(R.drawable.poster_placeholder, poster?.let { shadowOf(it).createdFromResId })
    }

    @Test
    fun seriesOpenTheDetailWithSeasonsAndEpisodesThatPlay() {
        // 50 s of 100 s on episode 711, which is 1x1, so its bar should read 50.
        settings.saveWatchProgress("episode", pid, "711", SettingsStore.WatchProgress(50_000, 100_000, false))
        open()
        main.findViewById<View>(R.id.tabSeries).performClick()
        content.row(0).performClick()
        val detail = follow(main, SeriesDetailActivity::class.java)
        assertEquals("★ 8", detail.findViewById<TextView>(R.id.tvSeriesRating).text.toString())
        val episodes = detail.findViewById<RecyclerView>(R.id.rvEpisodes)
        // Episodes load in the background; season 1 has two.
        idleUntil { episodes.adapter!!.itemCount == 2 }
        // Season 1 comes first with its episodes sorted by number, although the provider sends
        // them in the opposite order.
        assertEquals("1x1 - Piloto", episodes.row(0).findViewById<TextView>(R.id.tvEpisodeTitle).text.toString())
        assertEquals(50, episodes.row(0).findViewById<android.widget.ProgressBar>(R.id.progressWatch).progress)
        episodes.row(0).performClick()
        // The dialog for the partly watched episode is answered with its negative button, and a
        // player start still follows.
        answer(android.content.DialogInterface.BUTTON_NEGATIVE)
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(listOf(provider.url("/series/user/pass/711.mkv").toString(), "episode", "711", "71"),
            listOf("url", "contentType", "contentId", "seriesId").map { intent.getStringExtra(it) })
        // Back on the detail screen so it resumes before the season is changed.
        returnTo(detail)

        // Position 1 is season 2, whose only episode is Regreso.
        detail.findViewById<Spinner>(R.id.spinnerSeason).setSelection(1)
        idle()
        assertEquals("2x1 - Regreso", episodes.row(0).findViewById<TextView>(R.id.tvEpisodeTitle).text.toString())
    }

    @Test
    fun continueWatchingResumesAndLongPressRemoves() {
        val url = provider.url("/movie/user/pass/51.mp4").toString()
        settings.savePlaylist(xtream())
        // Saved before launch so the section has one entry when the main screen opens.
        settings.saveContinueWatching(pid, SettingsStore.WatchEntry("51", "movie", "La Película", url, "", "", 1, 4))
        open()
        val section = main.findViewById<View>(R.id.continueWatchingSection)
        val row = main.findViewById<RecyclerView>(R.id.rvContinueWatching).row(0)
        assertEquals(View.VISIBLE, section.visibility)
        row.performClick()
        assertEquals(listOf(url, "movie", "51"), playerExtras("url", "contentType", "contentId"))
        row.performLongClick()
        // The long press removes the only entry, which hides the section and empties the stored
        // list.
        assertEquals(View.GONE, section.visibility)
        assertTrue(settings.getContinueWatching(pid).isEmpty())
    }

    @Test
    fun updatePromptAsksOnceForANewVersion() {
        // Points the update check at the mock version file, whose versionCode is 2.
        System.setProperty("m3ustream.update.url", provider.url("/download/version.json").toString())
        try {
            open()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val prompt = dialog()
            answer(android.content.DialogInterface.BUTTON_NEGATIVE)
            // Dismissing stores the offered versionCode.
            assertEquals(2, settings.getDismissedUpdateCode())

            // Resetting the last check time makes the next launch check again; the wait ends when
            // that check records a new time.
            settings.lastUpdateCheck = 0
            launch(MainActivity::class.java)
            idleUntil { settings.lastUpdateCheck != 0L }
            idle()
            // The latest dialog is still the first prompt, so no prompt was shown again for the
            // dismissed version.
            assertSame(prompt, ShadowDialog.getLatestDialog())
        } finally {
            // Cleared even on failure so other tests use the default update URL.
            System.clearProperty("m3ustream.update.url")
        }
    }
}
