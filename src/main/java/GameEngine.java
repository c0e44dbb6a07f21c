/*
 * Base canvas for the game: a thread repaints about every 10 ms, and paint hands off to the
 * subclass's render. The constructor reads MIDI clips into memory once, and they play through a
 * single shared Player, with clip 0 looping and the others playing once. loadTile reads a frame
 * set from a pack stream and rebuilds each image in the shared scratch buffer with readImage. When
 * asked, it also makes a horizontally mirrored copy with buildImage, which reuses the state
 * readImage leaves in the static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class GameEngine extends Canvas implements Runnable, PlayerListener
{
   Thread thread;

   static byte[] scratch = new byte[1];

   /**
    * Clip bytes, indexed like midiPaths; a slot stays null if its load failed.
    */
   static byte[][] midiData;

   static int[] loopCounts;

   static Player player;

   static String[] mimeTypes;

   static long uptimeMs;

   static Player[] midiPlayers;

   static int playingIndex;

   static int dataLength;

   static int mirroredAdler;

   static int mirroredCrc;

   static int rowCount;

   static int writePos;

   static int rowBytes;

   static String[] midiPaths = { "/b1.mid", "/shot.mid", "/die.mid" };

   static
   {
      mimeTypes = new String[] { "audio/midi", "audio/midi", "audio/midi" };
      loopCounts = new int[] { 1000, 1, 1 };
   }

   /**
    * Exact byte length of each clip in midiPaths; readFully fails if a resource is shorter.
    */
   static int[] midiSizes = new int[] { 1044, 107, 125 };

   static
   {
      playingIndex = -1;
   }

   /**
    * Loading stops at the first clip that fails and the error is dropped. Later clips stay null,
    * and playMusic on one of them ends with player null.
    */
   GameEngine(boolean fullScreen)
   {
      setFullScreenMode(fullScreen);
      midiData = new byte[midiPaths.length][];
      midiPlayers = new Player[midiPaths.length];
      int i = 0;
      try
      {
         while (i < midiPaths.length)
         {
            InputStream in = "L".getClass().getResourceAsStream(
               midiPaths[i]);
            byte[] buf = new byte[midiSizes[i]];
            new DataInputStream(in).readFully(buf);
            in.close();
            midiData[i] = buf;
            ++i;
         }
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Each call with sound on, outside state 2, closes the old player and starts clip 0 anew.
    */
   static void updateMusic()
   {
      if (!GameScreen.sound)
      {
         stopMusic(0);
      }
      if ((GameScreen.gameState != 2) && GameScreen.sound)
      {
         playMusic(0);
      }
   }

   /**
    * Drops a large buffer left by earlier tiles; loadTile grows it again as needed.
    */
   static void resetScratch()
   {
      scratch = new byte[1];
   }

   /**
    * A totalFrames above 1024 asks for a mirrored copy of each frame and doubles the arrays; copy
    * i is stored at count + i.
    */
   static Tile loadTile(short totalFrames, DataInputStream in)
      throws Exception
   {
      Tile frames = new Tile();
      frames.width = in.readShort();
      frames.height = in.readShort();
      short count = in.readShort();
      int total;
      if (totalFrames > 1024)
      {
         total = count << 1;
      }
      else
      {
         total = count;
      }
      frames.images = new Image[total];
      frames.offsetX = new short[total];
      frames.offsetY = new short[total];
      int i = 0;
      while (i < count)
      {
         int rawLen = in.readInt();
         // scratch must hold the whole rebuilt image, whose length rawLen the stream gives before
         // the image data.
         if (rawLen > scratch.length)
         {
            scratch = new byte[rawLen];
         }
         frames.images[i] = readImage(rawLen, in);
         frames.offsetX[i] = in.readShort();
         frames.offsetY[i] = in.readShort();
         if (totalFrames > 1024)
         {
            // The mirrored offset is measured from the other side: with width 32, offsetX 4 and an
            // image 10 wide, the copy gets 32 - 4 - 10 = 18. buildImage must come right after
            // readImage, since it edits the bytes and checksums that call left behind.
            int cx = frames.width - frames.offsetX[i];
            frames.images[count + i] = buildImage(rawLen);
            frames.offsetX[(count + i)] = ((short)(cx - frames.images[(count + i)]
                  .getWidth()));
            frames.offsetY[(count + i)] = frames.offsetY[i];
         }
         ++i;
      }
      return frames;
   }

   // Rebuilds a PNG file in the scratch buffer from the packed image data.
   static Image readImage(int rawLen, DataInputStream in)
      throws Exception
   {
      // Fixed ints and values from the stream are written in order, each writeInt moving writePos
      // on by four. rowBytes and rowCount are kept for buildImage.
      writePos = 0;
      writePos = writeInt(scratch, -1991225785, writePos);
      writePos = writeInt(scratch, 218765834, writePos);
      writePos = writeInt(scratch, 13, writePos);
      writePos = writeInt(scratch, 1229472850, writePos);
      rowBytes = in.readInt();
      rowCount = in.readInt();
      writePos = writeInt(scratch, rowBytes, writePos);
      writePos = writeInt(scratch, rowCount, writePos);
      scratch[(writePos++)] = 8;
      scratch[(writePos++)] = 3;
      scratch[(writePos++)] = 0;
      scratch[(writePos++)] = 0;
      scratch[(writePos++)] = 0;
      writePos = writeInt(scratch, in.readInt(), writePos);
      int paletteLen = in.readInt();
      writePos = writeInt(scratch, paletteLen, writePos);
      writePos = writeInt(scratch, 1347179589, writePos);
      in.readFully(scratch, writePos, paletteLen);
      writePos += paletteLen;
      writePos = writeInt(scratch, in.readInt(), writePos);
      // An optional block of three ints and a zero byte, present when the stream's flag is set.
      if (in.readBoolean())
      {
         writePos = writeInt(scratch, 1, writePos);
         writePos = writeInt(scratch, 1951551059, writePos);
         scratch[(writePos++)] = 0;
         writePos = writeInt(scratch, 1088870502, writePos);
      }
      dataLength = in.readInt();
      // This length counts the seven bytes written just below, the dataLength bytes and the first
      // int read after them: 7 + dataLength + 4.
      writePos = writeInt(scratch, dataLength + 11, writePos);
      writePos = writeInt(scratch, 1229209940, writePos);
      scratch[(writePos++)] = 120;
      scratch[(writePos++)] = -38;
      scratch[(writePos++)] = 1;
      scratch[(writePos++)] = ((byte)dataLength);
      scratch[(writePos++)] = ((byte)(dataLength >> 8));
      // The two length bytes are written again as their bitwise complement, since -(x + 1) equals
      // ~x. For dataLength 300, the bytes 44 and 1 are followed by -45 and -2.
      scratch[(writePos++)] = (byte)-(scratch[(writePos - 3)] + 1);
      scratch[(writePos++)] = (byte)-(scratch[(writePos - 3)] + 1);
      in.readFully(scratch, writePos, dataLength);
      writePos += dataLength;
      writePos = writeInt(scratch, in.readInt(), writePos);
      writePos = writeInt(scratch, in.readInt(), writePos);
      writePos = writeInt(scratch, 0, writePos);
      writePos = writeInt(scratch, 1229278788, writePos);
      writePos = writeInt(scratch, -1371381630, writePos);
      // The Adler-32 and IDAT CRC of the mirrored rows, kept for buildImage, which writes them
      // over the two ints placed just before the last three.
      mirroredAdler = in.readInt();
      mirroredCrc = in.readInt();
      // rawLen must equal the number of bytes written above, or createImage is given the wrong
      // length.
      return Image.createImage(scratch, 0, rawLen);
   }

   abstract void render(Graphics g);

   // Mirrors the rows of the last image in the scratch buffer horizontally.
   static Image buildImage(int rawLen)
   {
      // The stored checksums of the mirrored rows replace the originals before the bytes are
      // changed.
      writeInt(scratch, mirroredAdler, writePos - 20);
      writeInt(scratch, mirroredCrc, writePos - 16);
      // The data ends 20 bytes before the end of the last readImage output, so this moves writePos
      // to the first data byte. It is left there, so calling buildImage again without a new
      // readImage would patch the wrong bytes.
      writePos -= (dataLength + 20);
      int halfStride = rowBytes >> 1;
      int stride = rowBytes + 1;
      int skip = stride - halfStride;
      // Each row is rowBytes bytes after one leading byte, which is skipped. a and b start at the
      // row's first and last byte and swap inward for rowBytes / 2 pairs, which leaves the middle
      // byte in place when rowBytes is odd. With rowBytes 5, bytes 0 and 4 swap, then 1 and 3.
      // After the loop, a + skip lands on the next row's first data byte.
      int rowY = writePos + 1;
      int r = 0;
      while (r < rowCount)
      {
         int a = rowY;
         int b = a + stride - 2;
         int i = 0;
         while (i < halfStride)
         {
            byte tmp = scratch[a];
            scratch[(a++)] = scratch[b];
            scratch[(b--)] = tmp;
            ++i;
         }
         rowY = a + skip;
         ++r;
      }
      return Image.createImage(scratch, 0, rawLen);
   }

   /**
    * Digit keys and the '#' and '*' codes pass through unchanged. The listed negative codes map to
    * 1 to 7, and any other code maps to 0.
    */
   static int mapKey(int keyCode)
   {
      switch (keyCode)
      {
         case 35:
         case 42:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            return keyCode;

         case -1:
            return 1;

         case -4:
            return 2;

         case -59:
            return 3;

         case -60:
            return 4;

         case -61:
            return 5;

         case -62:
            return 6;

         case -26:
            return 7;
      }
      return 0;
   }

   public void paint(Graphics g)
   {
      render(g);
   }

   /**
    * Closes any current player first, so at most one plays. playingIndex is set only once start
    * succeeds, and any failure leaves player null.
    */
   static void playMusic(int musicId)
   {
      stopMusic(0);
      try
      {
         ByteArrayInputStream bais = new ByteArrayInputStream(
            midiData[musicId]);
         player = Manager.createPlayer(bais, mimeTypes[musicId]);
         player.setLoopCount(loopCounts[musicId]);
         player.start();
         playingIndex = musicId;
      }
      catch (Exception e)
      {
         player = null;
      }
   }

   /**
    * For end-type events, nothing happens when no clip or clip 0 is playing; any other clip is
    * closed and playingIndex reset. ERROR always closes the player. Events are compared by
    * reference with the PlayerListener constants.
    */
   public void playerUpdate(Player p, String event, Object data)
   {
      if ((event == PlayerListener.CLOSED)
         || (event == PlayerListener.STOPPED)
         || (event == PlayerListener.END_OF_MEDIA)
         || (event == PlayerListener.DEVICE_UNAVAILABLE))
      {
         if ((playingIndex == -1) || (playingIndex == 0))
         {
            return;
         }
         playingIndex = -1;
         stopMusic(0);
      }
      else if (event == PlayerListener.ERROR)
      {
         playingIndex = -1;
         stopMusic(0);
      }
   }

   /**
    * Runs until stopThread clears thread or startThread replaces it, since the loop checks that
    * thread is still this one. serviceRepaints waits for the paint to finish before the next
    * frame, and uptimeMs gets each frame's start time.
    */
   public void run()
   {
      Thread cur = Thread.currentThread();
      try
      {
         while (cur == thread)
         {
            long startTime = System.currentTimeMillis();
            Thread.sleep(10L);
            repaint();
            serviceRepaints();
            uptimeMs = startTime;
            Thread.yield();
         }
      }
      catch (Exception e)
      {
      }
   }

   public synchronized void startThread()
   {
      thread = new Thread(this);
      thread.start();
   }

   public synchronized void stopThread()
   {
      thread = null;
   }

   /**
    * Errors from stop or close are dropped, and player and playingIndex are cleared in every case.
    */
   static void stopMusic(int id)
   {
      try
      {
         if (player != null)
         {
            player.stop();
            player.close();
         }
      }
      catch (Exception e)
      {
      }
      player = null;
      playingIndex = -1;
   }

   /**
    * Writes value big-endian at pos and returns pos + 4; 13 becomes 0, 0, 0, 13.
    */
   static int writeInt(byte[] arr, int value, int pos)
   {
      arr[pos++] = ((byte)(value >> 24));
      arr[pos++] = ((byte)(value >> 16));
      arr[pos++] = ((byte)(value >> 8));
      arr[pos++] = ((byte)value);
      return pos;
   }
}
