/*
 * Wraps an Android Typeface with an AWT-style style mask, size and letter spacing, and applies
 * them to Paint objects for drawing and measuring. System faces are chosen by matching the
 * requested name to Android's built-in families. TrueType data is instead written to a temporary
 * file, loaded with Typeface.createFromFile and cached. Instances are immutable, and every derive
 * method returns a new font that shares the same Typeface.
 */
package com.fenmenia.awt;

import android.graphics.Paint;
import android.graphics.Typeface;

import app.text.FontAttribute;
import app.text.ShapeState;
import app.text.Spacing;
import app.text.TextRun;

import com.fenmenia.awt.geom.Rectangle2D;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** Letra sobre un Typeface de Android, con carga de archivos TrueType. */
public class TextFont {
	private final Typeface typeface;
	/**
	 * Shared across threads and filled only by createFromBytes; the key joins the full name, byte
	 * length and content hash, so loading the same data twice returns the same instance.
	 */
	private static final java.util.Map<String, TextFont> cache = new java.util.concurrent.ConcurrentHashMap<String, TextFont>();
	/**
	 * Style values form a bit mask in which BOLD|ITALIC is 3; the bits match Android's
	 * Typeface.BOLD and Typeface.ITALIC, which applyToPaint relies on.
	 */
	public static final int PLAIN=0, BOLD=1, ITALIC=2, KERNING_OFF = 0, KERNING_ON = 1;
	public static final String DIALOG="Dialog", DIALOG_INPUT="DialogInput", SANS_SERIF="SansSerif", SERIF="Serif", MONOSPACED="Monospaced";
	/**
	 * embedded is true only for fonts read from TrueType data; it makes applyToPaint skip
	 * Android's styled lookup and makes getName return the full name.
	 */
	private final String family, fullName; private final int style; private final float size, letterSpacing; private final boolean embedded;
	private static final Paint measurePaint = new Paint();
	public TextFont deriveStyle(int style) { return new TextFont(typeface, family, fullName, style, size, letterSpacing, embedded); }
	public TextFont deriveSize(float size) { return new TextFont(typeface, family, fullName, style, size, letterSpacing, embedded); }
	public TextFont deriveStyleAndSize(int style,float size) { return new TextFont(typeface, family, fullName, style, size, letterSpacing, embedded); }
	public TextFont(String face, int style, int size) {
		// Matching ignores case and surrounding spaces, but known faces keep the caller's spelling
		// as the family, so " Courier New " becomes monospace with family " Courier New ".
		String normalized = face == null ? "" : face.trim().toLowerCase(Locale.ROOT);
		Typeface base;
		String exactFace;
		if (normalized.equals("arial black")) {
			base = Typeface.create("sans-serif-black", Typeface.NORMAL);
			exactFace = "Arial Black";
		} else if (normalized.equals("consolas") || normalized.equals("courier new") || normalized.equals("monospaced") || normalized.equals("dialoginput")) {
			base = Typeface.MONOSPACE; exactFace = face;
		} else if (normalized.equals("times new roman") || normalized.equals("georgia") || normalized.equals("serif")) {
			base = Typeface.SERIF; exactFace = face;
		} else if (normalized.equals("arial") || normalized.equals("segoe ui") || normalized.equals("segoe ui emoji") || normalized.equals("segoe ui symbol") || normalized.equals("tahoma") || normalized.equals("verdana") || normalized.equals("sansserif") || normalized.equals("dialog")) {
			base = Typeface.SANS_SERIF; exactFace = face;
		} else {
			base = Typeface.SANS_SERIF; exactFace = "Dialog";
		}
		typeface=base;
		family=exactFace;
		// Example: face Arial with style 3 gives Arial Bold Italic.
		fullName=exactFace+((style&BOLD)!=0?" Bold":"")+((style&ITALIC)!=0?" Italic":"");
		this.style=style; this.size=size; letterSpacing=0f; embedded=false;
	}
	private TextFont(Typeface typeface,String family,String fullName,int style,float size,float letterSpacing,boolean embedded) {
		this.typeface=typeface; this.family=family; this.fullName=fullName; this.style=style; this.size=size;
		this.letterSpacing=letterSpacing; this.embedded=embedded;
	}

	public static TextFont loadFontFile(int style,File source) throws FontException,IOException {
		try (InputStream input=new java.io.FileInputStream(source)) { return loadFontStream(style,input);}
	}

	/**
	 * Reads the whole stream into memory before parsing; the stream is left open, so closing it is
	 * the caller's job.
	 */
	public static TextFont loadFontStream(int style,InputStream input) throws FontException,IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] chunk = new byte[16384];
		int readed;
		while ((readed = input.read(chunk)) > 0) bytes.write(chunk,0,readed);
		return createFromBytes(bytes.toByteArray());
	}

	/**
	 * Synchronized so that the cache check, the file write and the tempCounter increment happen
	 * for one font at a time.
	 */
	private static synchronized TextFont createFromBytes(byte[] data) throws FontException,IOException {
		String[] names = readNameTable(data);
		String key = names[1] + "|" + data.length + "|" + Arrays.hashCode(data);
		TextFont cached = cache.get(key);
		if (cached != null) return cached;
		File directory = new File(System.getProperty("java.io.tmpdir", "."), "letras-del-motor");
		directory.mkdirs();
		File local = new File(directory, "letra-" + Integer.toHexString(key.hashCode()) + "-" + data.length + ".ttf");
		// The file is rewritten only when it is absent or has a different length. The data goes to
		// a numbered temp file first and is then renamed into place, so the loader never sees a
		// partly written file.
		if (!local.isFile() || local.length() != data.length) {
			File temporary = new File(directory, local.getName() + ".tmp" + tempCounter++);
			try (java.io.FileOutputStream stream = new java.io.FileOutputStream(temporary)) { stream.write(data); }
			// If the rename fails, the old target is deleted and the rename is tried once more; a
			// second failure ends the load with IOException.
			if (!temporary.renameTo(local)) {
				local.delete();
				if (!temporary.renameTo(local)) throw new IOException("no pude dejar la letra en " + local);
			}
		}
		Typeface typeface;
		try { typeface = Typeface.createFromFile(local); }
		catch (RuntimeException failure) { throw new FontException("Android no pudo leer la letra: " + failure.getMessage()); }
		if (typeface == null) throw new FontException("Android no pudo leer la letra");
		// Loaded fonts start as PLAIN at size 1; callers derive the size they need.
		TextFont font = new TextFont(typeface, names[0], names[1], PLAIN, 1f, 0f, true);
		cache.put(key, font);
		return font;
	}

	private static int tempCounter;

	/** Lee del archivo TrueType el nombre de familia (id 1) y el nombre completo (id 4). */
	private static String[] readNameTable(byte[] data) {
		// Walks the TrueType table directory: the table count sits in bytes 4 and 5, and 16-byte
		// records start at byte 12, so record 2 begins at byte 44.
		String family=null, full=null;
		try {
			int tables=((data[4]&255)<<8)|(data[5]&255);
			for (int index=0;index<tables;index++) {
				int record=12+index*16;
				if (data[record]=='n'&&data[record+1]=='a'&&data[record+2]=='m'&&data[record+3]=='e') {
					// Inside the name table, the record count is at offset 2, the string area
					// offset is at 4, and 12-byte name records start at 6.
					int table=readInt(data,record+8); int count=readUnsignedShort(data,table+2); int stringStart=table+readUnsignedShort(data,table+4);
					for (int nameIndex=0;nameIndex<count;nameIndex++) {
						int offset=table+6+nameIndex*12; int platform=readUnsignedShort(data,offset); int id=readUnsignedShort(data,offset+6);
						int length=readUnsignedShort(data,offset+8); int value=stringStart+readUnsignedShort(data,offset+10);
						if (id!=1&&id!=4) continue;
						String text=(platform==3||platform==0)?new String(data,value,length,java.nio.charset.StandardCharsets.UTF_16BE):new String(data,value,length,java.nio.charset.StandardCharsets.ISO_8859_1);
						// The first match for each id is kept unless a later Windows (platform 3)
						// record replaces it, so Windows names win.
						if (id==1&&(family==null||platform==3)) family=text; if (id==4&&(full==null||platform==3)) full=text;
					}
				}
			}
		} catch (RuntimeException ignore) { }
		if (family==null) family="Letra "+Integer.toHexString(Arrays.hashCode(data));
		if (full==null) full=family;
		return new String[]{family,full};
	}

	private static int readUnsignedShort(byte[] data,int offset) { return ((data[offset]&255)<<8)|(data[offset+1]&255); }
	private static int readInt(byte[] data,int offset) { return (readUnsignedShort(data,offset)<<16)|readUnsignedShort(data,offset+2); }

	public boolean isPlain() { return style==PLAIN; }
	/**
	 * For system faces with a style, asks Android for the styled variant and then fakes whatever
	 * style bits it could not supply. A BOLD|ITALIC request answered with a bold-only face leaves
	 * ITALIC missing, which becomes a -0.25 skew. Embedded fonts skip the lookup, so both bits are
	 * always synthesized for them.
	 */
	public void applyToPaint(Paint paint) {
		Typeface resolved = typeface;
		int missing = style;
		if (!embedded && style != PLAIN) {
			resolved = Typeface.create(resolved, style);
			int applied = resolved == null ? 0 : resolved.getStyle();
			missing = style & ~applied;
		}
		paint.setTypeface(resolved);
		paint.setTextSize(size);
		paint.setFakeBoldText((missing & BOLD) != 0);
		paint.setTextSkewX((missing & ITALIC) != 0 ? -0.25f : 0f);
		paint.setLetterSpacing(letterSpacing);
	}
	private Paint createPaint(ShapeState context) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (context == null || context.isFlipped()) { paint.setSubpixelText(true); paint.setLinearText(true); }
		applyToPaint(paint);
		return paint;
	}
	public boolean canDisplay(char value) { return canDisplayCodePoint(value); }
	public boolean canDisplayCodePoint(int codePoint) {
		synchronized (measurePaint) {
			measurePaint.setTypeface(typeface);
			return measurePaint.hasGlyph(new String(Character.toChars(codePoint)));
		}
	}
	/**
	 * Returns the char index of the first code point without a glyph, stepping over surrogate
	 * pairs. For "a" followed by an unsupported emoji the result is 1, and -1 means every code
	 * point is covered.
	 */
	public int indexOfMissingGlyph(String text) {
		for (int index=0; index<text.length(); ) {
			int codePoint=text.codePointAt(index);
			if (!canDisplayCodePoint(codePoint)) return index;
			index+=Character.charCount(codePoint);
		}
		return -1;
	}
	/**
	 * The Typeface is compared by identity; family and embedded are not compared, and hashCode
	 * uses only fields that equals checks.
	 */
	@Override public boolean equals(Object other) { return other instanceof TextFont && ((TextFont)other).typeface==typeface && ((TextFont)other).style==style && ((TextFont)other).size==size && ((TextFont)other).letterSpacing==letterSpacing && ((TextFont)other).fullName.equals(fullName); }
	public TextRun getLayout(ShapeState ctx,String text) { return new TextRun(text, createPaint(ctx)); }
	public TextRun getLayoutChars(ShapeState ctx,char[] chars) { return new TextRun(new String(chars), createPaint(ctx)); }
	@Override public int hashCode() { return fullName.hashCode()*31+style*7+Float.floatToIntBits(size) + Float.floatToIntBits(letterSpacing); }
	/**
	 * TRACKING, SIZE and WEIGHT are read only when their values are Numbers. A weight at or above
	 * SIZE_SCALE_2 sets BOLD, any lower weight clears it, and ITALIC is kept.
	 */
	public TextFont deriveFontFromAttributes(Map<? extends java.text.AttributedCharacterIterator.Attribute,?> attributes) {
		int outputStyle = style;
		float outputSize = size;
		float spacing = letterSpacing;
		Object value = attributes.get(FontAttribute.TRACKING);
		if (value instanceof Number) spacing = ((Number)value).floatValue();
		value = attributes.get(FontAttribute.SIZE);
		if (value instanceof Number) outputSize = ((Number)value).floatValue();
		value = attributes.get(FontAttribute.WEIGHT);
		if (value instanceof Number) {
			outputStyle = ((Number)value).floatValue() >= FontAttribute.SIZE_SCALE_2.floatValue() ? outputStyle | BOLD : outputStyle & ~BOLD;
		}
		return new TextFont(typeface, family, fullName, outputStyle, outputSize, spacing, embedded);
	}
	public float getLetterSpacing() { return letterSpacing; }
	public String getFamily() { return family; }
	public String getFaceName() { return fullName; }
	public Spacing getMetrics(String sample,ShapeState context) { Paint paint=createPaint(context); Paint.FontMetrics metrics=paint.getFontMetrics(); return new Spacing(-metrics.ascent,metrics.descent,metrics.leading); }
	public String getName() { return embedded?fullName:family; }
	public String getPostScriptName() { return fullName.replace(" ","-"); }
	@Override public String toString() { return "java.awt.Font[family="+family+",name="+getName()+",style="+style+",size="+getSize()+"]"; }
	/**
	 * Rounds half up for non-negative sizes: 11.5 gives 12 and 11.4 gives 11.
	 */
	public int getSize() { return (int)(size+0.5); }
	public float getExactSize() { return size; }
	public Rectangle2D getStringBounds(String text,ShapeState context) { Paint paint=createPaint(context); Paint.FontMetrics metrics=paint.getFontMetrics(); return new Rectangle2D.Rectangle2DFloat(0,metrics.ascent,paint.measureText(text),-metrics.ascent+metrics.descent+metrics.leading); }
	public int getStyle() { return style; }
	public boolean isBold() { return (style&BOLD)!=0; }
	public boolean isItalic() { return (style&ITALIC)!=0; }
}
