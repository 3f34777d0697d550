/*
 * Loads a packed sprite description of cells, frames and animations, then draws parts of one image
 * onto the game's offscreen graphics. loadData must run before any drawing, and it fills
 * cellRects, frames and indexTable from a little-endian byte stream. drawCell looks up the frame
 * number for an animation step and passes it to drawFrame. drawFrame loads the image on first use.
 * It draws each piece by clipping to the piece's screen rectangle and then drawing the whole image
 * shifted so only that cell shows. Mirroring and rotation come from per-piece bits in mirror,
 * combined with the caller's facing and flip flags.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet
{
  /* the data section of the sprite */
  String imagePath;
  /**
   * Created from imagePath on the first drawFrame call, not in the constructor.
   */
  Image image;

  /**
   * One array per frame with 7 bytes per piece: the cell index low and high at bytes 0 and 1, the
   * x offset at 2, the y offset at 4 and the transform bits at 6.
   */
  byte[][] frames;
  /**
   * Six bytes per cell: source x low and high, source y low and high, width, height; cell n starts
   * at byte 6 * n.
   */
  byte[] cellRects;
  /**
   * One array per animation with 4 bytes per step; the first two bytes of a step hold the frame
   * number.
   */
  byte[][] indexTable;

  static byte[] buffer = new byte[4];

  public SpriteSheet( String imagePath )
  {
    this.imagePath = imagePath;
  }
  public void loadData( InputStream stream )
  {
    // The stream is read in a fixed order: cells, then frames, then animations, and each count
    // sizes its array before the bytes are copied in.
    int count = readValue( stream, 2 );
    cellRects = new byte[ 6 * count ];
    readBytes( stream, cellRects, 0, 6 * count );
    
    frames = new byte[ readValue( stream, 2 ) ][ ];
    int size = 0;

    for( int i = 0; i < frames.length; i++ )
    {
      size = readValue( stream, 1 );

      frames[ i ] = new byte[ size * 7 ];
      readBytes( stream, frames[ i ], 0, 7 * size );
    }
    indexTable = new byte[ readValue( stream, 1 ) ][ ];
    for( int i = 0; i < indexTable.length; i++ )
    {
      // Two 2-byte values per animation are read only to move past them.
      readValue( stream, 2 );
      readValue( stream, 2 );
      size = readValue( stream, 1 );

      indexTable[ i ] = new byte[ size * 4 ];
      readBytes( stream, indexTable[ i ], 0, 4 * size );
    }        
  }

  void drawFrame( int x, int y, boolean forward, boolean flip, int nr )
  {
    if( image == null )
    {
      try { image = Image.createImage( imagePath ); }
      catch( Exception e )
      {
        System.out.println( "null" );
      }
    }
    // Bytes 2 and 4 are changed below for mirrored pieces, so the code works on a copy; editing
    // frames[nr] directly would shift the piece again on every call.
    byte[] f = new byte[ frames[ nr ].length ];
    System.arraycopy( frames[nr], 0, f, 0, frames[nr].length );

    int height, width;
    height = image.getHeight( );
    width = image.getWidth( );

    int h = 0, w = 0;
    int scx = 0, scy = 0;

    int tran = 0;
    int temp = 0;
    int cellIndex = 0;

    int rotex, rotey;

    for( int i = 0; i < f.length; i += 7 )
    {
      /* this operation gives the index of the cell */
      cellIndex = 6 * ( ( ( f[ i + 0 ] & 0xff ) + ( ( f[ i + 1 ] & 0xff ) << 8 ) ) );

      tran = f[ i + 6 ];
      scx = combineBytes( cellRects[ cellIndex ], cellRects[ cellIndex + 1 ] );
      scy = combineBytes( cellRects[ cellIndex + 2 ], cellRects[ cellIndex + 3 ] );
      w = cellRects[ cellIndex + 4 ] & 0xff;
      h = cellRects[ cellIndex + 5 ] & 0xff;

      // Cells that reach past the image edge are trimmed, and a cell fully outside ends with w or
      // h at zero or less and is skipped; with width 64, scx 60 and w 8, w becomes 4.
      if( scx + w > width ) w = width - scx;
      if( scy + h > height ) h = height - scy;
      if( w <= 0 || h <= 0 ) continue;

      rotex = x;
      rotey = y;

      // Adding the size here is taken back by the subtraction further down, so a forward piece
      // lands at x plus its stored offset.
      if( ( tran & mirror.MirrorH ) != 0 ) f[ i + 2 ] += w;
      if( ( tran & mirror.MirrorV ) != 0 ) f[ i + 4 ] += h;

      // Facing backward mirrors the offset about x and toggles the horizontal bit, and flip does
      // the same vertically about y; a piece with offset 5 and width 10 starts at x+5 forward and
      // x-15 backward.
      if( !forward ) { rotex -= f[ i + 2 ]; tran = tran ^ mirror.MirrorH; }
      else rotex += f[ i + 2 ];

      if( flip ) { rotey -= f[ i + 4 ]; tran = tran ^ mirror.MirrorV; }
      else rotey += f[ i + 4 ];

      if( ( tran & mirror.InvertXY ) != 0 )
      {
        if( ( tran & mirror.MirrorH ) == 0 ) rotex -= h;
        if( ( tran & mirror.MirrorV ) != 0 ) rotey -= w;
        /* the cell is drawn rotated, so width and height swap */
        temp = w;
        w = h;
        h = temp;
      }
      else
      {
        if( ( tran & mirror.MirrorH ) != 0 ) rotex -= w;
        if( ( tran & mirror.MirrorV ) != 0 ) rotey -= h;
      }
      // A piece that falls off the top or bottom of the screen is skipped.
      if( ( rotey + h <= 0 ) || ( rotey >= Stage.screenHeight ) ) continue;

      // Drawing the whole image offset by the cell's source position below shows only the clipped
      // cell; a piece partly above the top is clipped from row 0 with height h + rotey.
      if( rotey< 0 )
      {        
         GameCanvas.offscreenGraphics.setClip( rotex, 0, w, h + rotey );
         GameCanvas.offscreenGraphics.clipRect( rotex, 0, w, h + rotey );
      }
      else if( rotey > Stage.screenHeight )
      {
        GameCanvas.offscreenGraphics.setClip( rotex, rotey, w, Stage.screenHeight - h  );
        GameCanvas.offscreenGraphics.clipRect( rotex, rotey, w, Stage.screenHeight  - h  );
      }      
      else
      {
        GameCanvas.offscreenGraphics.setClip( rotex, rotey, w, h );        
        GameCanvas.offscreenGraphics.clipRect( rotex, rotey, w, h );
      }
      // temp is reused as the transform argument: zero means a plain drawImage, and any other
      // value goes to directGraphics; InvertXY combined with mirror bits matches no case and is
      // drawn untransformed.
      switch( tran )
      {
        case mirror.MirrorH: // horizontal flip
        // Flipping the whole image mirrors the cell's source x: width 100, scx 10 and w 20 give
        // 70.
        scx = width - scx - w;
        temp = 8192;
        break;
        case mirror.MirrorV: // vertical flip
        scy = height - scy - h;
        temp = 16384;
        break;
        case mirror.MirrorHV: // rotate 180
        temp = 180;
        scx = width - scx - w;
        scy = height - scy - h;
        break;
        case mirror.InvertXY: // rotate 90
        temp = 90;
        // swap scx and scy
        scx = scx^scy;
        scy = scx^scy;
        scx = scx^scy;
        // after the swap above, w holds the cell's original height
        scx = height - scx - w;
        break;
        default: temp = 0; break;
      }
      // Anchor 20 is TOP | LEFT in MIDP Graphics.
      if( temp == 0 )
        GameCanvas.offscreenGraphics.drawImage( image, rotex - scx, rotey - scy, 20 );
      else
        GameCanvas.directGraphics.drawImage( image, rotex - scx, rotey - scy, 20, temp );
    }
  }
  static int readBytes( InputStream stream, byte[] buf, int offset, int length )
  {
    try
    {
      for( int i = 0; i < length; i++ )
        buf[ offset + i ] = (byte)stream.read( );
    }
    catch( Exception e )
    {
      return -1;
    }
    return length;
  }
  /**
   * Reads up to four bytes as a little-endian number, lowest byte first, and an exception gives
   * -1; the bytes 0x10, 0x02 with len 2 give 16 + 512 = 528.
   */
  public int readValue( InputStream stream, int len )
  {
    int l = 0;
    try
    {
      l = stream.read( );
      if( len > 1 )
        l += stream.read( ) << 8;
      if( len > 2 )
        l += stream.read( ) << 16;
      if( len > 3 )
        l += stream.read( ) << 24;
    }
    catch( Exception e )
    {
      l = -1;
    }
    return l;
  }
  /**** this is the outerbox for drawFrame(): it draws one step of an animation code */
  public void drawCell( int x, int y, boolean forward, boolean flip, int code, int step )
  {
    // Only positions within two pixels of the screen width are drawn, and the clip is reset
    // afterwards so later drawing is not limited to the last piece.
    if( x < Stage.screenWidth + 2 && x > -2 )
      drawFrame( x, y, forward, flip, combineBytes( indexTable[ code ][ step * 4 + 0 ], indexTable[ code ][ step * 4 + 1 ] ) );
    GameCanvas.offscreenGraphics.setClip( 0, 0, Stage.screenWidth, Stage.screenHeight );
  }
  /**
   * Joins two bytes as a little-endian signed value, low byte first; b1 0x34 with b2 0x12 gives
   * 4660, and adding 256 for a negative b1 undoes its sign extension.
   */
  public int combineBytes( byte b1, byte b2 )
  {
    int s2 = b2;
    int total;
    if( s2 < 0 ) s2 += 256;
    total = ( s2 << 8 ) + b1;
    if( b1 < 0 ) total += 256;
    if( total > 32767 ) total = total - 65535;
    return total;
  }
}
/**
 * Transform bits for byte 6 of each piece; MirrorHV holds both flips, value 3.
 */
class mirror
{
  final public static int MirrorH = 1;
  final public static int MirrorV = 2;
  final public static int MirrorHV = MirrorH | MirrorV;
  final public static int InvertXY = 4;
}
