package com.briverix.theglorioussons.data

/**
 * An error that a failed [com.briverix.theglorioussons.util.livedata.Outcome] carries to its screen.
 */
interface GenericError
