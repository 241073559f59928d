import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen state machine on a fixed 240x237 back buffer; every field is static, so there is one
 * shared game state no matter how many instances are created.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static final int kStateIntro = 2100;
	private static final int kStateLoading = 2200;
	private static final int kStateMenu = 2205;
	private static final int kStateBooting = 2210;
	private static final int kStatePreparing = 2220;
	private static final int kStateWarping = 2221;
	private static final int kStatePlaying = 2300;
	private static final int kStatePaused = 2301;
	private static final int kStateBrowsing = 4100;
	private static final int kStateWarping2 = 4200;
	private static final int kStateResults = 4400;
	private static int[] palette;
	private static int bestScore2;
	private static int hpValue;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] imageData = new byte[39206];
	private static Image[] images = new Image[626];
	private static int animFrame4 = 0;
	private static int phase = 0;
	private static int animSpeed2 = 1;
	private static int currentLevel4;
	private static int hoverIndex = -1;
	private static int fillColor;
	private static int elapsedMs;
	private static int rowHeight;
	private static int frameDelta;
	private static boolean needsRedraw;
	private static int cursorX3;
	private static int lives;
	private static boolean menuActive;
	private static int cursorX;
	private static int pointerX;
	private static int pointerY;
	private static int cellH;
	private static String[] strings = new String[417];
	private static Graphics graphics2;
	private static Graphics backBuffer;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream dataStream;
	private static boolean isLoaded;
	private static boolean isActive;
	private static boolean hasSelection;
	private static int tickCount;
	private static int focusIndex;
	private static int gridHeight;
	private static int itemCount;
	private static int currentLevel2;
	private static int cameraX;
	private static int comboCount;
	private static boolean paused2;
	private static int inputMode;
	private static int actorCount;
	private static int[] actorTypes;
	private static int[] coinValues;
	private static int alphaLevel;
	private static int anchorY;
	private static int anchorX2;
	private static int anchorY2;
	private static int min;
	private static int fuel;
	private static int activeActor;
	private static int elapsedTicks;
	private static int eventCount;
	private static int cameraBottom;
	private static int comboCount2;
	private static String errorText;
	private static short[] levelTiles = new short[1200];
	private static String helpText;
	private static boolean helpVisible;
	private static int focusSlot;
	private static int focusSlotB;
	private static int cursorIndex;
	private static int exitCode;
	private static int[] candidateBuf;
	private static int displayFlags;
	private static int drawCount;
	private static int activeSlot;
	private static int activeRow;
	private static int activeColumn;
	private static int[] scoreTable;
	private static int cursorRow;
	private static int cursorCol;
	private static int cursorStep;
	private static int activeRow2;
	private static int activeIndex;
	private static int pathLength;
	private static int[] cellOffsets;
	private static int fadeStep;
	private static int fadeTarget;
	private static int columnStart;
	private static int columnEnd;
	private static boolean fading;
	private static int lastChoice;
	private static int overlayCount;
	private static boolean soundSelected;
	private static int dragStartX;
	private static int dragStartY;
	private static boolean exitReached;
	private static int buttonX;
	private static int buttonY;
	private static int buttonWidth2;
	private static int itemCount2;
	private static int activeColumn2;
	private static int bestScore4;
	private static int combo;
	private static int lockCount;
	private static int pickupValue;
	private static boolean pickupActive;
	private static int[] columnValues;
	private static boolean checkpointReached;
	private static boolean animating;
	private static int activeCard;
	private static int[] bonusPoints;
	private static int[] bonusTimers;
	private static int[] bonusTargets;
	private static byte[] animData;
	private static int animCount;
	private static boolean animPaused;
	private static boolean animReverse;
	private static int animY;
	private static int animScale;
	private static int animAlpha;
	private static int animSeq;
	private static boolean animDone;
	private static int camX0;
	private static int camY0;
	private static int touchX;
	private static int touchY;
	private static int cameraZoom;
	private static int camX;
	private static int camY;
	private static int cameraBoundsY;
	private static int markerIndex;
	private static int mixGain;
	private static boolean finishReached;
	private static int cursorX2;
	private static int cursorY2;
	private static int[] mapCells;
	private static int[] cellCosts;
	private static byte[] mapBytes;
	private static int[] curveBounds;
	private static int cellCount;
	private static int mapHeight;
	private static boolean mapPainted;
	private static boolean demoMode;
	private static int activeLevel;

	private static int getBaseSpeed(int level) {
		// Level 6 returns 3; every other level, including ones outside 2..6, returns 5.
		return (level == 6) ? 3 : ((level == 5) ? 5 : ((level == 4) ? 5 : ((level == 3) ? 5 : ((level == 2) ? 5 : 5))));
	}

	private static void handleCommand2(int command) {
		// Commands are dropped only once loading has finished but the screen is inactive.
		if (!isActive && isLoaded)
			return;
		initScene();
		int code = command;

		if (command > 3000) {
			loadResources(32768);
			loadResources(512);

			int bonusTarget = bonusTargets[activeColumn + 3];
			int bonusAlt = bonusTargets[activeColumn + 6];
			if (demoMode) {
				bonusTarget = 5;
			}

			int flags = 0;
			if (bonusAlt > 0)
				flags = 1024;
			// When activeRow is 15 or more, the single 2048 resource replaces all three per-field
			// bits.
			if (activeRow >= 15) {
				flags |= 2048;
			} else {
				// bonusTarget packs three 6-bit fields at bits 0, 6 and 12. Each nonzero field
				// requests one resource bit, from 4096 up to 16384.
				if ((bonusTarget & 63) != 0)
					flags |= 4096;
				if (((bonusTarget >> 6) & 63) != 0)
					flags |= 8192;
				if (((bonusTarget >> 12) & 63) != 0)
					flags |= 16384;
			}

			// flagMask holds the bits in 0x7c00 that are not wanted now. Those are released before
			// the new set is loaded, and only if the wanted set differs from displayFlags.
			int flagMask = 0x7c00 ^ flags;
			if (flags != (displayFlags & 0x7c00)) {
				releaseResources(flagMask);
				loadResources(flags);
			}
		}

		if (code == kStateMenu || code == kStatePlaying) {
			loadResources(65536);
		}

		finishNotice();

		switch (command) {
		case kStateIntro:
			int idx = 0;
			int bitsFound = 0;
			// Counts the consecutive set low bits of pathLength, checking at most two. cursorRow
			// becomes 3 only when both bit 0 and bit 1 are set.
			while (idx < 2) {
				int bit = 1 << idx;
				int present = ((bit & pathLength) == bit) ? 1 : 0;
				if (present == 0)
					break;
				bitsFound++;
				idx++;
			}

			cursorRow = (bitsFound == 2) ? 3 : 2;
			cursorCol = 0;
			cursorStep = 0;
			activeRow2 = 0;
			activeIndex = 0;
			clearMessages();
			break;

		case kStateWarping2:
			loadStage();
			break;

		case kStateResults:
			cursorIndex = -1;
			if (demoMode && activeLevel == 1) {
				checkpointReached = true;
				break;
			}

			int levelBase = 0;
			if (activeColumn >= 0)
				levelBase = activeColumn;
			ensurePage(28 + levelBase);
			if (demoMode && activeLevel == 2) {
				setScene(100);
			}
			checkpointReached = false;

			activeColumn2 = 2;
			itemCount2 = 0;
			bestScore4 = 0;
			combo = 0;
			animating = true;
			pickupActive = false;
			enqueueNoticeSetup();

			for (int col = 0; col < 3; col++) {
				if (col == 1) {
					columnValues[1] = findSetBit(bonusPoints[1], 0);
				} else {
					columnValues[col] = -1;
				}
			}

			int level;
			// level doubles as the row index into animData, three bytes per row. A negative value
			// (activeRow < 15) skips the preset columns.
			if ((level = activeRow - 15) >= 0) {
				for (int k2 = 0; k2 < 3; k2++) {
					columnValues[k2] = animData[level * 3 + k2];
				}
				moveSpriteWithParentStub(0, 3);
				lockCount = 3;
				handleSelection();
				checkpointReached = true;
				break;
			}

			clearMessages();
			queueMessage(198, 118, -1, false);
			// Without a destination, outside demo mode, the level starts with mode 5 and the
			// pickup is cleared. Otherwise it starts with mode 0.
			if (!hasDestination() && !demoMode) {
				startLevel(5);
				pickupValue = 0;
				break;
			}
			startLevel(0);
			break;
		}

		resetInput();
	}

	private static void paintScreen(int command) {
		switch (command) {
		case kStateIntro:
			graphics2.setColor(0);
			graphics2.fillRect(0, 0, 240, 237);
			drawPanelStub(0, 237, 150 - 114);
			paintAll();
			drawMessages();
			break;
		case kStateLoading:
		case kStateBooting:
		case kStatePreparing:
		case kStateWarping:
		case kStatePlaying:
			int kind = command;
			graphics2.setColor(0);
			graphics2.fillRect(0, 0, 240, 237);
			if (kind == kStatePlaying) {
				drawPanelStub(0, 237, 150 - 114);
				toggleMenuIcons(true);
			}
			paintAll();
			break;
		case kStateMenu:
			graphics2.setColor(0);
			graphics2.fillRect(0, 0, 240, 237);
			paintAll();
			drawMessages();
			break;
		case kStatePaused:
			drawPanelStub(0, 237, 36);
			paintAll();
			break;
		case kStateWarping2:
			int gradientY = -193 + animScale - 41;
			fillGradientRect(0, gradientY, 240, 622, 16770517, 12090972, 128);
			// The gradient is 622 px tall and can slide off either edge. Any uncovered strip above
			// or below is filled with the matching end colour so the 237 px screen is always fully
			// painted.
			if (gradientY > 0) {
				graphics2.setColor(16770517);
				graphics2.fillRect(0, 0, 240, gradientY);
			}
			if (gradientY + 622 < 237) {
				int bottomY = gradientY + 622;
				graphics2.setColor(12090972);
				graphics2.fillRect(0, bottomY, 240, 237 - bottomY);
			}

			int mapImage = 625;
			// From here until graphics2 is set back to backBuffer, drawing goes into map image
			// 625. Any early exit in between would leave later painting aimed at the map image.
			graphics2 = images[mapImage].getGraphics();
			setClipRect(0, 0, 155, 155);
			// The static map layer (background, frame, cells) is drawn into the image only on the
			// first pass, while drawCount is 0. Later frames add only incremental marks.
			if (drawCount == 0) {
				fillGradientRect(0, 0, 155, 155, 15056808, 13870474, 32);
			}

			int frameRow = lookupFrame(columnValues[1], true);
			if (drawCount == 0 && frameRow > -1) {
				drawAnchored(frameRow, 0, 0, 13 + 7, 0);
			}

			if (drawCount == 0) {
				graphics2.setColor(16777215);
				for (int i4 = 0; i4 < mapCells.length; i4++) {
					// Map positions are packed as y*155 + x on the 155-wide map image; for
					// example, 1552 is x=2, y=10.
					int cellX = mapCells[i4] % 155;
					int cellY = mapCells[i4] / 155;
					int cellImage = 534;
					for (int j = 0; j < curveBounds.length; j += 2) {
						// curveBounds entries are scaled by 181/512 (about 0.354) before they are
						// compared with cell indices. For example, bound 512 covers cells up to
						// 181.
						if (i4 >= (curveBounds[j] * 181) >> 9
								&& i4 <= (curveBounds[j + 1] * 181) >> 9) {
							cellImage = 535;
							break;
						}
					}
					drawFrame(cellImage, cellX + 0, cellY + 0, 3, 0);
				}
			}

			graphics2.setColor(0);
			int firstCell = mapHeight;
			if (cameraBoundsY < 4) {
				for (int i4 = firstCell; i4 < cellCount; i4++) {
					int cellX = cellCosts[i4] % 155;
					int cellY = cellCosts[i4] / 155;
					int cellIndex = i4;
					int cellYCopy = cellY;
					int cellXCopy = cellX;
					graphics2.setColor(13534559);
					graphics2.fillArc(cellXCopy - 2, cellYCopy - 2, 5, 5, 0, 360);
					graphics2.setColor(0);
					// Redraws up to five earlier trail cells behind each cell, clamped at index 0.
					for (int u1 = max(0, cellIndex - 5); u1 < cellIndex; u1++) {
						drawFrame(532, cellCosts[u1] % 155, cellCosts[u1] / 155, 3, 0);
					}
				}
			}

			if (finishReached) {
				// Repaints cells from animCount onward that fall inside a curve range, then clears
				// the one-shot finishReached flag.
				for (int cM1 = animCount; cM1 < mapCells.length; cM1++) {
					int cellX = mapCells[cM1] % 155;
					int cellY = mapCells[cM1] / 155;
					for (int j = 0; j < curveBounds.length; j += 2) {
						if (cM1 >= (curveBounds[j] * 181) >> 9
								&& cM1 <= (curveBounds[j + 1] * 181) >> 9) {
							drawFrame(534, cellX, cellY, 3, 0);
						}
					}
				}
				finishReached = false;
			}

			if (cameraZoom == 2 || cameraZoom == 1) {
				int relX = touchX - animY;
				int relY = touchY - animScale;
				// The 28x28 touch window is handled only while it overlaps the 155x155 map, with a
				// 14 px margin on each side. Its width and height are clipped to the map edge.
				if (relX > -14 && relX < 169 && relY > -14 && relY < 169) {
					int rx0 = relX - 14;
					int ry0 = relY - 14;
					// shade maps relY from 0..155 onto 0..256, e.g. relY 77 gives (77<<8)/155 =
					// 127, about halfway between the top and bottom colours.
					int shade = (relY << 8) / 155;
					// Blends two 24-bit colours by shade (0..256) in two passes: red and blue
					// together under the ~0xff00ff mask, and green under 0xff0000, then shifts
					// right by 8. Each channel stays in its own byte, so the blends never carry
					// into each other.
					graphics2.setColor((15007912 * (256 - shade) + shade * 13828234 & ~0xff00ff
							| 48896 * (256 - shade) + shade * 42240 & 0xff0000) >> 8);
					graphics2.fillRect(rx0, ry0, min(28, 155 - rx0), min(28, 155 - ry0));
					graphics2.setColor(0);

					for (int i9 = 0; i9 < cellCount; i9++) {
						int cellPos;
						int cellYValue = (cellPos = cellCosts[i9]) / 155;
						int cellXValue;
						if ((cellXValue = cellPos % 155) >= rx0 && cellXValue <= relX + 14
								&& cellYValue >= ry0 && cellYValue <= relY + 14) {
							// Clearing mapBytes marks each cell under the touch window as erased.
							mapBytes[i9] = 0;
							drawFrame(532, cellXValue, cellYValue, 3, 0);
						}
					}
				}
			}

			// mapPainted makes the final frame overlay draw only once.
			if (cameraBoundsY > 4 && !mapPainted) {
				int frameRow2;
				drawAnchored(frameRow2 = lookupFrame(columnValues[1], false), 0, 0, 13 + 7, 0);
				mapPainted = true;
			}

			graphics2 = backBuffer;
			setClipRect(0, 0, 240, 237);

			if (drawCount == 0) {
				drawCount++;
			}

			drawFrame(625, animY, animScale, 13 + 7, 0);
			if (cameraZoom > -1) {
				// Shift precedence makes this camX >> ((1<<3)+2), which is a shift of 10. It
				// undoes the <<10 fixed-point scale used for camX0 and camY0.
				int zoomX = camX >> (1 << 3) + 2;
				int zoomY = camY >> (1 << 3) + 2;
				int zoomOffset = 0;
				if (cameraZoom == 2)
					zoomOffset = 1;
				int zoomImage;
				drawFrame(zoomImage = 557 - zoomOffset, zoomX, zoomY, 3, 0);
			}

			if (!animDone && cameraBoundsY == 2) {
				int markerX = markerIndex % 155;
				int markerY = markerIndex / 155;
				drawFrame(546, animY + markerX, animScale + markerY, 3, 0);
				int dx1 = cursorX2;
				int dy1 = cursorY2;
				int ax = dx1;
				// Heading of the cursor step; 65536 is a full turn
				int angle;
				if (dy1 == 0 && ax == 0)
					angle = 0;
				else if (dy1 == 0) {
					if (ax < 0)
						angle = 16384;
					else
						angle = 49152;
				}
				else if (ax == 0) {
					if (dy1 < 0)
						angle = 32768;
					else
						angle = 0;
				}
				else if (dy1 > 0) {
					if (ax > 0) {
						if (absValue(ax) > absValue(dy1))
							angle = 49152 + (16384 * absValue(dy1) / absValue(ax) >> 1);
						else
							angle = 65536 - (16384 * absValue(ax) / absValue(dy1) >> 1);
					}
					else {
						if (absValue(ax) > absValue(dy1))
							angle = 16384 - (16384 * absValue(dy1) / absValue(ax) >> 1);
						else
							angle = 16384 * absValue(ax) / absValue(dy1) >> 1;
					}
				}
				else {
					if (ax > 0) {
						if (absValue(ax) > absValue(dy1))
							angle = 49152 - (16384 * absValue(dy1) / absValue(ax) >> 1);
						else
							angle = 32768 + (16384 * absValue(ax) / absValue(dy1) >> 1);
					}
					else {
						if (absValue(ax) > absValue(dy1))
							angle = 16384 + (16384 * absValue(dy1) / absValue(ax) >> 1);
						else
							angle = 32768 - (16384 * absValue(ax) / absValue(dy1) >> 1);
					}
				}

				drawArrow(animY + markerX, animScale + markerY, angle);
			}

			{
				int noticeCode = kStateWarping2;
				graphics2.setColor(0);
				graphics2.fillRect(0, 0, 240, 33);
				tileFill(545, 0, 33, 240, 13);
				// When the animation is done or paused, the gauge is shown full at 600 of 600.
				drawTimeGauge(0, 6, !animDone && !animPaused ? animAlpha : 600, 600);
				int animSeqShown = animSeq;
				// While paused and not reversing, the counter shows 0 unless a redraw is pending.
				if (animPaused && !animReverse && !needsRedraw)
					animSeqShown = 0;
				drawCounter(81, 6, animSeqShown);
				drawMeter(176, 6, mixGain, 100);
				drawHud();
			}
			break;
		case kStateResults:
			graphics2.setColor(0);
			graphics2.fillRect(0, 0, 240, 237);
			paintAll();
			toggleMenuIcons(true);
			drawMessages();
			break;
		}

		if (command == kStateWarping2 || command == kStateBrowsing) {
			paintAll();
			drawMessages();
		}
	}

	private static void updateScreen(int command) {
		switch (command) {
		case kStateBrowsing:
		case kStateWarping2:
			animY = 42;
			animScale = 41;
			// Camera origin in 10-bit fixed point, e.g. 42<<10 = 43008.
			camX0 = animY << 10;
			camY0 = animScale << 10;
			if (cameraZoom == 0 || cameraZoom == 3) {
				centerView(true);
			}
			break;
		case kStateResults:
			// Both of these clamps fold to constants: buttonX 28, buttonWidth2 188, buttonY
			// (267-188)>>1 = 39.
			buttonX = min(28, max(8, 77));
			buttonWidth2 = min(207, 160 + buttonX);
			buttonY = 267 - buttonWidth2 >> 1;
			break;
		}
		refreshScreen(command);
	}

	private static void refreshScreen(int command) {
		initScene();
		switch (command) {
		case kStateIntro:
			initScene();
			int b = 120;
			activeRow2 = createNode(12288, 0, b - 120, 32, 240, 172, false);
			for (int i3 = 0; i3 < 3; i3++) {
				createNode(i3 + 12544, activeRow2, b - 75, 0, 150, 172, true);
				b += 175;
			}

			int btnY = 45;
			for (int i4 = 0; i4 < 2; i4++) {
				int btn;
				removeSpriteFlag(btn = createNamedNode(i4 + 10241, 0, "", btnY - 11, 98, 22, 40), 128);
				btnY += 150;
				setSpriteDepth(btn, 2);
			}

			setAttribute(activeRow2, 896);
			setAttribute(activeRow2, 1);
			computeActorBounds(activeRow2);
			setAttributeRange(activeRow2, 16, 64);
			setAttributeRange(activeRow2, 12, 1536);
			queueEvent(activeIndex = createNamedNode(12800, 0, strings[55], 0, 237, 240, 0), 196616, 1);
			setSpriteDepth(activeIndex, 1);
			queueMessage(55, 118, -1, false);
			queueMessage(56, 118, -1, false);
			break;
		case kStateMenu:
			fading = false;
			exitReached = true;
			dragStartX = pointerX;
			dragStartY = pointerY;
			fadeStep = 0;
			fadeTarget = 0;
			columnStart = 0;
			columnEnd = 0;
			overlayCount = 0;
			soundSelected = true;
			initScene();

			int leftX = 0;
			// The condition is always false because max(240,651) is 651, so leftX and bandY both
			// stay 0.
			if (240 > max(240, 651))
				leftX = 240 - max(240, 651) >> 1;
			int bandX = leftX;
			int bandId = focusSlot = createNode(1, 0, bandX, 0, max(240, 651), 320, true);
			int bandY = 0;
			if (240 <= max(240, 651) && 240 - max(240, 651) > 0)
				bandY = 240 - max(240, 651);
			setNodeUvRect(bandId, bandY, 0, max(240, 651), 320);

			int panelX = 0;
			int panelW = 240;
			// exitReached was set true just above, so the panel is never widened here and
			// buildMenu always runs.
			if (!exitReached) {
				panelX -= 120 * 2;
				panelW += 120 * 2;
			}
			int panelId;
			fadeTarget = panelId = createNode(0x1000, focusSlot, panelX, 0, panelW, 320, false);
			columnEnd++;
			createNode(0x1200, focusSlot, 0, 109 * 2, 240, 102, true);
			if (exitReached) {
				buildMenu();
			}
			cursorIndex = -1;
			focusSlotB = -1;
			setMenuVisible(true);
			clearMessages();
			lastChoice = -1;
			break;
		case kStateBrowsing:
			setFrameDelay(30);
			break;
		case kStateWarping2:
			setFrameDelay(30);
			break;
		case kStateResults:
			if (!checkpointReached) {
				enqueueNoticeSetup();
				candidateBuf[0] = 1;
				// Column 2 uses bonusTimers as is; the other columns get one extra slot.
				itemCount2 = bonusTimers[activeColumn2 - 1] + ((activeColumn2 == 2) ? 0 : 1);
				int rowCount = countBits(bonusPoints[activeColumn2 - 1], columnValues[activeColumn2 - 1]);
				initScene();

				int frameId;
				queueEvent(frameId = createNode(0x2000, 0, 0, 0, 240, 237, false), 0x30008, 1);

				// Only on the first pass after results open (animating is still true) is the row
				// taken from the destination's cell offset. The flag is cleared so later refreshes
				// use columnValues.
				if (hasDestination() && activeColumn2 == 2 && animating && !demoMode) {
					rowCount = countBits(bonusPoints[activeColumn2 - 1], cellOffsets[activeSlot]);
					animating = false;
				}

				int rowYPos;
				// Slots are 169 px apart and scrolled so the chosen row sits at x 84. For example,
				// rowCount 1 gives a first slot at 84-169+35 = -50.
				int slotY = (rowYPos = 84 - rowCount * 169) + 35;
				int baseFrame = 0x2000 + activeColumn2 * 256;
				for (int slot = 0; slot < itemCount2; slot++) {
					int slotId;
					setSpriteDepth(
							slotId = createNamedNode(
									slot + 9472,
									createNode(baseFrame + slot, frameId, slotY - 84, 0, 169, 237, true),
									"",
									62,
									buttonY + buttonWidth2 - 2 - 45,
									45,
									45),
							2);
					removeSpriteFlag(slotId, 128);
					slotY += 169;
				}

				setAttribute(frameId, 896);
				computeActorBounds(frameId);
				setAttributeRange(frameId, 16, 64);
				setAttributeRange(frameId, 12, 1536);
				activeCard = frameId;

				int stepH;
				int btnTop = 120 - (stepH = min(115, 67));

				for (int i6 = 0; i6 < 2; i6++) {
					int btnId;
					queueEvent(
							btnId = createNamedNode(
									i6 + 10241,
									0,
									"",
									btnTop - 11,
									98,
									22,
									40),
							i6 == 0 ? 0x20004 : 0x20006, 1);
					removeSpriteFlag(btnId, 128);
					btnTop += stepH * 2;
					setSpriteDepth(btnId, 2);
				}

				if (activeColumn2 == 2) {
					bestScore4 = findSetBit(bonusPoints[activeColumn2 - 1], rowCount);
				}
			}

			setFrameDelay(6);
			break;
		}

		updateMode();
	}

	private static void handleKeyEvent(int key, int action) {
		if (action == 0) {
			if (key == kStateResults) {
				if (inputMode == 2) {
					handleSelection();
				}
				return;
			}
			dispatchScreen(key);
		}
		else if (action == 1) {
			// isLoaded && (isActive || !isLoaded) reduces to isLoaded && isActive. Any other
			// combination only resets the timer.
			if (isLoaded && (isActive || !isLoaded)) {
				// Keys between 4001 and 4399 restart the game. Other keys go back, except
				// kStateResults, which has its own handling.
				if (key <= 4000 || key >= kStateResults) {
					if (key == kStateResults) {
						// With slots locked, a back press returns to column 2 of the results and
						// restarts the level instead of leaving the screen.
						if (lockCount != 0) {
							activeColumn2 = 2;
							refreshScreen(peekState());
							startLevel(0);
							return;
						}

						if (demoMode) {
							enqueueNotice(12, 232, 1, 2);
							return;
						}
						exitCode = 0;
						popState();
					}
					else {
						handleBackKey();
					}
				}
				else {
					restartGame();
				}
			}
			else {
				if (key == kStateIntro) {
					setMenuSelection(-1);
				}
				resetTimer();
			}
		}
	}

	private static void dispatchScreen(int command) {
		switch (command) {
		case kStateIntro:
			finishIntro();
			break;
		case kStateLoading:
		case kStateBooting:
			handleCommand(kStateMenu);
			break;
		case kStateMenu:
			restartLevel();
			break;
		case kStatePreparing:
			handleCommand(kStateWarping);
			break;
		case kStatePlaying:
			resumePlay();
			break;
		case kStatePaused:
			closePause();
			break;
		}
	}

	/**
	 * Returns value/total in 10-bit fixed point, clamped to 0..1024; for example 5 of 20 gives
	 * 256. A negative value or a total of 0 or less gives 0, which avoids dividing by zero.
	 */
	private static int computeRatio(int unused1, int total, int value) {
		if (value >= 0 && total > 0) {
			int clamped = clamp(value, 0, total);
			return (clamped << 10) / total;
		}
		return 0;
	}

	private static String formatLevel(int level) {
		return replaceFormat(strings[40], new StringBuffer().append(level).toString(), 1);
	}

	private static String formatSigned(int value) {
		// When activeRow is 15 or more, the fixed string is returned instead of a number.
		if (activeRow >= 15) {
			return strings[93];
		}
		if (value < 0) {
			return new StringBuffer().append(value).toString();
		}
		// Non-negative values get an explicit "+", so 0 shows as "+0".
		return new StringBuffer("+").append(value).toString();
	}
}
