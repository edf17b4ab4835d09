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
import java.util.Base64;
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
    private final RoomScreen sala = new RoomScreen(scene, settings, web, sonido, recursos, menus.canchas);
    /** La pantalla de entrenamiento: la IA de la casa, los circuitos, las jugadas, el tirador. */
    private final Match entreno = new Match(scene, sonido, System.nanoTime());
    private volatile boolean entrenando;
    private final GamepadPoller mandos = new GamepadPoller();
    /** Teclas apretadas y letras escritas, del hilo de eventos al del motor. */
    private final ConcurrentLinkedQueue<Integer> teclas = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Character> escritos = new ConcurrentLinkedQueue<>();
    private volatile boolean abierta = true;

    private Ventana() {
    }

    /**
     * Sin argumentos abre la ventana. Con "tactil" en args[0] corre la prueba de los controles
     * táctiles (args[1]: prefijo de las láminas PNG); con "ia", la herramienta de los bots (args[1]:
     * la orden); con "salas", el servidor de salas (args[1]: el puerto).
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("tactil")) {
            LayoutChecker.main(args);
            return;
        }
        if (args.length > 0 && args[0].equals("ia")) {
            BotCli.runCommand(args);
            return;
        }
        if (args.length > 0 && args[0].equals("salas")) {
            // El servidor de salas propio, que hace de servidor de salas (MOTOR_SALAS) en la red.
            HostSession servidor = servidorDeSalas(args.length > 1 ? Integer.parseInt(args[1]) : 0);
            System.out.println("salas en http://127.0.0.1:" + servidor.getPort());
            new java.util.concurrent.CountDownLatch(1).await();
        }
        new Ventana().correr();
    }

    /**
     * El servidor de salas propio. Además contesta GET /salas con las salas abiertas en él, cada una
     * con su código y lo último que su host mandó para la lista (en base64): de ahí arma la web la suya.
     */
    static HostSession servidorDeSalas(int puerto) throws IOException {
        HostSession servidor = HostSession.start(puerto);
        servidor.setHandler((metodo, destino, cabeceras, cuerpo, ip) -> {
            if (!metodo.equals("GET") || !destino.split("\\?")[0].equals("/salas")) return null;
            byte[] estado = servidor.getState();
            return HostSession.Response.json("{\"salas\":[" + (!servidor.hasHost() || estado == null ? ""
                    : "{\"codigo\":\"" + servidor.getToken() + "\",\"estado\":\"" + Base64.getEncoder().encodeToString(estado) + "\"}") + "]}");
        });
        return servidor;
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
        unirSalaYMenus();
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
            public void keyReleased(KeyEvent2 e) {
                // Soltada: el código en negativo.
                teclas.add(-e.getKeyCode());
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

        // La portada arranca cuando el círculo final de la presentación empieza a destaparla, o
        // cuando la presentación termina antes (apagada o saltada).
        double finIntro = settings.getBoolean("nh_presentacion", true) ? SplashScreenRenderer.MAX_TIME : 0;
        double inicioPortada = SplashScreenRenderer.LOADING_START;
        boolean conPortada = settings.getBoolean("nh_portada", true);
        boolean apretada = !conPortada;
        MenuScreen portada = nuevaPortada();
        long inicio = System.nanoTime();
        while (abierta) {
            long cuadro = System.nanoTime();
            double t = (cuadro - inicio) / 1e9;
            int w = AppHost.getCanvasWidth(), h = AppHost.getCanvasHeight();
            boolean enIntro = t < finIntro;
            inicioPortada = Math.min(inicioPortada, finIntro);
            double tPortada = Math.max(0, t - inicioPortada);
            boolean enPortada = conPortada && !portada.isReady(tPortada);
            Integer tecla;
            while ((tecla = teclas.poll()) != null) {
                if (tecla < 0) {
                    if (enPortada) continue;
                    if (entrenando) entreno.key(-tecla, false);
                    else sala.tecla(-tecla, false);
                } else if (enIntro && tecla == KeyEvent2.VK_ESCAPE) finIntro = t;
                else if (enPortada) apretada |= portada.startPress(tPortada, false);
                else if (!menus.tecla(tecla)) {
                    if (entrenando) entreno.key(tecla, true);
                    else sala.tecla(tecla, true);
                }
            }
            Character letra;
            while ((letra = escritos.poll()) != null) {
                if (!enPortada && !menus.caracter(letra)) sala.caracter(letra);
            }

            mandos.poll();
            CanvasGraphics g = (CanvasGraphics) superficie.createSource();
            scene.beginDraw();
            g.setColor(FONDO);
            g.fillRect(0, 0, w, h);
            // Los menús van debajo de la portada, que al irse los destapa.
            if (apretada) {
                int[] area = menus.areaDelJuego(w, h);
                if (area != null && entrenando) {
                    CanvasGraphics juego = g.create();
                    juego.translate(area[0], area[1]);
                    juego.clipRect(0, 0, area[2], area[3]);
                    if (entreno.draw(juego, area[2], area[3]) == Match.ScreenResult.VOLVER) entrenando = false;
                    juego.dispose();
                } else if (area != null) {
                    sala.dibujar(g, area[0], area[1], area[2], area[3]);
                }
                menus.dibujar(g, w, h);
            }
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
                inicioPortada = finIntro = t;
                apretada = false;
            }
            esperarAlProximoCuadro(cuadro);
        }
        sala.salir();
        sonido.stop();
        log.log("[motor] se cierra");
    }

    /** La pantalla de la sala con los ganchos de los menús. */
    private void unirSalaYMenus() {
        sala.nick = menus::nick;
        sala.logger = log::log;
        sala.alAbrirAjustes = menus::openKeyBindings;
        menus.alCambiarAjustes = this::aplicarAjustesDeSonido;
        menus.alEntrarASala = sala::entrar;
        // "Jugar" abre el entrenamiento; "Salas", una sala propia.
        menus.alJugar = () -> {
            sala.salir();
            entreno.playerName = menus.nick();
            entreno.settings = settings;
            entrenando = true;
        };
        menus.alAbrirSalas = () -> {
            entrenando = false;
            abrirSalaPropia();
        };
        menus.alSalirDeLaSala = sala::salir;
        menus.alAbrirMenuDeSala = sala::abrirMenu;
        menus.alMostrarElChat = sala::mostrarElChat;
        menus.alElegirEmoji = sala::elegirEmoji;
        menus.alGrabar = sala::grabar;
        menus.enPartido = () -> entrenando || sala.enPartido();
        menus.enSala = sala::enSala;
        menus.hayChatNuevo = sala::hayChatNuevo;
        menus.salaActual = sala::salaActual;
        menus.ping = sala::ping;
        menus.mandos = mandos;
        sala.mandos = mandos;
    }

    /**
     * Abre una sala propia, en la red local (LAN) o en el servidor de salas. La clave, los bots y lo
     * demás del dueño se piden después desde la sala.
     */
    private void abrirSalaPropia() {
        RoomHost propia = new RoomHost();
        String nick = menus.nick() == null ? "" : menus.nick();
        propia.clientName = nick;
        propia.roomName = "Sala de " + nick;
        propia.logger = log::log;
        // Los bots de la sala juegan con la IA entrenable de su tamaño.
        propia.setBotBrain(AiScreen.trainerFor(3, false));
        LanDiscovery.HostHandle lan = null;
        try {
            if (web.lanMode) lan = LanDiscovery.openHost(propia);
        } catch (IOException sinRed) {
            log.log("[sala] no se pudo abrir en la red: " + sinRed);
        }
        propia.openRoom();
        sala.mostrar(propia, null, lan == null ? null : lan::close);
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
        sonido.crowdVolume = sonido.chantVolume = settings.getDouble("nh_hinchada_volumen", 0.35);
        sonido.setClub(sonido.crowdEnabled && StadiumRenderer.findTeam(settings.getString("nh_hinchada", "")) != null);
        sonido.weatherVolume = settings.getDouble("nh_clima_volumen", 0.5);
        sonido.setWeather(WeatherRenderer.normalizeKind(settings.getString("nh_clima", "")));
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
