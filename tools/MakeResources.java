// MakeResources: writes the game's placeholder resources into src/main/resources, in the formats that
// Device, Panel, Actor and TextScreen read: packages "1", "2", "3", "5".."15" and "Package_Text".
// Art is placeholder only: single-colour boxes, one colour per panel plus a few shades.
// Desktop tool, not part of the MIDlet. Run from the project root:
//   java tools/MakeResources.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
	static final Path OUT = Paths.get("src/main/resources");

	/** Little-endian byte writer. */
	static class Out {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();
		Out u8(int v) { o.write(v & 0xFF); return this; }
		Out u16(int v) { return u8(v).u8(v >> 8); }
		Out u32(int v) { return u16(v).u16(v >>> 16); }
		Out bytes(byte[] b) { o.write(b, 0, b.length); return this; }
		byte[] get() { return o.toByteArray(); }
	}

	/**
	 * A Panel under construction. A frame is {w, h, ox, oy, then boxes of 5 ints: x, y, w, h, rgb}
	 * with the boxes relative to the frame. Frames sit side by side on one part image.
	 */
	static class Sheet {
		final List<int[]> frames = new ArrayList<>(), anims = new ArrayList<>();

		/** A frame filled by one box. */
		void box(int w, int h, int ox, int oy, int rgb) { frame(w, h, ox, oy, 0, 0, w, h, rgb); }
		void frame(int... f) { frames.add(f); }
		void anim(int... entries) { anims.add(entries); }
		/** One animation [i] per frame. */
		Sheet animPerFrame() { for (int i = 0; i < frames.size(); i++) anim(i); return this; }

		/** The part image: each frame's boxes drawn at the frame's place. */
		byte[] png() {
			int w = 0, h = 1, x = 0;
			for (int[] f : frames) { w += f[0]; h = Math.max(h, f[1]); }
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int[] f : frames) {
				for (int b = 4; b < f.length; b += 5)
					fill(img, x + f[b], f[b + 1], f[b + 2], f[b + 3], f[b + 4]);
				x += f[0];
			}
			return toPng(img);
		}

		/** The Panel block; with emptyFirst, part 0 is empty (filled later by setPart) and the frames use part 1. */
		byte[] panel(boolean emptyFirst) {
			byte[] png = png();
			Out o = new Out().u16(emptyFirst ? 2 : 1);
			if (emptyFirst)
				o.u32(0);
			o.u32(png.length).bytes(png).u16(frames.size());
			int x = 0;
			for (int[] f : frames) {
				o.u16(emptyFirst ? 1 : 0).u16(x).u16(0).u16(f[0]).u16(f[1]).u16(f[2]).u16(f[3]);
				x += f[0];
			}
			o.u16(anims.size());
			for (int[] a : anims) {
				o.u16(a.length);
				for (int e : a)
					o.u16(e);
			}
			return o.get();
		}
	}

	static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				img.setRGB(i, j, 0xFF000000 | rgb);
	}

	static byte[] toPng(BufferedImage img) {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(img, "png", o);
			return o.toByteArray();
		} catch (IOException e) { throw new UncheckedIOException(e); }
	}

	/** A w x h PNG, transparent except a box {x, y, bw, bh} of colour rgb (no box: all of it). */
	static byte[] boxPng(int w, int h, int rgb, int... box) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] b = box.length == 4 ? box : new int[] { 0, 0, w, h };
		fill(img, b[0], b[1], b[2], b[3], rgb);
		return toPng(img);
	}

	/** pct 100 = rgb; below 100 darker, above 100 towards white (200 = white). */
	static int shade(int rgb, int pct) {
		int out = 0;
		for (int s = 0; s <= 16; s += 8) {
			int c = (rgb >> s) & 0xFF;
			out |= (pct <= 100 ? c * pct / 100 : c + (255 - c) * (pct - 100) / 100) << s;
		}
		return out;
	}

	/** Writes a package: every block as u32 length and its bytes. */
	static void pkg(String name, byte[]... blocks) throws IOException {
		Out o = new Out();
		for (byte[] b : blocks)
			o.u32(b.length).bytes(b);
		Files.write(OUT.resolve(name), o.get());
	}

	/** Animation entries from..to, each held `hold` ticks. */
	static int[] range(int from, int to, int hold) {
		int[] r = new int[(to - from + 1) * hold];
		for (int i = 0; i < r.length; i++)
			r[i] = from + i / hold;
		return r;
	}

	// ---- panels of "/1" (index = Board.sprites slot) ----

	static final int[] COLOURS = {
		0x909090, 0x283C8C, 0x50B050, 0x3C6EB4, 0x40A0FF, 0xFFA020, 0xD04040, 0xD08030, 0xA040D0,
		0xA0A030, 0x30A0A0, 0xA06040, 0xC02060, 0x8040F0, 0xC0C060, 0x6080C0, -1 /* 16: own colours */, 0xB03030 };
	static final int PLAYER_ALT = 0x40E080, BOSS_DAMAGED = 0x806060;   // blocks 18 and 19
	// enemy panels 6..13 = kinds 11, 23, 24, 35, 36, 37, 38 (level 4 boss), 39 (level 9 boss)
	static final int[][] ENEMY_SIZES = { { 16, 16 }, { 16, 12 }, { 20, 16 }, { 16, 16 }, { 24, 16 }, { 24, 20 }, { 48, 24 }, { 56, 28 } };
	// pickup animations 0..7 = kinds 44 pink, 43 yellow, 42 white, 32 orange, 41 cyan, 33 green, unused grey, 34 red
	static final int[] PICKUP_COLOURS = { 0xF050C8, 0xF0E020, 0xF0F0F0, 0xFF8000, 0x30D8F0, 0x30D030, 0x808080, 0xE02020 };

	/** `frames` 8x8 frames (the second one lighter), one animation [0]. */
	static Sheet single(int c, int frames) {
		Sheet s = new Sheet();
		for (int i = 0; i < frames; i++)
			s.box(8, 8, 0, 0, i == 0 ? c : shade(c, 140));
		s.anim(0);
		return s;
	}

	static Sheet menu(int c) {
		Sheet s = new Sheet();
		for (int i = 0; i < 4; i++)
			s.box(100, 16, 0, 0, i == 1 ? shade(c, 130) : c);     // frame 1 = cursor row
		s.anim(3); s.anim(1); s.anim(3); s.anim(3);
		return s;
	}

	static Sheet hud(int c) {
		Sheet s = new Sheet();
		s.box(128, 20, 0, 0, shade(c, 50));                       // 0 banner
		s.box(10, 10, 0, 0, shade(c, 130));                       // 1 HUD frame
		for (int k = 2; k <= 28; k++)                             // 2..28 energy bar steps
			s.frame(52, 6, 0, 0, 0, 0, (k - 2) * 2, 6, shade(c, 150));
		s.box(8, 8, 0, 0, shade(c, 130));                         // 29 lives icon
		s.anim(0);
		return s;
	}

	static Sheet player(int c) {
		Sheet s = new Sheet();
		int flash = shade(c, 185), shield = shade(c, 140);
		s.box(16, 16, 0, 0, c);                                   // 0 idle
		s.box(14, 16, 0, 0, c);                                   // 1 lean left
		s.box(14, 16, 2, 0, c);                                   // 2 lean right
		s.box(16, 16, 0, 0, flash);                               // 3 hit flash
		s.frame(20, 20, -2, -2, 0, 0, 20, 20, shield, 2, 2, 16, 16, c);   // 4..6 shielded: ship inside a 2 px shield
		s.frame(18, 20, -2, -2, 0, 0, 18, 20, shield, 2, 2, 14, 16, c);
		s.frame(18, 20, 0, -2, 0, 0, 18, 20, shield, 2, 2, 14, 16, c);
		s.box(20, 20, -2, -2, flash);                             // 7 shielded hit flash
		for (int i = 0; i < 19; i++) {                            // 8..26 death: shrinking, flickering
			int d = 16 - i * 14 / 18;
			s.box(d, d, (16 - d) / 2, (16 - d) / 2, i % 2 == 0 ? flash : c);
		}
		for (int[] shot : new int[][] { { 2, 6 }, { 4, 8 }, { 6, 8 }, { 8, 10 } }) {   // 27..34 shots of kinds 7, 20, 21, 22
			s.box(shot[0], shot[1], 0, 0, shade(c, 160));
			s.box(shot[0], shot[1], 0, 0, flash);
		}
		s.anim(0); s.anim(1); s.anim(2); s.anim(3, 3, 0, 0, 3, 3);
		s.anim(4); s.anim(5); s.anim(6); s.anim(7, 7, 4, 4, 7, 7);
		s.anim(range(8, 26, 1));
		for (int i = 27; i <= 33; i += 2)
			s.anim(i, i + 1);
		return s;
	}

	static Sheet kills(int c) {
		Sheet s = new Sheet();
		for (int k = 0; k < 2; k++)                               // 0..9 two explosions, centred on a 16x16 box
			for (int d : new int[] { 6, 10, 14, 18, 20 })
				s.box(d, d, 8 - d / 2, 8 - d / 2, k == 0 ? c : shade(c, 150));
		s.box(4, 4, 0, 0, shade(c, 170));                         // 10 shot of kind 25
		s.box(4, 6, 0, 0, shade(c, 170));                         // 11 shot of kinds 26/27
		s.anim(range(0, 4, 2)); s.anim(range(5, 9, 2)); s.anim(10); s.anim(11);
		return s;
	}

	/** Two frames, an animation per frame; a boss (panels 12, 13) has one animation alternating them,
	 *  since animation 1 is its kill state in Board.isSpriteFinished. */
	static Sheet enemy(int w, int h, int c, boolean boss) {
		Sheet s = new Sheet();
		s.box(w, h, 0, 0, c);
		s.box(w, h, 0, 0, shade(c, 65));
		if (!boss)
			return s.animPerFrame();
		s.anim(range(0, 1, 4));
		return s;
	}

	static Sheet pickups() {
		Sheet s = new Sheet();
		for (int c : PICKUP_COLOURS)
			s.box(10, 10, 0, 0, c);
		return s.animPerFrame();
	}

	static Sheet boss(int c) {
		Sheet s = new Sheet();
		int light = shade(c, 140), flash = shade(c, 185);
		s.box(64, 40, 0, 0, c);                                   // 0 body
		s.box(64, 40, 0, 0, light);                               // 1 body, lighter
		s.box(64, 40, 0, 0, flash);                               // 2 hit flash
		for (int i = 0; i < 8; i++) {                             // 3..10 kill: growing boxes around the centre
			int w = 16 + 8 * i, h = w * 5 / 8;
			s.box(w, h, 32 - w / 2, 20 - h / 2, i % 2 == 0 ? flash : light);
		}
		for (int k = 0; k < 2; k++)                               // 11, 12 beam: body plus a 16x100 box under its centre
			s.frame(64, 140, 0, 0, 0, 0, 64, 40, c, 24, 40, 16, 100, k == 0 ? light : flash);
		s.box(6, 6, 0, 0, light);                                 // 13 shot of kind 31
		s.box(4, 8, 0, 0, light);                                 // 14 shot of kind 29
		s.box(8, 4, 0, 0, light);                                 // 15 shot of kind 30
		int[] intro = new int[20], attack = new int[20], beam = new int[30];
		for (int i = 0; i < 30; i++) {
			if (i < 20) { intro[i] = i / 2 % 2; attack[i] = i % 2; }
			beam[i] = 11 + i / 2 % 2;
		}
		s.anim(intro); s.anim(0); s.anim(2, 2, 0, 0, 2, 2); s.anim(range(3, 10, 2));
		s.anim(attack); s.anim(beam); s.anim(13); s.anim(14); s.anim(15);
		return s;
	}

	static void writeSprites() throws IOException {
		Sheet[] sheets = { single(COLOURS[0], 1), menu(COLOURS[1]), single(COLOURS[2], 1), hud(COLOURS[3]),
			player(COLOURS[4]), kills(COLOURS[5]), null, null, null, null, null, null, null, null,
			single(COLOURS[14], 1), single(COLOURS[15], 2), pickups(), boss(COLOURS[17]) };
		for (int i = 0; i < 8; i++)
			sheets[6 + i] = enemy(ENEMY_SIZES[i][0], ENEMY_SIZES[i][1], COLOURS[6 + i], i >= 6);
		byte[][] blocks = new byte[20][];
		for (int i = 0; i < 18; i++)
			blocks[i] = sheets[i].panel(i == 4 || i == 17);
		blocks[18] = player(PLAYER_ALT).png();                   // same layout as panel 4 part 1
		blocks[19] = boss(BOSS_DAMAGED).png();                   // same layout as panel 17 part 1
		pkg("1", blocks);
	}

	// ---- "/2": two small images, the menu overlay, three backdrops (levels 0-4, 5-9, 10-14) ----

	static void writeImages() throws IOException {
		pkg("2", boxPng(8, 8, 0xE0E0E0), boxPng(8, 8, 0x606060), boxPng(128, 160, 0x101840, 6, 6, 116, 148),
			boxPng(128, 160, 0x000830), boxPng(128, 160, 0x002010), boxPng(128, 160, 0x200020));
	}

	// ---- "/3": font sheet rendered from a stock font, codes 32..126 ----

	static void writeFont() throws Exception {
		Font font;
		try {
			font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf")).deriveFont(8.5f);
		} catch (Exception e) {
			font = new Font(Font.MONOSPACED, Font.BOLD, 9);
		}
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		int first = 32, last = 126, cols = 16;
		int w = fm.charWidth('M') + 1, h = fm.getAscent() + fm.getDescent();   // the pen advances w - 1
		BufferedImage sheet = new BufferedImage(cols * w, ((last - first) / cols + 1) * h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		Out metrics = new Out().u16(last);
		for (int ch = first; ch <= last; ch++) {
			int x = (ch - first) % cols * w, y = (ch - first) / cols * h;
			g.setClip(x, y, w, h);
			g.drawString(String.valueOf((char) ch), x, y + fm.getAscent());
			metrics.u16(ch).u16(x).u16(y).u8(w).u8(h);
		}
		pkg("3", metrics.get(), toPng(sheet));
	}

	// ---- "/5".."/14" level maps (16 x 40 cells, values 0..3) and "/15" the tile set ----

	static final int[] TILE_FAMILIES = { 0x304890, 0x287840, 0x603078, 0x785430 };
	static final int[] TILE_SHADES = { 30, 45, 60, 80 };

	static void writeMaps() throws IOException {
		Sheet tiles = new Sheet();                                // tile = family * 4 + shade
		for (int family : TILE_FAMILIES)
			for (int pct : TILE_SHADES)
				tiles.box(8, 8, 0, 0, shade(family, pct));
		pkg("15", tiles.animPerFrame().panel(false));
		for (int level = 0; level < 10; level++) {
			byte[] data = new byte[16 * 40];
			for (int r = 0; r < 40; r++)
				for (int c = 0; c < 16; c++) {
					int v = 0;                                        // ground
					if (r % 10 == level)
						v = 1;                                        // a band every 10 rows
					else if ((c / 4 + r / 5 + level) % 3 == 0 && c % 4 != 0 && r % 5 != 0)
						v = 2;                                        // plates
					if ((c * 7 + r * 11 + level * 3) % 23 == 0)
						v = 3;                                        // specks
					data[r * 16 + c] = (byte) v;
				}
			int t = level % TILE_FAMILIES.length * TILE_SHADES.length;
			pkg(String.valueOf(5 + level), data, new byte[] { (byte) t, (byte) (t + 1), (byte) (t + 2), (byte) (t + 3) }, new byte[4]);
		}
	}

	// ---- Package_Text: ids 0..47, null = empty text ----

	static final String[] TEXTS = new String[48];
	static {
		String[] t = { "Play", "Options", "Help", "About", "Exit", "Back", "Resume", "Quit", "Yes", "No", "OK", "Sound", "On", "Off",
			"How to play\n\n"
				+ "Move your ship with the arrow keys or 2, 4, 6 and 8, or drag it on a touch screen. It fires by itself.\n"
				+ "Fire, 5 or Enter selects menu items. The Cancel soft key pauses the game.\n\n"
				+ "Shoot the enemies and dodge their shots. Hits drain your energy bar at the bottom of the screen.\n\n"
				+ "Pickups\nOrange: weapon upgrade\nGreen: energy\nRed: bomb, clears the enemies\nCyan: shield\n"
				+ "White: 50 points\nYellow: 150 points\nPink: 200 points",
			"Star Shooter\nVersion {0}\n\nA vertical shooter in 15 levels.\n\nPlaceholder art: coloured boxes.",
			"Exit the game?", "Quit this game?", "Congratulations! You have cleared all 15 levels.",
			"Level complete", "Time", "Total", "Paused" };
		System.arraycopy(t, 0, TEXTS, 0, t.length);
		TEXTS[41] = "Game over";
		TEXTS[47] = "Score";
	}

	/** u16 block length, u16 buffer length, UTF-8 buffer, u16 size of the rest, u16 count, (count - 1) u16 end offsets. */
	static void writeTexts() throws IOException {
		Out buf = new Out(), ends = new Out();
		for (int i = 0; i < TEXTS.length; i++) {
			if (TEXTS[i] != null)
				buf.bytes(TEXTS[i].getBytes(StandardCharsets.UTF_8));
			if (i < TEXTS.length - 1)
				ends.u16(buf.get().length);
		}
		byte[] text = buf.get(), offsets = ends.get();
		Out o = new Out().u16(2 + text.length + 2 + 2 + offsets.length).u16(text.length).bytes(text);
		o.u16(2 + offsets.length).u16(TEXTS.length).bytes(offsets);
		Files.write(OUT.resolve("Package_Text"), o.get());
	}

	public static void main(String[] args) throws Exception {
		Files.createDirectories(OUT);
		writeSprites();
		writeImages();
		writeFont();
		writeMaps();
		writeTexts();
		System.out.println("Resources written to " + OUT.toAbsolutePath());
	}
}
