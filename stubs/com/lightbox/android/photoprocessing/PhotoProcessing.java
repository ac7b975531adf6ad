package com.lightbox.android.photoprocessing;

import android.graphics.Bitmap;

/**
 * Stand-in for Lightbox's PhotoProcessing library (native filters): the same twelve filters,
 * computed in Java on the bitmap's pixels. Index 0 leaves the photo as it is.
 */
public class PhotoProcessing {

	/** Writes into src when it is mutable; otherwise recycles src and returns a new bitmap. */
	public static Bitmap filterPhoto(Bitmap src, int filterIndex) {
		int w = src.getWidth(), h = src.getHeight(), n = w * h;
		int[] px = new int[n];
		src.getPixels(px, 0, w, 0, 0, w, h);
		// red, green, blue planes, 0-255
		float[][] c = new float[3][n];
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < n; i++) {
				c[k][i] = px[i] >> 16 - 8 * k & 255;
			}
		}

		switch (filterIndex) {
		case 1: // Instafix: auto-levels and a gamma lift
			autoLevels(c);
			gamma(c, .85f);
			break;
		case 2: // Ansel: high-contrast black & white
			saturate(c, 0);
			for (float[] ch : c) {
				curve(ch, 1.5f);
			}
			break;
		case 3: // Testino: saturated, grey screen, overlaid on itself
			saturate(c, 1.5f);
			blend(c, 0x303030, true);
			overlay(c, c);
			break;
		case 4: // XPro: cross-process curves, brightness kept
			float[] before = lum(c);
			curve(c[0], 1);
			curve(c[1], .5f);
			curve(c[2], -.6f);
			linear(c[2], .8f, 30);
			float[] after = lum(c);
			for (float[] ch : c) {
				for (int i = 0; i < n; i++) {
					ch[i] = clamp(ch[i] + before[i] - after[i]);
				}
			}
			break;
		case 5: // Retro: faded, warm yellow multiply, pink and blue screens
			for (float[] ch : c) {
				linear(ch, .8f, 30);
			}
			blend(c, 0xfff0b0, false);
			blend(c, 0x400020, true);
			blend(c, 0x001040, true);
			break;
		case 6: // black & white
			saturate(c, 0);
			break;
		case 7: // sepia
			saturate(c, 0);
			blend(c, 0xffe0a8, false);
			break;
		case 8: // cyanotype
			saturate(c, 0);
			blend(c, 0x6aa0ff, false);
			blend(c, 0x001040, true);
			break;
		case 9: // Georgia: warm and bright
			blend(c, 0xffe8c8, false);
			gamma(c, .75f);
			break;
		case 10: // Sahara: bright, low contrast, red and blue compressed, pale, soft overlay, wheat
			for (float[] ch : c) {
				linear(ch, .8f, 45);
			}
			linear(c[0], .85f, 20);
			linear(c[2], .85f, 20);
			saturate(c, .65f);
			overlay(c, blur(c, w, h, 2));
			blend(c, 0xffe3bb, false);
			break;
		case 11: // HDR: inverted blur grain-merged at half strength, stretched, saturated
			float[][] blurred = blur(c, w, h, 9);
			for (int k = 0; k < 3; k++) {
				for (int i = 0; i < n; i++) {
					c[k][i] = clamp(c[k][i] + (127 - blurred[k][i]) / 2);
				}
			}
			autoLevels(c);
			saturate(c, 1.3f);
			break;
		}

		for (int i = 0; i < n; i++) {
			px[i] = px[i] & 0xff000000 | Math.round(c[0][i]) << 16 | Math.round(c[1][i]) << 8 | Math.round(c[2][i]);
		}
		Bitmap out = src;
		if (!src.isMutable()) {
			out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			src.recycle();
		}
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	/** Returns a mutable copy of an immutable bitmap, which is recycled. */
	public static Bitmap makeBitmapMutable(Bitmap bitmap) {
		if (bitmap.isMutable()) {
			return bitmap;
		}
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return copy;
	}

	private static float clamp(float v) {
		return Math.max(0, Math.min(255, v));
	}

	private static void linear(float[] ch, float mul, float add) {
		for (int i = 0; i < ch.length; i++) {
			ch[i] = clamp(ch[i] * mul + add);
		}
	}

	private static float[] lum(float[][] c) {
		float[] l = new float[c[0].length];
		for (int i = 0; i < l.length; i++) {
			l[i] = .299f * c[0][i] + .587f * c[1][i] + .114f * c[2][i];
		}
		return l;
	}

	/** Factor 0 gives grey, 1 leaves the colours. */
	private static void saturate(float[][] c, float factor) {
		float[] l = lum(c);
		for (float[] ch : c) {
			for (int i = 0; i < l.length; i++) {
				ch[i] = clamp(l[i] + (ch[i] - l[i]) * factor);
			}
		}
	}

	/** Multiplies every pixel by a colour 0xRRGGBB, or screens it with the colour. */
	private static void blend(float[][] c, int color, boolean screen) {
		for (int k = 0; k < 3; k++) {
			float t = (color >> 16 - 8 * k & 255) / 255f;
			linear(c[k], screen ? 1 - t : t, screen ? 255 * t : 0);
		}
	}

	/** Overlay blend of top onto c (top may be c itself). */
	private static void overlay(float[][] c, float[][] top) {
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < c[k].length; i++) {
				float a = c[k][i], b = top[k][i];
				c[k][i] = clamp(a < 128 ? a * b / 127.5f : 255 - (255 - a) * (255 - b) / 127.5f);
			}
		}
	}

	private static void gamma(float[][] c, float g) {
		for (float[] ch : c) {
			for (int i = 0; i < ch.length; i++) {
				ch[i] = 255 * (float) Math.pow(ch[i] / 255, g);
			}
		}
	}

	/** S-curve: k > 0 adds contrast around the middle, k < 0 takes it away. */
	private static void curve(float[] ch, float k) {
		for (int i = 0; i < ch.length; i++) {
			float t = ch[i] / 255;
			ch[i] = clamp(255 * (t + k * (t * t * (3 - 2 * t) - t)));
		}
	}

	/** Stretches each channel so that its darkest and lightest 1% become 0 and 255. */
	private static void autoLevels(float[][] c) {
		for (float[] ch : c) {
			int[] histogram = new int[256];
			for (float v : ch) {
				histogram[(int) v]++;
			}
			int cut = ch.length / 100, low = 0, high = 255;
			for (int sum = histogram[0]; sum <= cut && low < 255; sum += histogram[++low]);
			for (int sum = histogram[255]; sum <= cut && high > 0; sum += histogram[--high]);
			if (high > low) {
				linear(ch, 255f / (high - low), -255f * low / (high - low));
			}
		}
	}

	/** Box blur of each channel: along the rows, then along the columns. */
	private static float[][] blur(float[][] c, int w, int h, int radius) {
		float[][] out = new float[3][];
		for (int k = 0; k < 3; k++) {
			out[k] = blurLines(blurLines(c[k], h, w, w, 1, radius), w, h, 1, w, radius);
		}
		return out;
	}

	/** Running-sum blur along lines of len pixels, step apart; the edge pixels repeat. */
	private static float[] blurLines(float[] in, int lines, int len, int lineStep, int step, int radius) {
		float[] out = new float[in.length];
		for (int l = 0; l < lines; l++) {
			int o = l * lineStep;
			float sum = 0;
			for (int i = -radius; i <= radius; i++) {
				sum += in[o + Math.max(0, Math.min(len - 1, i)) * step];
			}
			for (int i = 0; i < len; i++) {
				out[o + i * step] = sum / (2 * radius + 1);
				sum += in[o + Math.min(len - 1, i + radius + 1) * step] - in[o + Math.max(0, i - radius) * step];
			}
		}
		return out;
	}
}
