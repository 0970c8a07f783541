/*
 * Builds a request body that pairs each given date string with one location, then sends it for a
 * user through the repository from ApiRepositoryProvider. Each outcome is logged and tracked, and
 * only success posts TestsScannedOnDeviceMessage on KBus.
 */
package com.obnebex.testi.network

import cafe.adriel.kbus.KBus
import com.obnebex.testi.TestsScannedOnDeviceMessage
import com.obnebex.testi.utils.AppAnalytics
import timber.log.Timber

/**
 * Reports to the server the available appointments.
 */
class AvailableTestsReporter {
    companion object {

        fun reportToServer(location: String, dates: ArrayList<String>, userId: String) {

            val tests = ArrayList<TestString>()
            // Every date gets the same location, so an empty list still sends a report with no
            // tests.
            for (date in dates) {
                tests.add(
                    TestString(date, location)
                )
            }

            val availableTests = AvailableTests(tests)

            val repository = ApiRepositoryProvider.provide()
            repository.reportAvailableTests(userId, availableTests, onSuccess = {
                onReportAvailableTestsSuccess(it)
            }, onError = {
                onReportAvailableTestsFail(it)
            })
        }

        /**
         * The response body is never read, so all successes are handled alike.
         */
        private fun onReportAvailableTestsSuccess(response: BaseResponse) {
            Timber.d("onReportAvailableTestsSuccess")
            AppAnalytics.trackEvent("testi.report.available.tests.success")
            KBus.post(TestsScannedOnDeviceMessage())
        }

        private fun onReportAvailableTestsFail(throwable: Throwable) {
            Timber.e(throwable)
            AppAnalytics.trackEvent("testi.report.available.tests.fail")
        }

    }
}
