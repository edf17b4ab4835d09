package com.fenmenia.motor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StadiumJsonTest {

    /** The text of a shipped stadium, read the way Ventana.stadiumJson reads it. */
    static String json(String name) throws IOException {
        try (InputStream in = StadiumJsonTest.class.getResourceAsStream("/estadios/" + name + ".json")) {
            return new String(Streams.readAll(in), StandardCharsets.UTF_8);
        }
    }

    /** Through the wire form and back: same checksum, and re-serializing gives the same bytes. */
    private static Stadium roundTrip(Stadium s) {
        byte[] bytes = s.toBytes();
        Stadium back = Stadium.fromBytes(new ByteReader(bytes));
        assertEquals(s.checksum(), back.checksum());
        back.cachedBytes = null;
        assertArrayEquals(bytes, back.toBytes());
        return back;
    }

    @Test
    public void shippedFutsalStadiumsLoadAndTravel() throws IOException {
        for (String name : new String[] {"nanduti-futsal-x3", "nanduti-futsal-x7"}) {
            Stadium s = Stadium.fromJson(json(name));
            assertEquals(2, s.goals.size());
            assertEquals(Team.ROJO, s.goals.get(0).team);
            assertTrue(s.goals.get(0).x < 0 && s.goals.get(1).x > 0);
            // Ball first, then the four posts; the ball can be kicked and can score.
            assertEquals(5, s.discs.size());
            assertEquals(0xC1, s.discs.get(0).cGroup & 0xC1);
            assertEquals(s.name, roundTrip(s).name);
        }
    }

    @Test
    public void builtInStadiumsByIndexAndName() {
        for (int i = 0; i < Stadium.STADIUM_NAMES.length; i++) {
            Stadium s = Stadium.forIndex(i);
            assertEquals(1, s.toBytes().length);
            assertEquals(i, roundTrip(s).stadiumIndex);
            assertEquals(Stadium.STADIUM_NAMES[i], Stadium.findByName(Stadium.STADIUM_NAMES[i]).name);
        }
        assertEquals(8, Stadium.findByName("fabrica:bigrounded").stadiumIndex);
        assertNull(Stadium.findByName("Futsal"));
        // A built-in stadium sent field by field (not as its index) also travels whole.
        Stadium hockey = Stadium.forIndex(5);
        hockey.stadiumIndex = -1;
        assertTrue(roundTrip(hockey).segments.size() > 0);
    }
}
