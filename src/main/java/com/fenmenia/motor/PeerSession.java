package com.fenmenia.motor;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

// Una conexión directa con otro (WebRTC): tres canales de datos, los tres en orden y sin pérdidas,
// numerados 0, 1 y 2 de los dos lados. El que entra ofrece (offer, después setAnswer) y la sala
// contesta (answer); los candidatos van y vienen por el servidor de salas.

final class PeerSession {

	private static final int CHANNELS = 3;
	/** Lo más que se espera a que el otro lado acepte una descripción. */
	private static final long SDP_TIMEOUT_MS = 10000;

	/** Una sola fábrica para todas las conexiones; sin audio de verdad, que acá no hay. */
	private static PeerConnectionFactory factory;

	private static synchronized PeerConnectionFactory factory() {
		if (factory == null) factory = new PeerConnectionFactory(new AudioDeviceModule(AudioLayer.kDummyAudio));
		return factory;
	}

	/** Un candidato ICE: la línea "candidate:" (su quinto campo es la dirección) y a qué media va. */
	static final class IceCandidateInfo {
		final String sdpMid;
		final int sdpMLineIndex;
		final String sdp;

		IceCandidateInfo(String sdpMid, int sdpMLineIndex, String sdp) {
			this.sdpMid = sdpMid;
			this.sdpMLineIndex = sdpMLineIndex;
			this.sdp = sdp;
		}

		@Override public boolean equals(Object other) {
			if (!(other instanceof IceCandidateInfo)) return false;
			IceCandidateInfo that = (IceCandidateInfo) other;
			return sdpMLineIndex == that.sdpMLineIndex && Objects.equals(sdpMid, that.sdpMid) && Objects.equals(sdp, that.sdp);
		}

		@Override public int hashCode() {
			return Objects.hash(sdpMid, sdpMLineIndex, sdp);
		}
	}

	/** Los tres canales abrieron. */
	volatile Runnable onOpen;
	/** Se cortó (de cualquier lado); una sola vez. */
	volatile Runnable onClose;
	/** Un mensaje de cualquiera de los canales. */
	volatile Consumer<byte[]> onData;
	/** Un candidato propio nuevo. */
	volatile Consumer<IceCandidateInfo> onCandidate;

	private final RTCPeerConnection connection;
	private final RTCDataChannel[] channels = new RTCDataChannel[CHANNELS];
	private final List<IceCandidateInfo> localCandidates = new ArrayList<>();
	/** Candidates of the other side that came before its description; added once it is set. */
	private final List<IceCandidateInfo> earlyRemote = new ArrayList<>();
	private boolean remoteSet;
	private final CompletableFuture<Void> gathered = new CompletableFuture<>();
	private final AtomicBoolean opened = new AtomicBoolean();
	private final AtomicBoolean closed = new AtomicBoolean();

	PeerSession() {
		connection = factory().createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
			@Override public void onIceCandidate(RTCIceCandidate candidate) {
				IceCandidateInfo info = new IceCandidateInfo(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
				synchronized (localCandidates) { localCandidates.add(info); }
				Consumer<IceCandidateInfo> hook = onCandidate;
				if (hook != null) hook.accept(info);
			}
			@Override public void onIceGatheringChange(RTCIceGatheringState gatheringState) {
				if (gatheringState == RTCIceGatheringState.COMPLETE) gathered.complete(null);
			}
			@Override public void onConnectionChange(RTCPeerConnectionState connectionState) {
				if (connectionState == RTCPeerConnectionState.FAILED || connectionState == RTCPeerConnectionState.CLOSED) fireClose();
			}
		});
		for (int i = 0; i < CHANNELS; ++i) {
			// Negotiated with a fixed id, so both sides make the same three and index means the same.
			RTCDataChannelInit init = new RTCDataChannelInit();
			init.ordered = true;
			init.negotiated = true;
			init.id = i;
			RTCDataChannel channel = connection.createDataChannel("canal" + i, init);
			channels[i] = channel;
			channel.registerObserver(new RTCDataChannelObserver() {
				@Override public void onBufferedAmountChange(long previousAmount) {
				}
				@Override public void onStateChange() {
					RTCDataChannelState channelState = channel.getState();
					if (channelState == RTCDataChannelState.OPEN) checkOpen();
					else if (channelState == RTCDataChannelState.CLOSED) fireClose();
				}
				@Override public void onMessage(RTCDataChannelBuffer buffer) {
					// The buffer is only good during the call.
					byte[] data = new byte[buffer.data.remaining()];
					buffer.data.get(data);
					Consumer<byte[]> hook = onData;
					if (hook != null) hook.accept(data);
				}
			});
		}
	}

	private void checkOpen() {
		for (RTCDataChannel channel : channels) if (channel == null || channel.getState() != RTCDataChannelState.OPEN) return;
		Runnable hook = onOpen;
		if (opened.compareAndSet(false, true) && hook != null) hook.run();
	}

	private void fireClose() {
		if (!closed.compareAndSet(false, true)) return;
		Runnable hook = onClose;
		if (hook != null) hook.run();
	}

	/** El que entra: su oferta, después de esperar hasta waitMs a tener candidatos. */
	String offer(int waitMs) throws Exception {
		RTCSessionDescription offer = create(observer -> connection.createOffer(new RTCOfferOptions(), observer));
		apply(observer -> connection.setLocalDescription(offer, observer));
		waitForCandidates(waitMs);
		return offer.sdp;
	}

	/** El que entra: la respuesta de la sala y los candidatos que vinieron con ella. */
	void setAnswer(String answerSdp, List<IceCandidateInfo> remote) throws Exception {
		apply(observer -> connection.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, answerSdp), observer));
		remoteDescriptionSet(remote);
	}

	/** La sala: contesta la oferta y espera hasta waitMs a tener candidatos propios para mandar con la respuesta. */
	String answer(String offerSdp, List<IceCandidateInfo> remote, int waitMs) throws Exception {
		apply(observer -> connection.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offerSdp), observer));
		remoteDescriptionSet(remote);
		RTCSessionDescription answer = create(observer -> connection.createAnswer(new RTCAnswerOptions(), observer));
		apply(observer -> connection.setLocalDescription(answer, observer));
		waitForCandidates(waitMs);
		return answer.sdp;
	}

	private void remoteDescriptionSet(List<IceCandidateInfo> remote) {
		List<IceCandidateInfo> waiting;
		synchronized (earlyRemote) {
			remoteSet = true;
			waiting = new ArrayList<>(earlyRemote);
			earlyRemote.clear();
		}
		for (IceCandidateInfo candidate : remote) addRemoteCandidate(candidate);
		for (IceCandidateInfo candidate : waiting) addRemoteCandidate(candidate);
	}

	private void waitForCandidates(int waitMs) throws Exception {
		try {
			gathered.get(waitMs, TimeUnit.MILLISECONDS);
		} catch (TimeoutException stillGathering) {
			// The rest go out one by one through onCandidate.
		}
	}

	/** Los candidatos propios que hay hasta ahora. */
	Collection<IceCandidateInfo> copyCandidates() {
		synchronized (localCandidates) { return new ArrayList<>(localCandidates); }
	}

	/** Se completa cuando ya no hay más candidatos propios. */
	CompletableFuture<?> gatheringFuture() {
		return gathered;
	}

	void addRemoteCandidate(IceCandidateInfo candidate) {
		synchronized (earlyRemote) {
			if (!remoteSet) {
				earlyRemote.add(candidate);
				return;
			}
		}
		synchronized (this) {
			if (channels[0] != null) connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
		}
	}

	/** Por el canal 0, 1 o 2. Lo que se manda con el canal cerrado se pierde. */
	synchronized void sendData(int channel, byte[] data) {
		RTCDataChannel target = channels[channel];
		if (target == null || target.getState() != RTCDataChannelState.OPEN) return;
		try {
			target.send(new RTCDataChannelBuffer(ByteBuffer.wrap(data), true));
		} catch (Exception ignored) {
		}
	}

	/** Corta la conexión; se puede llamar más de una vez. */
	void close() {
		synchronized (this) {
			if (channels[0] == null) return;
			for (RTCDataChannel channel : channels) channel.unregisterObserver();
			connection.close();
			for (int i = 0; i < CHANNELS; ++i) {
				channels[i].dispose();
				channels[i] = null;
			}
		}
		gathered.complete(null);
		fireClose();
	}

	private interface DescriptionCall {
		void call(CreateSessionDescriptionObserver observer);
	}

	private interface ApplyCall {
		void call(SetSessionDescriptionObserver observer);
	}

	private static RTCSessionDescription create(DescriptionCall call) throws Exception {
		CompletableFuture<RTCSessionDescription> result = new CompletableFuture<>();
		call.call(new CreateSessionDescriptionObserver() {
			@Override public void onSuccess(RTCSessionDescription description) { result.complete(description); }
			@Override public void onFailure(String error) { result.completeExceptionally(new IllegalStateException(error)); }
		});
		return result.get(SDP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}

	private static void apply(ApplyCall call) throws Exception {
		CompletableFuture<Void> result = new CompletableFuture<>();
		call.call(new SetSessionDescriptionObserver() {
			@Override public void onSuccess() { result.complete(null); }
			@Override public void onFailure(String error) { result.completeExceptionally(new IllegalStateException(error)); }
		});
		result.get(SDP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}
}
