/*
 * Finds game rooms on the local network over UDP broadcast. announce sends a header line plus a
 * JSON description of a room every second to every broadcast address and port. A listener built by
 * startListening runs listenLoop on a daemon thread, parses each datagram in handleAnnounce and
 * keeps the entries in peers, keyed by id and port. Entries not refreshed within entryTimeoutMs
 * expire, and onChange fires when the visible list changes. openHost ties a HostSession to an
 * announcer fed from a RoomHost.
 */
package com.fenmenia.motor;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Salas en la red local: aviso por UDP broadcast y escucha activa. */
final class LanDiscovery implements Closeable {
  /**
   * Header line of every announcement; announce and handleAnnounce spell it as the literal
   * "NHLAN1\n", so changing only this constant changes neither.
   */
  static final String protocolTag = "NHLAN1";
  /**
   * Announcers send every 1000 ms, so a room survives about four lost datagrams before it expires.
   */
  private static final long entryTimeoutMs = 4500L;

  /**
   * Published by listenLoop once bound, and read by close from another thread to unblock a pending
   * receive.
   */
  private volatile DatagramSocket socket;

  private volatile boolean closed;

  /**
   * One parsed announcement; handleAnnounce builds a new instance for each datagram and replaces
   * the stored one instead of changing it.
   */
  static final class PeerInfo {
    String id = "";

    int port;

    String name = "";

    int playerCount;
    int slots;

    boolean hasKey;

    String address = "";

    long lastSeen;

    String getWsUrl() {
      return "ws://" + this.address + ":" + this.port + "/";
    }
  }

  /**
   * Written only on the listener thread; the concurrent map lets getPeers read it from other
   * threads meanwhile.
   */
  private final Map<String, PeerInfo> peers = new ConcurrentHashMap<>();

  /**
   * Run on the listener thread; any RuntimeException it throws is swallowed.
   */
  volatile Runnable onChange;

  /**
   * Set only when no port from getPorts could be bound; listenLoop has then returned.
   */
  volatile String error;

  /**
   * The announcer calls these again on every tick, so a change in the room reaches the next
   * datagram.
   */
  interface AnnounceInfo {
    boolean isKeyRequired();

    String getName();

    int getSlots();

    int getPlayerCount();
  }

  /**
   * Starts a HostSession and points the room at it with listing off and no preset link, then
   * announces the session token and port with details read live from room fields.
   */
  static HostHandle openHost(final RoomHost room) throws IOException {
    HostSession session = HostSession.start(0);

    room.serverUrl = session.hostUrl();

    room.listingEnabled = false;

    room.presetRoomLink = null;

    Closeable announcer =
        LanDiscovery.announce(
            session.getToken(),
            session.getPort(),
            new LanDiscovery.AnnounceInfo() {
              @Override
              public boolean isKeyRequired() {
                return room.password != null;
              }

              @Override
              public String getName() {
                return room.roomName == null ? "" : room.roomName;
              }

              @Override
              public int getSlots() {
                return room.maxPlayers;
              }

              @Override
              public int getPlayerCount() {
                BoardState board = room.match;
                return board == null ? 1 : board.items.size();
              }
            });
    return new HostHandle(session, announcer);
  }

  static final class HostHandle implements Closeable {
    final HostSession session;
    private final Closeable announcer;

    HostHandle(HostSession session, Closeable announcer) {
      this.session = session;
      this.announcer = announcer;
    }

    /**
     * The announcer's close only sets a flag and interrupts its thread, so the session is closed
     * right after without waiting for that thread.
     */
    @Override
    public void close() {
      try {
        this.announcer.close();
      } catch (IOException ignored) {
      }
      this.session.close();
    }

    String getJoinAddress() {
      List<String> locals = LanDiscovery.getLocalAddresses();
      return (locals.isEmpty() ? "127.0.0.1" : locals.get(0)) + ":" + this.session.getPort();
    }
  }

  /**
   * Returns before the socket is bound, so a bind failure shows up later in error rather than as
   * an exception.
   */
  static LanDiscovery startListening() {
    LanDiscovery discovery = new LanDiscovery();
    SystemHelper.setMulticastEnabled(true);
    Thread worker = new Thread(discovery::listenLoop, "lan-oido");
    worker.setDaemon(true);
    worker.start();
    return discovery;
  }

  static Closeable announce(
      final String roomId, final int port, final LanDiscovery.AnnounceInfo announceInfo) {
    // One-element holder the lambda can see; the interrupt from the returned Closeable wakes
    // Thread.sleep, whose InterruptedException leaves the loop at once.
    final boolean[] stopping = {false};
    Thread worker =
        new Thread(
            () -> {
              DatagramSocket send = null;
              try {
                send = new DatagramSocket();
                send.setBroadcast(true);
                while (!stopping[0]) {
                  // The keys puerto, nombre, gente, cupo and clave must match what handleAnnounce
                  // reads; clave carries 1 or 0.
                  String body =
                      "NHLAN1\n{\"id\":"
                          + quoteJson(roomId)
                          + ",\"puerto\":"
                          + port
                          + ",\"nombre\":"
                          + quoteJson(announceInfo.getName())
                          + ",\"gente\":"
                          + announceInfo.getPlayerCount()
                          + ",\"cupo\":"
                          + announceInfo.getSlots()
                          + ",\"clave\":"
                          + (announceInfo.isKeyRequired() ? 1 : 0)
                          + "}";
                  byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                  for (InetAddress address : getBroadcastAddresses()) {
                    // Each datagram goes to every address times every port, and one failed send
                    // does not stop the rest.
                    for (int aviso : getPorts()) {
                      try {
                        send.send(new DatagramPacket(bytes, bytes.length, address, aviso));
                      } catch (Exception ignored) {
                      }
                    }
                  }
                  Thread.sleep(1000);
                }
              } catch (Exception ex) {
                if (send != null) send.close();
              } finally {
                if (send != null) send.close();
              }
            },
            "lan-aviso");
    worker.setDaemon(true);
    worker.start();
    return () -> {
      stopping[0] = true;
      worker.interrupt();
    };
  }

  /**
   * Escapes quote and backslash and turns each control character into a space, so a name a"b
   * followed by a newline becomes "a\"b ".
   */
  private static String quoteJson(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (int index = 0; index < text.length(); index++) {
      char ch = text.charAt(index);
      if (ch == '"' || ch == '\\') {
        out.append('\\').append(ch);
      } else if (ch < ' ') {
        out.append(' ');
      } else {
        out.append(ch);
      }
    }
    return out.append('"').toString();
  }

  private void handleAnnounce(String body, String origin) {
    // Datagrams without the header are ignored; substring(7) then skips its seven characters.
    if (!body.startsWith("NHLAN1\n")) return;
    try {
      // Any RuntimeException from here to the put drops the datagram without a trace.
      Map<String, Object> value = JsonParser.asMap(JsonParser.parse(body.substring(7)));
      PeerInfo peer = new PeerInfo();
      peer.id = JsonParser.asString(value.get("id"), "");
      peer.port = (int) JsonParser.asDouble(value.get("puerto"), 0);
      // Rejects ids outside 3 to 40 letters, digits, underscores or hyphens, and ports outside 1
      // to 65535, e.g. 70000.
      if (!peer.id.matches("[0-9a-zA-Z_-]{3,40}") || peer.port <= 0 || peer.port > 65535) return;
      String roomName = JsonParser.asString(value.get("nombre"), "");
      peer.name = roomName.length() > 60 ? roomName.substring(0, 60) : roomName;
      // Counts are clamped to 0..99, so 150 becomes 99 and -3 becomes 0.
      peer.playerCount = Math.max(0, Math.min(99, (int) JsonParser.asDouble(value.get("gente"), 0)));
      peer.slots = Math.max(0, Math.min(99, (int) JsonParser.asDouble(value.get("cupo"), 0)));
      peer.hasKey = JsonParser.asDouble(value.get("clave"), 0) != 0;
      peer.address = origin;
      peer.lastSeen = System.currentTimeMillis();
      String peerKey = peer.id + ":" + peer.port;
      PeerInfo previous = this.peers.get(peerKey);
      /*
       * Un mismo aviso puede llegar por varias interfaces. Mientras la entrada anterior siga viva se
       * conserva su dirección, salvo que fuera de loopback y la nueva no lo sea.
       */
      if (previous != null
          && peer.lastSeen - previous.lastSeen <= entryTimeoutMs
          && (!isLoopbackHost(previous.address) || isLoopbackHost(origin))) {
        peer.address = previous.address;
      }
      // Replacing the entry also refreshes lastSeen, which keeps it from expiring.
      this.peers.put(peerKey, peer);
    } catch (RuntimeException ignored) {
    }
  }

  private static boolean isLoopbackHost(String host) {
    return host.startsWith("127.") || host.equals("::1") || host.equals("0:0:0:0:0:0:0:1");
  }

  /**
   * Binds the first port that works, then receives until closed, expiring stale peers and checking
   * for changes after each datagram or one-second timeout.
   */
  private void listenLoop() {
    Exception failure = null;
    for (int port : getPorts()) {
      try {
        DatagramSocket receive = new DatagramSocket(null);
        try {
          // Reuse must be set before bind; it lets several listeners on one machine bind the same
          // port.
          receive.setReuseAddress(true);
          receive.setBroadcast(true);
          receive.bind(new InetSocketAddress(port));
          receive.setSoTimeout(1000);
        } catch (Exception ex) {
          receive.close();
          // Closes the half-built socket and rethrows so the next port is tried and the failure is
          // kept for the error text.
          throw ex;
        }
        this.socket = receive;
        // close may have run before the socket was published and found nothing to close; closing
        // here covers that, and the while loop then exits at once.
        if (this.closed) receive.close();
        break;
      } catch (Exception ex) {
        failure = ex;
      }
    }
    if (this.socket == null) {
      this.error = "no se pudo escuchar la red: " + ConnectionErrors.describeError(failure);
      return;
    }
    byte[] buffer = new byte[2048];
    String last = "";
    while (!this.closed) {
      try {
        // A new packet each time restores the full buffer length, which receive shrinks to the
        // size of the last datagram.
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // The one-second timeout returns here even with no traffic, so closing and expiry are
        // checked at least once a second.
        this.socket.receive(packet);
        String message =
            new String(
                packet.getData(),
                packet.getOffset(),
                packet.getLength(),
                StandardCharsets.UTF_8);
        handleAnnounce(message, packet.getAddress().getHostAddress());
      } catch (SocketTimeoutException ignored) {
      } catch (Exception ex) {
        // Other failures end the loop only once close has run; otherwise listening goes on.
        if (this.closed) return;
      }
      long now = System.currentTimeMillis();
      this.peers.values().removeIf(peer -> now - peer.lastSeen > entryTimeoutMs);
      // The summary leaves out lastSeen, so a refresh alone does not fire onChange; only a new,
      // changed or expired room does.
      StringBuilder summary = new StringBuilder();
      for (PeerInfo peer : getPeers()) {
        summary
            .append(peer.address)
            .append(':')
            .append(peer.port)
            .append('/')
            .append(peer.id)
            .append('|')
            .append(peer.name)
            .append('|')
            .append(peer.playerCount)
            .append('/')
            .append(peer.slots)
            .append(peer.hasKey ? "c" : "")
            .append(';');
      }
      String text = summary.toString();
      if (!text.equals(last)) {
        last = text;
        Runnable hook = this.onChange;
        if (hook != null) {
          try {
            hook.run();
          } catch (RuntimeException ignored) {
          }
        }
      }
    }
  }

  /**
   * Returns a new list of the stored entries seen within the timeout, sorted by name ignoring
   * case, then by address and port joined as one string.
   */
  List<PeerInfo> getPeers() {
    long now = System.currentTimeMillis();
    List<PeerInfo> items = new ArrayList<>();
    for (PeerInfo peer : this.peers.values()) {
      if (now - peer.lastSeen <= entryTimeoutMs) items.add(peer);
    }
    items.sort(
        (left, right) -> {
          int names = left.name.compareToIgnoreCase(right.name);
          return names != 0
              ? names
              : (left.address + left.port).compareTo(right.address + right.port);
        });
    return items;
  }

  /**
   * Lists this machine's IPv4 addresses without duplicates: the default-route address first, then
   * non-link-local addresses of interfaces that are up and not loopback, with those that look
   * virtual last. Failures are ignored, so the list may be empty.
   */
  static List<String> getLocalAddresses() {
    String primary = null;
    try (DatagramSocket route = new DatagramSocket()) {
      /*
       * Conectar un socket UDP no envía nada; sólo deja ver qué dirección propia usaría el sistema
       * para salir por su ruta.
       */
      route.connect(InetAddress.getByName("192.0.2.1"), 9);
      InetAddress chosen = route.getLocalAddress();
      if (chosen instanceof Inet4Address
          && !chosen.isAnyLocalAddress()
          && !chosen.isLoopbackAddress()) {
        primary = chosen.getHostAddress();
      }
    } catch (Exception ignored) {
    }
    List<String> physical = new ArrayList<>();
    List<String> inferred = new ArrayList<>();
    try {
      for (NetworkInterface device : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!device.isUp() || device.isLoopback()) continue;
        String label = (device.getName() + ' ' + device.getDisplayName()).toLowerCase(Locale.ROOT);
        // Matched as substrings of the lowercased name and display name, so any interface whose
        // label contains e.g. "tun" or "vpn" counts as possibly virtual.
        boolean maybeVirtual =
            device.isVirtual()
                || label.matches(
                    ".*(virtual|vethernet|hyper-v|wsl|docker|vmware|vbox|loopback|tap-|tun|vpn|warp|bluetooth).*");
        for (InterfaceAddress assigned : device.getInterfaceAddresses()) {
          InetAddress address = assigned.getAddress();
          if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
            (maybeVirtual ? inferred : physical).add(address.getHostAddress());
          }
        }
      }
    } catch (Exception ignored) {
    }
    List<String> out = new ArrayList<>();
    if (primary != null) out.add(primary);
    for (String address : physical) {
      if (!out.contains(address)) out.add(address);
    }
    /* Las direcciones de interfaces posiblemente virtuales quedan al final, como respaldo. */
    for (String address : inferred) {
      if (!out.contains(address)) out.add(address);
    }
    return out;
  }

  static int[] getPorts() {
    try {
      // A non-blank MOTOR_LAN_AVISO holding one integer replaces the three defaults; a value that
      // does not parse falls back to them. Announcer and listener both use this list, so both
      // sides must see the same setting.
      String env = System.getenv("MOTOR_LAN_AVISO");
      if (env != null && !env.trim().isEmpty()) return new int[] {Integer.parseInt(env.trim())};
    } catch (RuntimeException ignored) {
    }
    return new int[] {38137, 38138, 38139};
  }

  /**
   * Per-interface broadcast addresses come first, then the limited broadcast and loopback so
   * listeners on this same machine hear it too. Insertion order is kept and duplicates collapse.
   * A non-blank MOTOR_LAN_DESTINO (or the property motor.lan.destino) replaces them all with that
   * one address, e.g. 127.0.0.1 so that nothing leaves the machine; one that doesn't resolve
   * leaves no address at all.
   */
  private static Set<InetAddress> getBroadcastAddresses() {
    Set<InetAddress> addresses = new LinkedHashSet<>();
    // The environment value is only the default of the property, so the property wins when both
    // are set.
    String only =
        System.getProperty("motor.lan.destino", System.getenv().getOrDefault("MOTOR_LAN_DESTINO", ""))
            .trim();
    if (!only.isEmpty()) {
      try {
        addresses.add(InetAddress.getByName(only));
      } catch (Exception ignored) {
      }
      return addresses;
    }
    try {
      for (NetworkInterface device : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!device.isUp() || device.isLoopback()) continue;
        for (InterfaceAddress assigned : device.getInterfaceAddresses()) {
          if (assigned.getBroadcast() != null) addresses.add(assigned.getBroadcast());
        }
      }
    } catch (Exception ignored) {
    }
    try {
      addresses.add(InetAddress.getByName("255.255.255.255"));
    } catch (Exception ignored) {
    }
    try {
      addresses.add(InetAddress.getByName("127.0.0.1"));
    } catch (Exception ignored) {
    }
    return addresses;
  }

  @Override
  public void close() {
    // Setting closed before closing the socket lets listenLoop tell the resulting exception from a
    // real failure and return. Announcers started with announce keep running until their own
    // Closeable is closed.
    this.closed = true;
    SystemHelper.setMulticastEnabled(false);
    DatagramSocket opened = this.socket;
    if (opened != null) opened.close();
  }
}
