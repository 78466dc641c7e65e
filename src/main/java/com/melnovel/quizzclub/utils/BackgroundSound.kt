/*
 * Keeps one looping MediaPlayer for the background track, built on first need and then reused.
 * play, pause and resume only set two flags and call update, which also reruns on every settings
 * change, so the player follows both the flags and the music setting.
 */
package com.melnovel.quizzclub.utils

import android.media.MediaPlayer
import android.net.Uri
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.R
import com.melnovel.quizzclub.logs.fail

/**
 * The looping background track. It sounds only while it is played and music is on in the
 * settings; pause stops it, and resume restarts only what pause stopped.
 */
class BackgroundSound private constructor(private var activity: MainActivity) : IReinitializableSingleton<MainActivity> {
    companion object : Singleton<BackgroundSound, MainActivity>(::BackgroundSound)

    private var player: MediaPlayer? = null
    private var isPlayed = false
    private var isPaused = false

    init {
        // update reads the activity field, so after initialize swaps it the listener reads the new
        // activity's settings.
        activity.settingsProvider.onChange { update() }
    }

    override fun initialize(context: MainActivity) {
        activity = context
    }

    fun play() {
        isPlayed = true
        isPaused = false
        update()
    }

    fun pause() {
        // A pause before any play leaves isPaused false, so the following resume does nothing.
        if (isPlayed) {
            isPlayed = false
            isPaused = true
        }
        update()
    }

    fun resume() {
        if (isPaused) {
            isPaused = false
            isPlayed = true
        }
        update()
    }

    private fun update() {
        try {
            if (isPlayed && activity.settingsProvider.settings.music) {
                val player = player ?: MediaPlayer().also {
                    it.setDataSource(activity, Uri.parse("android.resource://${activity.packageName}/${R.raw.background_music}"))
                    it.isLooping = true
                    it.prepare()
                    player = it
                }
                if (!player.isPlaying) player.start()
            } else if (player?.isPlaying == true) {
                player?.pause()
            }
        } catch (e: Throwable) {
            fail("BackgroundSound", e, "Failed to play background sound")
        }
    }
}
