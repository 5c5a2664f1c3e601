/*
 * Loads a set of bitmap fonts, then measures and draws text by copying each glyph's column range
 * out of the font's image. Glyph positions and widths for all fonts come from one shared data
 * stream, and each font's pixels come from its own image resource. Text color comes from up to
 * five solid-color copies of the base image, built when first needed and picked by nearest RGB
 * distance. loadAll must run before any lookup, and releaseTints drops every copy except the base.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	// X-coordinate of each character's left edge in the image.
	short[] charSourceX;
	// Pixel width of each character for layout.
	short[] charWidths;
	// Pixel height of each character tile in the font image.
	int glyphHeight;

	// Color-tinted variants of the font image, created on-demand.
	Image[] tintedImages = new Image[5];
	/**
	 * tintColors[i] holds the color of tintedImages[i]; slot 0 is the untinted base, registered as
	 * white.
	 */
	int[] tintColors = new int[5];

	private static final int TINT_COUNT = 5;
	static BitmapFont[] fonts;

	private BitmapFont(DataInputStream in) throws IOException
	{
		readGlyphs(in);
	}

	// Clears all tint images except the base.
	static void releaseTints()
	{
		// The loop stops at 1 so the base in slot 0 survives; findOrCreateTint scans only up to
		// the first null slot, so cleared tints are rebuilt on demand.
		for (int i = TINT_COUNT - 1; i > 0; i--)
		{
			for (int j = 0; j < fonts.length; j++)
			{
				if (fonts[j].tintedImages[i] != null)
				{
					fonts[j].tintedImages[i] = null;
				}
			}
		}
	}

	// Loads the glyph data of each font from a stream and its base image from resources.
	static void loadAll(InputStream res, int count) throws IOException
	{
		DataInputStream in = new DataInputStream(res);

		fonts = new BitmapFont[count];
		for (int i = 0; i < count; i++)
		{
			// Each constructor consumes its own glyph records from the shared stream, so the
			// stream must hold the fonts in index order.
			BitmapFont font = fonts[i] = new BitmapFont(in);
			font.tintedImages[0] = Image.createImage(
					GameScreen.instance.getClass().getResourceAsStream("/Font" + i + ".png"));
			font.tintColors[0] = 0xFFFFFF;
			font.glyphHeight = font.tintedImages[0].getHeight();
		}

		res.close();
	}

	static BitmapFont getFont(int index)
	{
		return fonts[index];
	}

	static BitmapFont getDefaultFont()
	{
		return getFont(0);
	}

	final int measureChars(char[] chars, int offset, int length)
	{
		int width = 0;
		for (int i = offset; i < offset + length; i++)
		{
			width += charWidths[chars[i] & 0xFF];
		}
		return width;
	}

	final int charWidth(char c)
	{
		return charWidths[c & 0xFF];
	}

	final int stringWidth(String str)
	{
		return measureRange(str, 0, str.length());
	}

	private int measureRange(String str, int offset, int length)
	{
		char[] chars = str.toCharArray();
		return measureChars(chars, offset, length);
	}

	final void drawChars(GraphicsBase g, char[] chars, int offset,
			int length, int clipX, int clipY, int clipW, int clipH,
			int x, int y)
	{
		// Clip values are relative to the text origin, not to x and y; with glyphHeight 12, clipY
		// 4 and clipH 20, rows 4 to 12 are copied and srcH is 8.
		int y0 = 0;
		int y1 = Math.min(y0+glyphHeight, clipY + clipH);
		int srcY = Math.max(y0, clipY);
		int srcH = y1 - srcY;
		if (srcH <= 0)
		{
			return;
		}
		int renderX = x;
		Image img = findOrCreateTint(g.getColor());

		int penX = 0;

		for (int i = 0; i < length; i++)
		{
			int ch = chars[offset + i] & 0xFF;
			int srcX = charSourceX[ch];
			int width = charWidths[ch];

			int charLeft = penX;
			int charRight = penX + width;
			// Only the visible part of each glyph is copied, and renderX grows by the copied
			// width, so the visible pieces are drawn side by side starting at x.
			int x2 = Math.max(charLeft, clipX);
			int x3 = Math.min(charRight, clipX + clipW);

			int copyW = x3 - x2;
			if (copyW > 0)
			{
				g.drawRegionImage(img, srcX + (x2 - charLeft), srcY, copyW, srcH, renderX, y, false, false);
				renderX += copyW;
			}

			penX += charWidths[ch];
		}
	}

	private void readGlyphs(DataInputStream in) throws IOException
	{
		int count = in.readShort();

		charWidths = new short[count];
		charSourceX = new short[count];

		for (int i = 0; i < count; i++)
		{
			charSourceX[i] = in.readShort();
			// Unused fields are read and discarded so that each 13-byte record stays aligned.
			in.readShort();

			charWidths[i] = in.readShort();
			in.readShort();

			in.readShort();
			in.readShort();

			in.readByte();
		}

		in.readShort();
	}

	private Image findOrCreateTint(int color)
	{
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = 0;
		int i = 0;

		while (i < TINT_COUNT && null != tintedImages[i])
		{
			int other = tintColors[i];
			// Sum of per-channel RGB differences, ranging from 0 to 765.
			int d = Math.abs(((color >> 16) & 0xFF) - ((other >> 16) & 0xFF))
					+ Math.abs(((color >> 8) & 0xFF) - ((other >> 8) & 0xFF))
					+ Math.abs(((color >> 0) & 0xFF) - ((other >> 0) & 0xFF));

			if (d < bestDist)
			{
				bestDist = d;
				bestIndex = i;
			}
			i++;
		}

		// A new tint is made only when none lies within 128 and a slot is free; if creation
		// throws, the nearest existing image is returned instead.
		if ((bestDist > 128) && (i < TINT_COUNT))
		{
			tintColors[i] = color;
			try
			{
				tintedImages[i] = createTint(color);
				bestIndex = i;
			}
			catch (Throwable ex)
			{
			}
		}

		return tintedImages[bestIndex];
	}

	private Image createTint(int color)
	{
		color |= 0xFF000000;
		Image src = tintedImages[0];
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];

		src.getRGB(pixels, 0, w, 0, 0, w, h);

		for (int i = (w * h) - 1; i >= 0; i--)
		{
			// Every pixel with any alpha becomes fully opaque in the tint color.
			if (0 != (pixels[i] & 0xFF000000))
			{
				pixels[i] = color;
			}
		}

		return Image.createRGBImage(pixels, w, h, true);
	}
}
