/*
 * Represents one game action as a tagged record: an integer type code decides which of the loosely
 * named fields (index, secondValue, thirdValue, text, flag, order and the rest) carry meaning.
 * Actions come from the static factories or from read, which decodes a type byte and then a
 * payload laid out for that type; write encodes the same layout for the types it supports. applyTo
 * switches on the type, checks the actor through BoardState, changes the board's players, engine
 * or settings, and reports each change to an ActionHandler. apply makes the same changes with a
 * handler that ignores every callback.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GameAction {
  /**
   * Each code travels as the single unsigned byte that write emits first and read dispatches on,
   * so codes must stay within 0 to 255 and be distinct across both groups.
   */
  static final int TYPE_ON_STOP = 7;
  static final int TYPE_ON_PAUSE = 8;
  static final int TYPE_ON_SWAP = 9;
  static final int TYPE_ON_ORDER = 10;
  static final int TYPE_ON_PAYLOAD = 11;
  static final int TYPE_ON_TEAM_PAIR = 12;
  static final int TYPE_ON_CAPTURE = 13;
  static final int TYPE_ON_HOLD_TOGGLE = 14;
  static final int TYPE_ON_REMOVE = 15;
  static final int TYPE_ON_LOCK = 16;
  static final int TYPE_ON_COLOR = 17;
  static final int TYPE_ON_NAME = 18;
  static final int TYPE_ON_MODIFIER = 19;
  static final int TYPE_ON_SHUFFLE = 20;
  static final int TYPE_ON_RGB = 21;
  static final int TYPE_ON_LABEL = 22;
  static final int TYPE_ON_SETTINGS = 23;

  static final int TYPE_NONE = 0;
  static final int TYPE_TEAM_FLAG = 1;
  static final int TYPE_TEAM_SET = 2;
  static final int TYPE_TEAM_REMOVE = 3;
  static final int TYPE_TEAM_MOVE = 4;
  static final int TYPE_TEAM_INFO = 5;
  static final int TYPE_TEAM_ORDER = 6;

  /**
   * Inherits every empty default from ActionHandler and holds no state, so one shared instance
   * lets apply change the board without any callbacks.
   */
  private static final ActionHandler NO_OP_HANDLER = new ActionHandler() {};

  long sequence;
  long timestamp;
  int counter;

  int actionType;
  /**
   * Neither read nor the factories set this, so it stays 0 until assigned; several cases in
   * applyTo act only when it is 0, and others pass it to state.isAvailable or state.findItem.
   */
  int actorId;

  /**
   * General integer slots whose meaning depends on actionType: a player id, a team id, a width or
   * height selector, a body index or a colour channel, as set by each factory or read case.
   */
  int index;
  int secondValue;
  int thirdValue;

  String text;
  String label;
  String tag;
  byte[] data;
  int[] order;
  Stadium body;
  Jersey modifier;

  /**
   * Filled only by read for TYPE_ON_SETTINGS; a null entry means the matching body field is left
   * unchanged.
   */
  Double[] values;
  Integer[] counts;

  boolean flag;

  byte[] payload;

  /**
   * Builds a TYPE_TEAM_ORDER removal request for playerId. A null name becomes empty, longer names
   * are cut to 100 characters, and flag later reaches onRemove as its ban argument.
   */
  static GameAction ofNamedToggle(int playerId, String name, boolean flag) {
    GameAction action = new GameAction();
    action.actionType = TYPE_TEAM_ORDER;
    action.index = playerId;
    action.text = truncate(name == null ? "" : name, 100);
    action.flag = flag;
    return action;
  }

  static GameAction ofTeamChange(int playerId, Team team) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_TEAM_PAIR;
    action.index = playerId;
    action.secondValue = team.id;
    return action;
  }

  /**
   * Stores the flag inverted, 0 for true and 1 for false; applyTo's TYPE_TEAM_FLAG case turns it
   * back with index == 0, and write sends it as one byte.
   */
  static GameAction ofInverted(boolean flag) {
    GameAction action = new GameAction();
    action.actionType = TYPE_TEAM_FLAG;
    action.index = flag ? 0 : 1;
    return action;
  }

  static GameAction ofPayload(Stadium arena) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_PAYLOAD;
    action.body = arena;
    return action;
  }

  static GameAction ofTogglePlayer(int playerId, boolean enabled) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_HOLD_TOGGLE;
    action.index = playerId;
    action.flag = enabled;
    return action;
  }

  /**
   * text must be non-null because its length is taken; anything past 140 characters is dropped.
   */
  static GameAction ofMessage(String text) {
    GameAction action = new GameAction();
    action.actionType = TYPE_TEAM_MOVE;
    action.text = text.length() > 140 ? text.substring(0, 140) : text;
    return action;
  }

  static GameAction ofModifier(Team team, Jersey modifier) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_MODIFIER;
    action.index = team.id;
    action.modifier = modifier;
    return action;
  }

  static GameAction ofPair(int firstId, int secondId) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_ORDER;
    action.index = firstId;
    action.secondValue = secondId;
    return action;
  }

  static GameAction ofPause() {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_PAUSE;
    return action;
  }

  static GameAction ofStart() {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_STOP;
    return action;
  }

  /**
   * Keeps at most the first two characters; read applies the same limit to incoming TYPE_ON_NAME
   * text.
   */
  static GameAction ofName(String text) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_NAME;
    action.text = truncate(text, 2);
    return action;
  }

  static boolean isTeamAction(int actionType) {
    return actionType == TYPE_TEAM_REMOVE || actionType == TYPE_ON_SWAP;
  }

  /**
   * Cuts to two characters, removes lone surrogates through Settings, and maps an empty result to
   * null, so callers get null for both missing and blank input.
   */
  static String decodeText(String text) {
    if (text == null) {
      return null;
    }
    String cleaned = Settings.stripLoneSurrogates(truncate(text, 2));
    return cleaned.isEmpty() ? null : cleaned;
  }

  static GameAction ofShuffle() {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_REMOVE;
    return action;
  }

  static GameAction ofHold(boolean flag) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_SWAP;
    action.flag = flag;
    return action;
  }

  static GameAction ofRemove(int toId) {
    GameAction action = new GameAction();
    action.actionType = TYPE_TEAM_REMOVE;
    action.index = toId;
    return action;
  }

  /**
   * Channels are stored as given; applyTo passes these raw values to setLight and clamps only the
   * copies it reports to onColor.
   */
  static GameAction ofColor(int red, int green, int blue) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_RGB;
    action.index = red;
    action.secondValue = green;
    action.thirdValue = blue;
    return action;
  }

  static GameAction ofLock(boolean lock) {
    GameAction action = new GameAction();
    action.actionType = TYPE_ON_CAPTURE;
    action.flag = lock;
    return action;
  }

  /**
   * Each case checks actorId or state.isAvailable before touching state, and a failed check leaves
   * both state and handler untouched. A type with no case falls out of the switch and does
   * nothing.
   */
  void applyTo(BoardState state, ActionHandler handler) {
    switch (actionType) {
      case TYPE_NONE:
        // Only an action with actorId 0 reports player info; any other actor is ignored.
        if (actorId == 0) {
          handler.onPlayerInfo(text, index, secondValue, thirdValue);
        }
        break;

      case TYPE_TEAM_FLAG:
        Player swapTarget = state.findItem(actorId);
        if (swapTarget != null) {
          handler.onPlace(swapTarget, index == 0);
        }
        break;

      case TYPE_TEAM_SET:
        // Fewer than four bytes cannot hold the int checksum, so the action is dropped. Otherwise
        // onLock learns whether the first four bytes match state.checksum().
        if (data.length < 4) {
          break;
        }
        int claimed = new ByteReader(data).readInt();
        handler.onLock(state.checksum() == claimed);
        break;

      case TYPE_TEAM_REMOVE:
        Player removed = state.findItem(actorId);
        if (removed != null) {
          removed.setFlags(index);
        }
        break;

      case TYPE_TEAM_MOVE:
        Player speaker = state.findItem(actorId);
        if (speaker != null) {
          handler.onChat(speaker, text);
        }
        break;

      case TYPE_TEAM_INFO:
        if (actorId != 0) {
          break;
        }
        Player joined = new Player(text, Team.ESPECTADOR);
        joined.id = index;
        joined.label = label;
        joined.tag = tag;
        state.items.add(joined);
        handler.onJoin(joined);
        break;

      case TYPE_TEAM_ORDER:
        // Player id 0 is never removed, and the actor must pass isAvailable.
        if (index == 0 || !state.isAvailable(actorId)) {
          break;
        }
        Player target = state.findItem(index);
        if (target == null) {
          break;
        }
        // Looked up before the target leaves the list, so a player removing itself is still
        // reported as by; it can be null if the actor is absent.
        Player by = state.findItem(actorId);
        state.items.remove(target);
        MatchState currentMatch = state.engine;
        // The target's body also leaves the engine's physics list when a match is running, so the
        // engine stops simulating a player who is gone.
        if (currentMatch != null && target.body != null) {
          currentMatch.physics.bodies.remove(target.body);
        }
        handler.onRemove(target, text, flag, by);
        break;

      case TYPE_ON_STOP:
        // Starts only when no engine exists, so a repeated start is ignored.
        if (state.isAvailable(actorId) && state.engine == null) {
          state.ensureEngine();
          handler.onStart(state.findItem(actorId));
        }
        break;

      case TYPE_ON_PAUSE:
        // Resets only while an engine exists, so a second request does nothing.
        if (state.isAvailable(actorId) && state.engine != null) {
          state.reset();
          handler.onLeave(state.findItem(actorId));
        }
        break;

      case TYPE_ON_SWAP:
        MatchState currentGame = state.engine;
        if (currentGame != null && state.isAvailable(actorId)) {
          // Delay 120 marks a hold. With delay 0 and flag true, delay becomes 120 and onHold gets
          // wasActive false. With delay 120 and flag false, delay drops to 119 and onHold gets
          // wasActive true. With delay 50 and flag false, nothing changes and no callback fires.
          int currentHold = currentGame.delay;
          boolean wasHold120 = 120 == currentHold;
          boolean wasActive = currentHold > 0;
          if (flag) {
            currentGame.delay = 120;
          } else if (currentHold == 120) {
            currentGame.delay = 119;
          }
          if (wasHold120 != flag) {
            handler.onHold(state.findItem(actorId), flag, wasActive);
          }
        }
        break;

      case TYPE_ON_ORDER:
        if (state.isAvailable(actorId) && state.engine == null) {
          // Clamped to 0..99, so 150 gives 99 and -5 gives 0. index 0 sets width, 1 sets height,
          // and any other index is ignored; resizing is refused once a match runs.
          int size = Math.max(0, Math.min(99, secondValue));
          if (index == 0) {
            state.width = size;
          } else if (index == 1) {
            state.height = size;
          }
        }
        break;

      case TYPE_ON_PAYLOAD:
        if (state.isAvailable(actorId) && state.engine == null) {
          // The stadium is replaced only before a match starts.
          state.config = body;
          handler.onCapture(body, state.findItem(actorId));
        }
        break;

      case TYPE_ON_CAPTURE:
        if (state.isAvailable(actorId)) {
          state.active = flag;
        }
        break;

      case TYPE_ON_HOLD_TOGGLE:
        if (!state.isAvailable(actorId)) {
          break;
        }
        Player toggle = state.findItem(index);
        if (toggle == null) {
          break;
        }
        // Player id 0 is never toggled, and onSwap fires only when the admin value actually
        // changes.
        if (toggle.id == 0) {
          break;
        }
        if (toggle.admin != flag) {
          toggle.admin = flag;
          handler.onSwap(state.findItem(actorId), toggle);
        }
        break;

      case TYPE_ON_TEAM_PAIR:
        Player target2 = state.findItem(index);
        if (target2 == null) {
          break;
        }
        Player by2 = state.findItem(actorId);
        // The actor may move anyone if isAvailable passes. Otherwise players may move only
        // themselves, and only while state.active is false and no match runs.
        boolean allowed = state.isAvailable(actorId) || (target2 == by2 && !state.active && state.engine == null);
        Team requested = Team.fromId(secondValue);
        // No change or callback when the player is already on the requested team.
        if (allowed && target2.team != requested) {
          state.setColor(target2, requested);
          handler.onTeamChange(by2, target2, requested, state.engine != null);
        }
        break;

      case TYPE_ON_REMOVE:
        if (!state.isAvailable(actorId)) {
          break;
        }
        // Spectators are collected in list order. With red 2, blue 2 and three spectators, the
        // first goes to ROJO and the second to AZUL. With red 3 and blue 2, only the first moves,
        // to AZUL. A tie with one spectator changes nothing.
        List<Player> observers = new ArrayList<>();
        int red = 0;
        int blue = 0;
        for (Player player : state.items) {
          if (player.team == Team.ESPECTADOR) {
            observers.add(player);
          }
          if (player.team == Team.ROJO) {
            red++;
          } else if (player.team == Team.AZUL) {
            blue++;
          }
        }
        if (observers.isEmpty()) {
          break;
        }
        Player by3 = state.findItem(actorId);
        if (red == blue) {
          if (observers.size() < 2) {
            break;
          }
          state.setColor(observers.get(0), Team.ROJO);
          handler.onTeamChange(by3, observers.get(0), Team.ROJO, state.engine != null);
          state.setColor(observers.get(1), Team.AZUL);
          handler.onTeamChange(by3, observers.get(1), Team.AZUL, state.engine != null);
        } else {
          Team fill = blue > red ? Team.ROJO : Team.AZUL;
          state.setColor(observers.get(0), fill);
          handler.onTeamChange(by3, observers.get(0), fill, state.engine != null);
        }
        break;

      case TYPE_ON_LOCK:
        Player tagUpdate = state.findItem(actorId);
        // onTag fires only when detached actually flips.
        if (tagUpdate != null && tagUpdate.detached != flag) {
          tagUpdate.detached = flag;
          handler.onTag(tagUpdate);
        }
        break;

      case TYPE_ON_COLOR:
        if (actorId != 0) {
          break;
        }
        // Assigns order[i] to the i-th player by position and stops at the shorter of the two
        // lengths; extra ids or players are left alone.
        for (int i = 0; i < state.items.size() && i < order.length; ++i) {
          state.items.get(i).index = order[i];
        }
        break;

      case TYPE_ON_NAME:
        Player nameTarget = state.findItem(actorId);
        if (nameTarget != null) {
          nameTarget.tag = text;
        }
        break;

      case TYPE_ON_MODIFIER:
        if (state.isAvailable(actorId) && (index == 1 || index == 2)) {
          state.colors[index] = modifier;
        }
        break;

      case TYPE_ON_SHUFFLE:
        if (actorId != 0) {
          break;
        }
        // LinkedHashMap keeps the current list order for leftovers. For players 1,2,3,4 and order
        // 3,1,9: flag true gives 3,1,2,4, and flag false gives 2,4,3,1. The unknown id 9 is
        // skipped, and a repeated id counts once because remove empties its entry.
        Map<Integer, Player> byId = new LinkedHashMap<>();
        for (Player player : state.items) {
          byId.put(player.id, player);
        }
        List<Player> ordered = new ArrayList<>();
        for (int id : order) {
          Player found = byId.remove(id);
          if (found != null) {
            ordered.add(found);
          }
        }
        List<Player> left = new ArrayList<>(byId.values());
        state.items.clear();
        if (flag) {
          state.items.addAll(ordered);
          state.items.addAll(left);
        } else {
          state.items.addAll(left);
          state.items.addAll(ordered);
        }
        break;

      case TYPE_ON_RGB:
        if (state.isAvailable(actorId)) {
          // setLight gets the raw values. The callback gets red and green clamped to 0..255 and
          // the third value clamped to 0..100, so 300, -4, 150 is reported as 255, 0, 100.
          state.setLight(index, secondValue, thirdValue);
          handler.onColor(
              state.findItem(actorId),
              Math.max(0, Math.min(255, index)),
              Math.max(0, Math.min(255, secondValue)),
              Math.max(0, Math.min(100, thirdValue)));
        }
        break;

      case TYPE_ON_LABEL:
        Player labelTarget = state.findItem(index);
        // Only actorId 0 may set the avatar override.
        if (labelTarget != null && actorId == 0) {
          labelTarget.avatarOverride = text;
        }
        break;

      case TYPE_ON_SETTINGS:
        // Only actorId 0 may edit bodies, and only while a match runs. flag true treats index as a
        // player id and edits that player's body; flag false treats it as a position in the
        // engine's body list.
        if (actorId != 0 || state.engine == null) {
          break;
        }
        PhysicsBody disc;
        if (flag) {
          Player player = state.findItem(index);
          if (player == null) {
            break;
          }
          disc = player.body;
        } else {
          // An out-of-range position yields no disc, so the action is dropped.
          if (index < 0 || index >= state.engine.physics.bodies.size()) {
            disc = null;
          } else {
            disc = state.engine.physics.bodies.get(index);
          }
        }
        if (disc == null) {
          break;
        }
        // Slots 0 to 9 map to x, y, vx, vy, fx, fy, radius, bounce, invMass and damping; counts 0
        // to 2 map to color, cMask and cGroup. Null slots leave fields unchanged.
        if (values[0] != null) {
          disc.x = values[0];
        }
        if (values[1] != null) {
          disc.y = values[1];
        }
        if (values[2] != null) {
          disc.vx = values[2];
        }
        if (values[3] != null) {
          disc.vy = values[3];
        }
        if (values[4] != null) {
          disc.fx = values[4];
        }
        if (values[5] != null) {
          disc.fy = values[5];
        }
        if (values[6] != null) {
          disc.radius = values[6];
        }
        if (values[7] != null) {
          disc.bounce = values[7];
        }
        if (values[8] != null) {
          disc.invMass = values[8];
        }
        if (values[9] != null) {
          disc.damping = values[9];
        }
        if (counts[0] != null) {
          disc.color = counts[0];
        }
        if (counts[1] != null) {
          disc.cMask = counts[1];
        }
        if (counts[2] != null) {
          disc.cGroup = counts[2];
        }
        break;
    }
  }

  interface ActionHandler {
    default void onPlayerInfo(String name, int identifier, int domicile, int country) {}

    default void onJoin(Player player) {}

    default void onRemove(Player target, String reason, boolean ban, Player by) {}

    default void onTeamChange(Player by, Player target, Team team, boolean swap) {}

    default void onHold(Player who, boolean durable, boolean legacy) {}

    default void onSwap(Player by, Player target) {}

    default void onColor(Player player, int red, int green, int blue) {}

    default void onTag(Player target) {}

    default void onChat(Player by, String message) {}

    default void onPlace(Player target, boolean lock) {}

    default void onLock(boolean prompt) {}

    default void onCapture(Stadium map, Player player) {}

    default void onStart(Player player) {}

    default void onLeave(Player player) {}
  }

  /**
   * Applies the state changes only, through the shared no-op handler.
   */
  void apply(BoardState state) {
    applyTo(state, NO_OP_HANDLER);
  }

  /**
   * Writes the type byte first, then the layout read expects for that type. Types without a case
   * here, such as TYPE_NONE, TYPE_ON_SHUFFLE, TYPE_ON_LABEL and TYPE_ON_SETTINGS, throw
   * IllegalStateException after the type byte is already in out.
   */
  void write(ByteWriter out) {
    out.writeByte(actionType);
    switch (actionType) {
      case TYPE_TEAM_FLAG:
        out.writeByte(index);
        break;

      case TYPE_TEAM_REMOVE:
        out.writeInt(index);
        break;

      case TYPE_TEAM_MOVE:
        out.writeString(text);
        break;

      case TYPE_TEAM_INFO:
        out.writeInt(index).writeNullableString(text);
        out.writeNullableString(label).writeNullableString(tag);
        break;

      case TYPE_TEAM_SET:
        // data must be non-null; its length goes first as a varint so read knows how many bytes to
        // take.
        out.writeVarint(data.length).writeBytes(data);
        break;

      case TYPE_TEAM_ORDER:
        out.writeInt(index).writeNullableString(text).writeByte(flag ? 1 : 0);
        break;

      case TYPE_ON_STOP:
      case TYPE_ON_PAUSE:
      case TYPE_ON_REMOVE:
        break;

      case TYPE_ON_SWAP:
      case TYPE_ON_CAPTURE:
      case TYPE_ON_LOCK:
        out.writeByte(flag ? 1 : 0);
        break;

      case TYPE_ON_ORDER:
        out.writeInt(index).writeInt(secondValue);
        break;

      case TYPE_ON_PAYLOAD:
        // The stadium is serialized, deflated and prefixed with a 16-bit length, which read takes
        // as unsigned before inflating exactly those bytes.
        byte[] map = Zlib.deflate(body.toBytes());
        out.writeShort(map.length).writeBytes(map);
        break;

      case TYPE_ON_TEAM_PAIR:
        // The team id travels as one byte, and read takes it back with readByte, which is signed.
        out.writeInt(index).writeByte(secondValue);
        break;

      case TYPE_ON_HOLD_TOGGLE:
        out.writeInt(index).writeByte(flag ? 1 : 0);
        break;

      case TYPE_ON_NAME:
        out.writeNullableString(text);
        break;

      case TYPE_ON_COLOR:
        // Count first, then each id, all as varints, matching read's TYPE_ON_COLOR case.
        out.writeVarint(order.length);
        for (int id : order) {
          out.writeVarint(id);
        }
        break;

      case TYPE_ON_MODIFIER:
        out.writeByte(index);
        modifier.write(out);
        break;

      case TYPE_ON_RGB:
        out.writeInt(index).writeInt(secondValue).writeInt(thirdValue);
        break;

      default:
        throw new IllegalStateException("este motor no manda la acción " + actionType);
    }
  }

  /**
   * Returns null unchanged and leaves strings of maxLength or fewer characters alone; "abc" with 2
   * gives "ab". Length counts UTF-16 units, so a cut can split a surrogate pair.
   */
  private static String truncate(String value, int maxLength) {
    return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
  }

  /**
   * Reads one unsigned type byte, then fills only the fields that type uses. An unknown type
   * throws IllegalStateException with the reader already past the type byte.
   */
  static GameAction read(ByteReader in) {
    GameAction action = new GameAction();
    action.actionType = in.readUnsignedByte();
    switch (action.actionType) {
      case TYPE_TEAM_FLAG:
        action.index = in.readUnsignedByte();
        break;

      case TYPE_TEAM_SET:
        // A varint length comes first, then that many raw bytes.
        action.data = in.readBytes(in.readVarInt());
        break;

      case TYPE_TEAM_REMOVE:
        action.index = in.readInt();
        break;

      case TYPE_TEAM_MOVE:
        action.text = in.readVarString();
        break;

      case TYPE_TEAM_INFO:
        action.index = in.readInt();
        action.text = in.readNullableString();
        action.label = in.readNullableString();
        action.tag = in.readNullableString();
        break;

      case TYPE_TEAM_ORDER:
        action.index = in.readInt();
        action.text = in.readNullableString();
        action.flag = in.readUnsignedByte() != 0;
        break;

      case TYPE_ON_SWAP:
      case TYPE_ON_CAPTURE:
      case TYPE_ON_LOCK:
        action.flag = in.readUnsignedByte() != 0;
        break;

      case TYPE_ON_ORDER:
        action.index = in.readInt();
        action.secondValue = in.readInt();
        break;

      case TYPE_ON_PAYLOAD:
        int length = in.readUnsignedShort();
        byte[] compressed = in.readBytes(length);
        // Inflates exactly the length-prefixed bytes and decodes the Stadium from a fresh reader,
        // so a stadium parse never reads past this action.
        action.body = Stadium.fromBytes(new ByteReader(Zlib.inflate(compressed)));
        break;

      case TYPE_ON_TEAM_PAIR:
        action.index = in.readInt();
        action.secondValue = in.readByte();
        break;

      case TYPE_ON_HOLD_TOGGLE:
        action.index = in.readInt();
        action.flag = in.readUnsignedByte() != 0;
        break;

      case TYPE_ON_NAME:
        action.text = truncate(in.readNullableString(), 2);
        break;

      case TYPE_ON_COLOR:
        // Ids are collected in a list first, then copied into an int array of the same size.
        int count = in.readVarInt();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
          ids.add(in.readVarInt());
        }
        action.order = new int[ids.size()];
        for (int i = 0; i < action.order.length; ++i) {
          action.order[i] = ids.get(i);
        }
        break;

      case TYPE_ON_MODIFIER:
        action.index = in.readByte();
        action.modifier = Jersey.read(in);
        break;

      case TYPE_ON_STOP:
      case TYPE_ON_PAUSE:
      case TYPE_ON_REMOVE:
        break;

      case TYPE_ON_RGB:
        action.index = in.readInt();
        action.secondValue = in.readInt();
        action.thirdValue = in.readInt();
        break;

      case TYPE_ON_SHUFFLE:
        action.flag = in.readUnsignedByte() != 0;
        // The count is one unsigned byte, so at most 255 ids, and each id is a full int rather
        // than a varint as in TYPE_ON_COLOR.
        int pairs = in.readUnsignedByte();
        action.order = new int[pairs];
        for (int i = 0; i < pairs; ++i) {
          action.order[i] = in.readInt();
        }
        break;

      case TYPE_ON_LABEL:
        action.text = truncate(in.readNullableString(), 2);
        action.index = in.readInt();
        break;

      case TYPE_ON_SETTINGS:
        action.index = in.readInt();
        action.flag = in.readUnsignedByte() != 0;
        // One bit per optional field: 10 float values first, then 3 int values.
        int mask = in.readUnsignedShort();
        // Bits 0 to 9 select the ten values and bits 10 to 12 the three counts. For mask 0x1003
        // only values 0 and 1 and counts 2 are read: two floats, then one int.
        action.values = new Double[10];
        action.counts = new Integer[3];
        for (int i = 0; i < action.values.length; ++i) {
          if ((mask & 1) != 0) {
            action.values[i] = (double) in.readFloat();
          }
          mask >>>= 1;
        }
        for (int i = 0; i < action.counts.length; ++i) {
          if ((mask & 1) != 0) {
            action.counts[i] = in.readInt();
          }
          mask >>>= 1;
        }
        break;

      case TYPE_NONE:
        // Name, an int identifier, then two unsigned bytes; applyTo passes these to onPlayerInfo
        // in the same order.
        action.text = in.readVarString();
        action.index = in.readInt();
        action.secondValue = in.readUnsignedByte();
        action.thirdValue = in.readUnsignedByte();
        break;

      default:
        throw new IllegalStateException(
            "llegó una acción que este motor no conoce (la " + action.actionType + ")");
    }
    return action;
  }
}
