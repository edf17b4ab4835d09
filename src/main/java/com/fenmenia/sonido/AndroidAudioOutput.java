/*
 * Plays PCM through an Android AudioTrack in stream mode, behind the AudioOutput contract.
 * openWithBuffer derives the frame size and rate, builds the track through createTrack and
 * registers activity lifecycle callbacks. write feeds the track, and when the track fails,
 * restartTrack swaps in a new one; rebuilds are spaced at least a second apart, and while none
 * exists write sleeps for the length of its audio. A set of started activities drives
 * applyForeground, which pauses and empties the track in the background and resumes it on return.
 * The volatile fields are read by write, available and drain without the lock, while opening,
 * restarting, flushing, start, stop and foreground changes run synchronized.
 */
package com.fenmenia.sonido;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;

import com.fenmenia.awt.AppHost;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * La salida de audio del equipo por un {@link AudioTrack}.
 *
 * <ul>
 *   <li>Si el sistema da de baja la salida, se reabre al vuelo, a lo sumo una
 *       vez por segundo; entre tanto se deja pasar el tiempo del sonido.
 *   <li>Vigila si la aplicación está al frente: en segundo plano la salida se
 *       pausa y se vacía.
 * </ul>
 */
final class AndroidAudioOutput implements AudioOutput {

    /**
     * Kept apart from format so that open() always uses the constructor's format, even after
     * openWithFormat has used another.
     */
    private final PcmFormat defaultFormat;

    private PcmFormat format;
    /**
     * Bytes per frame, channels times bytes per sample; it stays 0 until the first open, and
     * write's whole-frame check skips that case.
     */
    private int frameSize;
    private int sampleRate;
    /**
     * The requested buffer size, reused by every createTrack call during restarts; the -1 passed
     * by open and openWithFormat lets the platform minimum win.
     */
    private int minBufferBytes;
    /**
     * Volatile because write, available and drain read it without the lock; it is null while a
     * rebuild is pending.
     */
    private volatile AudioTrack track;
    private volatile boolean open;
    private volatile boolean playing;
    /**
     * Capacity of the current track in bytes, refreshed by each createTrack.
     */
    private volatile int capacityBytes;
    /**
     * Frames handed to the current track since it was created or last flushed; pendingFrames
     * compares it with the playback head, so every flush, rebuild or move to the background resets
     * it to 0.
     */
    private volatile long framesWritten;
    /**
     * Time of the last rebuild, used to space rebuilds after a failure at least one second apart.
     */
    private long lastRecreateMillis;
    /**
     * Earliest time at which write may try again to open a track after restartTrack left none.
     */
    private long retryAtMillis;

    /** {@code true} mientras la aplicación está en segundo plano. */
    private volatile boolean inBackground;
    /**
     * Activities currently started, with weak keys so a dropped activity does not stay referenced;
     * guarded by its own monitor rather than by this.
     */
    private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (activities) {
                activities.add(activity);
            }
            // Any started activity means the application is in the foreground again.
            applyForeground(true);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            boolean oneLeft;
            synchronized (activities) {
                activities.remove(activity);
                oneLeft = !activities.isEmpty();
            }
            // Only the last stop counts as going to the background, and a stop caused by a
            // configuration change is ignored because the activity is being recreated.
            if (!oneLeft && !activity.isChangingConfigurations()) {
                applyForeground(false);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                // Also removed on destroy, so the set does not depend on having seen a matching
                // stop.
                activities.remove(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };
    /**
     * Set by registerCallbacks once registration is attempted; close unregisters through it and
     * then clears it.
     */
    private Application application;

    /** {@code defaultFormat}: el formato que usa {@link #open()}. */
    AndroidAudioOutput(PcmFormat defaultFormat) {
        this.defaultFormat = defaultFormat;
        this.format = defaultFormat;
    }

    @Override
    public synchronized void openWithBuffer(PcmFormat newFormat, int minBufferBytes)
            throws AudioOutputException {
        if (open) {
            throw new IllegalStateException("la salida de audio ya está abierta");
        }
        if (!isSupported(newFormat)) {
            throw new IllegalArgumentException("no hay una salida de audio para " + newFormat);
        }
        format = newFormat;
        // Example: stereo at 16 bits gives 2 * (16 / 8) = 4 bytes per frame; the rate is rounded
        // to whole hertz for AudioTrack.
        frameSize = newFormat.channels() * (newFormat.bitsPerSample() / 8);
        sampleRate = Math.round(newFormat.sampleRate());

        this.minBufferBytes = minBufferBytes;
        // createTrack reads format, frameSize, sampleRate and minBufferBytes, so they must be set
        // first; if it throws, open stays false and no callbacks are registered.
        track = createTrack();
        framesWritten = 0;
        open = true;
        registerCallbacks();
    }

    @Override
    public int write(byte[] data, int offset, int length) {
        // Rejects partial frames, so framesWritten and the byte arithmetic below stay
        // frame-aligned.
        if (frameSize > 0 && length % frameSize != 0) {
            throw new IllegalArgumentException(
                    "se escriben cuadros enteros: " + length + " bytes no son múltiplo de " + frameSize);
        }
        // Written as offset > data.length - length so the check cannot overflow int the way offset
        // + length could.
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new ArrayIndexOutOfBoundsException(offset + " + " + length + " de " + data.length);
        }

        int written = 0;
        // Ends as soon as close clears open, so a caller inside the loop returns with what was
        // written so far.
        while (written < length && open) {
            AudioTrack current = track;
            if (!playing) {
                // Parada: se escribe sin bloquearse lo que quepa.
                if (current == null || inBackground) {
                    break;
                }
                // A stopped output gets a single non-blocking write of whatever fits and then
                // returns, so it never blocks the caller; in the background nothing is written.
                written += writeFrames(current, data, offset + written, length - written,
                        AudioTrack.WRITE_NON_BLOCKING);
                break;
            }

            // With no track, a rebuild is tried only once retryAtMillis has passed.
            if (current == null && System.currentTimeMillis() >= retryAtMillis) {
                restartTrack(null);
                current = track;
            }
            if (current == null || inBackground) {
                // Sin salida o en segundo plano: se espera lo que duraría el
                // sonido y se da por escrito.
                sleepMillis((long) (length - written) * 1000 / ((long) frameSize * sampleRate));
                // The sleep paces the caller as if the audio had played: 4410 bytes left at 4
                // bytes per frame and 44100 Hz give 4410 * 1000 / (4 * 44100) = 25 ms; the full
                // length is reported as written.
                return length;
            }

            int wrote = writeFrames(current, data, offset + written, length - written,
                    AudioTrack.WRITE_BLOCKING);
            // A blocking write may accept only part of the data; the loop goes on with the rest.
            if (wrote > 0) {
                written += wrote;
                continue;
            }
            // When nothing was accepted, it waits 2 ms and retries; an interrupt ends the loop
            // with the count so far.
            if (wrote == 0) {
                if (!sleepMillis(2)) {
                    break;
                }
                continue;
            }
            // A negative result is an error from the track, so the track is rebuilt; restartTrack
            // does nothing if another thread has already replaced it.
            restartTrack(current);
        }
        return written;
    }

    @Override
    public int available() {
        AudioTrack current = track;
        if (!open || current == null) {
            return 0;
        }
        // Free space is the capacity minus the bytes still queued: a capacity of 8192 with 1000
        // pending frames of 4 bytes leaves 8192 - 4000 = 4192.
        return (int) Math.max(0, capacityBytes - pendingFrames(current) * frameSize);
    }

    /** Los cuadros que todavía le quedan en el {@code AudioTrack}. */
    private long pendingFrames(AudioTrack current) {
        long capacityFrames = frameSize > 0 ? capacityBytes / frameSize : 0;
        try {
            // El contador sale en 32 bits y se envuelve: la resta se hace sin
            // signo.
            long heard = current.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            // Example: framesWritten 10 against a wrapped head of 4294967280 gives (10 -
            // 4294967280) masked to 32 bits = 26 pending frames.
            long pending = (framesWritten - heard) & 0xFFFFFFFFL;
            // A gap larger than four buffers cannot be audio the buffer holds, so it is read as an
            // empty queue.
            if (pending > 4 * capacityFrames) {
                return 0;
            }
            // Otherwise the count is clamped to the buffer's capacity in frames.
            return Math.min(pending, capacityFrames);
        } catch (RuntimeException ex) {
            // A track that fails here counts as empty.
            return 0;
        }
    }

    @Override
    public void drain() {
        // The deadline is 2 s plus the time one full buffer takes to play: 8192 bytes at 4 bytes
        // per frame and 44100 Hz add 8192 * 1000 / 176400 = 46 ms.
        long deadline = System.currentTimeMillis()
                + 2000
                + (frameSize > 0 && sampleRate > 0
                ? (long) capacityBytes * 1000 / ((long) frameSize * sampleRate) : 0);
        // Polls every 5 ms and returns as soon as the output is stopped, closed or in the
        // background, has no track or nothing pending, or the thread is interrupted.
        while (open && playing && !inBackground && System.currentTimeMillis() < deadline) {
            AudioTrack current = track;
            if (current == null || pendingFrames(current) == 0 || !sleepMillis(5)) {
                return;
            }
        }
    }

    @Override
    public synchronized void flush() {
        AudioTrack current = track;
        if (current == null) {
            return;
        }
        try {
            // The track is paused first because AudioTrack.flush discards queued data only while
            // the track is paused or stopped.
            current.pause();
            current.flush();
            // The track's queue is now empty, so the frame count starts over with it.
            framesWritten = 0;
            if (playing && !inBackground) {
                current.play();
            }
        } catch (RuntimeException ex) {
        }
    }

    @Override
    public synchronized void start() {
        if (!open) {
            return;
        }
        // playing is set even in the background, so applyForeground can resume playback on return.
        playing = true;
        AudioTrack current = track;
        if (current != null && !inBackground) {
            try {
                // Exceptions from the track are ignored here; a failing track is rebuilt once
                // write gets an error from it.
                current.play();
            } catch (RuntimeException ex) {
            }
        }
    }

    @Override
    public synchronized void stop() {
        playing = false;
        // pause() calla sin vaciar la cola.
        AudioTrack current = track;
        if (current != null) {
            try {
                current.pause();
            } catch (RuntimeException ex) {
            }
        }
    }

    @Override
    public boolean isPlaying() {
        AudioTrack current = track;
        // Requires the intended state and the track's own play state to agree.
        if (open && playing && !inBackground && current != null) {
            try {
                if (current.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    return true;
                }
            } catch (RuntimeException ex) {
            }
        }
        return false;
    }

    @Override
    public void close() {
        AudioTrack current;
        // open and track are cleared under the lock so that write loops and restartTrack see the
        // closed state; the track itself is released after the lock is left.
        synchronized (this) {
            open = false;
            playing = false;
            current = track;
            track = null;
            if (application != null) {
                try {
                    application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                } catch (RuntimeException ex) {
                }
                application = null;
            }
            synchronized (activities) {
                // Forgets the activities, so a reopen starts counting again from
                // registerCallbacks.
                activities.clear();
            }
        }
        releaseTrack(current);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    // ================================================================
    // Salida al parlante del equipo.
    // ================================================================

    /**
     * {@code true} si el equipo puede sacar este formato: uno o dos canales,
     * de 4000 a 192000 Hz, y PCM de 16 bits con los bytes bajos primero o de
     * 8 bits.
     */
    static boolean isSupported(PcmFormat format) {
        if (format == null) {
            return false;
        }
        int channels = format.channels();
        int bits = format.bitsPerSample();
        float rate = format.sampleRate();
        if (channels != 1 && channels != 2) {
            return false;
        }
        // The rate is checked as a float, before openWithBuffer rounds it.
        if (rate < 4000 || rate > 192000) {
            return false;
        }
        // 16 bits needs little-endian PCM_16, 8 bits needs PCM_8; any other depth is refused.
        if (bits == 16) {
            return PcmFormat.PcmEncoding.PCM_16.equals(format.encoding())
                    && !format.bigEndian();
        }
        if (bits == 8) {
            return PcmFormat.PcmEncoding.PCM_8.equals(format.encoding());
        }
        return false;
    }

    @Override
    public PcmFormat getFormat() {
        return format;
    }

    @Override
    public void openWithFormat(PcmFormat format) throws AudioOutputException {
        // -1 lets the platform minimum decide, since createTrack takes the larger of the two.
        openWithBuffer(format, -1);
    }

    @Override
    public int capacity() {
        return capacityBytes;
    }

    @Override
    public boolean isRunning() {
        return open && playing;
    }

    @Override
    public void open() throws AudioOutputException {
        openWithBuffer(defaultFormat, -1);
    }

    private AudioTrack createTrack() throws AudioOutputException {
        int channelConfig = format.channels() == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = format.bitsPerSample() == 8
                ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // The platform minimum for this rate and layout; zero or a negative value means no track
        // can be built.
        int minimum = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (minimum <= 0) {
            throw new AudioOutputException(
                    "este equipo no da una salida de audio de " + sampleRate + " Hz");
        }
        // Nunca menos que el mínimo pedido, redondeado a cuadros enteros.
        int size = Math.max(minimum, minBufferBytes);
        // Example: a minimum of 3530 with 4-byte frames leaves a remainder of 2, so the size grows
        // to 3532.
        int remainder = size % frameSize;
        if (remainder != 0) {
            size += frameSize - remainder;
        }

        AudioTrack created;
        try {
            // Stream mode lets write feed the track in pieces, with game usage and the low-latency
            // performance mode.
            created = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(encoding)
                            .setChannelMask(channelConfig)
                            .build())
                    .setBufferSizeInBytes(size)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
        } catch (RuntimeException ex) {
            throw new AudioOutputException("no se pudo abrir la salida de audio del equipo");
        }

        // A track that was built but not initialized is released before failing, so it does not
        // keep holding the device.
        if (created.getState() != AudioTrack.STATE_INITIALIZED) {
            created.release();
            throw new AudioOutputException("no se pudo abrir la salida de audio del equipo");
        }

        try {
            // The granted size can differ from the requested one, so it is read back in frames;
            // the requested size is the fallback.
            capacityBytes = created.getBufferSizeInFrames() * frameSize;
        } catch (RuntimeException ex) {
            capacityBytes = size;
        }
        return created;
    }

    /**
     * Suelta {@code dead} y abre otro {@code AudioTrack}, si {@code dead} sigue
     * siendo el actual; con {@code null}, abre uno cuando no hay ninguno. Si el
     * anterior se reabrió hace menos de un segundo, deja el intento para después.
     */
    private synchronized void restartTrack(AudioTrack dead) {
        // Returns if the output is closed or another thread has already replaced dead; null
        // matches only when no track exists.
        if (!open || track != dead) {
            return;
        }
        // Cleared before the release, so threads reading track without the lock see no track
        // rather than a released one.
        track = null;
        releaseTrack(dead);

        long now = System.currentTimeMillis();
        // A failure within a second of the last rebuild leaves track null and postpones the
        // attempt: write sleeps through its data until retryAtMillis. The retry itself passes null
        // and is never held back.
        if (dead != null && now - lastRecreateMillis < 1000) {
            retryAtMillis = now + 1000;
            return;
        }
        lastRecreateMillis = now;
        AudioTrack fresh = null;
        try {
            fresh = createTrack();
            framesWritten = 0;
            if (playing && !inBackground) {
                fresh.play();
            }
            track = fresh;
        } catch (AudioOutputException | RuntimeException ex) {
            releaseTrack(fresh);
            // On failure track stays null and the next attempt waits a second.
            retryAtMillis = System.currentTimeMillis() + 1000;
        }
    }

    /**
     * Escribe y cuenta los cuadros escritos. En modo bloqueante devuelve el
     * error de {@code write} (o -3 si falla); si no, nunca menos de cero.
     */
    private int writeFrames(AudioTrack current, byte[] data, int offset, int length, int mode) {
        int wrote;
        try {
            wrote = current.write(data, offset, length, mode);
        } catch (RuntimeException ex) {
            // In blocking mode an exception yields a negative value, which write handles like any
            // other error by rebuilding; in non-blocking mode it yields 0.
            return mode == AudioTrack.WRITE_BLOCKING ? -3 : 0;
        }
        if (wrote > 0) {
            // Only whole frames are counted.
            framesWritten += wrote / frameSize;
        }
        // Non-blocking errors become 0, so the stopped branch of write never lowers its total.
        return mode == AudioTrack.WRITE_BLOCKING ? wrote : Math.max(0, wrote);
    }

    /**
     * Al frente o no: en segundo plano se calla y se vacía la salida; al
     * volver al frente suena otra vez si estaba sonando.
     */
    private synchronized void applyForeground(boolean nowInForeground) {
        // Set before the track is touched, so write and drain see it even when no track exists.
        inBackground = !nowInForeground;
        AudioTrack current = track;
        if (current == null) {
            return;
        }
        try {
            if (!nowInForeground) {
                // Pausing and flushing drops the queued audio, so a return to the foreground does
                // not replay stale sound.
                current.pause();
                current.flush();
                framesWritten = 0;
            } else if (playing) {
                current.play();
            }
        } catch (RuntimeException ex) {
        }
    }

    private void registerCallbacks() {
        // Without a host activity there is no lifecycle tracking, and inBackground keeps its
        // value.
        Activity activity = AppHost.activity;
        if (activity == null) {
            return;
        }
        try {
            ActivityManager.RunningAppProcessInfo entry = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(entry);
            // A process importance number above IMPORTANCE_VISIBLE means less important than
            // visible, which counts as background when the output opens.
            inBackground = entry.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            if (!inBackground) {
                synchronized (activities) {
                    // Seeds the set with the current activity, so its later stop counts as the
                    // last one.
                    activities.add(activity);
                }
            }
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (RuntimeException ex) {
            // If the lookup or the registration fails, the foreground is assumed, so audio is not
            // silenced.
            inBackground = false;
        }
    }

    private static void releaseTrack(AudioTrack current) {
        if (current != null) {
            try {
                // Pause and flush are guarded apart from release, so a failing flush still lets
                // release run.
                current.pause();
                current.flush();
            } catch (RuntimeException ex) {
            }
            try {
                current.release();
            } catch (RuntimeException ex) {
            }
        }
    }

    /** {@code false} si lo cortaron. */
    private static boolean sleepMillis(long millis) {
        if (millis <= 0) {
            return true;
        }
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so that callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
