package com.fenrera.mediaplayer.service

import android.media.AudioManager
import android.media.MediaPlayer

/**
 * Every MediaPlayer and audio focus callback that [MediaPlayerService] handles.
 */
internal interface MediaPlayerListeners :
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnInfoListener,
    AudioManager.OnAudioFocusChangeListener
