package com.briverix.theglorioussons.analytics

/**
 * The app's analytics, given to the live event chat's view model. No analytics service is wired
 * in, so it reports nothing yet.
 */
class Analytics
