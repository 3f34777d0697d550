/*
 * Entry point: the constructor stores this MIDlet and builds the shared GameCanvas, and the
 * lifecycle calls resume it, pause it, or clear it and exit.
 */
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet
{
  public static AppMain instance = null;
  static public GameCanvas game;

  public AppMain( )
  {
    instance = this;
    game = new GameCanvas( );
  }
  public void startApp( )
  {
   game.resume( );
  }
  public void pauseApp( ) { game.pause( ); }
  public void destroyApp( boolean unconditional )
  {
   GameCanvas.clearDisplay( );
   notifyDestroyed( );
  }
}
