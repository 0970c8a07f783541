package com.obnebex.testi

/** Posted on the bus when the remote config has been fetched. */
class AppEvent

/** Posted on the bus when a booking was changed on the booking site. */
class PremiumChangedEvent

/** Posted on the bus when the available tests changed on the server, so the list reloads. */
class TestsRefreshEvent
