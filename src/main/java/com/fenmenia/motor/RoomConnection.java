package com.fenmenia.motor;

import com.fenmenia.http.HttpClient;
import com.fenmenia.http.HttpRequest;
import com.fenmenia.http.HttpResponse;
import com.fenmenia.http.WebSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

// El canal con el servidor de salas: por acá la sala se da de alta, llegan los pedidos de entrada
// y sus candidatos, y salen las respuestas, los rechazos y la info de la sala.
//
// Frames are binary and start with their type. Server to room: 5 the room code ([u8 len][code]),
// 1 a join request ([u32 id][u8 len][origin] then the joiner's request), 4 a candidate
// ([u32 id][candidate]). Room to server: 0 refuse ([u32 id][u16 code]), 1 answer ([u32 id]
// [varString sdp][candidates]), 4 candidate, 2 ack ([u32 id]), 7 room info, 3 restricted
// ([u8 on]), 6 ping. The joiner's request is [u8 byToken][varString offer][candidates]
// [u16 room version][nullableString password]. A candidate is [nullableString mid]
// [varint line index][varString candidate line]; a list of them has a varint count in front.

final class RoomConnection {

	/** Con esto el servidor reconoce la sala: se le da al volver a conectarse. */
	final String token;
	private final WebSocket socket;

	private RoomConnection(String token, WebSocket socket) {
		this.token = token;
		this.socket = socket;
	}

	/** Lo que la sala oye del servidor. */
	interface RoomListener {
		void onRoomOpened(String roomCode);
		void onCandidate(long requestId, PeerSession.IceCandidateInfo candidate);
		void onJoinRequest(long requestId, String playerKey, boolean byToken, String sdp,
				List<PeerSession.IceCandidateInfo> candidates, int roomVersion, String password);
		void onRelayClosed(int code);
	}

	/** El servidor no abre la sala sin que alguien demuestre que es una persona. */
	static final class RecaptchaRequiredException extends Exception {
		RecaptchaRequiredException() {
			super("el servidor de salas pide demostrar que sos una persona");
		}
	}

	/**
	 * Abre la sala en el servidor de salas de siempre: la propiedad motor.salas o la variable
	 * MOTOR_SALAS, con su dirección (por ejemplo http://127.0.0.1:8092).
	 */
	static RoomConnection openRoom(String siteUrl, String token, RoomListener listener) throws Exception {
		String server = System.getProperty("motor.salas", System.getenv().getOrDefault("MOTOR_SALAS", "")).trim();
		if (server.isEmpty()) throw new IOException("no hay servidor de salas (falta MOTOR_SALAS)");
		while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
		return createRoom(server + "/rs/api/host", siteUrl, token, listener);
	}

	/**
	 * Posts the token (empty for a new room) to serverUrl, which answers where to connect; then
	 * opens that WebSocket. Blocks until it is open.
	 */
	static RoomConnection createRoom(String serverUrl, String siteUrl, String token, RoomListener listener) throws Exception {
		HttpClient client = HttpClient.builder().connectTimeout(Duration.ofSeconds(8)).build();
		HttpRequest.RequestBuilder post = HttpRequest.builderFor(URI.create(serverUrl))
			.timeout(Duration.ofSeconds(10))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.post(HttpRequest.BodyPublishers.ofString("token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")));
		if (siteUrl != null) post.header("Origin", siteUrl);
		HttpResponse<String> response = client.send(post.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) throw new IOException("el servidor de salas contestó " + response.statusCode());
		Map<String, Object> data = JsonParser.asMap(JsonParser.asMap(JsonParser.parse(response.body())).get("data"));
		if (data == null || !"connect".equals(JsonParser.asString(data.get("action"), ""))) {
			throw new RecaptchaRequiredException();
		}
		String url = JsonParser.asString(data.get("url"), "");
		String newToken = JsonParser.asString(data.get("token"), token);

		AtomicBoolean relayClosed = new AtomicBoolean();
		WebSocket.Listener socketListener = new WebSocket.Listener() {
			private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

			@Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
				byte[] chunk = new byte[data.remaining()];
				data.get(chunk);
				parts.write(chunk, 0, chunk.length);
				if (last) {
					byte[] frame = parts.toByteArray();
					parts.reset();
					try {
						handleFrame(frame, listener);
					} catch (RuntimeException ignored) {
						// A frame that doesn't parse is dropped; the rest still count.
					}
				}
				ws.request(1);
				return null;
			}

			@Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
				if (relayClosed.compareAndSet(false, true)) listener.onRelayClosed(code);
				return null;
			}

			@Override public void onError(WebSocket ws, Throwable error) {
				if (relayClosed.compareAndSet(false, true)) listener.onRelayClosed(1006);
			}
		};
		WebSocket.WebSocketBuilder builder = client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(8));
		if (siteUrl != null) builder.header("Origin", siteUrl);
		WebSocket socket;
		try {
			socket = builder.buildAsync(URI.create(url), socketListener).get(15, TimeUnit.SECONDS);
		} catch (ExecutionException error) {
			throw error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
		} catch (TimeoutException error) {
			throw new IOException("el servidor de salas no contestó", error);
		}
		return new RoomConnection(newToken, socket);
	}

	private static void handleFrame(byte[] frame, RoomListener listener) {
		ByteReader reader = new ByteReader(frame);
		int type = reader.readUnsignedByte();
		if (type == 5) {
			listener.onRoomOpened(reader.readByteString());
		} else if (type == 1) {
			long requestId = reader.readUnsignedInt();
			String origin = reader.readByteString();
			boolean byToken = reader.readUnsignedByte() != 0;
			String sdp = reader.readVarString();
			List<PeerSession.IceCandidateInfo> candidates = readCandidates(reader);
			int roomVersion = reader.readUnsignedShort();
			String password = reader.readNullableString();
			listener.onJoinRequest(requestId, origin, byToken, sdp, candidates, roomVersion, password);
		} else if (type == 4) {
			long requestId = reader.readUnsignedInt();
			listener.onCandidate(requestId, readCandidate(reader));
		}
	}

	static void writeCandidate(ByteWriter writer, PeerSession.IceCandidateInfo candidate) {
		writer.writeNullableString(candidate.sdpMid).writeVarint(candidate.sdpMLineIndex).writeString(candidate.sdp);
	}

	static PeerSession.IceCandidateInfo readCandidate(ByteReader reader) {
		String mid = reader.readNullableString();
		int lineIndex = reader.readVarInt();
		return new PeerSession.IceCandidateInfo(mid, lineIndex, reader.readVarString());
	}

	static void writeCandidates(ByteWriter writer, List<PeerSession.IceCandidateInfo> candidates) {
		writer.writeVarint(candidates.size());
		for (PeerSession.IceCandidateInfo candidate : candidates) writeCandidate(writer, candidate);
	}

	static List<PeerSession.IceCandidateInfo> readCandidates(ByteReader reader) {
		int count = reader.readVarInt();
		List<PeerSession.IceCandidateInfo> candidates = new ArrayList<>();
		for (int i = 0; i < count; ++i) candidates.add(readCandidate(reader));
		return candidates;
	}

	/** La respuesta al que pidió entrar: el sdp de la sala y los candidatos que ya hay. */
	void sendRoom(long requestId, String answerSdp, List<PeerSession.IceCandidateInfo> candidates) {
		ByteWriter writer = new ByteWriter(answerSdp.length() + 256).writeByte(1).writeUnsignedInt(requestId).writeString(answerSdp);
		writeCandidates(writer, candidates);
		send(writer);
	}

	void sendCandidate(long requestId, PeerSession.IceCandidateInfo candidate) {
		ByteWriter writer = new ByteWriter(128).writeByte(4).writeUnsignedInt(requestId);
		writeCandidate(writer, candidate);
		send(writer);
	}

	/** Rechaza el pedido: el servidor le corta al que pidió con ese código. */
	void sendError(long requestId, int code) {
		send(new ByteWriter(8).writeByte(0).writeUnsignedInt(requestId).writeShort(code));
	}

	/** Ese pedido ya no necesita al servidor. */
	void sendAck(long requestId) {
		send(new ByteWriter(8).writeByte(2).writeUnsignedInt(requestId));
	}

	/** La info de la sala para la lista. */
	void sendExtra(byte[] roomInfo) {
		send(new ByteWriter(roomInfo.length + 1).writeByte(7).writeBytes(roomInfo));
	}

	void sendFlag(boolean restricted) {
		send(new ByteWriter(2).writeByte(3).writeByte(restricted ? 1 : 0));
	}

	/** Para que el servidor no dé la sala por muerta. */
	void sendPing() {
		send(new ByteWriter(1).writeByte(6));
	}

	void close() {
		socket.sendClose(1000, "");
	}

	/** Once the socket is closed whatever is sent is dropped. */
	private void send(ByteWriter writer) {
		socket.sendBinary(ByteBuffer.wrap(writer.toByteArray()), true);
	}
}
