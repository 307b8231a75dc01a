/*
 * Plays the page's streams in a media3 ExoPlayer shown in the given PlayerView. Each play starts a
 * new session that every "player" event carries, so the page can drop events and the activity can
 * drop commands of an older one. suspendPlayback frees the player and its decoders but keeps the
 * URL, position and play state, which restore and resumePlayback bring back in the same session.
 * Track lists are published with a revision, and a selection is taken only for the current one.
 */
package app.velletro.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject

internal class AndroidPlayer(
    private val context: Context,
    private val view: PlayerView,
    private val send: (JSONObject) -> Unit,
) : Player.Listener {
    /**
     * Created by the first play and released by stop, so an idle app holds no decoders.
     */
    private var player: ExoPlayer? = null
    var session = 0L
        private set
    private var url: String? = null
    /**
     * Position in milliseconds and play state kept while suspended; null when not suspended.
     */
    private var suspended: Pair<Long, Boolean>? = null
    private var muted = false
    private var fit = "contain"
    private var revision = 0L
    /**
     * The audio and text tracks as last published, so an index from the page finds its group.
     */
    private var published = mapOf<Int, List<Pair<Tracks.Group, Int>>>()

    fun play(command: JSONObject, foreground: Boolean) {
        val target = command.optString("url").takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?: throw IllegalArgumentException("play needs an http or https url")
        release()
        session++
        url = target
        val position = (command.optDouble("position", 0.0) * 1000).toLong()
        // In the background the session waits for restore, as if it had been suspended.
        if (foreground) start(position, true) else suspended = position to true
        publishState()
    }

    fun pause() {
        player?.pause()
    }

    /**
     * Brings a suspended session back; otherwise plays a paused one on.
     */
    fun resumePlayback() {
        if (suspended != null) restore() else player?.play()
    }

    fun restore() {
        val (position, playing) = suspended ?: return
        suspended = null
        start(position, playing)
    }

    fun suspendPlayback() {
        val current = player ?: return
        suspended = current.currentPosition to current.playWhenReady
        release()
        publishState()
    }

    fun seek(seconds: Double) {
        player?.seekTo((seconds * 1000).toLong().coerceAtLeast(0))
    }

    fun stop() {
        release()
        url = null
        suspended = null
        publishState()
    }

    fun setMuted(value: Boolean) {
        muted = value
        player?.volume = if (value) 0f else 1f
        publishState()
    }

    fun setFit(value: String) {
        view.resizeMode = FITS[value] ?: return
        fit = value
        publishState()
    }

    /**
     * A null index turns text off, or sets audio back to its default choice.
     */
    fun selectTrack(kind: String, index: Int?, revision: Long) {
        val current = player ?: return
        if (revision != this.revision) return
        val type = KINDS[kind] ?: return
        val parameters = current.trackSelectionParameters.buildUpon().clearOverridesOfType(type)
        if (index == null) {
            parameters.setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT)
        } else {
            val (group, track) = published[type]?.getOrNull(index) ?: return
            parameters.setTrackTypeDisabled(type, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track))
        }
        current.trackSelectionParameters = parameters.build()
    }

    fun publishState() {
        val current = player
        event("state")
            .put("state", STATES[current?.playbackState ?: Player.STATE_IDLE])
            .put("playing", current?.isPlaying == true)
            .put("suspended", suspended != null)
            .put("url", url ?: JSONObject.NULL)
            .put("position", (current?.currentPosition ?: suspended?.first ?: 0L) / 1000.0)
            .put("duration", current?.duration?.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 } ?: JSONObject.NULL)
            .put("muted", muted)
            .put("fit", fit)
            .let(send)
    }

    override fun onEvents(player: Player, events: Player.Events) {
        if (events.containsAny(
                Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_IS_PLAYING_CHANGED,
                Player.EVENT_POSITION_DISCONTINUITY,
                Player.EVENT_TIMELINE_CHANGED,
            )
        ) publishState()
    }

    override fun onTracksChanged(tracks: Tracks) {
        revision++
        published = KINDS.values.associateWith { type ->
            tracks.groups.filter { it.type == type }.flatMap { group -> (0 until group.length).map { group to it } }
        }
        val video = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).filter(group::isTrackSelected).map(group::getTrackFormat) }
            .firstOrNull()
        val message = event("tracks").put("revision", revision)
            .put("dynamicRange", video?.let(::playbackDynamicRange) ?: JSONObject.NULL)
        KINDS.forEach { (kind, type) ->
            message.put(kind, JSONArray(published.getValue(type).map { (group, track) ->
                val format = group.getTrackFormat(track)
                JSONObject().put("label", format.label ?: JSONObject.NULL)
                    .put("language", format.language ?: JSONObject.NULL)
                    .put("selected", group.isTrackSelected(track))
            }))
        }
        send(message)
    }

    override fun onPlayerError(error: PlaybackException) {
        send(event("error").put("code", error.errorCodeName).put("message", error.message ?: ""))
    }

    private fun start(position: Long, playing: Boolean) {
        val current = ExoPlayer.Builder(context, playbackRenderers(context)).build()
        player = current
        current.addListener(this)
        current.volume = if (muted) 0f else 1f
        view.player = current
        current.setMediaItem(MediaItem.fromUri(url ?: return), position)
        current.playWhenReady = playing
        current.prepare()
    }

    private fun release() {
        val current = player ?: return
        player = null
        view.player = null
        current.removeListener(this)
        current.release()
    }

    private fun event(name: String) = JSONObject().put("type", "player").put("session", session).put("event", name)

    private companion object {
        val STATES = mapOf(
            Player.STATE_IDLE to "idle",
            Player.STATE_BUFFERING to "buffering",
            Player.STATE_READY to "ready",
            Player.STATE_ENDED to "ended",
        )
        val FITS = mapOf(
            "contain" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
            "cover" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            "fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
        )
        val KINDS = mapOf("audio" to C.TRACK_TYPE_AUDIO, "text" to C.TRACK_TYPE_TEXT)
    }
}
