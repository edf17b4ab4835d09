/*
 * Reads and writes clipboard text through the host activity's system clipboard when
 * AppHost.activity is set, and otherwise through a string held in this object. Reads throw
 * NoTextException when no text is available, while writes quietly drop a value whose source fails
 * to read.
 */
package app.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;

import com.fenmenia.awt.AppHost;

import java.io.IOException;

/**
 * Acceso al portapapeles del sistema como texto.
 *
 *<p>
 * Sin actividad, el texto escrito se guarda en memoria y es el que se devuelve al leer.
 */
public class ClipboardValue {

    /**
     * Holds the last text written while no activity existed, and read returns it only in that same
     * case.
     */
    private String cachedText;

    public Object read(ReadToken token) throws NoTextException, IOException {
        Activity activity = AppHost.activity;
        if (activity == null) {
            if (cachedText == null) {
                throw new NoTextException(token);
            }
            return cachedText;
        }

        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            throw new NoTextException(token);
        }
        // Only the first clip item is used, and coerceToText converts a non-text item to text
        // where it can.
        CharSequence cs = clip.getItemAt(0).coerceToText(activity);
        if (cs == null) {
            throw new NoTextException(token);
        }
        return cs.toString();
    }

    public void write(ValueSource value, ClipboardOwner owner) {
        String str;
        try {
            str = String.valueOf(value.read(ReadToken.INSTANCE));
        } catch (Exception e) {
            // A source that throws leaves both the system clipboard and the held text unchanged.
            return;
        }
        Activity activity = AppHost.activity;
        if (activity == null) {
            cachedText = str;
            return;
        }
        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("DemoApp", str));
        }
    }

}
