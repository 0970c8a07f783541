/*
 * Robolectric tests of stored data and limits. They cover the user and location rows kept through
 * the database DAOs, UserPrefs.clear removing them, the limit of two getAvailableTests calls per
 * window, and StreamUtils reading a stream that arrives in pieces. Database calls run through onIo
 * so they stay off the test's main thread.
 */
package com.obnebex.testi

import com.obnebex.testi.constants.StreamUtils
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.Location
import com.obnebex.testi.network.Api
import com.obnebex.testi.network.ApiException
import com.obnebex.testi.network.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Before
    fun setUp() = startServer()

    /**
     * Runs the work on a new single-thread executor and blocks until it finishes. A failure comes
     * back from get() wrapped in an ExecutionException.
     */
    private fun <T> onIo(work: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get()

    @Test
    fun theUserAndTheListOutliveTheDatabaseInstanceAndClearEmptiesThem() {
        signInAs("u1")
        // every read of TestiApp.database opens the files anew, as after a restart
        val user = onIo { TestiApp.app.database.getUserDao().getUserById("u1").blockingGet() }
        assertEquals(listOf("Hendon (London)"), user.nearByLocations)
        val first = Location("l1", "Barnet (London)", listOf("Tuesday 5 March 2024 8:40am"), listOf(1709628000), "EN5", "", "")
        onIo { TestiApp.app.database.getLocationDao().insert(listOf(first)) }
        // The same _id is inserted with an empty date list, so the read below expects one row with
        // no dates.
        onIo { TestiApp.app.database.getLocationDao().insert(listOf(first.copy(dates = emptyList()))) }
        // the second download replaces the row with the same _id
        assertEquals(listOf(first.copy(dates = emptyList())), onIo { TestiApp.app.database.getLocationDao().getAll().blockingGet() }.filter { it._id == "l1" })

        onIo { UserPrefs.clear() }
        // After clear, the location row is gone.
        assertTrue(onIo { TestiApp.app.database.getLocationDao().getAll().blockingGet() }.none { it._id == "l1" })
        // materialize turns the missing-user error into a value, so blockingGet returns instead of
        // throwing, and isOnError shows the user row was deleted.
        assertTrue(onIo { TestiApp.app.database.getUserDao().getUserById("u1").materialize().blockingGet().isOnError })
    }

    @Test
    fun twoLimitedCallsPassInTheWindowAndTheThirdFailsWithTheSecondsLeft() {
        val service = UserService(Api.Factory.get())
        val results = java.util.concurrent.LinkedBlockingQueue<Any>()
        // Success and failure callbacks feed one queue, so three outcomes arrive whichever way
        // each call ends.
        repeat(3) { service.getAvailableTests(true, "u1", { results.put(it) }, { results.put(it) }) }
        idleUntil { results.size == 3 }
        val outcomes = results.toList()
        assertEquals(2, outcomes.count { it is List<*> })
        val refused = outcomes.single { it is ApiException } as ApiException
        // The refusal's code carries the seconds left, which must fall within one minute: 1 to 60.
        assertTrue(refused.getCode() in 1..60)
    }

    @Test
    fun aStreamThatArrivesInPiecesIsReadWhole() {
        // The split falls inside the JSON array. A reader that stopped after the first piece would
        // return only the text up to the first comma.
        val pieces = java.io.SequenceInputStream("[\"Barnet (London)\",".byteInputStream(), "\"Hendon (London)\"]".byteInputStream())
        assertEquals("[\"Barnet (London)\",\"Hendon (London)\"]", StreamUtils.readStream(pieces))
    }
}
