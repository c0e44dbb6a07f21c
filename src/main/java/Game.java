/*
 * Loads seven resource packs into memory when the MIDlet is built, then hands control to a
 * GameScreen canvas and its thread. Each pack starts with a header: an entry count, then an id,
 * size and offset for each entry, followed by the entry data. loadPak keeps the data and the three
 * tables in hashtables keyed by resource path, and findEntry later reads entries from those cached
 * bytes. openPak, nextEntry and advanceEntry instead walk one pack's entries in order from a fresh
 * resource stream, sharing their position through static fields. Small helpers read arrays and
 * strings, free object arrays, and keep one record per record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
   static byte[] resourceBytes;

   /**
    * Used as the scan index in findEntry, which then sets it to the found entry's offset into the
    * pack data; openPak also sets it.
    */
   static int dataOffset;

   static int recordIndex;

   /**
    * Id table of the pack last searched by findEntry.
    */
   static short[] entryIds;

   static DataInputStream currentStream;

   static Game instance;

   static GameScreen screen;

   static int entryIndex;

   static int currentEntryId;

   /**
    * Pack data keyed by resource path, such as "/lev.pak"; the three tables below use the same
    * keys and share entry positions with it.
    */
   static Hashtable byteCache;

   static Hashtable idTables = new Hashtable();

   static Hashtable offsetTables = new Hashtable();

   static Hashtable sizeTables = new Hashtable();

   static String currentName;

   static short[] currentIds;

   static int[] currentSizes;

   static Tile menuSkin;

   /**
    * instance must be set before loadPak, which reads resources through it. Every pack must be
    * loaded before findEntry looks up the menu skin in "sp.pak".
    */
   public Game() throws Exception {
      instance = this;
      screen = new GameScreen();
      byteCache = new Hashtable();
      loadPak("lev.pak");
      loadPak("obj.pak");
      loadPak("txt.pak");
      loadPak("sp.pak");
      loadPak("gr0.pak");
      loadPak("gr1.pak");
      loadPak("gr2.pak");
      menuSkin = GameEngine.loadTile((short)0, findEntry("sp.pak", 2));
      startLoading(true);
      Display.getDisplay(this).setCurrent(screen);
      screen.startThread();
   }

   /**
    * Exceptions are swallowed so that destroying the app always completes. gameState is set only
    * after saveSettings returns.
    */
   public void destroyApp(boolean unconditional) {
      try {
         GameScreen.saveSettings();
         GameScreen.gameState = 10;
      } catch (Exception e1) {
      }
   }

   /**
    * type picks the element class: 0 String, 1 Sprite, 2 Actor, 3 Menu. Any other value, or a
    * null array, does nothing.
    */
   static void freeArray(Object arr, int type) {
      if (arr == null) {
         return;
      }
      switch (type) {
         case 0: {
            String[] strings = (String[])arr;
            int count = strings.length;
            while (--count >= 0) {
               strings[count] = null;
            }
            break;
         }
         case 1: {
            Sprite[] sprites = (Sprite[])arr;
            int count = sprites.length;
            while (--count >= 0) {
               if (sprites[count] != null) {
                  sprites[count].release();
               }

               sprites[count] = null;
            }
            break;
         }
         case 2: {
            Actor[] actors = (Actor[])arr;
            int count = actors.length;
            while (--count >= 0) {
               if (actors[count] != null) {
                  actors[count].dispose();
               }

               actors[count] = null;
            }
            break;
         }
         case 3: {
            Menu[] menus = (Menu[])arr;
            int count = menus.length;
            while (--count >= 0) {
               if (menus[count] != null) {
                  menus[count].release();
               }

               menus[count] = null;
            }
            break;
         }
      }
   }

   /**
    * True when the rectangle from (ax,ay) to (bx,by) and the one from (cx,cy) to (dx,dy) overlap
    * with positive area. Shared edges do not count: (0,0)-(10,10) and (10,0)-(20,10) give false
    * because cx < bx fails.
    */
   static boolean intersects(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
      return cx < bx && cy < by && dx > ax && dy > ay;
   }

   /**
    * Starts a sequential walk of a pack that loadPak has already loaded; an unloaded name leaves
    * currentIds null and fails at the first index. The stream is opened afresh from the resource,
    * so it first skips the header of 4 bytes plus 12 per entry. It then skips the first entry's
    * offset, which loadPak made relative to the data start.
    */
   static void openPak(String pakName) throws Exception {
      currentName = pakName;
      String path = "/" + pakName;
      currentIds = (short[])idTables.get(path);
      currentSizes = (int[])sizeTables.get(path);
      entryIndex = 0;
      currentEntryId = currentIds[entryIndex];
      dataOffset = ((int[])offsetTables.get(path))[entryIndex];
      currentStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
      currentStream.skip(4 + currentIds.length * 12);
      currentStream.skip(((int[])offsetTables.get(path))[entryIndex]);
   }

   static void closePak() throws Exception {
      currentStream.close();
      currentStream = null;
      currentIds = null;
      currentSizes = null;
   }

   /**
    * Moves only the index and does not skip bytes, so the caller must have read the current entry
    * to its end. Past the last entry, currentEntryId keeps the last id.
    */
   static DataInputStream nextEntry() throws Exception {
      ++entryIndex;
      if (entryIndex < currentIds.length) {
         currentEntryId = currentIds[entryIndex];
      }

      return currentStream;
   }

   /**
    * Linear search for entryId in the pack's id table. If the id is absent, recordIndex stays -1
    * and the offset lookup throws ArrayIndexOutOfBoundsException. The returned stream reads the
    * cached bytes from the entry's start to the end of all the pack data, so it is not limited to
    * the entry's size.
    */
   static DataInputStream findEntry(String pakName, int entryId) throws Exception {
      String path = "/" + pakName;
      entryIds = (short[])idTables.get(path);
      recordIndex = -1;
      dataOffset = 0;

      while (dataOffset < entryIds.length) {
         if (entryId == entryIds[dataOffset]) {
            recordIndex = dataOffset;
            break;
         }

         ++dataOffset;
      }

      dataOffset = ((int[])offsetTables.get(path))[recordIndex];
      resourceBytes = (byte[])byteCache.get(path);
      return new DataInputStream(new ByteArrayInputStream(resourceBytes, dataOffset, resourceBytes.length - dataOffset));
   }

   /**
    * The header holds an int entry count, then for each entry an int id (kept as a short), an int
    * size and an int offset from the start of the file. All entry data is read into one array
    * whose length is the sum of the sizes.
    */
   static void loadPak(String pakName) throws Exception {
      String path = "/" + pakName;
      DataInputStream reader = new DataInputStream(instance.getClass().getResourceAsStream(path));
      int entryCount = reader.readInt();
      short[] ids = new short[entryCount];
      int[] offsets = new int[entryCount];
      int[] sizes = new int[entryCount];
      int totalSize = 0;

      for (int i = 0; i < entryCount; ++i) {
         ids[i] = (short)reader.readInt();
         totalSize += sizes[i] = reader.readInt();
         offsets[i] = reader.readInt();
      }

      byte[] pakData = new byte[totalSize];
      readArray(reader, pakData, 0, totalSize);
      // Turns file offsets into indices into pakData: with 3 entries the header is 4 + 36 = 40
      // bytes, so an entry stored at file offset 40 gets offset 0.
      int base = 4 + entryCount * 12;

      for (int i = 0; i < entryCount; ++i) {
         offsets[i] -= base;
      }

      byteCache.put(path, pakData);
      idTables.put(path, ids);
      offsetTables.put(path, offsets);
      sizeTables.put(path, sizes);
      reader.close();
   }

   /**
    * Skips the whole size of the current entry, so the stream must still be at that entry's start.
    * Stepping past the last entry throws ArrayIndexOutOfBoundsException. The catch then closes the
    * pack and continues with the next one in the chain gr0.pak, gr1.pak, gr2.pak; any other pack
    * is only closed, leaving currentStream null.
    */
   static void advanceEntry() throws Exception {
      try {
         currentStream.skip(currentSizes[entryIndex]);
         ++entryIndex;
         currentEntryId = currentIds[entryIndex];
      } catch (ArrayIndexOutOfBoundsException aioob) {
         closePak();
         if (currentName.equals("gr0.pak")) {
            openPak("gr1.pak");
         } else if (currentName.equals("gr1.pak")) {
            openPak("gr2.pak");
         }
      }
   }

   /**
    * Prepares the loading steps from the first one: the title menus if menu is set, else a level.
    */
   static void startLoading(boolean menu) {
      GameScreen.menuLoading = menu;
      GameScreen.loadTaskIndex = 0;
   }

   public void pauseApp() {
   }

   /**
    * Stops music and saves settings through destroyApp, then tells the platform the MIDlet is
    * done. instance is cleared last, so later calls that use it would fail.
    */
   static void quit() {
      GameEngine.stopMusic(0);
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   static void readArray(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
      stream.readFully(buffer, offset, length);
   }

   /**
    * A count of zero or less gives null rather than an empty array.
    */
   static int[] readIntArray(DataInputStream stream) throws Exception {
      int[] array = null;
      short size = stream.readShort();
      if (size > 0) {
         array = new int[size];

         for (int i = 0; i < size; ++i) {
            array[i] = stream.readInt();
         }
      }

      return array;
   }

   /**
    * A count of zero gives an empty array; a negative count throws NegativeArraySizeException.
    */
   static String[] readStrings(DataInputStream stream) throws Exception {
      short size = stream.readShort();
      String[] array = new String[size];

      for (int i = 0; i < size; ++i) {
         array[i] = stream.readUTF();
      }

      return array;
   }

   /**
    * The store must already exist, since it is opened with create set to false. Only the first
    * enumerated record is read. Its bytes are held in memory, so the returned stream stays usable
    * after the store is closed.
    */
   static DataInputStream openRecord(String storeName) throws Exception {
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
      DataInputStream dataStream = new DataInputStream(byteStream);
      store.closeRecordStore();
      return dataStream;
   }

   /**
    * Replaces the first record of the store, creating the store if needed. When the store is
    * empty, nextRecordId throws and the catch adds the data as a new record instead.
    */
   static void writeRecord(String storeName, ByteArrayOutputStream byteStream) throws Exception {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration enumeration = null;

      try {
         enumeration = store.enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         store.setRecord(recordId, byteStream.toByteArray(), 0, byteStream.size());
      } catch (Exception e) {
         store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
      }

      store.closeRecordStore();
   }

   /**
    * focusFlag is cleared whether the app is activated or deactivated; only activation resumes the
    * game.
    */
   static void setActive(boolean active) {
      GameScreen.appActive = active;
      if (active) {
         GameScreen.resumeGame();
      }

      GameScreen.focusFlag = 0;
   }

   public void startApp() {
      setActive(true);
   }
}
