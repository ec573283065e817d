/*
 * Runs the game's main canvas. The constructor loads strings, measures the screen and starts a
 * thread. That thread's run method shows a loading image, then a timed logo sequence, then loops
 * about every 65 ms, stepping the current screen and repainting. Key events become bit masks kept
 * in pressedKeys and justPressed, which screens poll. Static helpers serve the rest of the
 * program: a MIDI player, a resource pack read into memory with fallback to jar resources, record
 * store access, image-font text and random numbers. paint picks what to draw from initializing,
 * paused and state, so these must be set before the repaints that depend on them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends FullCanvas implements Runnable, CommandListener
{

	public static final byte[] specialWeaponStats = { 12, 70, 10, 1, 1, 6, 30 };

	public static final int[] palette = { 0x1DEA96, 0x3AF0F7, 0xF7E73A, 0xF89E61 };

	/**
	 * Set in the constructor; showError relies on it to swap in its error form.
	 */
	public static Display display;

	public GameScreen screen;

	/**
	 * Set once in the constructor; halfWidth and halfHeight are these values shifted right by one.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public static int halfWidth;

	public static int halfHeight;

	/**
	 * Filled in run from strings 11, 12 and 46, after which lastLabelIndex becomes length - 1,
	 * which is 2.
	 */
	public static String labels[];

	public static byte lastLabelIndex = 2;

	/**
	 * Index 1 gates music, both in playSound and when hideNotify decides whether to queue a track
	 * for resume.
	 */
	public static boolean optionToggles[] = { true, true, true };

	public static final Font labelFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	public static final Font infoFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	public static final int labelBaseline = labelFont.getBaselinePosition();

	/**
	 * Line height is the baseline plus 6 pixels of spacing; infoLineHeight uses the same rule.
	 */
	public static final int labelLineHeight = labelBaseline + 6;

	public static final int infoBaseline = infoFont.getBaselinePosition();

	public static final int infoLineHeight = infoBaseline + 6;

	/**
	 * Values of state; -1 means neither, and paint then hands drawing to the current screen.
	 */
	private final int STATE_LOADING = 1;

	private final byte STATE_LOGO = 2;

	private long logoStartTime;

	private long currentTime;

	/**
	 * Stages 1 to 3 draw fixed coloured rectangles and stage 4 or more draws the logo sprite;
	 * updateLogo raises it every 120 ms.
	 */
	private byte logoStage = 0;

	private long logoFrameDelay = 60L;

	private boolean running;

	/**
	 * True until run has created the screen; while it is set, paint only logs and draws nothing.
	 */
	private static boolean initializing = true;

	/**
	 * Set by hideNotify and cleared only by the '*' key in keyPressed; while set, the main loop
	 * skips screen steps and paint shows a pause message.
	 */
	public static boolean paused = false;

	public static Random random = new Random();

	public static GameSprite charImages[] = new GameSprite[ 1 ];

	/**
	 * For font index f, characters from charRangeStart[f] to charRangeEnd[f] inclusive are looked
	 * up in charIndexMap[f] at offset chr - charRangeStart[f]; -1 means no glyph. Example: in row
	 * 1, '0' is 48 - 45 = 3, giving frame 0.
	 */
	public static final short charRangeStart[] = { '*', '-' };

	public static final short charRangeEnd[] = { ':', '9' };

	public static final byte charIndexMap[][] = { { 14, 11, -1, 12, 13, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15 }, { 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };

	/**
	 * A track queued for later play, or -1 for none; run plays it once soundDelay has counted
	 * down.
	 */
	public static int pendingSoundId = -1;

	public static int pendingSoundLoop;

	/**
	 * Frames to wait after resuming before the queued track plays; keyPressed sets 60, about 60 ×
	 * 65 ms, roughly 3.9 s.
	 */
	public static int soundDelay;

	public static final String soundNames[] = { "title", "battle2", "p", "e", "battle", "world", "win", "over", "add" };

	/**
	 * playSound plays a track only if its entry here is 1.
	 */
	public static final byte soundPlayable[] = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	public static javax.microedition.media.Player player;

	/**
	 * Created by initSoundLoaded, which must run before playSound reads it; loadSound clears an
	 * entry while loading and sets it back only on success, so a failed load makes later requests
	 * for that id return early.
	 */
	public static boolean soundLoaded[];

	/**
	 * playSound ignores a request for the id already held here, so repeated calls don't restart
	 * the track; stopSound resets both ids to -1.
	 */
	public static int currentSoundId = -1;

	public static int playingSoundId;

	/**
	 * -1 means the track loops endlessly; hideNotify queues only such tracks for resume.
	 */
	public static int playingLoopCount;

	/**
	 * When set, hideNotify returns before clearing ignoreHide.
	 */
	public boolean keepIgnoreHide;

	/**
	 * While set, hideNotify neither pauses nor stops sound.
	 */
	public boolean ignoreHide = false;

	/**
	 * Parallel arrays read from /1.pak: resourceData[i] holds the bytes of the entry named
	 * resourceNames[i].
	 */
	public static String resourceNames[];

	public static byte resourceData[][];

	public GameSprite logo;

	public GameImage loadingScreen;

	public GameImage fireIcon;

	public byte state = -1;

	/**
	 * Bits of keys currently held; justPressed keeps bits pressed since they were last consumed,
	 * even after release.
	 */
	public int pressedKeys = 0;

	public int lastKey = 0;

	public int justPressed;

	public long lastKeyTime;

	public Command leftCommand;

	public Command rightCommand;

	public boolean hasLeftCommand;

	public boolean hasRightCommand;

	/**
	 * Ids from getCommandId for the labels passed to setCommands.
	 */
	public byte leftCommandId = 0;

	public byte rightCommandId = 0;

	public GameEngine( GameMIDlet gameMidlet )
	{
		try
		{
			// The engine link and the string table must be ready before the thread starts, since
			// run calls GameScreen.getString at once.
			GameScreen.engine = this;
			GameScreen.loadStrings( "/t.bin" );
			screenWidth = getScreenWidth();
			screenHeight = getScreenHeight();
			halfWidth = screenWidth >> 1;
			halfHeight = screenHeight >> 1;
			display = Display.getDisplay( gameMidlet );
			display.setCurrent( this );
			// Started after setCurrent, so the thread's repaints go to the canvas now on screen.
			new Thread( this ).start();
		}
		catch( Exception exc )
		{
			// A failure is only logged, so no game thread may be running afterwards.
			logError( "GameEngine construct error: ", exc );
		}
	}

	public final int getScreenWidth()
	{
		return getWidth();
	}

	public final int getScreenHeight()
	{
		return getHeight();
	}

	public final void showNotify()
	{
		clearKeys();
	}

	/**
	 * Pauses the game when the canvas leaves the screen and stores the start time in
	 * NetworkClient.pausedMs; keyPressed later turns that into the pause length. Only an endlessly
	 * looping track is queued to restart, so one-shot sounds are dropped.
	 */
	public final void hideNotify()
	{
		clearKeys();
		if( screen != null )
		{
			if( !ignoreHide && !paused )
			{
				paused = true;
				NetworkClient.pausedMs = System.currentTimeMillis();
				// Remember a looping track so it restarts after resume
				if( player != null && playingSoundId >= 0 && soundLoaded[ playingSoundId ] && optionToggles[ 1 ] )
				{
					if( playingLoopCount == -1 )
					{
						pendingSoundId = playingSoundId;
						pendingSoundLoop = playingLoopCount;
					}
				}
				stopSound();
			}
			if( keepIgnoreHide )
				return;
			ignoreHide = false;
		}
		else
		{
			paused = true;
			NetworkClient.pausedMs = System.currentTimeMillis();
		}
	}

	public static void loadCharImages() throws Exception
	{
		charImages[ 0 ] = new GameSprite( "lchars" );
	}

	public final void run()
	{
		try
		{
			// This first repaint happens while initializing is true, so paint only logs.
			repaintNow();
			labels = new String[] { GameScreen.getString( 11 ), GameScreen.getString( 12 ), GameScreen.getString( 46 ) };
			lastLabelIndex = (byte) ( labels.length - 1 );
			NetworkClient gameScreen = new NetworkClient();
			screen = gameScreen;
			// Cleared only once the screen exists, because paint's last branch draws through it.
			initializing = false;
			loadingScreen = new GameImage( "cmcc" );
			// paint now draws loadingScreen centred on white.
			state = STATE_LOADING;
			logo = new GameSprite( "logo" );
			repaintNow();
			// Holds the loading image for 1.5 s, then drops it and switches to STATE_LOGO.
			finishLoadingScreen();
			if( logo != null )
			{
				logoStartTime = System.currentTimeMillis();
				// Each updateLogo pass sleeps at least logoFrameDelay; the loop ends when the
				// sprite reports frameEnded.
				while( !logo.frameEnded )
				{
					currentTime = System.currentTimeMillis();
					updateLogo();
				}
				if( logo.frameEnded )
				{
					log( "logo.isEnd" );
					logo.setFrame( 4 );
				}
				// With state -1, paint hands every later frame to the current screen.
				state = -1;
				logo = null;
			}
			else
			{
				state = -1;
				logo = null;
			}
			if( logo == null )
				log( "logo==null" );
			System.gc();
			running = true;
			gameScreen.loadAllResources();
			long frameStartTime = 0;
			while( running )
			{
				frameStartTime = System.currentTimeMillis();
				if( !paused )
				{
					// The queued track is retried each frame until the player reports state 400
					// (STARTED), so a failed start is tried again.
					if( pendingSoundId >= 0 )
					{
						soundDelay--;
						if( soundDelay <= 0 )
						{
							playSound( pendingSoundId, pendingSoundLoop );
							if( player != null && player.getState() == javax.microedition.media.Player.STARTED )
								pendingSoundId = -1;
						}
					}
					// Called on the current screen once per unpaused frame, followed by a blocking
					// repaint.
					screen.updateFrame();
					repaintNow();
				}
				// Aim for about 65 ms per frame, sleeping at least 10 ms
				int sleepTime = 65 - (int) ( System.currentTimeMillis() - frameStartTime );
				// Example: 40 ms of work sleeps 25 ms; 60 ms of work would give 5 and is raised to
				// 10.
				if( sleepTime < 10 )
					sleepTime = 10;
				if( sleepTime > 0 )
					try
					{
						Thread.sleep( sleepTime );
					}
					catch( Exception ex )
					{
						showError( new StringBuffer().append( "GameEngine.run().sleep error:" ).append( ex.toString() ).toString() );
					}
			}
			// Reached after stop or commandAction clears running; sound is stopped before the app
			// is destroyed.
			stopSound();
			if( GameMIDlet.instance != null )
				GameMIDlet.instance.destroyApp( true );
		}
		catch( Exception ex )
		{
			showError( new StringBuffer().append( "Game error: " ).append( ex.toString() ).toString() );
		}
	}

	public final void stop()
	{
		running = false;
	}

	/**
	 * True once the screen exists and paint hands every frame to it, after the loading image and
	 * the logo.
	 */
	public final boolean isReady()
	{
		return !initializing && state == -1;
	}

	public static int randomInt( int limit )
	{
		return randomRange( 0, limit );
	}

	/**
	 * Returns a value from min to max inclusive: the absolute value of nextInt, modulo the range
	 * width, plus min. Example: min 3, max 5, rand 10 gives 10 % 3 + 3 = 4. max must be at least
	 * min. randomInt(n) gives 0..n and randomBelow(n) gives 0..n-1.
	 */
	public static int randomRange( int min, int max )
	{
		int rand = random.nextInt();
		if( rand < 0 )
			rand = -rand;
		return ( rand % ( max - min + 1 ) + min );
	}

	public static int nextRandom()
	{
		return random.nextInt();
	}

	public static int randomBelow( int max )
	{
		return randomRange( 0, max - 1 );
	}

	/**
	 * Each glyph advances the sprite width plus 1 pixel, so "123" with 7-pixel glyphs measures 24;
	 * fallback characters are counted at the same width.
	 */
	public static int getCharsWidth( byte fontIndex, String str )
	{
		if( charImages[ fontIndex ] == null )
			showError( "getCharsWidth() error: characterImg[index]=null!!" );
		return ( charImages[ fontIndex ].width + 1 ) * str.length();
	}

	public static int getCharsWidthOfCount( byte fontIndex, int charCount )
	{
		if( charImages[ fontIndex ] == null )
			showError( "getCharsWidth() error: characterImg[index]=null!!" );
		return ( charImages[ fontIndex ].width + 1 ) * charCount;
	}

	public static int getCharHeight( byte fontIndex )
	{
		if( charImages[ fontIndex ] == null )
			showError( "getCharHeight() error: characterImg[index]=null!!" );
		return charImages[ fontIndex ].height;
	}

	public static void setColor( Graphics g, int color )
	{
		g.setColor( color );
	}

	/**
	 * Bit 8 right-aligns, 1 centres horizontally, 0x20 aligns to the bottom and 2 centres
	 * vertically, matching the Graphics anchor values; fontIndex selects the font. Example: "12" with
	 * 7-pixel glyphs and anchor = 1 is 16 wide, so x moves left 8.
	 */
	public static void drawText( Graphics g, String str, int x, int y, int fontIndex, int anchor )
	{
		if( ( anchor & Graphics.RIGHT ) != 0 )
			x -= getCharsWidth( (byte) fontIndex, str );
		else if( ( anchor & Graphics.HCENTER ) != 0 )
			x -= getCharsWidth( (byte) fontIndex, str ) / 2;
		if( ( anchor & Graphics.BOTTOM ) != 0 )
			y -= getCharHeight( (byte) fontIndex );
		else if( ( anchor & Graphics.VCENTER ) != 0 )
			y -= getCharHeight( (byte) fontIndex ) / 2;
		drawCharsText( g, str, x, y, fontIndex );
	}

	/**
	 * Characters outside the font's range are skipped without moving x.
	 */
	private static void drawCharsText( Graphics g, String str, int x, int y, int fontIndex )
	{
		if( str == null )
			return;
		int len = str.length();
		for( int i = 0; i < len; i++ )
		{
			char chr = str.charAt( i );
			if( chr >= charRangeStart[ fontIndex ] && chr <= charRangeEnd[ fontIndex ] )
			{
				byte index;
				// Characters without a glyph in the image font fall back to the system font
				if( ( index = charIndexMap[ fontIndex ][ chr - charRangeStart[ fontIndex ] ] ) != -1 )
				{
					charImages[ fontIndex ].setFrame( index );
					charImages[ fontIndex ].drawByType( g, x, y );
					// One pixel of spacing after each glyph, matching getCharsWidth.
					x += charImages[ fontIndex ].width * 1 + 1;
				}
				else
				{
					// A one-byte string from the character's low byte is drawn with anchor 20 (TOP
					// | LEFT), and x advances by its width in the current font.
					byte charBytes[ ] = new byte[ 1 ];
					charBytes[ 0 ] = (byte) chr;
					String charText = new String( charBytes );
					g.drawString( charText, x, y, 20 );
					x += g.getFont().stringWidth( charText );
				}
			}
		}
	}

	public static void drawString( Graphics g, String str, int x, int y, int anchor )
	{
		g.drawString( str, x, y, anchor );
	}

	/**
	 * Keys are cleared so a press made on the old screen doesn't reach the new one; the new screen
	 * gets update before it becomes current and onShow after.
	 */
	public final void setScreen( GameScreen gameScreen )
	{
		if( gameScreen == null )
			showError( "GameEngine.setScreen(GameScreen) error: screen is null!!" );
		clearKeys();
		gameScreen.update();
		screen = gameScreen;
		gameScreen.onShow();
	}

	public static void initSoundLoaded()
	{
		soundLoaded = new boolean[ soundNames.length ];
		for( int i = 0; i < soundNames.length; i++ )
			soundLoaded[ i ] = true;
	}

	/**
	 * The stream comes from the resource pack if the name is there, else from the jar. Any failure
	 * is silent and leaves soundLoaded[id] false.
	 */
	private static void loadSound( int id )
	{
		try
		{
			soundLoaded[ id ] = false;
			InputStream in = getResourceStream( new StringBuffer().append( soundNames[ id ] ).append( ".mid" ).toString() );
			player = Manager.createPlayer( in, "audio/midi" );
			soundLoaded[ id ] = true;
		}
		catch( Exception ex )
		{
		}
	}

	public static void stopSound()
	{
		try
		{
			if( player != null )
			{
				player.stop();
				// State 0 is CLOSED in the media API, so an already closed player isn't closed
				// again.
				if( player.getState() != javax.microedition.media.Player.CLOSED )
					player.close();
				player = null;
				currentSoundId = -1;
				playingSoundId = -1;
			}
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * Order of checks: music enabled, not already current, marked playable, loaded. A loopCount of
	 * 0 means endless (-1). Example: playSound(5, 0) loops "world" until stopped.
	 */
	public static void playSound( int id, int loopCount )
	{
		if( !optionToggles[ 1 ] )
			return;
		if( currentSoundId == id )
			return;
		if( soundPlayable[ id ] != 1 )
			return;
		if( !soundLoaded[ id ] )
			return;
		try
		{
			if( player != null )
			{
				player.stop();
				player.close();
				player = null;
			}
			if( loopCount == 0 )
				loopCount = -1;
			// While paused the request is queued and played after resume
			if( paused )
			{
				pendingSoundId = id;
				pendingSoundLoop = loopCount;
			}
			else
			{
				loadSound( id );
				player.setLoopCount( loopCount );
				player.start();
				currentSoundId = id;
				playingSoundId = id;
				playingLoopCount = loopCount;
			}
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * Reads a fixed layout into Player's tables: signed byte counts, then that many rows filled in
	 * order. Example: a header of 3 and 4 gives three rows of 4 bytes. The read order must match
	 * the file exactly.
	 */
	public static void loadDataFile( String path ) throws Exception
	{
		InputStream inputStream = GameMIDlet.instance.getClass().getResourceAsStream( path );
		DataInputStream dataInputStream = new DataInputStream( inputStream );
		int weaponTypeCount = dataInputStream.readByte();
		int weaponStatCount = dataInputStream.readByte();
		Player.weaponStats = new byte[ weaponTypeCount ][ weaponStatCount ];
		for( int i = 0; i < Player.weaponStats.length; i++ )
			dataInputStream.readFully( Player.weaponStats[ i ] );
		int weaponValueCount = dataInputStream.readByte();
		Player.weaponValues = new short[ weaponValueCount ];
		for( int i = 0; i < Player.weaponValues.length; i++ )
			Player.weaponValues[ i ] = dataInputStream.readShort();
		int baseStatRows = dataInputStream.readByte();
		int baseStatCols = dataInputStream.readByte();
		Player.baseStatTable = new byte[ baseStatRows ][ baseStatCols ];
		for( int i = 0; i < Player.baseStatTable.length; i++ )
			dataInputStream.readFully( Player.baseStatTable[ i ] );
		int growRateRows = dataInputStream.readByte();
		int growRateCols = dataInputStream.readByte();
		Player.growRateTable = new byte[ growRateRows ][ growRateCols ];
		for( int i = 0; i < Player.growRateTable.length; i++ )
			dataInputStream.readFully( Player.growRateTable[ i ] );
		int jobChangeRows = dataInputStream.readByte();
		int jobChangeCols = dataInputStream.readByte();
		Player.jobChangeValues = new byte[ jobChangeRows ][ jobChangeCols ];
		for( int i = 0; i < Player.jobChangeValues.length; i++ )
			dataInputStream.readFully( Player.jobChangeValues[ i ] );
		dataInputStream.close();
	}

	/**
	 * Loads only when skipLoad is false and no names are held yet, so repeat calls do nothing.
	 * Lengths are signed shorts, so each entry must stay under 32768 bytes, and the whole pack
	 * stays in memory.
	 */
	public static void loadResourcePak( boolean skipLoad ) throws Exception
	{
		if( !skipLoad )
		{
			if( resourceNames == null )
			{
				log( "loadData(/1.pak)! " );
				resourceNames = null;
				InputStream inputStream = GameMIDlet.instance.getClass().getResourceAsStream( "/1.pak" );
				DataInputStream dataInputStream = new DataInputStream( inputStream );
				// Header: entry count, then name and length per entry; the data blocks follow
				short resourceCount = dataInputStream.readShort();
				resourceNames = new String[ resourceCount ];
				int resourceLengths[] = new int[ resourceCount ];
				for( int i = 0; i < resourceCount; i++ )
				{
					resourceNames[ i ] = dataInputStream.readUTF();
					resourceLengths[ i ] = dataInputStream.readShort();
				}
				resourceData = null;
				resourceData = new byte[ resourceNames.length ][];
				for( int i = 0; i < resourceCount; i++ )
				{
					resourceData[ i ] = new byte[ resourceLengths[ i ] ];
					dataInputStream.readFully( resourceData[ i ] );
				}
				dataInputStream.close();
			}
		}
	}

	public static byte[] getResourceData( String name ) throws Exception
	{
		if( resourceNames == null )
			return null;
		// "p0" always misses the pack, so getResourceStream reads it from the jar.
		if( name.equals( "p0" ) )
			return null;
		int size = resourceNames.length;
		for( int i = 0; i < size; i++ )
		{
			if( name.equals( resourceNames[ i ] ) )
				return resourceData[ i ];
		}
		return null;
	}

	/**
	 * Example: "title.mid" comes from the pack entry if one exists, otherwise from "/title.mid" in
	 * the jar.
	 */
	public static InputStream getResourceStream( String name ) throws Exception
	{
		byte data[];
		if( ( data = getResourceData( name ) ) == null )
			return GameMIDlet.instance.getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( name ).toString() );
		else
			return new ByteArrayInputStream( data );
	}

	/**
	 * Reads a jar resource in 4000-byte chunks, always bypassing the resource pack.
	 */
	private static byte[] readResourceBytes( String name ) throws Exception
	{
		DataInputStream dataInputStream = new DataInputStream( GameMIDlet.instance.getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( name ).toString() ) );
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte buffer[] = new byte[ 4000 ];
		int bytesRead;
		while( ( bytesRead = dataInputStream.read( buffer ) ) != -1 )
			byteArrayOutputStream.write( buffer, 0, bytesRead );
		dataInputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Appends ".png" and returns a copy of the same length; any exception is logged and gives
	 * null.
	 */
	public static byte[] getImageData( String name )
	{
		byte[] data = null;
		try
		{
			if( ( data = readResourceBytes( new StringBuffer().append( name ).append( ".png" ).toString() ) ) == null )
			{
				log( "getImgData() error: getResData==null!!!!!!!" );
				return null;
			}
			int size;
			if( ( size = data.length ) <= 0 )
				showError( "getData() error length==0 | length>10K" );
			byte rawBytes[] = new byte[ size ];
			System.arraycopy( data, 0, rawBytes, 0, size );
			return rawBytes;
		}
		catch( Exception exc )
		{
			log( new StringBuffer().append( "****************getImgData() error! *****" ).append( name ).append( ".png" ).toString() );
		}
		return null;
	}

	/**
	 * The store is created if absent. Record ids start at 1, so index 0 reads id 1. An index at or
	 * past the record count gives null.
	 */
	public static byte[] readRecord( String storeName, int recordIndex ) throws Exception
	{
		RecordStore recordStore = RecordStore.openRecordStore( storeName, true );
		int recordCount = recordStore.getNumRecords();
		if( recordCount == 0 || recordIndex >= recordCount )
		{
			recordStore.closeRecordStore();
			return null;
		}
		byte recordData[] = recordStore.getRecord( recordIndex + 1 );
		recordStore.closeRecordStore();
		return recordData;
	}

	/**
	 * Example: with one record, writing index 3 adds two empty records (ids 2 and 3), then the
	 * data as id 4. An existing index is overwritten in place.
	 */
	public static void writeRecord( String storeName, int recordIndex, byte data[] ) throws Exception
	{
		RecordStore recordStore = RecordStore.openRecordStore( storeName, true );
		int recordCount = recordStore.getNumRecords();
		if( recordCount <= recordIndex )
		{
			// Pad with empty records up to the requested index
			while( recordCount < recordIndex )
			{
				recordStore.addRecord( null, 0, 0 );
				recordCount++;
			}
			recordStore.addRecord( data, 0, data.length );
		}
		else
			recordStore.setRecord( recordIndex + 1, data, 0, data.length );
		recordStore.closeRecordStore();
	}

	/**
	 * serviceRepaints blocks until paint returns, so each frame is drawn before the game thread
	 * moves on.
	 */
	public final void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	public final void paint( Graphics g )
	{
		if( initializing )
			log( "Game initialize!!!" );
		else if( paused )
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			g.setColor( 0xffffff );
			// Anchor 17 is HCENTER | TOP; the message sits 10 pixels above the screen centre.
			g.drawString( GameScreen.getString( 16 ), screenWidth >> 1, ( screenHeight >> 1 ) - 10, 17 );
		}
		else if( state == STATE_LOADING )
		{
			setColor( g, 0xffffff );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			loadingScreen.drawAnchored( g, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
		}
		else if( state == STATE_LOGO )
		{
			g.setColor( 0x62B04B );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			// The logo stage rectangles use fixed pixel sizes and do not scale with the screen.
			if( logoStage == 1 )
			{
				g.setColor( 0x73BA55 );
				g.fillRect( 0, 0, halfWidth, halfHeight - 15 );
				g.setColor( 0x88C76A );
				g.fillRect( halfWidth, halfHeight, halfWidth, halfHeight - 15 );
			}
			else if( logoStage == 2 )
			{
				g.setColor( 0x95CE69 );
				g.fillRect( 0x50, 0xf, 0x50, 0x50 );
				g.setColor( 0x65B64D );
				g.fillRect( 0, 0x60, 0x50, 0x50 );
				g.setColor( 0x73BA55 );
				g.fillRect( 0x51, 0x10, 0x50, 0x50 );
			}
			else if( logoStage == 3 )
			{
				g.setColor( 0x73BA55 );
				g.fillRect( 0, 0, 0x46, 0x46 );
				g.setColor( 0x73BA55 );
				g.fillRect( 0x47, 0x47, 0x46, 0x46 );
				g.setColor( 0x73BA55 );
				g.fillRect( 0, 0x8e, 0x46, 0x46 );
			}
			else if( logoStage >= 4 )
				if( logo != null )
				{
					g.setColor( 0xffffff );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					logo.drawCurrentFrame( g, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER );
				}
		}
		else
		{
			if( screen == null )
				showError( "GameEngine.paint(Graphics) error: gameScreen is null!!" );
			System.currentTimeMillis();
			screen.paint( g );
		}
	}

	/**
	 * Runs on the game thread, so the loading image stays up for the whole 1.5 s sleep; an
	 * interrupted sleep skips the switch to STATE_LOGO.
	 */
	private void finishLoadingScreen()
	{
		try
		{
			Thread.sleep( 1500 );
			loadingScreen = null;
			System.gc();
			state = STATE_LOGO;
		}
		catch( Exception exc )
		{
		}
	}

	private void updateLogo()
	{
		try
		{
			fireIcon = new GameImage( "fireicon" );
		}
		catch( Exception ex )
		{
		}
		if( logoStage >= 4 )
			logo.nextFrame();
		if( logo.frameEnded )
		{
			logo.setFrame( 4 );
			logo.frameEnded = true;
		}
		// Every 120 ms of wall time the stage advances, so stage 4 starts after about four such
		// steps.
		if( currentTime - logoStartTime >= 120L )
		{
			logoStage++;
			logoStartTime = currentTime;
		}
		repaintNow();
		try
		{
			Thread.sleep( logoFrameDelay );
			// When the animation ends, it holds on frame 4 for an extra second before run leaves
			// the logo loop.
			if( logo.frameEnded )
				Thread.sleep( 1000 );
		}
		catch( Exception ex )
		{
		}
	}

	// Maps a device key code to the engine's key bit mask
	private int mapKeyCode( int keyCode )
	{
		// Digit and soft keys are checked first, so '2' gives the same bit as the UP game action.
		// Codes that match nothing give 0.
		switch( keyCode )
		{
		case Canvas.KEY_NUM2:
			return 0x1;
		case Canvas.KEY_NUM8:
			return 0x2;
		case Canvas.KEY_NUM4:
			return 0x4;
		case Canvas.KEY_NUM6:
			return 0x8;
		case Canvas.KEY_NUM5:
			return 0x10;
		case Canvas.KEY_NUM0:
			return 0x20;
		case Canvas.KEY_NUM1:
			return 0x40;
		case Canvas.KEY_NUM3:
			return 0x80;
		case Canvas.KEY_NUM7:
			return 0x100;
		case Canvas.KEY_NUM9:
			return 0x200;
		case Canvas.KEY_STAR:
			return 0x40000;
		case Canvas.KEY_POUND:
			return 0x80000;
		case FullCanvas.KEY_SOFTKEY1:
			return 0x400;
		case FullCanvas.KEY_SOFTKEY2:
			return 0x800;
		}
		switch( getGameAction( keyCode ) )
		{
		case Canvas.UP:
			return 0x1;
		case Canvas.LEFT:
			return 0x4;
		case Canvas.RIGHT:
			return 0x8;
		case Canvas.DOWN:
			return 0x2;
		case Canvas.FIRE:
			return 0x10;
		default:
			return 0;
		}
	}

	/**
	 * Turns a digit key bit back into its key code for getKeyName; any other mask passes 0.
	 */
	public final String getKeyLabel( int keyMask )
	{
		byte keyEventCode = 0;
		switch( keyMask )
		{
		case 0x1:
			keyEventCode = Canvas.KEY_NUM2;
			break;
		case 0x2:
			keyEventCode = Canvas.KEY_NUM8;
			break;
		case 0x4:
			keyEventCode = Canvas.KEY_NUM4;
			break;
		case 0x8:
			keyEventCode = Canvas.KEY_NUM6;
			break;
		case 0x10:
			keyEventCode = Canvas.KEY_NUM5;
			break;
		case 0x20:
			keyEventCode = Canvas.KEY_NUM0;
			break;
		case 0x40:
			keyEventCode = Canvas.KEY_NUM1;
			break;
		case 0x80:
			keyEventCode = Canvas.KEY_NUM3;
			break;
		case 0x100:
			keyEventCode = Canvas.KEY_NUM7;
			break;
		case 0x200:
			keyEventCode = Canvas.KEY_NUM9;
			break;
		}
		return getKeyName( keyEventCode );
	}

	public final void keyPressed( int keyCode )
	{
		// While paused only '*' resumes the game
		if( paused )
		{
			if( keyCode == Canvas.KEY_STAR )
			{
				paused = false;
				soundDelay = 60;
				// pausedMs switches from the pause start time to the pause length. Example: paused
				// at 10000 and resumed at 13500 gives 3500.
				NetworkClient.pausedMs = System.currentTimeMillis() - NetworkClient.pausedMs;
				if( screen != null )
					screen.update();
			}
		}
		else
		{
			keyCode = mapKeyCode( keyCode );
			pressKey( keyCode );
			if( screen != null )
				screen.onKey( keyCode );
		}
	}

	/**
	 * Also used by commandAction to feed soft key bits 0x400 and 0x800.
	 */
	public final synchronized void pressKey( int keyMask )
	{
		lastKey = keyMask;
		lastKeyTime = System.currentTimeMillis();
		pressedKeys |= keyMask;
		justPressed |= keyMask;
	}

	public final boolean hasPressedKeys()
	{
		return ( pressedKeys != 0 );
	}

	public final synchronized void clearKeys()
	{
		justPressed = 0;
		pressedKeys = 0;
		lastKey = 0;
	}

	/**
	 * Returns whether a bit was pressed and clears it, so each press is seen once. Example:
	 * justPressed 0x11 and consumeKey(0x10) gives true and leaves 0x01; a second call gives false.
	 */
	public final synchronized boolean consumeKey( int keyMask )
	{
		boolean wasPressed = ( justPressed & keyMask ) != 0;
		justPressed &= ~keyMask;
		return wasPressed;
	}

	/**
	 * True only for the most recently pressed key held for at least 300 ms; releaseKey resets
	 * lastKey, which ends it.
	 */
	public final boolean isKeyLongPressed( int keyMask )
	{
		if( lastKey == keyMask && System.currentTimeMillis() - lastKeyTime >= 300L )
			return true;
		return false;
	}

	public final boolean isKeyPressed( int keyMask )
	{
		if( ( pressedKeys & keyMask ) != 0 )
			return true;
		return false;
	}

	public final void keyReleased( int keyCode )
	{
		releaseKey( mapKeyCode( keyCode ) );
	}

	/**
	 * Only the held bits are cleared, so a quick tap is still seen through consumeKey.
	 */
	public final synchronized void releaseKey( int keyMask )
	{
		if( keyMask == lastKey )
			lastKey = 0;
		pressedKeys &= ~keyMask;
	}

	/**
	 * Replaces the current display with an error form; its Exit command goes to
	 * GameMIDlet.instance.
	 */
	public static void showError( String message )
	{
		Form form = new Form( "Error" );
		form.append( message );
		form.append( "Please report to the developer,thank you!" );
		form.addCommand( new Command( "Exit", Command.EXIT, 1 ) );
		form.setCommandListener( GameMIDlet.instance );
		display.setCurrent( form );
	}

	public static void logError( String msg, Exception exc )
	{
		System.out.println( msg );
		System.out.println( exc );
		System.out.println( exc.getMessage() );
		exc.printStackTrace();
	}

	/**
	 * Prints msg as logError( String, Exception ) does, for errors that have no exception.
	 */
	public static void logError( String msg )
	{
		System.out.println( msg );
	}

	public static void log( String msg )
	{
		System.out.println( msg );
	}

	public static void logMemory( String tag )
	{
		// Collects garbage first so the printed free memory excludes unreachable objects.
		System.gc();
		System.out.println( new StringBuffer().append( tag ).append( " :" ).append( Runtime.getRuntime().freeMemory() ).toString() );
	}

	/**
	 * Strings 6 or 28 map to 0, string 9 to 1 and string 8 to 2.
	 */
	private static byte getCommandId( String commandLabel )
	{
		if( commandLabel.equals( GameScreen.strings[ 6 ] ) || commandLabel.equals( GameScreen.strings[ 28 ] ) )
			return 0;
		else if( commandLabel.equals( GameScreen.strings[ 9 ] ) )
			return 1;
		else if( commandLabel.equals( GameScreen.strings[ 8 ] ) )
			return 2;
		else
		{
			showError( "getDrawCommandId() error CommandId==-1!!!!!!!!!" );
			return -1;
		}
	}

	public final void clearCommands()
	{
		if( leftCommand != null )
		{
			removeCommand( leftCommand );
			leftCommand = null;
		}
		if( rightCommand != null )
		{
			removeCommand( rightCommand );
			rightCommand = null;
		}
		hasLeftCommand = false;
		hasRightCommand = false;
	}

	/**
	 * Records only the flags and ids; it does not assign leftCommand or rightCommand.
	 */
	public final void setCommands( String leftText, String rightText )
	{
		clearCommands();
		if( leftText != null )
		{
			hasLeftCommand = true;
			leftCommandId = getCommandId( leftText );
		}
		if( rightText != null )
		{
			hasRightCommand = true;
			rightCommandId = getCommandId( rightText );
		}
	}

	public final void commandAction( Command command, Displayable displayable )
	{
		// The soft command bits match mapKeyCode's soft key bits, so screens treat both the same
		// way.
		if( command == leftCommand )
			pressKey( 0x400 );
		else if( command == rightCommand )
			pressKey( 0x800 );
		else
		{
			// Any other command ends the main loop, after which run stops sound and destroys the
			// app.
			running = false;
			display.setCurrent( this );
		}
	}
}
