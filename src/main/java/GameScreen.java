import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sprite frames are built by wrapping each frame's palette-indexed pixels in a minimal PNG and
 * passing it to Image.createImage. pixelBufferA serves as both pixel store and PNG output.
 */
public final class GameScreen
    extends GameCanvas
    implements Runnable, CommandListener
{

    private static int[] levelData;
    private static int crc;
    private static int dataLen2;
    private static int phase;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes(); // PNG IEND chunk type bytes, used by encodePng
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean paletteLoaded = false;
    /**
     * Staging for one chunk's data. The largest, an IDAT block, is 4087 + 5 bytes.
     */
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBufferA = new byte[13024];
    private static int frameFormat;
    private static boolean flipped;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] pixelBufferB = new byte[13024];
    private static int dirtyFlag;
    /**
     * Image slots indexed through frameIndexTable. frameTypes runs in parallel.
     */
    private static Image[] frameImages = new Image[261];
    private static int[] frameTypes = new int[261];
    private static int distanceScale;
    private static int state1 = 0;
    private static int state2 = 0;
    private static int state3 = 0;
    private static int state4 = 1;
    private static boolean[] flags1;
    private static int state5;
    private static byte[][] byteTables;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static boolean flag1 = false;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int state6;
    private static int state7 = -1;
    private static int state8 = -1;
    private static Graphics graphics = null;
    private static int state9;
    private static int state10;
    private static int state11;
    private static int state12;
    private static int state13;
    private static int state14;
    private static int state15;
    private static int state16;
    private static boolean flag2;
    private static int state17;
    private static boolean flag3;
    private static int state18;
    private static int state19;
    private static int state20;
    private static int state21;
    private static int state22;
    private static int[] values1 = new int[4];
    private static byte[] bytes1;
    private static byte[] bytes2;
    private static short[] frameIndexTable;
    private static int[] values2;
    private static boolean flag4;
    private static byte byteValue;
    private static boolean flag5;
    private static int state23;
    private static int state24;
    private static int state25;
    private static int state26;
    private static int state27;
    private static boolean flag6;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[133];
    private static boolean flag7 = false;
    private static boolean flag8;
    private static int state28;
    private static int[] values3 = new int[20];
    private static boolean[] flags2 = new boolean[75];
    private static boolean[] flags3 = new boolean[20];
    private static int state29 = 0;
    private static boolean flag9;
    private static Graphics gameMode;
    private static boolean flag10 = false;
    private static boolean flag11;
    private static boolean flag12 = false;
    private static Command command;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean flag13;
    private static boolean flag14;
    private static boolean flag15;
    private static boolean flag16;
    private static boolean flag17;
    private static GameApp app;
    public static Thread thread;
    private static GameScreen instance;
    private static boolean flag18;
    private static boolean flag19;
    private static boolean flag20;
    private static boolean flag21;
    private static boolean flag22;
    private static int state30;
    private static String text1;
    private static int[] values4 = new int[5];
    private static int[] values5 = new int[5];
    private static int[] values6 = new int[9];
    private static int state31;
    private static int state32;
    private static int state33;
    private static int state34;
    private static int state35;
    private static int state36;
    private static int state37;
    private static int state38;
    private static int state39;
    private static int state40;
    private static int state41;
    private static String[] strings1;
    private static int state42;
    private static int state43;
    private static int state44;
    private static int state45;
    private static int state46;
    private static int state47;
    private static int state48;
    private static int state49;
    private static int state50;
    private static int[] values7;
    private static String[] strings2;
    private static int state51;
    private static int state52;
    private static int state53;
    private static int state54;
    private static int[] values8 = new int[100];
    private static String[] strings3 = new String[100];
    private static String[] strings4 = new String[100];
    private static int[] values9 = new int[100];
    private static boolean flag23;
    private static int state55;
    private static int state56;
    private static int state57;
    private static int state58;
    private static int state59;
    private static int state60;
    private static int state61;
    private static int state62;
    private static int state63;
    private static int state64;
    private static int state65;
    private static int state66;
    private static int state67;
    private static String text2;
    private static Random random;
    private static int state68;
    private static int[] values10;
    private static int state69;
    private static int[] values11;
    private static int state70;
    private static int[] values12;
    private static short[] shorts1;
    private static int state71;
    private static int state72;
    private static int state73;
    private static int state74;
    private static int state75;
    private static short[] shorts2;
    private static int state76;
    private static int state77;
    private static int state78;
    private static int state79;
    private static int[] values13;
    private static short[] shorts3;
    private static int state80;
    private static int[] values14;
    private static int state81;
    private static int state82;
    private static int state83;
    private static int[] values15;
    private static int state84;
    private static int state85;
    private static int state86;
    private static int state87;
    private static int state88;
    private static int state89;
    private static int state90;
    private static int state91;
    private static int state92;
    private static int state93;
    private static boolean flag24;
    private static int state94;
    private static int state95;
    private static int state96;
    private static int[] values16;
    private static int[] values17;
    private static int state97;
    private static int state98;
    private static int[] values18;
    private static int state99;
    private static boolean flag25;
    private static int state100;
    private static int state101;
    private static short[] shorts4;
    private static short[] shorts5;
    private static int state102;
    private static int state103;
    private static short[] shorts6;
    private static short[] shorts7;
    private static int state104;
    private static int[] values19;
    private static int[] values20;
    private static int state105;
    private static boolean flag26;
    private static int state106;
    private static int state107;
    private static int state108;
    private static int state109;
    private static int state110;
    private static int state111;
    private static int state112;
    private static int state113;
    private static int state114;
    private static int state115;
    private static int state116;
    private static int state117;
    private static int state118;
    private static int state119;
    private static int state120;
    private static short[] shorts8;
    private static int state121;
    private static int state122;
    private static int state123;
    private static int state124;
    private static int state125;
    private static int state126;
    private static int state127;
    private static int state128;
    private static int state129;
    private static int state130;
    private static int state131;
    private static int[] values21;
    private static int state132;
    private static boolean flag27;
    private static boolean flag28;
    private static boolean flag29;
    private static boolean flag30;
    private static boolean flag31;
    private static int state133;
    private static int state134;
    private static int[] values22;
    private static int state135;
    private static boolean flag32;
    private static boolean flag33;
    private static boolean flag34;
    private static boolean flag35;
    private static int state136;
    private static int state137;
    private static int state138;
    private static int state139;
    private static int state140;
    private static int state141;
    private static int state142;
    private static int state143;
    private static int state144;
    private static int state145;
    private static int state146;
    private static int state147;
    private static int state148;
    private static int state149;
    private static int state150;
    private static int state151;
    private static int state152;
    private static int state153;
    private static int state154;
    private static int state155;
    private static int state156;
    private static int state157;
    private static int state158;
    private static int state159;
    private static int state160;
    private static int state161;
    private static int state162;
    private static boolean flag36;
    private static int state163;
    private static short[] shorts9;
    private static int state164;
    private static int state165;
    private static boolean flag37;
    private static int state166;
    private static int state167;
    private static int state168;
    private static int state169;
    private static int state170;
    private static int state171;
    private static int state172;
    private static short[][] shortTables;
    private static int state173;
    private static int state174;
    private static short[] shorts10;
    private static short[] shorts11;
    private static int[] values23;
    private static int state175;
    private static short[] shorts12;
    private static boolean[] flags4;
    private static int[] values24;
    private static short[] shorts13;
    private static short[] shorts14;
    private static int state176;
    private static int[] values25;
    private static byte[] bytes3;
    private static int[] values26;
    private static byte[] bytes4;
    private static byte[] bytes5;
    private static int[] values27;
    private static byte[] bytes6;
    private static short[] shorts15;
    private static byte[] bytes7;
    private static short[] shorts16;
    private static int[] values28;
    private static byte[] bytes8;
    private static int state177;
    private static int state178;
    private static int state179;
    private static int state180;
    private static boolean flag38;
    private static int state181;
    private static int[] values29;
    private static int state182;
    private static int state183;
    private static int state184;
    private static int[] values30;
    private static int[] values31;
    private static int state185;
    private static int[] values32;
    private static byte[] bytes9;
    private static int[] values33;
    private static int state186;
    private static int state187;
    private static int state188;
    private static int state189;
    private static int state190;
    private static int state191;
    private static int state192;
    private static boolean flag39;
    private static int state193;
    private static int state194;
    private static boolean flag40;
    private static boolean flag41;
    private static boolean flag42;
    private static boolean flag43;
    private static boolean flag44;
    private static int state195;
    private static int state196;
    private static int state197;
    private static int state198;
    private static int state199;
    private static int state200;
    private static int state201;
    private static byte[] bytes10;
    private static int[] values34;
    private static boolean flag45;
    private static boolean flag46;
    private static int state202;
    private static int state203;
    private static int state204;
    private static int state205;
    private static boolean flag47;

    /**
     * Table-driven CRC-32 with the reflected polynomial 0xedb88320, as PNG uses, folding the first
     * i bytes of ai into crc. The table goes into levelData on the first call. Callers set crc to
     * -1 before and complement it after.
     */
    private static void updateCrc(byte[] ai, int i)
    {
        if(levelData == null)
        {
            levelData = new int[256];
            for(int j = 0; j < 256; j++)
            {
                int k = j;
                for(int l = 0; l < 8; l++)
                    if((k & 1) != 0)
                        k = 0xedb88320 ^ k >>> 1;
                    else
                        k >>>= 1;

                levelData[j] = k;
            }

        }
        for(int i1 = 0; i1 < i; i1++)
            crc = levelData[(crc ^ ai[i1]) & 0xff] ^ crc >>> 8;

    }

    /**
     * Stores big-endian, as PNG integers are, into readBuffer[i..i+3].
     */
    private static void writeIntAt(int i, int j)
    {
        readBuffer[i] = (byte)(j >> 24);
        readBuffer[i + 1] = (byte)(j >>> 16);
        readBuffer[i + 2] = (byte)(j >>> 8);
        readBuffer[i + 3] = (byte)j;
    }

    private static void writeBytes(byte abyte0[], int i)
    {
        for(int j = 0; j < i; j++)
            pixelBufferA[dataLen2++] = abyte0[j];

    }

    /**
     * Appends big-endian at dataLen2, advancing it by four.
     */
    private static void writeInt2(int i)
    {
        pixelBufferA[dataLen2++] = (byte)(i >> 24);
        pixelBufferA[dataLen2++] = (byte)(i >>> 16);
        pixelBufferA[dataLen2++] = (byte)(i >>> 8);
        pixelBufferA[dataLen2++] = (byte)i;
    }

    /**
     * Emits one PNG chunk: the length, the type, the first i bytes of readBuffer, then the CRC
     * over type and data but not length. Data must already be staged in readBuffer, so i ≤ 4096.
     */
    private static void writeChunk(byte abyte0[], int i)
    {
        crc = -1;
        writeInt2(i);
        writeBytes(abyte0, 4);
        writeBytes(readBuffer, i);
        updateCrc(abyte0, 4);
        updateCrc(readBuffer, i);
        writeInt2(~crc);
    }

    // Builds an indexed-colour PNG from the frame's pixel bytes starting at rowOffset;
    // the file is written to the start of pixelBufferA and its length stored in phase.
    private static int encodePng(int rowOffset)
    {
        // The PNG is written from offset 0 of pixelBufferA while the pixels are read from
        // rowOffset near its tail. The bytes written must never overtake pixels not yet read.
        dataLen2 = 0;
        writeBytes(new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // a rotated frame has its stored dimensions swapped
        int pngW = flipped ? frameHeight : frameWidth;
        int pngH = flipped ? frameWidth : frameHeight;
        int _tFmt = frameFormat;

        // IHDR: 8-bit depth, colour type 3 (palette), default compression and filter, no
        // interlace.
        writeIntAt(0, pngW);
        writeIntAt(4, pngH);
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(ihdrChunk, 13);
        // palette entries are RGB565, expanded to 8 bits per channel
        for(int k = 1; k < palettes[_tFmt].length; k++)
        {
            // Entry 0 is skipped, so its three bytes are the top three bytes of the width left
            // there by IHDR.
            short word0 = palettes[_tFmt][k];
            int l = word0 >> 11 & 0x1f;
            // 5-bit 31 gives (31 << 3) + (31 >> 2) = 255 and 6-bit 63 gives 252 + 3 = 255, so full
            // intensity maps to 255 and 0 stays 0.
            readBuffer[k * 3] = (byte)((l << 3) + (l >> 2));
            l = word0 >> 5 & 0x3f;
            readBuffer[k * 3 + 1] = (byte)((l << 2) + (l >> 4));
            l = word0 & 0x1f;
            readBuffer[k * 3 + 2] = (byte)((l << 3) + (l >> 2));
        }

        writeChunk(plteChunk, palettes[_tFmt].length * 3 + 3);
        // one tRNS entry: palette index 0 takes readBuffer[0], the width's high byte
        writeChunk(trnsChunk, 1);
        // This is the offset of the first pixel from the frame start at dirtyFlag. Both calls in
        // loadFrame pass dirtyFlag, so it is 0 there and the copy routines start at the frame
        // start.
        distanceScale = rowOffset - dirtyFlag;
        // zlib header, then stored deflate blocks and an Adler-32 trailer
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        // 0x78 0xDA passes zlib's header check: 0x78DA = 30938 = 31 × 998. Stored blocks need no
        // particular level bits.
        writeChunk(idatChunk, 2);
        // Adler-32 of the uncompressed stream starts at a = 1, b = 0.
        int i2 = 1;
        int k2 = 0;
        // The raw stream is one filter byte per row plus the pixels. A 10 × 4 image gives 40 + 4 =
        // 44 bytes.
        int k3 = pngW * pngH + pngH;
        int l3 = 0;
        do
        {
            int i4 = k3;
            // Capping at 4087 keeps the 5-byte block header plus data inside the 4096-byte
            // readBuffer.
            if(k3 > 4087)
                i4 = 4087;
            k3 -= i4;
            for(int j4 = 0; j4 < i4; j4++)
            {
                int k4 = 0;
                // The first byte of each row is the PNG filter type, left at 0 (None), and it
                // takes no pixel. l3 counts across blocks, so one row may be split over two IDAT
                // chunks.
                if(l3 % (pngW + 1) != 0)
                {
                    k4 = pixelBufferA[rowOffset];
                    rowOffset++;
                }
                l3++;
                readBuffer[j4 + 5] = (byte)k4;
                // Bytes are signed, so each is widened to 0..255 before entering the checksum.
                // Filter bytes are counted too.
                if(k4 < 0)
                    k4 += 256;
                i2 += k4;
                k2 += i2;
                // Reducing after every byte keeps both sums below 2 × 65521, far from int
                // overflow.
                i2 %= 65521;
                k2 %= 65521;
            }

            // Only the last stored block has BFINAL set. The do-while always emits at least one
            // block, so an image with no rows still gets an empty final block.
            if(k3 == 0)
                readBuffer[0] = 1;
            else
                readBuffer[0] = 0;
            // LEN is little-endian and NLEN is its one's complement. For 4087 (0x0FF7) the bytes
            // are F7 0F, then 08 F0.
            readBuffer[1] = (byte)i4;
            readBuffer[2] = (byte)(i4 >>> 8);
            readBuffer[3] = (byte)((char)-1 - i4);
            readBuffer[4] = (byte)((char)-1 - i4 >>> 8);
            writeChunk(idatChunk, i4 + 5);
        } while(k3 > 0);
        // The Adler-32 trailer, with b in the high half, goes in its own IDAT chunk after the
        // final block.
        writeIntAt(0, (k2 << 16) + i2);
        writeChunk(idatChunk, 4);
        writeChunk(iendChunk, 0);
        // phase receives the PNG length. The return value is rowOffset advanced by pngW × pngH.
        phase = dataLen2;
        return rowOffset;
    }

    private static Image createImageFromBytes(byte abyte0[], int i, int j)
    {
        Image image;
        return image = Image.createImage(abyte0, 0, j);
    }

    /**
     * Writes the saved frame from pixelBufferB back into pixelBufferA at dirtyFlag, mirrored, at
     * unchanged size. srcIdx indexes the target and dstIdx the saved copy.
     */
    private static void copyTileFlipped(boolean flipX, boolean flipY)
    {
        flipped = false;
        int dx = 1;
        int dy = 0;
        int srcIdx = dirtyFlag + distanceScale;
        int dstIdx = distanceScale;
        if(flipX)
        {
            dx = -1;
            srcIdx += frameWidth - 1;
            if(!flipY)
                dy = frameWidth << 1;
        }
        if(flipY)
        {
            srcIdx += frameWidth * (frameHeight - 1);
            // Going upward, a row leaves srcIdx at its own start + width, and subtracting 2 ×
            // width reaches the previous row's start. With both flips dy stays 0, since running
            // backwards already lands on the previous row's end.
            if(!flipX)
                dy = -frameWidth << 1;
        }
        for(int r = 0; r < frameHeight; r++)
        {
            for(int c = 0; c < frameWidth; c++)
            {
                pixelBufferA[srcIdx] = pixelBufferB[dstIdx];
                srcIdx += dx;
                dstIdx++;
            }
            srcIdx += dy;
        }
    }

    /**
     * Writes the saved frame transposed. The result is frameHeight wide and frameWidth tall, so
     * flipped is set for encodePng. Source pixel (r, c) lands at row c, col r for code 6; row c,
     * col H−1−r for code 1 (90° clockwise); row W−1−c, col r for code 3 (90° counter-clockwise);
     * row W−1−c, col H−1−r for code 7.
     */
    private static void copyTileRotated(boolean flipX, boolean flipY)
    {
        flipped = true;
        int dx = frameHeight;
        // dx = H moves down one output row per source column. dy undoes the W steps (W × H) and
        // moves one column right. With W = 3, H = 2, pixel (1, 2) lands at 2 × 2 + 1 = 5, which is
        // row 2, col 1.
        int dy = -frameWidth * frameHeight + 1;
        int srcIdx = dirtyFlag + distanceScale;
        int dstIdx = distanceScale;
        if(flipX && flipY)
        {
            dx = -frameHeight;
            dy = frameWidth * frameHeight - 1;
            srcIdx += frameWidth * frameHeight - 1;
        } 
        else
        if(flipX)
        {
            dx = frameHeight;
            dy = -frameHeight * frameWidth - 1;
            srcIdx += frameHeight - 1;
        } 
        else
        if(flipY)
        {
            dx = -frameHeight;
            dy = frameHeight * frameWidth + 1;
            srcIdx += frameHeight * (frameWidth - 1);
        } else
        {
            dx = frameHeight;
            dy = -frameWidth * frameHeight + 1;
        }
        for(int r = 0; r < frameHeight; r++)
        {
            for(int c = 0; c < frameWidth; c++)
            {
                pixelBufferA[srcIdx] = pixelBufferB[dstIdx];
                srcIdx += dx;
                dstIdx++;
            }
            srcIdx += dy;
        }
    }

    // frameTypes[n] holds the transform of the image stored at n + 1; 0xf ends the list
    private static int findFrameIndex(int frameId, int transform)
    {
        // frameIndexTable[frameId + 66] is the untransformed image, and its copies follow it.
        int idx = frameIndexTable[frameId + 66];
        if(transform == 0)
            return idx;
        int t;
        do
        {
            // When the transform is absent, the scan stops at the 0xf marker and returns the
            // group's last image.
            if((t = frameTypes[idx]) == 0xf)
                return idx;
            idx++;
        } while(t != transform);
        return idx;
    }

    private static int getFrameHeight(int frameId)
    {
        int idx = findFrameIndex(frameId, 0);
        return frameImages[idx].getHeight();
    }

    private static int getFrameWidth(int frameId)
    {
        int idx = findFrameIndex(frameId, 0);
        return frameImages[idx].getWidth();
    }

    private static void loadSprite(int i)
    {
        // Sprite i owns images from frameIndexTable[i + 56] up to, but not including,
        // frameIndexTable[i + 57].
        int j = frameIndexTable[i + 56];
        // Palettes are read once from resource "p": an unsigned count, then per palette an
        // unsigned entry count and entries 1 … n−1 as shorts. Entry 0 stays 0. After an exception
        // paletteLoaded stays false and the next call retries.
        if(!paletteLoaded)
            try
            {
                openResource("p", 0L);
                int k = resourceStream.readByte();
                if(k < 0)
                    k += 256;
                palettes = new short[k][];
                for(int l = 0; l < k; l++)
                {
                    int i1 = resourceStream.readByte();
                    if(i1 < 0)
                        i1 += 256;
                    palettes[l] = new short[i1];
                    for(int j1 = 1; j1 < i1; j1++)
                        palettes[l][j1] = resourceStream.readShort();

                }

                paletteLoaded = true;
            }
            catch(Exception _ex) { }
        // A non-null first image counts as the whole sprite being loaded.
        if(frameImages[j] != null)
            return;
        try
        {
            openResource((new StringBuffer()).append("g").append(i).toString(), 0L);
            while(j < frameIndexTable[56 + (i + 1)]) 
            { 
                tick(2, j); 
                // loadFrame returns the index just past the frame and its transformed copies.
                j = loadFrame(j); 
            }
            closeResource();
        }
        catch(Exception _ex) { }
        return;
    }

    /**
     * Nulls the sprite's images so the next loadSprite reads them again.
     */
    private static void unloadSprite(int i)
    {
        for(int j = frameIndexTable[i + 56]; j < frameIndexTable[56 + (i + 1)]; j++)
            frameImages[j] = null;

    }

    private static int loadFrame(int i)
    {
        try
        {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort(); 
            frameFormat = resourceStream.readUnsignedByte();
            int j = ((frameFormat == 255)?frameWidth << 2: frameWidth) * frameHeight;
            // Pixels sit at the tail of pixelBufferA, one byte short of its end, so the PNG can
            // grow from offset 0. A 16 × 16 frame gives k = 13024 − 256 − 1 = 12767.
            int k = 13024 - j - 1;
            readFully(k, j, pixelBufferA);
            flipped = false;
            int offSrc = k;
            int offDst = j;
            dirtyFlag = k;
            // encodePng overwrites pixelBufferA, so the untransformed pixels are kept in
            // pixelBufferB to rebuild each transformed copy from.
            for(int i1 = 0; i1 < offDst; i1++)
                pixelBufferB[i1] = pixelBufferA[i1 + offSrc];

            encodePng(k);
            frameImages[i] = createImageFromBytes(pixelBufferA, 0, phase);
            byte byte0;
            int l;
            // the low nibble counts the transformed copies that follow the frame
            if((l = (byte0 = resourceStream.readByte()) & 0xf) > 0)
            {
                int ai[] = new int[l];
                for(int j1 = 0; j1 < l; j1++)
                    ai[j1] = resourceStream.readByte();

                for(int k1 = 0; k1 < l; k1++)
                {
                    int i2 = ai[k1];
                    for(int j2 = 0; j2 < distanceScale; j2++)
                        pixelBufferA[j2 + dirtyFlag] = pixelBufferB[j2];

                    // Codes 4, 5 and 2 mirror horizontally, vertically and both ways. Codes 1, 3,
                    // 6 and 7 transpose, matching the size swap in drawFrame.
                    switch(i2)
                    {
                    default:
                        break;

                    case 4: // '\004'
                        copyTileFlipped(true, false);
                        break;

                    case 2: // '\002'
                        copyTileFlipped(true, true);
                        break;

                    case 5: // '\005'
                        copyTileFlipped(false, true);
                        break;

                    case 1: // '\001'
                    copyTileRotated(true, false);
                    break;

                    case 3: // '\003'
                    copyTileRotated(false, true);
                    break;

                    case 7: // '\007'
                    copyTileRotated(true, true);
                    break;

                    case 6: // '\006'
                        copyTileRotated(false, false);
                        break;
                    }
                    encodePng(dirtyFlag);
                    frameImages[i + 1] = createImageFromBytes(pixelBufferA, 0, phase);
                    // frameTypes[n] names the transform of image n + 1, which findFrameIndex
                    // relies on.
                    frameTypes[i] = ai[k1];
                    i++;
                }

                // i now indexes the group's last image, and the marker ends findFrameIndex's scan.
                // A base of 10 with two copies fills images 10–12, sets frameTypes[10] and [11] to
                // codes and [12] to 0xf, and returns 13.
                frameTypes[i] = 0xf;
            }
        }
        catch(Exception _ex) { }
        return i + 1;
    }

    private static void drawFrame(int frameId, int x, int y, int mode, int offset)
    {
        int scaleX = 0;
        int j = getFrameWidth(frameId);
        int k = getFrameHeight(frameId);
        // Offsets 1, 3, 6 and 7 select transposed copies, whose images are height × width, so the
        // base size is swapped before anchoring.
        if(offset == 1 || offset == 3 || offset == 6 || offset == 7)
        {
            scaleX = j;
            j = k;
            k = scaleX;
        }
        // mode uses the Graphics anchor bits HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM
        // (0x20). The offset is applied here and the image is drawn top-left. A width of 20 with
        // HCENTER at x = 100 draws from x = 90.
        if((mode & 1) != 0)
            scaleX = j >> 1;
        else
        if((mode & 8) != 0)
            scaleX = j;
        else
            scaleX = 0;
        x -= scaleX;
        int scaleY = 0;
        if((mode & 2) != 0)
            scaleY = k >> 1;
        else
        if((mode & 0x20) != 0)
            scaleY = k;
        else
            scaleY = 0;
        y -= scaleY;
        int i1 = findFrameIndex(frameId, offset);
        gameMode.drawImage(frameImages[i1], x, y, 0);
    }

    private static void setVolume(int vol) {
        if (musicPlayer != null) {
            // Maps 0..64 to 0..100, then scales by 160/256: 64 gives 100, then 62; 32 gives 50,
            // then 31. The clamp keeps VolumeControl's 0..100 range.
            int uiVol = vol * 100 >> 6;
            int level = uiVol * 160 >> 8;
            if (level > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }

            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

}
