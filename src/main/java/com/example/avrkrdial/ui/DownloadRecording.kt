package com.example.avrkrdial.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.avrkrdial.data.Api

import java.io.File

suspend fun downloadRecording(loading: MutableState<Boolean>, token: String, path: String, context: Context, playing: MutableState<Boolean>, player: MutableState<MediaPlayer?>) {
    loading.value = true
    runCatching {
        // Named by the path's hash, so repeat downloads of one path overwrite the same cache file.
        val file = File(context.cacheDir, "rec-${path.hashCode()}.wav")
        Api.download(token, path, file)
    }.mapCatching { file ->
        // A file that can't be played releases its player and is reported like a failed download.
        val mp = MediaPlayer()
        runCatching { mp.apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            setDataSource(file.path)
            setOnCompletionListener {
                playing.value = false
                // Rewinds so the next start plays from the beginning.
                seekTo(0)
            }
            prepare()
            start()
        } }.onFailure { mp.release() }.getOrThrow()
    }.onSuccess { mp ->
        player.value = mp
        playing.value = true
    }.onFailure {
        Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
    }
    // Reached after success or a reported failure, since runCatching holds download and playback errors.
    loading.value = false
}
