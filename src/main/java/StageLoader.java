/*
 * Loads a stage step by step across frames and runs the end-of-stage check and the score screen,
 * sharing all state through static fields of GameCanvas, Level and Stage. loadStage opens the
 * stage, outer-map and inner-map resources for one number and sets state to 10. advanceState is
 * then called repeatedly and moves through 10, 40, 80 and 90: it loads the level, loads the map,
 * closes the streams and waits, until state reaches 100. beginStage places the player and camera
 * at the loaded start point. When the player reaches the exit with enough pages, checkStageClear
 * computes the bonuses and switches screen, and drawResults then animates the tally.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class StageLoader
{
  static byte stageTarget; // stage number recorded as passed when the stage is cleared
  /**
   * 100 is both the starting value and the value the sequence ends on.
   */
  static int state = 100; // loading state
  /**
   * Frame count when level loading began, used for the wait in step 90.
   */
  static int startTime = 0;
  static DataInputStream stageStream, outStream, inStream;

  static public void loadStage( int nr )
  {
    // Paths are built from nr: stage 3 opens /map/lv3.stg, /map/lv3out.MAP and /map/lv3in.MAP, and
    // only stage 1 uses bg1.png.
    String stage_path = new StringBuffer( ).append( "/map/lv" ).append( String.valueOf( nr ) ).append( ".stg" ).toString( );
    String out_path = new StringBuffer( ).append( "/map/lv" ).append( String.valueOf( nr ) ).append( "out.MAP" ).toString( );
    String in_path = new StringBuffer( ).append( "/map/lv" ).append( String.valueOf( nr ) ).append( "in.MAP" ).toString( );
    String bg_path;
    if( nr == 1 ) bg_path = "/map/bg1.png";
    else bg_path = "/map/bg2.png";

    stageStream = new DataInputStream( stage_path.getClass( ).getResourceAsStream( stage_path ) );
    outStream = new DataInputStream( out_path.getClass( ).getResourceAsStream( out_path ) );
    inStream = new DataInputStream( in_path.getClass( ).getResourceAsStream( in_path ) );
    Stage.loadTileImage( bg_path );
    // Setting 10 starts the stepwise load; the streams stay open until step 80 closes them.
    state = 10;
  }
  /**
   * The parameter shadows the field, so each step writes StageLoader.state explicitly and callers
   * pass the current state. If a step throws, the state stays put and the message, prefixed with
   * 7, goes to GameCanvas.errorMessage.
   */
  static public void advanceState( int state )
  {
    try
    {
    switch( state )
    {
      case 10:
      startTime = GameCanvas.frameCount;
      Level.loadLevel( stageStream );
      StageLoader.state = 40;
      break;

      case 40:
      Level.loadMap( outStream, inStream );
      StageLoader.state = 80;
      break;

      case 80:
      stageStream.close( );
      outStream.close( );
      inStream.close( );
      StageLoader.state = 90;
      break;

      case 90: // wait a while before the loading finishes
      // If loading began at frame 100, state becomes 100 on the first call at frame 133 or later.
      if( GameCanvas.frameCount - startTime > 32 )
        StageLoader.state = 100;
      break;
    }
    }
    catch( Exception e )
    {
      e.printStackTrace( );
      GameCanvas.errorMessage = new StringBuffer( ).append( "7 " ).append( e.getMessage( ) ).append( e.toString( ) ).toString( );
    }
  }
  static public void enterStage( )
  {
    // Clears stage data, releases level tables and resets counters before a new stage starts.
    Stage.clearLevel( );
    Level.releaseTables( );
    GameCanvas.resetStats( );
  }
  static public void beginStage( )
  {
    /**
     * places the player at the stage start and sets up the camera
     */
    GameCanvas.playerPos[ 0 ] = Level.startLayer;
    // playerPos holds layer, x and y in that order, which isPlayerAt relies on.
    GameCanvas.playerPos[ 1 ] = Level.startX;
    GameCanvas.playerPos[ 2 ] = Level.startY;

    int cx = Level.startX / Stage.tileWidth;
    int cy = Level.startY / Stage.tileHeight;

    // The camera snaps to a block of 11 by 12 tiles: a start column of 25 gives 25 - 3 = 22.
    Stage.cameraTile[ 0 ] = cx - ( cx % 11 );
    Stage.cameraTile[ 1 ] = cy - ( cy % 12 );

    int[] tile = Stage.toScreen( Level.startX, Level.startY );
    GameCanvas.player.init( tile[ 0 ], tile[ 1 ], 0, 0, 0, false, false );
    Stage.restartLevel( );
    System.out.println( new StringBuffer( ).append( "Stage started, player:" ).append( GameCanvas.playerPos[ 1 ] ).append( ":" ).append( GameCanvas.playerPos[ 2 ] ).toString() );
  }
  static public void checkStageClear( )
  {
    // Nothing happens until the player is on the exit's layer and near its position.
    if( isPlayerAt( GameCanvas.playerPos, Level.exitX, Level.exitY, Level.exitLayer ) )
    {
      // With fewer pages than the level's page table, the stage stays open and a one-line message
      // is shown at the exit's screen position.
      if( GameCanvas.pageCount < Level.pageTable.length )
      {
        String[] text = { "\u8fd8\u6709\u6b8b\u9875\u5c1a\u672a\u6536\u96c6" };
        GameCanvas.showMessage( Stage.toScreen( Level.exitX, Level.exitY )[ 0 ], Stage.toScreen( Level.exitX, Level.exitY )[ 1 ], text, 0, 1 );
        System.out.println( new StringBuffer( ).append( "Book number: " ).append( GameCanvas.pageCount ).append( ":" ).append( Level.pageTable.length ).toString() );
      }
      else
      {
        // saveVersion only grows, so clearing an earlier stage never lowers it.
        if( GameCanvas.saveVersion < StageLoader.stageTarget )
        {
          GameCanvas.saveVersion = StageLoader.stageTarget;
          System.out.println( new StringBuffer( ).append( "Passed Stage: " ).append( GameCanvas.saveVersion ).toString() );
        }
        // Scores are computed before the screen changes so the tally has its targets.
        computeScores( );
        GameCanvas.screen = 38;
      }
    }
  }
  static public boolean isPlayerAt( int[] reg, int x, int y, int range )
  {
    // Index 0 of reg is compared with range as a layer, and indices 1 and 2 are checked against x
    // and y through GameCanvas.isNear.
    if( reg[ 0 ] == range )
      if( GameCanvas.isNear( reg[ 1 ], reg[ 2 ], x, y, 10, 30 ) )
        return true;
    return false;
  }
  static public void computeScores( )
  {
    // Counts restart at zero so drawResults can count up to the new values.
    for( int b = 0; b < GameCanvas.bonusCounts.length; b++ )
      GameCanvas.bonusCounts[ b ] = 0;

    // Two points for each second left of an hour; a time of 2:30 gives (3600 - 150) * 2 = 6900.
    GameCanvas.bonusValues[ 0 ] = ( 3600 - ( GameCanvas.minutes * 60 + GameCanvas.seconds ) ) * 2; // time
    // Coins are worth 250 each. With 10 enemies the share is 900, so 3 killed and 2 caught give
    // 3*180 + 2*300 + 5*900 = 5640.
    GameCanvas.bonusValues[ 1 ] = GameCanvas.coinCount * 250; // coins
    // Each enemy killed earns a fifth share, each one caught a third, and each one spared a full
    // share, so an empty enemyTable divides by zero.
    GameCanvas.bonusValues[ 2 ] = GameCanvas.killCount * ( 9000 / Level.enemyTable.length / 5 ) + GameCanvas.catchCount * ( 9000 / Level.enemyTable.length / 3 ) +
    ( Level.enemyTable.length - ( GameCanvas.killCount + GameCanvas.catchCount ) ) * ( 9000 / Level.enemyTable.length ); // killed

    // Rank 1 means every enemy killed, 2 every enemy caught, 3 none of either; any other mix
    // leaves rank as it was.
    if( GameCanvas.killCount >= Level.enemyTable.length )
      GameCanvas.rank = 1;
    else if( GameCanvas.catchCount >= Level.enemyTable.length )
      GameCanvas.rank = 2;
    else if( GameCanvas.catchCount == 0 && GameCanvas.killCount == 0 )
      GameCanvas.rank = 3;
  }
  /**
   * Called once per frame on the results screen. Each call raises every tally by 100 until it
   * reaches its value, and it returns false with pendingKey set to -99 until all three match. Once
   * they match, it draws the total, rank and buttons and returns true.
   */
  static public boolean drawResults( Graphics g )
  {
    g.setColor( 0x82941 );
    g.setClip( 0, 0, Stage.screenWidth, Stage.screenHeight );
    g.fillRect( 0, 0, Stage.screenWidth, Stage.screenHeight );

    g.setColor( 0x231E6C );
    g.fillRect( 21, 33, 133, 142 );
    Stage.drawRegion( g, GameScreens.uiImage, 21, 33, 0, 263, 133, 1 );
    Stage.drawRegion( g, GameScreens.uiImage, 21, 115, 0, 263, 133, 1 );
    Stage.drawRegion( g, GameScreens.uiImage, 21, 175, 0, 263, 133, 1 );
    Stage.drawRegion( g, GameScreens.uiImage, 21, 33, 207, 0, 1, 143 );
    Stage.drawRegion( g, GameScreens.uiImage, 154, 33, 207, 0, 1, 143 );
    Stage.drawRegion( g, GameScreens.uiImage, 49, 6, 113, 227, 76, 18 );

    g.setColor( 0xFFFF00 );
    // header
    g.drawString( GameCanvas.texts[ 26 ], 88, 8, 17 );
    // time etc
    g.drawString( GameCanvas.texts[ 27 ], 30, 50, 20 );
    // Seconds under 10 get a leading zero, so 2:5 shows as 2:05.
    if( GameCanvas.seconds > 9 )
      g.drawString( new StringBuffer( ).append( "" ).append( GameCanvas.minutes ).append( ":" ).append( GameCanvas.seconds ).toString(), 80, 52, 20 );
    else
      g.drawString( new StringBuffer( ).append( "" ).append( GameCanvas.minutes ).append( ":0" ).append( GameCanvas.seconds ).toString(), 80, 52, 20 );
    g.drawString( GameCanvas.texts[ 28 ], 30, 70, 20 );
    g.drawString( new StringBuffer( ).append( "x" ).append( GameCanvas.coinCount ).toString(), 80, 72, 20 );
    g.drawString( GameCanvas.texts[ 29 ], 30, 90, 20 );
    for( int b = 0; b < GameCanvas.bonusCounts.length; b++ )
    {
      // A value of 300 takes three calls, showing 100, 200 and 300; a count at or past its value
      // is set to that value exactly.
      if( GameCanvas.bonusCounts[ b ] < GameCanvas.bonusValues[ b ] )
        GameCanvas.bonusCounts[ b ] += 100;
      else
        GameCanvas.bonusCounts[ b ] = GameCanvas.bonusValues[ b ];
      // Anchor 24 is TOP | RIGHT, so the numbers line up on their right edge at x 139.
      g.drawString( new StringBuffer( ).append( "" ).append( GameCanvas.bonusCounts[ b ] ).toString(), 139, 52 + 20 * b, 24 );
    }
    if( GameCanvas.bonusCounts[ 0 ] == GameCanvas.bonusValues[ 0 ] && GameCanvas.bonusCounts[ 1 ] == GameCanvas.bonusValues[ 1 ] &&
    GameCanvas.bonusCounts[ 2 ] == GameCanvas.bonusValues[ 2 ] )
    {
      // final score
      g.drawString( GameCanvas.texts[ 30 ], 30, 125, 20 );
      int total = GameCanvas.bonusValues[ 0 ] + GameCanvas.bonusValues[ 1 ] + GameCanvas.bonusValues[ 2 ];
      g.drawString( new StringBuffer( ).append( "" ).append( total ).toString(), 139, 127, 24 );
      g.drawString( GameCanvas.texts[ 31 ], 30, 145, 20 );
      // ranking
      g.drawString( GameCanvas.texts[ 79 + GameCanvas.rank ], 80, 145, 20 );
      // The rank text is texts[79 + rank], and the rank icon is taken 12 pixels further right in
      // uiImage for each rank step.
      if( GameCanvas.rank > 0 )
        Stage.drawRegion( g, GameScreens.uiImage, 130, 145, 73 + ( GameCanvas.rank ) * 12, 244, 12, 12 );
      // buttons
      Stage.drawRegion( g, GameScreens.uiImage, 0, 190, 72, 227, 40, 18 );
      g.drawString( GameCanvas.texts[ 37 ], 8, 193, 0 );

      // The second button is drawn only while stageTarget is below 4.
      if( StageLoader.stageTarget < 4 )
      {
        Stage.drawRegion( g, GameScreens.uiImage, 136, 190, 72, 227, 40, 18 );
        g.drawString( GameCanvas.texts[ 36 ], 142, 193, 0 );
      }
    }
    else
    {
      GameCanvas.pendingKey = -99;
      return false;
    }
    return true;
  }
}
