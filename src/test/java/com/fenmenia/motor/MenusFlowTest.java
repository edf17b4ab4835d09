/*
 * Drives the menus end to end under Robolectric, against a local web server that WebLocal starts
 * with preset accounts. Each test builds Settings, MotorWebClient, Scene and Menus over a fresh
 * temporary directory. Input goes through frame(), which redraws the menus onto a 1280x720 bitmap
 * so that scene.boxes holds the named rectangles of that frame. tap() then touches the centre of
 * the first box matching a prefix, and type() and tecla() feed characters and keys. Web answers
 * arrive asynchronously, so await() keeps drawing frames until a condition holds or 15 seconds
 * pass.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.ShapeTransform;
import com.fenmenia.awt.event.KeyEvent2;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.imageio.ImageFiles;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.web.WebLocal;

/**
 * The menus as the window runs them, one job per test: frames drawn on a real canvas, taps on the
 * boxes the last frame labelled, keys and typed text, against the local stand-in of the web.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusFlowTest {

    /**
     * The screen size every frame is drawn at; the width assertions on areaDelJuego compare
     * against W.
     */
    private static final int W = 1280, H = 720;
    private WebLocal stand;
    private Path dir;
    private Settings settings;
    private MotorWebClient web;
    private Scene scene;
    private Menus menus;
    /**
     * One bitmap is reused for every frame, and each frame takes a fresh raster over it.
     */
    private final BitmapImage screen = new BitmapImage(W, H, 1);
    /**
     * Collects each link handed to menus.alEntrarASala, so the rooms test can check that exactly
     * one join happened and with which link.
     */
    private final List<String> joined = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Only "ana" carries fields beyond the password, and the Pantalla tests rely on her owning
        // barro and olimpia; "beto" has only a password, so the locked-items test sees both as not
        // owned.
        stand = WebLocal.start("--cuenta", "ana:clave1:500:barro,olimpia", "--cuenta", "beto:clave2");
        // The client finds the site through this property, so it is set before open() builds the
        // client.
        System.setProperty("motor.web", stand.base());
        // A fresh directory per test keeps one test's saved settings and session out of the next.
        dir = Files.createTempDirectory("menus");
        open();
    }

    @After
    public void stop() {
        // Cleared so that nothing run later resolves the address of a stopped server.
        System.clearProperty("motor.web");
        stand.stop();
    }

    /** Starts the menus as the program does, on the settings kept in dir. */
    private void open() {
        // Settings read the file kept in dir, so calling open() again on the same dir sees what
        // earlier menus saved, which is how the restart test works.
        settings = new Settings(dir.resolve("ajustes.properties"));
        web = new MotorWebClient(settings);
        web.start();
        scene = new Scene();
        menus = new Menus(scene, settings, web, null);
        // Joins are recorded instead of being acted on, so the test can read the link afterwards.
        menus.alEntrarASala = joined::add;
    }

    private void frame() {
        // A fresh raster over the same bitmap each frame; it is disposed at the end.
        CanvasGraphics g = screen.createRaster();
        // beginDraw runs before the menus and overlays draw, so the boxes read after frame()
        // belong to this frame.
        scene.beginDraw();
        menus.dibujar(g, W, H);
        scene.drawOverlays(g, H);
        g.dispose();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            // On timeout the message lists the box names of the last frame, which shows which
            // screen was up.
            assertTrue("no llegó a tiempo; zonas: " + scene.boxes.keySet(), System.currentTimeMillis() < end);
            // Frames are drawn while waiting because boxes only change when the menus draw, so a
            // web answer shows up only in a later frame.
            frame();
            Thread.sleep(20);
        }
    }

    /** The first box of this frame whose name starts with prefix, waiting for it. */
    private String box(String prefix) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        await(() -> {
            // "First" follows the iteration order of the keySet, so a prefix should be specific
            // enough to match a single box.
            found[0] = scene.boxes.keySet().stream().filter(k -> k.startsWith(prefix)).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    private void tap(String prefix) throws InterruptedException {
        // Draws first so the lookup sees the current screen; box() may keep drawing until a match
        // appears.
        frame();
        int[] b = scene.boxes.get(box(prefix));
        // Touches the centre of the box: a box {100, 200, 80, 40} is touched at (140, 220).
        scene.touch(b[0] + b[2] / 2, b[1] + b[3] / 2, false);
        // A second frame draws the result of the tap, so the next lookup sees the new boxes.
        frame();
    }

    private void type(String text) {
        // Each character must be taken by the menus; a false return, for example when no field has
        // focus, fails the test.
        for (char c : text.toCharArray()) assertTrue(menus.caracter(c));
    }

    private void enterWithAccount() throws InterruptedException {
        enterWithAccount("ana", "clave1");
    }

    private void enterWithAccount(String nick, String password) throws InterruptedException {
        // Draws once so the entry screen exists and its nick field has focus for typing.
        frame();
        type(nick);
        // Tab moves focus from the nick field to the password, and Enter submits both.
        menus.tecla(KeyEvent2.VK_TAB);
        type(password);
        menus.tecla(KeyEvent2.VK_ENTER);
        // A non-null game area means the menus have let the player in.
        await(() -> menus.areaDelJuego(W, H) != null);
    }

    private void enterAsGuest(String name) throws InterruptedException {
        // Guest entry taps the name field explicitly, unlike the account entry, which types into
        // the focused nick.
        tap("campo:p-nombre");
        type(name);
        tap("Jugar");
        await(() -> menus.areaDelJuego(W, H) != null);
    }

    @Test
    public void logsInFromTheEntryScreen() throws Exception {
        // Before anyone enters, there is no game area.
        assertNull(menus.areaDelJuego(W, H));
        enterWithAccount();
        assertTrue(web.isLoggedIn());
        assertEquals("cuenta", web.entryMode());
        assertEquals("ana", menus.nick());
    }

    @Test
    public void playsAsAGuestWithAFreeName() throws Exception {
        tap("campo:p-nombre");
        type("ana");
        tap("Jugar");
        // "ana" has an account, so the guest name is refused with a notice and the game area stays
        // null.
        box("aviso:Ese nombre tiene cuenta");
        assertNull(menus.areaDelJuego(W, H));
        // Backspace removes the last letter: "ana" becomes "an", and typing "ita" gives "anita",
        // which is free.
        menus.tecla(KeyEvent2.VK_BACK_SPACE);
        type("ita");
        tap("Jugar");
        await(() -> menus.areaDelJuego(W, H) != null);
        assertEquals("invitado", web.entryMode());
        assertEquals("anita", menus.nick());
        assertFalse(web.isLoggedIn());
    }

    @Test
    public void goesLan() throws Exception {
        tap("campo:p-nombre");
        type("Lola");
        // LAN entry needs no web answer, so the game area is checked at once, without await.
        tap("Sin internet (LAN)");
        assertNotNull(menus.areaDelJuego(W, H));
        assertTrue(web.lanMode);
        assertEquals("Lola", menus.nick());
    }

    @Test
    public void aSettingHoldsAfterARestartAndGovernsItsPart() throws Exception {
        enterWithAccount();
        // While the side bar is shown, the game area is narrowed by the lobby panel's width.
        assertEquals(W - LobbyScreen.PANEL_WIDTH, menus.areaDelJuego(W, H)[2]);
        // F1 opens the menu, and the tabs are reached through their "hoja:" boxes.
        menus.tecla(KeyEvent2.VK_F1);
        tap("hoja:Pantalla");
        String mode = "Cómo se ve ÑandutíHax";
        tap(mode);
        // The list is tapped by position, with rows taken as 34 px apart: 2 * 34 + 17 lands in the
        // middle of the third row.
        int[] list = scene.boxes.get(box("lista:" + mode));
        // The third option takes the side bar away.
        scene.touch(list[0] + 20, list[1] + 2 * 34 + 17, false);
        frame();
        frame();
        // A new Settings over the same file reads from disk, so this checks that the choice was
        // written to the file, not only held in memory.
        assertEquals("no", new Settings(dir.resolve("ajustes.properties")).getString("nh_modo", null));
        // Without the side bar, the game area spans the whole width.
        assertEquals(W, menus.areaDelJuego(W, H)[2]);
        // The session and the mode are read again on the next start.
        open();
        // After the rebuild, the game area is full width straight away, with no new login or
        // choice.
        assertEquals(W, menus.areaDelJuego(W, H)[2]);
    }

    @Test
    public void everyTabShowsAndTheKeyEditorBindsAKey() throws Exception {
        enterAsGuest("Pepe");
        menus.tecla(KeyEvent2.VK_F1);
        // A phone (an activity with a touch screen, as Robolectric's is) gets the touch controls tab.
        // The rooms tab lists rooms only when one is open (theRoomsTabListsTheRoomsAndAClickJoins).
        String[] marks = {"Límite de cuadros por segundo", "Tema de ÑandutíHax",
                TouchSupport.ENABLED ? "Acomodar los controles" : "Cambiar las teclas", null,
                "Mirar la tienda", "campo:nick", "Entrar con mi cuenta", "novedad:"};
        // marks is matched index by index with MainMenuPanel.tabTitles; a null entry skips the
        // check for the rooms tab, and reordering the tabs would break this loop.
        for (int i = 0; i < marks.length; i++) {
            tap("hoja:" + MainMenuPanel.tabTitles[i]);
            if (marks[i] != null) box(marks[i]);
        }
        tap("hoja:Controles");
        // With touch support the key editor is opened directly; otherwise the test goes through
        // the button on the Controles tab.
        if (TouchSupport.ENABLED) {
            menus.panel.closeMenu();
            menus.openKeyBindings();
        } else {
            tap("Cambiar las teclas");
        }
        // Either way, the panel's menu must be closed once the editor is up.
        assertFalse(menus.panel.menuOpen);
        // Tapping the "mas:" box of the Up action makes the editor wait for a key.
        tap("mas:Up");
        box("Press a key");
        assertTrue(menus.tecla(KeyEvent2.VK_W));
        // Pressing W stores a binding from "KeyW" to "Up" in the settings key map that getKeys(1)
        // returns.
        assertEquals("Up", settings.getKeys(1).get("KeyW"));
        tap("Close");
        frame();
        // After Close, the editor's Input tab box is no longer drawn.
        assertFalse(scene.boxes.containsKey("pestaña:Input"));
    }

    @Test
    public void theRoomsTabListsTheRoomsAndAClickJoins() throws Exception {
        // A room open on the room server, and the web listing the rooms open there.
        HostSession server = Ventana.servidorDeSalas(0);
        // Port 0 picks any free port, so the real port is read back from the server.
        System.setProperty("motor.salas", "http://127.0.0.1:" + server.getPort());
        RoomHost host = new RoomHost();
        host.openRoom();
        // The web server is restarted with --salas so it lists the rooms of this room server, and
        // motor.web is reset to its new address.
        stand.stop();
        stand = WebLocal.start("--salas", "http://127.0.0.1:" + server.getPort());
        System.setProperty("motor.web", stand.base());
        try {
            // Rebuilds the client and menus so they talk to the restarted server.
            open();
            enterAsGuest("Pepe");
            // The rooms tab only lists rooms once the client has received them from the web.
            await(() -> !web.rooms.isEmpty());
            menus.tecla(KeyEvent2.VK_F1);
            tap("hoja:Salas");
            String room = box("ir:");
            tap(room);
            assertEquals(1, joined.size());
            // The box name is "ir:" followed by the room key, so substring(3) yields the key,
            // whose link must be the one handed to alEntrarASala.
            assertEquals(web.findRoomByKey(room.substring(3)).link, joined.get(0));
            assertFalse(menus.panel.menuOpen);
        } finally {
            // The room host and server are closed in finally, so a failed assertion does not leave
            // the port open.
            host.disconnect("fin de la prueba");
            server.close();
            System.clearProperty("motor.salas");
        }
    }

    @Test
    public void theShopEquips() throws Exception {
        enterWithAccount();
        menus.tecla(KeyEvent2.VK_F1);
        tap("hoja:Tienda");
        // The balance box appears once the account's shop data has loaded, before any item is
        // tapped.
        box("saldo:");
        String shirt = "\uD83D\uDC55 Camiseta";
        tap(shirt);
        int[] list = scene.boxes.get(box("lista:" + shirt));
        // The second option is the first shirt the account owns.
        scene.touch(list[0] + 20, list[1] + 34 + 17, false);
        frame();
        // Equipping goes through the web, so the test waits for inventory slot 0, the slot the
        // shirt goes to, to report it.
        await(() -> web.inventory.slots[0].equippedId != null);
        assertEquals("camiseta-franjas", web.inventory.slots[0].equippedId);
    }

    @Test
    public void thePantallaTabOffersTheOwnedPitchAndCrowdAndTheMatchShowsTheCrowd() throws Exception {
        enterWithAccount();
        menus.tecla(KeyEvent2.VK_F1);
        tap("hoja:Pantalla");
        // Both boxes appear only once the account's ownership has loaded.
        await(() -> scene.boxes.containsKey("estadio:barro") && scene.boxes.containsKey("hinchada:olimpia"));
        tap("estadio:barro");
        tap("hinchada:olimpia");
        // The pitch goes into the "cancha" slot and the crowd into the "estadio" slot; inventory
        // is checked for null first because it arrives from the web.
        await(() -> web.inventory != null && "barro".equals(web.inventory.slots[MotorWebClient.indexOfCategory("cancha")].equippedId)
                && "olimpia".equals(web.inventory.slots[MotorWebClient.indexOfCategory("estadio")].equippedId));
        // A new FieldRenderer reads only the settings, so this checks that the equipped crowd
        // reached the settings used by the match.
        FieldRenderer match = new FieldRenderer();
        match.applySettings(settings);
        assertEquals("olimpia", match.stadiumRenderer.team.id);
    }

    @Test
    public void thePantallaTabLocksWhatTheAccountDoesNotOwnWithItsPrice() throws Exception {
        // beto owns neither item, so both are shown locked.
        enterWithAccount("beto", "clave2");
        menus.tecla(KeyEvent2.VK_F1);
        tap("hoja:Pantalla");
        // The price arrives from the web; once olimpia's is 120, the locks are drawn.
        await(() -> Double.valueOf(120).equals(menus.getStadiumPrice("olimpia")));
        // A locked item's box name carries a ":candado" suffix.
        box("estadio:barro:candado");
        box("hinchada:olimpia:candado");
        // The second pitch entry in the list is priced at 60.
        assertEquals(60, menus.canchas.getEntries().get(1).price, 0);
    }

    @Test
    public void theAccountUploadsAnAvatarThroughTheFilePicker() throws Exception {
        File png = dir.resolve("cara.png").toFile();
        // A real 64x64 PNG file supplies the bytes that the content resolver will hand out for the
        // photo's URI.
        ImageFiles.writeImageToFile(new BitmapImage(64, 64, 2), "png", png);
        Uri photo = Uri.parse("content://fotos.prueba/cara");
        // Registers Photos under the URI's authority, so the file's name and type can be queried.
        Robolectric.buildContentProvider(Photos.class).create("fotos.prueba");
        Actividad activity = Robolectric.buildActivity(Actividad.class).setup().get();
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new FileInputStream(png));
        enterWithAccount();
        menus.tecla(KeyEvent2.VK_F1);
        tap("hoja:Mi cuenta");
        tap("Elegir una imagen");
        // Robolectric records the picker intent instead of launching it, and the test answers it
        // with the photo's URI as if a file had been picked.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // The upload goes through the web; the avatar path is set once it succeeds, and then the
        // "mi foto" box is drawn.
        await(() -> web.profile != null && web.profile.avatarPath != null);
        box("mi foto");
    }

    @Test
    public void friendsAndNewsShow() throws Exception {
        enterWithAccount();
        menus.tecla(KeyEvent2.VK_F1);
        tap("hoja:Amigos");
        tap("campo:amigo");
        type("beto");
        tap("Mandar pedido");
        box("Cancelar:beto");
        MotorWebClient beto = new MotorWebClient(null);
        // A second client, logged in as beto, accepts ana's request from its login callback,
        // without checking the error it receives.
        beto.login("beto", "clave2", error -> beto.answerFriendRequest("ana", true));
        await(() -> {
            // Each pass asks for a refresh, so beto's acceptance reaches ana's friend list, which
            // then shows a "Quitar" box.
            web.requestRefresh();
            return scene.boxes.containsKey("Quitar:beto");
        });
        tap("hoja:Novedades");
        box("novedad:");
        // The drawer opens from the top bar; its close button leaves the stroke as it was.
        menus.tecla(KeyEvent2.VK_ESCAPE);
        tap("arriba:Amigos");
        box("cajón");
        // The stroke is read before paintOverlay and compared after, so the drawer must restore
        // any stroke it changes.
        CanvasGraphics g = screen.createRaster();
        ShapeTransform stroke = g.getStroke();
        menus.panel.paintOverlay(g, 0, 0, W, H);
        assertEquals(stroke, g.getStroke());
        box("Quitar:beto");
    }

    /** The phone's file provider in the picker test: its one file is named cara.png. */
    public static final class Photos extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its projection, gets one row with the display name cara.png.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"cara.png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
