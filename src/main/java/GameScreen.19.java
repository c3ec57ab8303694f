import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] workTable;
    private static int workValue;
    private static int workLimit;
    private static short[] frameIndexTable;
    private static int stateFlags;
    private static String[] labels = new String[133];
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int coins;
    private static int healthPoints;
    private static int menuState;
    private static int bonusCount;
    private static int lives;
    private static String[] recordNames;
    private static int phase2;
    private static short[] boneTable;
    private static int selectedIndex;
    private static int enemyCount3;
    private static int[] entityData;
    private static int[] bodyTimer;
    private static byte[] bodyFlags;
    private static int progressLevel;
    private static int colorCount;
    private static int progressStage;
    private static boolean slotLoaded;
    private static boolean cameraSnap;
    private static int progressExtra;
    private static byte[] rawBytes;
    private static boolean gamePaused;
    private static boolean pendingFlag;
    private static int pendingDelay;
    private static int baseX;
    private static int baseY;
    private static void selectTile(int tileIndex) {
      // phase2 caches the last selected tile, so picking the same tile again leaves baseX and
      // baseY as they are.
      if(phase2 == tileIndex) return;
      // boneTable holds two shorts per tile, x then y; tile 3 reads entries 6 and 7.
      short packedX = boneTable[tileIndex << 1];
      short packedY = boneTable[(tileIndex << 1) + 1];
      short packedCopy = packedX;
      // sign-extend the low 24 bits of each packed coordinate
      baseX = packedX << 8 >> 8;
      baseY = packedY << 8 >> 8;
      phase2 = tileIndex;
   }
    /**
     * Entries are 6 ints apart and only the first five are moved; order is kept, and index must be
     * below enemyCount3.
     */
    private static void removeEntry(int index) {
        // shift the following entries down by one slot
        for(int i = index; i < enemyCount3 - 1; ++i) {
           entityData[i * 6] = entityData[(i + 1) * 6];
           entityData[i * 6 + 1] = entityData[(i + 1) * 6 + 1];
           entityData[i * 6 + 2] = entityData[(i + 1) * 6 + 2];
           entityData[i * 6 + 3] = entityData[(i + 1) * 6 + 3];
           entityData[i * 6 + 4] = entityData[(i + 1) * 6 + 4];
           bodyTimer[i] = bodyTimer[i + 1];
           bodyFlags[i] = bodyFlags[i + 1];
        }
        --enemyCount3;
     }
    private static boolean addEntry(int kind, int x, int y, int vx, int vy) {
        // At most 10 entries; when full nothing is written and false is returned.
        if(enemyCount3 >= 10) {
           return false;
        } else {
           entityData[enemyCount3 * 6] = kind;
           entityData[enemyCount3 * 6 + 1] = 23552;
           entityData[enemyCount3 * 6 + 2] = 0;
           entityData[enemyCount3 * 6 + 3] = 0;
           entityData[enemyCount3 * 6 + 4] = 0;
           ++enemyCount3;
           return true;
        }
     }
    private static void markReady() {
      cameraSnap = true;
   }
    private static void setPending(boolean flag, int delay) {
        gamePaused = true;
        pendingFlag = flag;
        pendingDelay = delay;
     }
    private static void setPendingDefault(boolean flag) {
      // Integer.MAX_VALUE stands in for the delay when the caller gives none.
      setPending(flag, Integer.MAX_VALUE);
   }
    private static void saveOrLoadSlot(boolean save) {
        try {
           if(save) {
              restoreState(true);
              writeSlot();
           } else {
              // each slot is 46 bytes after a 4-byte header
              byte[] slotBytes = new byte[46];
              // Slot offset example: colorCount 2 copies bytes 96 to 141.
              System.arraycopy(rawBytes, 4 + colorCount * 46, slotBytes, 0, 46);
              byteIn = new ByteArrayInputStream(slotBytes);
              dataIn = new DataInputStream(byteIn);
              restoreState(false);
              byteIn = null;
              dataIn = null;
           }
        } catch (Exception e) {
           ;
        }
  
        // Reached even when an exception was swallowed, so the selection is reset and the slot
        // counts as loaded either way.
        selectedIndex = -1;
        slotLoaded = true;
     }
    private static ByteArrayOutputStream byteBuffer;
    private static void writeSlot() {
        try {
           byteBuffer = new ByteArrayOutputStream();
           dataOut = new DataOutputStream(byteBuffer);
           saveState();
           byte[] slotBytes = byteBuffer.toByteArray();
           byteBuffer = null;
           dataOut = null;
           // At most 46 bytes are copied; a shorter slot leaves the old tail bytes in place.
           System.arraycopy(slotBytes, 0, rawBytes, 4 + colorCount * 46, slotBytes.length < 46?slotBytes.length:46);
        } catch (Exception e) {
           ;
        }
  
     }
    private static int[] rankScores;
    private static void saveRecord() {
        try {
           // The 4-byte header is refreshed from the progress fields before rawBytes is written
           // out.
           rawBytes[0] = (byte)progressLevel;
           rawBytes[1] = (byte)colorCount;
           rawBytes[2] = (byte)progressStage;
           rawBytes[3] = (byte)progressExtra;
           byteBuffer = new ByteArrayOutputStream();
           dataOut = new DataOutputStream(byteBuffer);
           // Layout is a length int, the raw bytes, then 8 name and score pairs; loadRecord reads
           // them back in this order.
           dataOut.writeInt(rawBytes.length);
  
           for(int i = 0; i < rawBytes.length; ++i) {
              dataOut.writeByte(rawBytes[i]);
           }
  
           for(int i = 0; i < 8; ++i) {
              dataOut.writeUTF(recordNames[i]);
              dataOut.writeInt(rankScores[i]);
           }
  
           writeRecord("flicontinue", byteBuffer.toByteArray());
           byteBuffer = null;
           dataOut = null;
           frameIndexTable[432] = 0;
        } catch (Exception e) {
           ;
        }
  
     }
    private static DataInputStream dataIn;
    private static void loadRecord() {
        try {
           byte[] data = readRecord("flicontinue");
           if(data == null) {
              // Set to 2 when no record exists and to 0 after a successful read or write.
              frameIndexTable[432] = 2;
              return;
           }
  
           byteIn = new ByteArrayInputStream(data);
           dataIn = new DataInputStream(byteIn);
           int length = dataIn.readInt();
  
           // The length comes from the record, so rawBytes must be at least that long.
           for(int i = 0; i < length; ++i) {
              rawBytes[i] = dataIn.readByte();
           }
  
           // Bytes read back are signed, so only values 0 to 127 round-trip unchanged.
           progressLevel = rawBytes[0];
           colorCount = rawBytes[1];
           progressStage = rawBytes[2];
           progressExtra = rawBytes[3];
           // Only recordNames is created here; rankScores must already exist.
           if(recordNames == null) {
              recordNames = new String[8];
           }
  
           for(int i = 0; i < 8; ++i) {
              recordNames[i] = dataIn.readUTF();
              rankScores[i] = dataIn.readInt();
           }
  
           byteIn = null;
           dataIn = null;
           frameIndexTable[432] = 0;
        } catch (Exception e) {
           ;
        }
  
     }
    
    public GameScreen() {
      // false means key events still reach the canvas.
      super(false);
   }
    public GameScreen(MainMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        this.setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
     }
}
