package com.fenmenia.motor;

import com.fenmenia.awt.AppHost;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DisplayEnvironment;
import com.fenmenia.awt.SurfaceGraphics;
import com.fenmenia.awt.Widget;
import com.fenmenia.awt.event.KeyAdapter;
import com.fenmenia.awt.event.KeyEvent2;
import com.fenmenia.awt.event.WindowEvent;
import com.fenmenia.awt.event.WindowFocusAdapter;
import com.fenmenia.awt.image.ImageTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * El motor: arma la ventana sobre la superficie de la actividad y corre el ciclo de cuadros, o,
 * con una palabra en args[0], uno de los modos de línea de comandos.
 */
public final class Ventana {

    /** Fondo de la ventana, debajo de todo. */
    private static final Color FONDO = new Color(0x1A2B3C);

    private final Settings settings = new Settings();
    private final LogWriter log = new LogWriter(Paths.get(System.getProperty("user.home"),
            ".fenmenia", "motor", "motor.log"));
    private final MotorWebClient web = new MotorWebClient(settings);
    private final SoundEngine sonido = new SoundEngine(DisplayEnvironment.isHeadless());
    private final ResourceDownloader recursos = ResourceDownloader.create();
    private final Scene scene = new Scene();
    private final SplashScreenRenderer intro = new SplashScreenRenderer(scene);
    private final Menus menus = new Menus(scene, settings, web, recursos);
    /** Teclas apretadas y letras escritas, del hilo de eventos al del motor. */
    private final ConcurrentLinkedQueue<Integer> teclas = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Character> escritos = new ConcurrentLinkedQueue<>();
    private volatile boolean abierta = true;

    private Ventana() {
    }

    /**
     * Sin argumentos abre la ventana. Con "tactil" en args[0] corre la prueba de los controles
     * táctiles (args[1]: prefijo de las láminas PNG).
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("tactil")) {
            LayoutChecker.main(args);
            return;
        }
        new Ventana().correr();
    }

    /** El texto de un estadio que viene con el motor, por su nombre. */
    static String stadiumJson(String nombre) throws IOException {
        try (InputStream in = Ventana.class.getResourceAsStream("/estadios/" + nombre + ".json")) {
            if (in == null) throw new IOException("no hay un estadio llamado " + nombre);
            return new String(Streams.readAll(in), StandardCharsets.UTF_8);
        }
    }

    private void correr() throws InterruptedException {
        log.log("[motor] arranca");
        sonido.logger = log::log;
        aplicarAjustesDeSonido();
        // Los efectos se cargan de lo que el descargador guardó, cuando termina de prepararlo.
        recursos.listener = linea -> {
            log.log(linea);
            sonido.loadSounds(ResourceDownloader.resourceDirectory());
        };
        recursos.start(true);
        web.start();
        UpdateManager.startUpdater(log::log);
        menus.alCambiarAjustes = this::aplicarAjustesDeSonido;
        SurfaceGraphics lienzo = new SurfaceGraphics();
        Widget ventana = new Widget("motor");
        ventana.attachTo(lienzo);
        lienzo.addMouseListener(scene);
        lienzo.addMouseMotionListener(scene);
        lienzo.addWheelListener(scene);
        lienzo.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent2 e) {
                teclas.add(e.getKeyCode());
            }

            @Override
            public void keyTyped(KeyEvent2 e) {
                escritos.add(e.getKeyChar());
            }
        });
        ventana.addChangeListener(new WindowFocusAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                abierta = false;
            }
        });
        lienzo.createSurface(2);
        ImageTask superficie = lienzo.getSurface();

        // Sin presentación, la portada arranca enseguida; con ella, cuando el círculo final de la
        // presentación empieza a destaparla.
        double finIntro = settings.getBoolean("nh_presentacion", true) ? SplashScreenRenderer.MAX_TIME : 0;
        double inicioPortada = Math.min(finIntro, SplashScreenRenderer.LOADING_START);
        boolean conPortada = settings.getBoolean("nh_portada", true);
        boolean apretada = !conPortada;
        MenuScreen portada = nuevaPortada();
        long inicio = System.nanoTime();
        while (abierta) {
            long cuadro = System.nanoTime();
            double t = (cuadro - inicio) / 1e9;
            int w = AppHost.getCanvasWidth(), h = AppHost.getCanvasHeight();
            boolean enIntro = t < finIntro;
            double tPortada = Math.max(0, t - inicioPortada);
            boolean enPortada = conPortada && !portada.isReady(tPortada);
            Integer tecla;
            while ((tecla = teclas.poll()) != null) {
                if (enIntro && tecla == KeyEvent2.VK_ESCAPE) finIntro = t;
                else if (enPortada) apretada |= portada.startPress(tPortada, false);
                else menus.tecla(tecla);
            }
            Character letra;
            while ((letra = escritos.poll()) != null) {
                if (!enPortada) menus.caracter(letra);
            }

            CanvasGraphics g = (CanvasGraphics) superficie.createSource();
            scene.beginDraw();
            g.setColor(FONDO);
            g.fillRect(0, 0, w, h);
            // Los menús van debajo de la portada, que al irse los destapa.
            if (apretada) menus.dibujar(g, w, h);
            if (enPortada) {
                portada.userName = menus.nick();
                portada.loggedIn = web.isLoggedIn();
                MenuScreen.MenuAction accion = portada.render(g, w, h, tPortada);
                if (accion == MenuScreen.MenuAction.CERRAR) SystemHelper.exitApp(0);
                else if (accion == MenuScreen.MenuAction.SESION) {
                    menus.sesionDesdeLaPortada();
                    apretada |= portada.startPress(tPortada, false);
                } else if (scene.mouseClicked && !enIntro) {
                    apretada |= portada.startPress(tPortada, false);
                }
            }
            if (enIntro) {
                intro.render(g, w, h, t);
                // Un clic salta la presentación.
                if (scene.mouseClicked) finIntro = t;
            }
            scene.drawOverlays(g, h);
            g.dispose();
            superficie.execute();
            if (menus.vuelveALaPortada() && conPortada) {
                portada = nuevaPortada();
                inicioPortada = t;
                apretada = false;
            }
            esperarAlProximoCuadro(cuadro);
        }
        sonido.stop();
        log.log("[motor] se cierra");
    }

    private MenuScreen nuevaPortada() {
        MenuScreen portada = new MenuScreen(scene, intro);
        portada.versionText = UpdateManager.currentVersion();
        return portada;
    }

    /** Lleva al sonido lo que dicen los ajustes. */
    private void aplicarAjustesDeSonido() {
        sonido.masterVolume = settings.getDouble("sound_volume", 1.0);
        sonido.enabled = settings.getBoolean("sound_main", true);
        sonido.chatEnabled = settings.getBoolean("sound_chat", true);
        sonido.highlightEnabled = settings.getBoolean("sound_highlight", true);
        sonido.crowdEnabled = settings.getBoolean("sound_crowd", true);
        sonido.goalEnabled = settings.getBoolean("nh_sonido_gol", true);
        sonido.crowdVolume = settings.getDouble("nh_hinchada_volumen", 0.35);
    }

    /** Duerme hasta completar el cuadro, a la frecuencia de la pantalla o al tope de nh_fps. */
    private void esperarAlProximoCuadro(long inicioDelCuadro) throws InterruptedException {
        AppHost.CanvasSurface superficie = AppHost.canvasSurface;
        double hz = superficie != null ? superficie.hz() : 60;
        int tope = settings.getInt("nh_fps", 0);
        if (tope > 0) hz = Math.min(hz, tope);
        long resto = inicioDelCuadro + (long) (1e9 / Math.max(1, hz)) - System.nanoTime();
        if (resto > 0) Thread.sleep(resto / 1_000_000, (int) (resto % 1_000_000));
    }
}
