package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

// Lo que tiene cualquier sala, la propia o una ajena: la tabla, el reloj de cuadros, las
// acciones que esperan su cuadro y un hilo que hace todo de a una cosa por vez.
//
// Everything that touches the board, the clock or the pending list runs under lock.

abstract class RoomSession {

	/** Cuántas líneas para mostrar se guardan. */
	private static final int MAX_LINES = 100;

	volatile RoomState state = RoomState.SALUDANDO;
	final Object lock = new Object();
	/** Se completa cuando la sala queda abierta; falla si se sale antes. */
	final CompletableFuture<Void> joinFuture = new CompletableFuture<>();

	/** La tabla de la sala; null mientras no abrió. */
	volatile BoardState match;
	/** El cuadro en que va la tabla. */
	long currentFrame;
	/**
	 * How many actions the board has taken since the room opened. It goes out with the frame, so
	 * whoever follows the room can tell whether it has every action up to that frame.
	 */
	long checksumBase;
	/** Numbers the events that go out within one frame; back to 0 on every new frame. */
	int actionsThisFrame;
	/** Las acciones que esperan su cuadro, en el orden en que se van a aplicar. */
	final List<GameAction> pendingActions = new ArrayList<>();

	/** Si se graba la repetición, en recorder. */
	volatile boolean recording;
	ReplayRecorder recorder;

	/** El hilo de la sala: lo de runOnWorker y los temporizadores corren acá, de a uno. */
	final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "sala");
		thread.setDaemon(true);
		return thread;
	});

	/** The site the room server is told the room comes from; null sends none. */
	String siteUrl;
	/** El nick y la bandera con que uno entra. */
	String clientName = "";
	String clientTag = "";
	/** Queda en el jugador propio (Player.roomKey); no sale por la red. */
	String roomPassword;

	/** Uno mismo en la tabla. */
	int localPlayerId = -1;
	/** Lo que tarda ir y volver, en ms. */
	double roundTripMs;
	/** Cuadros de más con que salen las acciones propias que cuentan para el juego. */
	int inputDelay;

	/** Avisos del partido (para los bots): un jugador tocó la pelota; gol de ese equipo. */
	volatile Consumer<Player> onGameEnd;
	volatile Consumer<Team> onGoal;

	/** El registro de diagnóstico. */
	Consumer<String> logger = text -> {};
	/** Lo que se le muestra a la persona, lo último al final. */
	final List<String> lines = new ArrayList<>();

	private final long startNanos = System.nanoTime();

	/** The board's match hands its events to the hooks above. */
	final MatchState.MatchListener gameListener = new MatchState.MatchListener() {
		@Override public void onHit(Player player) {
			Consumer<Player> hook = onGameEnd;
			if (hook != null) hook.accept(player);
		}
		@Override public void onGoal(Team team) {
			Consumer<Team> hook = RoomSession.this.onGoal;
			if (hook != null) hook.accept(team);
		}
	};

	private final GameAction.ActionHandler actionHandler = new GameAction.ActionHandler() {
		@Override public void onJoin(Player player) {
			log("* Entró " + player.name);
		}
		@Override public void onRemove(Player target, String reason, boolean ban, Player by) {
			log("* " + target.name + (reason == null ? " se fue" : (ban ? " fue baneado: " : " fue echado: ") + reason));
			onPlayerRemoved(target, reason, ban, by);
		}
		@Override public void onChat(Player by, String message) {
			log(by.name + ": " + message);
		}
		@Override public void onHold(Player who, boolean durable, boolean legacy) {
			log("* " + nameOf(who) + (durable ? " pausó el partido" : " siguió el partido"));
		}
		@Override public void onSwap(Player by, Player target) {
			log("* " + target.name + (target.admin ? " ahora es admin" : " ya no es admin"));
		}
		@Override public void onCapture(Stadium map, Player player) {
			log("* " + nameOf(player) + " puso la cancha " + map.name);
		}
		@Override public void onColor(Player player, int red, int green, int blue) {
			log("* " + nameOf(player) + " puso las patadas en " + red + " " + green + " " + blue);
		}
		@Override public void onPlace(Player target, boolean lock) {
			log("* " + target.name + (lock ? ": invertido" : ": ya no invertido"));
		}
	};

	private static String nameOf(Player player) {
		return player == null ? "La sala" : player.name;
	}

	/** Lo hace el hilo de la sala, después de lo que ya tenía; con la sala cerrada no se hace. */
	void runOnWorker(Runnable task) {
		try {
			scheduler.execute(() -> {
				try {
					task.run();
				} catch (Throwable error) {
					logStatus("error en la sala: " + error);
				}
			});
		} catch (RejectedExecutionException ignored) {
		}
	}

	void logStatus(String text) {
		logger.accept("[sala] " + text);
	}

	/** Una línea para la persona (y para el registro). */
	void log(String text) {
		synchronized (lines) {
			lines.add(text);
			if (lines.size() > MAX_LINES) lines.remove(0);
		}
		logStatus(text);
	}

	void setState(RoomState newState) {
		if (state == newState) return;
		state = newState;
		logStatus("ahora " + newState);
	}

	/** Milisegundos desde que se creó la sala, de un reloj que no salta. */
	double elapsedMs() {
		return (System.nanoTime() - startNanos) / 1e6;
	}

	/**
	 * An action for the current frame or an earlier one is applied at once. A later one waits in
	 * pendingActions, after every action already waiting for the same frame.
	 */
	void applyAction(GameAction action) {
		if (action.timestamp <= currentFrame) {
			execute(action);
			return;
		}
		int at = pendingActions.size();
		while (at > 0 && pendingActions.get(at - 1).timestamp > action.timestamp) at--;
		pendingActions.add(at, action);
	}

	private void execute(GameAction action) {
		checksumBase++;
		action.applyTo(match, actionHandler);
		recordAction(action);
	}

	/** A la repetición, si se está grabando. */
	void recordAction(GameAction action) {
		ReplayRecorder replay = recorder;
		if (recording && replay != null) replay.recordFrame(currentFrame, action);
	}

	/**
	 * Each frame steps the match first; then the actions due at the new frame are applied, so an
	 * action stamped with frame F acts on the board as it is after F steps.
	 */
	void advanceFrames(int frames) {
		for (int i = 0; i < frames; ++i) {
			match.update();
			++currentFrame;
			actionsThisFrame = 0;
			while (!pendingActions.isEmpty() && pendingActions.get(0).timestamp <= currentFrame) {
				execute(pendingActions.remove(0));
			}
		}
	}

	/** Sale de la sala, con el motivo para la persona. Una vez afuera no hace nada. */
	void disconnect(String reason) {
		if (state == RoomState.AFUERA) return;
		setState(RoomState.AFUERA);
		if (reason != null) log("* " + reason);
		joinFuture.completeExceptionally(new IllegalStateException(reason == null ? "se salió de la sala" : reason));
		scheduler.shutdownNow();
	}

	/** Alguien dejó la tabla: echado, baneado, o porque se fue (reason null). */
	void onPlayerRemoved(Player player, String reason, boolean ban, Player by) {
	}

	/**
	 * Las órdenes de un admin, escritas en el chat. Salen como acciones, así que un admin que entró
	 * a una sala ajena las da igual: "/goles N", "/tiempo N" (0: sin límite), "/estadio nombre",
	 * "/trabar si|no", "/auto", "/admin #id si|no", "/camiseta rojo|azul ángulo color franja...",
	 * "/avatar XX", "/patadas mínimo ritmo ráfaga" y "/invertido si|no". Devuelve si la línea era
	 * una orden; una mal escrita no sale y deja cómo se escribe en las líneas de la sala.
	 */
	boolean command(String line) {
		String[] words = line.trim().split("\\s+");
		GameAction action;
		try {
			action = switch (words[0]) {
				case "/goles", "/tiempo" -> GameAction.ofPair(words[0].equals("/goles") ? 0 : 1, Integer.parseInt(words[1]));
				case "/estadio" -> GameAction.ofPayload(stadiumNamed(line.trim().substring(8).trim()));
				case "/trabar" -> GameAction.ofLock(yes(words[1]));
				case "/auto" -> GameAction.ofShuffle();
				case "/admin" -> GameAction.ofTogglePlayer(Integer.parseInt(words[1].replace("#", "")), yes(words[2]));
				case "/camiseta" -> GameAction.ofModifier(words[1].equals("rojo") ? Team.ROJO : words[1].equals("azul") ? Team.AZUL : null, jersey(words));
				case "/avatar" -> GameAction.ofName(words.length < 2 ? null : words[1]);
				case "/patadas" -> GameAction.ofColor(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
				case "/invertido" -> GameAction.ofInverted(yes(words[1]));
				default -> null;
			};
		} catch (RuntimeException | java.io.IOException mistake) {
			log("* No se entiende \"" + line.trim() + "\": " + COMMANDS);
			return true;
		}
		if (action == null) return false;
		synchronized (lock) { sendRaw(action); }
		return true;
	}

	private static final String COMMANDS = "/goles N, /tiempo N, /estadio nombre, /trabar si|no, /auto, /admin #id si|no,"
		+ " /camiseta rojo|azul ángulo color franja..., /avatar XX, /patadas mínimo ritmo ráfaga, /invertido si|no";

	/** "si" o "no"; otra palabra es un error. */
	private static boolean yes(String word) {
		if (!word.equals("si") && !word.equals("no")) throw new IllegalArgumentException(word);
		return word.equals("si");
	}

	/** Una de fábrica por su nombre, o una de las que vienen con el motor (estadios/NOMBRE.json). */
	private static Stadium stadiumNamed(String name) throws java.io.IOException {
		Stadium builtIn = Stadium.findByName(name);
		return builtIn != null ? builtIn : Stadium.fromJson(Ventana.stadiumJson(name));
	}

	/** "/camiseta equipo ángulo color franja [franja franja]", los colores en hexadecimal. */
	private static Jersey jersey(String[] words) {
		Jersey jersey = new Jersey();
		jersey.type = Integer.parseInt(words[2]) & 0xFF;
		jersey.color = Integer.parseInt(words[3], 16);
		jersey.stripes = new int[Math.min(3, words.length - 4)];
		for (int i = 0; i < jersey.stripes.length; i++) jersey.stripes[i] = Integer.parseInt(words[4 + i], 16);
		if (jersey.stripes.length == 0) throw new IllegalArgumentException("sin franjas");
		return jersey;
	}

	/** Una acción de uno mismo: se aplica en la tabla y les llega a los demás. */
	abstract void sendRaw(GameAction action);

	/** El cuadro en que va la sala, con su fracción. */
	abstract double estimateFrame();
}
