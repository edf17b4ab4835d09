/*
 * Draws and runs a chat panel at the bottom of the screen: a scrollable message log, a one-line
 * input with a blinking caret, and a popup of player suggestions for a trailing # or @ token.
 * Callers feed typing through appendChar and handleKey and call draw each frame with the message
 * and player lists. draw wraps render, which reads mouse state on the shared Scene and clears
 * parts of it. The panel's height eases toward targetWidth through currentHeight, and the user can
 * resize it by dragging the strip above it. Wrapped message layouts are cached per message object;
 * getHitArea reports the panel rectangle only while the chat is idle.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.TextFont;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class ChatBox {
  static final String CONTROLS_HELP =
      "Controls:\nMove: WASD or Arrows\nKick: X, Space, Ctrl, Shift, Numpad 0\nView: Numbers 1 to 4";
  static final int DEFAULT_WIDTH = 160;
  static final int MIN_WIDTH = 140;
  static final int MIN_HEIGHT = 140;

  private static final com.fenmenia.awt.Color PANEL_BG =
      new com.fenmenia.awt.Color(26, 33, 37, 204);
  private static final com.fenmenia.awt.Color TEXT_COLOR = new com.fenmenia.awt.Color(9360043);
  private static final com.fenmenia.awt.Color PANEL_BG_MODERN =
      new com.fenmenia.awt.Color(9, 18, 42);
  private static final com.fenmenia.awt.Color TEXT_COLOR_MODERN =
      new com.fenmenia.awt.Color(8380592);

  private static final com.fenmenia.awt.Color INPUT_BG =
      new com.fenmenia.awt.Color(4, 10, 26, 217);
  private static final com.fenmenia.awt.Color SUGGEST_BG = new com.fenmenia.awt.Color(1186870);
  private static final com.fenmenia.awt.Color HIGHLIGHT_LIGHT =
      new com.fenmenia.awt.Color(255, 255, 255, 56);
  private static final com.fenmenia.awt.Color SELECT_BG =
      new com.fenmenia.awt.Color(56, 182, 255, 82);
  private static final com.fenmenia.awt.Color HOVER_BG =
      new com.fenmenia.awt.Color(56, 182, 255, 46);
  private static final com.fenmenia.awt.Color DRAG_BAR =
      new com.fenmenia.awt.Color(255, 255, 255, 51);
  private static final com.fenmenia.awt.Color DRAG_BAR_ACTIVE =
      new com.fenmenia.awt.Color(255, 255, 255, 128);
  private static final com.fenmenia.awt.Color SCROLL_TRACK =
      new com.fenmenia.awt.Color(0, 0, 0, 51);

  private static final com.fenmenia.awt.Color SELECT_BG_LEGACY =
      new com.fenmenia.awt.Color(11781887);
  private static final com.fenmenia.awt.Color HOVER_LEGACY =
      new com.fenmenia.awt.Color(13755134);

  // Trailing "#..." or "@..." token being typed, used for autocompletion.
  private static final java.util.regex.Pattern TOKEN_PATTERN =
      java.util.regex.Pattern.compile("[#@][^\\s@#]*$");

  /**
   * Shared scene that supplies fonts, text measuring and drawing, mouse and wheel state, and the
   * clock used for the caret blink.
   */
  private final Scene game;
  /**
   * Despite the name, render and targetWidth use this as the panel height in pixels; it is always
   * passed through clampWidth before use.
   */
  int normalWidth = DEFAULT_WIDTH;
  double opacity = 0.8;
  boolean fullScreen;
  boolean hidden;
  boolean dragEnded;
  /**
   * Used as the minimum panel height while the input is active, after clampWidth.
   */
  int expandedWidth = MIN_WIDTH;
  /**
   * Pixels taken from the screen width before the panel width is clamped to 300..800.
   */
  int sideMargin = 242;

  boolean active;
  final StringBuilder input = new StringBuilder();
  /**
   * Pixels the log is scrolled up from its newest line; 0 keeps the bottom in view.
   */
  private double scrollOffset;
  /**
   * Time of the newest message already laid out; -1 means none has been seen yet.
   */
  private long lastMessageTime = -1;
  /**
   * Messages with a time below this are not shown; it only grows, until reset sets it back to 0.
   */
  private long visibleStart;
  /**
   * Keyed by message identity, so two messages with equal text still get their own layout.
   */
  private final java.util.IdentityHashMap<ChatMessage, TextLayout> layoutCache =
      new java.util.IdentityHashMap<>();
  /**
   * Content width the cached layouts were wrapped for; -1 forces the first render to start with an
   * empty cache.
   */
  private int cacheWidth = -1;
  private double animFrom;
  /**
   * A negative value means no animation has begun, so currentHeight snaps to the target instead of
   * easing.
   */
  private double animTarget = -1;
  private long animStart;
  private boolean dragging;
  private boolean wasDragging;
  /**
   * While dragging, dragStartX holds the pressed y and dragStartY holds the panel height at the
   * press.
   */
  private int dragStartX, dragStartY;
  /**
   * Player list from the latest render; updateSuggestions matches against it and does nothing
   * while it is null.
   */
  private java.util.List<Player> candidates;
  private java.util.List<Suggestion> suggestions;
  /**
   * matchStart and matchLength locate the # or @ token in originalText so applySuggestion can
   * replace it.
   */
  private int selected, matchStart, matchLength;
  private int suggestionScroll;
  private boolean commandMode;
  private String originalText;

  private TextFont lastPrimaryFont, lastSecondaryFont;
  private boolean lastModernStyle;
  private TextFont baseFont, boldFont, italicFont;
  private TextFont largeFont, largeBoldFont, largeItalicFont;
  int visibleCount;

  /**
   * One player match; matchEnd is where the fuzzy match ends in the name and is the sort key, so
   * tighter matches come first.
   */
  private static final class Suggestion {
    String name;
    int id;
    String label;
    int matchEnd;
  }

  /**
   * Wrapped lines of one message with the font, color and spacing used to draw them; height is the
   * full pixel height.
   */
  private static final class TextLayout {
    String[] lines;
    TextFont font;
    com.fenmenia.awt.Color color;
    double lineHeight, height;
    boolean systemStyle;
  }

  /**
   * A log entry. color is a packed RGB value, or negative for none, and style picks the font; both
   * are read only for KIND_SYSTEM. A null text becomes an empty string.
   */
  static final class ChatMessage {
    static final int KIND_DEFAULT = 0, KIND_LOCALIZED = 1, KIND_ACTION = 2;
    static final int KIND_SYSTEM = 3, KIND_MULTILINE = 4;
    long time;
    final String text;
    final int kind, color, style;

    ChatMessage(String text, int kind) {
      this(text, kind, -1, 0);
    }

    ChatMessage(String text, int kind, int color, int style) {
      this.text = text == null ? "" : text;
      this.kind = kind;
      this.color = color;
      this.style = style;
    }
  }

  ChatBox(Scene game) {
    this.game = game;
    reloadFonts();
  }

  // Interpolates the panel size over a 200 ms eased transition.
  private double easedValue(long now) {
    // t runs from 0 to 1 over 200 ms; for example, 100 ms after animStart, t is 0.5 and the value
    // is partway along the curve from animFrom to animTarget.
    double t = (now - animStart) / 200.0;
    return t >= 1 ? animTarget : animFrom + (animTarget - animFrom) * solveBezier(Math.max(0, t));
  }

  /**
   * Returns a height: while active, the larger of the two clamped sizes; while inactive, 0 when
   * hidden, otherwise the clamped normalWidth.
   */
  private int targetWidth() {
    int maxWidth = clampWidth(normalWidth);
    if (active) {
      int minWidth = clampWidth(expandedWidth);
      return maxWidth > minWidth ? maxWidth : minWidth;
    }
    return hidden ? 0 : maxWidth;
  }

  private TextLayout layoutMessage(
      com.fenmenia.awt.CanvasGraphics g, ChatMessage msg, int width) {
    TextLayout layout = new TextLayout();
    boolean system = msg.kind == ChatMessage.KIND_SYSTEM;
    // Among system styles, 3 to 5 use the 12-pt set, 1 and 4 set italic (the bold face), and 2
    // and 5 set mono (the italic face). Action messages are always in the italic face.
    boolean bold = system && msg.style >= 3 && msg.style <= 5;
    boolean italic = system && (msg.style == 1 || msg.style == 4);
    boolean mono =
        msg.kind == ChatMessage.KIND_ACTION
            || (system && (msg.style == 2 || msg.style == 5));
    layout.font =
        bold
            ? (italic ? largeBoldFont : mono ? largeItalicFont : largeFont)
            : italic ? boldFont : mono ? italicFont : baseFont;
    // System messages use their own RGB with alpha bits masked off, or white when color is
    // negative; localized messages use the style's text color; all others are white.
    layout.color =
        system
            ? msg.color >= 0 ? new com.fenmenia.awt.Color(msg.color & 0xFFFFFF) : com.fenmenia.awt.Color.WHITE_ALIAS
            : msg.kind == ChatMessage.KIND_LOCALIZED
                ? Scene.modernStyle ? TEXT_COLOR_MODERN : TEXT_COLOR
                : com.fenmenia.awt.Color.WHITE_ALIAS;
    // The 12-pt set gets 12 * 1.3 = 15.6 px lines; the other fonts get 14 * 1.3 = 18.2 px lines.
    layout.lineHeight = (bold ? 12 : 14) * 1.3;
    layout.systemStyle = system;
    java.util.List<String> lines = new java.util.ArrayList<>();
    // System and multiline text keep their line breaks: CRLF becomes LF, one trailing newline is
    // dropped, and the split keeps empty lines. System lines are narrowed by 8 px for the accent
    // bar and keep their spacing.
    if (system || msg.kind == ChatMessage.KIND_MULTILINE) {
      String text = msg.text.replace("\r\n", "\n");
      if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
      // Empty text adds no lines here, so an empty multiline message is 0 px high and an empty
      // system message takes the 12 px minimum below.
      if (!text.isEmpty())
        for (String line : text.split("\n", -1))
          wrapText(g, layout.font, line, width - (system ? 8 : 0), lines, system);
    } else {
      String text = msg.text;
      // Other kinds are one paragraph with whitespace collapsed; localized text is translated
      // before it is wrapped.
      wrapText(g, layout.font, msg.kind == ChatMessage.KIND_LOCALIZED ? Translator.translate(text) : text, width, lines, false);
    }
    layout.lines = lines.toArray(new String[0]);
    layout.height = Math.max(layout.lines.length * layout.lineHeight, system ? 12 : 0);
    return layout;
  }

  /**
   * Rebuilds the suggestion list after every input change. It stays null when there are no
   * candidates, no trailing token or no matching player.
   */
  private void updateSuggestions() {
    suggestions = null;
    String text = input.toString();
    java.util.regex.Matcher matcher = TOKEN_PATTERN.matcher(text);
    if (candidates == null || !matcher.find()) return;
    String token = matcher.group();
    // Fuzzy pattern: the typed characters in order, anything in between.
    StringBuilder pattern = new StringBuilder();
    // For example, the token "@jo" gives the regex "j.*?o" with each character quoted, so "John
    // Doe" matches on "Jo" with matchEnd 2. A bare "@" gives an empty regex that matches every
    // name at end 0.
    token.substring(1).codePoints()
        .forEach(
            c -> {
              if (pattern.length() > 0) pattern.append(".*?");
              pattern.append(java.util.regex.Pattern.quote(new String(Character.toChars(c))));
            });
    java.util.regex.Pattern re =
        java.util.regex.Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    commandMode = token.charAt(0) == '#';
    matchStart = matcher.start();
    matchLength = token.length();
    originalText = text;
    List<Suggestion> matches = new ArrayList<>();
    for (Player player : candidates) {
      if (player.name == null) continue;
      java.util.regex.Matcher name = re.matcher(player.name);
      if (!name.find()) continue;
      Suggestion suggestion = new Suggestion();
      suggestion.name = player.name;
      suggestion.id = player.id;
      suggestion.matchEnd = name.end();
      suggestion.label = commandMode ? "(" + player.id + ") " + player.name : player.name;
      matches.add(suggestion);
    }
    // List.sort is stable, so players with equal matchEnd keep their order from the candidate
    // list.
    matches.sort((a, b) -> Integer.compare(a.matchEnd, b.matchEnd));
    // selected and the scroll reset only when a new list is published, so the selection always
    // indexes into it.
    if (!matches.isEmpty()) {
      suggestions = matches;
      selected = 0;
      suggestionScroll = 0;
    }
  }

  private void applySuggestion(int index) {
    if (suggestions == null || index < 0 || index >= suggestions.size()) return;
    Suggestion suggestion = suggestions.get(index);
    String prefix =
        commandMode ? "#" + suggestion.id : "@" + suggestion.name.replace(" ", "_");
    input.setLength(0);
    input
        .append(originalText, 0, matchStart)
        .append(prefix)
        .append(' ')
        .append(originalText.substring(matchStart + matchLength));
    // Hiding the list until the next edit means another Tab or a click will not apply a second
    // time.
    suggestions = null;
  }

  /**
   * Half-open test: the right and bottom edges are outside the box.
   */
  private static boolean isInside(int px, int py, int x, int y, int w, int h) {
    return px >= x && px < x + w && py >= y && py < y + h;
  }

  private void drawLayout(
      com.fenmenia.awt.CanvasGraphics g, TextLayout layout, int x, double y) {
    // System messages get a 3 px accent bar on the left, and their text starts 8 px in, matching
    // the 8 px taken off when they were wrapped.
    if (layout.systemStyle) {
      g.setColor(Scene.ACCENT_COLOR);
      g.fill(new com.fenmenia.awt.geom.Rectangle2D.DoubleRectangle(x, y, 3, layout.height));
      x += 8;
    }
    g.setColor(layout.color);
    com.fenmenia.awt.TextMetrics metrics = g.getFontMetrics(layout.font);
    // Centers the glyph box vertically inside each line's height; the baseline sits that margin
    // plus the ascent below the line top.
    double centerOffset =
        (layout.lineHeight - metrics.getAscent() - metrics.getDescent()) / 2D;
    double baseline = metrics.getAscent() + centerOffset;
    for (int i = 0; i < layout.lines.length; i++)
      game.drawString(
          g, layout.font, layout.lines[i], x,
          (int) Math.round(y + i * layout.lineHeight + baseline));
  }

  /**
   * Wraps around at both ends; for example, with 3 suggestions, moving up from 0 selects 2.
   */
  private void moveSelection(int delta) {
    if (suggestions == null) return;
    selected += delta;
    if (selected < 0) selected = suggestions.size() - 1;
    else if (selected >= suggestions.size()) selected = 0;
  }

  /**
   * Greedy word wrap that breaks only at spaces. Each run of spaces stays attached to the word
   * before it and counts toward the line width. A word wider than width still gets a line of its
   * own and is never split.
   */
  private void wrapText(
      com.fenmenia.awt.CanvasGraphics g, TextFont font, String text, int width,
      List<String> lines, boolean preserve) {
    // Unless preserving, the text is trimmed and every whitespace run becomes one space; text that
    // ends up empty still yields one empty line.
    if (!preserve) text = text.trim().replaceAll("\\s+", " ");
    if (text.isEmpty()) {
      lines.add("");
      return;
    }
    StringBuilder current = new StringBuilder();
    int lineWidth = 0;
    int length = text.length();
    int start = 0;
    while (start < length) {
      int end = start;
      while (end < length && text.charAt(end) != ' ') end++;
      int next = end;
      while (next < length && text.charAt(next) == ' ') next++;
      String word = text.substring(start, end);
      String gap = text.substring(end, next);
      int wordWidth = game.textWidth(g, font, word);
      // Breaks only when the line already holds something, so the first word always lands even if
      // it overflows.
      if (current.length() > 0 && lineWidth + wordWidth > width) {
        lines.add(current.toString());
        current.setLength(0);
        lineWidth = 0;
      }
      current.append(word).append(gap);
      lineWidth += wordWidth + game.textWidth(g, font, gap);
      start = next;
    }
    lines.add(current.toString());
  }

  private void render(
      com.fenmenia.awt.CanvasGraphics g, int width, int screenHeight,
      List<ChatMessage> messages, List<Player> players) {
    candidates = players;
    // Fonts are compared by reference, so a newly assigned font object, or a change in
    // modernStyle, rebuilds the derived fonts and empties the layout cache.
    if (lastPrimaryFont != game.normalFont || lastSecondaryFont != game.labelFont
        || lastModernStyle != Scene.modernStyle) reloadFonts();
    g.setRenderingHint(com.fenmenia.awt.RenderingHints.KEY_ANTIALIASING,
        com.fenmenia.awt.RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(com.fenmenia.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
        com.fenmenia.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(com.fenmenia.awt.RenderingHints.KEY_FRACTIONALMETRICS,
        com.fenmenia.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    // For example, width 1000 with sideMargin 242 gives 758 px centered at x 121; width 400 gives
    // 158, raised to 300 and placed at x 50.
    int panelWidth = Math.max(300, Math.min(800, width - sideMargin));
    int panelX = (width - panelWidth) / 2;
    int target = currentHeight();
    // Start resizing when the grab handle above the panel is pressed.
    if (game.pressed && !wasDragging && !game.mouseConsumed && !game.pointerCaptured
        && isInside(game.pressX, game.pressY, panelX + 10, screenHeight - target - 5, panelWidth - 20, 15)) {
      dragging = true;
      dragStartX = game.pressY;
      dragStartY = target;
      close();
    }
    wasDragging = game.pressed;
    if (dragging) {
      // Moving the pointer up makes the panel taller; for example, a start height of 160 pressed
      // at y 500 with the pointer at 450 gives 210, clamped to 66..400.
      normalWidth = clampWidth(dragStartY + (dragStartX - game.pointerY));
      if (!game.pressed) {
        dragging = false;
        dragEnded = true;
        // Clearing the click flags keeps the release that ends the drag from also counting as a
        // click, such as the outside click that closes the chat below.
        game.mouseReleased = false;
        game.mouseClicked = false;
      }
    }
    int height = currentHeight();
    int y = screenHeight - height;
    // Below 40 px nothing is drawn and no input is handled, and every message counts as visible.
    if (height < 40) {
      visibleCount = messages.size();
      return;
    }
    com.fenmenia.awt.Shape previousClip = g.getClip();
    com.fenmenia.awt.Color base = Scene.modernStyle ? PANEL_BG_MODERN : PANEL_BG;
    int alpha = (int)
        Math.round(Math.max(0, Math.min(1, opacity)) * 255);
    com.fenmenia.awt.Color background =
        new com.fenmenia.awt.Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    if (fullScreen) {
      g.setColor(background);
      g.fillRect(0, y, width, height);
    } else {
      int radius = Scene.modernStyle ? 28 : 10;
      // The rounded rectangle is 20 px taller than the clip, so only its top corners are rounded;
      // the bottom corners are cut off square.
      g.clipRect(panelX, y, panelWidth, height);
      g.setColor(background);
      g.fillRoundRect(panelX, y, panelWidth, height + 20, radius, radius);
      if (Scene.modernStyle) {
        g.setColor(Scene.borderColor);
        g.drawRoundRect(panelX, y, panelWidth - 1, height + 20, radius, radius);
      }
      g.setClip(previousClip);
    }
    boolean draggingNow = dragging || game.isHovered(panelX + 10, y - 5, panelWidth - 20, 15);
    g.setColor(draggingNow ? DRAG_BAR_ACTIVE : DRAG_BAR);
    g.fillRoundRect(panelX + (panelWidth / 2) - 10, y, 20, 5, 5, 5);
    game.label("chat:agarre", panelX + 10, y - 5, panelWidth - 20, 15);
    int logX = panelX + 10;
    int inputH = 19;
    int logY = y + 10;
    // The log sits 10 px below the panel top and leaves room for the 19 px input plus margins.
    int logH = height - inputH - 20;
    long newestTime = messages.isEmpty() ? -1 : messages.get(messages.size() - 1).time;
    boolean hasNew = newestTime != lastMessageTime;
    boolean followBottom = false;
    // When a message arrives, the log follows the bottom if it is scrolled less than half the log
    // height or the pointer is elsewhere. Messages more than 49 time units older than the newest
    // are then hidden, or 99 while the reader is scrolled back.
    if (hasNew) {
      double maxScroll = Math.max(0, logH);
      followBottom =
          scrollOffset <= maxScroll * 0.5 || !game.isHovered(logX, logY, panelWidth - 20, logH);
      long retention = followBottom ? 49 : 99;
      visibleStart = Math.max(visibleStart, newestTime - retention);
    }
    int contentWidth = panelWidth - 25;
    // The cache is emptied when the content width changes, since every wrap depends on it, and
    // when it passes 400 entries so old messages do not pile up.
    if (contentWidth != cacheWidth || layoutCache.size() > 400) {
      layoutCache.clear();
      cacheWidth = contentWidth;
    }
    int firstVisible = 0;
    // Assumes messages are in ascending time order; it skips the leading ones older than
    // visibleStart.
    while (firstVisible < messages.size()
        && messages.get(firstVisible).time < visibleStart) firstVisible++;
    int count = messages.size() - firstVisible;
    visibleCount = count;
    TextLayout[] layouts = new TextLayout[count];
    double totalHeight = 0D;
    double newSegments = 0D;
    for (int i = 0; i < count; i++) {
      ChatMessage message = messages.get(firstVisible + i);
      TextLayout layout = layoutCache.get(message);
      if (layout == null) {
        layout = layoutMessage(g, message, contentWidth);
        layoutCache.put(message, layout);
      }
      layouts[i] = layout;
      // Messages are separated by 3 px gaps, with none after the last.
      totalHeight += layout.height + (i < count - 1 ? 3 : 0);
      // Adds up the height of messages newer than the last seen, so a reader scrolled back can be
      // shifted by that amount and keep the same text in view.
      if (message.time > lastMessageTime) newSegments += layout.height + 3D;
    }
    if (hasNew) {
      if (followBottom) scrollOffset = 0D;
      else if (lastMessageTime >= 0) scrollOffset += newSegments;
      lastMessageTime = newestTime;
    }
    double maxScroll = Math.max(0D, totalHeight - Math.max(0, logH));
    if (logH > 0) {
      boolean mouseOverLog = game.isHovered(logX, logY, panelWidth - 20, logH);
      if (mouseOverLog && game.wheelRotation != 0) {
        // Each wheel step scrolls 100 px; zeroing the rotation keeps other handlers from using the
        // same wheel movement.
        scrollOffset -= game.wheelRotation * 100;
        game.wheelRotation = 0;
      }
      scrollOffset = Math.max(0D, Math.min(maxScroll, scrollOffset));
      g.clipRect(logX, logY, panelWidth - 20, logH);
      // Messages are stacked upwards from the bottom of the log.
      double cursor = logY + logH + scrollOffset;
      // Drawing starts from the newest message and stops once the cursor passes the top of the
      // log, so only messages that reach into view are drawn.
      for (int i = layouts.length - 1; i >= 0 && cursor > logY; i--) {
        TextLayout layout = layouts[i];
        double top = cursor - layout.height;
        if (top < logY + logH) drawLayout(g, layout, logX, top);
        cursor = top - 3D;
      }
      if (mouseOverLog) {
        g.setColor(SCROLL_TRACK);
        g.fillRect(logX + (panelWidth - 20) - 5, logY, 5, logH);
        if (totalHeight > logH) {
          // For example, a 100 px log over 400 px of content gives a 25 px thumb; at scrollOffset
          // 0, travel is 300, so the thumb sits at logY + 75, at the bottom.
          double thumbH = Math.max(12D, logH * logH / totalHeight);
          double travel = (totalHeight - logH) - scrollOffset;
          double thumbY = logY + travel / (totalHeight - logH) * (logH - thumbH);
          g.setColor(DRAG_BAR);
          g.fill(
              new com.fenmenia.awt.geom.Rectangle2D.DoubleRectangle(
                  logX + (panelWidth - 20) - 5, thumbY, 5, thumbH));
        }
      }
      g.setClip(previousClip);
      game.label("chat:registro", logX, logY, panelWidth - 20, logH);
    } else {
      scrollOffset = Math.max(0D, Math.min(maxScroll, scrollOffset));
    }
    int inputY = y + height - inputH - 5;
    g.setColor(Scene.modernStyle ? INPUT_BG : Scene.INPUT_COLOR);
    g.fillRoundRect(logX, inputY, panelWidth - 20, inputH, Scene.modernStyle ? 14 : 10, Scene.modernStyle ? 14 : 10);
    if (Scene.modernStyle) {
      g.setColor(active ? Scene.FOCUS_BORDER_COLOR : Scene.borderColor);
      g.drawRoundRect(logX, inputY, panelWidth - 21, inputH - 1, 14, 14);
    } else if (active) {
      g.setColor(Scene.ACCENT_COLORS[0]);
      g.drawRoundRect(logX, inputY, panelWidth - 21, inputH - 1, 10, 10);
    }
    int inputX = panelX + 18;
    g.clipRect(inputX, inputY, panelWidth - 36, inputH);
    String text = input.toString();
    int textWidth = game.textWidth(g, baseFont, text);
    // Scroll the text left so the end of the input stays visible.
    int inputTextX =
        inputX - Math.max(0, textWidth - (contentWidth - 13));
    g.setColor(com.fenmenia.awt.Color.WHITE_ALIAS);
    int caretX = game.drawString(g, baseFont, text, inputTextX, Scene.centerY(g, baseFont, inputY, inputH));
    // The caret shows during even 500-unit spans of now, so it blinks.
    if (active && (game.now / 500) % 2 == 0)
      g.fillRect(caretX, y + height - inputH - 2, 1, inputH - 6);
    if (active) game.drawFocusGlow(g, inputY, inputH);
    g.setClip(previousClip);
    game.label("chat", logX, inputY, panelWidth - 20, inputH);
    boolean suggestionConsumedClick = false;
    if (suggestions != null && active) {
      int suggestionCount = suggestions.size();
      // At most 200 px of rows are shown, which is 8 rows of 25 px; the rest scroll.
      int listH = Math.min(200, suggestionCount * 25);
      int labelW = 0;
      for (Suggestion suggestion : suggestions)
        labelW = Math.max(labelW, game.textWidth(g, baseFont, suggestion.label));
      int boxW = labelW + 35;
      int boxX = panelX + 5;
      int boxY = y + height - 30 - listH;
      // Keeps the selected row in view; for example, with selected 9 and a 200 px list, 9 * 25 +
      // 25 = 250 > 200, so the scroll becomes 50.
      if (selected * 25 < suggestionScroll) suggestionScroll = selected * 25;
      else if (selected * 25 + 25 > suggestionScroll + listH)
        suggestionScroll = selected * 25 + 25 - listH;
      g.setColor(Scene.modernStyle ? SUGGEST_BG : com.fenmenia.awt.Color.WHITE_ALIAS);
      g.fillRect(boxX, boxY - 2, labelW + 37, listH + 2);
      g.setColor(Scene.modernStyle ? HIGHLIGHT_LIGHT : com.fenmenia.awt.Color.BLACK_ALIAS);
      g.drawRect(boxX, boxY - 2, labelW + 36, listH + 1);
      g.clipRect(panelX + 6, boxY - 1, boxW, listH);
      for (int i = 0; i < suggestionCount; i++) {
        int itemY = boxY - 1 + i * 25 - suggestionScroll;
        // Rows wholly above or below the visible window are skipped.
        if (itemY + 25 <= boxY - 1 || itemY >= boxY - 1 + listH) continue;
        Suggestion suggestion = suggestions.get(i);
        if (i == selected) {
          g.setColor(Scene.modernStyle ? SELECT_BG : SELECT_BG_LEGACY);
          g.fillRect(panelX + 6, itemY, boxW, 25);
        } else if (game.isHovered(panelX + 6, itemY, boxW, 25)) {
          g.setColor(Scene.modernStyle ? HOVER_BG : HOVER_LEGACY);
          g.fillRect(panelX + 6, itemY, boxW, 25);
        }
        g.setColor(Scene.modernStyle ? com.fenmenia.awt.Color.WHITE_ALIAS : com.fenmenia.awt.Color.BLACK_ALIAS);
        game.drawString(g, baseFont, suggestion.label, panelX + 11, Scene.centerY(g, baseFont, itemY, 25));
        game.label("sugerencia:" + suggestion.label, panelX + 6, itemY, boxW, 25);
        if (game.clicked(panelX + 6, itemY, boxW, 25)) {
          applySuggestion(i);
          suggestionConsumedClick = true;
          // applySuggestion set suggestions to null, so the loop must stop here.
          break;
        }
      }
      g.setClip(previousClip);
    }
    // A click already used elsewhere, or by a suggestion row, must not also open or close the
    // input.
    if (game.mouseConsumed || suggestionConsumedClick) return;
    // A click on the input opens it; while active, any other click outside the input closes it.
    if (game.claimClick(logX, inputY, panelWidth - 20, inputH)) open();
    else if (active && game.mouseClicked
        && !isInside(game.clickX, game.clickY, logX, inputY, panelWidth - 20, inputH)) close();
  }

  private void reloadFonts() {
    lastPrimaryFont = game.normalFont;
    lastSecondaryFont = game.labelFont;
    baseFont = game.normalFont;
    // In the modern style, both bold variants come from labelFont resized; otherwise they are
    // style-derived from the base font.
    boldFont = Scene.modernStyle ? game.labelFont.deriveSize(baseFont.getExactSize()) : baseFont.deriveStyle(1);
    italicFont = baseFont.deriveStyle(2);
    largeFont = baseFont.deriveSize(12.0F);
    largeBoldFont = Scene.modernStyle ? game.labelFont.deriveSize(12.0F) : largeFont.deriveStyle(1);
    largeItalicFont = largeFont.deriveStyle(2);
    // Cached layouts hold the old fonts and wraps, so they are dropped.
    layoutCache.clear();
    lastModernStyle = Scene.modernStyle;
  }

  /**
   * Limits panel heights to 66..400 px.
   */
  static int clampWidth(int width) {
    return width < 66 ? 66 : width > 400 ? 400 : width;
  }

  // Cubic Bezier easing: finds the curve parameter for x by Newton iteration.
  private static double solveBezier(double x) {
    double t = x;
    for (int i = 0; i < 8; i++) {
      double u = 1 - t, error =
          3 * u * u * t * 0.25 + 3 * u * t * t * 0.25 + t * t * t - x;
      double slope = 3 * u * u * 0.25 + 6 * u * t * 0;
      slope += 3 * t * t * 0.75;
      if (Math.abs(slope) < 0.000001) break;
      t -= error / slope;
    }
    double u = 1 - t;
    return 3 * u * u * t * 0.1 + 3 * u * t * t + t * t * t;
  }

  /**
   * Returns the panel height in whole pixels. It jumps straight to the target on the first call,
   * after reset, and while dragging; otherwise it eases over 200 ms.
   */
  int currentHeight() {
    long now = System.nanoTime() / 1000000L;
    int target = targetWidth();
    if (animTarget < 0 || dragging) {
      animTarget = target;
      animFrom = target;
      // Putting animStart 1000 ms in the past makes easedValue return the target at once.
      animStart = now - 1000;
      return target;
    }
    if (target != animTarget) {
      // A new target starts easing from the current on-screen value, so a change partway through
      // an animation does not jump.
      animFrom = easedValue(now);
      animTarget = target;
      animStart = now;
    }
    return (int) Math.round(easedValue(now));
  }

  double getScrollOffset() {
    return scrollOffset;
  }

  void open() {
    active = true;
  }

  /**
   * Uses the same comparison as render, so it turns false once render has laid out the newest
   * message.
   */
  boolean hasNewMessage(java.util.List<ChatMessage> messages) {
    return (messages.isEmpty() ? -1 : messages.get(messages.size() - 1).time)
        != lastMessageTime;
  }

  void appendChar(char c) {
    // Input is capped at 140 chars; extra characters are silently dropped.
    if (input.length() >= 140) return;
    input.append(c);
    updateSuggestions();
  }

  void draw(
      com.fenmenia.awt.CanvasGraphics g, int width, int screenHeight,
      java.util.List<ChatMessage> messages, java.util.List<Player> players) {
    // Marks the scene as in a menu only while render runs, and restores the previous flag even if
    // render throws.
    boolean wasDrawingOverlay = game.inMenu;
    game.inMenu = true;
    try {
      render(g, width, screenHeight, messages, players);
    } finally {
      game.inMenu = wasDrawingOverlay;
    }
  }

  /**
   * Returns x, y, width and height of the panel plus the 6 px grab strip above it. Returns null
   * while the chat is in use, being dragged or showing suggestions, and when it is too short to be
   * drawn.
   */
  int[] getHitArea(int width, int screenHeight) {
    if (active || dragging || suggestions != null) return null;
    int height = currentHeight();
    if (height < 40) return null;
    int panelWidth = Math.max(300, Math.min(800, width - sideMargin));
    int panelX = (width - panelWidth) / 2;
    return fullScreen
        ? new int[] {0, screenHeight - height - 6, width, height + 6}
        : new int[] {panelX, screenHeight - height - 6, panelWidth, height + 6};
  }

  /**
   * Returns everything to the initial state; animTarget -1 makes the next height snap without
   * easing.
   */
  void reset() {
    active = false;
    input.setLength(0);
    scrollOffset = 0;
    lastMessageTime = -1;
    visibleStart = 0;
    layoutCache.clear();
    suggestions = null;
    animTarget = -1;
    dragging = false;
  }

  /**
   * Leaves the typed text in place; only the key handling and reset clear it.
   */
  void close() {
    active = false;
    suggestions = null;
  }

  /**
   * Returns a copy of the current labels, or null when no list is showing.
   */
  java.util.List<String> getSuggestionTexts() {
    if (suggestions == null) return null;
    java.util.List<String> labels = new java.util.ArrayList<>();
    for (Suggestion suggestion : suggestions) labels.add(suggestion.label);
    return labels;
  }

  /**
   * Returns the submitted text for case 10 and null for every other case. Case 10 also returns
   * null for empty input, and in every case the input is cleared and the chat closed.
   */
  String handleKey(int kind) {
    switch (kind) {
      case 8:
        if (input.length() > 0) {
          // Removes one whole code point, so a surrogate pair is deleted together.
          input.setLength(input.offsetByCodePoints(input.length(), -1));
          updateSuggestions();
        }
        break;
      case 10:
        String value = input.toString();
        input.setLength(0);
        close();
        return value.isEmpty() ? null : value;
      case 27:
        // The first press hides the suggestion list; a press with no list clears the input and
        // closes the chat.
        if (suggestions != null) suggestions = null;
        else {
          input.setLength(0);
          close();
        }
        break;
      case 9:
        // Completes the selected suggestion when a list is showing; otherwise closes the chat
        // without clearing the input.
        if (suggestions != null) applySuggestion(selected);
        else close();
        break;
      case 38:
        moveSelection(-1);
        break;
      case 40:
        moveSelection(1);
        break;
      default:
        break;
    }
    return null;
  }
}
