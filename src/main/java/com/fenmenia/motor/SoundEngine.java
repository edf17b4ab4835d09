package com.fenmenia.motor;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import com.fenmenia.http.HttpClient;
import com.fenmenia.http.HttpRequest;
import com.fenmenia.http.HttpResponse;
import com.fenmenia.sonido.AudioFactory;
import com.fenmenia.sonido.AudioOutput;
import com.fenmenia.sonido.PcmFormat;
import com.fenmenia.sonido.WavDataStream;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Plays every sound the motor makes by itself, mixed on one single audio line:
 * the six HaxBall effects, goal sounds downloaded from the web, the crowd loops,
 * the chants, the weather and the tribune loop whose level follows the play.
 *
 * <p>Effects that come in line up in a queue and are mixed together with whatever
 * is already playing. A headless engine never opens an audio line nor starts the
 * mixer thread.</p>
 */
final class SoundEngine {

    // Codes of the six HaxBall sounds, indexes into SOUND_FILES.

    /** A chat message. */
    static final int CHAT = 0;
    /** A chat message that mentions us. */
    static final int HIGHLIGHT = 1;
    /** A kick. */
    static final int KICK = 2;
    /** A goal. */
    static final int GOAL = 3;
    /** A player joins. */
    static final int JOIN = 4;
    /** A player leaves. */
    static final int LEAVE = 5;

    /** The tribune loop, looked up next to the six sounds. */
    static final String CROWD_FILE = "crowd.ogg";

    /** The rate of the mixing line. */
    static final int SAMPLE_RATE = 44_100;

    /** The six sounds, in the order of their codes. */
    static final String[] SOUND_FILES =
            {"chat.wav", "highlight.wav", "kick.wav", "goal.wav", "join.wav", "leave.wav"};

    /** Frames in each block the mixer writes to the line. */
    private static final int BLOCK_SIZE = 512;

    /** Marks a sound that could not be fetched or decoded. */
    private static final float[] EMPTY = new float[0];

    /** How many times the center crowd sound was played. */
    volatile int centerPlays;
    private int leftPos;

    private int rightPos;
    private double crowdGain;

    /**
     * Smoothed level of the chant loop.
     */
    private double chantGain;
    private int chantPos;
    private int chantIndex;
    volatile int chantCount;

    /**
     * Master volume and the switches for each kind of sound.
     */
    volatile double masterVolume = 1.0;
    volatile boolean enabled = true;
    volatile boolean chatEnabled = true;

    volatile boolean highlightEnabled = true;
    volatile boolean crowdEnabled = true;
    volatile boolean goalEnabled = true;

    /**
     * Receives the engine's log lines.
     */
    Consumer<String> logger = text -> {
    };

    /**
     * How many times each of the six sounds was asked for.
     */
    final int[] counts = new int[6];

    /**
     * How many goal sounds from the web were played.
     */
    volatile int homeGoals;

    /**
     * Length in seconds of the last goal sound played.
     */
    volatile double goalSeconds;

    /**
     * The URL of the last goal sound played.
     */
    volatile String lastUrl = "";

    /**
     * The decoded six sounds; an entry stays null when its file is missing.
     */
    private final float[][] eventSamples = new float[6][];

    /**
     * The effects that are playing or waiting for the mixer.
     */
    private final ArrayList<Clip> pending =
            new ArrayList<Clip>();
    /**
     * The crowd loops, mixed while the game is active.
     */
    private volatile float[] crowdLeft;
    private volatile float[] crowdRight;

    /**
     * A one-shot crowd sound.
     */
    private volatile float[] crowdCenter;

    /**
     * The chant loop and the one-shot chant variants.
     */
    private volatile float[] chantSamples;
    private volatile float[][] chantVariants;
    /**
     * Volumes of the crowd and of the chants.
     */
    volatile double crowdVolume = 0.35;
    volatile double chantVolume = 0.50;
    /**
     * The chosen weather's loop and its thunders, made by WeatherRenderer, and their volume.
     */
    private volatile float[] weatherLoop;
    private volatile float[][] thunders;
    private String weatherKind = "";
    private int weatherPos;
    private int thunderIndex;
    private double weatherGain;
    volatile double weatherVolume = 0.5;
    /**
     * Time in System.nanoTime() until which the game counts as active.
     */
    private volatile long activeUntil;
    private double smoothLevel;
    private double targetLevel;
    /**
     * Milliseconds the target level of the tribune is held.
     */
    private double holdTimer;
    private volatile boolean running;

    /**
     * Decoded goal sounds by URL; failed ones hold EMPTY.
     */
    private final ConcurrentHashMap<String, float[]> decodedCache =
            new ConcurrentHashMap<String, float[]>();

    /**
     * The tribune loop from crowd.ogg, whose level follows the play.
     */
    private volatile float[] crowdSamples;
    /**
     * True once all six sounds are loaded.
     */
    private volatile boolean loaded;

    /**
     * The mixer thread.
     */
    private Thread thread;
    /**
     * The highest level ever pushed for the tribune.
     */
    volatile double peakLevel;
    /**
     * Position in the tribune loop.
     */
    private int crowdPos;
    /**
     * HTTP client for the goal sounds, created on first use.
     */
    private HttpClient httpClient;

    /**
     * Queues a part of a sound for the mixer.
     */
    private void enqueue(float[] samples, int from, int to, float gain) {
        // Headless engines queue nothing and start no thread.
        if (headless || samples == null) return;
        Clip clip = new Clip();
        clip.samples = samples;
        clip.start = Math.max(0, from) & ~1;
        // Start and end are kept on whole stereo frames.
        clip.end = Math.min(samples.length, to) & ~1;
        clip.gain = gain;
        // Example: from 7 and to 7 become 6 and 6, so the clip is dropped. A range narrower than
        // one frame is never queued.
        if (clip.start >= clip.end) return;
        synchronized (pending) {
            // Keeps the queue from growing without bound.
            if (pending.size() < 48) pending.add(clip);
        }
        startThread();
    }

    /**
     * Starts the mixer thread the first time something has to be heard.
     */
    private synchronized void startThread() {
        // Headless engines and a thread already started both return here. Once a thread has been
        // created, this never starts a second one.
        if (headless || thread != null) return;
        running = true;
        thread = new Thread(this::runMixer, "sonido");
        // Daemon, so the mixer never keeps the JVM alive.
        thread.setDaemon(true);
        // NORM_PRIORITY plus 4 is priority 9.
        thread.setPriority(Thread.NORM_PRIORITY + 4);
        thread.start();
    }

    /**
     * True when no audio line may be opened.
     */
    private final boolean headless;

    SoundEngine(boolean headless) {
        this.headless = headless;
    }

    static double durationSeconds(byte[] bytes) throws Exception {
        // The result is interleaved stereo, hence the division by two for frames.
        return decode(bytes).length / 2.0 / SAMPLE_RATE;
    }

    /* ====================================================================
     * DECODING: MP3, OGG or WAV TO FLOATS AT 44.1 KHZ
     * ==================================================================== */

    /**
     * Decodes an MP3 to interleaved stereo at 44.1 kHz.
     */
    private static float[] decodeMp3(byte[] bytes) throws Exception {
        Bitstream bitstream = new Bitstream(new java.io.ByteArrayInputStream(bytes));
        Decoder decoder = new Decoder();
        FloatList left = new FloatList();
        FloatList right = new FloatList();
        int rate = 0;
        try {
            while (true) {
                Header header = bitstream.readFrame();
                if (header == null) break;
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] pcm = buffer.getBuffer();
                int count = buffer.getBufferLength();
                int channels = buffer.getChannelCount();
                // The rate of the last frame is used for the whole stream.
                rate = buffer.getSampleFrequency();
                // A trailing partial frame is dropped. Mono frames are copied to both sides.
                for (int i = 0; i + channels <= count; i += channels) {
                    // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
                    left.add(pcm[i] / 32768f);
                    right.add(channels > 1 ? pcm[i + 1] / 32768f : pcm[i] / 32768f);
                }
                bitstream.closeFrame();
            }
        } finally {
            try {
                bitstream.close();
            } catch (Exception ignored) {
            }
        }
        if (rate == 0 || left.size == 0)
            throw new IllegalStateException("no es un audio que se pueda leer (MP3, OGG o WAV)");
        return resample(new float[][]{left.data, right.data}, left.size, rate);
    }

    /**
     * Decodes an OGG Vorbis to interleaved stereo at 44.1 kHz.
     */
    private static float[] decodeOgg(byte[] bytes) throws Exception {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(bytes);

        sync.init();
        // The first page must be there in the first chunk.
        int index = sync.buffer(4096);
        int read = in.read(sync.data, index, 4096);
        sync.wrote(Math.max(0, read));
        if (sync.pageout(page) != 1) throw new IllegalStateException("no es un OGG");

        stream.init(page.serialno());
        info.init();
        comment.init();
        // Vorbis has three header packets: identification, comment and setup.

        if (stream.pagein(page) < 0
                || stream.packetout(packet) != 1
                || info.synthesis_headerin(comment, packet) < 0)
            throw new IllegalStateException("no es un OGG de audio (Vorbis)");

        int packets = 0;
        while (packets < 2) {
            while (packets < 2) {
                int result = sync.pageout(page);
                if (result == 0) break; // faltan datos
                if (result != 1) continue; // hoyo en el flujo
                stream.pagein(page);
                // The two remaining header packets.
                while (packets < 2) {
                    int r = stream.packetout(packet);
                    if (r == 0) break;
                    if (r == -1) throw new IllegalStateException("OGG roto");
                    info.synthesis_headerin(comment, packet);
                    packets++;
                }
            }
            index = sync.buffer(4096);
            read = in.read(sync.data, index, 4096);
            // The bytes ran out before the two remaining headers arrived.
            if (read <= 0 && packets < 2) throw new IllegalStateException("OGG cortado");
            sync.wrote(Math.max(0, read));
        }

        dsp.synthesis_init(info);
        block.init(dsp);
        int channels = info.channels;
        FloatList[] out = new FloatList[channels];
        // The vorbis synthesizer emits floating-point samples by channel.
        for (int c = 0; c < channels; c++) out[c] = new FloatList();
        float[][][] pcm = new float[1][][];
        int[] indexes = new int[channels];

        boolean ended = false;
        while (!ended) {
            while (!ended) {
                int result = sync.pageout(page);
                if (result == 0) break;
                if (result != -1) {
                    stream.pagein(page);
                    while (true) {
                        int r = stream.packetout(packet);
                        if (r == 0) break;
                        // A packet lost in a gap is skipped, and decoding goes on with the next
                        // one.
                        if (r == -1) continue; // packet partido: se lo salta
                        // A block that fails synthesis is not fed to the DSP, but any PCM already
                        // pending is still drained.
                        if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
                        int samples;
                        while ((samples = dsp.synthesis_pcmout(pcm, indexes)) > 0) {
                            for (int c = 0; c < channels; c++) {
                                float[] chan = pcm[0][c];
                                int start = indexes[c];
                                for (int i = 0; i < samples; i++) out[c].add(chan[start + i]);
                            }
                            dsp.synthesis_read(samples);
                        }
                    }
                    // The end-of-stream page ends decoding even if bytes remain.
                    if (page.eos() != 0) ended = true;
                }
            }
            // Feed the next chunk until the stream or the bytes run out.
            if (!ended) {
                index = sync.buffer(4096);
                read = in.read(sync.data, index, 4096);
                if (read <= 0) ended = true;
                else sync.wrote(read);
            }
        }

        float[][] channelArrays = new float[channels][];
        for (int c = 0; c < channels; c++) channelArrays[c] = out[c].data;
        // Every channel receives the same number of samples per pcmout call, so channel 0's size
        // counts the frames.
        return resample(channelArrays, out[0].size, info.rate);
    }

    /**
     * Decodes a WAV to interleaved stereo at 44.1 kHz, converting it to 16-bit PCM first.
     */
    private static float[] decodeWav(byte[] bytes) throws Exception {
        try (WavDataStream source = AudioFactory.openStream(new java.io.ByteArrayInputStream(bytes))) {
            PcmFormat base = source.getFormat();
            PcmFormat wide = new PcmFormat(
                    PcmFormat.PcmEncoding.PCM_16, base.sampleRate(),
                    16, base.channels(), base.channels() * 2, base.sampleRate(), false);
            try (WavDataStream pcm = AudioFactory.convert(wide, source)) {
                byte[] data = Streams.readAll(pcm);
                int channels = base.channels();
                // Two bytes per sample. A trailing partial frame is ignored.
                int frames = data.length / 2 / channels;
                float[][] planes = new float[channels][frames];
                for (int i = 0; i < frames; i++)
                    for (int c = 0; c < channels; c++) {
                        int p = (i * channels + c) * 2;
                        // Little-endian: the low byte is masked to unsigned and the high byte
                        // keeps its sign.
                        planes[c][i] = (short) ((data[p] & 0xFF) | (data[p + 1] << 8)) / 32768f;
                    }
                return resample(planes, frames, base.sampleRate());
            }
        }
    }

    /**
     * Decodes OGG, WAV or MP3 bytes to interleaved stereo floats at 44.1 kHz.
     */
    static float[] decode(byte[] bytes) throws Exception {
        // OGG and WAV are recognised by their magic bytes; anything else is tried as MP3.
        if (bytes.length > 4 && bytes[0] == 'O' && bytes[1] == 'g' && bytes[2] == 'g' && bytes[3] == 'S')
            return decodeOgg(bytes);
        if (bytes.length > 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F')
            return decodeWav(bytes);
        return decodeMp3(bytes);
    }

    /**
     * Linear resampling of one or two channel planes to interleaved stereo at 44.1 kHz.
     */
    private static float[] resample(float[][] channels, int frames, double fromRate) {
        if (frames <= 0 || channels.length == 0) return new float[0];
        float[] left = channels[0];
        // Mono is duplicated to both sides. Only the first two planes of a stream with more
        // channels are used.
        float[] right = channels.length > 1 ? channels[1] : left;
        // Example: 1000 frames at 22050 Hz become 2000 frames with a step of 0.5. Each output
        // frame interpolates between two source frames.
        int outFrames = (int) Math.floor(frames * (double) SAMPLE_RATE / fromRate);
        float[] out = new float[outFrames * 2];
        double step = fromRate / SAMPLE_RATE;
        for (int i = 0; i < outFrames; i++) {
            double source = i * step;
            int base = (int) source;
            // Clamped so the last output frames never read past the final source frame.
            int next = Math.min(frames - 1, base + 1);
            float fraction = (float) (source - base);
            int p = i * 2;
            out[p] = left[base] + (left[next] - left[base]) * fraction;
            out[p + 1] = right[base] + (right[next] - right[base]) * fraction;
        }
        return out;
    }

    /**
     * A sound in the mixer queue and how far it has played.
     */
    private static final class Clip {
        float[] samples;
        int start;
        int end;
        float gain;
    }

    /**
     * A growable array of floats.
     */
    private static final class FloatList {
        /**
         * Starts with 65,536 floats and doubles when full. data is usually longer than size, so
         * callers pass size along.
         */
        float[] data = new float[65_536];
        int size;

        void add(float value) {
            if (size == data.length) data = Arrays.copyOf(data, size * 2);
            data[size++] = value;
        }
    }

    /* ====================================================================
     * THE MIXER: ONE SINGLE AUDIO LINE
     * ==================================================================== */

    /**
     * Mixes the queued effects, the crowd loops, the chant and the tribune block by block
     * and writes them to the line until stopped.
     */
    private void runMixer() {
        AudioOutput out = null;
        try {
            PcmFormat format = new PcmFormat(SAMPLE_RATE, 16, 2, true, false);
            out = AudioFactory.openOutput(format);
            out.openWithBuffer(format, 8_192);
            out.start();

            float[] mix = new float[BLOCK_SIZE * 2];
            byte[] buffer = new byte[mix.length * 2];
            // Per-block smoothing of the tribune level.
            double riseRate = 1.0 - Math.pow(0.975, 0.6829398426037081);
            while (running) {
                Arrays.fill(mix, 0f);
                float[] tribune = crowdSamples;
                double amount;
                synchronized (pending) {
                    // Walks the queue backwards so removing a finished clip never shifts a clip
                    // not yet visited.
                    for (int i = pending.size() - 1; i >= 0; i--) {
                        Clip pending = this.pending.get(i);
                        // A clip gives at most one block, 1024 interleaved floats, per pass.
                        // Longer clips continue on the next block from the advanced start.
                        int available = Math.min(mix.length, pending.end - pending.start);
                        for (int k = 0; k < available; k++)
                            mix[k] += pending.samples[pending.start + k] * pending.gain;
                        pending.start += available;
                        if (pending.start >= pending.end) this.pending.remove(i);
                    }
                    // Runs under the same lock as pushLevel, which writes targetLevel and
                    // holdTimer from another thread. Each block moves the level a fixed fraction
                    // of the way toward the target.
                    smoothLevel += (targetLevel - smoothLevel) * riseRate;
                    // One block is 512 frames, about 11.61 ms at 44.1 kHz. A hold of 166.67 ms
                    // therefore lasts 15 blocks before the target drops to zero.
                    holdTimer -= 1_000.0 * BLOCK_SIZE / SAMPLE_RATE;
                    if (holdTimer <= 0) {
                        holdTimer = 0;
                        targetLevel = 0;
                    }
                    // Snaps the tail to silence so the level never decays forever once nothing
                    // holds it up.
                    if (targetLevel <= 0 && smoothLevel < 0.05) smoothLevel = 0;
                    amount = crowdEnabled ? smoothLevel : 0;
                }

                // The crowd loops fade in while the game is active and out when it stops.
                float[] left = crowdLeft;
                float[] right = crowdRight;
                boolean crowdOn = crowdEnabled && (left != null || right != null);
                double crowdTarget = crowdOn && System.nanoTime() < activeUntil ? 1.0 : 0.0;
                // Exponential fade: each block closes this fixed fraction of the gap to the
                // target. The snap below ends the fade-out at exact zero.
                crowdGain += (crowdTarget - crowdGain) * 0.007739984882842025;
                if (crowdGain < 0.001 && crowdTarget == 0.0) crowdGain = 0.0;
                if (crowdOn) {
                    float wish = (float) (crowdGain * computeGain(crowdVolume, amount));
                    if (wish > 0f) {
                        if (left != null) {
                            // Each loop array is read straight through as interleaved samples and
                            // added to both channels of the mix. Positions wrap to zero at the
                            // end.
                            for (int i = 0; i < mix.length; i++) {
                                if (leftPos >= left.length) leftPos = 0;
                                mix[i] += left[leftPos++] * wish;
                            }
                        }
                        if (right != null) {
                            for (int i = 0; i < mix.length; i++) {
                                if (rightPos >= right.length) rightPos = 0;
                                mix[i] += right[rightPos++] * wish;
                            }
                        }
                    }
                    // With crowd loops present the tribune loop stays silent.
                    amount = 0.0;
                }

                float[] chant = chantSamples;
                double chantTarget = chant != null && System.nanoTime() < activeUntil ? 1.0 : 0.0;
                chantGain += (chantTarget - chantGain) * 0.005804988662131519;
                if (chantGain < 0.001 && chantTarget == 0.0) chantGain = 0.0;
                if (chant != null && chantGain > 0.0) {
                    float level = (float) (chantGain * Math.max(0.0, Math.min(1.0, chantVolume)));
                    for (int i = 0; i < mix.length; i++) {
                        if (chantPos >= chant.length) chantPos = 0;
                        mix[i] += chant[chantPos++] * level;
                    }
                }

                float[] weather = weatherLoop;
                double weatherTarget = weather != null && System.nanoTime() < activeUntil ? 1.0 : 0.0;
                weatherGain += (weatherTarget - weatherGain) * 0.005804988662131519;
                if (weatherGain < 0.001 && weatherTarget == 0.0) weatherGain = 0.0;
                if (weather != null && weatherGain > 0.0) {
                    float level = (float) (weatherGain * Math.max(0.0, Math.min(1.0, weatherVolume)));
                    for (int i = 0; i < mix.length; i++) {
                        if (weatherPos >= weather.length) weatherPos = 0;
                        mix[i] += weather[weatherPos++] * level;
                    }
                }

                if (tribune != null && tribune.length > 1 && amount > 0) {
                    for (int i = 0; i < mix.length; i++) {
                        mix[i] += tribune[crowdPos] * (float) amount;
                        if (++crowdPos >= tribune.length) crowdPos = 0;
                    }
                }

                // A disabled or zero master still writes blocks, now of silence.
                float master = enabled ? (float) Math.max(0.0, Math.min(1.0, masterVolume)) : 0f;
                for (int i = 0; i < mix.length; i++) {
                    float sample = mix[i] * master;
                    float scaled;
                    // Clamps to the 16-bit range before conversion, so overdriven sums saturate
                    // instead of wrapping.
                    if (sample > 1f) scaled = 32767f;
                    else if (sample < -1f) scaled = -32768f;
                    else scaled = 32767f * sample;
                    int pcm = (int) scaled;
                    // Low byte first, then high byte.
                    buffer[i * 2] = (byte) pcm;
                    buffer[i * 2 + 1] = (byte) (pcm >> 8);
                }
                out.write(buffer, 0, buffer.length);
            }
        } catch (Throwable error) {
            // Any failure, including opening the line, ends the thread. The thread field stays
            // set, so startThread starts no other.
            logger.accept("[sonido] no hay salida de audio: " + ConnectionErrors.describeError(error));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * How often each sound was asked for, as name=count lines.
     */
    List<String> stats() {
        List<String> stats = new ArrayList<String>();
        // Names follow the order of the sound codes.
        String[] names = {"chat", "resaltado", "patada", "gol", "entra", "sale"};
        for (int i = 0; i < counts.length; i++) stats.add(names[i] + "=" + counts[i]);
        stats.add("deLaCasa=" + homeGoals);
        return stats;
    }

    /* ====================================================================
     * THE SIX SOUNDS
     * ==================================================================== */

    /**
     * Plays one of the six sounds, unless its switch is off.
     */
    void playEvent(int code) {
        if (code == CHAT && !chatEnabled) return;
        if (code == HIGHLIGHT && !highlightEnabled) return;
        // The count rises even when the sound is missing or nothing is queued. The code must be 0
        // to 5.
        counts[code]++;
        float[] samples = eventSamples[code];
        if (samples != null) enqueue(samples, 0, samples.length, 1f);
    }

    /**
     * A chat message: the highlight sound when it mentions us, else the chat sound.
     */
    void playChat(boolean mentionsUs) {
        // With highlights off, a mention plays the chat sound, which chatEnabled still gates.
        playEvent(mentionsUs && highlightEnabled ? HIGHLIGHT : CHAT);
    }

    /**
     * A chat sound by message type: 1 is a chat, 2 a highlight.
     */
    void playEventCode(int type) {
        // Only chatEnabled is checked here, for both types. Other types count nothing.
        if (!chatEnabled) return;
        int code = type == 1 ? CHAT
                : type == 2 ? HIGHLIGHT : -1;
        if (code >= 0) {
            counts[code]++;
            float[] samples = eventSamples[code];
            if (samples != null) enqueue(samples, 0, samples.length, 1f);
        }
    }

    /* ====================================================================
     * GOAL SOUNDS FROM THE WEB
     * ==================================================================== */

    /**
     * Fetches and plays a goal sound on its own thread.
     */
    void playUrlAsync(String url, double volume, double startSeconds, double endSeconds) {
        if (!goalEnabled || url == null || url.isEmpty()) return;
        // The fragment is stripped, so "a.mp3#x" and "a.mp3" share one cache entry.
        String cleanUrl = url.split("#")[0];
        Thread thread = new Thread(() -> playGoalSound(cleanUrl, startSeconds, endSeconds, volume),
                "sonido-de-gol");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Plays the part of a goal sound between the given seconds, from memory, from the
     * response cache or from the web.
     */
    private void playGoalSound(String cleanUrl, double startSeconds, double endSeconds, double volume) {
        try {
            // Lookup order is decoded memory, then the response cache on disk, then the web.
            float[] samples = decodedCache.get(cleanUrl);
            if (samples == null) {
                byte[] bytes = ResponseCache.getBody(cleanUrl);
                if (bytes != null) {
                    samples = decode(bytes);
                    decodedCache.put(cleanUrl, samples);
                }
            }
            if (samples == null) {
                if (httpClient == null) {
                    httpClient = HttpClient.builder()
                            .version(HttpClient.Version.HTTP_1_1)
                            .connectTimeout(Duration.ofSeconds(8))
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .build();
                }
                HttpRequest request = HttpRequest.builderFor(URI.create(cleanUrl))
                        .timeout(Duration.ofSeconds(12))
                        .header("User-Agent", "MotorFenmeNia/0.5")
                        .GET()
                        .build();
                HttpResponse<byte[]> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofByteArray());
                if (response.statusCode() != 200 && response.statusCode() != 206)
                    throw new IllegalStateException("la web contestó " + response.statusCode());
                // The limit is checked only after the whole body has been received.
                if (response.body().length > 4_000_000)
                    throw new IllegalStateException("llegó algo demasiado grande");
                samples = decode(response.body());
                decodedCache.put(cleanUrl, samples);
                // Only sounds that decoded to something are kept on disk.
                if (samples != EMPTY && samples.length > 0)
                    ResponseCache.putBody(cleanUrl, response.body());
            }
            if (samples == EMPTY || samples.length == 0) return;
            // Seconds become a frame count before doubling, so the index always lands on a left
            // sample. Example: 1.5 s gives 66150 frames, index 132300.
            int start = (int) (Math.max(0, startSeconds) * SAMPLE_RATE) * 2;
            // A negative end means play to the end of the sound.
            int end = endSeconds < 0
                    ? samples.length : Math.min(samples.length, (int) (endSeconds * SAMPLE_RATE) * 2);
            // An empty or inverted range falls back to the whole sound.
            if (start >= end) {
                start = 0;
                end = samples.length;
            }
            homeGoals++;
            lastUrl = cleanUrl;
            goalSeconds = (end - start) / 2.0 / SAMPLE_RATE;
            logger.accept(String.format(Locale.ROOT, "[sonido] gol de la casa: %.2f s de %s",
                    goalSeconds, cleanUrl.substring(cleanUrl.lastIndexOf("/api/") >= 0
                            ? cleanUrl.lastIndexOf("/api/") : 0)));
            enqueue(samples, start, end, (float) Math.max(0, Math.min(1, volume)));
        } catch (Throwable error) {
            // A failed URL is not tried again.
            decodedCache.putIfAbsent(cleanUrl, EMPTY);
            logger.accept("[sonido] el sonido de gol no se pudo tocar: "
                    + ConnectionErrors.describeError(error));
        }
    }

    /* ====================================================================
     * CROWD AND CHANTS
     * ==================================================================== */

    /**
     * Raises the tribune to the given level for a short while.
     */
    void pushLevel(double level) {
        if (level > peakLevel) peakLevel = level;
        synchronized (pending) {
            // Replaces the target instead of raising it. A 0.30 push during a hold of 1.0 lowers
            // the target, and each push restarts the 166.67 ms hold.
            targetLevel = level;
            holdTimer = 166.66666666666666; // ~0,17 s sostenido
        }
        // Pushes start the mixer only when a tribune loop exists to be heard.
        if (crowdSamples != null) startThread();
    }

    /**
     * Plays the next chant variant.
     */
    void playChant() {
        float[][] variants = chantVariants;
        if (variants == null || variants.length == 0) return;
        chantCount++;
        float[] chant = variants[chantIndex++ % variants.length];
        if (chant == null) return;
        // The variants play in turn. Example: chantVolume 0.5 gives gain 0.7. Any volume of about
        // 0.72 or more is capped at 1.0.
        enqueue(chant, 0, chant.length, (float) Math.min(1.0, Math.max(0, Math.min(1, chantVolume)) * 1.4));
    }

    /**
     * Plays the one-shot crowd sound, when there are crowd loops.
     */
    void playCenterCrowd() {
        float[] center = crowdCenter;
        if (center == null || !crowdEnabled || !hasCrowd()) return;
        centerPlays++;
        // Example: crowdVolume 0.35 gives gain 0.63. About 0.56 or more is capped at 1.0.
        enqueue(center, 0, center.length, (float) Math.min(1.0, Math.max(0, Math.min(1, crowdVolume)) * 1.8));
    }

    /**
     * A goal of the person's team: the crowd's shout and a chant.
     */
    void playCrowdGoal() {
        playCenterCrowd();
        playChant();
    }

    /**
     * Sets the crowd of a chosen club, or none. Every club shares one plain placeholder set of
     * sounds (under /sonido/hinchada/).
     */
    void setClub(boolean chosen) {
        if (chosen == hasCrowd()) return;
        if (!chosen) {
            setCrowd(null, null, null);
            setChant(null, null);
            return;
        }
        setCrowd(crowdSound("izquierda"), crowdSound("derecha"), crowdSound("grito"));
        setChant(crowdSound("canto"), new float[][]{crowdSound("festejo")});
    }

    private float[] crowdSound(String name) {
        try (java.io.InputStream in = SoundEngine.class.getResourceAsStream("/sonido/hinchada/" + name + ".wav")) {
            return decode(Streams.readAll(in));
        } catch (Throwable error) {
            logger.accept("[sonido] no se pudo leer la hinchada " + name + ": "
                    + ConnectionErrors.describeError(error));
            return null;
        }
    }

    /**
     * Sets the weather whose sounds the program makes (WeatherRenderer.ambientSound): its loop and,
     * for a storm, the thunders. They are made on a thread of their own, as that takes a while.
     */
    synchronized void setWeather(String kind) {
        if (headless || kind.equals(weatherKind)) return;
        weatherKind = kind;
        weatherLoop = null;
        thunders = null;
        Thread maker = new Thread(() -> {
            float[][] layers = WeatherRenderer.ambientSound(kind, SAMPLE_RATE);
            synchronized (this) {
                if (layers == null || !kind.equals(weatherKind)) return;
                thunders = Arrays.copyOfRange(layers, 1, layers.length);
                weatherLoop = layers[0];
                startThread();
            }
        }, "sonido-clima");
        maker.setDaemon(true);
        maker.start();
    }

    /**
     * A thunder of the weather (WeatherRenderer.onThunder).
     */
    void playThunder() {
        float[][] all = thunders;
        if (all == null || all.length == 0) return;
        float[] thunder = all[thunderIndex++ % all.length];
        enqueue(thunder, 0, thunder.length, (float) Math.max(0, Math.min(1, weatherVolume)));
    }

    /**
     * Loads the six sounds and the tribune loop from a directory; does nothing once all six are loaded.
     */
    synchronized void loadSounds(Path directory) {
        // A call after a partial load retries only the missing files, possibly from another
        // directory.
        if (loaded) return;
        int present = 0;
        for (int code = 0; code < SOUND_FILES.length; code++) {
            try {
                // Sounds already loaded are kept.
                if (eventSamples[code] != null) {
                    present++;
                    continue;
                }
                Path file = directory.resolve(SOUND_FILES[code]);
                if (!Files.isRegularFile(file)) continue;
                eventSamples[code] = decode(Files.readAllBytes(file));
                present++;
            } catch (Throwable error) {
                // A broken file only loses that one sound.
                logger.accept("[sonido] no se pudo leer " + SOUND_FILES[code] + ": "
                        + ConnectionErrors.describeError(error));
            }
        }
        try {
            Path crowdFile = directory.resolve(CROWD_FILE);
            // The tribune loop is read once. A later call never replaces it.
            if (crowdSamples == null && Files.isRegularFile(crowdFile))
                crowdSamples = decode(Files.readAllBytes(crowdFile));
        } catch (Throwable error) {
            logger.accept("[sonido] no se pudo leer la tribuna: "
                    + ConnectionErrors.describeError(error));
        }
        // True only when all six sounds decoded. A missing file keeps later calls retrying.
        loaded = present == SOUND_FILES.length;
        logger.accept("[sonido] sonidos de HaxBall: " + present + " de " + SOUND_FILES.length
                + " · tribuna: " + (crowdSamples != null ? "sí" : "no"));
    }

    /**
     * Lets the mixer thread end after its current block.
     */
    void stop() {
        // Only ends the loop. The thread field is not cleared, so later sounds do not start a new
        // mixer.
        running = false;
    }

    boolean isLoaded() {
        return loaded;
    }

    boolean hasChant() {
        return chantSamples != null;
    }


    boolean hasCrowd() {
        return crowdLeft != null || crowdRight != null;
    }
    boolean hasTribune() {
        return crowdSamples != null;
    }

    boolean hasWeather() {
        return weatherLoop != null;
    }

    /**
     * Keeps the crowd and the chant going for another 0.4 s.
     */
    void markActive() {
        // Both this and onGameState extend the active window by 400 ms from now.
        activeUntil = System.nanoTime() + 400_000_000L;
    }

    /* ====================================================================
     * THE GAME
     * ==================================================================== */

    /**
     * Follows the game: keeps the crowd going and raises the tribune on goals and on attacks
     * that have passed the last defender.
     */
    void onGameState(BoardState state) {
        MatchState mg = state == null ? null : state.engine;
        if (mg == null) return;
        activeUntil = System.nanoTime() + 400_000_000L;

        // Phase 2 with no delay holds the tribune at full level for as long as the state keeps
        // arriving.
        if (mg.phase == 2) {
            if (mg.delay > 0) return;
            pushLevel(1.0);
            return;
        }
        if (mg.phase != 1) return;

        PhysicsBody ball = mg.getBall();
        double sign = Team.ROJO.direction;
        PhysicsBody foremostRed = null;
        PhysicsBody foremostBlue = null;
        PhysicsBody nearestRed = null;
        PhysicsBody nearestBlue = null;
        double nearestRedDist = 0;
        double nearestBlueDist = 0;
        for (int i = 0; i < state.items.size(); i++) {
            Player p = state.items.get(i);
            PhysicsBody disc = p.body;
            if (disc == null) continue;
            // Squared distances are enough here, since they are only compared.
            double dx = disc.x - ball.x, dy = disc.y - ball.y;
            double dist = dx * dx + dy * dy;
            if (p.team == Team.ROJO) {
                // Each team keeps its last defender: red the disc with the smallest x times -sign,
                // blue the one with the smallest x times sign.
                if (foremostRed == null || foremostRed.x * -sign > -sign * disc.x) {
                    foremostRed = disc;
                }
                if (nearestRed == null || dist < nearestRedDist) {
                    nearestRed = disc;
                    nearestRedDist = dist;
                }
            } else if (p.team == Team.AZUL) {
                if (foremostBlue == null || foremostBlue.x * sign > sign * disc.x) {
                    foremostBlue = disc;
                }
                if (nearestBlue == null || dist < nearestBlueDist) {
                    nearestBlue = disc;
                    nearestBlueDist = dist;
                }
            }
        }
        // Both teams need at least one disc on the field for the attack checks.
        if (foremostRed == null || foremostBlue == null) return;
        if (mg.delay > 0) return;
        // Red attack: the red nearest to the ball and the ball are past the blue line.
        if (nearestRed.x > foremostBlue.x && ball.x > foremostBlue.x && 20 < ball.x)
            pushLevel(0.30);
        // Blue attack: the same on the other side.
        if (nearestBlue.x < foremostRed.x && ball.x < foremostRed.x && -20 > ball.x)
            pushLevel(0.30);
    }

    /**
     * The crowd gain for a volume and a tribune level, both clamped to 0..1.
     */
    static double computeGain(double volume, double level) {
        double c = Math.max(0, Math.min(1, volume));
        double l = Math.max(0, Math.min(1, level));
        // Level 0 still gives 55 percent of the volume. Example: volume 0.35 gives 0.1925 at level
        // 0 and 0.35 at level 1.
        return c * (0.55 + 0.45 * l);
    }

    /**
     * Sets the crowd loops and the one-shot crowd sound; arrays shorter than two samples count as none.
     */
    void setCrowd(float[] left, float[] right, float[] center) {
        // Arrays shorter than two samples are treated as absent for the looping positions.
        this.crowdLeft = left != null && left.length > 1 ? left : null;
        this.crowdRight = right != null && right.length > 1 ? right : null;
        this.crowdCenter = center != null && center.length > 1 ? center : null;
        // The one-shot center sound alone does not start the mixer.
        if (this.crowdLeft == null && this.crowdRight == null) return;
        startThread();
    }

    /**
     * Sets the chant loop and the one-shot chant variants; a loop shorter than two samples counts as none.
     */
    void setChant(float[] variant, float[][] variants) {
        this.chantSamples = variant != null && variant.length > 1 ? variant : null;
        this.chantVariants = variants;
        // A new loop starts from its beginning.
        this.chantPos = 0;
        if (this.chantSamples != null) startThread();
    }

}
