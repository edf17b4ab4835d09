/*
 * Runs a self-check of the touch-control layout. It renders LayoutSettings into offscreen bitmaps
 * at several screen sizes and physical scales, drives the layout editor through Scene with
 * simulated taps and drags, and prints one ok/MAL line per check. The checks treat
 * SystemHelper.delay as millimetres per pixel and multiply box sizes by it. Because of that, main
 * changes that shared static and puts it back in a finally block. Each render or editor pass is
 * wrapped in LayoutSettings.beginFrame/endFrame. Any failed check makes the run print a failure
 * line and exit with status 1.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.imageio.ImageFiles;

import java.io.File;

final class LayoutChecker {

    private LayoutChecker() {}

    /**
     * Keys of the gameplay touch buttons that overlapReport requires to exist, to stay on screen
     * and not to overlap.
     */
    private static final String[] touchButtons = {
            "tactil:datos", "tactil:ajustes", "tactil:menu", "tactil:camara",
            "tactil:mas", "tactil:menos", "tactil:escudo", "tactil:chat",
            "tactil:palo", "tactil:patear", "tactil:emoji"
    };

    // args[1], when present, is the path prefix for the PNG sheets that get written
    static void main(String[] args) throws Exception {
        String out = args.length > 1 ? args[1] : null;
        // Saved so the finally block can restore the shared value afterwards.
        double oldDelay = SystemHelper.delay;
        boolean ok = true;
        try {
            SystemHelper.delay = 0;
            boolean off = true;
            // With a delay of 0 the physical size is unknown, so every one of the eight piece
            // scales must stay exactly 1.
            for (int i = 0; i < 8; i++) {
                off &= LayoutSettings.pieceScale(i) == 1;
            }
            ok &= report(off, "sin saber los mil\u00edmetros de la pantalla (la computadora) no se agranda nada");

            LayoutSettings base = new LayoutSettings();
            // Unscaled baseline at 1680×720, the 21:9 case that the next render repeats with
            // scaling on.
            BitmapImage sinEscalar = new BitmapImage(1680, 720, 1);
            SystemHelper.delay = 0;
            Scene base21 = renderLayout(base, 1680, 720, sinEscalar);
            // A nonzero millimetres-per-pixel value switches physical scaling on. The new
            // LayoutSettings is created only after it is set.
            SystemHelper.delay = 0.08472222222222223;
            LayoutSettings growing = new LayoutSettings();
            BitmapImage escalado = new BitmapImage(1680, 720, 1);
            Scene big21 = renderLayout(growing, 1680, 720, escalado);
            double delay21 = SystemHelper.delay;
            // Box arrays are [x, y, width, height], so index 3 is height and index 2 is width.
            // Multiplying by delay21 gives millimetres, and both renders use the same factor so
            // they compare on one screen.
            double ajustesAntes = base21.boxes.get("tactil:ajustes")[3] * delay21;
            double ajustesDespues = big21.boxes.get("tactil:ajustes")[3] * delay21;
            double paloDespues = big21.boxes.get("tactil:palo")[2] * delay21;
            double escudoDespues = big21.boxes.get("tactil:escudo")[2] * delay21;
            // The Settings button must grow from under 5 mm tall to at least 7.3 mm; the stick
            // must reach 19.5 mm and the shield 8.8 mm wide.
            ok &= report(ajustesAntes < 5 && ajustesDespues >= 7.3,
                    String.format("en un tel\u00e9fono de 21:9 Ajustes y Men\u00fa pasan de %.1f mm de alto a %.1f mm (se tocan con el dedo)",
                            ajustesAntes, ajustesDespues));
            ok &= report(paloDespues >= 19.5 && escudoDespues >= 8.8,
                    String.format("el palo mide %.1f mm y el escudo %.1f mm", paloDespues, escudoDespues));

            String choques = overlapReport(big21, 1680, 720);
            ok &= report(choques.isEmpty(),
                    "agrandados, ninguno se pisa con otro y todos entran en la pantalla"
                            + (choques.isEmpty() ? "" : " \u2014" + choques));
            // The scoreboard's x must fall in a 20 px window after the FPS pill's right edge. For
            // a pill [8, 6, 120, 30] the window is 128..148.
            int marcadorX = growing.scoreboardX(1680, 720);
            int[] fps = big21.boxes.get("tactil:datos");
            ok &= report(marcadorX >= fps[0] + fps[2] && marcadorX <= fps[0] + fps[2] + 20,
                    "lo que va arriba (el marcador) se corre hasta donde terminan las pastillas de FPS y PING agrandadas ("
                            + marcadorX + ")");

            // 69 mm and 53 mm over 720 px give about 0.0958 and 0.0736 mm per pixel. Each is
            // checked for overlaps on a 1600×720 screen.
            for (double alto : new double[]{69, 53}) {
                SystemHelper.delay = alto / 720;
                LayoutSettings chico = new LayoutSettings();
                String enchico = overlapReport(renderLayout(chico, 1600, 720,
                        new BitmapImage(1600, 720, 1)), 1600, 720);
                ok &= report(enchico.isEmpty(),
                        "con " + (int) alto + " mm de alto tampoco se pisan ni se salen"
                                + (enchico.isEmpty() ? "" : " \u2014" + enchico));
            }
            // 0.2 mm per pixel is 144 mm over 720 px. At that size no piece scale may drop below
            // 1.
            SystemHelper.delay = 0.2;
            boolean grandes = true;
            for (int i = 0; i < 8; i++) {
                grandes &= LayoutSettings.pieceScale(i) == 1;
            }
            ok &= report(grandes, "en una pantalla grande (una tablet) no se achica nada");
            // Back to 0 so the following renders use unscaled sizes.
            SystemHelper.delay = 0;

            // Index 3 is the piece the editor checks select through "acomodar:palo". xs[0] is left
            // unset and must still read back as NaN after the round trip.
            LayoutSettings editado = new LayoutSettings();
            editado.xs[3] = 0.5;
            editado.ys[3] = 0.5;
            editado.sizes[3] = 1.5;
            editado.sizes[0] = 1.3;
            editado.globalScale = 1.1;
            String texto = editado.serialize();
            LayoutSettings leido = new LayoutSettings();
            leido.load(texto);
            ok &= report(leido.serialize().equals(texto) && leido.sizes[3] == 1.5
                            && Double.isNaN(leido.xs[0]),
                    "ida y vuelta: se guarda y se lee igual (" + texto + ")");

            LayoutSettings roto = new LayoutSettings();
            roto.load("todos=9;palo=a:b:c;fila=0.1:0.2;emoji=2:3:99;cualquiera=1:1:1");
            ok &= report(roto.globalScale == 1.8
                            && Double.isNaN(roto.xs[3])
                            && roto.sizes[5] == 2.5 && roto.xs[5] == 1,
                    "un texto roto no rompe nada: lo que no se entiende queda de f\u00e1brica y lo que se pasa se acota");
            roto.load(null);
            ok &= report(roto.serialize().equals("todos=1.0"), "sin nada guardado, todo de f\u00e1brica");

            BitmapImage enFrame = new BitmapImage(1600, 738, 1);
            renderLayout(editado, 1600, 738, enFrame);
            float[] paloAcomodado = LayoutSettings.stickPoint();
            // Expected radius is scaleFor(1600,738) × global 1.1 × piece 1.5 × 98, within 1 px.
            // The centre must sit at half the width and half the height.
            double escala = LayoutSettings.scaleFor(1600, 738) * 1.1 * 1.5;
            ok &= report(paloAcomodado != null
                            && Math.abs(paloAcomodado[0] - 1600 / 2.0) < 1
                            && Math.abs(paloAcomodado[1] - 738 / 2.0) < 1
                            && Math.abs(paloAcomodado[2] - escala * 98) < 1,
                    "el palo corrido al medio y al 150 % queda al medio y m\u00e1s grande"
                            + (paloAcomodado == null ? "" : " (" + Math.round(paloAcomodado[0]) + ", "
                            + Math.round(paloAcomodado[1]) + " de radio " + Math.round(paloAcomodado[2]) + ")"));

            BitmapImage otroTam = new BitmapImage(1280, 720, 1);
            renderLayout(editado, 1280, 720, otroTam);
            // The same settings at 1280×720 must land at (640, 360), because positions are stored
            // as fractions of the screen.
            float[] enOtro = LayoutSettings.stickPoint();
            ok &= report(enOtro != null
                            && Math.abs(enOtro[0] - 1280 * 0.5f) < 1 && Math.abs(enOtro[1] - 720 * 0.5f) < 1,
                    "en otra pantalla sigue al medio (va en partes del ancho y del alto)");
            // A grab by pointer 7 ten pixels right of the centre must register. Touch state is
            // then cleared and an empty frame is run, so the grab does not carry into the editor
            // passes.
            ok &= report(enOtro != null && LayoutSettings.grabAt(7, enOtro[0] + 10, enOtro[1])
                            && LayoutSettings.isGrabbed(),
                    "y se lo agarra con el dedo donde est\u00e1 ahora");
            LayoutSettings.clearTouch();
            LayoutSettings.beginFrame();
            LayoutSettings.endFrame();

            LayoutSettings ed = new LayoutSettings();
            BitmapImage pantalla = new BitmapImage(1600, 738, 1);
            Scene escena = new Scene();
            // The pointer starts at (-1, -1), outside the canvas, so the first pass hovers
            // nothing.
            escena.pointerX = -1;
            escena.pointerY = -1;

            // This first editor pass fills escena.boxes with the editor hit boxes that the later
            // presses look up. While editing, stickPoint must be null.
            paintPass(ed, escena, pantalla);
            int[] palo = escena.boxes.get("acomodar:palo");
            boolean todasLasPiezas = true;
            for (String p : LayoutSettings.PIECES) {
                todasLasPiezas &= escena.boxes.containsKey("acomodar:" + p);
            }
            ok &= report(todasLasPiezas
                            && escena.boxes.containsKey("acomodar:listo")
                            && LayoutSettings.stickPoint() == null,
                    "el editor muestra las ocho piezas y Listo, y ah\u00ed el palo no se agarra (el dedo arrastra)");

            // Press at the centre of the stick's editor box, move twice, then release; each
            // paintPass handles one pointer state. The stored position must equal the release
            // point over the screen size within 0.002, e.g. (paloX + 300) / 1600.
            int paloX = palo[0] + palo[2] / 2;
            int paloY = palo[1] + palo[3] / 2;
            escena.pressX = paloX;
            escena.pressY = paloY;
            escena.pointerX = paloX;
            escena.pointerY = paloY;
            escena.pressed = true;
            paintPass(ed, escena, pantalla);
            escena.pointerX = paloX + 150;
            escena.pointerY = paloY - 60;
            paintPass(ed, escena, pantalla);
            int soltadoX = escena.pointerX = paloX + 300;
            int soltadoY = escena.pointerY = paloY - 120;
            paintPass(ed, escena, pantalla);
            escena.pressed = false;
            paintPass(ed, escena, pantalla);

            ok &= report(ed.selected == 3
                            && Math.abs(ed.xs[3] - soltadoX / 1600.0) < 0.002
                            && Math.abs(ed.ys[3] - soltadoY / 738.0) < 0.002,
                    "arrastrar el palo con el dedo lo corre y lo deja elegido ("
                            + Math.round(ed.xs[3] * 1600.0) + ", "
                            + Math.round(ed.ys[3] * 738.0) + ")");

            // Tapping the middle of the Tamaño bar must set the size to 1.3. drawEditor must also
            // return false there, meaning the editor stays open.
            int[] tam = escena.boxes.get("acomodar:tamano");
            boolean levantoElDedo = pressAt(ed, escena, pantalla, tam);
            ok &= report(tam != null && Math.abs(ed.sizes[3] - 1.3) < 1e-9
                            && !levantoElDedo,
                    "tocar la barra del Tama\u00f1o lo cambia (" + Math.round(ed.sizes[3] * 100.0) + " %)");
            pressAt(ed, escena, pantalla, escena.boxes.get("acomodar:opacidad"));
            ok &= report(Math.abs(ed.opacities[3] - 0.5) < 1e-9,
                    "y la de la Opacidad (" + Math.round(ed.opacities[3] * 100.0) + " %)");

            // Apagar disables index 3. A gameplay render must then report a zero radius, and
            // grabAt at the stored spot must fail.
            pressAt(ed, escena, pantalla, escena.boxes.get("acomodar:apagar"));
            boolean apagado = ed.disabled[3];
            BitmapImage sinPalo = new BitmapImage(1600, 738, 1);
            renderLayout(ed, 1600, 738, sinPalo);
            float[] puntoSinPalo = LayoutSettings.stickPoint();
            boolean noSeAgarra = puntoSinPalo != null && puntoSinPalo[2] == 0
                    && !LayoutSettings.grabAt(9, (float) (ed.xs[3] * 1600.0),
                    (float) (ed.ys[3] * 738.0));
            LayoutSettings.clearTouch();
            ok &= report(apagado && noSeAgarra,
                    "\"Deshabilitar bot\u00f3n\" lo saca del juego: el palo no est\u00e1 y un dedo ah\u00ed no agarra nada");

            // Switch the grid on, then drag the chat piece (index 2) by (+133, −57). The drop must
            // snap to multiples of paso = round(scaleFor × 40) in both axes.
            pressAt(ed, escena, pantalla, escena.boxes.get("acomodar:cuadricula"));
            int[] chat = escena.boxes.get("acomodar:chat");
            escena.pressX = chat[0] + chat[2] / 2;
            escena.pressY = chat[1] + chat[3] / 2;
            escena.pointerX = escena.pressX;
            escena.pointerY = escena.pressY;
            escena.pressed = true;
            paintPass(ed, escena, pantalla);
            escena.pointerX += 133;
            escena.pointerY -= 57;
            paintPass(ed, escena, pantalla);
            escena.pressed = false;
            paintPass(ed, escena, pantalla);
            int paso = (int) Math.round(LayoutSettings.scaleFor(1600, 738) * 40.0);
            double xAcomodado = ed.xs[2] * 1600.0;
            double yAcomodado = ed.ys[2] * 738.0;
            boolean enGrilla = ed.gridOn
                    && Math.abs(xAcomodado / paso - Math.round(xAcomodado / paso)) < 1e-6
                    && Math.abs(yAcomodado / paso - Math.round(yAcomodado / paso)) < 1e-6;
            ok &= report(enGrilla,
                    "con la cuadr\u00edcula, la pieza soltada queda sobre la cuadr\u00edcula ("
                            + Math.round(xAcomodado) + ", " + Math.round(yAcomodado) + " cada " + paso + ")");

            // Dragging the shield to (−500, −500) must still leave its box no more than 7 px past
            // the top-left edges.
            int[] escudo = escena.boxes.get("acomodar:escudo");
            escena.pressX = escudo[0] + escudo[2] / 2;
            escena.pressY = escudo[1] + escudo[3] / 2;
            escena.pointerX = escena.pressX;
            escena.pointerY = escena.pressY;
            escena.pressed = true;
            paintPass(ed, escena, pantalla);
            escena.pointerX = -500;
            escena.pointerY = -500;
            paintPass(ed, escena, pantalla);
            escena.pressed = false;
            paintPass(ed, escena, pantalla);
            int[] escudoEnBorde = escena.boxes.get("acomodar:escudo");
            ok &= report(escudoEnBorde != null && escudoEnBorde[0] + 6 >= -1
                            && escudoEnBorde[1] + 6 >= -1,
                    "arrastrado afuera de la pantalla, queda pegado al borde (no se pierde)");

            if (out != null) {
                ImageFiles.writeImageToFile(pantalla, "png", new File(out.replace(".png", "") + "-editor.png"));
            }
            // pressAt returns drawEditor's result, which must be true after Listo.
            ok &= report(pressAt(ed, escena, pantalla,
                            escena.boxes.get("acomodar:listo")),
                    "LISTO avisa que se termin\u00f3");
            String guardado = ed.serialize();
            // The palo entry is expected to contain ":1.3:0.5:1", i.e. size, opacity and disabled
            // flag, and the grid flag must be saved.
            ok &= report(guardado.contains(":1.3:0.5:1") && guardado.contains("escudo=")
                            && guardado.contains("grilla=1"),
                    "y lo que se acomod\u00f3 queda para guardar (" + guardado + ")");
            LayoutSettings otroDia = new LayoutSettings();
            otroDia.load(guardado);
            ok &= report(otroDia.serialize().equals(guardado)
                            && otroDia.disabled[3] && otroDia.opacities[3] == 0.5,
                    "y se vuelve a leer igual (la opacidad y deshabilitado incluidos)");

            pressAt(ed, escena, pantalla,
                    escena.boxes.get("acomodar:todo"));
            ok &= report(ed.serialize().equals("todos=1.0") && ed.selected == -1,
                    "Restablecer vuelve todo a como ven\u00eda");

            if (out != null) {
                ImageFiles.writeImageToFile(sinEscalar, "png", new File(out.replace(".png", "") + "-21x9-antes.png"));
                ImageFiles.writeImageToFile(escalado, "png", new File(out.replace(".png", "") + "-21x9-ahora.png"));
                System.out.println("hoja: " + out.replace(".png", "") + "-{21x9-antes,21x9-ahora,editor}.png");
            }
        } finally {
            // Restored even when a check throws, since the value is shared static state.
            SystemHelper.delay = oldDelay;
        }
        System.out.println(ok ? "ACOMODAR BIEN" : "ACOMODAR: HAY ALGO MAL");
        if (!ok) System.exit(1);
    }

    /**
     * Renders the gameplay layout, not the editor, on a fresh Scene over a filled background.
     * Stats settings are forced so the FPS/ping pills are laid out. Returns the scene, whose boxes
     * map keys to [x, y, w, h].
     */
    private static Scene renderLayout(LayoutSettings ls, int w, int h, BitmapImage imagen) {
        Scene escena = new Scene();
        escena.pointerX = -1;
        escena.pointerY = -1;
        CanvasGraphics g = imagen.createRaster();
        g.setColor(new Color(0x2B3A40));
        g.fillRect(0, 0, w, h);
        escena.beginDraw();
        LayoutSettings.beginFrame();
        ls.refreshRate = "120";
        ls.fpsRange = "30-60";
        ls.showStats = true;
        ls.renderScene(g, escena, w, h, true, false, false);
        LayoutSettings.endFrame();
        g.dispose();
        return escena;
    }

    /**
     * One editor frame using the scene's current pointer and press state. Returns drawEditor's
     * result, which the checks expect to be true only after Listo.
     */
    private static boolean paintPass(LayoutSettings ls, Scene escena, BitmapImage imagen) {
        CanvasGraphics g = imagen.createRaster();
        escena.beginDraw();
        LayoutSettings.beginFrame();
        boolean editando = ls.drawEditor(g, escena, imagen.getWidth(), imagen.getHeight());
        LayoutSettings.endFrame();
        g.dispose();
        return editando;
    }

    /**
     * Taps the centre of a box through Scene.touch and runs one editor pass; a null box returns
     * false without drawing. For [100, 40, 200, 30] it taps (200, 55).
     */
    private static boolean pressAt(LayoutSettings ls, Scene escena, BitmapImage imagen, int[] caja) {
        if (caja == null) return false;
        int x = caja[0] + caja[2] / 2;
        int y = caja[1] + caja[3] / 2;
        escena.pointerX = x;
        escena.pointerY = y;
        escena.touch(x, y, false);
        return paintPass(ls, escena, imagen);
    }

    /**
     * Returns a space-separated list of problems: missing keys, boxes more than 1 px off screen,
     * and overlapping pairs joined by ×. An empty string means the layout passed. The overlap test
     * is strict: [0,0,10,10] and [10,0,10,10] only share an edge (10 < 10 fails), so they are not
     * reported.
     */
    private static String overlapReport(Scene escena, int w, int h) {
        StringBuilder sb = new StringBuilder();
        for (String b : touchButtons) {
            int[] caja = escena.boxes.get(b);
            if (caja == null) {
                sb.append(" falta ").append(b);
                continue;
            }
            if (caja[0] < -1 || caja[1] < -1 || caja[0] + caja[2] > w + 1 || caja[1] + caja[3] > h + 1) {
                sb.append(" se sale ").append(b);
            }
        }
        for (int i = 0; i < touchButtons.length; i++) {
            for (int j = i + 1; j < touchButtons.length; j++) {
                int[] a = escena.boxes.get(touchButtons[i]);
                int[] c = escena.boxes.get(touchButtons[j]);
                if (a == null || c == null) continue;
                if (a[0] < c[0] + c[2] && c[0] < a[0] + a[2]
                        && a[1] < c[1] + c[3] && c[1] < a[1] + a[3]) {
                    sb.append(' ').append(touchButtons[i]).append('\u00d7').append(touchButtons[j]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns its input so callers can fold each result into ok with &=.
     */
    private static boolean report(boolean bien, String que) {
        System.out.println((bien ? "ACOMODAR ok: " : "ACOMODAR MAL: ") + que);
        return bien;
    }
}
