package com.fenmenia.motor;

import com.fenmenia.http.HttpClient;
import com.fenmenia.http.WebSocket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

// Sala ajena: entrar a la sala de otro. La tabla la tiene el host; acá se la sigue cuadro por
// cuadro con las acciones que él manda, y lo de uno (las teclas, el chat) sale como acciones hacia
// él, que las pone en su cuadro y se las devuelve a todos.
//
// The board only moves up to the last frame a time sync confirmed and whose actions are all here
// (the host's action count says how many), so every action lands on the frame the host applied it.

final class RoomGuest extends RoomSession {

	/** La versión de sala que se pide; el host rechaza otra (4103). */
	static final int ROOM_VERSION = 9;
	/** Cuadros que la tabla va por detrás del host, para que casi nunca tenga que esperar la hora. */
	static final int LAG_FRAMES = RoomHost.PING_INTERVAL_TICKS + 2;
	/** Cada cuánto se manda el ping: el host corta al que pasa 10 s sin mandar nada. */
	static final long PING_INTERVAL_MS = 1000;
	/** Lo más que se espera a quedar adentro. */
	static final long JOIN_TIMEOUT_MS = 15000;

	/** Dónde se pide entrar (ws://.../client?id=CODE) y con qué clave (null: sin clave). */
	final String clientUrl;
	final String password;
	/** El avatar con que se entra (hasta dos letras), o null. */
	String avatar;

	private final PeerSession peer = new PeerSession();
	private volatile WebSocket signalling;
	/** Events that came before the snapshot; they go to the board once it is in. */
	private final List<GameAction> early = new ArrayList<>();
	/** The last time sync: the host's frame and how many actions it had applied by then. */
	private long syncFrame, syncBase;
	/** Up to this frame every action the host applied is here, so the board may go this far. */
	private long safeFrame;
	/** The host's frame is elapsedMs() * 0.06 + frameOffset. */
	private double frameOffset;
	private long nextSequence = 1;
	/** The host's checksums, by frame, until the board gets there. */
	private final Map<Long, Integer> checksums = new HashMap<>();

	RoomGuest(String clientUrl, String password) {
		this.clientUrl = clientUrl;
		this.password = password;
	}

	/**
	 * Dónde se pide entrar con un link: uno de la red (ws://ip:puerto/?c=CODE, el de la lista LAN)
	 * va a ese servidor; cualquier otro (…/play?c=CODE) al servidor de salas de siempre, la
	 * propiedad motor.salas o la variable MOTOR_SALAS. null si el link no tiene código o no hay
	 * servidor.
	 */
	static String clientUrlFor(String link) {
		String code = RoomListLoader.extractRoomId(link);
		if (code == null) return null;
		String server;
		if (link.startsWith("ws://") || link.startsWith("wss://")) {
			URI uri = URI.create(link);
			server = uri.getScheme() + "://" + uri.getRawAuthority();
		} else {
			server = System.getProperty("motor.salas", System.getenv().getOrDefault("MOTOR_SALAS", "")).trim();
			if (server.isEmpty()) return null;
			server = server.replaceFirst("^http", "ws");
		}
		while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
		return server + "/client?id=" + code;
	}

	/** Pide entrar; vuelve enseguida. joinFuture dice cuándo quedó adentro (o por qué no). */
	void join() {
		peer.onData = message -> runOnWorker(() -> {
			synchronized (lock) { handleMessage(message); }
		});
		peer.onClose = () -> runOnWorker(() -> disconnect(state == RoomState.SALUDANDO
			? "no se pudo hablar con la sala" : "se cortó la conexión con la sala"));
		scheduler.schedule(() -> {
			if (state == RoomState.SALUDANDO) disconnect("la sala no contestó");
		}, JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		runOnWorker(this::requestEntry);
	}

	/** Le pide entrar a la sala por el servidor de salas, con la oferta de la conexión directa. */
	private void requestEntry() {
		try {
			String offer = peer.offer(500);
			WebSocket socket = HttpClient.create().newWebSocketBuilder().connectTimeout(Duration.ofSeconds(8))
				.buildAsync(URI.create(clientUrl), new WebSocket.Listener() {
					@Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
						byte[] frame = new byte[data.remaining()];
						data.get(frame);
						runOnWorker(() -> handleSignal(frame));
						ws.request(1);
						return null;
					}
					@Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
						runOnWorker(() -> {
							if (state == RoomState.SALUDANDO) disconnect(refusal(code));
						});
						return null;
					}
				}).get(15, TimeUnit.SECONDS);
			signalling = socket;
			Set<PeerSession.IceCandidateInfo> sent = new HashSet<>(peer.copyCandidates());
			ByteWriter request = new ByteWriter(offer.length() + 256).writeByte(1).writeByte(0).writeString(offer);
			RoomConnection.writeCandidates(request, new ArrayList<>(sent));
			request.writeShort(ROOM_VERSION).writeNullableString(password);
			socket.sendBinary(ByteBuffer.wrap(request.toByteArray()), true);
			// The candidates found later go one by one; the set keeps any from going twice.
			peer.onCandidate = candidate -> {
				synchronized (sent) {
					if (sent.add(candidate)) sendCandidate(socket, candidate);
				}
			};
			for (PeerSession.IceCandidateInfo candidate : peer.copyCandidates()) {
				synchronized (sent) {
					if (sent.add(candidate)) sendCandidate(socket, candidate);
				}
			}
		} catch (Throwable error) {
			disconnect("no se pudo entrar a la sala: " + ConnectionErrors.describeError(error));
		}
	}

	private static void sendCandidate(WebSocket socket, PeerSession.IceCandidateInfo candidate) {
		ByteWriter writer = new ByteWriter(128).writeByte(4);
		RoomConnection.writeCandidate(writer, candidate);
		socket.sendBinary(ByteBuffer.wrap(writer.toByteArray()), true);
	}

	/** Lo que manda la sala por el servidor: su respuesta (1) o un candidato (4). */
	private void handleSignal(byte[] frame) {
		try {
			ByteReader reader = new ByteReader(frame, 1, frame.length);
			if (frame[0] == 1) peer.setAnswer(reader.readVarString(), RoomConnection.readCandidates(reader));
			else if (frame[0] == 4) peer.addRemoteCandidate(RoomConnection.readCandidate(reader));
		} catch (Throwable error) {
			disconnect("la sala contestó algo que no se entiende: " + ConnectionErrors.describeError(error));
		}
	}

	/** Por qué el servidor cortó antes de entrar. */
	static String refusal(int code) {
		switch (code) {
			case 4100: return "La sala está llena.";
			case 4101: return "La clave de la sala no es esa.";
			case 4102: return "Estás baneado de esa sala.";
			case 4103: return "La sala es de otra versión.";
			case 4104: return "La sala está recibiendo a mucha gente: probá de nuevo en un rato.";
			case 4001: return "Esa sala ya no está.";
			default: return "No se pudo entrar a la sala (" + code + ").";
		}
	}

	private void handleMessage(byte[] message) {
		if (state == RoomState.AFUERA) return;
		try {
			ByteReader reader = new ByteReader(message);
			int type = reader.readUnsignedByte();
			if (type == 0) sendHello(reader.readBytes(reader.readVarInt()));
			else if (type == 1) takeSnapshot(Zlib.inflate(reader.readRemaining()));
			else if (type == 2) takeEvent(message, reader);
			else if (type == 3) takeTime(reader.readUnsignedInt(), reader.readUnsignedInt());
			else if (type == 4) takePong(reader.readDouble(), reader.readDouble());
			else if (type == 5) {
				boolean ban = reader.readUnsignedByte() != 0;
				String reason = reader.readVarString();
				String by = reader.readVarString();
				disconnect((ban ? "Te banearon" : "Te echaron") + (by.isEmpty() ? "" : " (" + by + ")") + ": " + reason);
			}
		} catch (RuntimeException error) {
			disconnect("la sala mandó algo que no se entiende: " + ConnectionErrors.describeError(error));
		}
	}

	/**
	 * The hello answers the challenge: an empty token (no key), then the name (at most 25), the
	 * flag (at most 3) and the avatar (at most 2), which is what the host takes.
	 */
	private void sendHello(byte[] challenge) {
		byte[] identity = new ByteWriter(64).writeString(cut(clientName, 25)).writeString(cut(clientTag, 3))
			.writeNullableString(avatar == null ? null : cut(avatar, 2)).toByteArray();
		peer.sendData(0, new ByteWriter(identity.length + 8).writeByte(0).writeVarint(0)
			.writeVarint(identity.length).writeBytes(identity).toByteArray());
	}

	private static String cut(String text, int max) {
		String value = text == null ? "" : text;
		return value.length() > max ? value.substring(0, max) : value;
	}

	/** Uno mismo, el cuadro, la cuenta de acciones, la tabla y las acciones que esperan su cuadro. */
	private void takeSnapshot(byte[] data) {
		ByteReader reader = new ByteReader(data);
		localPlayerId = reader.readUnsignedShort();
		currentFrame = reader.readUnsignedInt();
		checksumBase = reader.readUnsignedInt();
		actionsThisFrame = reader.readVarInt();
		BoardState board = BoardState.read(reader);
		board.setMode(gameListener);
		match = board;
		while (reader.remaining() > 0) applyAction(readEvent(data, reader));
		for (GameAction action : early) applyAction(action);
		early.clear();
		safeFrame = syncFrame = currentFrame;
		syncBase = checksumBase;
		frameOffset = currentFrame - elapsedMs() * 0.06;
		setState(RoomState.ADENTRO);
		joinFuture.complete(null);
		// From here on the room talks only over the direct connection.
		WebSocket socket = signalling;
		if (socket != null) socket.sendClose(1000, "");
		scheduler.scheduleAtFixedRate(this::tick, 4, 4, TimeUnit.MILLISECONDS);
		scheduler.scheduleAtFixedRate(this::sendPing, 0, PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/** An event: frame, counter, actor, sequence and the action, whose bytes go as they came to a replay. */
	private static GameAction readEvent(byte[] data, ByteReader reader) {
		long frame = reader.readUnsignedInt();
		int counter = reader.readVarInt();
		int actor = reader.readUnsignedShort();
		long sequence = reader.readUnsignedInt();
		int start = reader.getPosition();
		GameAction action = GameAction.read(reader);
		action.payload = reader.copyRange(start, reader.getPosition());
		action.timestamp = frame;
		action.counter = counter;
		action.actorId = actor;
		action.sequence = sequence;
		return action;
	}

	private void takeEvent(byte[] message, ByteReader reader) {
		GameAction action = readEvent(message, reader);
		if (action.actionType == GameAction.TYPE_TEAM_SET) {
			// The host's checksum: it applies nothing and isn't counted, it is checked at its frame.
			if (action.timestamp > currentFrame) checksums.put(action.timestamp, new ByteReader(action.data).readInt());
			else if (match != null && action.timestamp == currentFrame) checkBoard(new ByteReader(action.data).readInt());
			return;
		}
		if (match == null) early.add(action);
		else applyAction(action);
		updateSafeFrame();
	}

	private void takeTime(long frame, long base) {
		if (frame <= syncFrame) return;
		syncFrame = frame;
		syncBase = base;
		// The host is at least at that frame.
		double behind = frame - hostFrame();
		if (behind > 0) frameOffset += behind;
		updateSafeFrame();
	}

	/** The reply brings the host's frame (plus 2) when it answered, and the time the ping went out. */
	private void takePong(double hostFrame, double sentAt) {
		roundTripMs = Math.max(0, elapsedMs() - sentAt);
		frameOffset = hostFrame - 2 + roundTripMs * 0.03 - elapsedMs() * 0.06;
	}

	/** The last time sync counts once the actions it counts are all here. */
	private void updateSafeFrame() {
		if (match == null || syncFrame <= safeFrame) return;
		long known = checksumBase;
		for (GameAction action : pendingActions) if (action.timestamp <= syncFrame) known++;
		if (known >= syncBase) safeFrame = syncFrame;
	}

	private double hostFrame() {
		return elapsedMs() * 0.06 + frameOffset;
	}

	private void tick() {
		try {
			synchronized (lock) {
				if (match == null || state == RoomState.AFUERA) return;
				updateSafeFrame();
				long target = Math.min(safeFrame, (long) Math.floor(hostFrame()) - LAG_FRAMES);
				if (target > currentFrame) advanceFrames((int) Math.min(target - currentFrame, 100000));
			}
		} catch (Throwable error) {
			logStatus("error en la vuelta de la sala: " + error);
		}
	}

	private void sendPing() {
		if (state == RoomState.AFUERA) return;
		peer.sendData(2, new ByteWriter(16).writeByte(2).writeDouble(elapsedMs()).writeVarint(Math.round(roundTripMs)).toByteArray());
	}

	/** Each frame is checked against the host's checksum for it, when there is one. */
	@Override
	void advanceFrames(int frames) {
		for (int i = 0; i < frames; ++i) {
			super.advanceFrames(1);
			Integer claimed = checksums.remove(currentFrame);
			if (claimed != null) checkBoard(claimed);
		}
	}

	private void checkBoard(int claimed) {
		if (match.checksum() != claimed) logStatus("la tabla no coincide con la del host en el cuadro " + currentFrame);
	}

	/**
	 * Goes to the host, which puts it on a frame and sends it back to everyone (this one too): the
	 * board takes it then. Team actions ask for the frame the host will be at when it gets there.
	 */
	@Override
	void sendRaw(GameAction action) {
		if (state != RoomState.ADENTRO) return;
		long frame = GameAction.isTeamAction(action.actionType)
			? (long) Math.ceil(hostFrame() + roundTripMs * 0.06) + 2 + inputDelay : 0;
		ByteWriter writer = new ByteWriter(64).writeByte(1).writeUnsignedInt(frame).writeUnsignedInt(nextSequence++);
		action.write(writer);
		peer.sendData(1, writer.toByteArray());
	}

	@Override
	double estimateFrame() {
		return hostFrame();
	}

	@Override
	void disconnect(String reason) {
		boolean alreadyOut = state == RoomState.AFUERA;
		super.disconnect(reason);
		if (alreadyOut) return;
		peer.close();
		WebSocket socket = signalling;
		if (socket != null) socket.sendClose(1000, "");
	}
}
