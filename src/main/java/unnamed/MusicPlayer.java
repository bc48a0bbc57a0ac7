package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Handles playing of the background music.
 */
public final class MusicPlayer {
  /**
   * This is the music that is played in the background.
   */
  public static Sound sound;

  /**
   * Constructs a new MusicPlayer.
   *
   * @param  midlet  is the main game MIDlet.
   */
  public MusicPlayer(final MIDlet midlet) {
    try {
      byte[] soundStr = new byte[5000];
      DebugLog.printAtLevel(5, "aaaaaaaaaaaaaaaa");
      sound = loadSound(midlet, "/bg.ott", soundStr);
      DebugLog.printAtLevel(5, "bgSound==" + sound);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  } // MusicPlayer()

  /**
   * Loads a tone sound from a resource, using the given buffer for reading.
   *
   * @param midlet is the MIDlet whose class loads the resource
   * @param resource is the resource name
   * @param soundStr is the read buffer
   * @return the loaded sound
   * @throws Exception if the resource cannot be read
   */
  private static Sound loadSound(MIDlet midlet, String resource, byte[] soundStr) throws Exception {
    // A missing resource makes the read throw, and the constructor only prints it, leaving the
    // sound unchanged.
    DataInputStream soundInStr = new DataInputStream(midlet.getClass().getResourceAsStream(resource));
    try {
      // Reads until the stream ends or the buffer is full, at most 5000 bytes.
      int length = 0;
      for (int n; (n = soundInStr.read(soundStr, length, soundStr.length - length)) > 0; length += n) {
      }
      byte[] sndStr = new byte[length];
      System.arraycopy(soundStr, 0, sndStr, 0, sndStr.length);
      return new Sound(sndStr, Sound.FORMAT_TONE);
    } finally {
      soundInStr.close();
    }
  } // loadSound()

} // MusicPlayer
