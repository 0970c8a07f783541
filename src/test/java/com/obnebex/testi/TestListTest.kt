/*
 * Robolectric tests of the main test list and the centres screen. setUp starts the server, signs
 * in u1, builds MainActivity and waits for TestListFragment to show rows; rows() lays the
 * RecyclerView out by hand and flattens each row to its texts, and pullToRefresh fires the
 * fragment's refresh listener directly. The tests cover the list's contents, the refresh cooldown,
 * the offline fallback, tapping a slot and editing centres.
 */
package com.obnebex.testi

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.search.SearchDialog
import cafe.adriel.kbus.KBus
import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.activities.PremiumDemoActivity
import com.obnebex.testi.activities.TestCentersActivity
import com.obnebex.testi.activities.TestDetailsActivity
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.fragment.TestListFragment
import com.obnebex.testi.server.TestiServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TestListTest {
    private lateinit var main: MainActivity
    private lateinit var list: TestListFragment

    @Before
    fun setUp() {
        startServer()
        signInAs("u1")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.supportFragmentManager.fragments.any { it is TestListFragment && it.view != null } }
        list = main.supportFragmentManager.fragments.filterIsInstance<TestListFragment>().single()
        idleUntil { rows().isNotEmpty() }
    }

    private fun recycler() = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /** The list's rows as text: a header is its centre, a slot its date and time. */
    private fun rows(): List<String> {
        val recycler = recycler()
        // Robolectric runs no layout by itself, and a RecyclerView binds holders only for
        // positions it has laid out; 4000 px of height fits every row, so
        // findViewHolderForAdapterPosition below returns a holder for each rather than null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 4000)
        // The visible texts of each row are joined with |, so a header gives its centre name alone
        // and a slot gives its date and time as two parts.
        return (0 until (recycler.adapter?.itemCount ?: 0)).map { texts(recycler.findViewHolderForAdapterPosition(it)!!.itemView).joinToString("|") }
    }

    private fun pullToRefresh() {
        val layout = list.requireView() as SwipeRefreshLayout
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it runs
        // the same refresh a pull would, without the gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun listShowsEachCentreWithItsSlotsAndTheCooldownStopsTheThirdRefresh() {
        assertEquals(listOf("Barnet (London)", "Tuesday 5 March 2024 |8:40 am", "Wednesday 6 March 2024 |11:15 am",
            "Hendon (London)", "Thursday 7 March 2024 |2:30 pm"), rows())

        // With this centre's dates emptied on the server, a refresh that really reaches it ends
        // the list with the empty message.
        TestiServer.dates.getValue("Hendon (London)").clear()
        pullToRefresh()
        idleUntil { rows().last() == "No available tests." }
        pullToRefresh()
        settle()
        // The second pull is let through, but the third in quick succession is not; startServer
        // clears the cooldown maps, so earlier tests do not count.
        pullToRefresh()
        val error = list.requireView().findViewById<TextView>(R.id.errorView)
        idleUntil { error.text.startsWith("You can try again in") }
    }

    @Test
    fun offlineTheListComesFromTheDatabase() {
        TestiServer.dates.getValue("Barnet (London)").clear()
        // Marked offline and with Barnet's dates gone from the server, a refresh that still shows
        // Barnet's first slot must have read the local database.
        main.isConnected = false
        KBus.post(TestsRefreshEvent())
        settle()
        assertEquals("Tuesday 5 March 2024 |8:40 am", rows()[1])
    }

    @Test
    fun aFreeUserTappingASlotGetsTheDetailsAndThePremiumDemo() {
        // Position 4 is the Hendon slot, after the Barnet header, its two slots and the Hendon
        // header.
        recycler().findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        // A free user's tap starts two activities in an order the test does not rely on, so both
        // are taken and searched.
        val started = listOf(shadowOf(main).nextStartedActivity, shadowOf(main).nextStartedActivity)
        val details = started.single { it.component!!.className == TestDetailsActivity::class.java.name }
        assertEquals("Hendon (London)", details.getStringExtra("location"))
        // The date extra is the row's date and time in the same form TestDetailsTest opens the
        // details screen with.
        assertEquals("Thursday 7 March 2024 2:30", details.getStringExtra("date"))
        assertTrue(started.any { it.component!!.className == PremiumDemoActivity::class.java.name })
    }

    @Test
    fun centresScreenAddsAndDeletesCentresAndTheListReloads() {
        shadowOf(main).clickMenuItem(R.id.editTests)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(TestCentersActivity::class.java.name, started.intent.component!!.className)

        // The licence is marked active before the centres screen is built; after that, the tip
        // offers two more centres.
        UserPrefs.setLicenceActive(UserPrefs.licence, true)
        val centres = Robolectric.buildActivity(TestCentersActivity::class.java, started.intent).setup().get()
        val tip = centres.findViewById<TextView>(R.id.tipView)
        idleUntil { tip.text == "You can add 2 additional test centres." }
        assertEquals("Barnet (London)", centres.findViewById<TextView>(R.id.testCentre).text)

        shadowOf(centres).clickMenuItem(R.id.addCenter)
        idleUntil { ShadowDialog.getLatestDialog() is SearchDialog }
        val search = ShadowDialog.getLatestDialog() as SearchDialog
        val names = search.findViewById<RecyclerView>(R.id.rv_list)!!
        assertTrue("the user's own centres are left out", names.adapter!!.itemCount == 15)
        // Typing filters the search list down to one name, and onItemClick on position 0 picks it.
        search.findViewById<EditText>(R.id.search_input)!!.setText("mitch")
        idleUntil { names.adapter!!.itemCount == 1 }
        search.onItemClick(names, 0)
        idleUntil { tip.text == "You can add 1 additional test centre." }
        assertEquals(JSONArray(listOf("Hendon (London)", "Mitcham (London)")).toString(),
            TestiServer.users.getValue("u1").getJSONArray("nearByLocations").toString())

        val rows = centres.findViewById<RecyclerView>(R.id.recyclerView)
        rows.measure(0, 0)
        rows.layout(0, 0, 480, 800)
        // Row 0 is Hendon, since Barnet is shown in the separate testCentre view; deleting it
        // leaves only Mitcham in the server's list.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { tip.text == "You can add 2 additional test centres." }
        assertEquals(JSONArray(listOf("Mitcham (London)")).toString(),
            TestiServer.users.getValue("u1").getJSONArray("nearByLocations").toString())

        // the result reaches the list under its request code 777
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        idleUntil { rows().contains("Mitcham (London)") }

        // a save the server refuses is shown, and the screen keeps its centre
        TestiServer.users.remove("u1")
        // With u1 gone from the server, this save fails; the error is searched for across the
        // whole window, and the unchanged tip shows the centre was kept.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { "User not found" in texts(centres.window.decorView) }
        assertEquals("You can add 2 additional test centres.", tip.text)
    }
}
