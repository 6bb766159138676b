package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;

import java.nio.ShortBuffer;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryUtil;

/**
 * One TV's positional audio output: a streaming OpenAL source fed with blocks mixed down to mono.
 *
 * <p>Buffers are queued individually and the source only starts playing once a few are queued.
 */
final class TvAudio {
    /** Buffers queued before playback starts. */
    private static final int START_BUFFERS = 3;
    /** Queue depth at which new blocks are dropped. */
    private static final int MAX_BUFFERS = 10;
    /**
     * These are declared here because AL10 does not define them.
     */
    private static final int AL_SOURCE_DISTANCE_MODEL = 0xD000;
    private static final int AL_LINEAR_DISTANCE = 0xD003;

    /**
     * These are written by place() and read when a push applies them, possibly on another thread.
     */
    private volatile float x, y, z;
    private volatile float gain;
    private volatile float maxDistance = 32.0F;
    private volatile boolean relative;
    private volatile boolean paused;

    private int source;
    // Diagnostics, reported by describe().
    volatile int pushes, plays, lastState, lastQueued;
    /**
     * Native memory: it must be freed explicitly, and it is reallocated when a block has more
     * frames than it holds.
     */
    private ShortBuffer mono = MemoryUtil.memAllocShort(4096);

    /** Sets the position, gain and range applied on the next push. */
    void place(double x, double y, double z, float gain, float maxDistance, boolean relative) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        this.gain = gain;
        this.maxDistance = maxDistance;
        this.relative = relative;
    }

    /** Holds playback while set; playback resumes on the next push once cleared. */
    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Interleaved stereo shorts, mixed down to mono and queued at {@code sampleRate}. */
    void push(short[] stereo, int frames, double sampleRate) {
        if (frames <= 0 || !ensureSource()) {
            return;
        }
        try {
            // Finished buffers are deleted first so they no longer count toward the queue depth.
            recycle();
            // A source stops once its queue drains. Rewinding returns it to the initial state so a
            // later play starts again.
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED) {
                AL10.alSourceRewind(source); // stopped after draining: rewind so it can play again
            }
            int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
            // At MAX_BUFFERS the block is dropped, which bounds how far audio can lag.
            if (queued < MAX_BUFFERS) {
                if (mono.capacity() < frames) {
                    MemoryUtil.memFree(mono);
                    mono = MemoryUtil.memAllocShort(frames);
                }
                mono.clear();
                for (int i = 0; i < frames; i++) {
                    // Left and right are summed as ints before halving, so the sum cannot overflow
                    // a short.
                    mono.put((short) ((stereo[i * 2] + stereo[i * 2 + 1]) / 2));
                }
                mono.flip();
                int buffer = AL10.alGenBuffers();
                // OpenAL takes an integer rate, so the rate is rounded to whole hertz.
                AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, mono, (int) Math.round(sampleRate));
                AL10.alSourceQueueBuffers(source, buffer);
                queued++;
            }
            applyPlacement();
            int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
            if (paused) {
                if (state == AL10.AL_PLAYING) {
                    AL10.alSourcePause(source);
                }
            } else if (state != AL10.AL_PLAYING && queued >= START_BUFFERS) {
                AL10.alSourcePlay(source);
                plays++;
            }
            pushes++;
            lastState = state;
            lastQueued = queued;
        } catch (RuntimeException e) {
            // Audio errors are logged and otherwise ignored.
            Cartridge.LOGGER.debug("TV audio push failed", e);
        }
    }

    /**
     * Called when nothing is pushed: pauses a playing source while paused. Never starts a
     * streaming source without a push.
     */
    void idle() {
        // A missing context or a deleted source means there is nothing to pause.
        if (source == 0 || ALC10.alcGetCurrentContext() == 0L || !AL10.alIsSource(source)) {
            return;
        }
        int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
        if (paused && state == AL10.AL_PLAYING) {
            AL10.alSourcePause(source);
        }
    }

    /** Diagnostic one-liner: last source state alongside queue depth and push/play counts. */
    String describe() {
        String state = switch (lastState) {
            case AL10.AL_INITIAL -> "initial";
            case AL10.AL_PLAYING -> "playing";
            case AL10.AL_PAUSED -> "paused";
            case AL10.AL_STOPPED -> "stopped";
            default -> String.valueOf(lastState);
        };
        return "pushes " + pushes + ", plays " + plays + ", last state " + state
                + ", queued " + lastQueued + ", gain " + gain + (paused ? ", PAUSED" : "");
    }

    void close() {
        try {
            if (source != 0 && ALC10.alcGetCurrentContext() != 0L && AL10.alIsSource(source)) {
                // Stopping marks every queued buffer processed, so recycle() deletes them all
                // before the source goes.
                AL10.alSourceStop(source);
                recycle();
                AL10.alDeleteSources(source);
            }
        } catch (RuntimeException e) {
            Cartridge.LOGGER.debug("TV audio close failed", e);
        }
        source = 0;
        MemoryUtil.memFree(mono);
        // An empty buffer replaces the freed one. A later push then reallocates instead of writing
        // into freed memory, and a second close frees a live buffer.
        mono = MemoryUtil.memAllocShort(0);
    }

    private boolean ensureSource() {
        if (ALC10.alcGetCurrentContext() == 0L) {
            return false; // no OpenAL context
        }
        if (source != 0 && AL10.alIsSource(source)) {
            return true;
        }
        // Stale errors are cleared so the check below reflects only alGenSources.
        AL10.alGetError();
        source = AL10.alGenSources();
        if (AL10.alGetError() != 0) {
            source = 0;
            return false;
        }
        AL10.alSourcef(source, AL10.AL_PITCH, 1f);
        AL10.alSourcei(source, AL10.AL_LOOPING, 0); // AL_LOOPING off
        return true;
    }

    private void recycle() {
        // Only processed buffers may be unqueued; the ones still pending stay with the source.
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < processed; i++) {
            AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(source));
        }
    }

    private void applyPlacement() {
        AL10.alSourcef(source, AL10.AL_GAIN, gain);
        if (relative) {
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, 1);
            AL10.alSource3f(source, AL10.AL_POSITION, 0f, 0f, 0f);
            // A relative source at the origin sits on the listener. Distance model 0 turns off
            // attenuation.
            AL10.alSourcei(source, AL_SOURCE_DISTANCE_MODEL, 0);
        } else {
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, 0);
            AL10.alSource3f(source, AL10.AL_POSITION, x, y, z);
            AL10.alSourcei(source, AL_SOURCE_DISTANCE_MODEL, AL_LINEAR_DISTANCE);
            AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, maxDistance);
            AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1f); // rolloff factor
            // With reference 0 and rolloff 1, linear gain is 1 − distance / maxDistance. A source
            // 16 blocks away with range 32 plays at half gain.
            AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 0f); // reference distance
        }
    }
}
