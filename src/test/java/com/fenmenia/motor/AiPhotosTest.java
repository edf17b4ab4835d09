/*
 * Runs the bot command "ia fotos" with "-" and a PNG path in a temporary directory, then checks
 * that the file written starts with the PNG signature and holds more than 20,000 bytes.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bot tool's fotos: a sheet of twelve photos of a match, as a PNG. */
@RunWith(RobolectricTestRunner.class)
public class AiPhotosTest {

    @Test
    public void fotosWritesAPngOfAMatch() throws Exception {
        Path png = Files.createTempDirectory("ia").resolve("hoja.png");
        BotCli.runCommand(new String[]{"ia", "fotos", "-", png.toString()});
        byte[] bytes = Files.readAllBytes(png);
        // These are the first four bytes of every PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        assertTrue(bytes.length > 20_000);
    }
}
