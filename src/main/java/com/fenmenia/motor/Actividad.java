package com.fenmenia.motor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.fenmenia.awt.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Actividad de entrada del motor. No usa vistas de Android propiamente
 * dichas: todo lo visible lo dibuja el motor sobre un {@link SurfaceView}
 * a pantalla completa.
 *
 * <ol>
 *   <li><b>Entrada → motor:</b> toques y teclas de Android se traducen a
 *       eventos de estilo AWT y se entregan a {@link AppHost}.</li>
 *   <li><b>Motor → pantalla:</b> el motor pide un lienzo con
 *       {@link AppHost.CanvasSurface#pedir()} y lo muestra con
 *       {@link AppHost.CanvasSurface#mostrar(Canvas)}.</li>
 * </ol>
 */
public final class Actividad extends Activity
        implements SurfaceHolder.Callback, AppHost.CanvasSurface {

    private static final int PEDIDO_DE_ARCHIVO = 4711;
    /** Alto máximo del búfer de la superficie, en píxeles. */
    private static final int ALTO_MAXIMO = 1080;
    /**
     * Static, so it outlives a recreated activity. The engine starts once per process, not once
     * per instance.
     */
    private static boolean motorEnMarcha;

    /** Lo retiene el motor entre {@link #pedir()} y {@link #mostrar(Canvas)}. */
    private final ReentrantLock candado = new ReentrantLock();
    /** Tamaño del cuadro en píxeles. */
    private volatile int ancho = 1280, alto = 720;
    private volatile float hz = 60f;
    /** px de la vista → px del cuadro (1 ⇒ el cuadro tiene el tamaño de la
     * vista; <1 ⇒ se achicó para no pasar del alto máximo). */
    private volatile float deVistaACuadro = 1f;
    private volatile SurfaceHolder superficie;
    private TouchSurfaceView vista;
    private final TouchControls controles = new TouchControls();

    /** Callback que espera el resultado del selector de archivos de Android. */
    private volatile Consumer<Path> alElegirArchivo;

    /**
     * Abre el selector de archivos de Android y, en un hilo de trabajo, copia
     * el archivo elegido a la carpeta de caché antes de entregar su ruta. Si
     * el usuario cancela o algo falla, el Consumer no se invoca.
     * `disponible` decide el tipo del selector (PNG → imágenes, lo demás `*​/*`).
     */
    void elegirArchivo(String disponible, Consumer<Path> al) {
        // Runs on the main thread. The callback is stored before the picker opens so the result
        // can find it, and a later call replaces one still pending.
        runOnUiThread(() -> {
            alElegirArchivo = al;
            boolean esImagen = disponible != null && disponible.contains(".png");
            Intent pedido = new Intent(Intent.ACTION_GET_CONTENT);
            pedido.addCategory(Intent.CATEGORY_OPENABLE);
            if (esImagen) {
                pedido.setType("image/*");
                pedido.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[] { "image/png", "image/jpeg", "image/webp" });
            } else {
                pedido.setType("*/*");
            }
            try {
                startActivityForResult(Intent.createChooser(pedido, "Elegí un archivo"), PEDIDO_DE_ARCHIVO);
            } catch (RuntimeException ninguno) {
                // If no picker can be started, the callback is dropped and never called.
                alElegirArchivo = null;
            }
        });
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        super.onActivityResult(pedido, resultado, datos);
        if (pedido != PEDIDO_DE_ARCHIVO) return;
        // The callback is taken and cleared before any check, so each pick calls it at most once
        // and a stray result finds null.
        Consumer<Path> al = alElegirArchivo;
        alElegirArchivo = null;
        if (al == null || resultado != RESULT_OK || datos == null || datos.getData() == null) return;
        Uri origen = datos.getData();
        ContentResolver resolver = getContentResolver();
        File acaso = getCacheDir();
        Thread copia = new Thread(() -> {
            try {
                // Nombre original, para conservar su extensión.
                String nombre = null;
                try (Cursor c = resolver.query(origen,
                        new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                        null, null, null)) {
                    if (c != null && c.moveToFirst()) nombre = c.getString(0);
                } catch (RuntimeException ninguno) {}
                String extension = null;
                // A name whose only dot is its first character counts as having no extension.
                // Example: "Foto.PNG" gives ".png".
                if (nombre != null && nombre.lastIndexOf('.') > 0) {
                    extension = nombre.substring(nombre.lastIndexOf('.')).toLowerCase();
                }
                // An extension longer than 6 characters, dot included, is replaced by one taken
                // from the MIME type. Unknown types give ".bin".
                if (extension == null || extension.length() > 6) {
                    String mime = resolver.getType(origen);
                    extension = "image/png".equals(mime) ? ".png"
                            : "image/jpeg".equals(mime) ? ".jpg"
                            : "image/webp".equals(mime) ? ".webp" : ".bin";
                }
                // The name is fixed, so each pick overwrites an earlier copy with the same
                // extension.
                File destino = new File(acaso, "elegido" + extension);
                try (InputStream entra = resolver.openInputStream(origen);
                     OutputStream sale = new FileOutputStream(destino)) {
                    if (entra == null) return;
                    byte[] buf = new byte[65536];
                    long copiados = 0;
                    int n;
                    while ((n = entra.read(buf)) > 0) {
                        sale.write(buf, 0, n);
                        copiados += n;
                        // The limit is checked after writing, so at most 20,065,536 bytes are
                        // copied, and that copy does not go to the callback.
                        if (copiados > 20_000_000L) return; // nada de archivos obscenos
                    }
                }
                al.accept(destino.toPath());
            } catch (Exception mal) {
                // silencioso: el usuario ve que no pasó nada.
            }
        }, "archivo-elegido");
        copia.setDaemon(true);
        copia.start();
    }

    private boolean tecladoPedido;
    private int altoDelTeclado;
    private final Handler enPantalla = new Handler(Looper.getMainLooper());

    /** Espera, con tope, a que el motor suelte el lienzo. */
    private boolean esperarAlMotor() {
        try {
            // The 700 ms cap keeps the main thread from blocking indefinitely behind a slow frame.
            // On timeout the caller goes on without the lock, and must unlock only when this
            // returned true.
            return candado.tryLock(700, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrumpido) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    /**
     * Al cerrar de verdad se avisa al motor. La actividad destruida solo se
     * quita de {@link AppHost} si sigue siendo la registrada.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the 120 ms polling loop and any pending off-screen pointer move so they don't run
        // against a destroyed activity.
        enPantalla.removeCallbacksAndMessages(null);
        // isFinishing is false when the activity is only being recreated, and the engine then
        // keeps running for the next instance.
        if (isFinishing()) {
            AppHost.shutdown();
        }
        // A newer instance may already have registered itself in its onCreate. The identity check
        // keeps that registration.
        if (AppHost.activity == this) AppHost.activity = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent evento) {
        // Keys that map to 0, such as volume, fall through to Android's normal handling.
        return tecla(evento) || super.dispatchKeyEvent(evento);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && "com.fenmenia.motor.INSTALACION".equals(intent.getAction())) {
            UpdateManager.onInstallStatus(this, intent);
        }
    }

    /**
     * Arranca el motor una sola vez, en su propio hilo con pila de 4 MiB.
     */
    private void arrancarElMotor() {
        if (motorEnMarcha) return;
        motorEnMarcha = true;
        // 4L << 20 is a stack of 4,194,304 bytes.
        new Thread(null, () -> {
            // Splits on runs of spaces. Trimming avoids an empty first argument, and an empty
            // value gives no arguments. Example: " a  b" gives ["a", "b"].
            String linea = System.getProperty("motor.argumentos", "").trim();
            try {
                Ventana.main(linea.isEmpty() ? new String[0] : linea.split(" +"));
            } catch (Throwable físico) {
                // Cualquier fallo del motor, incluso un Error, queda registrado.
                CrashLog.report(Actividad.this, físico, true);
            }
        }, "motor", 4L << 20).start();
    }

    /**
     * Ajusta el tamaño del cuadro y las escalas del motor a la superficie y,
     * la primera vez, arranca el motor.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int cuadro, int ancho, int alto) {
        int base = Math.max(1, vista.getWidth());
        int totalBase = Math.max(1, vista.getHeight());

        // The buffer is shrunk only while the view is taller than 1080 px and the surface isn't
        // already 1080 high. The second test stops the repeat call after setFixedSize from
        // shrinking again. Example: a 2400×1440 view gets an 1800×1080 buffer.
        if (totalBase > ALTO_MAXIMO && alto != ALTO_MAXIMO) {
            // Se achica el búfer al alto máximo, conservando la proporción;
            // Android vuelve a llamar a surfaceChanged con ese tamaño.
            int anchoDestino = Math.round(base * (float) ALTO_MAXIMO / totalBase);
            holder.setFixedSize(anchoDestino, ALTO_MAXIMO);
            return;
        }

        // Even when the wait times out, the fields below are still updated, just without the lock.
        boolean acceso = esperarAlMotor();
        try {
            this.ancho = ancho;
            this.alto = alto;
            // In the example above this factor is 1080 / 1440 = 0.75, and 1 when no shrinking was
            // needed. Density is then min(1.5, 1.406) = 1.406.
            this.deVistaACuadro = (float) alto / totalBase;

            // Escala del cuadro respecto de 1280×720, y milímetros por píxel
            // del cuadro según los dpi de la pantalla.
            AppHost.density = Math.min(alto / 720f, ancho / 1280f);
            DisplayMetrics pantalla = getResources().getDisplayMetrics();
            float dpi = Math.min(pantalla.xdpi, pantalla.ydpi);
            // The reported dpi is used only if it lies between 80 and 1200 and within 40% of
            // densityDpi. Example: xdpi 160 against densityDpi 420 differs by 260 > 168, so 420 is
            // used. NaN fails the range test too.
            if (!(dpi > 80f && dpi < 1200f)
                    || Math.abs(dpi - pantalla.densityDpi) > pantalla.densityDpi * 0.40f) {
                dpi = pantalla.densityDpi;
            }
            // Example: 1.406 / 0.75 × 25.4 / 420 ≈ 0.113. A non-positive dpi gives 0.
            SystemHelper.delay = dpi > 0
                    ? AppHost.density / deVistaACuadro * 25.4 / dpi
                    : 0;

            // The holder is published last and under the lock, so the engine's next pedir sees it
            // together with the new size and scales.
            this.superficie = holder;
            AppHost.canvasSurface = this;
        } finally {
            if (acceso) candado.unlock();
        }

        // Runs after canvasSurface is set, so the engine has a surface from its first frame. Later
        // calls return at once.
        arrancarElMotor();
    }

    /**
     * Espera, con tope, a que el motor termine el cuadro en curso antes de
     * olvidar la superficie que Android acaba de destruir.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean acceso = esperarAlMotor();
        try {
            // From here pedir returns null until surfaceChanged publishes a new holder.
            superficie = null;
        } finally {
            if (acceso) candado.unlock();
        }
    }

    // === CanvasSurface ======================================================

    @Override
    public int ancho() {
        return this.ancho;
    }
    @Override
    public int alto() {
        return this.alto;
    }
    @Override
    public float hz() {
        return Math.min(60f, hz);
    }

    /**
     * Muestra un cuadro ya pintado y suelta el candado tomado en
     * {@link #pedir()}.
     */
    @Override
    public void mostrar(Canvas lienzo) {
        try {
            SurfaceHolder destino = this.superficie;
            if (destino != null) {
                destino.unlockCanvasAndPost(lienzo);
            }
        } catch (RuntimeException tardío) {
            // La superficie dejó de valer entre pedir y mostrar.
        } finally {
            // If pedir returned null, the lock is already released. This check avoids unlocking a
            // lock the thread doesn't hold, which would throw IllegalMonitorStateException.
            if (candado.isHeldByCurrentThread()) {
                candado.unlock();
            }
        }
    }

    /**
     * Toma el candado y bloquea un lienzo de la superficie. Si no hay
     * superficie, suelta el candado, espera un poco y devuelve null.
     */
    @Override
    public Canvas pedir() {
        // Uses lock, not tryLock, so the engine thread waits here while the main thread holds the
        // lock for a surface change. On a non-null result the lock stays held until mostrar. On
        // null it is already released and the caller must not draw.
        candado.lock();
        Canvas lienzo = null;
        try {
            SurfaceHolder destino = superficie;
            if (destino != null) {
                lienzo = destino.lockCanvas();
            }
        } catch (RuntimeException superficieMuerta) {
            lienzo = null;
        }
        // Sleeping 80 ms stops an engine loop that keeps getting null from spinning while there is
        // no surface.
        if (lienzo == null) {
            candado.unlock();
            try {
                Thread.sleep(80);
            } catch (InterruptedException interrumpido) {
                Thread.currentThread().interrupt();
            }
        }
        return lienzo;
    }

    private final class TouchSurfaceView extends SurfaceView {
        /**
         * -1 means no finger drives the pointer. Only the first finger not taken by the touch
         * controls drives it, and the others are ignored until it lifts.
         */
        private int punteroActivo = -1;
        private float diferenciaPendiente;
        private float yPrevio;
        /** Saca el puntero fuera de la pantalla un rato después de soltar. */
        private final Runnable fueraDeEscena = () -> AppHost.postPointerButton(503, -10_000, -10_000, 0);

        TouchSurfaceView() {
            super(Actividad.this);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() { return true; }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo editor) {
            // Sin sugerencias ni autocorrección: cada letra llega tal cual.
            editor.inputType = android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            editor.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_ACTION_SEND;
            return new BaseInputConnection(this, false) {
                // Text of the current composition already sent as keystrokes. Each update erases
                // it with backspaces and retypes the new text: composing "ca" and then "cas" sends
                // 2 backspaces and "cas".
                private String composicion = "";

                private void borrar(int espalda) {
                    for (int i = 0; i < espalda; i++) apretarYSoltar(8); // VK_BACK_SPACE
                }

                private void escribir(CharSequence texto) {
                    for (int i = 0; i < texto.length(); i++) {
                        char letra = texto.charAt(i);
                        // Only newline and characters from 32 up are sent. Other control
                        // characters are dropped.
                        if (letra == '\n') apretarYSoltar(10); // VK_ENTER
                        else if (letra >= 32) AppHost.postKeyTyped(letra);
                    }
                }

                @Override
                public boolean commitText(CharSequence texto, int posición) {
                    borrar(composicion.length());
                    composicion = "";
                    escribir(texto);
                    return true;
                }

                @Override
                public boolean setComposingText(CharSequence texto, int posición) {
                    borrar(composicion.length());
                    composicion = texto.toString();
                    escribir(texto);
                    return true;
                }

                @Override
                public boolean finishComposingText() {
                    // Keeps what was typed and only forgets it, so later updates don't erase it.
                    composicion = "";
                    return true;
                }

                @Override
                public boolean deleteSurroundingText(int antes, int después) {
                    // Solo se borra hacia atrás, con retrocesos.
                    borrar(antes);
                    composicion = "";
                    return true;
                }

                @Override
                public boolean performEditorAction(int acción) {
                    apretarYSoltar(10); // VK_ENTER
                    return true;
                }

                @Override
                public boolean sendKeyEvent(KeyEvent evento) {
                    return tecla(evento) || super.sendKeyEvent(evento);
                }
            };
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent evento) {
            // Rueda del mouse: se entrega como desplazamiento vertical.
            if (evento.getAction() != MotionEvent.ACTION_SCROLL) {
                return super.onGenericMotionEvent(evento);
            }
            float escala = deVistaACuadro;
            float escalado = -evento.getAxisValue(MotionEvent.AXIS_VSCROLL);
            AppHost.postScroll(evento.getX() * escala, evento.getY() * escala, escalado);
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent evento) {
            // De px de la vista a px del cuadro.
            float escala = deVistaACuadro;
            switch (evento.getActionMasked()) {
                case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    int idPresionado = evento.getActionIndex();
                    int id = evento.getPointerId(idPresionado);
                    float x = evento.getX(idPresionado) * escala, y = evento.getY(idPresionado) * escala;
                    // Touch controls take precedence, so a finger landing on one never moves the
                    // pointer.
                    if (controles.apretar(id, x, y)) return true;
                    if (punteroActivo == -1) {
                        punteroActivo = id;
                        yPrevio = y;
                        diferenciaPendiente = 0;
                        // Cancels the off-screen move still pending from the previous lift, so it
                        // can't pull the pointer away from this touch.
                        enPantalla.removeCallbacks(fueraDeEscena);
                        // Mueve el puntero al toque y aprieta el primer botón.
                        AppHost.postPointerButton(503, x, y, 0);
                        AppHost.postPointerButton(501, x, y, 1);
                    }
                }
                case MotionEvent.ACTION_MOVE -> {
                    for (int i = 0; i < evento.getPointerCount(); i++) {
                        int id = evento.getPointerId(i);
                        float x = evento.getX(i) * escala, y = evento.getY(i) * escala;
                        if (controles.mover(id, x, y)) continue;
                        if (id != punteroActivo) continue;
                        AppHost.postPointerButton(506, x, y, 1);
                        // El arrastre vertical también desplaza, un paso
                        // cada 36 px de cuadro escalados.
                        float altoDePantalla = AppHost.density * 36f;
                        diferenciaPendiente += (yPrevio - y) / altoDePantalla;
                        // The cast truncates toward zero, so the fraction carries over the same
                        // way in both directions.
                        int entero = (int) diferenciaPendiente;
                        if (entero != 0) {
                            diferenciaPendiente -= entero;
                            AppHost.postScroll(x, y, entero);
                        }
                        yPrevio = y;
                    }
                }
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                    int idLevantado = evento.getActionIndex();
                    int id = evento.getPointerId(idLevantado);
                    float x = evento.getX(idLevantado) * escala, y = evento.getY(idLevantado) * escala;
                    // CANCEL releases every control and always ends the pointer. A normal lift of
                    // a finger held by a control stops here.
                    if (evento.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        controles.soltarTodos();
                    } else if (controles.soltar(id)) return true;
                    if (id == punteroActivo || evento.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        // With no active pointer, for example on CANCEL, no release is posted.
                        if (punteroActivo != -1) {
                            AppHost.postPointerButton(502, x, y, 1);
                        }
                        punteroActivo = -1;
                        enPantalla.postDelayed(fueraDeEscena, 350);
                        // A tap brings the keyboard back if the user hid it while a text field is
                        // still active.
                        volverAMostrarElTeclado();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Vuelve a pedir el teclado en pantalla si el motor tiene un campo de
     * texto activo.
     */
    private void volverAMostrarElTeclado() {
        // A negative yDelTexto means no text field is active.
        if (Medidas.yDelTexto < 0) return;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(vista, 0);
        }
    }

    /**
     * Polls the engine every 120 ms on the main thread. The loop reschedules itself and stops only
     * when onDestroy clears the handler. tecladoPedido remembers the last request, so the keyboard
     * is shown or hidden only when the state changes.
     */
    private void mirarAlMotor() {
        boolean escribiendo = Medidas.yDelTexto >= 0;
        InputMethodManager teclado = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (escribiendo && !tecladoPedido) {
            tecladoPedido = true;
            vista.requestFocus();
            if (teclado != null) teclado.showSoftInput(vista, 0);
        } else if (!escribiendo && tecladoPedido) {
            tecladoPedido = false;
            if (teclado != null) teclado.hideSoftInputFromWindow(vista.getWindowToken(), 0);
        }

        // Se sube la vista lo justo para que el campo de texto quede por
        // encima del teclado en pantalla.
        float despegue = 0;
        if (escribiendo) {
            // The keyboard height comes from the insets on API 30 and up, and below that 48% of
            // the view height is assumed. On 30+ with no insets yet, 0 means no shift.
            int cara = altoDelTeclado > 0 ? altoDelTeclado
                    : Build.VERSION.SDK_INT < 30 ? Math.round(vista.getHeight() * 0.48f) : 0;
            // The field's y goes from frame to view pixels, gets 12 dp of margin, and the visible
            // height above the keyboard is subtracted. The result is clamped to 0..keyboard
            // height. Example: view 1440, keyboard 600, y 900 at 0.75 gives 1200 + 36 = 1236, and
            // 1236 − 840 = 396.
            despegue = Math.max(0, Math.min(cara,
                    (float) Medidas.yDelTexto / deVistaACuadro
                            + getResources().getDisplayMetrics().density * 12
                            - (vista.getHeight() - cara)));
        }
        float actual = vista.getTranslationY();
        if (actual != -despegue) vista.setTranslationY(-despegue);
        enPantalla.postDelayed(this::mirarAlMotor, 120);
    }

    /**
     * Al recuperar el foco se vuelve a pantalla completa; al perderlo se
     * sueltan los controles táctiles.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) pantallaCompleta();
        AppHost.postFocusChange(hasFocus);
        // Releasing all controls keeps a held control from staying pressed after focus is lost.
        if (!hasFocus) controles.soltarTodos();
    }

    /**
     * Traduce una tecla de Android a un evento de tecla de estilo AWT y,
     * al apretarla, también el carácter escrito (salvo con Ctrl o Alt).
     */
    private boolean tecla(KeyEvent evento) {
        int awt = teclaDeAwt(evento.getKeyCode());
        if (awt == 0) return false;
        boolean presionada = evento.getAction() == KeyEvent.ACTION_DOWN;
        if (evento.getAction() != KeyEvent.ACTION_DOWN && evento.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        int caracter = evento.getUnicodeChar();
        boolean combinación = evento.isCtrlPressed() || evento.isAltPressed();
        AppHost.postKeyEvent(presionada, awt,
                caracter >= 0x20 && !combinación ? (char) caracter : '\uffff',
                apretadasDeAwt(evento));
        // DEL (0x7f) and Ctrl or Alt combinations produce a key event but no typed character.
        if (presionada && caracter >= 0x20 && caracter != 0x7f && !combinación) {
            AppHost.postKeyTyped((char) caracter);
        }
        return true;
    }

    private static int apretadasDeAwt(KeyEvent evento) {
        int apretadas = 0;
        if (evento.isShiftPressed()) apretadas |= 64;  // SHIFT_DOWN_MASK
        if (evento.isCtrlPressed()) apretadas |= 128;  // CTRL_DOWN_MASK
        if (evento.isAltPressed()) apretadas |= 512;   // ALT_DOWN_MASK
        return apretadas;
    }

    private static void apretarYSoltar(int código) {
        AppHost.postKeyEvent(true, código, '\uffff', 0);
        AppHost.postKeyEvent(false, código, '\uffff', 0);
    }

    /** Código de tecla de Android → código virtual de AWT (0 si no hay). */
    private static int teclaDeAwt(int android) {
        if (android >= KeyEvent.KEYCODE_A && android <= KeyEvent.KEYCODE_Z) {
            // Relies on contiguous key codes: KEYCODE_A is 29 and maps to 65, and KEYCODE_0 is 7
            // and maps to 48.
            return android + 36; // VK_A..VK_Z
        }
        if (android >= KeyEvent.KEYCODE_0 && android <= KeyEvent.KEYCODE_9) {
            return android + 41; // VK_0..VK_9
        }
        if (android >= KeyEvent.KEYCODE_NUMPAD_0 && android <= KeyEvent.KEYCODE_NUMPAD_9) {
            return android - KeyEvent.KEYCODE_NUMPAD_0 + 96; // VK_NUMPAD0..VK_NUMPAD9
        }
        if (android >= KeyEvent.KEYCODE_F1 && android <= KeyEvent.KEYCODE_F12) {
            return android - KeyEvent.KEYCODE_F1 + 112; // VK_F1..VK_F12
        }
        return switch (android) {
            case KeyEvent.KEYCODE_DEL -> 8;                // VK_BACK_SPACE
            case KeyEvent.KEYCODE_ESCAPE -> 27;            // VK_ESCAPE
            case KeyEvent.KEYCODE_TAB -> 9;                // VK_TAB
            case KeyEvent.KEYCODE_DPAD_UP -> 38;           // VK_UP
            case KeyEvent.KEYCODE_DPAD_DOWN -> 40;         // VK_DOWN
            case KeyEvent.KEYCODE_DPAD_LEFT -> 37;         // VK_LEFT
            case KeyEvent.KEYCODE_DPAD_RIGHT -> 39;        // VK_RIGHT
            case KeyEvent.KEYCODE_MOVE_HOME -> 36;         // VK_HOME
            case KeyEvent.KEYCODE_MOVE_END -> 35;          // VK_END
            case KeyEvent.KEYCODE_PAGE_UP -> 33;           // VK_PAGE_UP
            case KeyEvent.KEYCODE_PAGE_DOWN -> 34;         // VK_PAGE_DOWN
            case KeyEvent.KEYCODE_FORWARD_DEL -> 127;      // VK_DELETE
            // Because tecla then returns true, dispatchKeyEvent skips super, so Back never reaches
            // Android's default handling that finishes the activity.
            case KeyEvent.KEYCODE_BACK -> 27;              // atrás === VK_ESCAPE
            case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 10; // VK_ENTER
            case KeyEvent.KEYCODE_SPACE -> 32;             // VK_SPACE
            case KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> 16; // VK_SHIFT
            case KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT -> 17;   // VK_CONTROL
            case KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT -> 18;     // VK_ALT
            // Los botones A y X de un mando equivalen a la tecla X.
            case KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X -> 88;      // VK_X
            case KeyEvent.KEYCODE_MINUS -> 45;             // VK_MINUS
            case KeyEvent.KEYCODE_EQUALS -> 61;            // VK_EQUALS
            case KeyEvent.KEYCODE_SLASH -> 47;             // VK_SLASH
            case KeyEvent.KEYCODE_PERIOD -> 46;            // VK_PERIOD
            case KeyEvent.KEYCODE_COMMA -> 44;             // VK_COMMA
            default -> 0;
        };
    }

    // === ciclo de vida ======================================================

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        super.onCreate(estadoGuardado);
        // La carpeta privada de la app hace de carpeta del usuario.
        System.setProperty("user.home", getFilesDir().getAbsolutePath());
        CrashLog.install(this);
        AppHost.activity = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Los botones de volumen controlan el audio multimedia.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Desde API 28 se dibuja también junto al recorte de la pantalla.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams parámetros = getWindow().getAttributes();
            DisplayCutoutCompat.applyCutoutMode(parámetros, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(parámetros);
        }

        try {
            this.hz = (float) getWindowManager().getDefaultDisplay().getRefreshRate();
        } catch (RuntimeException sinMedida) {
            this.hz = 60f;
        }

        this.vista = new TouchSurfaceView();
        setContentView(vista);
        vista.getHolder().addCallback(this);

        int api = android.os.Build.VERSION.SDK_INT;
        // The window draws behind the system bars, so IME insets reach the view. The listener
        // records the keyboard height that mirarAlMotor reads.
        if (api >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        if (api >= android.os.Build.VERSION_CODES.R) {
            vista.setOnApplyWindowInsetsListener((vistaInsets, insets) -> {
                altoDelTeclado = insets.getInsets(WindowInsets.Type.ime()).bottom;
                return insets;
            });
        }

        pantallaCompleta();

        CrashLog.showLastError(this);
        enPantalla.postDelayed(this::mirarAlMotor, 120);
    }

    private void pantallaCompleta() {
        View raiz = getWindow().getDecorView();
        raiz.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
