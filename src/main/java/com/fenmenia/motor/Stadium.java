/*
 * Holds one playing field's geometry and physics (vertices, segments, planes, goal lines, discs,
 * joints, spawn points and player physics) and builds it one of three ways: from a JSON map
 * description, as a numbered built-in field through initClassic or initHockey, or from a network
 * byte stream. Each construction path finishes by calling computeNormal on every segment, and each
 * leaves the ball at index 0 of discs unless JSON asks for "disc0". toBytes goes the other way: a
 * built-in field becomes its single index byte, and any other field becomes a 0xFF-prefixed layout
 * that fromBytes reads field for field in the same order. The result is kept in cachedBytes, and
 * checksum hashes those bytes.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Una cancha de HaxBall, con la física ya lista para la partida.
 *
 * Se arma desde el JSON de una cancha, desde los bytes que llegan por red o
 * desde las canchas de fábrica, y se vuelve a pasar a bytes para mandarla. */
final class Stadium {

  // ───── los datos del mapa, tal como llegan ─────
  String name = "";
  /**
   * Half-size of the play area: the built-in fields place their four outer planes at distance
   * -width and -height, and the JSON and byte paths store the value as given.
   */
  double width;
  double height;
  /**
   * Kept as a double but always whole in practice: fromJson truncates it to an int, and the byte
   * form carries it as an unsigned 16-bit value.
   */
  double maxViewWidth = 0;
  boolean cameraFollow = false;
  /**
   * 200 is what a JSON field gets when it has no "spawnDistance". The built-in fields compute
   * their own value, capped at 400.
   */
  double spawnDistance = 200;
  int bgType = 0;          // 0: sin fondo, 1: pasto (classic), 2: hockey
  /**
   * In the classic fields the side walls and goal lines sit at ±bgWidth and the edge planes at
   * ±bgHeight.
   */
  double bgWidth;
  double bgHeight;
  /**
   * Overwritten by JSON only when "color" is present; the classic fields set the same value again.
   */
  int bgColor = 0x718C5A;
  double kickOffRadius;
  double cornerRadius;
  /**
   * Only the hockey preset, JSON and bytes set this; the classic fields leave it at 0.
   */
  double goalLine;
  /**
   * fromJson sets this only for the exact string "full". canBeStored changes only for a real JSON
   * Boolean.
   */
  boolean kickOffReset = false;
  boolean canBeStored = true;

  /** Los vértices. */
  final List<Tuning> vertexes = new ArrayList<>();
  /** Los segmentos (rectos o curvos) entre vértices. */
  final List<ArcSegment> segments = new ArrayList<>();
  /** Los planos. */
  final List<ParticleState> planes = new ArrayList<>();
  /** Los arcos (las líneas de gol). */
  final List<PlayerState> goals = new ArrayList<>();
  /** Los discos. La pelota siempre es el primero. */
  final List<PhysicsBody> discs = new ArrayList<>();
  /** Las uniones entre discos. */
  final List<Constraint> joints = new ArrayList<>();
  /** Puntos de nacimiento de cada equipo. {x, y} */
  final List<double[]> redSpawnPoints = new ArrayList<>();
  /**
   * Each entry is a two-element array; parseSpawnPoints and fromBytes never add anything shorter.
   */
  final List<double[]> blueSpawnPoints = new ArrayList<>();

  /** La física de los jugadores. */
  PhysicsParams playerPhysics = new PhysicsParams();

  /** Solo las canchas de fábrica: el índice (ver forIndex). -1 para las demás. */
  int stadiumIndex = -1;

  /**
   * Every field starts at its default and every list starts empty, so the factories below must
   * fill in the geometry and at least one disc.
   */
  Stadium() {}

  // ───── desde un JSON ─────

  /** Lee una cancha en JSON, con los segmentos ya calculados.
   * Si el archivo no es un objeto o la cancha no tiene pelota, tira error. */
  static Stadium fromJson(String json) {
    // root is null when the text is not a JSON object, and that case is rejected immediately.
    Map<String, Object> root = JsonParser.asMap(JsonParser.parse(json));
    if (root == null) throw new IllegalArgumentException("El archivo de la cancha no es un objeto");

    Stadium s = new Stadium();
    s.name = JsonParser.asString(root.get("name"), "");
    s.width = JsonParser.asDouble(root.get("width"), 0);
    s.height = JsonParser.asDouble(root.get("height"), 0);
    // The cast drops any fraction, so 800.7 becomes 800.
    s.maxViewWidth = (int) JsonParser.asDouble(root.get("maxViewWidth"), 0);
    // Only the exact string "player" turns following on; any other value, or no value, leaves it
    // false.
    s.cameraFollow = "player".equals(root.get("cameraFollow"));
    s.spawnDistance = JsonParser.asDouble(root.get("spawnDistance"), 200);

    Map<String, Object> bg = JsonParser.asMap(root.get("bg"));
    if (bg != null) {
      Object t = bg.get("type");
      // "grass" maps to 1, "hockey" to 2, and anything else, including a missing type, maps to 0.
      s.bgType = "grass".equals(t) ? 1 : ("hockey".equals(t) ? 2 : 0);
      s.bgWidth = JsonParser.asDouble(bg.get("width"), 0);
      s.bgHeight = JsonParser.asDouble(bg.get("height"), 0);
      s.kickOffRadius = JsonParser.asDouble(bg.get("kickOffRadius"), 0);
      s.cornerRadius = JsonParser.asDouble(bg.get("cornerRadius"), 0);
      s.goalLine = JsonParser.asDouble(bg.get("goalLine"), 0);
      if (bg.get("color") != null) s.bgColor = parseColor(bg.get("color"));
    }
    s.kickOffReset = "full".equals(root.get("kickOffReset"));
    // A non-Boolean value such as the string "false" is ignored and the default true stays.
    if (root.get("canBeStored") instanceof Boolean) s.canBeStored = (Boolean) root.get("canBeStored");

    // Holds named templates for list elements; it may be null, and getObjectList then does no
    // merging.
    Map<String, Object> traits = JsonParser.asMap(root.get("traits"));

    // La pelota. "ballPhysics": "disc0" = la pelota es el primer disco del JSON;
    // si no, se agrega la pelota de fábrica, cambiada por lo que diga el objeto.
    Object bp = root.get("ballPhysics");
    // With "disc0" no ball is added here, so the first JSON disc takes index 0. Otherwise the
    // default ball goes in first, before any JSON disc.
    if (!"disc0".equals(bp)) {
      PhysicsBody b = newBallDisc();
      if (JsonParser.asMap(bp) != null) {
        parseDisc(JsonParser.asMap(bp), b);
        // Whatever cGroup the override gives, bits 0xC0 are put back; an override of 1 ends up as
        // 0xC1.
        b.cGroup |= 0xC0;
      }
      s.discs.add(b);
    }

    // Vertices must be read before segments, because segments refer to them by index. A key that
    // is absent keeps the Tuning default.
    for (Map<String, Object> vm : getObjectList(root, "vertexes", traits, false)) {
      Tuning v = new Tuning();
      v.x = JsonParser.asDouble(vm.get("x"), 0);
      v.y = JsonParser.asDouble(vm.get("y"), 0);
      if (vm.get("bCoef") != null) v.bCoef = JsonParser.asDouble(vm.get("bCoef"), 1);
      if (vm.get("cMask") != null) v.cMask = MaskUtil.toMask(vm.get("cMask"));
      if (vm.get("cGroup") != null) v.cGroup = MaskUtil.toMask(vm.get("cGroup"));
      s.vertexes.add(v);
    }

    for (Map<String, Object> sm : getObjectList(root, "segments", traits, false)) {
      ArcSegment segment = new ArcSegment();
      // v0 and v1 index into the vertices already read; an index outside the list makes List.get
      // throw IndexOutOfBoundsException.
      segment.start = s.vertexes.get((int) JsonParser.asDouble(sm.get("v0"), 0));
      segment.end = s.vertexes.get((int) JsonParser.asDouble(sm.get("v1"), 0));
      if (sm.get("bias") != null) segment.bias = JsonParser.asDouble(sm.get("bias"), 0);
      if (sm.get("bCoef") != null) segment.bCoef = JsonParser.asDouble(sm.get("bCoef"), 1);
      // curveF is stored directly as cotHalfAngle and takes precedence over curve, which goes
      // through setAngle instead; with neither key the segment keeps its default curvature.
      if (sm.get("curveF") != null) {
        segment.cotHalfAngle = JsonParser.asDouble(sm.get("curveF"), Double.POSITIVE_INFINITY);
      } else if (sm.get("curve") != null) {
        segment.setAngle(JsonParser.asDouble(sm.get("curve"), 0));
      }
      // Only a JSON true makes the segment visible; any other present value hides it.
      if (sm.get("vis") != null) segment.vis = Boolean.TRUE.equals(sm.get("vis"));
      if (sm.get("cMask") != null) segment.cMask = MaskUtil.toMask(sm.get("cMask"));
      if (sm.get("cGroup") != null) segment.cGroup = MaskUtil.toMask(sm.get("cGroup"));
      if (sm.get("color") != null) segment.color = parseColor(sm.get("color"));
      s.segments.add(segment);
    }

    // p0 ends up in x/y and p1 in velocityX/velocityY, the same two-point layout addGoal and the
    // byte form use for a goal line.
    for (Map<String, Object> gm : getObjectList(root, "goals", traits, false)) {
      PlayerState wall = new PlayerState();
      List<Object> p0 = JsonParser.asList(gm.get("p0"));
      List<Object> p1 = JsonParser.asList(gm.get("p1"));
      wall.x = JsonParser.asDouble(p0.get(0), 0);
      wall.y = JsonParser.asDouble(p0.get(1), 0);
      wall.velocityX = JsonParser.asDouble(p1.get(0), 0);
      wall.velocityY = JsonParser.asDouble(p1.get(1), 0);
      if ("red".equals(gm.get("team"))) wall.team = Team.ROJO;
      else if ("blue".equals(gm.get("team"))) wall.team = Team.AZUL;
      else throw new IllegalArgumentException("Un arco tiene que ser de \"red\" o de \"blue\"");
      s.goals.add(wall);
    }

    // These come after the default ball when there is one, so JSON disc k sits at discs index k+1.
    // Joint indices count that ball as well.
    for (Map<String, Object> dm : getObjectList(root, "discs", traits, false)) {
      s.discs.add(parseDisc(dm, new PhysicsBody()));
    }

    // Los planos: la normal se guarda normalizada.
    for (Map<String, Object> pm : getObjectList(root, "planes", traits, false)) {
      ParticleState g = new ParticleState();
      List<Object> normal = JsonParser.asList(pm.get("normal"));
      double nx = JsonParser.asDouble(normal.get(0), 0);
      double ny = JsonParser.asDouble(normal.get(1), 0);
      // Only the direction is rescaled. [0, 2] becomes (0, 1), while dist is kept exactly as
      // written.
      double len = Math.sqrt(nx * nx + ny * ny);
      g.normalX = nx / len;
      g.normalY = ny / len;
      g.dist = JsonParser.asDouble(pm.get("dist"), 0);
      if (pm.get("bCoef") != null) g.bCoef = JsonParser.asDouble(pm.get("bCoef"), 1);
      if (pm.get("cMask") != null) g.cMask = MaskUtil.toMask(pm.get("cMask"));
      if (pm.get("cGroup") != null) g.cGroup = MaskUtil.toMask(pm.get("cGroup"));
      s.planes.add(g);
    }

    // Las uniones entre discos.
    for (Map<String, Object> jm : getObjectList(root, "joints", traits, true)) {
      Constraint j = new Constraint();
      j.disc0 = (int) JsonParser.asDouble(jm.get("d0"), 0);
      j.disc1 = (int) JsonParser.asDouble(jm.get("d1"), 0);
      // Checked against the full disc list, including the added ball, which is why joints are
      // parsed after discs.
      if (j.disc0 < 0 || j.disc0 >= s.discs.size() || j.disc1 < 0 || j.disc1 >= s.discs.size()) {
        throw new IllegalArgumentException("Una unión apunta a un disco que no existe");
      }
      // La distancia: un número o una lista de dos. Sin ella, la distancia actual entre los discos.
      Object lenSpec = jm.get("length");
      // Discs at (0,0) and (30,40) give a rest length of 50 for both restLengthX and restLengthY.
      if (lenSpec == null) {
        PhysicsBody da = s.discs.get(j.disc0);
        PhysicsBody db = s.discs.get(j.disc1);
        double dx = da.x - db.x, dy = da.y - db.y;
        j.restLengthX = j.restLengthY = Math.sqrt(dx * dx + dy * dy);
      } else if (JsonParser.asList(lenSpec) != null) {
        // A two-entry list sets the two rest lengths separately, first entry to X and second to Y.
        j.restLengthX = JsonParser.asDouble(JsonParser.asList(lenSpec).get(0), 100);
        j.restLengthY = JsonParser.asDouble(JsonParser.asList(lenSpec).get(1), 100);
      } else {
        j.restLengthX = j.restLengthY = JsonParser.asDouble(lenSpec, 100);
      }

      Object strength = jm.get("strength");
      // A missing strength, or the string "rigid", gives infinity; any other value is read as a
      // number.
      j.strength = (strength == null || "rigid".equals(strength))
          ? Double.POSITIVE_INFINITY : JsonParser.asDouble(strength, Double.POSITIVE_INFINITY);

      if (jm.get("color") != null) j.color = parseColor(jm.get("color"));
      s.joints.add(j);
    }

    // Los puntos de nacimiento de cada equipo.
    parseSpawnPoints(root.get("redSpawnPoints"), s.redSpawnPoints);
    parseSpawnPoints(root.get("blueSpawnPoints"), s.blueSpawnPoints);

    // Only keys that are present override the defaults already in playerPhysics.
    Map<String, Object> pp = JsonParser.asMap(root.get("playerPhysics"));
    if (pp != null) {
      PhysicsParams r = s.playerPhysics;
      if (pp.get("bCoef") != null) r.bCoef = JsonParser.asDouble(pp.get("bCoef"), 0.5);
      if (pp.get("invMass") != null) r.invMass = JsonParser.asDouble(pp.get("invMass"), 0.5);
      if (pp.get("damping") != null) r.damping = JsonParser.asDouble(pp.get("damping"), 0.96);
      if (pp.get("acceleration") != null) r.acceleration = JsonParser.asDouble(pp.get("acceleration"), 0.1);
      if (pp.get("kickingAcceleration") != null) r.kickingAcceleration = JsonParser.asDouble(pp.get("kickingAcceleration"), 0.07);
      if (pp.get("kickingDamping") != null) r.kickingDamping = JsonParser.asDouble(pp.get("kickingDamping"), 0.96);
      if (pp.get("kickStrength") != null) r.kickStrength = JsonParser.asDouble(pp.get("kickStrength"), 5);
      List<Object> grav = JsonParser.asList(pp.get("gravity"));
      if (grav != null) {
        r.gravityX = JsonParser.asDouble(grav.get(0), 0);
        r.gravityY = JsonParser.asDouble(grav.get(1), 0);
      }
      if (pp.get("cGroup") != null) r.cGroup = MaskUtil.toMask(pp.get("cGroup"));
      if (pp.get("radius") != null) r.radius = JsonParser.asDouble(pp.get("radius"), 15);
      if (pp.get("kickback") != null) r.kickback = JsonParser.asDouble(pp.get("kickback"), 0);
    }

    // This can only happen with "disc0" and no JSON discs, since otherwise the default ball was
    // added above.
    if (s.discs.isEmpty()) throw new IllegalArgumentException("La cancha no tiene pelota");

    // Run once every segment has its endpoints and curve set.
    for (ArcSegment g : s.segments) g.computeNormal();
    return s;
  }

  /** La cancha de fábrica con ese índice (0..9); con otro número tira
   * UnknownStadiumException. */
  static Stadium forIndex(int classicIndex) {
    Stadium s = new Stadium();
    switch (classicIndex) {
      // Classic arguments: width, height, bgWidth, bgHeight, goal half-width, kick-off radius,
      // corner radius. The case numbers must follow the order of STADIUM_NAMES, because findByName
      // passes its array index here.
      case 0 -> s.initClassic("Classic", 420, 200, 370, 170, 64, 75, 0);
      case 1 -> s.initClassic("Easy", 420, 200, 370, 170, 90, 75, 0);
      case 2 -> s.initClassic("Small", 420, 200, 320, 130, 55, 70, 0);
      case 3 -> s.initClassic("Big", 600, 270, 550, 240, 80, 80, 0);
      case 4 -> s.initClassic("Rounded", 420, 200, 370, 170, 64, 75, 75);
      // The hockey order differs in one place: the seventh argument is the goal line inset, not
      // the kick-off radius.
      case 5 -> s.initHockey("Hockey", 420, 204, 398, 182, 68, 120, 100);
      case 6 -> s.initHockey("Big Hockey", 600, 270, 550, 240, 90, 160, 150);
      case 7 -> s.initClassic("Big Easy", 600, 270, 550, 240, 95, 80, 0);
      case 8 -> s.initClassic("Big Rounded", 600, 270, 550, 240, 80, 75, 100);
      case 9 -> s.initClassic("Huge", 750, 350, 700, 320, 100, 80, 0);
      default -> throw new UnknownStadiumException(classicIndex);
    }
    // Set after building, so toBytes sends this field as its one index byte.
    s.stadiumIndex = classicIndex;
    for (ArcSegment g : s.segments) g.computeNormal();
    return s;
  }

  /** La cancha de fábrica por su NOMBRE (insensible a mayúsculas, al prefijo "fabrica:"
   * y a los espacios), o null si no es de fábrica. "Big Rounded", "Bigrounded" y
   * "fabrica:bigrounded" son el mismo pedido. */
  static Stadium findByName(String name) {
    if (name == null) return null;
    String n = name.trim();
    // The prefix test ignores case, so "  FABRICA: Big Easy " is reduced to "Big Easy", which
    // matches index 7.
    if (n.regionMatches(true, 0, "fabrica:", 0, 8)) n = n.substring(8).trim();
    for (int i = 0; i < STADIUM_NAMES.length; i++) {
      // The second test compares against the name with its spaces removed, so "bigrounded" matches
      // "Big Rounded" at index 8.
      if (STADIUM_NAMES[i].equalsIgnoreCase(n)
          || STADIUM_NAMES[i].replace(" ", "").equalsIgnoreCase(n)) {
        // Each call builds a new Stadium, so callers can change the result without affecting later
        // lookups.
        return forIndex(i);
      }
    }
    return null;
  }

  /** Los nombres de las canchas de fábrica, en el orden de sus índices.
   * Los pedidos por nombre salen de acá. */
  static final String[] STADIUM_NAMES = {"Classic", "Easy", "Small", "Big", "Rounded",
      "Hockey", "Big Hockey", "Big Easy", "Big Rounded", "Huge"};

  /** Una cancha de fábrica con un número que este motor no conoce. */
  static final class UnknownStadiumException extends RuntimeException {
    /**
     * The index that was asked for, kept so callers can report it.
     */
    final int classicIndex;
    UnknownStadiumException(int classicIndex) {
      super("la sala usa una cancha de fábrica de HaxBall que este motor no"
          + " conoce (la número " + classicIndex + ")");
      this.classicIndex = classicIndex;
    }
  }

  // ───── como llegan de red: los bytes se reconstruyen y listo ─────

  /** Referencia de cancha: un byte con el índice (el preset del cliente),
   * o el modo 0xFF con el mapa completo. */
  static Stadium fromBytes(ByteReader r) {
    // Remembered so that the exact bytes of this field can be copied out at the end.
    int startPos = r.getPosition();
    int a = r.readUnsignedByte();
    // Any byte other than 0xFF is a built-in index; 10 through 254 end in UnknownStadiumException.
    if (a != 0xFF) return forIndex(a);
    Stadium s = new Stadium();
    // From here on the read order must match toBytes exactly, because no field is tagged.
    s.name = r.readNullableString();
    if (s.name == null) s.name = "";
    s.bgType = r.readInt();
    s.bgWidth = r.readDouble();
    s.bgHeight = r.readDouble();
    s.kickOffRadius = r.readDouble();
    s.cornerRadius = r.readDouble();
    s.goalLine = r.readDouble();
    s.bgColor = r.readInt();
    s.width = r.readDouble();
    s.height = r.readDouble();
    s.spawnDistance = r.readDouble();
    PhysicsParams p = s.playerPhysics;
    p.bCoef = r.readDouble();
    p.invMass = r.readDouble();
    p.damping = r.readDouble();
    p.acceleration = r.readDouble();
    p.kickingAcceleration = r.readDouble();
    p.kickingDamping = r.readDouble();
    p.kickStrength = r.readDouble();
    p.gravityX = r.readDouble();
    p.gravityY = r.readDouble();
    p.cGroup = r.readInt();
    p.radius = r.readDouble();
    p.kickback = r.readDouble();
    s.maxViewWidth = r.readUnsignedShort();
    // cameraFollow needs exactly 1, while the next two flags accept any nonzero byte.
    s.cameraFollow = r.readUnsignedByte() == 1;
    s.canBeStored = r.readUnsignedByte() != 0;
    s.kickOffReset = r.readUnsignedByte() != 0;
    // Every count is a single unsigned byte (0..255), which is why toBytes refuses longer lists.
    int count = r.readUnsignedByte();
    for (int i = 0; i < count; i++) {
      Tuning v = new Tuning();
      v.x = r.readDouble();
      v.y = r.readDouble();
      v.bCoef = r.readDouble();
      v.cMask = r.readInt();
      v.cGroup = r.readInt();
      s.vertexes.add(v);
    }
    count = r.readUnsignedByte();
    for (int i = 0; i < count; i++) {
      ArcSegment g = new ArcSegment();
      // Flag bit 1 means bias follows, 2 means cotHalfAngle follows and 4 means color follows. A
      // field whose bit is missing gets 0, infinity or 0, and bit 8 is visibility.
      int fl = r.readUnsignedByte();
      // The endpoint bytes index the vertices read just above.
      g.start = s.vertexes.get(r.readUnsignedByte());
      g.end = s.vertexes.get(r.readUnsignedByte());
      g.bias = (fl & 1) != 0 ? r.readDouble() : 0;
      g.cotHalfAngle = (fl & 2) != 0 ? r.readDouble() : Double.POSITIVE_INFINITY;
      g.color = (fl & 4) != 0 ? r.readInt() : 0;
      g.vis = (fl & 8) != 0;
      g.bCoef = r.readDouble();
      g.cMask = r.readInt();
      g.cGroup = r.readInt();
      s.segments.add(g);
    }
    count = r.readUnsignedByte();
    for (int i = 0; i < count; i++) {
      ParticleState g = new ParticleState();
      g.normalX = r.readDouble();
      g.normalY = r.readDouble();
      g.dist = r.readDouble();
      g.bCoef = r.readDouble();
      g.cMask = r.readInt();
      g.cGroup = r.readInt();
      s.planes.add(g);
    }
    count = r.readUnsignedByte();
    for (int i = 0; i < count; i++) {
      PlayerState w = new PlayerState();
      w.x = r.readDouble();
      w.y = r.readDouble();
      w.velocityX = r.readDouble();
      w.velocityY = r.readDouble();
      // 1 maps to red, 2 to blue, and any other value to spectator.
      int t = r.readByte();
      w.team = t == 1 ? Team.ROJO : t == 2 ? Team.AZUL : Team.ESPECTADOR;
      s.goals.add(w);
    }
    count = r.readUnsignedByte();
    // The per-disc layout belongs to PhysicsBody.read and must stay paired with PhysicsBody.write.
    for (int i = 0; i < count; i++) s.discs.add(PhysicsBody.read(r));
    count = r.readUnsignedByte();
    for (int i = 0; i < count; i++) {
      Constraint j = new Constraint();
      j.disc0 = r.readUnsignedByte();
      j.disc1 = r.readUnsignedByte();
      // The indices are unsigned bytes, so only the upper bound needs checking.
      if (j.disc0 >= s.discs.size() || j.disc1 >= s.discs.size()) {
        throw new IllegalStateException("una unión de la cancha que llegó apunta a un disco que no existe");
      }
      j.restLengthX = r.readDouble();
      j.restLengthY = r.readDouble();
      j.strength = r.readDouble();
      j.color = r.readInt();
      s.joints.add(j);
    }
    count = r.readUnsignedByte();
    for (int i = 0; i < count; i++) {
      s.redSpawnPoints.add(new double[] {r.readDouble(), r.readDouble()});
    }
    count = r.readUnsignedByte();
    for (int i = 0; i < count; i++) {
      s.blueSpawnPoints.add(new double[] {r.readDouble(), r.readDouble()});
    }
    if (s.discs.isEmpty()) throw new IllegalStateException("la cancha que llegó no tiene pelota");
    for (ArcSegment g : s.segments) g.computeNormal();

    // Se guardan los bytes recibidos: toBytes los devuelve tal cual, sin volver
    // a serializar campo por campo.
    s.cachedBytes = r.copyRange(startPos, r.getPosition());
    return s;
  }

  // ───── lo mismo, del JSON hacia los objetos de runtime ─────

  /** Completa el disco con lo que diga el objeto JSON; lo que falta queda como estaba. */
  private static PhysicsBody parseDisc(Map<String, Object> m, PhysicsBody d) {
    // pos, speed and gravity are each read only when they are lists; the gravity pair goes into
    // fx/fy.
    List<Object> pos = JsonParser.asList(m.get("pos"));
    List<Object> speed = JsonParser.asList(m.get("speed"));
    List<Object> grav = JsonParser.asList(m.get("gravity"));
    if (pos != null) { d.x = JsonParser.asDouble(pos.get(0), 0); d.y = JsonParser.asDouble(pos.get(1), 0); }
    if (speed != null) { d.vx = JsonParser.asDouble(speed.get(0), 0); d.vy = JsonParser.asDouble(speed.get(1), 0); }
    if (grav != null) { d.fx = JsonParser.asDouble(grav.get(0), 0); d.fy = JsonParser.asDouble(grav.get(1), 0); }
    if (m.get("radius") != null) d.radius = JsonParser.asDouble(m.get("radius"), 10);
    // The JSON bCoef is stored in the disc's bounce field.
    if (m.get("bCoef") != null) d.bounce = JsonParser.asDouble(m.get("bCoef"), 0.5);
    if (m.get("invMass") != null) d.invMass = JsonParser.asDouble(m.get("invMass"), 1);
    if (m.get("damping") != null) d.damping = JsonParser.asDouble(m.get("damping"), 0.99);
    if (m.get("color") != null) d.color = parseColor(m.get("color"));
    if (m.get("cMask") != null) d.cMask = MaskUtil.toMask(m.get("cMask"));
    if (m.get("cGroup") != null) d.cGroup = MaskUtil.toMask(m.get("cGroup"));
    return d;
  }

  /**
   * A non-list spec adds nothing. Entries with fewer than two numbers are dropped and extra
   * numbers are ignored.
   */
  private static void parseSpawnPoints(Object spec, List<double[]> out) {
    List<Object> list = JsonParser.asList(spec);
    if (list == null) return;
    for (Object o : list) {
      List<Object> p = JsonParser.asList(o);
      if (p != null && p.size() >= 2) {
        out.add(new double[] {JsonParser.asDouble(p.get(0), 0), JsonParser.asDouble(p.get(1), 0)});
      }
    }
  }

  /** Una clave ausente es una lista vacía. Si está y no es una lista, es un error,
   * salvo que sea opcional. Cada elemento tiene que ser un objeto; los traits
   * completan lo que le falte. */
  private static List<Map<String, Object>> getObjectList(Map<String, Object> root, String key,
      Map<String, Object> traits, boolean optional) {
    List<Map<String, Object>> objs = new ArrayList<>();
    List<Object> list = JsonParser.asList(root.get(key));
    if (list == null) {
      // A present key that is not a list is an error, unless the key is optional.
      if (!optional && root.get(key) != null) {
        throw new IllegalArgumentException("\"" + key + "\" tiene que ser una lista");
      }
      return objs;
    }
    for (Object o : list) {
      Map<String, Object> m = JsonParser.asMap(o);
      if (m == null) {
        // objs.size() equals the position of the bad element, since every earlier element was
        // already added.
        throw new IllegalArgumentException("Error en \"" + key + "\", elemento " + objs.size());
      }
      // Trait values fill only keys the element lacks or has as null, and they are written into
      // the element's own map. With trait {bCoef: 0.1, radius: 5} and element {bCoef: 1}, bCoef
      // stays 1 and radius becomes 5.
      if (traits != null && m.get("trait") instanceof String) {
        Map<String, Object> t = JsonParser.asMap(traits.get((String) m.get("trait")));
        if (t != null) {
          for (Map.Entry<String, Object> e : t.entrySet()) {
            if (m.get(e.getKey()) == null) m.put(e.getKey(), e.getValue()); // propio gana
          }
        }
      }
      objs.add(m);
    }
    return objs;
  }

  /** "transparent" (-1), un hex como "FF0000" o una lista [r, g, b]. */
  static int parseColor(Object value) {
    if ("transparent".equals(value)) return -1;
    if (value instanceof String) {
      // A hex string is read as a long and then cast, so "FF0000" becomes 0xFF0000 (16711680).
      return (int) Long.parseLong((String) value, 16);
    }
    List<Object> rgb = JsonParser.asList(value);
    if (rgb == null || rgb.size() < 3) {
      throw new IllegalArgumentException("No entiendo este color: " + value);
    }
    // Each component is shifted into its byte: [255, 128, 0] gives 0xFF8000.
    return ((int) JsonParser.asDouble(rgb.get(0), 0) << 16)
        + ((int) JsonParser.asDouble(rgb.get(1), 0) << 8)
        + (int) JsonParser.asDouble(rgb.get(2), 0);
  }

  /**
   * The ball is added first so it sits at discs index 0.
   */
  private void initHockey(String name, double width, double height, double bgWidth,
      double bgHeight, double goalHalf, double goalLine, double cornerRadius) {
    this.name = name;
    discs.add(newBallDisc());
    this.width = width;
    this.height = height;
    this.bgType = 2;
    this.bgWidth = bgWidth;
    this.bgHeight = bgHeight;
    this.kickOffRadius = 75;
    this.cornerRadius = cornerRadius;
    this.goalLine = goalLine;
    // Hockey gives (398 - 120) * 0.75 = 208.5 and Big Hockey gives (550 - 160) * 0.75 = 292.5,
    // both under the 400 cap.
    spawnDistance = (bgWidth - goalLine) * 0.75;
    if (spawnDistance > 400) spawnDistance = 400;

    // planos y arcos del hockey
    addPlane(0, 1, -height).bCoef = 0;
    addPlane(0, -1, -height).bCoef = 0;
    addPlane(1, 0, -width).bCoef = 0;
    addPlane(-1, 0, -width).bCoef = 0;
    // Hockey goals sit goalLine inside the background edge and use mask 0b111111, where the
    // classic goals use mask 1.
    addGoal(bgWidth - goalLine, 1, goalHalf, 0xCCCCFF, Team.AZUL, 0b111111);
    addGoal(-bgWidth + goalLine, -1, goalHalf, 0xFFCCCC, Team.ROJO, 0b111111);

    // The hockey kick-off circle radius is fixed at 75 here, even though the kickOffRadius field
    // is also 75.
    addKickOffCircle(75, height);

    // planos en mask=1 en el borde del fondo
    addPlane(0, 1, -bgHeight).cMask = 1;
    addPlane(0, -1, -bgHeight).cMask = 1;
    addPlane(1, 0, -bgWidth).cMask = 1;
    addPlane(-1, 0, -bgWidth).cMask = 1;

    addCornerArcs(bgWidth, bgHeight, cornerRadius);
  }

  private void initClassic(String name, double width, double height, double bgWidth,
      double bgHeight, double goalHalf, double kickOffRadius, double cornerRadius) {
    this.name = name;
    discs.add(newBallDisc());
    this.width = width;
    this.height = height;
    this.bgType = 1;
    this.bgColor = 0x718C5A;
    this.bgWidth = bgWidth;
    this.bgHeight = bgHeight;
    this.kickOffRadius = kickOffRadius;
    this.cornerRadius = cornerRadius;
    // Classic gives 370 * 0.75 = 277.5, while Big (412.5) and Huge (525) are both capped to 400.
    spawnDistance = bgWidth * 0.75;
    if (spawnDistance > 400) spawnDistance = 400;

    // planos del borde de la cancha
    addPlane(0, 1, -height).bCoef = 0;
    addPlane(0, -1, -height).bCoef = 0;
    addPlane(1, 0, -width).bCoef = 0;
    addPlane(-1, 0, -width).bCoef = 0;

    addGoal(bgWidth, 1, goalHalf, 0xCCCCFF, Team.AZUL, 1);
    addGoal(-bgWidth, -1, goalHalf, 0xFFCCCC, Team.ROJO, 1);

    addKickOffCircle(kickOffRadius, height);

    // Only the top and bottom edges are planes. The side walls are the segments below, so they can
    // leave an opening at the goal.
    addPlane(0, 1, -bgHeight).cMask = 1;
    addPlane(0, -1, -bgHeight).cMask = 1;

    // vértices
    Tuning[] v = new Tuning[] {
        newVertex(-bgWidth, -bgHeight), newVertex(bgWidth, -bgHeight),
        newVertex(bgWidth, -goalHalf), newVertex(bgWidth, goalHalf),
        newVertex(bgWidth, bgHeight), newVertex(-bgWidth, bgHeight),
        newVertex(-bgWidth, goalHalf), newVertex(-bgWidth, -goalHalf)
    };
    // The corner vertices get cMask 0.
    for (Tuning val : v) { val.cMask = 0; vertexes.add(val); }

    // Each side wall runs from a background corner to the nearest post, leaving |y| < goalHalf
    // open at x = ±bgWidth.
    ArcSegment[] arcs = new ArcSegment[] {
        newSegment(v[1], v[2]), newSegment(v[3], v[4]),
        newSegment(v[5], v[6]), newSegment(v[7], v[0])
    };
    for (ArcSegment a : arcs) {
      a.cMask = 1;
      a.vis = false;
      segments.add(a);
    }

    addCornerArcs(bgWidth, bgHeight, cornerRadius);
  }

  /** Los cuatro arcos de las esquinas redondeadas; nada si el radio no es positivo. */
  private void addCornerArcs(double bgWidth, double bgHeight, double cornerRadius) {
    // A radius of 0, as in Classic, adds nothing.
    if (0 >= cornerRadius) return;
    // Each corner gets one point cornerRadius along the horizontal edge and one along the vertical
    // edge. For Rounded (370, 170, 75) the top-left arc runs from (-295,-170) to (-370,-95).
    Tuning[] v = new Tuning[] {
        newVertex(-bgWidth + cornerRadius, -bgHeight),
        newVertex(-bgWidth, -bgHeight + cornerRadius),
        newVertex(-bgWidth + cornerRadius, +bgHeight),
        newVertex(-bgWidth, +bgHeight - cornerRadius),
        newVertex(+bgWidth - cornerRadius, +bgHeight),
        newVertex(+bgWidth, +bgHeight - cornerRadius),
        newVertex(+bgWidth - cornerRadius, -bgHeight),
        newVertex(+bgWidth, -bgHeight + cornerRadius)
    };
    for (Tuning val : v) { val.cMask = 0; vertexes.add(val); }

    ArcSegment[] arcs = new ArcSegment[] {
        newSegment(v[0], v[1]), newSegment(v[2], v[3]),
        newSegment(v[4], v[5]), newSegment(v[6], v[7])
    };
    // The curve signs alternate from arc to arc.
    arcs[0].setAngle(-90);
    arcs[1].setAngle(90);
    arcs[2].setAngle(-90);
    arcs[3].setAngle(90);
    // The corner arcs are invisible, collide under mask 1 and use bCoef 1.
    for (ArcSegment a : arcs) {
      a.cMask = 1;
      a.vis = false;
      a.bCoef = 1;
      segments.add(a);
    }
  }

  /**
   * Only the position is set; every other vertex field keeps the Tuning default.
   */
  private static Tuning newVertex(double x, double y) {
    Tuning v = new Tuning();
    v.x = x;
    v.y = y;
    return v;
  }

  /**
   * The new plane is returned so callers can set one more field in the same statement.
   */
  private ParticleState addPlane(double nx, double ny, double dist) {
    ParticleState g = new ParticleState();
    g.normalX = nx;
    g.normalY = ny;
    g.dist = dist;
    planes.add(g);
    return g;
  }

  /** Un arco: la red, los dos postes y la línea de gol. */
  private void addGoal(double goalX, int dir, double goalHalf, int color, Team team, int mask) {
    // vértices de la red
    Tuning[] posts = new Tuning[4];
    // dir is +1 for the right-hand (blue) goal and -1 for the left. For Classic's right goal
    // (goalX 370, goalHalf 64) the net points are (378,-64), (378,64), (400,-42) and (400,42).
    Tuning top = posts[0] = newVertex(goalX + 8 * dir, -goalHalf);
    Tuning topSink = posts[1] = newVertex(goalX + 8 * dir, goalHalf);
    Tuning netTop = posts[2] = newVertex(top.x + 22 * dir, top.y + 22);
    Tuning netBottom = posts[3] = newVertex(topSink.x + 22 * dir, topSink.y - 22);
    // All four net vertices share the mask, group 32 and bCoef 0.1.
    for (Tuning p : posts) { p.cMask = mask; p.cGroup = 32; p.bCoef = 0.1; vertexes.add(p); }

    // curvaturas de la red
    ArcSegment[] arcs = new ArcSegment[] {
        newSegment(top, netTop), newSegment(netBottom, netTop), newSegment(netBottom, topSink)
    };
    // The two side pieces of the net curve by 90 * dir, and the back piece from netBottom to
    // netTop stays straight.
    arcs[0].setAngle(90 * dir);
    arcs[2].setAngle(90 * dir);
    for (ArcSegment a : arcs) { a.cMask = mask; a.cGroup = 32; a.bCoef = 0.1; segments.add(a); }

    // los postes: un disco en cada punta de la línea de gol
    for (int j = 0; j < 2; j++) {
      PhysicsBody d = new PhysicsBody();
      d.x = goalX;
      d.y = j == 0 ? -goalHalf : goalHalf;
      d.invMass = 0;
      d.radius = 8;
      d.color = color;
      discs.add(d);
    }

    // línea de gol
    PlayerState wall = new PlayerState();
    wall.x = goalX;
    wall.y = -goalHalf;
    wall.velocityX = goalX;
    wall.velocityY = goalHalf;
    wall.team = team;
    goals.add(wall);
  }

  /** El círculo central y la línea del medio: cuatro vértices y cuatro segmentos. */
  private void addKickOffCircle(double radius, double arcLength) {
    // All four points lie on x = 0. With kick-off radius 75 and height 200 they are (0,-200),
    // (0,-75), (0,75) and (0,200).
    Tuning[] tuning = new Tuning[] {
        newVertex(0, -arcLength), newVertex(0, -radius), newVertex(0, radius), newVertex(0, arcLength)};
    for (Tuning p : tuning) {
      p.bCoef = 0.1;
      p.cGroup = 24;
      p.cMask = 6;
    }
    // Segments 0 and 1 join the field edge to the circle. Segments 2 and 3 join the same two
    // circle points in opposite directions, and each is bent by setAngle(180) into one half.
    ArcSegment[] arcs = new ArcSegment[] {
        newSegment(tuning[0], tuning[1]), newSegment(tuning[2], tuning[3]),
        newSegment(tuning[1], tuning[2]), newSegment(tuning[2], tuning[1])
    };
    arcs[0].cGroup = 24;
    arcs[1].cGroup = 24;
    // The two halves get different collision groups, 8 and 16, while the straight pieces get 24.
    arcs[2].cGroup = 8;
    arcs[2].setAngle(180);
    arcs[3].cGroup = 16;
    arcs[3].setAngle(180);
    for (ArcSegment a : arcs) { a.cMask = 6; a.vis = false; a.bCoef = 0.1; }
    // Every endpoint must be in vertexes, because toBytes encodes segment endpoints by their
    // position in that list.
    vertexes.add(tuning[0]);
    vertexes.add(tuning[1]);
    vertexes.add(tuning[2]);
    vertexes.add(tuning[3]);
    segments.add(arcs[0]);
    segments.add(arcs[1]);
    segments.add(arcs[2]);
    segments.add(arcs[3]);
  }

  /** Un segmento entre dos vértices. */
  private static ArcSegment newSegment(Tuning start, Tuning end) {
    // Only the endpoints are set; bias, curve, color and the masks keep their defaults.
    ArcSegment a = new ArcSegment();
    a.start = start;
    a.end = end;
    return a;
  }

  // ───── la pelota de fábrica ─────

  /** La pelota de fábrica, la misma para todas las canchas. */
  private static PhysicsBody newBallDisc() {
    // A new disc on each call, so a ballPhysics override in fromJson changes only that field's
    // ball. Its cGroup already includes the 0xC0 bits that fromJson puts back.
    PhysicsBody disc = new PhysicsBody();
    disc.color = 0xFFFFFF;
    disc.cMask = 0b111111;
    disc.cGroup = 0b11000001;
    disc.radius = 10;
    disc.damping = 0.99;
    disc.invMass = 1;
    disc.bounce = 0.5;
    return disc;
  }

  // ───── a bytes ─────

  /** Los bytes de la cancha, una vez serializada o tal como llegaron. */
  byte[] cachedBytes;

  byte[] toBytes() {
    // Las canchas de fábrica viajan como un solo byte con su índice.
    if (stadiumIndex >= 0) return new byte[] {(byte) stadiumIndex};
    if (cachedBytes != null) return cachedBytes;
    // Every count below is written as a single byte, so no list can hold more than 255 entries.
    if (vertexes.size() > 0xFF || segments.size() > 0xFF || planes.size() > 0xFF
        || goals.size() > 0xFF || discs.size() > 0xFF || joints.size() > 0xFF
        || redSpawnPoints.size() > 0xFF || blueSpawnPoints.size() > 0xFF) {
      throw new IllegalArgumentException("Error"); // el límite del formato, no un error del programa
    }
    if (discs.isEmpty() || 0 > cornerRadius || 0 > kickOffRadius || 0 > playerPhysics.radius) {
      throw new IllegalArgumentException("Invalid stadium");
    }
    ByteWriter b = new ByteWriter(4096);
    // The order here mirrors fromBytes exactly; moving any write breaks reading on the other side.
    b.writeByte(0xFF).writeNullableString(name).writeInt(bgType).writeDouble(bgWidth)
        .writeDouble(bgHeight).writeDouble(kickOffRadius).writeDouble(cornerRadius)
        .writeDouble(goalLine).writeInt(bgColor).writeDouble(width).writeDouble(height)
        .writeDouble(spawnDistance);
    PhysicsParams r = playerPhysics;
    b.writeDouble(r.bCoef).writeDouble(r.invMass).writeDouble(r.damping)
        .writeDouble(r.acceleration).writeDouble(r.kickingAcceleration).writeDouble(r.kickingDamping)
        .writeDouble(r.kickStrength).writeDouble(r.gravityX).writeDouble(r.gravityY)
        .writeInt(r.cGroup).writeDouble(r.radius).writeDouble(r.kickback);
    // The fraction is dropped and the value is written in two bytes, which fromBytes reads back
    // unsigned.
    b.writeShort((int) maxViewWidth).writeByte(cameraFollow ? 1 : 0)
        .writeByte(canBeStored ? 1 : 0).writeByte(kickOffReset ? 1 : 0);

    b.writeByte(vertexes.size());
    for (Tuning v : vertexes) {
      b.writeDouble(v.x).writeDouble(v.y).writeDouble(v.bCoef).writeInt(v.cMask).writeInt(v.cGroup);
    }
    b.writeByte(segments.size());
    for (ArcSegment g : segments) {
      // circle is true when cotHalfAngle is infinite, the value fromBytes gives when flag bit 2 is
      // clear.
      boolean circle = Double.isInfinite(g.cotHalfAngle);
      // Flag bits: 1 = bias written, 2 = cotHalfAngle written, 4 = color written, 8 = vis. A
      // field is skipped when it holds its read-side default (0, infinity, 0), so it round-trips
      // unchanged.
      int fl = (0 != g.bias ? 1 : 0) | (!circle ? 2 : 0) | (g.color != 0 ? 4 : 0)
          | (g.vis ? 8 : 0);
      // Endpoints are written as their positions in vertexes, which fit in one byte because of the
      // limit checked above.
      b.writeByte(fl).writeByte(vertexes.indexOf(g.start)).writeByte(vertexes.indexOf(g.end));
      if (0 != g.bias) b.writeDouble(g.bias);
      if (!circle) b.writeDouble(g.cotHalfAngle);
      if (g.color != 0) b.writeInt(g.color);
      b.writeDouble(g.bCoef).writeInt(g.cMask).writeInt(g.cGroup);
    }
    b.writeByte(planes.size());
    for (ParticleState g : planes) {
      b.writeDouble(g.normalX).writeDouble(g.normalY).writeDouble(g.dist)
          .writeDouble(g.bCoef).writeInt(g.cMask).writeInt(g.cGroup);
    }
    b.writeByte(goals.size());
    for (PlayerState w : goals) {
      b.writeDouble(w.x).writeDouble(w.y).writeDouble(w.velocityX).writeDouble(w.velocityY)
          .writeByte(w.team.id);
    }
    b.writeByte(discs.size());
    // The per-disc layout is owned by PhysicsBody.write and must match PhysicsBody.read.
    for (PhysicsBody d : discs) d.write(b);

    b.writeByte(joints.size());
    for (Constraint j : joints) {
      b.writeByte(j.disc0).writeByte(j.disc1).writeDouble(j.restLengthX).writeDouble(j.restLengthY)
          .writeDouble(j.strength).writeInt(j.color);
    }

    b.writeByte(redSpawnPoints.size());
    for (double[] p : redSpawnPoints) b.writeDouble(p[0]).writeDouble(p[1]);
    b.writeByte(blueSpawnPoints.size());
    for (double[] p : blueSpawnPoints) b.writeDouble(p[0]).writeDouble(p[1]);
    // Stored so that later calls and checksum reuse the same bytes.
    return cachedBytes = b.toByteArray();
  }

  /** La huella de la cancha (hash de Jenkins, de a un byte) a partir de sus bytes,
   * en ocho dígitos hexadecimales. */
  String checksum() {
    // The hash covers the serialized form, so two fields with the same bytes get the same
    // checksum.
    byte[] b = toBytes();
    int a = 0;
    for (byte x : b) {
      // & 0xFF makes each byte count as unsigned, and int arithmetic wraps on overflow.
      a += x & 0xFF;
      a += a << 10;
      a ^= a >>> 6;
    }
    // Easy's single byte 1 gives 1041 after the loop, then 9369, 9373 and finally "124EA49D".
    a += a << 3;
    a ^= a >>> 11;
    a += a << 15;
    return String.format("%08X", a);
  }

  void writeTo(ByteWriter b) {
    // Appends the same bytes that toBytes returns, the one index byte for a built-in field or the
    // full layout for any other.
    b.writeBytes(toBytes());
  }
}
