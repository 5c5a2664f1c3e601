import java.io.DataInputStream;
import java.util.Vector;

// Level data and collision system.
// Handles tile layers, the tiled background and cell-based collision detection.
public final class TileMap
{
	public TileMap()
	{
	}
	
	// Loads map data from Level Container File
	public final void loadLevel(
	final int levelIndex  // Index of the map level
	)
	{
		// Reset the resource usage flags
		game = Game.instance;
		// One flag per resource type; markType ignores ids outside 0..54, so every loop over this
		// array stops at 55.
		typeUsed = new boolean[ 55 ];
		
		// Drop the previous level's objects and their occupancy cache
		objectData = null;
		invalidateCache();
		
		try
		{
			// Any read failure lands in the empty catch below, so a short or missing entry still
			// loads the marked types and keeps whatever fields were already read.
			DataInputStream stream = GameScreen.openResource( "/Levels.bin", levelIndex );
			
			// Load base properties
			// Reads tileSetId
			tileSetId = stream.readShort();
			
			// Mark resources used to load and release them after that
			markType( tileSetId >> 8 );
			
			/*********************
			* Read layer data
			**********************/
			// Create the layer start indices
			layerStarts = new int[4];
			
			// Create the layer flags
			layerFlags = new byte[3];
			
			/**********************************
			* Read cell data information
			***********************************/
			
			// Read the cell count of each layer
			for ( int i = 0; i < 3; i++ )
			{
				// Reads cellCount
				layerStarts[ i+1 ] = cellCount = layerStarts[ i ]+stream.readShort();
				
				// Write the current flag
				layerFlags[ i ] = 0x00;
			}
			
			// Load encoded cells in batch
			tileData = new short[ cellCount * 3 ];
			
			// Init the cell flags
			cellFlags = new byte[ cellCount + 7 >> 3 ];
			
			int rIdx, wIdx;
			
			// Read all cells
			wIdx = rIdx = 0;
			
			// Cells of all three layers are stored back to back; cellCount is the running total
			// after the last layer, e.g. layer sizes 4, 2, 5 give layerStarts 0, 4, 6, 11 and
			// cellCount 11.
			while ( rIdx < cellCount )
			{
				/*************************************
				* Read cell information:
				*  - X (short)
				*  - Y (short)
				*  - Type (short)
				**************************************/
				
				// X
				tileData[ wIdx + 0 ] = stream.readShort();
				
				// Y
				tileData[ wIdx + 1 ] = stream.readShort();
				// Type
				tileData[ wIdx + 2 ] = stream.readShort();
				
				/**************************************
				* Mark the definition type of this cell
				***************************************/
				
				markType( tileData[ wIdx + 2 ] >> 8 );
				
				// Load the next data
				rIdx++;
				// Each cell takes three shorts, so cell 5 starts at index 15.
				wIdx = rIdx * 3;
			}
			
			// Load map dimensions
			// Reads columns
			columns = stream.readShort();
			// Reads rows
			rows = stream.readShort();
			// Reads cellWidth
			cellWidth = stream.readInt();
			// Reads cellHeight
			cellHeight = stream.readInt();
			
			// Load map objects
			// Reads objectCount
			byte objectCount = stream.readByte();
			
			// If has map objects
			if ( objectCount > 0 && columns > 0 && rows > 0 )
			{
				// Allocate mem for the pool of map objects
				objectTypes = new byte[ objectCount * 2 ];
				
				// Init object list
				objectData = new Vector( objectCount );
				
				// Read all map objects
				for ( int i = 0; i < objectCount; i++ )
				{
					/**************************************
					* Read object properties:
					*  - Type
					***************************************/
					
					// Save the type
					// Reads objectTypes[ i*2+0 ]
					objectTypes[ i * 2 + 0 ] = stream.readByte();
					
					// Init object states
					objectTypes[ i * 2 + 1 ] = 0x00;
					
					// Read the type-dependent extra data
					// Bitmask map
					if ( objectTypes[ i * 2 + 0 ] == 0x01 && columns > 0 && rows > 0 )
					{
						// Load directly into memory the bitmask map
						byte objectData[] = new byte[ ( columns * rows )>>2 ];
						
						// The bitmask packs four 2-bit cells per byte, so a 10 x 8 map reads 80 >>
						// 2 = 20 bytes; readFully throws if the stream ends first.
						stream.readFully( objectData );
						
						// Add new object information
						this.objectData.addElement( objectData );
					}
					
					// Rectangle
					if ( objectTypes[ i * 2 + 0 ] == 0x02 )
					{
						// Calc bounds the map objects
						short objectData[] = new short[ 4 ];
						
						objectData[ 0 ] = stream.readShort();
						objectData[ 1 ] = stream.readShort();
						// Slots 2 and 3 hold the right and bottom edges, turning the stored width
						// and height into exclusive bounds for fillRect.
						objectData[ 2 ] = ( short )( objectData[ 0 ] + stream.readShort() );
						objectData[ 3 ] = ( short )( objectData[ 1 ] + stream.readShort() );
						
						// Add new object information
						this.objectData.addElement( objectData );
					}
				}
			}
			
			// Objects of types other than 1 and 2 add no element to objectData, so later vector
			// indices line up with objectTypes only while every object is of type 1 or 2.
			stream.close();
		}
		catch ( Exception e )
		{
		}
		
		// Load the resources used by the map
		for ( int i = 0; i < 55; i++ )
		{
			if ( typeUsed[ i ] )
			{
				// Runs after the stream is closed, and also after a read failure, so partially
				// marked types are still loaded.
				Game.loadType( i );
			}
		}
		
		// Get the tileset information
		if ( tileSetId != -1 )
		{
			// Load the tiled layout properties
			tileWidth = Game.getFrameWidth( tileSetId );
			// The background loop in paintLayer steps by these sizes and would never advance if
			// either were zero.
			tileHeight = Game.getFrameHeight( tileSetId );
		}
		
		// Pass the cell dimensions on as the grid size
		Game.gridWidth = cellWidth;
		// Runs even when the tileset is -1 or reading failed, so the grid takes whatever cell size
		// is held.
		Game.gridHeight = cellHeight;
	}
	
	// Activates the resources used in this map
	public final void activateTypes()
	{
		for ( int i = 0; i < 55; i++ )
		{
			if ( typeUsed[ i ] )
			{
				Game.activateType( i );
			}
		}
	}
	
	// Marks a static type as used/required. Invalid types are ignored.
	private void markType(
	final int type  // Required static resource type identifier.
	)
	{
		if ( type >= 0 && type < 55 )
		{
			typeUsed[ type ] = true;
		}
	}
	
	// Calculate the bounds associated to a map index. The array
	// for filling is associated to an offset
	protected final void fillCellBounds(
	final int cellIndex,   // Cell index on level
	final int[] bounds   // Buffer for calculating the bounds
	)
	{
		final int offset = cellIndex * 3;
		
		// Calculate the bounds
		Game.getFrameBounds( tileData[ offset + 2 ], tileData[ offset + 0 ], tileData[ offset + 1 ], bounds );
	}
	
	// Paints a map layer (background included on the bottom layer)
	public final void paintLayer(
	final GraphicsBase g,         // Render target.
	final byte layer  // Layer identifier: 0, 3 or 4 select a layer.
	)
	{
		// Select layer depending on priority
		int layerSlot = 3;
		
		// Only layer ids 0, 3 and 4 map to slots 0..2; any other id leaves slot 3, which draws
		// nothing.
		if ( layer == 0 )
		{
			// The bottom layer
			layerSlot = 0;
		}
		else if ( layer == 3 )
		{
			layerSlot = 1;
		}
		else if ( layer == 4 )
		{
			layerSlot = 2;
		}
		
		// If a valid layer is selected
		if ( layerSlot != 3 && getLayerFlag( layerSlot ) == 0x00 )
		{
			// Extract view information from graphics
			// Calculate the region to render
			int l = g.clipX();  // Ext. x
			int t = g.clipY();  // Ext. y
			int r = l + g.clipWidth();  // Ext. right
			int d = t + g.clipHeight();  // Ext. bottom
			
			// Left, top, right and bottom of the clip, right and bottom exclusive.
			final int paintRegionLimits[] = { l, t, r, d };
			
			// Draw the background on the bottom layer
			if ( layerSlot == 0x00 && tileSetId != -1 )
			{
				// Calculate offsets for this background
				final int tx = GameScreen.floorDiv( paintRegionLimits[ 0 ], tileWidth ) * tileWidth;
				// The start is snapped down to a tile boundary so partly visible tiles at the left
				// and top edges are drawn too, e.g. clip x 37 with tiles of 16 starts at 32.
				final int tr = paintRegionLimits[ 2 ];
				final int ty = GameScreen.floorDiv( paintRegionLimits[ 1 ], tileHeight ) * tileHeight;
				final int td = paintRegionLimits[ 3 ];
				
				// Draw all the background tiles that cover the
				// area of the invalidated rectangle
				int tileX, tileY;
				
				tileX = tx;
				tileY = ty;
				
				// Draw the column
				while ( tileX < tr )
				{
					// Draw the row
					while ( tileY < td )
					{
						// Draw the single background tile
						Game.drawFrame( g, tileSetId, tileX, tileY, tileY );
						
						tileY += tileHeight;
					}
					
					tileX += tileWidth;
					// The row restarts at the snapped top for every column.
					tileY = ty;
				}
			}
			
			int i, j;
			
			// Render cells on the layer
			i = layerStarts[ layerSlot ];
			// The end index is the next layer's start, so slot 2 reads layerStarts[3], which holds
			// the total cell count.
			j = layerStarts[ layerSlot + 1 ];
			
			for ( ; i < j; i++ )
			{
				// If this cell is not hidden
				if ( getCellFlag( i ) == 0x00 )
				{
					final int offset0 = i * 3;
					
					// Draw this type of cell
					Game.drawFrame( g, tileData[ offset0 + 2 ], tileData[ offset0 + 0 ], tileData[ offset0 + 1 ], tileData[ offset0 + 1 ] );
				}
			}
		}
	}
	
	
	// Private collision information
	
	protected short columns;  // Map's width in cells
	protected short rows;  // Map's height in cells
	protected int cellWidth;  // Cell width in pixels
	protected int cellHeight;  // Cell height in pixels
	protected int[] layerStarts;  // Index of the first cell of each layer in the tile data
	protected byte[] objectTypes;  // 2 bytes per object: type, state.
											// Its vector of objects is saved separately depending on its type
	// The occupancy cache consists in a map of cell states to
	// enable fast collision detection against the map's objects.
	// It is generated merging together the information of all
	// the map's objects
	
	// Performance buffers for collision detection
	protected static int[] queryRect = new int[ 0x05 ];
	/**
	 * Shared static scratch buffers, so collision queries must not run on more than one thread or
	 * map at a time.
	 */
	protected static int[] cellRect = new int[ 0x05 ];
	protected static int[] objectRect = new int[ 0x05 ];
	public static byte collisionMode;
	
	protected Game game;

	/****************************
	* Map layout
	*****************************/

	// Cell information, three shorts per cell: x, y, type
	protected short[] tileData;
	protected byte[] layerFlags;  // Layer local visibility
	protected byte[] cellFlags;  // Cell local visibility
	protected int cellCount;  // Number of cells

	protected short tileSetId;  // Tileset identifier
	protected short tileWidth;  // Width of the tiles
	protected short tileHeight;  // Height of the tiles

	// Local container of information requirements
	// Resources types required by the map ( for load/activate )
	protected boolean[] typeUsed;
	// Object buffer, depending on type, different data is extracted from it
	protected Vector objectData;

	// Selects the corner resolution used by collision queries
	protected static int collisionPass;
	
	
	// Private map collision functions

	// Resolves a colliding corner cell on the X pass
	private boolean resolveCornerX(
	final int column,  // Column of the corner on the map
	final int row
	)
	{
		// Only oriented corner cells are resolved
		if ( collisionMode != 3 )
		{
			// Any occupied cell whose value is not 3 blocks outright; only value-3 cells get the
			// diagonal test below.
			return true;
		}
		
		// And if the left corner, only test for the empty area between the rectangle
		// and the box
		if ( isSolid( column - 1, row ) && isSolid( column, row - 1 ) )
		{
			// In case it is outside the empty area, allow it to move
			if ( objectRect[ 1 ] < cellRect[ 3 ] - objectRect[ 0 ] + cellRect[ 0 ] )
			{
				return true;
			}
			
			// If the right corner, only test for the empty area between the rectangle
			// and the box
		}
		else if ( isSolid( column + 1, row ) && isSolid( column, row - 1 ) )
		{
			if ( objectRect[ 1 ] - cellRect[ 1 ] < objectRect[ 2 ] - cellRect[ 0 ] )
			{
				return true;
			}
			
			// If the right corner, only test for the empty area between the rectangle
			// and the box
		}
		else if ( isSolid( column + 1, row ) && isSolid( column, row + 1 ) )
		{
			if ( objectRect[ 3 ] > cellRect[ 3 ] - objectRect[ 2 ] + cellRect[ 0 ] )
			{
				return true;
			}
			
			// If the left corner, only test for the empty area between the rectangle
			// and the box
		}
		else if ( isSolid( column - 1, row ) && isSolid( column, row + 1 ) )
		{
			if ( objectRect[ 3 ] - cellRect[ 1 ] > objectRect[ 0 ] - cellRect[ 0 ] )
			{
				return true;
			}
		}
		
		return false;
	}

	// Resolves a colliding corner cell on the Y pass
	private boolean resolveCornerY(
	final int column,  // Column of the corner on the map
	final int row
	)
	{
		// Midpoints of the query box, used to pick which half of a corner cell the box's centre
		// lies in.
		final int halfQueryX = ( queryRect[ 0 ] + queryRect[ 2 ] ) / 2;
		final int halfQueryY = ( queryRect[ 1 ] + queryRect[ 3 ] ) / 2;

		/*
		 * Slope corners
		 */
		if ( collisionMode == 3 )
		{
			// Slope collision
			if ( isSolid( column - 1, row ) && isSolid( column, row - 1 ) )
			{
				if ( halfQueryX >= cellRect[ 0 ] && halfQueryY >= cellRect[ 1 ] )
				{
					return ( queryRect[ 0 ] + halfQueryY ) < ( cellRect[ 0 ] + cellRect[ 3 ] );
				}
			}
			else if ( isSolid( column + 1, row ) && isSolid( column, row - 1 ) )
			{
				if ( halfQueryX < cellRect[ 2 ] && halfQueryY >= cellRect[ 1 ] )
				{
					return ( -halfQueryX + queryRect[ 1 ] ) < ( -cellRect[ 0 ] + cellRect[ 1 ] );
				}
			}
			else if ( isSolid( column + 1, row ) && isSolid( column, row + 1 ) )
			{
				if ( halfQueryX < cellRect[ 2 ] && halfQueryY < cellRect[ 3 ] )
				{
					return ( halfQueryX + queryRect[ 3 ] ) > ( cellRect[ 0 ] + cellRect[ 3 ] );
				}
			}
			else if ( isSolid( column - 1, row ) && isSolid( column, row + 1 ) )
			{
				if ( halfQueryX >= cellRect[ 0 ] && halfQueryY < cellRect[ 3 ] )
				{
					return ( -queryRect[ 0 ] + halfQueryY ) > ( -cellRect[ 0 ] + cellRect[ 1 ] );
				}
			}
		}
		
		// Attempt to resolve the collision on the vertical axis
		if ( objectRect[ 3 ] - objectRect[ 1 ] >= ( queryRect[ 2 ] - queryRect[ 0 ] ) / 2 - ( objectRect[ 2 ] - objectRect[ 0 ] ) )
		{
			return true;
		}
		
		if ( halfQueryX >= objectRect[ 0 ] && halfQueryX < objectRect[ 2 ] )
		{
			return true;
		}
		
		if ( halfQueryY >= objectRect[ 1 ] && halfQueryY < objectRect[ 3 ] )
		{
			return true;
		}
		
		return false;
	}
	
	
	// Querying methods, for data handling
	
	// Checks whether a square area collides with the map's objects
	public final boolean queryCollision(
	final int x,  // Center of the area on the map
	final int y,
	final int areaSize  // Half size of the area
	)
	{
		// Reset so a query that returns early leaves mode 0 behind.
		collisionMode = 0;
		
		if ( objectData == null )
		{
			return false;
		}
		
		// The cache is rebuilt lazily after setObjectState invalidates it.
		if ( !hasCache() )
		{
			// Generate the occupancy cache
			buildCache();
		}
		
		int u, v;
		
		// Build the query with the box
		// Depending on the size of the rectangle, multiple
		// cells will be rerieved
		queryRect[ 0 ] = ( x - areaSize );
		queryRect[ 2 ] = ( x + areaSize );
		
		queryRect[ 1 ] = ( y - areaSize );
		queryRect[ 3 ] = ( y + areaSize );
		
		// Transform from coordinates to map indices
		
		// Clip the cells to iterate over
		
		// Test each cell in the range
		final int leftCell = Math.max( GameScreen.floorDiv( queryRect[ 0 ], cellWidth ), 0 );
		// Cell ranges are clamped to the map, so queries partly off the map test only the cells
		// inside it.
		final int rightCell = Math.min( GameScreen.floorDiv( queryRect[ 2 ], cellWidth ), columns - 1 );
		final int topCell = Math.max( GameScreen.floorDiv( queryRect[ 1 ], cellHeight ), 0 );
		final int bottomCell = Math.min( GameScreen.floorDiv( queryRect[ 3 ], cellHeight ), rows - 1 );
		
		for ( v = leftCell; v <= rightCell; v++ )
		{
			for ( u = topCell; u <= bottomCell; u++ )
			{
				// Only test valid cells
				if ( !isSolid( v, u ) )
				{
					// Non-solid cells are skipped before computing bounds, which keeps empty areas
					// cheap.
					continue;
				}
				
				// The cell is in local coordinates, for
				// effective calculations of col. resolution
				cellRect[ 0 ] = v * cellWidth;
				cellRect[ 2 ] = cellRect[ 0 ] + cellWidth;
				cellRect[ 1 ] = u * cellHeight;
				cellRect[ 3 ] = cellRect[ 1 ] + cellHeight;
				
				// Intersect the query with the cell
				if ( GameScreen.intersectBoxes( queryRect, cellRect, objectRect ) )
				{
					// Let the corner resolution of the current pass decide
					if ( 0 == collisionPass && resolveCornerX( v, u ) )
					{
						return true;
					}
					if ( 1 == collisionPass && resolveCornerY( v, u ) )
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	// Returns true if the cell selected is occupied in the cache
	private boolean isSolid(
	final int u,  // Index of the cell to check
	final int v
	)
	{
		// Side effect: every call records the last tested cell's value in the static
		// collisionMode, which the corner resolvers read.
		collisionMode = cellValue( u, v );
		
		if ( 0 != collisionMode )
		{
			return true;
		}
		
		return false;
	}
	
	// Sets the object state
	public final void setObjectState(
	final int objIndex,  // Object index to change
	final byte objState  // New object state
	)
	{
		// Set the object state
		objectTypes[ ( objIndex << 1 ) + 1 ] = objState;
		
		// Invalidate the cache on preview
		invalidateCache();
	}
	
	// Gets the object state
	private byte getObjectState(
	final int i  // Object index to check
	)
	{
		return objectTypes[ 2 * i + 1 ];
	}
	
	// Sets the layer state
	public final void setLayerFlag(
	final int i,  // Layer index to change
	final byte v  // New layer state
	)
	{
		// Set the layer state
		layerFlags[ i ] = v;
	}
	
	// Gets the layer state
	private byte getLayerFlag(
	final int i  // Layer index to check
	)
	{
		return layerFlags[ i ];
	}
	
	// Sets the cell visibility state
	public final void setCellFlag(
	final int i,  // Cell index to change
	final byte s  // New cell state
	)
	{
		// Set the cell state
		if ( s == 0x01 )
		{
			// Eight cells per byte, cell i at bit i & 7 of byte i >> 3; values other than 0 and 1
			// change nothing.
			cellFlags[ i >> 3 ] |= ( 0x01 << ( i & 0x07 ) );
		}
		
		if ( s == 0x00 )
		{
			cellFlags[ i >> 3 ] &= ~( 0x01 << ( i & 0x07 ) );
		}
	}
	
	// Gets the cell visibility state
	private byte getCellFlag(
	final int i  // Index of the cell to check
	)
	{
		// Get the cell state
		if ( ( ( cellFlags[ i >> 3 ] >> ( i & 0x07 ) ) & 0x01 ) == 0x01 )
		{
			return 0x01;
		}
		
		return 0;
	}
	
	/***********************************
	* Private state functions
	*************************************/
	
	// Invalidates the occupancy cache
	private void invalidateCache()
	{
		occupancyCache = null;
	}
	
	// Returns true if the occupancy cache is valid
	private boolean hasCache()
	{
		return ( occupancyCache != null );
	}
	
	// The occupancy cache consists in a map of cell states
	// to comprobe efficiently against positions given as
	// coordinates
	protected byte[] occupancyCache;
	
	// Regenerate the occupancy cache
	private void buildCache()
	{
		// Nothing to build without map objects
		if ( null == objectData )
		{
			return;
		}
		
		// Calculate the size to take for this buffer
		final int cacheSize = ( columns * rows ) >> 2;
		
		// Allocate the cache, with one byte more for the last cells when their count is not a
		// multiple of four
		occupancyCache = new byte[ cacheSize + 1 ];
		
		/*
		 * Base layer
		 */
		for ( int i = 0; i < objectData.size(); i++ )
		{
			// Nonzero object states exclude the object from collision.
			if ( getObjectState( i ) != 0x00 )
			{
				continue;
			}
			
			// Copy the entire cache
			if ( objectTypes[ i * 2 + 0 ] == 0x01 )
			{
				// Only the first active bitmask is copied; rectangles are merged on top
				// afterwards, so they override it.
				System.arraycopy( ( byte[] )objectData.elementAt( i ), 0x00, occupancyCache, 0x00, cacheSize );
				break;
			}
		}
		
		/*
		 * Merge other types of map objects
		 */
		for ( int i = 0; i < objectData.size(); i++ )
		{
			if ( getObjectState( i ) != 0x00 )
			{
				continue;
			}
			
			// Fill a static rectangle with the same properties
			if ( objectTypes[ i * 2 + 0 ] == 0x02 )
			{
				short mapRegion[] = ( short[] )objectData.elementAt( i );
				
				// Fill a rectangular area with the same value
				fillRect( mapRegion[ 0 ], mapRegion[ 1 ], mapRegion[ 2 ], mapRegion[ 3 ], ( byte )0x01 );
			}
		}
	}
	
	// Fills a rectangular area with the same value
	private void fillRect(
	final int rl,  // Rect to set
	final int rt,
	final int rr,
	final int rd,
	final byte v  // Value to store in the rect
	)
	{
		int cx, cy;
		int index, offset;
		
		for ( cx = rl; cx < rr; cx++ )
		{
			for ( cy = rt; cy < rd; cy++ )
			{
				// Get the cell index, on the packed map
				index = cx + cy * columns;
				
				// Calculate the bit position to pack the value
				offset = 0x06 - ( ( index & 0x03 ) << 1 );
				
				// Remove the embebed cell value on this position
				occupancyCache[ index >> 2 ] &= ~( 0x03 << offset );
				
				// Copy the value to the offset based position in the byte
				occupancyCache[ index >> 2 ] |= ( v << offset );
			}
		}
	}
	
	// Gets the value for a cell already in local coordinates
	private byte cellValue(
	final int u,  // Index of the cell in u
	final int v   // Index of the cell in v
	)
	{
		// Without a cache no cell is occupied, nor is any cell outside the map
		if ( !hasCache() || u < 0 || v < 0 || u >= columns || v >= rows )
		{
			return 0;
		}
		
		// Calculate offset for the position
		final int offset = u + v * columns;
		// Shifting left by twice the position moves the wanted pair to bits 6-7; masking to 8 bits
		// and shifting right by 6 yields 0..3.
		final int byteShift = ( ( offset & 0x03 ) ) << 1;
		byte mapByte;
		
		// Extract the packed byte
		mapByte = occupancyCache[ offset >> 2 ];
		
		// Unpack the value on this position ( square type )
		// Mask on the 2 bits for the component
		return ( byte )( ( ( mapByte << byteShift ) & 0xff ) >> 6 );
	}
}
