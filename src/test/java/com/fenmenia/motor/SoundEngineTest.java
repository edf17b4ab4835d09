/*
 * Checks three things: SoundEngine's decoding of three formats, its mixer output through
 * Robolectric's ShadowAudioTrack, and the crowd level derived from a match snapshot. It also
 * checks the weather sound, with WeatherRenderer triggering the thunder. Audio is observed through
 * listeners on ShadowAudioTrack that count 16-bit samples, and waitFor polls each condition for up
 * to 20 s. Tests that redirect user.home rely on the @After method to put the original value back.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import com.fenmenia.awt.image.BitmapImage;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * SoundEngine decodes WAV, OGG and MP3 (tono.ogg and tono.mp3: 0.5 s of 440 Hz, made with sox,
 * oggenc and lame), and its mixer plays a kick, a goal and a goal sound from the web through
 * AndroidAudioOutput.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {

    /**
     * Captured when the test instance is built, before any test changes user.home.
     */
    private final String home = System.getProperty("user.home");

    @After
    public void restore() {
        System.setProperty("user.home", home);
    }

    /** 0.5 s of 440 Hz, 16-bit mono at 22050 Hz. */
    static byte[] toneWav() {
        // 11025 samples make half a second at 22050 Hz.
        int n = 11025;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: the RIFF size is 36 plus the data, followed by a 16-byte fmt chunk with
        // PCM tag 1, one channel, 22050 Hz, byte rate 44100 (22050 × 2), block align 2 and 16
        // bits.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        // An amplitude of 16000 keeps the tone near half of full scale, about 16000/32768 ≈ 0.49.
        for (int i = 0; i < n; i++) b.putShort((short) (16000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
        return b.array();
    }

    static byte[] resource(String name) throws Exception {
        return Streams.readAll(SoundEngineTest.class.getResourceAsStream("/sonido/" + name));
    }

    static float peak(float[] s) {
        float p = 0;
        for (float v : s) p = Math.max(p, Math.abs(v));
        return p;
    }

    @Test
    public void wavOggAndMp3DecodeToStereoAt44k() throws Exception {
        for (byte[] sound : new byte[][]{toneWav(), resource("tono.ogg"), resource("tono.mp3")}) {
            // decode returns interleaved stereo floats at 44100 Hz, so 44100 values are 22050
            // frames, or 0.5 s.
            float[] s = SoundEngine.decode(sound);
            // MP3 adds encoder padding; all are about half a second of interleaved stereo.
            assertTrue(s.length / 2.0 / 44100 > 0.45 && s.length / 2.0 / 44100 < 0.6);
            // A peak above 0.3 rules out silent or badly scaled output.
            assertTrue(peak(s) > 0.3);
        }
    }

    @Test
    public void kickGoalAndWebGoalSoundArePlayed() throws Exception {
        AtomicLong loud = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Samples are little-endian, so each odd index is a high byte; a magnitude above 8
            // means a sample of roughly 2300 or more in size.
            for (int i = 1; i < data.length; i += 2) if (Math.abs(data[i]) > 8) loud.incrementAndGet();
        });
        Path dir = Files.createTempDirectory("sonidos");
        // ResponseCache keeps the web goal sound under user.home.
        System.setProperty("user.home", dir.toString());
        Files.write(dir.resolve("kick.wav"), toneWav());
        Files.write(dir.resolve("goal.wav"), toneWav());
        SoundEngine engine = new SoundEngine(false);
        engine.loadSounds(dir);
        engine.playEvent(SoundEngine.KICK);
        engine.playEvent(SoundEngine.GOAL);
        // Waits for over 20000 loud samples, then checks that each event was counted exactly once.
        waitFor(() -> loud.get() > 20000);
        assertEquals(1, engine.counts[SoundEngine.KICK]);
        assertEquals(1, engine.counts[SoundEngine.GOAL]);

        MockWebServer web = new MockWebServer();
        // Bound to loopback on a free port; the single queued response serves the MP3 tone.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        web.enqueue(new MockResponse().setBody(new Buffer().write(resource("tono.mp3"))));
        String url = web.url("/api/sonidos/gol.mp3").toString();
        loud.set(0);
        engine.playUrlAsync(url, 1.0, 0, -1);
        // The web sound must be counted as a home goal and must reach the output before lastUrl is
        // checked.
        waitFor(() -> engine.homeGoals == 1 && loud.get() > 10000);
        assertEquals(url, engine.lastUrl);
        engine.stop();
        web.shutdown();
    }

    @Test
    public void theTribuneRisesOnlyWhenTheAttackPassesTheLastDefender() {
        // With red's rear player at -300, further toward negative x than the ball at -100, the
        // level stays 0; at -50 every red player is on the positive side of the ball and the level
        // is 0.30.
        assertEquals(0.0, attack(-300), 0);
        assertEquals(0.30, attack(-50), 0);
    }

    /** Blue nearest the ball at x -150, ball at -100, red's players at redBack and 300. */
    private static double attack(double redBack) {
        MatchState match = new MatchState();
        match.phase = 1;
        // The only physics body, at x -100.
        match.physics.bodies.add(body(-100));
        BoardState board = new BoardState();
        board.engine = match;
        for (Object[] p : new Object[][]{{Team.AZUL, -150.0}, {Team.ROJO, redBack}, {Team.ROJO, 300.0}}) {
            // Names come from the current item count: p0, p1, p2.
            Player player = new Player("p" + board.items.size(), (Team) p[0]);
            player.body = body((Double) p[1]);
            board.items.add(player);
        }
        SoundEngine engine = new SoundEngine(true);
        engine.onGameState(board);
        // The level after a single game-state update.
        return engine.peakLevel;
    }

    private static PhysicsBody body(double x) {
        PhysicsBody b = new PhysicsBody();
        b.x = x;
        return b;
    }

    /** Counts the 16-bit samples the AudioTrack gets: [0] those that are not silence, [1] all. */
    static AtomicLong[] listen() {
        AtomicLong[] line = {new AtomicLong(), new AtomicLong()};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // A sample counts as sound when either of its two bytes is nonzero; line[1] counts
            // every sample at two bytes each.
            for (int i = 1; i < data.length; i += 2) if (data[i] != 0 || data[i - 1] != 0) line[0].incrementAndGet();
            line[1].addAndGet(data.length / 2);
        });
        return line;
    }

    @Test
    public void theStormIsSilentWithNoMatchOnScreenAndThundersWhenTheDrawnStormDoes() throws Exception {
        AtomicLong[] line = listen();
        SoundEngine engine = new SoundEngine(false);
        engine.setWeather("tormenta");
        // Waits for the weather sound before taking the baseline, so the silence check starts with
        // it playing.
        waitFor(engine::hasWeather);
        long sent = line[1].get();
        // No match on screen: the line carries silence.
        waitFor(() -> line[1].get() > sent + 200_000);
        assertEquals(0, line[0].get());
        // The storm drawn: its thunder is heard.
        WeatherRenderer storm = new WeatherRenderer();
        storm.kind = "tormenta";
        storm.onThunder = engine::playThunder;
        storm.flashTimeLeft = 0;
        BitmapImage pitch = new BitmapImage(64, 64, 1);
        // Draws up to 30 times until the renderer reports a thunder, which reaches the engine
        // through onThunder.
        for (int i = 0; i < 30 && storm.thunderCount == 0; i++)
            storm.draw(pitch.createRaster(), 0, 0, 64, 64, 0, 0, 1, 0.1, null, 64, 64);
        // Only the thunder can now produce nonzero samples.
        waitFor(() -> line[0].get() > 20_000);
        engine.stop();
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 20 s pass without the condition.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
