/*
 * Pulls values out of raw page text by splitting it on fixed marker strings instead of parsing the
 * markup. One function returns the first test centre's id and heading text. The other collects the
 * date label from each calendar slot. Null input gives the null pair or null, and neither function
 * keeps state between calls.
 */
package com.obnebex.testi.network

class TestsParser {
    companion object {

        /**
         * These markers contain literal backslash-quote pairs, so they only match text whose
         * quotes are backslash-escaped.
         */
        private const val centreName="id=\\\"centre-name-"
        private const val centreDetails="\\\" class=\\\"test-centre-details-link\\\""
        private const val centreNameStep2 = "centre-name-"

        private const val h2Begin="h2>"
        private const val h2End="</h2>"

        //For Available test in calendar
        private const val dateKeyForAvailableTestStep1="data-datetime-label=\\\""
        private const val dateKeyForAvailableTestStep2="\\\">"

        private const val dateKeyForFindTestIdStep1="<label class="
        private const val dateKeyForFindTestIdStep2="<label class="
        private const val dateKey="data-datetime-label"
        private const val slotDateIdRegex="id=\\\"[a-zA-Z0-9-]*\\\""

        /**
         * Return a pair containing the details needed for the first test center.
         * first = centerId,
         * second = centerName
         */
        @JvmStatic
        fun getFirstTestCentreFromTestsResults(html : String?) : Pair<String?, String?> {
            if (html==null) return Pair(null, null)
            // Index 1 is the text just after the first centre marker, so any later centres are
            // ignored.
            val chunksTestCenterByName = html.split(centreName)
            if (chunksTestCenterByName.size>1) {
                var splitCenterDetails = chunksTestCenterByName[1].split(centreDetails)
                // The id gets its prefix back: a chunk starting 12\" class=... gives
                // centre-name-12.
                val centerId=centreNameStep2+splitCenterDetails[0]
                if (splitCenterDetails.size>1) {
                    // If "h2>" is missing, the null pair is returned. If "</h2>" is missing, all
                    // the remaining text becomes the name.
                    splitCenterDetails = splitCenterDetails[1].split(h2Begin)
                    if (splitCenterDetails.size>1) {
                        splitCenterDetails = splitCenterDetails[1].split(h2End)
                        if (splitCenterDetails.size > 0) {
                            val centerName = splitCenterDetails[0]
                            return Pair(centerId, centerName)
                        }
                    }
                }
            }
            return Pair(null, null)
        }


        /**
         * Return the labels of the available test dates found in the calendar html,
         * reading at most [limit] chunks.
         */
        @JvmStatic
        fun getAvailableTestDatesInCalendar(html : String?, limit:Int = 1000) : ArrayList<String>? {
            if (html==null) {
                return null
            }
            val testDates = ArrayList<String>()
            // Input with no label marker gives an empty list, not null.
            var chunksTestDate = html.split(dateKeyForAvailableTestStep1)
            if (chunksTestDate.size>0) {
                var i=0
                for (chunk in chunksTestDate) {
                    val dateRawSplit =  chunk.split(dateKeyForAvailableTestStep2)
                    // Chunk 0 is the text before the first label marker, so it holds no date and
                    // is skipped.
                    if (i>0) {
                        if (dateRawSplit.size>0) {
                            val dateRaw = dateRawSplit[0]
                            testDates.add(dateRaw)
                        }
                    }
                    // With limit 2, chunks 0 to 2 are read, so at most two labels are kept before
                    // the break.
                    i++
                    if (i>limit) break
                }
            }
            return testDates
        }


    }
}
