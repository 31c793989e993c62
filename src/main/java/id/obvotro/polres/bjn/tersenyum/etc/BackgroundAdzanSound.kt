/*
 * Plays one of two raw sounds once, picked at construction by the fajr flag (fajr or adzan),
 * through one MediaPlayer that start, stop and isPlaying all share.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.content.Context
import android.media.MediaPlayer
import id.obvotro.polres.bjn.tersenyum.R

class BackgroundAdzanSound(context:Context, fajr:Boolean) {
    private var mediaPlayer: MediaPlayer? = null

    fun isPlaying(): Boolean {
        return mediaPlayer!!.isPlaying
    }

    fun start() {
        mediaPlayer!!.start()
    }

    fun stop(){
        mediaPlayer!!.stop()
    }

    init {
        mediaPlayer = if (fajr){
            MediaPlayer.create(context, R.raw.fajr)
        }else{
            MediaPlayer.create(context, R.raw.adzan)
        }

        // Plays through a single time; the completion listener is empty, so after playback ends
        // the player stays allocated and is not released.
        mediaPlayer!!.isLooping = false
        mediaPlayer!!.setOnCompletionListener {
        }
    }


}
