/*
 * Defines a listener for player events in which every callback is a default method, most with
 * empty bodies, so an implementer overrides only what it needs. Nearly every callback receives an
 * EventTime, whose final fields hold a current and a last set of timeline, window index, media
 * period id and playback position, plus the total buffered duration, with value equality over all
 * ten. EventTimeMap pairs event flags, read through its inherited get and size, with EventTime
 * entries that restoreEventTimes copies in. Three defaults forward to another callback:
 * onIsLoadingChanged, onAudioInputFormatChanged and onVideoInputFormatChanged.
 */
package app.player.listener;

import android.util.SparseArray;
import android.view.Surface;

import com.google.common.base.Objects;
import com.oplus.tbl.exoplayer2.ExoPlaybackException;
import com.oplus.tbl.exoplayer2.b2_2;
import com.oplus.tbl.exoplayer2.d1_2;
import com.oplus.tbl.exoplayer2.h_2;
import com.oplus.tbl.exoplayer2.n1_2;
import com.oplus.tbl.exoplayer2.o1_2;
import com.oplus.tbl.exoplayer2.source.j_2;
import com.oplus.tbl.exoplayer2.w0_2;
import com.oplus.tbl.exoplayer2.x1_2;

import listener.MoreItemListener;

import java.io.IOException;
import java.util.List;

import base.BaseVMFragment;

import metadata.MetadataEntries;

import category.CategoryAudioView;
import category.CategoryAudioViewModel;
import category.TrackGroupList;

import common.AppUtils;
import common.DownloadViewModel;

import audio.AudioAttributeSet;

import text.CueData;

/**
 * A listener for player events; every callback does nothing by default.
 */
public interface PlayerEventListener {

    /**
     * Timelines, windows, media periods and positions captured when an event is reported.
     */
    final class EventTime {
        /**
         * Every field, this one included, takes part in equals and hashCode, so two snapshots of
         * the same state taken at different realtimeMs values are unequal.
         */
        public final long realtimeMs;
        public final b2_2 timeline;
        public final int windowIndex;
        public final j_2.a_2 mediaPeriodId;
        public final long currentPlaybackPositionMs;
        /**
         * The constructor stores the last* fields, like the others, without checks, so null
         * timelines or period ids are accepted and equals handles them through Objects.equal.
         */
        public final b2_2 lastTimeline;
        public final int lastWindowIndex;
        public final j_2.a_2 lastMediaPeriodId;
        public final long lastPlaybackPositionMs;
        public final long totalBufferedDurationMs;

        /** Creates an event time. */
        public EventTime(
                long realtimeMs,
                b2_2 timeline,
                int windowIndex,
                j_2.a_2 mediaPeriodId,
                long currentPlaybackPositionMs,
                b2_2 lastTimeline,
                int lastWindowIndex,
                j_2.a_2 lastMediaPeriodId,
                long lastPlaybackPositionMs,
                long totalBufferedDurationMs) {
            // Each argument goes to the field of the same name; with ten positional parameters,
            // several sharing the type long or int, swapping two of the same type compiles without
            // warning.
            this.realtimeMs = realtimeMs;
            this.timeline = timeline;
            this.windowIndex = windowIndex;
            this.mediaPeriodId = mediaPeriodId;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.lastTimeline = lastTimeline;
            this.lastWindowIndex = lastWindowIndex;
            this.lastMediaPeriodId = lastMediaPeriodId;
            this.lastPlaybackPositionMs = lastPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Requires the exact class instead of using instanceof; since EventTime is final, both
            // tests accept the same objects, and a null argument returns false here.
            if (o == null || EventTime.class != o.getClass()) {
                return false;
            }
            EventTime that = (EventTime) o;
            // Primitive fields are compared first with ==, then the four object fields through
            // Guava's null-tolerant Objects.equal, so two null timelines count as equal.
            return realtimeMs == that.realtimeMs
                    && windowIndex == that.windowIndex
                    && lastPlaybackPositionMs == that.lastPlaybackPositionMs
                    && lastWindowIndex == that.lastWindowIndex
                    && totalBufferedDurationMs == that.totalBufferedDurationMs
                    && currentPlaybackPositionMs == that.currentPlaybackPositionMs
                    && Objects.equal(timeline, that.timeline)
                    && Objects.equal(mediaPeriodId, that.mediaPeriodId)
                    && Objects.equal(lastTimeline, that.lastTimeline)
                    && Objects.equal(lastMediaPeriodId, that.lastMediaPeriodId);
        }

        @Override
        public int hashCode() {
            // Hashes the same ten fields that equals compares, which keeps the equals/hashCode
            // contract; the long and int values are boxed for the varargs call.
            return Objects.hashCode(
                    realtimeMs,
                    timeline,
                    windowIndex,
                    mediaPeriodId,
                    currentPlaybackPositionMs,
                    lastTimeline,
                    lastWindowIndex,
                    lastMediaPeriodId,
                    lastPlaybackPositionMs,
                    totalBufferedDurationMs);
        }
    }

    /**
     * Event flags together with the {@link EventTime} recorded for each of them.
     */
    final class EventTimeMap extends BaseVMFragment {
        /**
         * Keyed by event flag and starting with capacity 0; restoreEventTimes clears it before
         * refilling it.
         */
        public final SparseArray<EventTime> eventTimes = new SparseArray<>(0);

        @Override
        public int get(int index) {
            // Returns the inherited value at index unchanged; restoreEventTimes reads each flag
            // through this method.
            int eventFlag = super.get(index);
            return eventFlag;
        }

        /** Keeps only the event times whose flags are contained in this set. */
        public void restoreEventTimes(SparseArray<EventTime> sparseEventTimes) {
            // Clearing first means entries from an earlier call never survive; with a null
            // argument the loop adds nothing and the map ends up empty.
            eventTimes.clear();
            // Walks the inherited flags by index. Example: flags 3 and 7 held here and an incoming
            // array with keys 3 and 5 leave eventTimes holding only key 3, with the incoming
            // value.
            for (int i = 0; i < size(); i++) {
                int eventFlag = get(i);
                if (sparseEventTimes != null && sparseEventTimes.get(eventFlag) != null) {
                    // SparseArray.append is meant for keys in increasing order and falls back to
                    // put otherwise, so a flag that appears twice keeps a single entry.
                    eventTimes.append(eventFlag, sparseEventTimes.get(eventFlag));
                }
            }
        }
    }

    /**
     * @param width surface width.
     * @param height surface height.
     */
    default void onSurfaceSizeUpdated(EventTime eventTime, int width, int height) {}

    /**
     * @param playbackState The new playback state.
     */
    default void onPlaybackStateChanged(EventTime eventTime, int playbackState) {}

    /**
     * @param playWhenReady Whether playback will proceed when ready.
     * @param reason The reason for the change.
     */
    default void onPlayWhenReadyChanged(
            EventTime eventTime, boolean playWhenReady, int reason) {}

    /**
     * @param playWhenReady Whether playback will proceed when ready.
     * @param reason The reason for the change.
     */
    default void onPlayWhenReadyChangedReason(
            EventTime eventTime, boolean playWhenReady, int reason) {}

    /**
     * Empty by default, like the other callbacks here apart from the three forwarders, so an
     * implementation overrides only the events it handles.
     */
    default void onPlaybackSuppressionReasonChanged(
            EventTime eventTime, int playbackSuppressionReason) {}

    /**
     * @param isPlaying Whether the player is playing.
     */
    default void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {}

    /**
     * @param mediaItem mediaItem.
     * @param reason The reason for the change.
     */
    default void onMediaItemTransition(
            EventTime eventTime,
            d1_2 mediaItem,
            int reason) {
    }

    /**
     * @param reason The reason for the position discontinuity.
     */
    default void onPositionDiscontinuity(
            EventTime eventTime, int reason) {
    }

    /**
     * @param playbackParameters The playback parameters.
     */
    default void onPlaybackParametersChanged(
            EventTime eventTime, n1_2 playbackParameters) {
    }

    /**
     * @param repeatMode The new repeat mode.
     */
    default void onRepeatModeChanged(EventTime eventTime, int repeatMode) {}

    /**
     * @param shuffleModeEnabled Whether the shuffle mode is enabled.
     */
    default void onShuffleModeEnabledChanged(
            EventTime eventTime, boolean shuffleModeEnabled) {
    }

    /**
     * @param error The error.
     */
    default void onPlayerError(EventTime eventTime, ExoPlaybackException error) {}

    /**
     * @param player The player.
     * @param events The events that occurred.
     */
    default void onEvents(
            o1_2 player,
            EventTimeMap events) {
    }

    /** Forwards to {@link #onLoadingChanged(EventTime, boolean)}. */
    default void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
        // Because of this forwarding, an implementation that overrides only onLoadingChanged still
        // sees these calls; overriding this method without calling the default cuts that path.
        onLoadingChanged(eventTime, isLoading);
    }

    /**
     * Empty target of the forwarding in onIsLoadingChanged.
     */
    default void onLoadingChanged(EventTime data, boolean b) {
    }

    /**
     * The seek callbacks carry only the EventTime, so any position has to come from its
     * currentPlaybackPositionMs and related fields.
     */
    default void onSeekStarted(EventTime eventTime) {}

    default void onSeekProcessed(EventTime eventTime) {}

    /**
     * The audio and video enable and disable callbacks share the AppUtils parameter type;
     * onDecoderEnabled and onDecoderDisabled add a trackType int to the same shape.
     */
    default void onAudioEnabled(
            EventTime eventTime,
            AppUtils decoderCounters){
    }

    default void onRendererReady(EventTime eventTime){
    }


    /**
     * Reports the decoder name and a long timestamp; onDecoderInitialized has the same shape plus
     * trackType, and neither forwards to the other.
     */
    default void onAudioDecoderInitialized(
            EventTime eventTime,
            String decoderName, long initializedTimestampMs){}

    default void onDecoderNameChanged(
            EventTime eventTime,
            String decoderName){}

    default void onAudioDisabled(
            EventTime eventTime,
            AppUtils decoderCounters){
    }

    default void onDecoderInitialized(
            EventTime eventTime,
            int trackType,
            String decoderName, long initializedTimestampMs) {
    }

    /** Forwards to {@link #onAudioInputFormat(EventTime, w0_2)}. */
    default void onAudioInputFormatChanged(
            EventTime eventTime, w0_2 format,
            DownloadViewModel decoderReuseEvaluation){
        // Passes on only the event time and the format; the DownloadViewModel argument is dropped,
        // so an override of onAudioInputFormat never sees it.
        onAudioInputFormat(eventTime, format);
    }

    /**
     * Empty target of the forwarding in onAudioInputFormatChanged.
     */
    default void onAudioInputFormat(
            EventTime eventTime, w0_2 format){
    }

    default void onAudioPositionAdvancing(
            EventTime eventTime,
            int sessionId,
            long playoutStartSystemTimeMs) {}

    /**
     * The DRM callbacks carry no session argument; only onDrmSessionManagerError adds an
     * Exception.
     */
    default void onDrmSessionReleased(EventTime eventTime) {
    }

    default void onDrmSessionAcquired(EventTime eventTime) {
    }

    default void onDrmKeysRestored(EventTime eventTime) {
    }

    default void onDrmSessionManagerError(EventTime eventTime, Exception error) {
    }

    default void onDrmKeysRemoved(EventTime eventTime) {
    }

    default void onAudioAttributesChanged(
            EventTime eventTime,
            AudioAttributeSet audioAttributes){
    }

    /**
     * Receives the error as a plain Exception, as onDrmSessionManagerError does, not as the
     * ExoPlaybackException that onPlayerError takes.
     */
    default void onAudioSinkError(EventTime eventTime, Exception error) {
    }

    /**
     * @param audioSessionId the audio session id.
     */
    default void onAudioSessionId(EventTime eventTime, int audioSessionId) {}

    /**
     * The volume arrives as a float, and nothing here clamps or checks its range.
     */
    default void onVolumeChanged(EventTime eventTime, float volume)
    {}


    default void onDroppedFrames(
            EventTime eventTime, long elapsedMs, int videoFrameProcessingOffset)
    {}

    default void onVideoDecoderReleased(
            EventTime eventTime,
            int trackType,
            long decoderReleasedTimestampMs,
            long decoderReleasedRealtimeMs){
    }

    /**
     * Counts dropped frames as a long, unlike onDroppedFrames, which takes an elapsed time and an
     * int offset.
     */
    default void onDroppedVideoFrames(EventTime eventTime, long droppedFrames) {}

    default void onVideoSize(
            EventTime eventTime, x1_2 videoSize)
    {}

    default void onVideoDisabled(
            EventTime eventTime,
            AppUtils decoderCounters){
    }

    default void onVideoEnabled(
            EventTime eventTime,
            AppUtils decoderCounters){
    }

    default void onDecoderEnabled(
            EventTime eventTime,
            int trackType,
            AppUtils decoderCounters){
    }

    default void onDecoderDisabled(
            EventTime eventTime,
            int trackType,
            AppUtils decoderCounters){
    }

    /**
     * Adds an isDrmProtected flag that onAudioDecoderInitialized lacks.
     */
    default void onVideoDecoderInitialized(
            EventTime eventTime,
            String decoderName, long initializationDurationMs, boolean isDrmProtected)
    {
    }

    default void onVideoDecoderNameChanged(
            EventTime eventTime,
            String decoderName)
    {
    }

    default void onVideoInputFormat(
            EventTime eventTime,
            w0_2 format)
    {
    }

    /**
     * Carries an index beside the format, unlike onVideoInputFormat; onVideoInputFormatChanged
     * forwards only to the variant without the index.
     */
    default void onVideoInputFormatAt(
            EventTime eventTime,
            int index, w0_2 format)
    {
    }

    /** Forwards to {@link #onVideoInputFormat(EventTime, w0_2)}. */
    default void onVideoInputFormatChanged(
            EventTime eventTime, w0_2 format,
            DownloadViewModel decoderReuseEvaluation){
        // Drops the DownloadViewModel argument in the same way as onAudioInputFormatChanged.
        onVideoInputFormat(eventTime, format);
    }

    default void onVideoFrameRate(
            EventTime eventTime,int frameRate, int trackType, int trackCount, float priority) {
    }

    /**
     * Takes no Surface, while onRenderedFirstFrame does; neither calls the other.
     */
    default void onFirstFrame(EventTime eventTime) {
    }

    /**
     * @param eventTime The event time.
     * @param output The surface the frame was rendered to.
     */
    default void onRenderedFirstFrame(EventTime eventTime, Surface output) {}

    default void onLoadDataChanged(EventTime eventTime, CategoryAudioViewModel loadData)
    {}

    default void onMetadata(EventTime eventTime, MetadataEntries metadata){}

    default void onCues(
            EventTime eventTime,
            CueData cueGroup)
    {}

    /**
     * Takes a raw List, so the element type is not checked at compile time; onCues takes a single
     * CueData instead.
     */
    default void onCuesList(
            EventTime eventTime,
            List cueGroup)
    {}

    default void onTrackSelectionParametersChanged(
            EventTime eventTime, h_2 parameters)
    {}

    default void onBandwidthEstimate(
            EventTime eventTime,
            int totalBufferedDurationMs,
            long bitrateEstimate,
            long bitrateEstimate_bytes)
    {}

    /**
     * The three load callbacks share one signature; onLoadError adds the IOException and a
     * wasRetry flag.
     */
    default void onLoadStarted(EventTime data, CategoryAudioView content, CategoryAudioViewModel list) {
    }

    default void onLoadCompleted(EventTime data, CategoryAudioView content, CategoryAudioViewModel list) {
    }

    default void onLoadCanceled(EventTime data, CategoryAudioView content, CategoryAudioViewModel list) {
    }

    /**
     * Like the load callbacks, this one names its first parameter data instead of eventTime.
     */
    default void onTracksChanged(EventTime data, TrackGroupList content, MoreItemListener item) {
    }

    /**
     * @param error The load error.
     * @param wasRetry Whether the load was retried.
     */
    default void onLoadError(
            EventTime data, CategoryAudioView content, CategoryAudioViewModel item, IOException error, boolean wasRetry) {
    }
}
