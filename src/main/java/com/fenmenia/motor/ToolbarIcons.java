/*
 * Maps button texts to small icon ids and paints each icon as vector shapes on a 16 by 16 grid,
 * scaled to the size the caller asks for. A caller gets an id from idForLabel or uses one of the
 * id constants, then calls paintIcon. The first paint of an id runs buildIcon, which fills that
 * id's slot in two parallel shape caches, and later paints reuse the cached shapes. Each icon has
 * an optional primary shape that is stroked and an optional secondary shape that is filled.
 * paintIcon puts back the transform, stroke and two rendering hints it changes before it returns,
 * and small helpers turn centres, radii and point lists into the path shapes buildIcon combines.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.ShapeTransform;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Arc;
import com.fenmenia.awt.geom.Area;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.GeneralPath2;
import com.fenmenia.awt.geom.RoundRect;

import java.util.HashMap;
import java.util.Map;

final class ToolbarIcons {

    /**
     * Icon ids also index LABELS and both shape caches, so they run without gaps from 0 to 29.
     */
    static final int REFRESH_ICON = 0;
    static final int JOIN_ROOM_ICON = 1;
    static final int CREATE_ROOM_ICON = 2;
    static final int CHANGE_NICK_ICON = 3;
    static final int SETTINGS_ICON = 4;
    static final int LEAVE_ICON = 5;
    static final int LINK_ICON = 6;
    static final int RESET_ICON = 7;
    static final int AUTO_ICON = 8;
    static final int RAND_ICON = 9;
    static final int PICK_ICON = 10;
    static final int KICK_ICON = 11;
    static final int GIVE_ADMIN_ICON = 12;
    static final int REMOVE_ADMIN_ICON = 13;
    static final int COPY_ICON = 14;
    static final int PASTE_ICON = 15;
    static final int OPEN_PAGE_ICON = 16;
    static final int LOAD_ICON = 17;
    static final int EXPORT_ICON = 18;
    static final int DELETE_ICON = 19;
    static final int BY_HAND_ICON = 20;
    static final int PERFORMANCE_ICON = 21;
    static final int SCREEN_ICON = 22;
    static final int CONTROLS_ICON = 23;
    static final int ROOMS_ICON = 24;
    static final int STORE_ICON = 25;
    static final int PLAY_ICON_DOUBLE_PAGE_ID = 26;
    static final int CLOSE_APP_ICON = 27;
    static final int BACK_ICON = 28;
    static final int NEWS_ICON = 29;
    //cantidad de íconos
    static final int UNUSED_ICON = 30;
    /**
     * CLIPBOARD_ICON and PENCIL_ICON reuse the ids of COPY_ICON and BY_HAND_ICON, so they paint
     * the same shapes and share one cache slot.
     */
    static final int CLIPBOARD_ICON = 14;
    static final int PENCIL_ICON = 20;

    /**
     * Spanish name for each id, in id order; labelFor indexes this array directly, so a new id
     * constant needs its name at the same position here.
     */
    private static final String[] LABELS = {
            "refrescar", "entrar", "más", "persona", "engranaje", "salir", "cadena", "al principio", "ida y vuelta", "dado", "cancha", "echar", "estrella", "estrella hueca", "copiar", "pegar", "afuera", "carpeta", "bajar", "tacho", "lápiz", "velocímetro", "monitor", "mando", "lista", "bolsa", "prohibido", "apagar", "volver", "diario"
    };

    /**
     * Button text to icon id, filled once by the static block below; several texts share one id,
     * for example both "Link" and "Join by link" give LINK_ICON, and the texts are in English and
     * Spanish.
     */
    private static final Map<String, Integer> LABEL_IDS = new HashMap<>();

    /**
     * Lazy cache of stroked outlines, one slot per id and sized by UNUSED_ICON; a null slot means
     * the icon is not built yet or has no outline.
     */
    private static final Shape[] ICON_SHAPES = new Shape[UNUSED_ICON];
    /**
     * Filled shapes, parallel to ICON_SHAPES; SETTINGS_ICON has only this shape, and
     * GIVE_ADMIN_ICON stores the same object in both caches.
     */
    private static final Shape[] ICON_SECONDARY_SHAPES = new Shape[UNUSED_ICON];
    /**
     * One stroke object shared by every icon outline.
     */
    private static final ShapeTransform ICON_STROKE = new DashedStroke(1.5F, 1,1);

    static {
        // Lookups match the whole text exactly and are case-sensitive, so "refresh" or "Refresh "
        // finds nothing.
        LABEL_IDS.put("Refresh", REFRESH_ICON);
        LABEL_IDS.put("Join Room", JOIN_ROOM_ICON);
        LABEL_IDS.put("Create Room", CREATE_ROOM_ICON);
        LABEL_IDS.put("Settings", SETTINGS_ICON);
        LABEL_IDS.put("Leave", LEAVE_ICON);
        LABEL_IDS.put("Link", LINK_ICON);
        LABEL_IDS.put("Join by link", LINK_ICON);
        LABEL_IDS.put("Join", JOIN_ROOM_ICON);
        LABEL_IDS.put("Reset", RESET_ICON);
        LABEL_IDS.put("Change Nick", CHANGE_NICK_ICON);
        LABEL_IDS.put("Auto", AUTO_ICON);
        LABEL_IDS.put("Rand", RAND_ICON);
        LABEL_IDS.put("Pick", PICK_ICON);
        LABEL_IDS.put("Kick", KICK_ICON);
        LABEL_IDS.put("Give Admin", GIVE_ADMIN_ICON);
        LABEL_IDS.put("Remove Admin", REMOVE_ADMIN_ICON);
        LABEL_IDS.put("Copy to clipboard", COPY_ICON);
        LABEL_IDS.put("Paste", PASTE_ICON);
        LABEL_IDS.put("Open page", OPEN_PAGE_ICON);
        LABEL_IDS.put("Load", LOAD_ICON);
        LABEL_IDS.put("Export", EXPORT_ICON);
        LABEL_IDS.put("Delete", DELETE_ICON);
        LABEL_IDS.put("By hand", BY_HAND_ICON);
        LABEL_IDS.put("Try the check again", REFRESH_ICON);
        LABEL_IDS.put("Rendimiento", PERFORMANCE_ICON);
        LABEL_IDS.put("Pantalla", SCREEN_ICON);
        LABEL_IDS.put("Controles", CONTROLS_ICON);
        LABEL_IDS.put("Salas", ROOMS_ICON);
        LABEL_IDS.put("Tienda", STORE_ICON);
        LABEL_IDS.put("Mi cuenta", CHANGE_NICK_ICON);
        LABEL_IDS.put("Amigos", CHANGE_NICK_ICON);
        LABEL_IDS.put("Novedades", NEWS_ICON);
        LABEL_IDS.put("Entrar con mi cuenta", JOIN_ROOM_ICON);
        LABEL_IDS.put("Cerrar sesión", LEAVE_ICON);
        LABEL_IDS.put("Elegir una imagen", LOAD_ICON);
        LABEL_IDS.put("Abrir la tienda", OPEN_PAGE_ICON);
        LABEL_IDS.put("Mirar la tienda", OPEN_PAGE_ICON);
        LABEL_IDS.put("Crear una cuenta", OPEN_PAGE_ICON);
        LABEL_IDS.put("Iniciar sesión", JOIN_ROOM_ICON);
        LABEL_IDS.put("Cerrar la aplicación", CLOSE_APP_ICON);
        LABEL_IDS.put("Volver", BACK_ICON);
    }

    private ToolbarIcons() {
    }

    /**
     * Returns -1 for a null label or for any text not registered above; paintIcon draws nothing
     * for -1.
     */
    static int idForLabel(final String label) {
        final Integer id = label == null ? null : LABEL_IDS.get(label);
        return id == null ? -1 : id.intValue();
    }

    /**
     * Any id out of range, negative or 30 and up, gives "?" instead of throwing.
     */
    static String labelFor(final int iconId) {
        return iconId < 0 || iconId >= LABELS.length ? "?" : LABELS[iconId];
    }

    //las figuras están en una grilla de 16x16 y se escalan a size
    static void paintIcon(final CanvasGraphics g, final int iconId, final double x, final double y, final double size) {
        // Bounds check comes first, so -1 from idForLabel, or any id past the caches, returns
        // before any graphics state is touched.
        if (iconId < 0 || iconId >= ICON_SHAPES.length) {
            return;
        }
        // The null check and the build run under one lock, so concurrent first paints of the same
        // id build it once; every case in buildIcon sets at least one slot, so an id is not built
        // again after that.
        synchronized (ICON_SHAPES) {
            if (ICON_SHAPES[iconId] == null && ICON_SECONDARY_SHAPES[iconId] == null) {
                buildIcon(iconId);
            }
        }
        // Saves the four pieces of graphics state changed below, so the caller's later drawing is
        // unaffected.
        final AffineTransform previousTransform = g.getTransform();
        final ShapeTransform previousStroke = g.getStroke();
        final Object previousAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        final Object previousStrokeControl = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        // Both hints are forced for the icon only and restored at the end.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Translate comes before scale, so x and y stay in the caller's units while grid
        // coordinates are multiplied. Example: size 24 gives scale 1.5, so grid point (8, 8) lands
        // at (x + 12, y + 12).
        g.translate(x, y);
        final double scale = size / 16.0D;
        g.scale(scale, scale);
        g.setStroke(ICON_STROKE);
        final Shape secondary = ICON_SECONDARY_SHAPES[iconId];
        // The filled part goes first so the outline is drawn over it; for GIVE_ADMIN_ICON the star
        // is filled and then outlined with the same shape.
        if (secondary != null) {
            g.fill(secondary);
        }
        final Shape primary = ICON_SHAPES[iconId];
        if (primary != null) {
            g.draw(primary);
        }
        // Restoring the saved transform undoes the translate and the scale in one step.
        g.setTransform(previousTransform);
        g.setStroke(previousStroke);
        // A hint that was never set reads back as null; the default value is written in its place
        // instead of null.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialiasing == null ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : previousAntialiasing);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, previousStrokeControl == null ? RenderingHints.VALUE_STROKE_DEFAULT : previousStrokeControl);
    }

    /**
     * Builds the shapes for one id and stores them in both caches; it is called only from
     * paintIcon while the ICON_SHAPES lock is held. Coordinates are on the 16 by 16 grid with (8,
     * 8) as its centre, and an id with no matching case stores null in both slots.
     */
    private static void buildIcon(final int iconId) {
        Shape primaryShape = null;
        Shape secondaryShape = null;
        switch (iconId) {
            case REFRESH_ICON:
                // An arc of radius 5.4 around the centre plus two open polylines near one end of
                // it.
                primaryShape = combine(
                        arc(8.0D, 8.0D, 5.4D, -20.0D, -292.0D),
                        path(11.6D, 3.98D, 14.4D, 6.6D),
                        path(14.4D, 2.8D, 14.4D, 6.6D, 10.6D, 6.6D)
                );
                break;
            case JOIN_ROOM_ICON:
                // A bracket open on the left, a shaft from x 2.4 to 9.8, and a chevron whose tip
                // is the shaft's end at (9.8, 8.0).
                primaryShape = combine(
                        path(9.8D, 2.6D, 13.4D, 2.6D, 13.4D, 13.4D, 9.8D, 13.4D),
                        path(2.4D, 8.0D, 9.8D, 8.0D),
                        path(6.9D, 5.1D, 9.8D, 8.0D, 6.9D, 10.9D)
                );
                break;
            case CREATE_ROOM_ICON:
                primaryShape = combine(
                        path(8.0D, 3.0D, 8.0D, 13.0D),
                        path(3.0D, 8.0D, 13.0D, 8.0D)
                );
                break;
            case CHANGE_NICK_ICON:
                // Head circle of radius 2.7 at (8, 5.3) with shoulders; bucket explains where the
                // curve is placed.
                primaryShape = bucket(8.0D, 5.3D, 2.7D, 5.2D);
                break;
            case SETTINGS_ICON:
                // The gear is an Area so the teeth merge with the disc into one outline; it goes
                // in the secondary slot and is filled, not stroked.
                final Area gear = new Area(circle(8.0D, 8.0D, 4.9D));
                // Eight copies of one tooth, rotated by π·tooth/4, 45 degrees apart, about the
                // centre. The tooth spans x 6.75 to 9.25, centred on x = 8, and y 1.1 to 4.5,
                // which overlaps the disc whose top is at 8 - 4.9 = 3.1.
                for (int tooth = 0; tooth < 8; tooth++) {
                    final Shape rect = roundRect(6.75D, 1.1D, 2.5D, 3.4D, 0.6D);
                    gear.union(new Area(AffineTransform.createRotationAbout(Math.PI * (double) tooth / 4.0D, 8.0D, 8.0D).createTransformedShape(rect)));
                }
                // The radius 2.15 hole is cut only after all teeth are added, so it goes through
                // the whole union.
                gear.subtract(new Area(circle(8.0D, 8.0D, 2.15D)));
                secondaryShape = gear;
                break;
            case LEAVE_ICON:
                // Mirror of JOIN_ROOM_ICON: the bracket opens to the right and the arrow points
                // right, away from it.
                primaryShape = combine(
                        path(6.2D, 2.6D, 2.6D, 2.6D, 2.6D, 13.4D, 6.2D, 13.4D),
                        path(6.4D, 8.0D, 13.8D, 8.0D),
                        path(10.9D, 5.1D, 13.8D, 8.0D, 10.9D, 10.9D)
                );
                break;
            case LINK_ICON:
                // Two rounded rectangles, x 1.6 to 9.0 and 7.0 to 14.4, overlap by 2.0; the pair
                // is then rotated by -π/4 about the centre.
                primaryShape = AffineTransform.createRotationAbout(-Math.PI / 4.0D, 8.0D, 8.0D).createTransformedShape(combine(
                        roundRect(1.6D, 5.9D, 7.4D, 4.2D, 2.1D),
                        roundRect(7.0D, 5.9D, 7.4D, 4.2D, 2.1D)
                ));
                break;
            case RESET_ICON:
                // A vertical bar stroked at x 4, and a filled triangle whose point at (5.8, 8)
                // faces the bar.
                primaryShape = path(4.0D, 3.6D, 4.0D, 12.4D);
                secondaryShape = closedPolygon(12.6D, 3.4D, 12.6D, 12.6D, 5.8D, 8.0D);
                break;
            case AUTO_ICON:
                // Two opposite arrows: the one at y 5.2 has its chevron at x 13.2, the one at y
                // 10.8 has its chevron at x 2.8.
                primaryShape = combine(
                        path(2.8D, 5.2D, 13.2D, 5.2D),
                        path(10.7D, 2.7D, 13.2D, 5.2D, 10.7D, 7.7D),
                        path(13.2D, 10.8D, 2.8D, 10.8D),
                        path(5.3D, 8.3D, 2.8D, 10.8D, 5.3D, 13.3D)
                );
                break;
            case RAND_ICON:
                // Stroked rounded square with three filled dots on its diagonal, 2.4 apart in both
                // x and y.
                primaryShape = roundRect(2.6D, 2.6D, 10.8D, 10.8D, 2.4D);
                secondaryShape = combine(
                        circle(5.6D, 5.6D, 1.05D),
                        circle(8.0D, 8.0D, 1.05D),
                        circle(10.4D, 10.4D, 1.05D)
                );
                break;
            case PICK_ICON:
                // Rectangle split by a vertical line at x = 8 and a circle on the centre, all
                // stroked.
                primaryShape = combine(
                        roundRect(1.6D, 3.6D, 12.8D, 8.8D, 1.0D),
                        path(8.0D, 3.6D, 8.0D, 12.4D),
                        circle(8.0D, 8.0D, 1.9D)
                );
                break;
            case KICK_ICON:
                // The same head-and-shoulders figure as CHANGE_NICK_ICON, smaller and moved left
                // to x = 6, with two crossing segments on the right.
                primaryShape = combine(
                        bucket(6.0D, 5.4D, 2.4D, 4.3D),
                        path(11.4D, 5.4D, 14.6D, 8.6D),
                        path(14.6D, 5.4D, 11.4D, 8.6D)
                );
                break;
            case GIVE_ADMIN_ICON:
                //estrella llena: la misma figura se rellena y se contornea
                primaryShape = star(8.0D, 8.5D, 6.4D, 2.7D);
                secondaryShape = primaryShape;
                break;
            case REMOVE_ADMIN_ICON:
                // Outline only, with an outer radius of 6.2 against 6.4 for the filled star.
                primaryShape = star(8.0D, 8.5D, 6.2D, 2.7D);
                break;
            case COPY_ICON:
                // A front rounded square and one open polyline for the back sheet, traced only
                // where the front square does not cover it.
                primaryShape = combine(
                        roundRect(5.8D, 5.8D, 7.6D, 7.6D, 1.4D),
                        path(10.2D, 5.6D, 10.2D, 3.6D, 9.2D, 2.6D, 3.6D, 2.6D, 2.6D, 3.6D, 2.6D, 9.2D, 3.6D, 10.2D, 5.6D, 10.2D)
                );
                break;
            case PASTE_ICON:
                // Stroked board with two text lines, and a small filled tab from y 1.9 to 4.9 that
                // straddles its top edge at y 3.4.
                primaryShape = combine(
                        roundRect(3.0D, 3.4D, 10.0D, 10.4D, 1.4D),
                        path(5.8D, 8.0D, 10.2D, 8.0D),
                        path(5.8D, 10.6D, 8.8D, 10.6D)
                );
                secondaryShape = roundRect(5.6D, 1.9D, 4.8D, 3.0D, 1.0D);
                break;
            case OPEN_PAGE_ICON:
                // An open box whose outline breaks at the top right, a diagonal from the centre to
                // (13.2, 2.8), and an arrowhead at that corner.
                primaryShape = combine(
                        path(7.0D, 3.6D, 3.6D, 3.6D, 3.6D, 12.4D, 12.4D, 12.4D, 12.4D, 9.0D),
                        path(8.0D, 8.0D, 13.2D, 2.8D),
                        path(9.6D, 2.8D, 13.2D, 2.8D, 13.2D, 6.4D)
                );
                break;
            case LOAD_ICON:
                // Folder outline as one closed polygon, with the tab step running from (6.2, 4.0)
                // to (7.7, 5.8).
                primaryShape = closedPolygon(2.2D, 4.0D, 6.2D, 4.0D, 7.7D, 5.8D, 13.8D, 5.8D, 13.8D, 12.6D, 2.2D, 12.6D);
                break;
            case EXPORT_ICON:
                // Arrow down to y 9.8 above an open tray whose sides run from y 10.6 to 13.2.
                primaryShape = combine(
                        path(8.0D, 2.6D, 8.0D, 9.8D),
                        path(5.0D, 6.9D, 8.0D, 9.8D, 11.0D, 6.9D),
                        path(2.8D, 10.6D, 2.8D, 13.2D, 13.2D, 13.2D, 13.2D, 10.6D)
                );
                break;
            case DELETE_ICON:
                // Five open polylines: lid line, handle, tapered body and two slightly slanted
                // ribs.
                primaryShape = combine(
                        path(2.8D, 4.6D, 13.2D, 4.6D),
                        path(6.2D, 4.6D, 6.2D, 2.8D, 9.8D, 2.8D, 9.8D, 4.6D),
                        path(4.0D, 4.6D, 4.7D, 13.3D, 11.3D, 13.3D, 12.0D, 4.6D),
                        path(6.8D, 7.2D, 7.0D, 10.8D),
                        path(9.2D, 7.2D, 9.0D, 10.8D)
                );
                break;
            case BY_HAND_ICON:
                // Pencil body as a closed five-point polygon with its tip at (2.6, 13.4), plus a
                // crosswise stroke near the other end.
                primaryShape = combine(
                        closedPolygon(10.9D, 2.6D, 13.4D, 5.1D, 5.6D, 12.9D, 2.6D, 13.4D, 3.1D, 10.4D),
                        path(9.3D, 4.2D, 11.8D, 6.7D)
                );
                break;
            case PERFORMANCE_ICON:
                // Arc of radius 6 centred at (8, 9.6), a needle from that centre to (11, 5.6), and
                // two segments only 0.1 long at x 2 and 14, the arc's ends; the hub dot is filled.
                primaryShape = combine(
                        arc(8.0D, 9.6D, 6.0D, 0.0D, 180.0d),
                        path(8.0D, 9.6D, 11.0D, 5.6D),
                        path(2.0D, 9.6D, 2.0D, 9.7D),
                        path(14.0D, 9.6D, 14.0D, 9.7D)
                );
                secondaryShape = circle(8.0D, 9.6D, 1.1D);
                break;
            case SCREEN_ICON:
                // Frame with a stand: a short vertical from the frame bottom at y 11.2 down to a
                // base line at y 13.4.
                primaryShape = combine(
                        roundRect(1.8D, 2.8D, 12.4D, 8.4D, 1.2D),
                        path(8.0D, 11.2D, 8.0D, 13.4D),
                        path(5.2D, 13.4D, 10.8D, 13.4D)
                );
                break;
            case CONTROLS_ICON:
                // Rounded body with a stroked plus on the left and two filled dots on the right.
                primaryShape = combine(
                        roundRect(1.6D, 4.4D, 12.8D, 7.6D, 3.6D),
                        path(5.2D, 6.7D, 5.2D, 9.7D),
                        path(3.7D, 8.2D, 6.7D, 8.2D)
                );
                secondaryShape = combine(
                        circle(10.0D, 9.3D, 0.95D),
                        circle(12.0D, 7.2D, 0.95D)
                );
                break;
            case ROOMS_ICON:
                // Three rows 4 apart: lines stroked, dots at x 3 filled.
                primaryShape = combine(
                        path(5.8D, 4.0D, 13.4D, 4.0D),
                        path(5.8D, 8.0D, 13.4D, 8.0D),
                        path(5.8D, 12.0D, 13.4D, 12.0D)
                );
                secondaryShape = combine(
                        circle(3.0D, 4.0D, 1.0D),
                        circle(3.0D, 8.0D, 1.0D),
                        circle(3.0D, 12.0D, 1.0D)
                );
                break;
            case STORE_ICON:
                // Closed bag outline, a single cubic curve inside it and an arc centred on the top
                // edge at y 5.2; the curve begins with its own moveTo, so it stays a separate
                // piece after combine.
                final GeneralPath2.DoublePathShape bag = new GeneralPath2.DoublePathShape();
                bag.moveTo(5.6D, 7.6D);
                bag.curveTo(5.6D, 10.4D, 10.4D, 10.4D, 10.4D, 7.6D);
                primaryShape = combine(
                        closedPolygon(3.4D, 5.2D, 12.6D, 5.2D, 13.6D, 13.4D, 2.4D, 13.4D),
                        bag,
                        arc(8.0D, 5.2D, 2.5D, 0.0D, 180.0D)
                );
                break;
            case PLAY_ICON_DOUBLE_PAGE_ID:
                // A circle with one diagonal; its ends sit 3.9·√2 ≈ 5.5 from the centre, just
                // inside the radius 5.6.
                primaryShape = combine(
                        circle(8.0D, 8.0D, 5.6D),
                        path(4.1D, 4.1D, 11.9D, 11.9D)
                );
                break;
            case CLOSE_APP_ICON:
                // The arc sweeps 296, leaving out 360 - 296 = 64 between 58 and 122, and a
                // vertical line from y 2.2 to 7.6 is added at x = 8.
                primaryShape = combine(
                        arc(8.0D, 8.6D, 5.3D, 58.0D, -296.0D),
                        path(8.0D, 2.2D, 8.0D, 7.6D)
                );
                break;
            case BACK_ICON:
                // Shaft from x 13.2 to 3.0 and a chevron whose tip is (3.0, 8.0).
                primaryShape = combine(
                        path(13.2D, 8.0D, 3.0D, 8.0D),
                        path(6.8D, 4.2D, 3.0D, 8.0D, 6.8D, 11.8D)
                );
                break;
            case NEWS_ICON:
                // Frame with three text lines; the filled rectangle sits beside the two short
                // lines, which start at x 8.6.
                primaryShape = combine(
                        roundRect(1.8D, 2.6D, 12.4D, 10.8D, 1.4D),
                        path(8.6D, 5.6D, 12.0D, 5.6D),
                        path(8.6D, 8.0D, 12.0D, 8.0D),
                        path(4.0D, 10.6D, 12.0D, 10.6D)
                );
                secondaryShape = roundRect(4.0D, 4.8D, 3.2D, 3.6D, 0.5D);
                break;
        }
        // Both slots are written even when null, so whatever a slot held before is replaced.
        ICON_SHAPES[iconId] = primaryShape;
        ICON_SECONDARY_SHAPES[iconId] = secondaryShape;
    }

    /**
     * Ten points alternate between outerRadius for even and innerRadius for odd indexes, π/5 (36
     * degrees) apart, starting at angle -π/2. For GIVE_ADMIN_ICON, point 0 is (8, 8.5 - 6.4) = (8,
     * 2.1); closePath joins point 9 back to point 0.
     */
    private static Shape star(final double cx, final double cy, final double outerRadius, final double innerRadius) {
        final GeneralPath2.DoublePathShape polygon = new GeneralPath2.DoublePathShape();
        for (int point = 0; point < 10; point++) {
            final double radius = point % 2 == 0 ? outerRadius : innerRadius;
            final double angle = -Math.PI / 2.0D + Math.PI * (double) point / 5.0D;
            final double x = cx + Math.cos(angle) * radius;
            final double y = cy + Math.sin(angle) * radius;
            if (point == 0) {
                polygon.moveTo(x, y);
            } else {
                polygon.lineTo(x, y);
            }
        }
        polygon.closePath();
        return polygon;
    }

    /**
     * Turns a centre and radius into the bounding square the arc type takes, with start and extent
     * passed through unchanged. Example: arc(8, 8, 5.4, …) gives a box at (2.6, 2.6) of size 10.8.
     */
    private static Shape arc(final double cx, final double cy, final double radius, final double start, final double extent) {
        final double size = radius * 2.0D;
        return new Arc.DoubleArc(cx - radius, cy - radius, size, size, start, extent, 0);
    }

    //cabeza (círculo) y hombros (curva hasta abajo de la grilla)
    private static Shape bucket(final double cx, final double cy, final double bellyRadius, final double mouth) {
        final GeneralPath2.DoublePathShape body = new GeneralPath2.DoublePathShape();
        final double y = 13.4D;
        final double bellyBottom = cy + bellyRadius + 1.6D;
        body.moveTo(cx - mouth, y);
        // The two curves meet at (cx, bellyBottom) with their nearest control points at that same
        // y, so the join is horizontal on both sides and shows no corner.
        body.curveTo(cx - mouth, bellyBottom + 1.0D, cx - mouth * 0.55D, bellyBottom, cx, bellyBottom);
        body.curveTo(cx + mouth * 0.55D, bellyBottom, cx + mouth, bellyBottom + 1.0D, cx + mouth, y);
        return combine(circle(cx, cy, bellyRadius), body);
    }

    /**
     * Centre and radius to the bounding box the ellipse type takes.
     */
    private static Shape circle(final double cx, final double cy, final double radius) {
        return new Ellipse.DoubleEllipse(cx - radius, cy - radius, radius * 2.0D, radius * 2.0D);
    }

    /**
     * Passes twice arc as both corner arc sizes, so callers give half the arc size.
     */
    private static Shape roundRect(final double x, final double y, final double width, final double height, final double arc) {
        return new RoundRect.RoundRectDouble(x, y, width, height, arc * 2.0D, arc * 2.0D);
    }

    /**
     * Appends each shape into one new path with false on every append, so no piece is joined to
     * the end of the one before.
     */
    private static GeneralPath2.DoublePathShape combine(final Shape... shapes) {
        final GeneralPath2.DoublePathShape combined = new GeneralPath2.DoublePathShape();
        for (int i = 0; i < shapes.length; i++) {
            combined.append(shapes[i], false);
        }
        return combined;
    }

    /**
     * Reads values as x, y pairs: the first pair is a moveTo and each later pair a lineTo. The
     * loop skips a trailing odd value, and fewer than two values throws
     * ArrayIndexOutOfBoundsException.
     */
    private static GeneralPath2.DoublePathShape path(final double... values) {
        final GeneralPath2.DoublePathShape path = new GeneralPath2.DoublePathShape();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i + 1 < values.length; i += 2) {
            path.lineTo(values[i], values[i + 1]);
        }
        return path;
    }

    /**
     * Same point list as path; closePath then adds the edge from the last point back to the first.
     */
    private static GeneralPath2.DoublePathShape closedPolygon(final double... values) {
        final GeneralPath2.DoublePathShape path = path(values);
        path.closePath();
        return path;
    }
}
