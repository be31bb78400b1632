/*
 * A map viewer on top of GameBase. loadContent reads one resource archive, decodes several layers
 * into grids of mapWidth by mapHeight cells, blurs tile weights into shaded colours and
 * pre-renders a minimap. Each tick, update turns keys and mouse input into view, zoom, panel and
 * minimap state and raises needsRedraw. render repaints only while that flag is set, through
 * drawMap, which scales grid cells onto screen pixels with 16.16 fixed-point steps. All grids are
 * indexed [column][row], with rows flipped so that a larger source Y lands on a smaller row index.
 * loadContent has to finish before update and render touch those grids.
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * State lives in instance fields except the map bounds, view centre and the grid and marker
 * toggles, which are static and so shared by every instance.
 */
public class Main extends GameBase
{
	/**
	 * Launch the map viewer standalone
	 */
	public static final void main (String[] argv)
	{
		// The 635 by 503 window size matches the constants used in update and render for the
		// button strip, the minimap position and viewport clamping.
		final Main game = new Main ();
		game.startStandalone (635, 503);
	}

	/**
	 * Called by base game code to initialize display, etc
	 */
	@Override
	public final void init ()
	{
	    // Uses the same 635 by 503 size as standalone mode, because the layout constants elsewhere
	    // assume it.
	    startApplet (635, 503);
	}

	/**
	 * Show loading screen and load data
	 */
	@Override
	public final void loadContent ()
	{
		// The order of steps matters. The map bounds feed the minimap size and every decoder's
		// offsets and clipping. The palette must exist before decodeIndexTiles looks up
		// textureColors. The terrain tiles must be decoded before computeShading. All grids must
		// be filled before drawMap renders the minimap.
		int i;

		// Load resources
		final ResourceArchive rArchive =
			loadResource ();

		// Show loading
		showProgress (100, Strings.table.get(1116));

		// Deserialize stream
		final DataReader data = new DataReader
			(rArchive.readEntry (Strings.table.get(1145), null));

		// Load boundries and viewport
		mapX      = data.readShort();
		// The four shorts give the map origin and size in source coordinates; the decoders
		// subtract mapX and mapY to reach grid cells.
		mapY      = data.readShort();
		mapWidth  = data.readShort();
		mapHeight = data.readShort();
		// Converts a fixed source position into grid coordinates, flipping Y the same way
		// landmarks are flipped; with mapY 2000 and mapHeight 1600, viewY = 2000 + 1600 - 3200 =
		// 400.
		viewX     = 3200 - mapX;
		viewY     = mapY + mapHeight - 3200;

		// The minimap height is fixed and the width keeps the map's aspect ratio with integer
		// division: a 1280 by 960 map gives 1280 * 180 / 960 = 240.
		miniHeight = 180;
		miniWidth = mapWidth * miniHeight / mapHeight;

		// Places the minimap in the bottom-right corner, 5 pixels from the right edge and 20 above
		// the bottom, leaving room for the 18-pixel toggle button drawn just below it; a width of
		// 240 gives miniX 390 and miniY 303.
		miniX = 635 - miniWidth - 5;
		miniY = 503 - miniHeight - 20;

		// Landmark labels
		int len;
		// Each landmark record is a string, an X short, a Y short and a type byte, read in that
		// order after a leading count short.
		final DataReader markers = new DataReader (
			rArchive.readEntry (Strings.table.get(1154), null));

		landmarkCount = markers.readShort();
		for (i = 0; i < landmarkCount; i++)
		{
			// Load string
			landmarkNames[i] = markers.readString();
			// Coordinates stay in source space here; drawMap converts them to grid and screen
			// positions every time it draws labels.
			landmarkMapX[i] = markers.readShort();
			landmarkMapY[i] = markers.readShort();
			landmarkType[i] = markers.readByte();
		}

		// Load palette
		final DataReader palette = new DataReader (
		    rArchive.readEntry (Strings.table.get(1165), null));
		// Palette entries are stored from slot 1 upward, so slot 0 stays 0: tile byte 0 adds no
		// shading weight and texture index 0 means an untextured cell.
		len = palette.readShort();
		shadeWeights = new int[len + 1];
		textureColors = new int[len + 1];
		for (i = 0; i < len; i++)
		{
			// Each weight packs three channels into bits 20 and up, bits 10 to 19 and bits 0 to 9;
			// computeShading adds these packed ints directly and separates the channels only
			// afterwards.
			shadeWeights[i+1] = palette.readInt();
			textureColors[i+1] = palette.readInt();
		}

		// Load terrain data
		final byte[][] tiles = new byte[mapWidth][mapHeight];
		// Fills a local tile grid that only computeShading reads, so it is not kept in a field.
		decodeTiles (
			rArchive.readEntry (Strings.table.get(1178), null),
			tiles
		);

		// Load indexed colour data
		int index;
		// The index layer needs textureColors, which the palette step above has just filled.
		byte[] indices = rArchive.readEntry (Strings.table.get(1191), null);
		// Both grids are allocated at full map size before decoding, because the decoder writes
		// only the blocks that fit inside the map.
		indexRows = new int[mapWidth][mapHeight];
		styleRows = new byte[mapWidth][mapHeight];
		decodeIndexTiles (
			indices,
			indexRows,
		    styleRows
		);

        // Load shape, overlay and marker layers
        byte[] layers = rArchive.readEntry (Strings.table.get(1203), null);
        // Marker cells found here also append to markerRow, markerCol and markerId, which the
        // minimap flash in render reads.
        shapeRows = new byte[mapWidth][mapHeight];
        overlayRows = new byte[mapWidth][mapHeight];
        markerRows = new byte[mapWidth][mapHeight];
        decodeLayers (
            layers,
            shapeRows,
            overlayRows,
            markerRows
        );

        // Load scaled sprites
		try
		{
			// Any exception ends the loop at the first entry that fails, so that slot and all
			// later slots stay null.
			for (index = 0; index < scaledSprites.length; index++)
			{
			    scaledSprites[index] = new ScaledSprite
					(rArchive, Strings.table.get(1211), index);
			}
		}
		catch (Exception exc) {}

        // Load sprites
        try
        {
            // Same early stop as above. drawMap's marker pass checks a sprite for null before
            // drawing it.
            for (index = 0; index < sprites.length; index++)
            {
                sprites[index] = new Sprite
					(rArchive, Strings.table.get(1220), index);
            }
        }
        catch (Exception exc) {}

		// Load letters
		font = new BitmapFont (
			rArchive, Strings.table.get(1232), false);

		// Eight label sizes; drawMap chooses one from the landmark type and the current zoom step.
		label11 = new Label (11, true, this);
		label12 = new Label (12, true, this);
		label14 = new Label (14, true, this);
		label17 = new Label (17, true, this);
		label19 = new Label (19, true, this);
		label22 = new Label (22, true, this);
		label26 = new Label (26, true, this);
		label30 = new Label (30, true, this);

		// Compute shaded terrain colours
		colorRows = new int[mapWidth][mapHeight];
		// Turns the tile grid and shadeWeights into per-cell RGB colours, which drawMap uses for
		// untextured cells and as the base colour of patterns.
		computeShading (tiles, colorRows);

		// bind redirects drawing into the sprite until Display.restoreTarget; drawMap then scales
		// the whole map down into it. Because that is a down-scale, drawMap returns before shapes,
		// overlays and labels.
		minimapSprite = new Sprite (miniWidth, miniHeight);

		minimapSprite.bind ();
		    drawMap (0, 0, mapWidth, mapHeight,
		             0, 0, miniWidth, miniHeight);

		// An outer black frame with an inner frame in the button colour, drawn into the minimap
		// sprite while it is still the target.
		Screen.drawFrame (0, 0, miniWidth, miniHeight, 0);
		Screen.drawFrame (1, 1, miniWidth-2, miniHeight-2, colorTop);

		// Restore drawing to the screen
		Display.restoreTarget();
	}

	/**
	 * shadeWeights is indexed by the unsigned tile byte and textureColors by positive tile values;
	 * both are one longer than the palette count because slot 0 is reserved.
	 */
	public int[] shadeWeights, textureColors;

    /**
     * Per-cell grids, [column][row], each mapWidth by mapHeight, filled once by the decoders and
     * computeShading.
     */
    public int[][] colorRows;
    public int[][] indexRows;
    public byte[][] styleRows;
    public byte[][] shapeRows;
    public byte[][] markerRows;
    public byte[][] overlayRows;

	/**
	 * Fixed 100 slots. Overlay values index scaledSprites; marker values and panel rows index
	 * sprites.
	 */
	public ScaledSprite[] scaledSprites = new ScaledSprite[100];
    public Sprite[] sprites = new Sprite[100];

	public BitmapFont font;

	/**
	 * Decompress map layer data
	 * Fills shape, overlay and marker rows
	 */
	public final void decodeLayers (final byte[] buffer,
	                                 final byte[][] shapes,
	                                 final byte[][] overlays,
	                                 final byte[][] markers)
	{
	    // Layer stream format: blocks, each opening with two bytes that give the block position in
	    // units of 64, then 64 by 64 cells, where each cell is a run of codes ended by a zero
	    // byte. Codes 1 to 28 are shapes, 29 to 159 overlays, and 160 and up markers. Within a
	    // cell, a later code of the same kind overwrites an earlier one.
	    int i, j;
        int curSourceY, curSourceX;
        int row, col;
        int object, value;

        i = 0;
        while (i < buffer.length)
        {
            // Block position in grid cells, for example block byte 48 with mapX 2816 gives 3072 -
            // 2816 = 256.
            curSourceX = (buffer[i++] & 0xFF) * 64 - mapX;
            curSourceY = (buffer[i++] & 0xFF) * 64 - mapY;

            // Do not allow it to draw outside of the image boundries
            if (curSourceX > 0 && curSourceY > 0
                  && (curSourceX+64) < mapWidth
                  && (curSourceY+64) < mapHeight)
            {
                // row walks the 64 grid columns of the block; the outer grid index is the column.
                for (row = 0; row < 64; row++)
                {
                    byte[] shapesRow = shapes[row + curSourceX];
                    byte[] overlayRow = overlays[row + curSourceX];
                    byte[] markersRow = markers[row + curSourceX];

                    // Starts at the highest row of the block and counts down, because Y is
                    // flipped; curSourceY 256 with mapHeight 1024 covers rows 767 down to 704.
                    col = (mapHeight - curSourceY) - 1;
                    for (j = -64; j < 0; j++)
                    {
	                    // Values of a cell are terminated by a zero byte
	                    while (true)
	                    {
		                    object = (buffer[i++] & 0xFF);

							// A zero closes the cell, and col moves to the next row down for the
							// next cell's codes.
							if (object == 0)
							{
								col--;
								break;
							}

		                    // Shape value
							if (object < 29)
							{
								// Shape codes 1 to 28 are stored as they are; drawMap maps the red
								// variants back onto the plain shapes.
								value = object;
								shapesRow[col] = (byte) value;
								continue;
							}

		                    // Overlay sprite
		                    if (object < 160)
		                    {
			                    // Overlay codes 29 to 159 become 1 to 131, keeping 0 free for an
			                    // empty cell; drawMap subtracts 1 again to index scaledSprites.
			                    object = object - 28;
			                    overlayRow[col] = (byte) object;
			                    continue;
		                    }

							// MAP marker
							value = object - 159;
							// Marker codes 160 to 255 are stored as 1 to 96, with 0 meaning no
							// marker.
							markersRow[col] = (byte) value;
							// markerCount must stay below the 2000 slots of these arrays.
							markerRow[markerCount] = row + curSourceX;
							// The marker list keeps the grid column and row for the minimap flash.
							// markerId is code - 160, which equals the sprite index drawMap later
							// derives from the stored value, so both can be compared with the
							// panel's selectedIndex.
							markerCol[markerCount] = col;
							markerId[markerCount] = object - 160;
							markerCount++;
	                    }
                    }
                }
            }
            else
            {
                // Skipping a block still has to walk all 4096 cells to their zero terminators,
                // since cell lengths vary.
                for (row = 0; row < 64; row++)
                {
                    for (j = -64; j < 0; j++)
                    {
	                    while (true)
	                    {
		                    if (buffer[i++] == 0)
			                    break;
	                    }
                    }
                }
            }
        }
	}

	/**
	 * Decompress map tile data
	 */
	public final void decodeTiles (final byte[] buffer, final byte[][] tiles)
	{
		// Tile stream format: blocks with two position bytes, each followed by exactly 64 by 64
		// raw tile bytes and no terminators.
		int i, j;
		int curSourceY, curSourceX;
		int row, col;
		byte value;

		i = 0;
		while (i < buffer.length)
		{
			// Same block position rule as decodeLayers: the byte times 64, minus the map origin.
			curSourceX = (buffer[i++] & 0xFF) * 64 - mapX;
			curSourceY = (buffer[i++] & 0xFF) * 64 - mapY;

			// Do not allow it to draw outside of the image boundries
			if ((curSourceX > 0) && (curSourceY > 0)
					&& (curSourceX+64) < mapWidth
					&& (curSourceY+64) < mapHeight)
			{
				for (row = 0; row < 64; row++)
				{
					byte[] tileRow = tiles[row + curSourceX];
					// Each grid column is filled from the top row of the block downward, matching
					// the flipped rows of the other layers.
					col = (mapHeight - curSourceY) - 1;

					for (j = -64; j < 0; j++)
					{
						value = buffer[i++];
						// Stored as a signed byte; computeShading masks it with 0xFF to index
						// shadeWeights.
						tileRow[col--] = value;
					}
				}
			}
			else
			{
				// Blocks outside the map have a fixed size, so a plain jump of 4096 bytes skips
				// them.
				i += 64 * 64;
			}
		}
	}

	/**
	 * Decompress indexed colour data
	 * Fills colour and style rows
	 */
	public final void decodeIndexTiles (final byte[] buffer,
	                                     final int[][] colors,
                                         final byte[][] styles)
	{
		// Index stream format: blocks with two position bytes, then 4096 cells, each cell either a
		// single zero byte or a tile byte followed by a style byte.
		int source, row, col;
		int curSourceY, curSourceX;

		int index;
		int j;
		byte curTile;
		byte style;
		int[] curColorRow;
		byte[] curStyleRow;

		source = 0;
		while (source < buffer.length)
		{
			curSourceX = (buffer[source++] & 0xFF) * 64 - mapX;
			curSourceY = (buffer[source++] & 0xFF) * 64 - mapY;

			// Do not allow it to draw outside of the image boundries
			if ((curSourceX > 0) && (curSourceY > 0)
					&& (curSourceX+64) < mapWidth
					&& (curSourceY+64) < mapHeight)
			{
				for (row = 0; row < 64; row++)
				{
					curColorRow = colors[row + curSourceX];
					curStyleRow = styles[row + curSourceX];

					col = (mapHeight - curSourceY) - 1;
					for (j = -64; j < 0; j++)
					{
						curTile = buffer[source++];

						// A nonzero tile takes two bytes, so the style byte is read right after
						// it.
						if (curTile != 0)
						{
							style = buffer[source++];
							index = 0;

							// Tile bytes 128 to 255 read as negative, so they keep index 0 and
							// drawMap treats the cell as untextured, though their style is still
							// stored.
							if (curTile > 0)
								index = textureColors[curTile];

							curStyleRow[col] = style;
							curColorRow[col--] = index;
						}
						else
						{
							// An empty cell sets the colour index to 0 and leaves the style as it
							// was, which is 0 from allocation.
							curColorRow[col--] = 0;
						}
					}
				}
			}
			else
			{
				// Cell lengths vary, so skipping a block reads each tile byte and jumps one more
				// byte past its style when the tile is nonzero.
				for (j = -64*64; j < 0; j++)
				{
					if (buffer[source++] != 0)
						source++; // skip second
				}
			}
		}
	}

	/**
	 * Computes shading
	 * Averages tile weights over a box around each cell
	 */
	public final void computeShading (final byte[][] tiles, final int[][] colors)
	{
		// A sliding box blur over packed weights. columnSums holds, for each row, a running
		// horizontal total. Going down each column, red, grn and blu hold a running vertical total
		// taken from columnSums. The totals are then scaled and read as hue, saturation and
		// lightness. Only columns 11 to width - 11 and rows 5 to height - 6 get a colour; all
		// other cells keep 0.
		int width = mapWidth;
		int height = mapHeight;
		int i, j, red, grn, blu;
		int lower, upper;
		int[] colorCol;
		byte[] enteringTiles;
		byte[] leavingTiles;

		int y;

		// Running column sums
		int[] columnSums = new int[height];

		// Starts every running row total at zero before the horizontal sweep.
		for (i = 0; i < height; i++)
			columnSums[i] = 0;

		// Each step adds the weights of column i + 5 and subtracts those of column i - 5 in every
		// row, so the totals slide one column per step without re-summing the whole box.
		for (i = 5; i < (width-5); i++)
		{
			// Row access optimization
			enteringTiles = tiles[i+5];
			leavingTiles = tiles[i-5];

			for (j = 0; j < height; j++)
			{
				columnSums[j] +=
						(shadeWeights[enteringTiles[j] & 0xFF]
								- shadeWeights[leavingTiles[j] & 0xFF]);
			}

			// Colours are written only once i is more than 10 columns from either edge.
			if (i > 10 && i < (width-10))
			{
				red = 0;
				grn = 0;
				blu = 0;
				colorCol = colors[i];

				for (y = 5; y < (height-5); y++)
				{
					// Going down the column, each row adds the packed total 5 rows ahead and
					// removes the one 5 rows behind, channel by channel, to slide the vertical
					// window.
					lower = columnSums[y - 5];
					upper = columnSums[y + 5];

					// The three channels are separated with shifts and masks: bits 20 and up, bits
					// 10 to 19, and the low 10 bits.
					red += (upper >> 20) - (lower >> 20);
					grn += ((upper >> 10) & 0x3FF) - ((lower >> 10) & 0x3FF);
					blu += (upper & 0x3FF) - (lower & 0x3FF);

					// Cells whose blue total is not positive keep their previous colour, which is
					// 0 unless written earlier.
					if (blu > 0)
					{
						// Each running total is divided by 8533.0 before it is passed as hue,
						// saturation and lightness.
						colorCol[y] =
								hslToRgb (red/8533.0, grn/8533.0, blu/8533.0);
					}
				}
			}
		}
	}

	/**
	 * Converts HSL colour value into RGB
	 */
	public final int hslToRgb (double hue, double saturation, double lightness)
	{
		// With zero saturation, all three channels equal the lightness, giving grey. Otherwise the
		// usual HSL conversion runs with upper bound high and lower bound low.
		double red = lightness, grn = lightness, blu = lightness;

		if (saturation != 0)
		{
			double high, low;
			if (lightness < 0.5)
				high = lightness * (1.0 + saturation);
			else
				high = (lightness + saturation) - (lightness * saturation);
			// For example, hue 0, saturation 1 and lightness 0.25 give high = 0.25 * 2 = 0.5 and
			// low = 0.
			low = 2.0 * lightness - high;

			// Unpack
			double var_T_R = hue + 0.333333333333333333;
			double var_T_G = hue;
			double var_T_B = hue - 0.333333333333333333;
			if (var_T_R > 1) var_T_R -= 1;
			if (var_T_B < 0) var_T_B += 1;

			// Piecewise ramp: rising below 1/6, flat at high up to 1/2, falling until 2/3, then
			// low. In the example, red's offset 1/3 falls in the flat band, so red = 0.5.
			if (6 * var_T_R < 1)
				red = low + (high - low) * 6 * var_T_R;
			else if ((2 * var_T_R) < 1)
				red = high;
			else if ((3 * var_T_R) < 2)
				red = low + (high - low) * (0.6666666666666666 - var_T_R) * 6;
			else
				red = low;

			// In the example, green's offset of 0 gives 6 * 0 < 1, so green = low + 0 = 0.
			if (6 * var_T_G < 1)
				grn = low + (high - low) * 6 * var_T_G;
			else if ((2 * var_T_G) < 1)
				grn = high;
			else if ((3 * var_T_G) < 2)
				grn = low + (high - low) * (0.6666666666666666 - var_T_G) * 6;
			else
				grn = low;

			// In the example, blue's offset -1/3 wraps to 2/3, and 3 * 2/3 is not below 2, so blue
			// = low = 0.
			if (6 * var_T_B < 1)
				blu = low + (high - low) * 6 * var_T_B;
			else if ((2 * var_T_B) < 1)
				blu = high;
			else if ((3 * var_T_B) < 2)
				blu = low + (high - low) * (0.6666666666666666 - var_T_B) * 6;
			else
				blu = low;
		}

		// Each channel is scaled by 256, truncated and packed as 0xRRGGBB; the example gives (int)
		// 128 << 16 = 0x800000.
		return (((int) (red*256))<<16)+(((int) (grn*256))<<8)+(int) (blu*256);
	}

	/**
	 * System requests us to dispose heavy structures for GC
	 */
	@Override
	public final void unloadContent ()
	{
		// Only the references are dropped. Counts such as markerCount and landmarkCount and the
		// static map bounds keep their values.
		try
		{
			shadeWeights = null;
			textureColors = null;

		    colorRows = null;
			indexRows = null;
			styleRows = null;
			shapeRows = null;
			markerRows = null;
			overlayRows = null;

			scaledSprites = null;
			sprites = null;
			font = null;

			markerX = null;
			markerY = null;
			markerSprite = null;
			markerRow = null;
			markerCol = null;
			markerId = null;

			minimapSprite = null;

			landmarkNames = null;
			landmarkMapX = null;
			landmarkMapY = null;
			landmarkType = null;

			panelItems = null;

			// Asks the JVM to collect now. Any Throwable from these steps is swallowed.
			System.gc ();
		}
		catch (Throwable exc)
		{
		}
	}

	/**
	 * Called every tick
	 */
	@Override
	public final void update ()
	{
		// Scroll
		if (keyDown[1] == 1)
		{
			// keyDown entries 1 to 4 scroll by 16 / zoom cells. A cell covers zoom / 2 pixels, so
			// each step is about 8 screen pixels, for example 4 cells at zoom 4.
			viewX -= 16 / zoom;
			needsRedraw = true;
		}
		if (keyDown[2] == 1)
		{
			viewX += 16 / zoom;
			needsRedraw = true;
		}
		if (keyDown[3] == 1)
		{
			viewY -= 16 / zoom;
			needsRedraw = true;
		}
		if (keyDown[4] == 1)
		{
			viewY += 16 / zoom;
			needsRedraw = true;
		}

		// Starting key at 1 enters the loop. It drains queued keys until nextKey returns a value
		// of 0 or less, and that final value matches none of the checks.
		int key = 1;
		while (key > 0)
		{
			key = nextKey();

			if (key == '1')
			{
				// Zoom steps are 3, 4, 6 and 8; drawMap's label lookup needs zoom to equal one of
				// them exactly.
				targetZoom = 3;
				needsRedraw = true;
			}
			if (key == '2')
			{
				targetZoom = 4;
				needsRedraw = true;
			}
			if (key == '3')
			{
				targetZoom = 6;
				needsRedraw = true;
			}
			if (key == '4')
			{
				targetZoom = 8;
				needsRedraw = true;
			}

			if (key == 'k' || key == 'K')
			{
				showPanel = !showPanel;
				needsRedraw = true;
			}
			if (key == 'o' || key == 'O')
			{
				showMinimap = !showMinimap;
				needsRedraw = true;
			}

			// Write snapshot of the map
			if (frame != null && key == 'e')
			{
				// Export runs only when frame is set, as in standalone mode. It renders the whole
				// map at twice its size into an off-screen sprite and writes the raw pixels.
				System.out.println(Strings.table.get(1050));

				// Scaling up keeps drawMap on its overlay path, so shapes, overlays and markers
				// appear in the export. Labels appear only when zoom is at rest.
				final Sprite sprite = new Sprite (mapWidth*2, mapHeight*2);
				sprite.bind();
				drawMap (0, 0, mapWidth,
				         mapHeight, 0, 0, mapWidth*2, mapHeight*2);
				Display.restoreTarget();

				// Three bytes per pixel, so a 1000 by 800 map gives 2000 * 1600 * 3 = 9,600,000
				// bytes.
				byte[] buffer = new byte[sprite.pixels.length * 3];

				int pos = 0;
				for (int i = 0; i < sprite.pixels.length; i++)
				{
					int color = sprite.pixels[i];
					// Writes red, green and blue in that order; the top byte of each pixel is
					// dropped.
					buffer[pos++] = (byte) (color>>16);
					buffer[pos++] = (byte) (color>>8);
					buffer[pos++] = (byte) color;
				}

				System.out.println(Strings.table.get(1069));

				try
				{
					// The file name embeds the exported width and height, joined by table strings.
					BufferedOutputStream out =
					new BufferedOutputStream
					(new FileOutputStream
					 (Strings.table.get(1084) + (mapWidth*2) + Strings.table.get(1089)+(mapHeight*2) + Strings.table.get(1091)));
					out.write(buffer);
					out.close();
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}

				System.out.println(Strings.table.get(1100)+(mapWidth*2) + Strings.table.get(1114)+(mapHeight*2));
			}
		}

		// Scale map
		if (mouseClick == 1)
		{
			// Every click records a possible drag start; the button and toggle checks below set
			// dragX to -1 so that clicks on controls do not pan the map.
			dragX = clickX;
			dragY = clickY;
			dragViewX = viewX;
			dragViewY = viewY;

			// The zoom buttons sit on a strip from y 471 to 503, each 50 pixels wide at x 170,
			// 230, 290 and 350, matching the buttons drawn in render.
			if (clickX > 170 && clickX < 220 && clickY > 503-32 && clickY < 503)
			{
				targetZoom = 3;
				dragX = -1;
			}
			if (clickX > 230 && clickX < 280 && clickY > 503-32 && clickY < 503)
			{
				targetZoom = 4;
				dragX = -1;
			}
			if (clickX > 290 && clickX < 340 && clickY > 503-32 && clickY < 503)
			{
				targetZoom = 6;
				dragX = -1;
			}
			if (clickX > 350 && clickX < 400 && clickY > 503-32 && clickY < 503)
			{
				targetZoom = 8;
				dragX = -1;
			}

			// The panel toggle button spans from panelY + panelHeight down to 503 under the panel.
			// The hit area works whether or not the panel is shown.
			if (clickX > panelX && clickY > panelY+panelHeight
					&& clickX < panelX+panelWidth && clickY < 503)
			{
				showPanel = !showPanel;
				dragX = -1;
			}

			// The minimap toggle sits directly below the minimap in the same way, and is active
			// even while the minimap is hidden.
			if (clickX > miniX && clickY > miniY+miniHeight
			    && clickX < miniX+miniWidth && clickY < 503)
			{
				showMinimap = !showMinimap;
				dragX = -1;
			}

			// Cursor in panel
			if (showPanel)
			{
				// A click anywhere inside the open panel body does not start a drag.
				if (clickX > panelX && clickY > panelY
				        && clickX < panelX+panelWidth && clickY < panelY+panelHeight)
					dragX = -1;

				// Scroll up
				if (clickX > panelX && clickY > panelY
				        && clickX < panelX+panelWidth && clickY < panelY+18)
				{
					// scrollTarget moves in steps of 25 and stays between 0 and 50, so the list
					// has three scroll positions: 0, 25 and 50.
					if (scrollTarget > 0)
						scrollTarget -= 25;
				}
				// Scroll down
				if (clickX > panelX && clickY > panelY+panelHeight-18
				        && clickX < panelX+panelWidth && clickY < panelY+panelHeight)
				{
					if (scrollTarget < 50)
						scrollTarget += 25;
				}
			}

			// Any click triggers a repaint, even one that changed nothing.
			needsRedraw = true;
		}

		// Refresh panel highlighting
		if (showPanel)
		{
			// Hover rows start 26 pixels below the panel top and are 17 pixels tall. Separators
			// skip without advancing panY, as in render, so hover rows line up with drawn rows.
			hoverIndex = -1;

			if (mouseX > panelX && mouseX < panelX+panelWidth)
			{
				int   panY = panelY+21 + 5;
				for (int i = 0; i < 25; i++)
				{
					// Skip seperators
					if (i + scrollOffset < panelItems.length
							&& panelItems[i + scrollOffset].equals(Strings.table.get(669)))
						continue;

					// Catch hovers
					if (mouseY >= panY && mouseY < panY+17)
					{
						// hoverIndex and selectedIndex are indexes into panelItems, not screen
						// rows, so they stay correct while scrolling.
						hoverIndex = i + scrollOffset;

						if (mouseClick == 1)
						{
							selectedIndex = i + scrollOffset;
							// Selecting an item starts a 50-tick flash. render and drawMap blink
							// the matching markers while flashTimer % 10 < 5.
							flashTimer = 50;
						}
					}

					panY += 17;
				}
			}

			// A repaint is requested only when the hovered item actually changes.
			if (hoverIndex != lastHoverIndex)
			{
				lastHoverIndex = hoverIndex;
				needsRedraw = true;
			}
		}

		// Preview area
		if ((mouseHeld == 1 || mouseClick == 1) && showMinimap)
		{
			// A click uses the click point, and a held button follows the mouse, so dragging
			// inside the minimap keeps moving the view.
			int px = clickX;
			int py = clickY;
			if (mouseHeld == 1)
			{
				px = mouseX; py = mouseY;
			}

			if (px > miniX && py > miniY
					&& px < miniX+miniWidth && py < miniY+miniHeight)
			{
				// Centres the view on the minimap point scaled to grid cells: 120 pixels into a
				// 240-wide minimap of a 1280-wide map gives viewX 640.
				viewX = (px-miniX) * mapWidth / miniWidth;
				viewY = (py-miniY) * mapHeight / miniHeight;
				dragX = -1;
				needsRedraw = true;
			}
		}
		// Custom dragging state
		if (mouseHeld == 1 && dragX != -1)
		{
			// The view moves opposite to the mouse by 2 / targetZoom cells per pixel, so the map
			// follows the cursor. The target zoom is used rather than the animated one.
			viewX = dragViewX +
			        (int)((dragX - mouseX) * 2.0 / targetZoom);
			viewY = dragViewY +
			        (int)((dragY - mouseY) * 2.0 / targetZoom);
			needsRedraw = true;
		}

		// Perform zoom animation
		if (zoom < targetZoom)
		{
			// Zoom changes by one thirtieth of its value per tick and is clamped at the target;
			// going from 4 to 6 takes about 13 ticks.
			needsRedraw = true;
			zoom += zoom / 30.0;
			if (zoom > targetZoom)
				zoom = targetZoom;
		}
		if (zoom > targetZoom)
		{
			needsRedraw = true;
			zoom -= zoom / 30.0;
			if (zoom < targetZoom)
				zoom = targetZoom;
		}
		// Perform scroll animation
		if (scrollOffset < scrollTarget)
		{
			// The list scroll animates one item per tick toward scrollTarget.
			needsRedraw = true;
			scrollOffset++;
		}
		if (scrollOffset > scrollTarget)
		{
			needsRedraw = true;
			scrollOffset--;
		}

		// Marker flashing
		if (flashTimer > 0)
		{
			// Each flash tick forces a repaint so the blinking stays visible.
			needsRedraw = true;
			flashTimer--;
		}

		// Keep the viewport inside the map
		final int left   = viewX - (int) (635 / zoom);
		final int top    = viewY - (int) (503 / zoom);
		final int right  = viewX + (int) (635 / zoom);
		final int bottom = viewY + (int) (503 / zoom);
		if (left < 48)      viewX = 48 + (int) (635 / zoom);
		if (top < 48)       viewY = 48 + (int) (503 / zoom);
		if (right > mapWidth-48)  viewX = mapWidth-48-(int)(635/zoom);
		if (bottom > mapHeight-48) viewY = mapHeight-48-(int)(503/zoom);
	}

	/**
	 * Called every frame to redraw the screen
	 */
	@Override
	public final void render ()
	{
		// Only redraw when really necessary
		if (needsRedraw)
		{
			// Resetting frameTimer to 0 means the decrement below takes it to -1, so a freshly
			// drawn frame is pushed in the same call.
			needsRedraw = false;
			frameTimer = 0;

			Screen.clearBuffer();

			// At zoom 4, the source rectangle is 316 by 250 cells stretched over 635 by 503
			// pixels.
			final int viewLeft = viewX - (int) (635 / zoom);
			final int viewTop = viewY - (int) (503 / zoom);
			final int viewRight = viewX + (int) (635 / zoom);
			final int viewBottom = viewY + (int) (503 / zoom);
			drawMap (viewLeft,viewTop,viewRight,viewBottom, 0, 0, 635, 503);

			// Draw preview
			if (showMinimap)
			{
				minimapSprite.drawOpaque (miniX, miniY);
				// The red box is the current view, scaled from grid cells into minimap pixels.
				Screen.blendRect (miniX+miniWidth*viewLeft/mapWidth, miniY+miniHeight*viewTop/mapHeight,
				                  (viewRight-viewLeft)*miniWidth/mapWidth, (viewBottom-viewTop)*miniHeight/mapHeight,
						                  0xFF0000, 128);
				Screen.drawFrame (miniX+miniWidth*viewLeft/mapWidth, miniY+miniHeight*viewTop/mapHeight,
				                  (viewRight-viewLeft)*miniWidth/mapWidth, (viewBottom-viewTop)*miniHeight/mapHeight, 0xFF0000);

				// Blinks on ticks where flashTimer % 10 is 0 to 4 and hides on 5 to 9.
				if (flashTimer > 0 && (flashTimer % 10 < 5))
				{
					for (int i = 0; i < markerCount; i++)
					{
						if (markerId[i] == selectedIndex)
						{
							// Uses the load-time marker list, so selected markers show on the
							// minimap even when they are outside the main view.
							Screen.blendCircle (miniX + miniWidth * markerRow[i] / mapWidth,
							                    miniY + miniHeight * markerCol[i] / mapHeight,
							                    2, 0xFFFF00, 256);
						}
					}
				}
			}

			// Draw panel
			if (showPanel)
			{
				// The top and bottom strips are the scroll-up and scroll-down hit areas that
				// update checks.
				drawButton (panelX, panelY, panelWidth, 18, 0x999999, 0x777777, 0x555555, Strings.table.get(814));
				drawButton (panelX, panelY+18, panelWidth, panelHeight-36, 0x999999, 0x777777, 0x555555, "");
				drawButton (panelX, panelY+panelHeight-18, panelWidth, 18, 0x999999, 0x777777, 0x555555, Strings.table.get(824));

				// Rows start 21 pixels below the panel top, 17 pixels apart, for up to 25 rows.
				int panY = panelY+3+18;
				for (int i = 0; i < 25; i++)
				{
					// The item index selects both a panelItems label and the sprites icon, so it
					// must be in range for both arrays.
					if (i + scrollOffset < sprites.length
					&& i + scrollOffset < panelItems.length)
					{
						// Skip seperators
						if (panelItems[i + scrollOffset].equals(Strings.table.get(669)))
							continue;

					    // The same index serves as the marker sprite index, which ties each list
					    // entry to its map markers.
					    sprites[i + scrollOffset].drawTransparent(panelX + 3, panY);
					    // Black text one pixel lower and to the right acts as a shadow for the
					    // coloured text drawn next.
					    font.drawText(panelItems[i + scrollOffset], panelX + 21, panY + 14, 0x000000);

						int color = 0xFFFFFF;
						if (hoverIndex == i + scrollOffset)
							color = 0xBBAAAA;

						// The flash colour overrides the hover colour.
						if (flashTimer > 0 && (flashTimer % 10 < 5)
								&& selectedIndex == i + scrollOffset)
							color = 0xFFFF00;

					    font.drawText(panelItems[i + scrollOffset], panelX + 20, panY + 13, color);
					}
					// Rows past the end of the list still advance panY, which has no effect
					// because nothing more is drawn.
					panY += 17;
				}
			}

			// Draw preview button
			drawButton (miniX, miniY+miniHeight, miniWidth, 18, colorTop, colorFace, colorBottom, Strings.table.get(834));

			// Draw panel button
			drawButton (panelX, panelY+panelHeight, panelWidth, 18, colorTop, colorFace, colorBottom, Strings.table.get(843));

			// The button for the current target zoom uses the red active colours.
			if (targetZoom == 3)
				drawButton (170, 503-32, 50, 30, colorActiveTop, colorActiveFace, colorActiveBottom, Strings.table.get(847));
			else
				drawButton (170, 503-32, 50, 30, colorTop, colorFace, colorBottom, Strings.table.get(847));

			if (targetZoom == 4)
				drawButton (230, 503-32, 50, 30, colorActiveTop, colorActiveFace, colorActiveBottom, Strings.table.get(851));
			else
				drawButton (230, 503-32, 50, 30, colorTop, colorFace, colorBottom, Strings.table.get(851));

			if (targetZoom == 6)
				drawButton (290, 503-32, 50, 30, colorActiveTop, colorActiveFace, colorActiveBottom, Strings.table.get(855));
			else
				drawButton (290, 503-32, 50, 30, colorTop, colorFace, colorBottom, Strings.table.get(855));

			if (targetZoom == 8)
				drawButton (350, 503-32, 50, 30, colorActiveTop, colorActiveFace, colorActiveBottom, Strings.table.get(859));
			else
				drawButton (350, 503-32, 50, 30, colorTop, colorFace, colorBottom, Strings.table.get(859));
		}
		// Counts down every call; a full push happens on a redraw or after 50 calls without one.
		frameTimer--;

		// Periodically push the whole image to the screen
		if (frameTimer <= 0)
		{
			// Pushes the whole screen image to the display, including frames that were not
			// redrawn.
			Display.drawImage(screenImage, 0,0);
			frameTimer = 50;
		}
	}

	/**
	 * Request component to refresh
	 */
	@Override
	public final void refresh()
	{
		// Setting frameTimer to 0 makes the next render push the image, even if nothing was
		// redrawn.
		frameTimer = 0;
	}

	// Colors of buttons (border)
	public int colorTop = 0x887755, colorFace = 0x776644, colorBottom = 0x665533;
	/**
	 * Colours for the zoom button that matches targetZoom.
	 */
	public int colorActiveTop = 0xAA0000, colorActiveFace = 0x990000, colorActiveBottom = 0x880000;
	/**
	 * Starts true so that the first render draws the map.
	 */
	public boolean needsRedraw = true;
	public int frameTimer;

	/**
	 * Draws nice looking button
	 */
	public final void drawButton (int x, int y, int width, int height, int colorTop, int colorFace, int colorBottom, String text)
	{
		// A one-pixel black border, then a bevel inside it with light top and left edges and dark
		// bottom and right edges.
		Screen.drawFrame (x, y, width, height, 0);
		x++;
		y++;
		width -=2;
		height -=2;

		Screen.fillRect (x,y,width,height, colorFace);
		Screen.hLine (x,y,width, colorTop);
		Screen.vLine (x,y,height, colorTop);
		Screen.hLine (x,y+height-1,width, colorBottom);
		Screen.vLine (x+width-1,y,height, colorBottom);
		// The text is centred and drawn twice, black one pixel down and right, then white, for a
		// shadow; the + 4 lowers the baseline toward the vertical middle.
		font.drawTextCentered (text, x+width/2+1, y+height/2+1+4, 0x000000);
		font.drawTextCentered (text, x+width/2, y+height/2+4, 0xFFFFFF);
	}

	public final void drawMap (
		final int viewLeft, final int viewTop, final int viewRight, final int viewBottom,
		final int screenLeft, final int screenTop, final int screenRight, final int screenBottom)
	{
		// Maps the grid rectangle from viewLeft to viewRight and viewTop to viewBottom onto the
		// screen rectangle. Each cell's pixel span is the gap between consecutive fixed-point
		// positions.
		int w = viewRight-viewLeft;
		int h = viewBottom-viewTop;

		// 16.16 fixed-point pixels per cell. 316 cells onto 635 pixels gives (635 << 16) / 316 =
		// 131694, so cell 0 spans pixels 0 to 2.
		int stepX = ((screenRight-screenLeft)<<16)/w;
		int stepY = ((screenBottom-screenTop)<<16)/h;

		int cX = 0;
		int aX = 0;

		int aY, cY, j;

		int px, py, sx, sy;

		int[] colorCol, indexCol;
		byte[] styleCol;
		int u;

		for (int x = 0; x < w; x++)
		{
			// Calculate stepping
			cX = (stepX*x)>>16;
			aX = (stepX*(x+1))>>16;
			u = aX-cX;

			cX += screenLeft;
			aX += screenLeft;

			// Dont draw empty
			if (u > 0)
			{
				// When scaling down, several cells fall on one pixel column. Only the cell where
				// the pixel boundary advances (u > 0) is read and drawn.
				colorCol = colorRows[x+viewLeft];
				indexCol = indexRows[x+viewLeft];
				styleCol = styleRows[x+viewLeft];

				cY = 0;
				aY = 0;
				for (int y = 0; y < h; y++)
				{
					cY = (stepY*y)>>16;
					aY = (stepY*(y+1))>>16;
					j = aY-cY;

					cY += screenTop;
					aY += screenTop;

					// Dont draw empty
					if (j > 0)
					{
						// Optimize access
						px = cX;
						py = cY;
						sx = aX;
						sy = aY;

						// Check if we should match patterns
						int   val = indexCol[y+viewTop];

						// No texture?
						if (val == 0)
						{
							// An untextured cell gets its shaded colour from computeShading.
							Screen.fillRect (px,py,sx-px,sy-py, colorCol[y+viewTop]);
						}
						else
						{
							// The low two bits of style give a direction and the upper six a
							// pattern number: style 0x25 means pattern 9 and direction 1.
							byte style = styleCol[y+viewTop];
							int p = style&0xFC;
							int dir = style&0x03;
							// Patterns need at least 2 by 2 pixels. Otherwise, or with no pattern,
							// the cell is filled with its texture colour.
							if (p == 0 || u <= 1 || j <= 1)
								Screen.fillRect (px,py,u,j, val);
							else
								fillPattern (Screen.pixels, py * Screen.width + px, colorCol[y+viewTop], val, u, j, p>>2, dir);
						}
					}
				}
			}
		}

		// Overlays are skipped when the map is scaled down
		if (viewRight-viewLeft > screenRight-screenLeft)
			return;

		// Marker cells are only collected in this pass and drawn after every shape and overlay, so
		// their icons sit on top.
		int x, y;
		int value;
		int marks = 0;

		cX = 0;
		aX = 0;
		for (x = 0; x < w; x++)
		{
			cX = (stepX*x)>>16;
			aX = (stepX*(x+1))>>16;
			u = aX-cX;

			// Do not render empty columns
			if (u > 0)
			{
				byte[] shapesCol = shapeRows[x+viewLeft];
				byte[] overlaysCol = overlayRows[x+viewLeft];
				byte[] markerCol = markerRows[x+viewLeft];

				cY = 0;
				aY = 0;
				for (y = 0; y < h; y++)
				{
					cY = (stepY*y)>>16;
					aY = (stepY*(y+1))>>16;
					j = aY-cY;

					// If should draw this area
					if (j > 0)
					{
                        // Shapes
                        int shape = shapesCol[y+viewTop] & 0xFF;
                        if (shape != 0)
                        {
                            // sx and sy are the last pixel column and row of the cell, or its
                            // first pixel when the cell is one pixel wide or tall.
                            sx = u == 1 ? cX : aX-1;
                            sy = j == 1 ? cY : aY-1;
                            int color = 0xCCCCCC;

                            // These shape codes are red variants. Subtracting 4 (2 for the diagonals
                            // 27 and 28) maps them onto the geometry of the plain code.
                            if (   (shape >= 5 && shape <= 8)
                                || (shape >= 13 && shape <= 16)
                                || (shape >= 21 && shape <= 24)
                                || (shape == 27) || (shape == 28))
                            {
                                // For example, shape 14 becomes 10 drawn in red, and 27 becomes
                                // 25.
                                shape -= shape >= 27 ? 2 : 4;
                                color = 0xCC0000;
                            }

                            // Codes 1 to 4 draw the left, top, right or bottom edge. Codes 9 to 12
                            // add a white vertical edge to a coloured horizontal one. Codes 17 to
                            // 20 mark one corner pixel.
                            if (shape == 1)
                                Screen.vLine(cX, cY, j, color);
                            else if (shape == 2)
                                Screen.hLine(cX, cY, u, color);
                            else if (shape == 3)
                                Screen.vLine(sx, cY, j, color);
                            else if (shape == 4)
                                Screen.hLine(cX, sy, u, color);
                            else if (shape == 9)
                            {
                                Screen.vLine(cX, cY, j, 0xFFFFFF);
                                Screen.hLine(cX, cY, u, color);
                            }
                            else if (shape == 10)
                            {
                                Screen.vLine(sx, cY, j, 0xFFFFFF);
                                Screen.hLine(cX, cY, u, color);
                            }
                            else if (shape == 11)
                            {
                                Screen.vLine(sx, cY, j, 0xFFFFFF);
                                Screen.hLine(cX, sy, u, color);
                            }
                            else if (shape == 12)
                            {
                                Screen.vLine(cX, cY, j, 0xFFFFFF);
                                Screen.hLine(cX, sy, u, color);
                            }

                            else if (shape == 17)
                                Screen.hLine(cX, cY, 1, color);
                            else if (shape == 18)
                                Screen.hLine(sx, cY, 1, color);
                            else if (shape == 19)
                                Screen.hLine(sx, sy, 1, color);
                            else if (shape == 20)
                                Screen.hLine(cX, sy, 1, color);

                            else if (shape == 25)
                            {
                                // Code 25 steps up and right from the bottom-left corner, and code
                                // 26 down and right from the top-left, j pixels each, whatever the
                                // width.
                                for (int k = 0; k < j; k++)
                                    Screen.hLine(cX+k, sy-k, 1, color);
                            }
                            else if (shape == 26)
                            {
                                for (int k = 0; k < j; k++)
                                    Screen.hLine(cX+k, cY+k, 1, color);
                            }
                        }

                        // Draw overlay
                        value = overlaysCol[y+viewTop] & 0xFF;
						if (value != 0)
						{
							// The sprite is drawn at twice the cell size, centred on the cell's
							// middle, so overlays spill into the neighbouring cells.
							scaledSprites[value-1].drawScaled (cX-u/2, cY-j/2, u*2, j*2);
						}

						value = markerCol[y+viewTop] & 0xFF;
						if (value != 0)
						{
							// value - 1 becomes the sprites index, and the icon is anchored at the
							// cell centre.
							markerSprite[marks] = value-1;
							markerX[marks] = cX+u/2;
							markerY[marks++] = cY+j/2;
						}
					}
				}
			}
		}

		// Draw marker icons over the map
		for (int i = 0; i < marks; i++)
		{
			// Icons are shifted 7 pixels up and left of the cell centre.
			if (sprites[markerSprite[i]] != null)
				sprites[markerSprite[i]].drawTransparent(markerX[i]-7, markerY[i]-7);
		}

		if (flashTimer > 0)
			for (int i = 0; i < marks; i++)
		{
			// Redraws the selected icons above the rest, with a blinking yellow ring and a white
			// core on alternate five-tick halves.
			if (markerSprite[i] == selectedIndex)
			{
				sprites[markerSprite[i]].drawTransparent(markerX[i]-7, markerY[i]-7);
				if (flashTimer % 10 < 5)
				{
					Screen.blendCircle (markerX[i], markerY[i], 15, 0xFFFF00, 128);
					Screen.blendCircle (markerX[i], markerY[i], 7, 0xFFFFFF, 256);
				}
			}
		}

		// Execute only when zoom is not transition
		if (zoom == targetZoom && showMarkers)
		// Draw the landmark labels
		for (int i = 0; i < landmarkCount; i++)
		{
			// Labels draw only when zoom is at rest, since the label choice below matches exact
			// zoom steps. Positions convert like the view: lx = X - mapX, and Y is flipped through
			// mapY + mapHeight.
			final int decodedX = landmarkMapX[i];
			final int decodedY = landmarkMapY[i];

			// Calculate decoded position
			int   lx = decodedX - mapX;
			int   ly = mapY + mapHeight - decodedY;
			// Linear map from grid cells to screen pixels within the view; points outside the view
			// land off-screen.
			final int fx = screenLeft+(screenRight-screenLeft)*(lx-viewLeft)/(viewRight-viewLeft), fy = screenTop+(screenBottom-screenTop)*(ly-viewTop)/(viewBottom-viewTop);
			final int type = landmarkType[i];
			int    color = 0xFFFFFF;
			Label  label = null;

			// Pick the font by label type and zoom
			if (type == 0)
			{
				// Type 0 uses the smallest labels and type 2 the largest, drawn in orange. Any
				// other type gets no label and is skipped.
				if (zoom == 3) label = label11;
				if (zoom == 4) label = label12;
				if (zoom == 6) label = label14;
				if (zoom == 8) label = label17;
			}
			if (type == 1)
			{
				if (zoom == 3) label = label14;
				if (zoom == 4) label = label17;
				if (zoom == 6) label = label19;
				if (zoom == 8) label = label22;
			}
			if (type == 2)
			{
				color = 0xFFAA00;
				if (zoom == 3) label = label19;
				if (zoom == 4) label = label22;
				if (zoom == 6) label = label26;
				if (zoom == 8) label = label30;
			}

			// Draw the text on the position
			if (label != null)
			{
				String text = landmarkNames[i];

				// Calculate amount of text lines
				int lines = 1;
				// Counts '/' characters to get the line count, which centres the label block
				// vertically.
				for (j = 0; j < text.length(); j++)
					if (text.charAt(j) == '/')
						lines++;

				// Shifts up by half the extra lines and down by half the ascent; 3 lines with line
				// height 20 and ascent 14 give fy - 20 + 7.
				int fy2 = fy - label.getLineHeight() * (lines-1) / 2 + label.getAscent() / 2;

				while (true)
				{
					// Splits at each separator match and draws line by line. substring(pos + 1)
					// steps past exactly one character after the match.
					int pos = text.indexOf(Strings.table.get(864));
					if (pos == -1)
					{
						label.drawText(text, fx, fy2, color, true);
						break;
					}
					else
					{
						label.drawText(text.substring(0, pos), fx, fy2, color, true);
						fy2 += label.getLineHeight();
						text = text.substring(pos+1);
					}
				}
			}
		}

		// Draw grid when applicable
		if (showGrid)
		{
		// Walks the 64-unit source blocks the map covers. Because Y is flipped, each block spans
		// rows ly - 64 to ly on screen.
		for (int camx = mapX/64; camx < (mapX+mapWidth)/64; camx++)
			for (int camy = mapY/64; camy < (mapY+mapHeight)/64; camy++)
			{
				// Calculate point
				int lx = camx*64;
				int ly = camy*64;
				lx = lx - mapX;
				ly = mapY + mapHeight - ly;
				px = screenLeft+(screenRight-screenLeft)*(lx-viewLeft)/(viewRight-viewLeft);
				py = screenTop+(screenBottom-screenTop)*(ly-64-viewTop)/(viewBottom-viewTop);
				sx = screenLeft+(screenRight-screenLeft)*(lx+64-viewLeft)/(viewRight-viewLeft);
				sy = screenTop+(screenBottom-screenTop)*(ly-viewTop)/(viewBottom-viewTop);
				Screen.drawFrame (px, py, sx-px, sy-py, 0xFFFFFF);

				// Draw text in the right bottom
				font.drawTextRight (camx+Strings.table.get(866)+camy, sx-5, sy-5, 0xFFFFFF);

				// A fixed column of blocks gets an extra red caption in the middle.
				if (camx == 33 && (camy >= 71 && camy <= 73))
				    font.drawTextCentered (Strings.table.get(868), (sx+px)/2, (sy+py)/2, 0xFF0000);
			}
		}
	}

	/**
	 * Fills a cell split diagonally or in half between two colours
	 */
	public final void fillPattern
			(int[] buffer, int i, int colorA, int colorB, int w, int h, int p, int s)
	{
		// Writes a w by h cell straight into the pixel buffer from offset i; spread jumps from the
		// end of one row to the start of the next. colorA is the shaded base and colorB the
		// texture colour, and the whole cell has to lie inside the buffer.
		int spread = Screen.width - w;
		int x, y;

		// Patterns 9, 10 and 11 reuse 1 and 8 with the direction rotated; for example, pattern 9
		// with direction 3 becomes pattern 1 with (3 + 1) & 3 = 0.
		if (p == 9)
		{
			p = 1;
			s = s+1 & 3;
		}
		if (p == 10)
		{
			p = 1;
			s = s+3 & 3;
		}
		if (p == 11)
		{
			p = 8;
			s = s+3 & 3;
		}

		// Pattern 1 is a 45-degree split comparing x with y directly, whatever the cell's aspect.
		// Direction 0 colours the lower-left triangle with colorB, 1 the upper-left, 2 the
		// upper-right and 3 the lower-right. A 3 by 3 cell in direction 0 gives rows BAA, BBA,
		// BBB.
		if (p == 1)
		{
			if (s == 0)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
		else
		if (p == 2)
		{
			// Patterns 2 to 5 are shallow or steep splits using y >> 1 or y << 1. Their directions
			// mirror the cell by counting x or y down instead of up.
			if (s == 0)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = 0; y < h; y++)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x <= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = h-1; y >= 0; y--)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x >= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
		else
		if (p == 3)
		{
			if (s == 0)
				for (y = h-1; y >= 0; y--)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x <= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = 0; y < h; y++)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x >= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
		else
		if (p == 4)
		{
			if (s == 0)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = 0; y < h; y++)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x >= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = h-1; y >= 0; y--)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x <= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
		else
		if (p == 5)
		{
			if (s == 0)
				for (y = h-1; y >= 0; y--)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x >= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y >> 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = 0; y < h; y++)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x <= y << 1)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
		else
		if (p == 6)
		{
			// Pattern 6 splits the cell in half: left, top, right or bottom. w / 2 truncates and
			// the middle column goes to colorB, so a 4-wide cell in direction 0 gives 3 B pixels
			// and 1 A pixel per row.
			if (s == 0)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= w/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (y <= h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= w/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (y >= h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
		else
		if (p == 7)
		{
			// Pattern 7 colours a small triangle at a corner, cut by a diagonal shifted down by h
			// / 2, with colorB.
			if (s == 0)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x <= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = h-1; y >= 0; y--)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x <= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = 0; y < h; y++)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x <= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
		else
		if (p == 8)
		{
			// Pattern 8 uses the same shifted diagonal as pattern 7 but gives colorB to the large
			// side, so the two patterns split a cell along one line with their colours swapped.
			if (s == 0)
				for (y = 0; y < h; y++)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 1)
				for (y = h-1; y >= 0; y--)
				{
					for (x = 0; x < w; x++)
					{
						if (x >= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 2)
				for (y = h-1; y >= 0; y--)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x >= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
			else
			if (s == 3)
				for (y = 0; y < h; y++)
				{
					for (x = w-1; x >= 0; x--)
					{
						if (x >= y-h/2)
							buffer[i++] = colorB;
						else
							buffer[i++] = colorA;
					}
					i += spread;
				}
		}
	}

	/**
	 * 61 panel entries. Entry i pairs with sprites[i] as its icon and with marker ids equal to i.
	 * The entry taken from table index 669 is the separator that both panel loops skip.
	 */
	public String[] panelItems =
	{
	    Strings.table.get(1), Strings.table.get(15), Strings.table.get(26), Strings.table.get(37), Strings.table.get(46),
		Strings.table.get(58),
		Strings.table.get(63), Strings.table.get(75),
		Strings.table.get(87), Strings.table.get(99), Strings.table.get(107), Strings.table.get(113),
		Strings.table.get(129), Strings.table.get(137),
		Strings.table.get(148), Strings.table.get(163), Strings.table.get(178), Strings.table.get(192),
		Strings.table.get(205), Strings.table.get(217), Strings.table.get(223), Strings.table.get(233), Strings.table.get(242),
		Strings.table.get(251), Strings.table.get(265), Strings.table.get(277),
		Strings.table.get(290), Strings.table.get(303), Strings.table.get(316), Strings.table.get(327), Strings.table.get(339),
		Strings.table.get(352), Strings.table.get(360), Strings.table.get(370), Strings.table.get(378), Strings.table.get(389),
		Strings.table.get(404), Strings.table.get(414),
		Strings.table.get(427), Strings.table.get(437), Strings.table.get(450), Strings.table.get(464), Strings.table.get(475),
		Strings.table.get(489), Strings.table.get(498),
		Strings.table.get(510), Strings.table.get(525), Strings.table.get(537), Strings.table.get(548), Strings.table.get(559),
		Strings.table.get(576), Strings.table.get(592), Strings.table.get(606), Strings.table.get(620), Strings.table.get(634), Strings.table.get(648), Strings.table.get(654),
	    Strings.table.get(669),
		Strings.table.get(673), Strings.table.get(686), Strings.table.get(691)
	};

	/**
	 * Label fonts by pixel size, chosen in drawMap by landmark type and zoom.
	 */
	public Label label11, label12, label14, label17, label19, label22, label26, label30;
	/**
	 * Per-frame marker positions and sprite indexes, refilled by every overlay pass of drawMap.
	 */
	public int[] markerX = new int[2000];
	public int[] markerY = new int[2000];
	public int[] markerSprite = new int[2000];

	/**
	 * The load-time list of marker cells from decodeLayers, counted by markerCount and used for
	 * the minimap flash.
	 */
	public int[] markerRow = new int[2000];
	public int[] markerCol = new int[2000];
	public int[] markerId = new int[2000];

	/**
	 * The panel sits 5 pixels from the left and 13 from the top, 140 by 470 pixels, with its
	 * toggle button below it from y 483 to 503.
	 */
	public int panelX = 5, panelY = 13, panelWidth = 140, panelHeight = 470;
	public int scrollOffset, scrollTarget;
	public boolean showPanel = false;
	/**
	 * Indexes into panelItems, with -1 meaning none.
	 */
	public int hoverIndex = -1, lastHoverIndex = -1, selectedIndex = -1;
	public int flashTimer;

	public boolean showMinimap = false;

	/**
	 * dragX of -1 means the current press does not pan the map.
	 */
	public int dragX, dragY, dragViewX, dragViewY;

	/**
	 * Static toggles read by drawMap; nothing in this class changes them.
	 */
	public static boolean showGrid = false;
	public static boolean showMarkers = true;

	public int markerCount;

	public int landmarkCount;
	/**
	 * Fixes the length of the landmark arrays when the instance is created.
	 */
	public int landmarkCapacity = 1000;
	public String[] landmarkNames = new String[landmarkCapacity];
	public int[] landmarkMapX = new int[landmarkCapacity];
	public int[] landmarkMapY = new int[landmarkCapacity];
	public int[] landmarkType = new int[landmarkCapacity];
	public int miniX, miniY;
	public int miniWidth, miniHeight;
	public Sprite minimapSprite;

	/**
	 * zoom is the animated value and targetZoom the step it moves toward; one cell spans zoom / 2
	 * screen pixels.
	 */
	public double zoom = 4, targetZoom = 4;
    /**
     * mapX and mapY are the source origin and mapWidth and mapHeight the grid size; viewX and
     * viewY are the view centre in grid cells.
     */
    public static int mapX, mapY, mapWidth, mapHeight, viewX, viewY;

	/**
	 * Loads single large resource entry from filesystem or remotely
	 */
	public final ResourceArchive loadResource ()
	{
		// Tries the local file first. If anything fails, it downloads the bytes and, when a data
		// directory was found, saves a copy for later runs.
		byte[] buffer = null;
		String path = null;

		try
		{
			// Read there first
			path = findDataDirectory();
			// The data directory is looked up before reading, so a cache path is known if the read
			// throws.
			buffer = FileLoader.readFile (Strings.table.get(1291));

			return new ResourceArchive (buffer);
		}
		catch (Throwable exc)
		{
			// loadBytes returns null when the download fails, and that null is passed on to
			// ResourceArchive below.
			buffer = loadBytes();

			// Keep a local copy when possible
			if (path != null && buffer != null)
			{
				// A failed cache write is ignored; the downloaded bytes are still used.
				try
				{
					writeFile (path+Strings.table.get(1304), buffer);
				}
				catch (Throwable exc2)
				{}
			}
		}

		return new ResourceArchive (buffer);
	}

	/**
	 * Load byte stream
	 * If we run standalone, read it locally, else read it remotely
	 */
	public final byte[] loadBytes ()
	{
		// Reading starts at 0 percent on the loading screen.
		showProgress (0, Strings.table.get(1318));

		// Assemble the remote file name
		String file = "";
		// The remote file name is joined from the ResourceName parts in order.
		for (int i = 0; i < ResourceName.parts.length; i++)
			file += ResourceName.parts[i];

		try
		{
		    final DataInputStream dataInputStream;

			// Offline mode
			if (frame != null)
				dataInputStream = new DataInputStream
                    (new FileInputStream (Strings.table.get(1291)));

			// Read remotely
			else
				dataInputStream = new DataInputStream (
				    new URL (getCodeBase(),
                    Strings.table.get(1333) + file + Strings.table.get(1251)).openStream());

			// Load map incrementally
			int lastProgress = 0;
			int bytesRead = 0, progress = 0;
			int count;
			// Exactly this many bytes are read. A stream that ends early throws, which sends
			// control to the catch below.
			final byte[] buffer = new byte[342273];
			while (bytesRead < buffer.length)
			{
				// Each read asks for at most 1000 bytes and no more than what remains.
				count = buffer.length-bytesRead;

				// Read in chunks of at most 1000 bytes
				if (count > 1000)
					count = 1000;

				count = dataInputStream.read (buffer, bytesRead, count);
				// A negative count means the stream ended before the buffer was full.
				if (count < 0)
					throw new IOException (Strings.table.get(1342));

				// Buffer progress
				bytesRead += count;
				// Integer percent: 171137 of 342273 bytes gives 49, and the screen updates only
				// when the percent changes.
				progress = 100 * bytesRead / buffer.length;
				if (progress != lastProgress)
					showProgress (progress, Strings.table.get(1354) + progress + Strings.table.get(1369));

				lastProgress = progress;
			}

			// Close connection for good
			dataInputStream.close();

			return buffer;
		}
		catch (IOException exc)
		{
			// On an IOException, it prints a message and trace and returns null.
			System.out.println(Strings.table.get(1371));
			exc.printStackTrace();
		}

		return null;
	}

	/**
	 * Find or create the folder that would store the resource
	 */
	public final String findDataDirectory ()
	{
		// Candidate roots are tried in order; the final empty string means a path relative to the
		// working directory.
		final String[] paths =
		{
			Strings.table.get(1398),
			Strings.table.get(1410),
			Strings.table.get(1420),
			Strings.table.get(1432),
			Strings.table.get(1442),
			Strings.table.get(1454),
		 	Strings.table.get(1464),
			Strings.table.get(1476),
			Strings.table.get(1486),
			Strings.table.get(1490),
			Strings.table.get(1493),
			""
		};

		// Name of the data folder
		final String fname = Strings.table.get(1499);

		// A root that does not exist, or a folder that cannot be created, throws inside the try,
		// and the loop moves on to the next root.
		for (int i = 0; i < paths.length; i++)
		{
			try
			{
				// See if the drive exists
				if (paths[i].length() > 0)
					if (!new File (paths[i]).exists())
						throw new IOException ("");

				// Create the folder when missing
				File file = new File
					(paths[i]+fname);
				if (!file.exists())
					if (!file.mkdir())
						throw new IOException ("");

				// Returns the root, the folder name and a trailing table string, so callers append
				// a file name directly.
				return paths[i] + fname + Strings.table.get(864);
			}
			catch (Exception exc)
			{}
		}

		// null means no candidate root worked, and loadResource then skips caching.
		return null;
	}

	/**
	 * Save data into a file
	 * @throws IOException
	 */
	public final void writeFile (String fname, byte[] data) throws IOException
	{
		// Creates or overwrites the file and writes the whole array in one call.
		final FileOutputStream fout = new FileOutputStream (fname);
		fout.write (data, 0, data.length);
		fout.close();
	}
}
