/*
 * Maps the Cast framework's session callbacks onto three lambdas from its owner. A started session
 * and a resumed one both count as connected, so the owner gets one connect event either way, and
 * the ending callback comes before the ended one. Starting, failed, resuming and suspended events
 * return Unit and are dropped.
 */
package com.fenrera.mediaplayer.cast

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * Forwards the cast session events that [CastHandler] acts on: a started or resumed session,
 * its end, and the moment before it ends.
 */
internal class CastSessionListener(
    private val onConnected: (CastSession) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onDisconnecting: () -> Unit
) : SessionManagerListener<CastSession> {

    override fun onSessionStarted(session: CastSession, sessionId: String) = onConnected(session)

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = onConnected(session)

    override fun onSessionEnding(session: CastSession) = onDisconnecting()

    override fun onSessionEnded(session: CastSession, error: Int) = onDisconnected()

    /**
     * Start and resume failures are ignored like the events below, so a failed attempt reports no
     * disconnect.
     */
    override fun onSessionStarting(session: CastSession) = Unit

    override fun onSessionStartFailed(session: CastSession, error: Int) = Unit

    override fun onSessionResuming(session: CastSession, sessionId: String) = Unit

    override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit

    override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
}
