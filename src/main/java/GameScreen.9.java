import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] crcTable;
    private static int streamPos;
    private static int streamLength;
    private static byte[] iendMarker = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[13024];
    private static int soundIndex;
    private static VolumeControl volumeControl;
    private static Font font = Font.getFont(64, 1, 16);
    private static int textY;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static DataInputStream resourceStream;
    private static String labels[] = new String[133];
    private static Graphics graphics2;
    private static int particleCount;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxY2;
    private static int boxW;
    private static int boxX2;
    private static int boxH;
    private static int accelZ;
    private static int accelX;
    private static int enemyData2[];
    private static int enemyCount2;
    private static int enemyRadius;
    private static int highlightIndex;
    private static boolean blinking;
    private static int hudX; // regular enemy sprite
    private static int alertSprite; // blinking enemy sprite
    private static int bulletTotal;
    private static int[] rigidbody;
    private static int hudValues[];
    private static int pauseMenuIndex;
    private static int debrisData[];
    private static int cameraZoom;
    private static short[] fontWidths;
    private static short[] fontHeights;
    private static int textX;
    private static int fontHeight;
    private static short[] glyphOffsets;
    private static short[] glyphWidths;
    private static int shadeTexture;
    private static int[] lineOffsets;
    private static int[] bandColors;
    private static int activeText;
    private static boolean boxVisible;
    private static int textColor2;
    private static int charSpacing;
    private static int borderColor;
    private static int clipX;
    private static int blendMode;
    private static int alpha;
    private static int highlightColor;
    private static int fgColor;
    private static int bgColor;
    private static int nextSparkleTimer;
    private static short[] sineTable;
    private static int pickupFlash;
    private static int gameTimer;
    private static int levelChoice;
    private static int phase2;
    private static short[] levelOrigins;
    private static int offsetX2;
    private static boolean gamePaused;

    private static void drawSprites (int scrmx, int scrmy)
    {
        // if not game state -> return
        if (phase2 != 2)
        {
            // Sprites are drawn only in phase 2.
            return;
        }

        // draw enemies
        int bulletPos = 0, j, k, f, bulletAngle, actAngle;
        for (int i = 0; i < enemyCount2; i++)
        {
            if (enemyData2[i*7+3] > 0) // ePower
            {
                // Exhaust shows only when no bullets are out, and it is hidden one step in three
                // of the counter in bits 11 and up, which makes it flicker.
                if (bulletTotal == 0 && ((enemyData2[i*7+4] & 0xFFFF) >> 11) % 3 < 2)
                {
                    // draw active enemy exhaust
                    k = scrmx + (enemyData2[i*7] + 0xBF00 >> 8); // eX
                    f = scrmy + (enemyData2[i*7+1] + 0x2F00 >> 8); // eY
                    if( ((enemyData2[i*7+4]&0xFFFF) >> 8 & 3) < 2 ) // eDir
                    {
                        // Both branches pick a frame equal to the direction in bits 8 and 9, 0 to
                        // 3.
                        drawFrame(161, k, f, 3, 1-( (((enemyData2[i*7+4]&0xFFFF) >> 8 & 3) == 0 ? 1 : 0) ));
                    }
                    else
                    {                        
                        drawFrame(161, k, f, 3, 3-( (((enemyData2[i*7+4]&0xFFFF) >> 8 & 3) == 2 ? 1 : 0) ));
                    }
                }

                // draw bullets on enemy
                if (bulletTotal > 0)
                {
                    // bulletPos is not reset per enemy, so bullet records are consumed in enemy
                    // order. Each record is 26 ints: a segment count, one int not read here, then
                    // up to eight (angle, x, y) triplets.
                    for (k = 0; k < enemyData2[i*7+4]; k++) // eLoad
                    {
                        actAngle = 0;
                        for (j = 0; j < rigidbody[bulletPos*26]; j++)
                        {
                            // The segment angles add up along the record. Shifting out the 8
                            // fraction bits and dividing by 45 gives an octant; for example, 90 <<
                            // 8 gives octant 2.
                            bulletAngle = ((actAngle += rigidbody[bulletPos*26+2+j*3]) >> 8) / 45;
                            
                            // Adding 2 turns the octant by 90 degrees, and & 7 wraps it into 0..7.
                            bulletAngle = (bulletAngle + 2) & 7;
                            f = rigidbody[bulletPos*26+2+j*3+1]; // bX
                            int g = rigidbody[bulletPos*26+2+j*3+2]; // bY
                            // Even and odd octants use sprites 124 and 123. The pair index (octant
                            // >> 1) maps to frames 0..3 in order.
                            drawFrame(124 - (bulletAngle & 1), scrmx + (f >> 8), scrmy + (g >> 8),
                                      3, (bulletAngle >> 1) < 2 ? 1 - ((bulletAngle >> 1) == 0 ? 1 : 0) : 3 - ((bulletAngle >> 1) == 2 ? 1 : 0));
                        }
    
                        bulletPos++;
                    }
                }

                // highlightIndex is cleared here, so the white disc shows for a single frame.
                if (highlightIndex == i) // highlighted enemy is drawn as a white disc once
                {
                    graphics2.setColor(0xffffff);
                    graphics2.fillArc(scrmx + (enemyData2[i*7] + 0xBF00 >> 8) - 11, scrmy + (enemyData2[i*7+1] + 0x2f00 >> 8) - 11, 22, 22, 0, 360);
                    highlightIndex = -1;
                } else if (blinking && enemyData2[i*7+6] < 340)
                {
                    drawFrame(alertSprite, scrmx + (enemyData2[i*7] + 0xBF00 >> 8), scrmy + (enemyData2[i*7+1] + 0x2f00 >> 8), 3, 0);
                } else
                {
                    drawFrame(hudX, scrmx + (enemyData2[i*7] + 0xBF00 >> 8), scrmy + (enemyData2[i*7+1] + 0x2f00 >> 8), 3, 0);
                }
            }
        }

        // pickup frame: flashes while the flash state is active
        if (pickupFlash >= 0)
            k = 164 - ((offsetX2 & 0x1FF) < 256 ? 1 : 0);
        else
            k = 162;
        
        for (int i = 0; i < pauseMenuIndex; i++)
        {
            // hudValues holds x, y pairs in 8.8 for each of the pauseMenuIndex pickups.
            drawFrame(k, scrmx + (hudValues[i<<1] >> 8), scrmy + (hudValues[(i<<1)+1] >> 8), 3, 0);
        }
        
        // draw particles
        for (int i = 0; i < cameraZoom; i++)
        {
        	// Each particle takes 4 ints, and the first two are x and y in 8.8.
        	f = debrisData[i << 2] >> 8;
            k = debrisData[(i << 2) + 1] >> 8;
            drawFrame(165, scrmx + f, scrmy + k, 3, 0);
        }
        // draw enemy power bar
        graphics2.setColor(0xffffff);
        for (int i = 0; i < enemyCount2; i++)
        {
            // Bars are 34 pixels wide and 38 apart, centred on the 240-pixel screen: 103 + 17 =
            // 120.
            if (enemyCount2 == 1)
                k = 103;
            else if (enemyCount2 == 2)
                k = (i == 0) ? 84 : 122;
            else
                k = (i == 0) ? 65 : ((i == 1) ? 103 : 141);
            // The bar is scaled to 32 pixels against enemyRadius, which must not be zero. For
            // example, power 50 of 100 fills 16 pixels.
            f = (32 * enemyData2[i*7+3]) / enemyRadius; // ePower
            graphics2.setColor(0xffffff);
            graphics2.fillRect(k, 33, 34, 6);
            graphics2.setColor(0);
            graphics2.fillRect(k + 1, 34, 32, 4);
            graphics2.setColor(0xff0000);
            graphics2.fillRect(k + 1, 34, f, 4);
        }
    }

    /**
     * mv, x and y are not used. The view is fixed at 0, 0 with width 240, w is passed as the
     * height and h as the rotation.
     */
    private static void drawModel(int mv, int x, int y, int w, int h) // draws the loaded model
    {
        drawWireframe(textX, fontHeights, fontWidths, 0, 0, 240, w, h, 94208, 2100, 0);
    }

    /**
     * Draws a wireframe model. The points are rotated around the vertical axis,
     * projected and connected with lines. 'polyData' holds groups of
     * [line count, color index, vertex index pairs...], ended by a value
     * less or equal zero.
     * 
     * @param pointData   number of points
     * @param point       point coordinates (x, y, z)
     * @param polyData    line groups
     * @param x           left of the view
     * @param y           top of the view
     * @param width       width of the view
     * @param height      height of the view
     * @param rotation    rotation angle in degrees
     * @param mapScale    projection scale
     * @param cameraDepth distance added to the depth of each point
     * @param roll        tilting of the lines
     */
    private static void drawWireframe(int pointData, short[] point, short[] polyData, int x,
            int y, int width, int height, int rotation, int mapScale, int cameraDepth, int roll) {
        // rotation matrix around the vertical axis
        int[] mat = new int[9];
        // The identity is set first, but only mat[4] keeps its 256; y passes through unchanged, so
        // this turns points around the vertical axis.
        mat[0] = 256;
        mat[4] = 256;
        mat[8] = 256;
        
        // Table entries shifted right by 7 act as 8.8 factors, matching the >>8 after each
        // product. An index of rotation + 270 reads the value 90 degrees back. rotation must not
        // be negative, or % 360 yields a negative index.
        mat[0] = (sineTable[(rotation) % 360] >> 7);
        mat[2] = (-sineTable[(rotation + 270) % 360] >> 7);
        mat[6] = (sineTable[(rotation + 270) % 360] >> 7);
        mat[8] = (sineTable[(rotation) % 360] >> 7);
        // rotate points
        for (int i = 0; i < pointData; i++) {
            lineOffsets[i * 3] = ((mat[0] * point[i * 3] + mat[2] * point[i * 3 + 2]) >> 8);
            lineOffsets[i * 3 + 1] = (mat[4] * point[i * 3 + 1] >> 8);
            lineOffsets[i * 3 + 2] = ((mat[6] * point[i * 3] + mat[8] * point[i * 3 + 2]) >> 8);
        }
        int tx, ty, polyPointer = 0, polyLen;
        // z over depth gives the projection factor, and >>16 turns it back into pixels. For
        // example, mapScale 94208 and height 320 give z = 30146560; a point at depth 0 plus
        // cameraDepth 2100 gives ti = 14355, so x = 512 maps to 512 * 14355 >> 16 = 112 pixels
        // from the centre. The product must fit in an int, which holds for screen-sized heights.
        int z = mapScale * height, ti;
        for (int i = 0; i < pointData; i++) {
            tx = lineOffsets[i * 3 + 2] + cameraDepth;
            // A point at or behind the camera plane is marked with -0x7FFF in its x slot. Any line
            // touching that point is then skipped when drawing.
            if (tx > 0) {
                ti = z / tx;
                lineOffsets[i * 3] = lineOffsets[i * 3] * ti >> 16;
                lineOffsets[i * 3 + 1] = lineOffsets[i * 3 + 1] * ti >> 16;
            } else
                lineOffsets[i * 3] = -0x7FFF; // do not draw
        }

        // polyData must end with a count of zero or less, or this loop reads past the end of the
        // array.
        while ((polyLen = polyData[polyPointer]) > 0) {
            int clrVal = polyData[polyPointer + 1] & 255;
            // The & 255 still allows values up to 255, but bandColors has only 7 entries, so
            // colour indices in the data must be 0 to 6.
            clrVal = bandColors[clrVal];
            graphics2.setColor(clrVal);
            polyPointer += 2;
            for (int p0 = 0; p0 < polyLen; p0++) {
                tx = lineOffsets[polyData[polyPointer] * 3]; // X of start
                ty = lineOffsets[polyData[polyPointer + 1] * 3]; // X of end
                if (tx != -0x7FFF && ty != -0x7FFF) {
                    int y0 = lineOffsets[polyData[polyPointer] * 3 + 1]; // Y of start
                    int y1 = lineOffsets[polyData[polyPointer + 1] * 3 + 1]; // Y of end
                    if (clrVal >= 0) {
                        if (roll > 0) {
                            graphics2.drawLine(x + (width >> 1) + tx + ((y0 - y1) * roll >> 8), y + (height >> 1) + y0 + ((tx - ty) * roll >> 8),
                            x + (width >> 1) + ty + ((y1 - y0) * roll >> 8), y + (height >> 1) + y1 + ((ty - tx) * roll >> 8));
                        } else {
                            graphics2.drawLine(x + (width >> 1) + tx, y + (height >> 1) + y0, x + (width >> 1) + ty,
                                    y + (height >> 1) + y1);
                        }
                    }
                    polyPointer += 2;
                }
            }
        }      
    }

    /**
     * Loads the model from resources and builds the sphere model.
     */
    private static void initTables() {
        clipX = blendMode = alpha = highlightColor = fgColor = bgColor = nextSparkleTimer = -1;
        bandColors = new int[7];
        try {
           
        	openResource("b0", 21517L);            
            textX = resourceStream.readShort(); // number of points
            fontHeights = new short[textX*3];
            for (int i = 0; i < textX*3; i++) fontHeights[i] = resourceStream.readShort();
            short count;
            fontWidths = new short[count = resourceStream.readShort()];
            for (int i = 0; i < count; i++)
                fontWidths[i] = resourceStream.readShort();
            
            short remap[] = new short[] { 4, 3, 0, 2, 1 }; // color index remap

            short segs;
            // Each group takes 2 + 2 * segs shorts. fontHeight ends up as the total line count,
            // and the walk needs a count of zero or less at the end of the file data.
            for (int i = fontHeight = 0; (segs = fontWidths[i]) > 0; i += 2 + (segs << 1))
            {
                // Colour indices read from the file must be 0 to 4, or the remap lookup throws.
                fontWidths[i + 1] = remap[fontWidths[i + 1]];
                fontHeight += segs;
            }         
            // If reading fails, the exception is ignored and the sphere below is still built.
            closeResource();

        } catch (Exception e)
        {
        }

        // sphere points: south pole, 8 rings of 16 points, north pole
        shadeTexture = 130;
        // The sphere has 1 + 8 * 16 + 1 = 130 points, each as x, y, z.
        glyphWidths = new short[130 * 3];
        int i = 0;
        glyphWidths[i++] = (short) (0);
        glyphWidths[i++] = (short) (-512);
        glyphWidths[i++] = (short) (0);
        for (int la = 0; la < 8; la++)
        {
            // Latitude steps by 20 degrees, from -70 for la = 0 to 70 for la = 7.
            int latitude = (la + 1) * 180 / 9 - 90;
            for (int lo = 0; lo < 16; lo++)
            {
                int longitude = lo * 360 / 16;
                // Adding 360 keeps the index positive for negative latitudes. The product of two
                // shifted entries has 16 fraction bits, and << 9 >> 16 scales it to the radius 512
                // used at the poles.
                int g = (sineTable[(longitude + 270) % 360] >> 7) * (sineTable[(latitude + 360) % 360] >> 7) << 9 >> 16;
                int f = sineTable[(latitude + 270) % 360] << 9 >> 15;
                int h = (sineTable[(longitude) % 360] >> 7) * (sineTable[(latitude + 360) % 360] >> 7) << 9 >> 16;
                glyphWidths[i++] = (short) (g);
                glyphWidths[i++] = (short) (f);
                glyphWidths[i++] = (short) (h);
            }
        }
        glyphWidths[i] = (short) (0);
        glyphWidths[i + 1] = (short) (512);
        glyphWidths[i + 2] = (short) (0);

        // sphere lines, one group per color band
        glyphOffsets = new short[495];
        // The array size is exact. Band 0 takes 2 + 32 shorts, bands 1 to 5 take 2 + 64 each, band
        // 6 takes 2 + 128, and the terminator takes one more: 34 + 330 + 130 + 1 = 495.
        int structuresref = 0;
        for (i = 0; i < 7; i++)
        {        
            // The ring pairs run 3/4, 3/4, 2/5, 2/5, 1/6, 1/6, 0/7 for i = 0 to 6. Ring r, step j
            // is point 1 + r * 16 + j.
            int lolimit = 3 - i / 2;
            int hilimit = 4 + i / 2;
            if (i == 0) // meridian segments between the two middle rings
            {
                glyphOffsets[structuresref++] = (short) (16);
                glyphOffsets[structuresref++] = (short) (i); // band     
                for (int j = 0; j < 16; j++)
                {
                    glyphOffsets[structuresref++] = (short) (1 + (lolimit << 4) + j);
                    glyphOffsets[structuresref++] = (short) (1 + (hilimit << 4) + j);
                }
            } else if (i == 6) // meridian segments at both poles
            {
                glyphOffsets[structuresref++] = (short) (64);
                glyphOffsets[structuresref++] = (short) (i); // band
                for (int j = 0; j < 16; j++) {
                    glyphOffsets[structuresref++] = (short) (0);
                    glyphOffsets[structuresref++] = (short) (j + 1);
                    glyphOffsets[structuresref++] = (short) (j + 1);
                    glyphOffsets[structuresref++] = (short) (j + 17);
                    glyphOffsets[structuresref++] = (short) (j + 113);
                    // 129 is the last point and 113 + j is ring 7. The pole at point 0 links to
                    // ring 0 at 1 + j, and ring 0 links on to ring 1 at 17 + j.
                    glyphOffsets[structuresref++] = (short) (shadeTexture - 1);
                    glyphOffsets[structuresref++] = (short) (j + 97);
                    glyphOffsets[structuresref++] = (short) (j + 113);
                }

            } else if ((i & 1) == 1) // ring segments
            {
                glyphOffsets[structuresref++] = (short) (32);
                glyphOffsets[structuresref++] = (short) (i); // band
                for (int j = 0; j < 16; j++) {
                    glyphOffsets[structuresref++] = (short) (1 + (lolimit << 4) + j);
                    // (j + 1) % 16 links the last point of the ring back to the first, closing it.
                    glyphOffsets[structuresref++] = (short) (1 + (lolimit << 4) + (j + 1) % 16); // next
                    glyphOffsets[structuresref++] = (short) (1 + (hilimit << 4) + j);
                    glyphOffsets[structuresref++] = (short) (1 + (hilimit << 4) + (j + 1) % 16);
                }

            } else // meridian segments to the next ring inwards
            {
                glyphOffsets[structuresref++] = (short) (32);
                glyphOffsets[structuresref++] = (short) (i); // band
                for (int j = 0; j < 16; j++) {
                    glyphOffsets[structuresref++] = (short) (1 + (lolimit << 4) + j);
                    glyphOffsets[structuresref++] = (short) (1 + ((lolimit + 1) << 4) + j);
                    glyphOffsets[structuresref++] = (short) (1 + (hilimit << 4) + j);
                    glyphOffsets[structuresref++] = (short) (1 + ((hilimit - 1) << 4) + j);
                }
            }
        }
        glyphOffsets[structuresref] = (short) (0); // terminator
        // lineOffsets is scratch shared by both models, so it is sized for whichever has more
        // points.
        lineOffsets = new int[3 * (textX > shadeTexture ? textX : shadeTexture)];
    }

    /**
     * Displays a text without a box.
     * 
     * @param actor text
     * @param lines text id
     * @param removable not used
     */
    private static void showMessage(String actor, int lines, boolean removable)
    {
        showTextBoxSized(actor, lines, false, false, 8);
    }

    /**
     * Displays a text inside a framed box.
     * 
     * @param actor text
     * @param lines text id
     * @param removable whether a pending action is set
     * @param hit not used
     */
    private static void showTextBox(String actor, int lines, boolean removable, boolean hit)
    {
        showTextBoxSized(actor, lines, removable, true, 8);
    }

    private static void showTextBoxSized(String actor, int lines, boolean removable, boolean hit, int linesheight)
    {
        if (hit) layoutTextBox(actor, lines, removable, hit, 8, 51151, 789, 32894); // framed box
        else layoutTextBox(actor, lines, removable, hit, 8, 14220040, 789, 789);
    }

    private static void layoutTextBox(String actor, int lines, boolean removable, boolean hit, int linesheight,
            int textColor2, int charSpacing, int borderColor)
    {
        GameScreen.textColor2 = textColor2;
        GameScreen.charSpacing = charSpacing;
        GameScreen.borderColor  = borderColor;
        activeText = lines;
        boxVisible  = hit;
        openPanel(!boxVisible && (GameScreen.borderColor >= 0) ? 512 : 0, actor, 8, 39, 224, 319 - getFontHeight(0) - 31 - 16, 6, 6, linesheight, true);
        if (removable)
            setPending(hit, lines+1000);
    }

    private static void resetText()
    {
        activeText = -1;
        gamePaused = false;
    }

    /**
     * Draws text box using pre-set values.
     * 
     * @see #showMessage
     * @see #showTextBox
     */
    private static void drawTextBox()
    {
        if (boxVisible)
        {
            // fill & draw border of message box
            graphics2.setColor(charSpacing);
            graphics2.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics2.setColor(borderColor);
            graphics2.drawRect(boxX, boxY, boxWidth, boxHeight);
        }

        // draw text into message box
        graphics2.setColor(textColor2);
        textY = borderColor;
        drawRows(boxX2, boxY2, boxW, boxH);
    }

    private static void updateScene(int delta) {

    	gameTimer += delta; // logical time counter
        if (gameTimer < 1500) updateParticles(delta); // update particles

        // Until 2500 sparks are added on every call and the method returns early, so the text
        // below waits.
        if (gameTimer < 2500)
        {
            // particles around the level's origin
            addSpark(levelOrigins[levelChoice << 1] + nextRandom() % 128 << 8, levelOrigins[(levelChoice << 1) + 1] + nextRandom() % 115 << 8);
            addParticleFull(levelOrigins[levelChoice << 1] + nextRandom() % 128 << 8, levelOrigins[(levelChoice << 1) + 1] + nextRandom() % 115 << 8, (nextRandom() & 3) > 0, true);

            return;
        }

        // This holds on exactly one call, the one that crosses 2500, as long as delta is positive.
        if (gameTimer - delta < 2500) // first frame after the particles
        {
            accelZ = 0;
            accelX = 0;

            playSound(14, 146, 1);

            // Level choice 2 shows no text here.
            switch (levelChoice) // text
            {
            case 0: layoutTextBox(labels[92], 4194303, false, false, 4, 51151, -1, 789); break;
            case 1: layoutTextBox(labels[93], 4194303, false, false, 4, 51151, -1, 789); break;
            case 3: layoutTextBox(labels[94], 4194303, false, false, 4, 51151, -1, 789); break;
            case 4: layoutTextBox(labels[95], 4194303, false, false, 4, 51151, -1, 789); break;
            default: break;
            }            

            setPending(false, Integer.MAX_VALUE);
        }
    }

    // draw intro 
    private static void drawIntro()
    {
        int x, y, w, h;
        
        // The intro timeline runs as follows: grid until 2000, the sphere until 9900, and a fade
        // from 9400 on.
        if (gameTimer >= 0 && gameTimer < 1000) // vertical grid lines grow downwards
        {
            graphics2.setColor(789);
            graphics2.fillRect(0, 0, 240, 320);

            graphics2.setColor(0x2939);
            for (x = 0; x < 240; x += 8)
                graphics2.drawLine(x, 0, x, 320 * gameTimer / 1000);
        }

		if (gameTimer >= 1000 && gameTimer < 2000) // horizontal grid lines grow to the right
		{
			graphics2.setColor(789);
			graphics2.fillRect(0, 0, 240, 320);
	
			graphics2.setColor(0x2939);
			for (x = 0; x < 240; x += 8)
				graphics2.drawLine(x, 0, x, 319);
			
			x = 240 * (gameTimer - 1000) / 1000;
			for (y = 0; y < 320; y += 8)
	            graphics2.drawLine(0, y, x, y);

			// grid crossing points
			graphics2.setColor(0x525A);
            for (int a2 = 0; a2 < x; a2 += 8) {
				for (y = 0; y < 320; y += 8) {
					// A line with equal ends draws a single pixel.
					graphics2.drawLine(a2, y, a2, y);
				}
			}
		}      

		if (gameTimer >= 2000 && gameTimer < 9900) {
            drawCornerFrame(51151, 3, 3, 234, 319 - getFontHeight(0) - 6, true, true);

            // sphere fills the screen, then shrinks and moves down
            if (gameTimer < 8400) {
                x = 0;
                y = 0;
                w = 240;
                h = 320;
            }
            else if (gameTimer < 9400) {
                // Over 1000 ms the size falls from 240 x 320 to 17 x 17. At 9400 this gives x =
                // 112 and y = 212, the same as the fixed values below, so there is no jump.
                w = 240 - 223 * (gameTimer - 8400) / 1000;
                h = 320 - 303 * (gameTimer - 8400) / 1000;
                x = 120 - (w >> 1);
                y = 160 + 60 * (gameTimer - 8400) / 1000 - (h >> 1);
            }
            else {
                w = 17;
                h = 17;
                x = 112;
                y = 212;
            }

            // highlighted bands move every second, later all bands fade to the highlight color
            if (gameTimer < 6000) {
            	// The lit band index steps 0, 2, 4, 6 each second, and the bands next to it light
            	// as well. The colour fades in over the first 256 ms and out over the last 256 ms
            	// of each second.
            	int band = 2 * ((gameTimer - 2000) / 1000);
            	int c;
            	int color;
            	if ((c = (gameTimer - 2000) % 1000) < 256) color = blendColor(0x4C57, 0xC7CF, c);
            	else if (c >= 744) color = blendColor(0xC7CF, 0x4C57, c - 744);
            	else color = 0xC7CF;

                for (int a0 = 0; a0 < 7; a0++)
                    bandColors[a0] = a0 >= band - 1 && a0 <= band + 1 ? color : 0x4C57;
            }
            else {
              	int color = 0xC7CF;
              	// All bands fade to the highlight colour over 256 ms.
              	if (gameTimer < 6256) color = blendColor(0x4C57, 0xC7CF, gameTimer - 6000);
                for (int a0 = 0; a0 < 7; a0++)
                    bandColors[a0] = color;
            }            

            // spin, speeding up after 8 seconds
            int a3 = gameTimer < 8000 ? gameTimer>>4 : (gameTimer>>4)+((gameTimer-8000)*(gameTimer-8000)>>16);
            drawWireframe(shadeTexture, glyphWidths, glyphOffsets,
                    x, y, w, h, a3, 94208, 2100, 0);
		}
		drawSoftKeys(28, -1);

        if (gameTimer > 9400) // fade out
            drawWipe(0, true, ((gameTimer-9400)<<8)/500);
    }
}
