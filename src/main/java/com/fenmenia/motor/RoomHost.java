package com.fenmenia.motor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

// Sala propia: crear una sala dentro de HaxBall y que entre la gente.
//
// Acá el que tiene la tabla es el host, así que a la vuelta le manda los paquetes
// a todo el mundo: roster, ping, eventos.

final class RoomHost extends RoomSession {

	/** Demora mínima, en tics, de las acciones que cuentan para el juego. */
	static final int ACTION_DELAY_TICKS = 2;
	/** Cada cuánto mandar la suma de control del estado. */
	static final int ROSTER_SYNC_TICKS = 600;
	/** Cada cuánto mandar la hora. */
	static final int PING_INTERVAL_TICKS = 7;
	/** Cuántos jugadores se pueden estar acreditando a la vez. */
	static final int MAX_PENDING_CONNECTIONS = 16;

	/** De acá salen los desafíos que firman los jugadores al presentarse. */
	private static final SecureRandom CHALLENGE_RANDOM = new SecureRandom();

	/** Token inicial para abrir la sala en HaxBall (null o vacío = sin token). */
	String presetRoomLink;
	/** Si no es null, la sala se abre a través de este servidor. */
	String serverUrl;
	/** HaxBall no aceptó la sala antes de que llegara a abrir. */
	volatile boolean serverRejected;
	/** El código de la sala, con esto se la busca. null mientras se está abriendo. */
	volatile String roomCode;
	/** Nombre que se ve en la lista de salas. */
	String roomName = "";
	/** Máximo de personas, contando al host. */
	int maxPlayers = 12;
	/** Si la sala aparece en la lista. */
	boolean listingEnabled = true;

	/** Desde dónde se ve la sala en la lista. NaN = no se sabe, y la sala no sale en la lista. */
	double latitude = Double.NaN;
	double longitude = Double.NaN;

	/** Los canales abiertos, en orden de llegada. */
	private final List<PeerConnection> joinedConnections = new ArrayList<>();
	/** Los que ya se presentaron, por número de jugador. */
	private final Map<Integer, PeerConnection> playersById = new HashMap<>();
	/** Los que se están conectando, por el id del pedido de entrada. */
	private final Map<Long, PeerConnection> pendingConnections = new HashMap<>();
	/** Los baneados, por clave y por dirección. */
	private final Set<String> bannedAddresses = new HashSet<>();

	/** El próximo número de jugador. */
	private int nextPlayerId = 1;

	private volatile String relayAddress = "";

	private final ExecutorService workerPool = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "sala-propia-saludos");
		thread.setDaemon(true);
		return thread;
	});

	/** La conexión con el servidor de HaxBall; se vuelve a abrir si se corta. */
	volatile private RoomConnection connection;

	/** Lo último que se le mostró a HaxBall, para saber si hay que volver a mandar. */
	private byte[] lastRoomInfo;
	/** Si hay algo sin mandar. */
	private boolean roomInfoPending;
	private boolean roomRestricted;
	/** Antes de esto no se vuelve a mandar la info de la sala (una vez cada 10 s). */
	private double nextRoomInfoTime;
	/** Cuántas veces lleva tratando de volver a conectarse. Como mucho 3. */
	private int retryCount;

	/** El motor que maneja a los bots de la sala. */
	private MatchSimulator.MatchEngine botController;
	private AiScreen.AiTrainer botBrain;
	volatile String password;

	/** Último tic en que se mandó la hora. */
	private long lastPingTick;
	/** Último tic en que se mandó la suma de control. */
	private long lastSyncTick;
	/** Desde cuándo se cuentan los tics. */
	private double clockOrigin;
	private double lastRosterTime;
	private double lastKeepAliveTime;
	/** Los bots, por número de jugador, con su color. */
	private final Map<Integer, Team> botTeams = new LinkedHashMap<>();
	private String botStateKey = "";
	private long lastBotUpdateTick = -1L;
	/** Lo último que se mandó de cada bot. */
	private final Map<Integer, Integer> botSlotValues = new HashMap<>();
	/** La generación del entrenador con la que juegan los bots; -1 = ninguna. */
	volatile int botGeneration = -1;
	private int lastBrainGeneration = -1;

	private final RoomConnection.RoomListener connectionListener = new RoomConnection.RoomListener() {
		@Override public void onRoomOpened(String roomCode) {
			runOnWorker(() -> {
				RoomHost.this.roomCode = roomCode;
				logStatus("sala abierta: " + getRoomLink());
				if (state == RoomState.SALUDANDO) {
					setState(RoomState.ADENTRO);
					joinFuture.complete(null);
				}
			});
		}
		@Override public void onCandidate(long requestId, PeerSession.IceCandidateInfo candidate) {
			runOnWorker(() -> {
				PeerConnection peer;
				synchronized (lock) { peer = pendingConnections.get(requestId); }
				if (peer != null && peer.channel != null) peer.channel.addRemoteCandidate(candidate);
			});
		}
		@Override public void onJoinRequest(long requestId, String playerKey, boolean byToken, String sdp,
				List<PeerSession.IceCandidateInfo> candidates, int roomVersion, String password) {
			runOnWorker(() -> {
				synchronized (lock) { admitJoinRequest(requestId, playerKey, sdp, candidates, roomVersion, password); }
			});
		}
		@Override public void onRelayClosed(int code) {
			runOnWorker(() -> {
				if (state == RoomState.AFUERA) return;
				RoomConnection dead = connection;
				// The next openRelay is given the dropped connection's token.
				if (dead != null && dead.token != null) relayAddress = dead.token;
				connection = null;
				if (roomCode == null) {
					// Nunca llegó a abrir: se sale.
					disconnect(code == 4001
						? "el servidor de HaxBall no aceptó la sala"
						: "se cortó con el servidor de HaxBall antes de que la sala quedara abierta");
					return;
				}
				// La sala sigue con los que están; se vuelve a conectar más tarde.
				log("* Se cortó con el servidor de HaxBall: los que están siguen, pero por ahora no puede entrar nadie nuevo.");
				scheduleReconnect(code);
			});
		}
	};

	private void processMessage(PeerConnection sender, byte[] message) {
		synchronized (lock) { handlePacket(sender, message); }
	}

	private void queueMessage(PeerConnection sender, byte[] message) {
		runOnWorker(() -> processMessage(sender, message));
	}

	private void removePendingConnection(long id, PeerConnection peer, PeerSession channel) {
		synchronized (lock) {
			if (pendingConnections.get(id) == peer) {
				pendingConnections.remove(id);
				closeChannel(peer);
				channel.close();
			}
		}
	}

	private void closeChannelLocked(PeerConnection peer) {
		synchronized (lock) { closeChannel(peer); }
	}

	private void queueCloseChannel(PeerConnection peer) {
		runOnWorker(() -> closeChannelLocked(peer));
	}

	private void failPendingConnection(long id, PeerConnection peer, PeerSession channel) {
		synchronized (lock) {
			pendingConnections.remove(id, peer);
			closeChannel(peer);
		}
		channel.close();
	}

	private void acceptConnection(PeerSession channel, String sdp,
								  List<PeerSession.IceCandidateInfo> candidates,
								  RoomConnection connection, long id, PeerConnection peer) {
		try {
			String answer = channel.answer(sdp, candidates, 500);
			// Remembers every candidate already sent, so the hook and the loop below never send
			// the same one twice.
			Set<PeerSession.IceCandidateInfo> sent = new HashSet<>(channel.copyCandidates());
			connection.sendRoom(id, answer, new ArrayList<>(sent));
			channel.onCandidate = candidate -> {
				synchronized (sent) {
					if (sent.add(candidate)) connection.sendCandidate(id, candidate);
				}
			};
			// Catches candidates gathered between the copy above and installing the hook.
			for (PeerSession.IceCandidateInfo candidate : channel.copyCandidates()) {
				synchronized (sent) {
					if (sent.add(candidate)) connection.sendCandidate(id, candidate);
				}
			}
			// When gathering ends, the request is acked to the relay through closeChannel, which
			// acts only once per peer.
			channel.gatheringFuture().thenRun(() -> queueCloseChannel(peer));
		} catch (Throwable error) {
			runOnWorker(() -> failPendingConnection(id, peer, channel));
		}
	}

	private void admitPlayerLocked(PeerConnection peer) {
		synchronized (lock) { admitPlayer(peer); }
	}

	private void queueAdmitPlayer(PeerConnection peer) {
		runOnWorker(() -> admitPlayerLocked(peer));
	}

	private void removePlayerLocked(PeerConnection peer) {
		synchronized (lock) { removePlayer(peer); }
	}

	/** Vuelve a conectarse con HaxBall si la sala sigue y no hay conexión. */
	private void reconnect() {
		if (state != RoomState.AFUERA && connection == null) connectToRelay();
	}

	static final class TokenBucket {
		private final int capacity;
		private final double refillIntervalMs;
		private double tokens;
		private double lastRefillMs;
		TokenBucket(int allowed, double intervalMs) {
			capacity = allowed;
			refillIntervalMs = intervalMs;
			tokens = allowed;
			lastRefillMs = System.nanoTime() / 1e6;
		}
		boolean tryConsume() {
			double now = System.nanoTime() / 1e6;
			// Only whole intervals are credited. The leftover time stays, because lastRefillMs
			// moves forward by exactly those intervals. With a 900 ms interval and 2000 ms
			// elapsed, 2 tokens are added and 200 ms carry over.
			double earned = Math.floor((now - lastRefillMs) / refillIntervalMs);
			lastRefillMs += earned * refillIntervalMs;
			tokens += earned;
			// Once the bucket is full, the clock restarts at now, so idle time is never banked
			// beyond capacity.
			if (tokens >= capacity) { tokens = capacity; lastRefillMs = now; }
			if (tokens < 1) return false;
			tokens--;
			return true;
		}
	}

	private static TokenBucket getActionLimiter(PeerConnection peer, int actionType) {
		double interval = 0;
		// Types 0 and 4 get one token per 900 ms and type 11 one per 2000 ms, each with a burst of
		// 10. Type 16 gets one per 10 s with a burst of 2. Any other type has no extra limit.
		if (actionType == 0 || actionType == 4) interval = 900;
		else if (actionType == 11) interval = 2000;
		else if (actionType == 16) interval = 10000;
		if (interval == 0) return null;
		// A copy that is effectively final, because the lambda can't capture interval, which is
		// reassigned.
		double msPerAction = interval;
		return peer.actionLimiters.computeIfAbsent(actionType,
			type -> new TokenBucket(type == 16 ? 2 : 10, msPerAction));
	}

	private void handlePacket(PeerConnection sender, byte[] payload) {
		// Ignores peers that are still pending or were already dropped.
		if (!joinedConnections.contains(sender) || state == RoomState.AFUERA) return;
		syncClock();
		sender.lastSeen = elapsedMs();
		try {
			if (!sender.actionLimiter.tryConsume()) throw new IllegalStateException("manda demasiado seguido");
			ByteReader reader = new ByteReader(payload);
			int messageType = reader.readUnsignedByte();
			if (sender.joined) {
				if (messageType == 1) {
					handleAction(sender, payload, reader);
				}
				else if (messageType == 2) handlePing(sender, reader);
				else throw new IllegalStateException("mandó un mensaje que no existe (" + messageType + ")");
			} else {
				if (messageType != 0) {
					throw new IllegalStateException("habló antes de presentarse");
				}
				handleHello(sender, reader);
			}
		} catch (RuntimeException error) {
			dropConnection(sender, error);
		}
	}

	/** El ping de cada jugador, en el orden de la tabla. */
	private GameAction buildRoomState() {
		GameAction action = new GameAction();
		action.actionType = 17;
		action.order = new int[match.items.size()];
		for (int slot = 0; slot < action.order.length; ++slot) {
			PeerConnection peer = playersById.get(match.items.get(slot).id);
			action.order[slot] = peer == null ? 0 : peer.ping;
		}
		return action;
	}

	private void dropConnection(PeerConnection peer, Throwable error) {
		logStatus("corto al #" + peer.playerId + ": " + error.getMessage());
		joinedConnections.remove(peer);
		boolean knownJoinedPlayer = peer.joined && playersById.remove(peer.playerId, peer);
		peer.channel.close();
		// A kick event only goes out if the player had presented and is still in the match.
		if (knownJoinedPlayer && match.findItem(peer.playerId) != null) sendRaw(createKickEvent(peer.playerId, "Bad actor"));
		updateRoomInfo();
	}

	private void sendPlayerEvent(int playerId, GameAction action) {
		action.actorId = playerId;
		action.sequence = 0;
		action.counter = 0;
		// Bot team actions get the 2-frame delay; sendRaw adds inputDelay on top.
		action.timestamp = currentFrame + (GameAction.isTeamAction(action.actionType) ? 2 : 0);
		applyAction(action);
		sendTimeSync();
		if (!joinedConnections.isEmpty()) broadcast(encodeEvent(action), 1);
	}

	private void sendTimeSync() {
		// Sent at most once per frame, and never when nobody has joined.
		if (currentFrame - lastPingTick <= 0 || joinedConnections.isEmpty()) return;
		broadcast(new ByteWriter(12).writeByte(3).writeUnsignedInt(currentFrame).writeUnsignedInt(checksumBase).toByteArray(), 2);
		lastPingTick = currentFrame;
	}

	private void sendStateSnapshot() {
		// Moved forward even with no one to send to, so the snapshot isn't retried on every tick.
		lastSyncTick = currentFrame;
		boolean hasPeers = !joinedConnections.isEmpty();
		if (!hasPeers && !recording) return;
		GameAction action = new GameAction();
		action.actionType = 2;
		action.timestamp = currentFrame;
		action.actorId = 0;
		action.data = new ByteWriter(4).writeInt(match.checksum()).toByteArray();
		if (hasPeers) {
			// The counter is used only when the snapshot goes out to peers. A snapshot that is
			// only recorded leaves actionsThisFrame unchanged.
			action.counter = actionsThisFrame++;
			broadcast(encodeEvent(action), 0);
		}
		recordAction(action);
	}

	/** Le manda a HaxBall la info de la sala que está sin mandar, como mucho una vez cada 10 s. */
	private void flushRoomInfo() {
		RoomConnection conn = connection;
		// While the 10 s window is running, the info stays pending and a later tick sends it.
		if (!roomInfoPending || conn == null || elapsedMs() < nextRoomInfoTime) return;
		conn.sendExtra(lastRoomInfo);
		roomInfoPending = false;
		nextRoomInfoTime = elapsedMs() + 10000;
	}

	private static byte[] encodeEvent(GameAction action) {
		ByteWriter writer = new ByteWriter(64).writeByte(2);
		writeEvent(action, writer);
		return writer.toByteArray();
	}

	private void updateBots() {
		MatchState state = match.engine;
		if (botTeams.isEmpty() || state == null) { botController = null; return; }
		long now = currentFrame;
		if (now != lastBotUpdateTick) {
			lastBotUpdateTick = now;
			List<Player> redTeam = new ArrayList<>(), blueTeam = new ArrayList<>();
			Set<Player> botPlayers = new HashSet<>();
			StringBuilder stateKey = new StringBuilder();
			// The engine's identity goes into the key, so a new MatchState forces a rebuild even
			// with the same players.
			stateKey.append(System.identityHashCode(state)).append(':');
			// Primero los bots y después el resto, cada uno en su color; si cambia alguno, cambia la clave.
			for (int pass = 0; pass < 2; ++pass) for (Player player : match.items) {
				boolean isBot = botTeams.containsKey(player.id);
				if (player.body == null) continue;
				if (isBot != (pass == 0)) continue;
				if (player.team == Team.ROJO) redTeam.add(player);
				else if (player.team == Team.AZUL) blueTeam.add(player);
				else continue;
				if (isBot) botPlayers.add(player);
				stateKey.append(player.id).append(player.team == Team.ROJO ? 'r' : 'a');
			}
			if (System.getenv("MOTOR_BOTS_TRAZA") != null && currentFrame % 120 == 0)
				logStatus("[bots] estado " + state.phase + " · rojo " + redTeam.size() + " · azul " + blueTeam.size()
					+ " · manejados " + botPlayers.size() + " · jugadores " + match.items.size()
					+ " · teclas " + (botController == null ? "-" : botController.playerSlots.toString()));
			// Bots are left alone when a side is empty or has more than 7 players.
			if (botPlayers.isEmpty() || redTeam.isEmpty() || blueTeam.isEmpty()
					|| redTeam.size() > 7 || blueTeam.size() > 7) return;
			if (botController == null || !stateKey.toString().equals(botStateKey)) {
				botController = new MatchSimulator.MatchEngine(state,
					redTeam.toArray(new Player[0]), blueTeam.toArray(new Player[0]), botPlayers, null, null);
				botStateKey = stateKey.toString();
				// A rebuilt engine takes the trainer's policy again on the next check.
				lastBrainGeneration = -1;
			}
			// Una vez por generación del entrenador: si la acepta, los bots pasan a jugar con esa política.
			AiScreen.AiTrainer trainer = botBrain;
			if (trainer != null && trainer.generation != lastBrainGeneration) {
				lastBrainGeneration = trainer.generation;
				// The policy is adopted only when the trainer is winning; either way, that
				// generation isn't checked again.
				if (AiScreen.isWinning(trainer)) {
					botController.redGenome = trainer.policy;
					botController.blueGenome = trainer.policy;
					botController.explorationRed = false;
					botController.explorationBlue = false;
					if (botGeneration < 0) logStatus("los bots juegan con lo que aprendieron (generación " + trainer.generation + ")");
					botGeneration = trainer.generation;
				}
			}
			botController.stepWithoutPlans();
			for (Player player : botPlayers) {
				Integer desiredSlot = botController.playerSlots.get(player);
				int slot = desiredSlot == null ? 0 : desiredSlot;
				Integer previous = botSlotValues.get(player.id);
				// Only a changed slot is sent, to keep the event stream small.
				if (previous != null && previous == slot) continue;
				botSlotValues.put(player.id, slot);
				sendPlayerEvent(player.id, GameAction.ofRemove(slot));
			}
		}
	}

	private void handleConnectionError(Throwable error) {
		String reason = ConnectionErrors.describeError(error);
		if (roomCode == null) {
			// Todavía no abrió: se sale con el motivo.
			if (error instanceof RoomConnection.RecaptchaRequiredException) serverRejected = true;
			disconnect(reason);
			return;
		}
		log("* La sala dejó de estar en el servidor de HaxBall (" + reason + "): los que están siguen, pero por ahora no puede entrar nadie nuevo.");
		// A recaptcha demand is mapped to 4001, so no reconnect is scheduled.
		scheduleReconnect(error instanceof RoomConnection.RecaptchaRequiredException ? 4001 : 0);
	}

	private void handlePing(PeerConnection sender, ByteReader reader) {
		double version = reader.readDouble();
		sender.ping = reader.readVarInt();
		if (reader.remaining() > 0) throw new IllegalStateException("sobran bytes en el ping");
		// The reply carries the host's fractional frame plus 2 and echoes the sender's value.
		sender.channel.sendData(2, new ByteWriter(20).writeByte(4).writeDouble((elapsedMs() - clockOrigin) * 0.06 + 2).writeDouble(version).toByteArray());
	}

	/** Manda un paquete a todos los que ya se presentaron. */
	private void broadcast(byte[] payload, int channelIndex) {
		for (int i = 0; i < joinedConnections.size(); ++i) {
			PeerConnection peer = joinedConnections.get(i);
			if (peer.joined) peer.channel.sendData(channelIndex, payload);
		}
	}

	/** Pedido de entrada que llega por HaxBall: se rechaza con un código o se arma el canal con el jugador. */
	private void admitJoinRequest(long id, String origin, String sdp,
	                       List<PeerSession.IceCandidateInfo> candidates,
	                       int roomVersion, String password) {
		RoomConnection connection = this.connection;
		if (connection == null || state == RoomState.AFUERA) return;
		// The rejection checks run in this order: too many pending (4104), banned by key or public
		// address (4102), full (4100), wrong version (4103), wrong password (4101).
		if (pendingConnections.size() >= MAX_PENDING_CONNECTIONS) {
			connection.sendError(id, 4104);
			return;
		}
		List<String> candidateAddresses = extractPublicAddresses(candidates);
		boolean banned = bannedAddresses.contains(origin);
		for (String address : candidateAddresses) banned |= bannedAddresses.contains(address);
		if (banned) { connection.sendError(id, 4102); return; }
		// The host and the bots take places of the maxPlayers too.
		if (joinedConnections.size() + botTeams.size() >= maxPlayers - 1) {
			connection.sendError(id, 4100);
			return;
		}
		if (roomVersion != 9) {
			connection.sendError(id, 4103);
			return;
		}
		String expectedPassword = this.password;
		if (expectedPassword != null && !expectedPassword.equals(password)) {
			connection.sendError(id, 4101);
			return;
		}
		PeerConnection peer = new PeerConnection(id, origin, candidateAddresses);
		PeerSession channel;
		try {
			channel = new PeerSession();
		} catch (Throwable error) {
			// If the channel can't be created, the request is only acked, with no error code.
			connection.sendAck(id);
			return;
		}
		peer.channel = channel;
		pendingConnections.put(id, peer);
		channel.onOpen = () -> queueAdmitPlayer(peer);
		channel.onClose = () -> queueRemovePlayer(peer);
		channel.onData = msg -> queueMessage(peer, msg);
		// After 10 s a request still pending is dropped. Once the channel opens, admitPlayer has
		// already removed it, so the timer does nothing.
		scheduler.schedule(() -> {
			removePendingConnection(id, peer, channel);
		}, 10, TimeUnit.SECONDS);
		// The answer is built off the lock, since it waits on channel.answer with the 500 given.
		workerPool.execute(() -> {
			acceptConnection(channel, sdp, candidates, connection, id, peer);
		});
	}

	private void handleAction(PeerConnection sender, byte[] payload, ByteReader reader) {
		long requestedTimestamp = reader.readUnsignedInt();
		long sequence = reader.readUnsignedInt();
		int actionStart = reader.getPosition();
		int actionType = reader.readUnsignedByte();
		TokenBucket actionLimit = getActionLimiter(sender, actionType);
		if (actionLimit != null && !actionLimit.tryConsume()) {
			throw new IllegalStateException("demasiadas acciones " + actionType + " seguidas");
		}
		if (actionType == 2) throw new IllegalStateException("la suma la manda solo el host");
		if (actionType == 11) {
			Player stateNode = match.findItem(sender.playerId);
			// A type 11 action from a non-admin is dropped silently; its rate-limit token is
			// already spent.
			if (stateNode == null || !stateNode.admin) return;
		}
		ByteReader actionReader = new ByteReader(payload, actionStart, payload.length);
		GameAction action = GameAction.read(actionReader);
		if (actionReader.remaining() > 0) throw new IllegalStateException("sobran bytes en la acción " + actionType);
		// Text longer than 140 chars is cut and the payload stays null, so writeEvent re-encodes
		// the action. In every other case the sender's bytes are rebroadcast exactly as they came.
		if (actionType == 4 && action.text != null && action.text.length() > 140) action.text = action.text.substring(0, 140);
		else action.payload = Arrays.copyOfRange(payload, actionStart, payload.length);
		long minimumFrame = currentFrame + 2;
		// Clamps the requested frame into the window from the current frame to 20 frames ahead. At
		// frame 1000 a request for 990 becomes 1000 and a request for 1050 becomes 1020.
		long inputTime = Math.max(currentFrame, Math.min(currentFrame + 20, requestedTimestamp));
		if (GameAction.isTeamAction(actionType)) {
			// Team actions get at least the 2-frame delay. A request more than 5 frames behind
			// that floor is moved straight to it and is not recorded as a sample. Otherwise the
			// offset is stored clamped to [-2, 2]. At frame 1000 the floor is 1002: a request for
			// 999 stores -2, and a request for 990 is set to 1002.
			long delta = requestedTimestamp - minimumFrame;
			if (delta < -5) inputTime = minimumFrame;
			else sender.addLatencySample(Math.max(-2, Math.min(2, delta)));
			// The average always divides by all 15 slots, so it crosses -0.85 only after 7 samples
			// of -2 (-14/15 ≈ -0.93; 6 give -0.8). Only a sender that keeps arriving late gets
			// pushed up to the floor.
			if (inputTime < minimumFrame && -0.85 > sender.averageLatency()) inputTime = minimumFrame;
			// A sender's team actions never go back in time: each one is scheduled no earlier than
			// the previous one.
			inputTime = Math.max(sender.lastActionTime, inputTime);
			sender.lastActionTime = inputTime;
		}
		action.sequence = sequence;
		action.actorId = sender.playerId;
		action.timestamp = inputTime;
		action.counter = 0;
		applyAction(action);
		broadcast(encodeEvent(action), 1);
	}

	private void scheduleReconnect(int code) {
		// Code 4001 is never retried, and there are at most 3 tries until onConnected resets the
		// count.
		if (state == RoomState.AFUERA || code == 4001 || retryCount >= 3) return;
		++retryCount;
		// Waits between 10000 and 59999 ms.
		long delay = ThreadLocalRandom.current().nextInt(50000) + 10000;
		try {
			scheduler.schedule(() -> {
				reconnect();
			}, delay, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException ignored) {}
	}

	/** Le cuenta a HaxBall lo que hay adentro, solo si cambió. */
	private void updateRoomInfo() {
		if (!listingEnabled) return;
		if (match == null) return;
		byte[] info = buildRoomInfoBytes();
		if (info == null || Arrays.equals(info, lastRoomInfo)) return;
		lastRoomInfo = info;
		roomInfoPending = true;
		flushRoomInfo();
	}

	private static GameAction createKickEvent(int playerId, String kickReason) {
		GameAction action = new GameAction();
		action.actionType = 6;
		action.index = playerId;
		action.text = kickReason;
		return action;
	}

	private void admitPlayer(PeerConnection peer) {
		// Opening ends the pending state and acks the request once.
		if (pendingConnections.remove(peer.id, peer)) closeChannel(peer);
		if (state == RoomState.AFUERA || joinedConnections.contains(peer)) return;
		// Capacity is checked again, since others may have opened (or bots come in) while this one was pending.
		if (joinedConnections.size() + botTeams.size() >= maxPlayers - 1) {
			peer.channel.close();
			return;
		}

		joinedConnections.add(peer);
		peer.lastSeen = elapsedMs();
		// An 8-byte challenge from a random double, which the player must sign in its hello.
		peer.challenge = new ByteWriter(8).writeDouble(CHALLENGE_RANDOM.nextDouble()).toByteArray();
		peer.channel.sendData(0, new ByteWriter(16).writeByte(0).writeVarint(peer.challenge.length).writeBytes(peer.challenge).toByteArray());
	}

	private void removePlayer(PeerConnection peer) {
		pendingConnections.remove(peer.id, peer);
		// Returns early for peers already removed by dropConnection or onPlayerRemoved, so the
		// leave event isn't sent twice.
		if (!joinedConnections.remove(peer)) return;
		boolean knownJoinedPlayer = peer.joined && playersById.remove(peer.playerId, peer);
		if (knownJoinedPlayer && match.findItem(peer.playerId) != null) {
			logStatus("se fue el #" + peer.playerId);
			// A null reason marks a plain leave, unlike "Bad actor" from dropConnection.
			sendRaw(createKickEvent(peer.playerId, null));
		}
		updateRoomInfo();
	}

	private void closeChannel(PeerConnection peer) {
		if (peer.closed) return;
		peer.closed = true;
		RoomConnection connection = this.connection;
		if (connection != null) connection.sendAck(peer.id);
	}

	private void tick() {
		try {
			synchronized (lock) {
				if (match == null || state == RoomState.AFUERA) return;
				syncClock();
				updateBots();
				checkTimeouts();
			}
		} catch (Throwable error) {
			logStatus("error en la vuelta de la sala: " + error);
		}
	}

	private void checkTimeouts() {
		double now = elapsedMs();
		if (now - lastRosterTime >= 3000) {
			lastRosterTime = now;
			sendRaw(buildRoomState());
		}
		RoomConnection connection = this.connection;
		if (now - lastKeepAliveTime >= 40000) {
			lastKeepAliveTime = now;
			if (connection != null) connection.sendPing();
		}

		// El que no manda nada en 10 s se va.
		ArrayList<PeerConnection> snapshot = new ArrayList<>(joinedConnections);
		// Iterates a copy, because removePlayer changes joinedConnections. Any message, pings
		// included, refreshes lastSeen.
		for (PeerConnection peer : snapshot) {
			if (now - peer.lastSeen > 10000) {
				peer.channel.close();
				removePlayer(peer);
			}
		}
		flushRoomInfo();
	}

	private void syncClock() {
		// Frames run at 0.06 per ms, that is 60 per second: 1500 ms after the origin the target is
		// frame 90. One call advances at most 100000 frames.
		long targetFrame = (long) ((elapsedMs() - clockOrigin) * 0.06) - currentFrame;
		if (targetFrame > 0) advanceFrames((int) Math.min(targetFrame, 100000));
		// The time goes out every 7 frames, and every 600 frames (10 s) it goes out together with
		// the checksum.
		if (currentFrame - lastPingTick >= PING_INTERVAL_TICKS) sendTimeSync();
		if (currentFrame - lastSyncTick >= ROSTER_SYNC_TICKS) {
			sendTimeSync();
			sendStateSnapshot();
		}
	}

	private void connectToRelay() {
		String address = relayAddress;
		workerPool.execute(() -> openRelay(address));
	}

	/** La info que sale en la lista de salas; sin saber dónde está la sala, va sin lugar (NaN). */
	private byte[] buildRoomInfoBytes() {
		String safeName = roomName != null ? roomName : "";
		String safeFlag = clientTag != null ? clientTag : "";
		// 40 chars of name and 3 of flag, each written with a one-byte length. Name "Sala" and
		// flag "ar" give 21 bytes.
		if (safeName.length() > 40) safeName = safeName.substring(0, 40);
		if (safeFlag.length() > 3) safeFlag = safeFlag.substring(0, 3);
		// Little-endian; the player count includes the host and the bots.
		ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) 9); // ROOM_INFO_VERSION
		byte[] nameBytes = safeName.getBytes(StandardCharsets.UTF_8);
		byte[] flagBytes = safeFlag.getBytes(StandardCharsets.UTF_8);
		buffer.put((byte) nameBytes.length).put(nameBytes);
		buffer.put((byte) flagBytes.length).put(flagBytes);
		buffer.putFloat((float) latitude).putFloat((float) longitude);
		buffer.put((byte) (password != null ? 1 : 0));
		buffer.put((byte) maxPlayers).put((byte) match.items.size());
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	private static void writeEvent(GameAction action, ByteWriter writer) {
		writer.writeUnsignedInt(action.timestamp).writeVarint(action.counter).writeShort(action.actorId).writeUnsignedInt(action.sequence);
		if (action.payload != null) writer.writeBytes(action.payload);
		else action.write(writer);
	}

	private void handleHello(PeerConnection sender, ByteReader reader) {
		byte[] token = reader.readBytes(reader.readVarInt());
		ByteReader identityReader = new ByteReader(reader.readBytes(reader.readVarInt()));
		if (reader.remaining() > 0) throw new IllegalStateException("sobran bytes en la presentación");
		byte[] expectedChallenge = sender.challenge;
		// The challenge is consumed before anything is checked, so a second hello always fails,
		// even if the first one threw.
		sender.challenge = null;
		if (expectedChallenge == null) throw new IllegalStateException("se presentó dos veces");

		// An empty token means no key. Otherwise the token is checked against this connection's
		// own challenge.
		sender.authKey = token.length == 0 ? null : IdentityKey.verifyToken(token, expectedChallenge);
		String playerName = identityReader.readVarString();
		if (playerName.length() > 25) throw new IllegalStateException("nombre demasiado largo");
		String flagCode = identityReader.readVarString();
		if (flagCode.length() > 3) throw new IllegalStateException("país demasiado largo");
		String avatar = identityReader.readNullableString();
		if (avatar != null && avatar.length() > 2) throw new IllegalStateException("avatar demasiado largo");

		sender.playerId = nextPlayerId++;
		playersById.put(sender.playerId, sender);
		GameAction joinEvent = new GameAction();
		joinEvent.actionType = 5;
		joinEvent.index = sender.playerId;
		joinEvent.text = playerName;
		joinEvent.label = flagCode;
		joinEvent.tag = avatar;
		// The join event goes out before joined is set, so broadcast skips the newcomer. The
		// newcomer gets the player through the state snapshot below instead.
		sendRaw(joinEvent);
		logStatus("entró el #" + sender.playerId + " «" + playerName + "»" + (sender.authKey == null ? " (sin llave)" : " · auth " + sender.authKey));
		updateRoomInfo();

		sender.joined = true;
		ByteWriter stateWriter = new ByteWriter(32768);
		// Snapshot for the newcomer: its own id, the frame, checksumBase, actionsThisFrame, the
		// match and the pending actions. All of it is deflated and prefixed with type 1.
		stateWriter.writeShort(sender.playerId)
		   .writeUnsignedInt(currentFrame)
		   .writeUnsignedInt(checksumBase)
		   .writeVarint(actionsThisFrame);
		match.write(stateWriter);
		for (GameAction action : pendingActions) writeEvent(action, stateWriter);
		byte[] compressedState = Zlib.deflate(stateWriter.toByteArray());
		sender.channel.sendData(0, new ByteWriter(compressedState.length + 1).writeByte(1).writeBytes(compressedState).toByteArray());
	}

	private static List<String> extractPublicAddresses(List<PeerSession.IceCandidateInfo> candidates) {
		List<String> result = new ArrayList<>();
		for (PeerSession.IceCandidateInfo candidate : candidates) {
			String[] parts = (candidate.sdp == null ? new String[0] : candidate.sdp.trim().split("\\s+"));
			for (int i = 0; i + 1 < parts.length; ++i) {
				// In a candidate line the address is the fifth field, after foundation, component,
				// transport and priority.
				if ("typ".equals(parts[i]) && "srflx".equals(parts[i + 1]) && parts.length > 4) result.add(parts[4]);
			}
		}
		return result;
	}

	private void notifyBotPlayer(Player player) {
		if (botController != null) botController.handlePlayerTouch(player);
	}

	private void notifyBotTeam(Team team) {
		if (botController != null) botController.onMatchOver(team);
	}

	private void clearBans() {
		synchronized (lock) { bannedAddresses.clear(); }
	}

	private void onConnected(RoomConnection connection) {
		// A connection that finishes after the room was left is closed and not kept.
		if (state == RoomState.AFUERA) {
			connection.close();
			return;
		}
		synchronized (lock) {
			this.connection = connection;
			retryCount = 0;
			// On reconnect the last info is sent right away and restarts the 10 s window. The
			// restricted flag is applied again.
			if (lastRoomInfo != null) {
				connection.sendExtra(lastRoomInfo);
				roomInfoPending = false;
				nextRoomInfoTime = elapsedMs() + 10000;
			} else updateRoomInfo();
			if (roomRestricted) connection.sendFlag(true);
		}
	}

	private void onError(Throwable error) { handleConnectionError(error); }

	private void openRelay(String address) {
		try {
			RoomConnection connection = serverUrl == null
				? RoomConnection.openRoom(siteUrl, address, connectionListener)
				: RoomConnection.createRoom(serverUrl, siteUrl, address, connectionListener);
			runOnWorker(() -> onConnected(connection));
		} catch (Throwable error) {
			runOnWorker(() -> onError(error));
		}
	}

	private void setRoomRestricted(boolean enabled) {
		roomRestricted = enabled;
		RoomConnection conn = connection;
		if (conn != null) conn.sendFlag(enabled);
	}

	private void setPassword(String newPassword) {
		synchronized (lock) {
			// An empty password counts as none, so the listing flag and the link suffix stay off.
			password = newPassword == null || newPassword.isEmpty() ? null : newPassword;
			updateRoomInfo();
		}
	}

	private void queueRemovePlayer(PeerConnection peer) {
		runOnWorker(() -> removePlayerLocked(peer));
	}

	@Override
	void disconnect(String reason) {
		// Checked before super.disconnect, which changes the state.
		boolean alreadyOut = state == RoomState.AFUERA;
		super.disconnect(reason);
		if (alreadyOut) return;
		synchronized (lock) {
			for (PeerConnection peer : joinedConnections) peer.channel.close();
			for (PeerConnection peer : pendingConnections.values()) {
				PeerSession channel = peer.channel;
				if (channel != null) channel.close();
			}
			joinedConnections.clear();
			playersById.clear();
			pendingConnections.clear();
		}
		RoomConnection connection = this.connection;
		this.connection = null;
		if (connection != null) connection.close();
		workerPool.shutdownNow();
		AiScreen.AiTrainer brain = botBrain;
		botBrain = null;
		if (brain != null) brain.requestStop();
	}

	/** El link para entrar a la sala; null mientras la sala no abrió. */
	String getRoomLink() {
		String code = roomCode;
		if (code == null) return null;
		return "https://www.haxball.com/play?c=" + code + (password != null ? "&p=1" : "");
	}

	@Override
	void onPlayerRemoved(Player player, String reason, boolean ban, Player by) {
		if (botTeams.remove(player.id) != null) {
			// Era un bot: se olvida lo último que se mandó de él y se rearma el motor.
			botSlotValues.remove(player.id);
			botController = null;
			updateRoomInfo();
			return;
		}
		PeerConnection peer = playersById.remove(player.id);
		if (peer == null) return;
		// Removed from the joined list first, so the later onClose finds nothing to do.
		joinedConnections.remove(peer);
		if (ban) {
			// A ban covers the join key and every public address seen.
			bannedAddresses.add(peer.name);
			bannedAddresses.addAll(peer.addresses);
		}
		if (reason != null) peer.channel.sendData(0,
			new ByteWriter(64).writeByte(5).writeByte(ban ? 1 : 0).writeString(reason)
				.writeString(by == null ? "" : by.name).toByteArray());
		logStatus((ban ? "baneado" : "echado") + " el #" + player.id + " «" + player.name + "»");
		PeerSession channel = peer.channel;
		try {
			// The close waits 400 ms so the type 5 message can go out first. If the scheduler is
			// already shut, it closes right away.
			scheduler.schedule(channel::close, 400, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException ignored) {
			channel.close();
		}
		updateRoomInfo();
	}

	@Override void sendRaw(GameAction event) {
		if (match == null || state == RoomState.AFUERA) return;
		event.actorId = 0;
		event.sequence = 0;
		event.counter = 0;
		event.timestamp = currentFrame + (GameAction.isTeamAction(event.actionType) ? inputDelay + 2 : 0);
		applyAction(event);
		sendTimeSync();
		if (!joinedConnections.isEmpty()) broadcast(encodeEvent(event), 1);
	}

	void queueRoomRestricted(boolean enabled) {
		runOnWorker(() -> setRoomRestricted(enabled));
	}

	@Override double estimateFrame() { return (elapsedMs() - clockOrigin) * 0.06 + 2; }

	void queueSetPassword(String newPassword) {
		runOnWorker(() -> setPassword(newPassword));
	}

	void openRoom() {
		synchronized (lock) {
			BoardState newMatch = new BoardState();
			newMatch.title = roomName;
			newMatch.config = Stadium.forIndex(0);
			Player hostPlayer = new Player(clientName, Team.ESPECTADOR);
			hostPlayer.id = 0;
			hostPlayer.admin = true;
			hostPlayer.label = clientTag;
			hostPlayer.roomKey = roomPassword;
			newMatch.items.add(hostPlayer);
			match = newMatch;
			newMatch.setMode(gameListener);
			localPlayerId = 0;
			roundTripMs = 0;

			double currentTime = elapsedMs();
			clockOrigin = currentTime;
			lastRosterTime = currentTime;
			lastKeepAliveTime = currentTime;
		}

		if (presetRoomLink != null && !presetRoomLink.trim().isEmpty()) {
			relayAddress = presetRoomLink.trim();
		}
		setState(RoomState.SALUDANDO);
		// The room runs on a 4 ms tick.
		scheduler.scheduleAtFixedRate(() -> tick(), 4, 4, TimeUnit.MILLISECONDS);
		connectToRelay();
	}

	/** Mete un bot en la sala para el color dado. Devuelve su número, o -1 si la sala no está lista o está llena. */
	int addBot(String botName, Team team) {
		synchronized (lock) {
			if (match == null || state != RoomState.ADENTRO) return -1;
			if (joinedConnections.size() + botTeams.size() >= maxPlayers - 1) return -1;
			// Bots take ids from the same counter as players, so the two never collide.
			int botId = nextPlayerId++;
			botTeams.put(botId, team);
			GameAction joinEvent = new GameAction();
			joinEvent.actionType = 5;
			joinEvent.index = botId;
			joinEvent.text = botName;
			joinEvent.label = "";
			joinEvent.tag = "🤖";
			sendRaw(joinEvent);
			// Se une como todos, a los que miran: se lo pasa a su color.
			sendRaw(GameAction.ofTeamChange(botId, team));
			updateRoomInfo();
			logStatus("entró el bot #" + botId + " «" + botName + "» para el " + (team == Team.ROJO ? "rojo" : "azul"));
			// El primer bot le engancha los avisos al motor de la sala (los otros usan los mismos).
			if (onGameEnd == null) {
				onGameEnd = this::notifyBotPlayer;
				onGoal = this::notifyBotTeam;
			}
			return botId;
		}
	}

	/** Mete al jugador 2 de esta misma pantalla (jugar de a dos), con su nombre, a los que miran. Devuelve su número, o -1. */
	int addLocalPlayer(String name) {
		synchronized (lock) {
			if (match == null || state == RoomState.AFUERA) return -1;
			int id = nextPlayerId++;
			GameAction joinEvent = new GameAction();
			joinEvent.actionType = 5;
			joinEvent.index = id;
			joinEvent.text = name;
			joinEvent.label = clientTag;
			sendRaw(joinEvent);
			updateRoomInfo();
			return id;
		}
	}

	/** Una acción del jugador de esta pantalla con ese número, como si la mandara él. */
	void sendAs(int playerId, GameAction action) {
		synchronized (lock) {
			if (match != null && state != RoomState.AFUERA) sendPlayerEvent(playerId, action);
		}
	}

	/** El entrenador del que toman la política los bots (o null); al ponerlo se lo arranca. */
	void setBotBrain(AiScreen.AiTrainer newBrain) {
		synchronized (lock) {
			if (botBrain == newBrain) return;
			botBrain = newBrain;
			lastBrainGeneration = -1;
		}
		if (newBrain != null) newBrain.startWorker();
	}

	void queueClearBans() {
		runOnWorker(this::clearBans);
	}

	/** Cuántos bots juegan para ese color. */
	int countBotsInTeam(Team team) {
		synchronized (lock) {
			int count = 0;
			for (Team botTeam : botTeams.values()) if (botTeam == team) count++;
			return count;
		}
	}

	/** Cuántos jugadores conectados se presentaron (sin bots ni el host). */
	int countPlayers() {
		synchronized (lock) { return playersById.size(); }
	}

	Team getBotTeam(int botId) {
		synchronized (lock) { return botTeams.get(botId); }
	}

	/** Si hay algún jugador despegado. */
	boolean hasDisplacedPlayer() {
		synchronized (lock) {
			BoardState m = match;
			if (m == null) return false;
			for (Player p : m.items) if (p.detached) return true;
			return false;
		}
	}

	/** La tabla entera en una línea, para el log. */
	String describePlayers() {
		synchronized (lock) {
			if (match == null) return "sin sala";
			StringBuilder out = new StringBuilder();
			for (Player p : match.items) {
				if (out.length() > 0) out.append(" · ");
				PeerConnection conn = playersById.get(p.id);
				out.append('#').append(p.id).append(' ').append(p.name)
					.append(p.admin ? " (admin)" : "")
					.append(p.team == Team.ROJO ? " rojo" : p.team == Team.AZUL ? " azul" : "");
				if (conn != null) out.append(" ping ").append(conn.ping).append(conn.authKey == null ? " sin-llave" : " con-llave");
				if (p.detached) out.append(" DESPEGADO");
			}
			return out.toString();
		}
	}

	/**
	 * Las órdenes del host, escritas en el chat: "/clave X" (sola, la saca), "/desbanear",
	 * "/restringir si|no", "/echar #id motivo", "/banear #id motivo" y "/bot nombre rojo|azul";
	 * las de cualquier admin, en RoomSession.command. Devuelve si la línea era una orden; lo que
	 * pasó queda en las líneas de la sala.
	 */
	boolean command(String line) {
		String[] words = line.trim().split("\\s+", 3);
		switch (words[0]) {
			case "/clave":
				String newPassword = line.trim().substring(6).trim();
				queueSetPassword(newPassword);
				log(newPassword.isEmpty() ? "* La sala ya no tiene clave." : "* La sala ahora tiene clave.");
				return true;
			case "/desbanear":
				queueClearBans();
				log("* Ya no hay nadie baneado.");
				return true;
			case "/restringir":
				boolean restricted = words.length < 2 || !words[1].equals("no");
				queueRoomRestricted(restricted);
				log(restricted ? "* La sala quedó restringida." : "* La sala ya no está restringida.");
				return true;
			case "/echar":
			case "/banear":
				if (words.length < 2 || !words[1].matches("#?\\d{1,6}")) {
					log("* Falta a quién: " + words[0] + " #número motivo");
					return true;
				}
				GameAction removal = GameAction.ofNamedToggle(Integer.parseInt(words[1].replace("#", "")),
					words.length > 2 ? words[2] : "", words[0].equals("/banear"));
				synchronized (lock) { sendRaw(removal); }
				return true;
			case "/bot":
				Team team = words.length < 3 ? null : words[2].equals("rojo") ? Team.ROJO : words[2].equals("azul") ? Team.AZUL : null;
				if (team == null) log("* Así: /bot nombre rojo|azul");
				else if (addBot(words[1], team) < 0) log("* No entra otro bot: la sala no está abierta o está llena.");
				return true;
			default:
				return super.command(line);
		}
	}

	private static final class PeerConnection {
		final long id;
		final String name;
		final List<String> addresses;
		PeerSession channel;
		boolean joined;
		boolean closed;
		byte[] challenge;
		String authKey;
		int playerId = -1;
		int ping;
		double lastSeen;
		long lastActionTime;
		/**
		 * Limits every incoming message, of any type: a burst of 100, then one more every 16 ms,
		 * about 62 per second.
		 */
		final TokenBucket actionLimiter = new TokenBucket(100, 16.0);
		final Map<Integer, TokenBucket> actionLimiters = new HashMap<>();
		private final double[] latencySamples = new double[15];
		private double sampleSum;
		private int sampleIndex;

		PeerConnection(long id, String name, List<String> addresses) {
			this.id = id;
			this.name = name;
			this.addresses = addresses;
		}

		/**
		 * Divides by the full window even before it fills.
		 */
		double averageLatency() { return sampleSum / latencySamples.length; }
		void addLatencySample(double value) {
			sampleSum -= latencySamples[sampleIndex];
			latencySamples[sampleIndex] = value;
			sampleSum += value;
			if (++sampleIndex >= latencySamples.length) sampleIndex = 0;
		}
	}
}
