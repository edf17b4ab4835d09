/*
 * Draws a settings panel each frame and writes any change straight into Settings. The panel has
 * four tabs: sound toggles, video options, per-player key bindings and a detected location.
 * drawPanel lays out the frame, the tab strip and a clipped, scrollable pane, then calls one tab
 * method. That method draws its rows, handles clicks on them in the same pass, and returns the
 * content height that drawPanel uses to clamp scrolling. Single values go through saveSetting and
 * key maps through Settings.saveKeys, each followed by onSettingsChanged. Clicking a binding's add
 * button sets pendingKeyBind, which blocks the widgets under a "Press a key" cover until
 * bindPendingKey or consumeBackRequest clears it.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.ShapeTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

final class SettingsMenu {

    private static final Color dimColor = new Color(5, 12, 30, 128);
    private static final Color stripeColor = new Color(255, 255, 255, 10);
    static final String[] tabNames = {"Sound", "Video", "Input", "Misc"};
    /**
     * The index here is one more than the mode value that viewportModeSupplier reports and
     * onViewportModeChanged receives, so mode -1 shows as "Dynamic".
     */
    static final String[] viewportModes = {
        "Dynamic", "Restricted 840x410",
        "Full 1x Zoom", "Full 1.25x Zoom", "Full 1.5x Zoom", "Full 1.75x Zoom",
        "Full 2x Zoom", "Full 2.25x Zoom", "Full 2.5x Zoom",
    };
    /**
     * Index 1 stands for an nh_fps value of 30 and index 0 for a value of 0.
     */
    static final String[] fpsLimitOptions = {"None (Recommended)", "30"};
    static final String[] resolutionLabels = {"100%", "75%", "50%", "25%"};
    /**
     * Runs parallel to resolutionLabels and is ordered from largest to smallest, which the index
     * lookup in drawVideoTab relies on.
     */
    static final double[] resolutionScales = {1, 0.75, 0.5, 0.25};
    static final String[] chatBgModes = {"Full", "Compact"};
    private static final Color rowColor = new Color(0x222C31);
    private static final Color toggleOffColor = new Color(0x2F3C43);
    private static final Color toggleOnColor = new Color(0x3A4952);
    /**
     * These hooks are meant to be replaced by the owner. The defaults report mode -1, ignore
     * changes and report a single player.
     */
    IntSupplier viewportModeSupplier = () -> -1;
    IntConsumer onViewportModeChanged = value -> { };
    Runnable onSettingsChanged = () -> { };
    BooleanSupplier twoPlayersEnabled = () -> false;
    /**
     * This is the player the user asked for. It only takes effect while twoPlayersEnabled is true;
     * see getCurrentPlayer.
     */
    int selectedPlayer = 1;
    private final Scene renderer;
    private final Settings settings;
    int selectedTab;
    /**
     * Pixels scrolled down within the pane. It is reset to 0 on a tab change and clamped in
     * drawPanel after each draw.
     */
    private int scrollOffset;
    /**
     * Action name waiting for a key. While it is non-null, drawPanel blocks input and draws the
     * prompt cover.
     */
    String pendingKeyBind;
    String detectedLocation;
    ResourceDownloader locationField;

    SettingsMenu(Scene renderer, Settings settings) {
        this.renderer = renderer;
        this.settings = settings;
    }

    /**
     * Draws the label, then a dropdown 10 px after it. The dropdown is as wide as the widest
     * choice plus 30 px. Returns the index from drawDropdown, which callers compare with the index
     * they passed in to detect a change.
     */
    private int drawSelector(CanvasGraphics g, int x, int y, String text, String[] choices, int index) {
        g.setColor(Scene.textColor);
        int textEnd = renderer.drawString(g, renderer.normalFont, text, x, Scene.centerY(g, renderer.normalFont, y, 25));
        int choicesWidth = 0;
        for (String choice : choices) {
            choicesWidth = Math.max(choicesWidth, renderer.textWidth(g, renderer.normalFont, choice));
        }
        return renderer.drawDropdown(g, text, textEnd + 10, y, choicesWidth + 30, 25, choices, index, true, Scene.dropdownColor, renderer.normalFont);
    }

    /**
     * Falls back to player 1 when two players are off, even if selectedPlayer is still 2, so the
     * bindings shown never belong to a player who cannot be selected.
     */
    private int getCurrentPlayer() {
        return selectedPlayer == 2 && twoPlayersEnabled.getAsBoolean() ? 2 : 1;
    }

    /**
     * Rounds to two decimals and drops a trailing ".0". For example, 0.756 becomes 76 / 100.0 =
     * 0.76, and 1.0 becomes "1.0" and then "1".
     */
    private static String formatDecimal(double value) {
        String text = String.valueOf(Math.round(value * 100) / 100.0);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * Single-value edits come through here so that every store is followed by onSettingsChanged.
     */
    private void saveSetting(String key, Object value) {
        settings.put(key, value);
        onSettingsChanged.run();
    }

    /**
     * Each row sits 31 px below the previous one, and missing keys count as enabled. The returned
     * height drops the final 6 px gap, so four rows give 124 - 6 = 118.
     */
    private int drawSoundTab(CanvasGraphics g, int x, int startY, int tabWidth) {
        String[][] sounds = {
            {"sound_main", "Sounds enabled"},
            {"sound_chat", "Chat sound enabled"},
            {"sound_highlight", "Nick highlight sound enabled"},
            {"sound_crowd", "Crowd sound enabled"},
        };
        int y = startY;
        for (String[] sound : sounds) {
            boolean enabled = settings.getBoolean(sound[0], true);
            boolean newEnabled = renderer.drawCheckbox(g, x, y, tabWidth, sound[1], enabled);
            // Writes only on a real toggle, so ordinary redraws do not save on every frame.
            if (newEnabled != enabled) {
                saveSetting(sound[0], newEnabled);
            }
            y += 31;
        }
        return y - startY - 6;
    }

    /**
     * The key map goes from key name to action name, so each action row collects its keys by
     * scanning every entry. Returns the total height of the tab.
     */
    private int drawKeybindsTab(CanvasGraphics g, int x, int startY, int tabWidth) {
        int player = getCurrentPlayer();
        Map<String, String> keys = settings.getKeys(player);
        int y = startY;

        if (twoPlayersEnabled.getAsBoolean()) {
            String[] labels = {"Player 1", "Player 2"};
            // Two buttons with 6 px margins around and between them. A tabWidth of 360 gives (360
            // - 18) / 2 = 171 each, placed at x + 6 and x + 183.
            int buttonWidth = (tabWidth - 18) / 2;
            for (int i = 0; i < 2; i++) {
                int bx = x + 6 + i * (buttonWidth + 6);
                int playerNumber = i + 1;
                boolean selected = player == playerNumber;
                boolean hover = renderer.isHovered(bx, y + 4, buttonWidth, 25);
                Color fill = selected
                    ? (Scene.modernStyle ? Scene.textColor : new Color(0x244967))
                    : (Scene.modernStyle ? (hover ? Scene.buttonColors[1] : Scene.buttonColors[0]) : (hover ? toggleOnColor : toggleOffColor));
                g.setColor(fill);
                g.fillRoundRect(bx, y + 4, buttonWidth, 25, 14, 14);
                g.setColor(selected && Scene.modernStyle ? new Color(0x0B1A33) : Scene.textColor);
                renderer.drawCentered(g, renderer.labelFont, labels[i], bx, buttonWidth, Scene.centerY(g, renderer.labelFont, y + 4, 25));
                renderer.label("jugador:" + playerNumber, bx, y + 4, buttonWidth, 25);
                if (renderer.clicked(bx, y + 4, buttonWidth, 25)) {
                    // The player was already read for this frame, so the switch shows on the next
                    // draw.
                    selectedPlayer = playerNumber;
                }
            }
            y += 35;
            if (player == 1) {
                g.setColor(new Color(255, 255, 255, 160));
                renderer.drawString(g, renderer.normalFont, "Las que tenga el Player 2 no le valen al 1.", x + 6, Scene.centerY(g, renderer.normalFont, y, 20));
                y += 24;
            }
        }

        // Holds at most one clicked key and removes it after all rows are drawn, so the map is not
        // changed while it is still being read for later rows.
        String keyToDelete = null;
        for (int actionIndex = 0; actionIndex < Settings.actionNames.length; actionIndex++) {
            String action = Settings.actionNames[actionIndex];
            List<String> boundKeys = new ArrayList<>();
            for (Map.Entry<String, String> binding : keys.entrySet()) {
                if (action.equals(binding.getValue())) {
                    boundKeys.add(binding.getKey());
                }
            }

            // The label column is at least 50 px wide, plus a 10 px gap before the first pill.
            int labelWidth = Math.max(50, renderer.textWidth(g, renderer.labelFont, action)) + 10;
            int keyStartX = x + 6 + labelWidth;
            // Each array has one extra slot for the trailing add button.
            int[] keyXPositions = new int[boundKeys.size() + 1];
            int[] rowPositions = new int[boundKeys.size() + 1];
            int[] keyWidths = new int[boundKeys.size() + 1];
            int currentX = keyStartX;
            int rows = 1;

            // Lay out one pill per bound key plus a trailing add button, wrapping to a new row when full.
            for (int i = 0; i <= boundKeys.size(); i++) {
                int pillWidth = i < boundKeys.size()
                    ? renderer.textWidth(g, renderer.normalFont, displayKeyName(boundKeys.get(i))) + 26
                    : 20;
                // Wraps only when the pill would pass the right edge and the current row already
                // holds something. A pill wider than the row therefore sits alone on its own row
                // instead of wrapping forever.
                if (currentX + pillWidth + 4 > x + tabWidth - 6 && currentX > keyStartX) {
                    rows++;
                    currentX = keyStartX;
                }
                keyXPositions[i] = currentX + 2;
                rowPositions[i] = rows - 1;
                keyWidths[i] = pillWidth;
                currentX += pillWidth + 4;
            }

            // Each pill row is 29 px, plus 12 px of padding; two rows give 70 px.
            int rowHeight = rows * 29 + 12;
            // Only even-numbered actions get a background, which gives alternating stripes.
            if (actionIndex % 2 == 0) {
                g.setColor(Scene.modernStyle ? stripeColor : rowColor);
                if (Scene.modernStyle) {
                    g.fillRoundRect(x, y, tabWidth, rowHeight, 14, 14);
                } else {
                    g.fillRect(x, y, tabWidth, rowHeight);
                }
            }
            g.setColor(Scene.textColor);
            renderer.drawString(g, renderer.labelFont, action, x + 6, Scene.centerY(g, renderer.labelFont, y + 6, 29));

            for (int i = 0; i < boundKeys.size(); i++) {
                int kx = keyXPositions[i];
                int ky = y + 6 + rowPositions[i] * 29;
                boolean hover = renderer.isHovered(kx, ky + 2, keyWidths[i], 25);
                g.setColor(Scene.modernStyle ? (hover ? Scene.buttonColors[1] : Scene.buttonColors[0]) : (hover ? toggleOnColor : toggleOffColor));
                g.fillRoundRect(kx, ky + 2, keyWidths[i], 25, 14, 14);
                if (Scene.modernStyle) {
                    g.setColor(hover ? Scene.borderHoverColor : Scene.borderColor);
                    g.drawRoundRect(kx, ky + 2, keyWidths[i] - 1, 24, 14, 14);
                }
                g.setColor(Scene.textColor);
                int textEnd = renderer.drawString(g, renderer.normalFont, displayKeyName(boundKeys.get(i)), kx + 5, Scene.centerY(g, renderer.normalFont, ky + 2, 25));
                // Draws a small X after the key text. The click area from textEnd + 1 to the
                // pill's right edge removes that key.
                g.setColor(hover ? Scene.textColor : new Color(255, 255, 255, 153));
                // The stroke is saved and restored so the dashed stroke does not carry over to
                // later drawing.
                ShapeTransform oldTransform = g.getStroke();
                g.setStroke(new DashedStroke(1.8f, 1, 1));
                g.drawLine(textEnd + 5, ky + 11, textEnd + 11, ky + 17);
                g.drawLine(textEnd + 5, ky + 17, textEnd + 11, ky + 11);
                g.setStroke(oldTransform);
                renderer.label("tecla:" + action + ":" + boundKeys.get(i), kx, ky + 2, keyWidths[i], 25);
                String deleteId = "sacar:" + action + ":" + boundKeys.get(i);
                // The width is whatever part of the pill lies right of textEnd + 1.
                renderer.label(deleteId, textEnd + 1, ky + 2, keyWidths[i] - (textEnd + 1 - kx), 25);
                if (renderer.clicked(textEnd + 1, ky + 2, keyWidths[i] - (textEnd + 1 - kx), 25)) {
                    keyToDelete = boundKeys.get(i);
                }
            }

            // The add button uses the last slot the layout pass filled in.
            int addIndex = boundKeys.size();
            int addX = keyXPositions[addIndex];
            int addY = y + 6 + rowPositions[addIndex] * 29;
            boolean addHover = renderer.isHovered(addX, addY + 2, 20, 25);
            g.setColor(addHover ? Scene.textColor : new Color(255, 255, 255, 190));
            ShapeTransform oldTransform = g.getStroke();
            g.setStroke(new DashedStroke(2.2f, 1, 1));
            g.drawLine(addX + 5, addY + 14, addX + 15, addY + 14);
            g.drawLine(addX + 10, addY + 9, addX + 10, addY + 19);
            g.setStroke(oldTransform);
            renderer.label("mas:" + action, addX, addY + 2, 20, 25);
            if (renderer.clicked(addX, addY + 2, 20, 25)) {
                // From the next frame, drawPanel blocks input and shows the prompt until
                // bindPendingKey receives a key.
                pendingKeyBind = action;
            }

            y += rowHeight;
        }

        // At most one removal happens per frame, and it is saved and announced right away.
        if (keyToDelete != null) {
            keys.remove(keyToDelete);
            settings.saveKeys(player, keys);
            onSettingsChanged.run();
        }
        // Unlike the sound tab, this height keeps the bottom padding of the last row.
        return y - startY;
    }

    /**
     * Always takes one 25 px row. A null or empty location shows a dash.
     */
    private int drawLocationTab(CanvasGraphics g, int x, int startY, int tabWidth) {
        g.setColor(Scene.textColor);
        int textY = Scene.centerY(g, renderer.normalFont, startY, 25);
        if (detectedLocation == null || detectedLocation.isEmpty()) {
            renderer.drawString(g, renderer.normalFont, "Detected location: —", x, textY);
            return 25;
        }

        int textEnd = renderer.drawString(g, renderer.normalFont, "Detected location: ", x, textY);
        int flagX = textEnd;
        // The text moves right by 20 px only when drawFlag reports that it drew a flag.
        if (locationField != null && locationField.drawFlag(g, detectedLocation, flagX, startY + 7)) {
            flagX += 20;
        }
        g.setColor(Scene.textColor);
        renderer.drawString(g, renderer.normalFont, detectedLocation.toUpperCase(), flagX, textY);
        renderer.label("Detected location", x, startY, tabWidth, 25);
        return 25;
    }

    private int drawVideoTab(CanvasGraphics g, int x, int startY, int tabWidth) {
        int y = startY;
        int currentViewportIndex = viewportModeSupplier.getAsInt();
        // Shifts the mode up by one and clamps it into range. Mode -1 selects index 0, and any
        // value past the end shows as the last entry. The new index is shifted back down before it
        // is reported.
        int selector = Math.max(0, Math.min(viewportModes.length - 1, currentViewportIndex + 1));
        int newSelector = drawSelector(g, x, y, "Viewport Mode:", viewportModes, selector);
        if (newSelector != selector) {
            onViewportModeChanged.accept(newSelector - 1);
            onSettingsChanged.run();
        }

        y += 31;
        // The limit is the menu's nh_fps (frames per second, 0 for none); any value other than 30
        // shows as "None".
        int fpsLimit = settings.getInt("nh_fps", 0) == 30 ? 1 : 0;
        int newFpsLimit = drawSelector(g, x, y, "FPS Limit:", fpsLimitOptions, fpsLimit);
        if (newFpsLimit != fpsLimit) {
            saveSetting("nh_fps", newFpsLimit == 1 ? 30 : 0);
        }

        y += 31;
        // Picks the first scale that is not larger than the stored one, stopping at the last
        // entry. 0.6 skips 1 and 0.75 and lands on index 2 ("50%"); 2.0 gives index 0; 0.1 gives
        // index 3.
        double scale = settings.getDouble("nh_resolucion", 1.0);
        int scaleIndex = 0;
        while (scaleIndex < resolutionScales.length - 1 && resolutionScales[scaleIndex] > scale) {
            scaleIndex++;
        }
        int newScaleIndex = drawSelector(g, x, y, "Resolution Scaling:", resolutionLabels, scaleIndex);
        if (newScaleIndex != scaleIndex) {
            saveSetting("nh_resolucion", resolutionScales[newScaleIndex]);
        }

        y += 31;
        String[][] toggles = {
            {"team_colors", "Custom team colors enabled"},
            {"show_indicators", "Show chat indicators"},
            {"show_avatars", "Show player avatars"},
        };
        for (String[] toggle : toggles) {
            boolean enabled = settings.getBoolean(toggle[0], true);
            boolean newEnabled = renderer.drawCheckbox(g, x, y, tabWidth, toggle[1], enabled);
            if (newEnabled != enabled) {
                saveSetting(toggle[0], newEnabled);
            }
            y += 31;
        }

        double opacity = settings.getDouble("chat_opacity", 0.8);
        g.setColor(Scene.textColor);
        renderer.drawString(g, renderer.normalFont, "Chat opacity", x, Scene.centerY(g, renderer.normalFont, y, 25));
        // In modern style, the value column and the slider both move 17 px further right.
        int opacityValueX = x + (Scene.modernStyle ? 142 : 125);
        int sliderX = x + (Scene.modernStyle ? 182 : 165);
        renderer.drawString(g, renderer.normalFont, formatDecimal(opacity), opacityValueX, Scene.centerY(g, renderer.normalFont, y, 25));
        double newOpacity = renderer.drawSlider(g, "Chat opacity", sliderX, y, 120, 25, 0.5, 1.0, 0.01, opacity, Scene.sliderColor);
        // A small tolerance keeps floating-point noise from saving on every frame. The stored
        // value is rounded to two decimals.
        if (Math.abs(newOpacity - opacity) > 1e-9) {
            saveSetting("chat_opacity", Math.round(newOpacity * 100.0) / 100.0);
        }

        y += 31;
        int focusHeight = settings.getInt("chat_focus_height", 140);
        g.setColor(Scene.textColor);
        renderer.drawString(g, renderer.normalFont, "Chat focus height", x, Scene.centerY(g, renderer.normalFont, y, 25));
        renderer.drawString(g, renderer.normalFont, String.valueOf(focusHeight), opacityValueX, Scene.centerY(g, renderer.normalFont, y, 25));
        // The slider runs from 0 to 400 in steps of 10, and the result is rounded to an int before
        // it is compared.
        int newFocusHeight = (int) Math.round(renderer.drawSlider(g, "Chat focus height", sliderX, y, 120, 25, 0, 400, 10, focusHeight, Scene.sliderColor));
        if (newFocusHeight != focusHeight) {
            saveSetting("chat_focus_height", newFocusHeight);
        }

        y += 31;
        String chatMode = settings.getString("chat_bg_mode", "compact");
        // Any stored value other than "full", including a missing one, counts as compact.
        int chatModeIndex = "full".equals(chatMode) ? 0 : 1;
        int newChatModeIndex = drawSelector(g, x, y, "Chat background width:", chatBgModes, chatModeIndex);
        if (newChatModeIndex != chatModeIndex) {
            saveSetting("chat_bg_mode", newChatModeIndex == 0 ? "full" : "compact");
        }
        // Adds the final 25 px row to the height.
        return y + 25 - startY;
    }

    /**
     * Strips a leading "Key", so "KeyW" shows as "W"; other names stay unchanged.
     */
    static String displayKeyName(String keyName) {
        return keyName.startsWith("Key") ? keyName.substring(3) : keyName;
    }

    /**
     * First cancels a pending binding. Otherwise it returns whatever renderer.closePopup returns,
     * so the caller can tell whether the back action was used up.
     */
    boolean consumeBackRequest() {
        if (pendingKeyBind != null) {
            pendingKeyBind = null;
            return true;
        }
        return renderer.closePopup();
    }

    /**
     * Returns true on the frame in which Close was clicked.
     */
    boolean drawPanel(CanvasGraphics g, int screenWidth, int screenHeight) {
        Scene.prepare(g);
        // The panel is at most 400 by 500 px, keeps at least a 5 px margin, and its top never goes
        // above y = 5.
        int panelWidth = Math.min(400, screenWidth - 10);
        int panelHeight = Math.min(500, screenHeight - 10);
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = Math.max(5, (screenHeight - panelHeight) / 2);
        int contentX = panelX + 10;
        int contentWidth = panelWidth - 20;

        // Blocks the widgets while a key is awaited. The old flag is put back before the overlays
        // and the prompt are drawn.
        boolean oldInputBlocked = renderer.inputBlocked;
        if (pendingKeyBind != null) {
            renderer.inputBlocked = true;
        }

        renderer.drawPanelBackground(g, panelX, panelY, panelWidth, panelHeight);

        int closeWidth = renderer.buttonWidth(g, "Close");
        int titleY = renderer.drawTitle(g, "Settings", contentX, panelY + 10, contentWidth, contentWidth - closeWidth - 10);
        boolean closeClicked = renderer.drawButton(g, panelX + panelWidth - 10 - closeWidth, panelY + 12 - (Scene.buttonHeight() - 25) / 2, closeWidth, Scene.buttonHeight(), "Close", true);

        int[] tabWidths = new int[tabNames.length];
        // Classic tabs are sized to their labels, with 2 px gaps, and centred in the panel.
        int totalTabWidth = (tabNames.length - 1) * 2;
        for (int i = 0; i < tabNames.length; i++) {
            tabWidths[i] = renderer.buttonWidth(g, tabNames[i]);
            totalTabWidth += tabWidths[i];
        }
        int tabX = panelX + (panelWidth - totalTabWidth) / 2;
        if (Scene.modernStyle) {
            // Modern tabs share the width equally, with 6 px gaps, and the last one takes the
            // remainder. For contentWidth 380, each gets (380 - 18) / 4 = 90 and the last gets 380
            // - 3 * 96 = 92, so the strip ends exactly at the content edge.
            int tabWidth = (contentWidth - (tabNames.length - 1) * 6) / tabNames.length;
            for (int i = 0; i < tabNames.length; i++) {
                tabWidths[i] = i == tabNames.length - 1 ? contentX + contentWidth - (contentX + i * (tabWidth + 6)) : tabWidth;
            }
            tabX = contentX;
        }
        int tabHeight = Scene.buttonHeight();
        for (int i = 0; i < tabNames.length; i++) {
            boolean hover = renderer.isHovered(tabX, titleY, tabWidths[i], tabHeight);
            double animation = renderer.hoverProgress("pestaña:" + tabNames[i], hover && i != selectedTab);
            if (Scene.modernStyle) {
                boolean selected = i == selectedTab;
                g.setColor(selected ? Scene.selectedColors[0] : Scene.blend(Scene.buttonColors[0], Scene.buttonColors[1], animation));
                g.fillRoundRect(tabX, titleY, tabWidths[i], tabHeight, tabHeight, tabHeight);
                g.setColor(selected ? Scene.selectedColors[0] : Scene.blend(Scene.borderColor, Scene.borderHoverColor, animation));
                g.drawRoundRect(tabX, titleY, tabWidths[i] - 1, tabHeight - 1, tabHeight, tabHeight);
                g.setColor(renderer.textColorOn(selected ? Scene.selectedColors : Scene.buttonColors, true, Scene.textColor));
                renderer.drawCentered(g, renderer.labelFont, tabNames[i], tabX, tabWidths[i], Scene.centerY(g, renderer.labelFont, titleY, tabHeight));
            } else {
                g.setColor(i == selectedTab ? Scene.buttonColors[1] : Scene.blend(Scene.buttonColors[0], Scene.buttonColors[1], animation));
                // Draws a rounded rect, then covers the inner corners with a plain rect, so only
                // the outer ends of the strip are rounded.
                if (i == 0) {
                    g.fillRoundRect(tabX, titleY, tabWidths[i], tabHeight, 10, 10);
                    g.fillRect(tabX + 6, titleY, tabWidths[i] - 6, tabHeight);
                } else if (i == tabNames.length - 1) {
                    g.fillRoundRect(tabX, titleY, tabWidths[i], tabHeight, 10, 10);
                    g.fillRect(tabX, titleY, tabWidths[i] - 6, tabHeight);
                } else {
                    g.fillRect(tabX, titleY, tabWidths[i], tabHeight);
                }
                g.setColor(Scene.textColor);
                renderer.drawCentered(g, renderer.labelFont, tabNames[i], tabX, tabWidths[i], Scene.centerY(g, renderer.labelFont, titleY, tabHeight) - 1);
            }
            renderer.label("pestaña:" + tabNames[i], tabX, titleY, tabWidths[i], tabHeight);
            if (renderer.clicked(tabX, titleY, tabWidths[i], tabHeight)) {
                selectedTab = i;
                // A new tab starts scrolled to the top.
                scrollOffset = 0;
            }
            tabX += tabWidths[i] + (Scene.modernStyle ? 6 : 2);
        }

        int paneY = titleY + tabHeight + (Scene.modernStyle ? 12 : 20);
        int paneHeight = panelY + panelHeight - 10 - paneY;
        if (Scene.modernStyle) {
            g.setColor(dimColor);
            g.fillRoundRect(contentX, paneY, contentWidth, paneHeight, 20, 20);
            g.setColor(Scene.borderColor);
            g.drawRoundRect(contentX, paneY, panelWidth - 21, paneHeight - 1, 20, 20);
            // In modern style, the content sits 10 px inside the frame on every side.
            contentX += 10;
            paneY += 10;
            paneHeight -= 20;
            contentWidth -= 20;
        }

        Shape oldClip = g.getClip();
        // The clip hides rows scrolled outside the pane. Each tab method is handed a top y already
        // moved up by scrollOffset.
        g.clipRect(contentX, paneY, contentWidth, paneHeight);
        int contentHeight = switch (selectedTab) {
            case 0 -> drawSoundTab(g, contentX, paneY - scrollOffset, contentWidth);
            case 1 -> drawVideoTab(g, contentX, paneY - scrollOffset, contentWidth);
            case 2 -> drawKeybindsTab(g, contentX, paneY - scrollOffset, contentWidth);
            default -> drawLocationTab(g, contentX, paneY - scrollOffset, contentWidth);
        };
        g.setClip(oldClip);

        if (renderer.isHovered(contentX, paneY, contentWidth, paneHeight)) {
            // The wheel moves the pane 40 px per notch. Because this runs after drawing, it shows
            // on the next frame.
            scrollOffset += renderer.wheelRotation * 40;
        }
        // Clamps the offset to the range from 0 to contentHeight - paneHeight, which is 0 when the
        // content fits.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - paneHeight)));
        if (contentHeight > paneHeight) {
            // The thumb is proportional to the visible share, with a minimum of 25 px, and long
            // arithmetic avoids int overflow. A 300 px pane over 600 px of content gives a 150 px
            // thumb that moves 150 px over the full 300 px of scroll.
            int thumbHeight = Math.max(25, (int) ((long) paneHeight * paneHeight / contentHeight));
            g.setColor(Scene.scrollbarColor);
            g.fillRoundRect(panelX + panelWidth - 8, paneY + (int) ((long) (paneHeight - thumbHeight) * scrollOffset / (contentHeight - paneHeight)), 5, thumbHeight, 5, 5);
        }

        renderer.inputBlocked = oldInputBlocked;
        renderer.drawOverlays(g, screenHeight);

        // While waiting for a key to bind, cover the panel with a prompt.
        if (pendingKeyBind != null) {
            g.setColor(new Color(0, 0, 0, 178));
            g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, Scene.cornerRadius(), Scene.cornerRadius());
            g.setColor(Scene.textColor);
            renderer.drawCentered(g, renderer.labelFont, "Press a key", panelX, panelWidth, panelY + panelHeight / 2);
            renderer.label("Press a key", panelX, panelY, panelWidth, panelHeight);
        }
        return closeClicked;
    }

    /**
     * Always clears the pending action, so a null key simply cancels. A key already bound to any
     * action for this player is left alone, so each key maps to one action.
     */
    void bindPendingKey(String keyName) {
        String actionName = pendingKeyBind;
        pendingKeyBind = null;
        if (actionName == null || keyName == null) {
            return;
        }
        int player = getCurrentPlayer();
        Map<String, String> keys = settings.getKeys(player);
        if (!keys.containsKey(keyName)) {
            keys.put(keyName, actionName);
            settings.saveKeys(player, keys);
            onSettingsChanged.run();
        }
    }
}
