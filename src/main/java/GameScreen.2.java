import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intArray;
    private static int hudHeight;
    private static int frameFormat;
    private static byte[] iendChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static short[][] shortTables;
    private static boolean pngFlag = false;
    private static byte[] workBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[13024];
    private static int bufferLength;
    private static int bufferOffset;
    private static byte[] pngBackBuffer = new byte[13024];
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundDuration = 0;
    private static int soundLoops = 1;
    private static boolean[] soundGroupLoaded;
    private static int currentSound;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player player;
    private static boolean soundInitialized = false;
    private static Font font0 = Font.getFont(64, 1, 16);
    private static Font font1 = Font.getFont(64, 1, 16);
    private static Font font2 = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int outlineColor;
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedFontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int gameTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    private static int realTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageFrameTime;
    private static int startTime;
    private static int[] frameTimes = new int[4];
    private static byte[] options;
    private static byte[] resourceTypes;
    private static short[] indexTable;
    private static int[] dataTable;
    private static boolean loadingScreenActive;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[133];
    private static boolean pointerEvent = false;
    private static boolean pointerDragging;
    private static int dragDistance;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyStates = new boolean[75];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean keyEvent;
    private static Graphics g2;
    private static boolean paused = false;
    private static boolean inGame;
    private static boolean screenShown;
    private static boolean needsRepaint;
    private static GameScreen instance;
    private static boolean autoKeyEnabled;
    private static boolean autoKeyBlocked;
    private static int resumeDelay;
    private static boolean resumeFlag;
    private static int resumeState;

    private static void loadSoundGroup(int group) {
        if (!soundInitialized) {
            player = null;
            currentSound = -1;
            soundGroupLoaded = new boolean[2];
            soundData = new byte[11][];
            for (int i2 = 0; i2 < 2; i2++) {
                soundGroupLoaded[i2] = false;
            }
            soundInitialized = true;
        }
        if (soundGroupLoaded[group]) {
            return;
        }
        short first = indexTable[group + 234];
        short count = indexTable[group + 232];
        int offset = dataTable[first + 4];
        try {
            openResource("s", offset);
            for (int i = first; i < first + count; i++) {
                loadingProgress(3, i);
                byte type = resourceTypes[i];
                int size = dataTable[i + 106];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 15:
                    case 16:
                        {
                            short dataIndex = indexTable[i + 236];
                            soundData[dataIndex] = new byte[size];
                            readFully(0, size, soundData[dataIndex]);
                            break;
                        }
                    default:
                        // skip resources that are not sounds
                        for (long remaining = size; remaining > 0L; remaining -= resourceStream.skip(remaining)) {}
                        break;
                }
            }
            soundGroupLoaded[group] = true;
        } catch (Exception e) {
        }
    }

    private static void unloadSoundGroup(int group) {
        if (!soundInitialized) {
            return;
        }
        int i2 = 0;
        if (soundGroupLoaded[i2]) {
            short first = indexTable[i2 + 234];
            short count = indexTable[i2 + 232];
            if (first <= currentSound && first + count > currentSound) {
                stopSound();
            }
        }
        if (soundGroupLoaded[0]) {
            short first = indexTable[234];
            short count = indexTable[232];
            for (int i = first; i < first + count; i++) {
                byte type = resourceTypes[i];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 16:
                        soundData[indexTable[i + 236]] = null;
                        break;
                    default:
                        break;
                }
            }
            soundGroupLoaded[0] = false;
        }
    }

    private static void playSound(int index, String contentType, int loops) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), contentType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(options[2]);
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    private static void startSound(int sound, int priority, int unused) {
        byte type = resourceTypes[sound];
        if (options[0] != 0 && type != 0) {
            // a lower priority sound does not interrupt one that is still playing
            if (priority < soundPriority && (soundLoops <= 0 || gameTime < soundStartTime + soundLoops * soundDuration)) {
                return;
            }
            stopSound();
            short dataIndex = indexTable[sound + 236];
            switch (type) {
                case 1:
                    playSound(dataIndex, "audio/midi", 1);
                    break;
                case 3:
                    playSound(dataIndex, "audio/x-wav", 1);
                    break;
                case 4:
                    playSound(dataIndex, "audio/amr", 1);
                    break;
                case 9:
                    playSound(dataIndex, "audio/mpeg", 1);
                    break;
                case 11:
                    {
                        short toneIndex = dataIndex;
                        stopSound();
                        try {
                            player = Manager.createPlayer("device://tone");
                            player.realize();
                            ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
                            toneControl.setSequence(soundData[toneIndex]);
                            setVolume(options[2]);
                            player.start();
                        } catch (Exception e) {
                        }
                        break;
                    }
                case 15:
                    playSound(dataIndex, "audio/aac", 1);
                    break;
                case 16:
                    playSound(dataIndex, "audio/mp4", 1);
                    break;
                default:
                    break;
            }
            currentSound = sound;
            soundStartTime = gameTime;
            soundPriority = priority;
            soundDuration = dataTable[sound + 55];
            soundLoops = 1;
        }
    }

    private static void stopSound(int sound) {
        if (sound == currentSound) {
            stopSound();
        }
    }

    private static void stopSound() {
        soundStartTime = 0;
        soundPriority = 0;
        soundDuration = 0;
        if (currentSound != -1 && soundInitialized) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
            currentSound = -1;
        }
    }

    // style: low 7 bits pick the font, 0x200 draws a shadow, 0x400 an outline
    private static void drawText(int style, String text, int x, int y, int anchor) {
        int fontId = style & 0x7f;
        if (cachedFontGraphics != g2 || cachedFontFrame != frameCount || cachedFontId != fontId) {
            cachedFontGraphics = g2;
            cachedFontFrame = frameCount;
            cachedFontId = fontId;
            g2.setFont(getFont(fontId));
        }
        int color = g2.getColor();
        g2.setColor(outlineColor);
        if ((style & 0x200) != 0) {
            g2.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 0x400) != 0) {
            g2.drawString(text, x - 1, y, anchor);
            g2.drawString(text, x, y - 1, anchor);
            g2.drawString(text, x + 1, y, anchor);
            g2.drawString(text, x, y + 1, anchor);
        }
        g2.setColor(color);
        g2.drawString(text, x, y, anchor);
    }

    private static int textWidth(int style, String text) {
        return getFont(style).stringWidth(text);
    }

    private static Font getFont(int style) {
        switch (style & 0x7f) {
            case 0:
                return font0;
            case 1:
                return font1;
            case 2:
                return font2;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    private static int fontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return font0.getHeight();
            case 1:
                return font1.getHeight();
            case 2:
                return font2.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipArea(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        g2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        g2.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int t;
        // sort the vertices by y
        if (y2 < y1) {
            t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y3 < y2) {
            t = y3;
            y3 = y2;
            y2 = t;
            t = x3;
            x3 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y3 >= 0 && y1 <= 320) {
            int height12 = y2 - y1;
            int height13 = y3 - y1;
            int height23 = y3 - y2;
            int slope12 = 0;
            int slope13 = 0;
            int slope23 = 0;
            // slopes in 8.8 fixed point
            if (height12 != 0) {
                slope12 = (x2 - x1 << 8) / height12;
            }
            if (height13 != 0) {
                slope13 = (x3 - x1 << 8) / height13;
            }
            if (height23 != 0) {
                slope23 = (x3 - x2 << 8) / height23;
            }
            int offset12 = 0;
            int offset13 = 0;
            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (offset12 >> 8), y, x1 + (offset13 >> 8));
                offset12 += slope12;
                offset13 += slope13;
            }
            int offset23 = 0;
            for (int y = y2; y < y3; y++) {
                drawHLine(x2 + (offset23 >> 8), y, x1 + (offset13 >> 8));
                offset23 += slope23;
                offset13 += slope13;
            }
        }
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerFlag = false;
        gameTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        frameCount++;
        previousTime = gameTime;
        realTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = realTime - previousTime;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            averageFrameTime = (realTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        // advance by the average frame time, then move a quarter of the way towards the real time
        frameDelta = gameTime;
        gameTime += averageFrameTime;
        gameTime += realTime - gameTime >> 2;
        frameDelta = gameTime - frameDelta;
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            playTime += frameDelta;
        }
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void loadingProgress(int stage, int value) {
        if (!loadingScreenActive) {
            return;
        }
        updateTimer();
        drawFrame();
        needsRepaint = true;
    }

    public final void hideNotify() {
        resumeDelay = 34200;
        resumeFlag = false;
        resumeState = -1;
        if (autoKeyEnabled && !autoKeyBlocked) {
            instance.keyPressed(indexTable[28] - 10);
        }
        needsRepaint = true;
        stopSound();
        if (inGame && !paused) {
            pauseGame();
        }
    }

    public final void showNotify() {
        resetKeys();
        needsRepaint = true;
        screenShown = true;
        if (autoKeyEnabled && !autoKeyBlocked) {
            instance.keyPressed(indexTable[28] - 10);
        }
    }

    private static boolean pointerInRightSoftKey() {
        if (pointerY > 319 - fontHeight(0) && pointerX > 120 + (fontHeight(0) << 1)) {
            return true;
        }
        return false;
    }

    private static byte[] readRecord(String name) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(data, 0, data.length);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return success;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            loadingProgress(4, (int) offset);
            closeResource();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            while (offset > 0L) {
                offset -= dataInputStream.skip(offset);
            }
            resourceStream = dataInputStream;
        } catch (Exception e) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int read = resourceStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    private static byte[] loadBytes(int file, int offset, int length, byte[] unused) {
        byte[] bytes = new byte[length];
        try {
            openResource(new StringBuffer("b").append(file).toString(), offset);
            readFully(0, length, bytes);
            closeResource();
        } catch (IOException e) {
        }
        return bytes;
    }

    private static int[] loadInts(int file, int offset, int length, int[] unused) {
        int[] values = new int[length >> 2];
        byte[] bytes = loadBytes(0, offset, length, (byte[]) null);
        for (int i = 0; i < length; i += 4) {
            values[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8)
                    + (bytes[i + 3] & 0xff);
        }
        return values;
    }

    private static short[] loadShorts(int file, int offset, int length, short[] unused) {
        short[] values = new short[length >> 1];
        byte[] bytes = loadBytes(0, offset, length, (byte[]) null);
        for (int i = 0; i < length; i += 2) {
            values[i >> 1] = (short) (((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
        }
        return values;
    }

    private static void vibrate(int duration) {
        if (options[1] != 0) {
            MainMidlet.display.vibrate(duration);
        }
    }

    private static void unloadTexts(int group) {
        for (int i = indexTable[group + 51]; i < indexTable[51 + (group + 1)]; i++) {
            texts[i] = null;
        }
    }

    private static void loadTexts(int group) {
        if (texts[indexTable[group + 51]] != null) {
            return;
        }
        try {
            openResource("l", dataTable[group]);
            for (int i = indexTable[group + 51]; i < indexTable[51 + (group + 1)]; i++) {
                texts[i] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    // replaces the first "%n" in the text
    private static String replaceParam(String text, String value, int number) {
        String marker = new StringBuffer("%").append(number).toString();
        int index = text.indexOf(marker);
        if (index == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, index)).append(value)
                .append(text.substring(index + marker.length(), text.length())).toString();
    }

    private static String replaceParams(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replaceParam(text, values[i], i + 1);
        }
        return text;
    }

    public final void pointerDragged(int x, int y) {
        pointerDragging = true;
        dragDistance = pressY - y;
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerEvent = true;
        dragDistance = 0;
        if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 320) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
        pointerDragging = false;
        dragDistance = 0;
        if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 320) {
            keyReleased(47);
        }
    }

    private static void resetKeys() {
        keyQueueSize = 0;
        for (int i = 0; i < 75; i++) {
            keyStates[i] = false;
        }
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    // key codes are queued offset by 10 so that negative codes fit the tables
    public final void keyPressed(int key) {
        if (key + 10 >= 75 || key < -10) {
            return;
        }
        keyEvent = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }
        key += 10;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int key) {
        if (key + 10 >= 75 || key < -10) {
            return;
        }
        keyEvent = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }
        key += 10;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }
}
