/*
 * Runs a hex-grid bubble shooter: a shot flies in 20-bit fixed point, bounces off the side walls
 * and sticks to the free cell nearest where it touches a bubble or the top. Three or more touching
 * bubbles of one colour pop, anything then cut off from the top row falls, and both are animated
 * through FlyingPiece. paint drives the outer state (intro, play, pause, level done, game over)
 * and updateGame the inner stepState (aim, flight, pop, end). drawBoard rebuilds the static board
 * image after each grid change, and each frame blits it and draws the moving parts on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {
  public static final int screenWidth = GameSystem.getScreenWidth();
  public static final int screenHeight = GameSystem.getScreenHeight();
  public static final int backgroundCount = GameCanvas.backgroundCount;
  // quarter sine wave, values 0..99
  public static final byte[] sinTable = {
  0,	2,	4,	7,	9,	12,	14,	17,	19,	21,	24,	26,	29,	31,	33,	35,	38,	40,	42,	44,	47,	49,	51,	53,	55,	57,	59,	61,	63,	65,	67,	68,	70,	72,	74,	75,	77,	78,	80,	81,	83,	84,	85,	87,	88,	89,	90,	91,	92,	93,	94,	94,	95,	96,	97,	97,	98,	98,	98,	99,	99,	99,	99,	99
  };
  public static final int launchY = screenHeight - 8 - 11;
  /**
   * Rows are 14 px apart starting at y 1, so a 208 px screen gives (208 - 14) / 14 = 13 rows.
   */
  public static final int rowCount = (screenHeight - 1 - 13) / 14;
  /**
   * Screen width in the same 20-bit fixed point as ballXFixed.
   */
  public static final int widthFixed = screenWidth << 20;
  /**
   * The shadow starts 7 px below the launch centre and moves down as far as the ball has moved up.
   */
  public static final int shadowStartY = launchY + 8 - 1;

  /**
   * Top-left pixel of each cell, indexed [column][row] and filled by layoutRows.
   */
  public int[][] cellX;
  public int[][] cellY;
  public int shadowY;
  public int shotX;
  public int shotY;
  public byte currentColor;
  public byte nextColor;
  public int[] colorCounts;
  /**
   * Cycles from 0 to 1048576 to slide the aim dots along the line.
   */
  public long wavePhase;
  /**
   * A full turn is 4194304 here because sin is given angle >> 2, so 2097152 points straight up.
   */
  public long aimAngle;
  public long ballVelX;
  public long ballVelY;
  public long leftSpeed;
  public long rightSpeed;
  /**
   * Ball centre in pixels, shifted left by 20 bits.
   */
  public long ballXFixed;
  public long ballYFixed;
  /**
   * Scratch marks for floodFill: 0 unseen, 1 seen but another colour, 2 in the cluster or
   * connected to the top.
   */
  public byte[][] visited;
  /**
   * Inner phase of updateGame: 1 start aiming, 2 aiming, 3 ball in flight, 4 popping, 5 popping
   * the last bubbles, 6 game over, 0 idle.
   */
  public int stepState;
  public HexSprite completedImage;
  public HexSprite backgroundSprite;
  public HexSprite bubbleSprite;
  public HexSprite shadowSprite;
  public HexSprite[] popFrames;
  public HexSprite nextSprite;
  public HexSprite counterSprite;
  public boolean leftPressed;
  public int level = GameSystem.currentLevel;
  /**
   * Cells in each row, alternating 11 and 10.
   */
  public int[] rowLength;
  /**
   * Shots that pop nothing left before dropRow; reaching -1 triggers the drop.
   */
  public byte shotsLeft;
  /**
   * Cell chosen by the last findNearestCell that found one.
   */
  public int hitCol;
  public int hitRow;
  /**
   * Outer state for paint and keyPressed: 0 level intro, 1 starting, 2 playing, 3 paused, 4 level
   * done, 5 picture shown, 7 picture with text, 6 start next level, 8 game over, 9 full restart.
   */
  public int state;
  // 80 marks an empty cell
  public byte[][] grid;
  public int targetX;
  public int targetY;
  public boolean blinkOn;
  /**
   * Both restored by resume after pause stored them.
   */
  public int savedFrameDelay;
  public int previousState;
  /**
   * Millis of the previous play frame; 0 makes the next frame's elapsed time 0.
   */
  public long lastFrameTime;
  /**
   * While false, updateGame restores only the small area the aim marker or ball covered.
   */
  public boolean redraw = true;
  public boolean rightPressed;
  public int score;
  public String pauseLeftText;
  public String gameOverText;
  public String extraText;
  public String levelLabel;
  public String completeText;
  public String promptText;
  public String pauseRightText;
  public String levelDoneText;
  public int aimColor;
  /**
   * 3 tells the caller of getPendingAction to leave the game.
   */
  public int pendingAction = 0;
  public HexSprite softKeySprite;
  /**
   * Static, so the off-screen images are created once and reused across levels and instances.
   */
  public static Graphics boardGraphics;
  public static Image boardImage;
  public static Graphics footerGraphics;
  public static Image footerImage;

  public PuzzleGame() {
    popFrames = new HexSprite[9];
    visited = new byte[11][rowCount];
    grid = new byte[11][rowCount];
    cellX = new int[11][rowCount];
    cellY = new int[11][rowCount];
    rowLength = new int[rowCount];
    colorCounts = new int[4];
    resetLevel(true);
  }

  /**
   * The argument is the length of an imagined row before row 0, and lengths then alternate:
   * 11-cell rows start at x 0 and 10-cell rows at x 8, so each cell sits between two neighbours
   * above. layoutRows(10) gives 11, 10, 11, ...; passing rowLength[0] flips the parity.
   */
  public final void layoutRows(int length) {
    int y = 1;
    for (int j = 0; j < rowCount; j++) {
      int x = 0;
      int offset;
      if (length == 11) {
        offset = 8;
        length = 10;
      }
      else {
        offset = 0;
        length = 11;
      }
      rowLength[j] = length;
      for (int i = 0; i < length; i++) {
        cellX[i][j] = x + offset;
        cellY[i][j] = y;
        x += 16;
      }
      y += 14;
    }
  }

  /**
   * Only when the flood from the shot cell finds 3 or more of its colour does it remove them, plus
   * every bubble then unconnected to the top row, and return true. Removals are chained through
   * removeBubble, so each starts 104857 later than the one before.
   */
  public final boolean popCluster(int col, int row) {
    int delay = 0;
    for (int y = 0; y < rowCount; y++)
      for (int x = 0; x < 11; x++)
        visited[x][y] = 0;

    if (floodFill(false, grid[col][row], col, row, 0) > 2) {
      // poistetaan osutut kuplat jos 3+ väriä
      for (int y = 0; y < rowCount; y++) {
        for (int x = 0; x < 11; x++) {
          // jos kupla on osutettu
          if (visited[x][y] == 2)
            delay = removeBubble(delay, x, y);
          // Clearing every mark here readies visited for the connection pass below.
          visited[x][y] = 0;
        }
      }

      // tippuvat kuplat
      // 1) haetaan yhteys yläriviin
      for (int i = 0; i < 11; i++)
        floodFill(true, 0, i, 0, 0);

      // 2) alemmat rivit (poistetaan kuplat riviltä)
      for (int j = 0; j < rowCount; j++)
        for (int i = 0; i < rowLength[j]; i++)
          if (grid[i][j] != 80 && visited[i][j] == 0)
            delay = removeBubble(delay, i, j);

      return true;
    }
    return false;
  }

  /**
   * Recursive flood over hex neighbours that returns count plus the cells it marks 2. With
   * connected false it follows only targetColor and marks other colours 1 so they are not
   * rechecked; with connected true it follows any bubble. Out-of-range, empty and already marked
   * cells end a branch.
   */
  public final int floodFill(boolean connected, int targetColor, int col, int row, int count) {
    if (col < 0 || row < 0 || row >= rowCount || col >= rowLength[row] || grid[col][row] == 80 || visited[col][row] != 0)
      return count;

    if (!connected && grid[col][row] != targetColor) {
      visited[col][row] = 1; // lopetetaan haku
      return count;
    }

    // listätään kupla rykelmään
    visited[col][row] = 2;
    count++;

    count = floodFill(connected, targetColor, col - 1, row, count);
    count = floodFill(connected, targetColor, col + 1, row, count);

    // A cell in an 11-cell row (x 16c) touches columns c-1 and c in the 10-cell rows beside it (x
    // 16c-8 and 16c+8); a cell in a 10-cell row touches c and c+1.
    if (rowLength[row] == 11) {
      count = floodFill(connected, targetColor, col - 1, row - 1, count);
      count = floodFill(connected, targetColor, col, row - 1, count);
      count = floodFill(connected, targetColor, col - 1, row + 1, count);
      count = floodFill(connected, targetColor, col, row + 1, count);
    } else {
      count = floodFill(connected, targetColor, col, row - 1, count);
      count = floodFill(connected, targetColor, col + 1, row - 1, count);
      count = floodFill(connected, targetColor, col, row + 1, count);
      count = floodFill(connected, targetColor, col + 1, row + 1, count);
    }
    return count;
  }

  // empty selects free cells, otherwise occupied ones
  public final boolean findNearestCell(boolean empty) {
    // Returns whether any matching cell centre lies within 16 px (dist2 < 256) of the ball centre
    // and leaves the closest one in hitCol and hitRow; if none is found, they keep their old
    // values.
    int x = (int) (ballXFixed >> 20);
    int y = (int) (ballYFixed >> 20);

    // Rough start cell; the 3-column by 4-row window covers the cells around the ball, and
    // out-of-range indices are skipped below.
    int col = (x - 16 - 8) / 16;
    int row = (y - 8) / 16;
    boolean found = false;
    int minDist2 = 10000;
    for (int j = row; j < row + 4; j++) {
      for (int i = col; i < col + 3; i++) {
        if (i < 0 || j < 0 || j >= rowCount || i >= rowLength[j])
          continue;

        int centerX = cellX[i][j] + 8;
        int centerY = cellY[i][j] + 8;
        // True for empty cells when empty is set, and for occupied ones otherwise.
        if (empty ^ (grid[i][j] != 80)) {
          int dx = centerX - x;
          int dy = centerY - y;
          int dist2 = dx * dx + dy * dy;
          if (dist2 < 256) {
            found = true;
            if (dist2 < minDist2) {
              minDist2 = dist2;
              hitCol = i;
              hitRow = j;
            }
          }
        }
      }
    }
    return found;
  }

  /**
   * Any bubble in the last row ends the game.
   */
  public final boolean reachedBottom() {
    for (int i = 0; i < rowLength[rowCount - 1]; i++) {
      if (grid[i][rowCount - 1] != 80)
        return true;
    }
    return false;
  }

  /**
   * Frees the cell, lowers its colour count, adds a point and starts a piece at the cell after
   * time. Returns time plus 104857, about 0.1 s in updateGame's 1048576 units per second.
   */
  public final int removeBubble(int time, int col, int row) {
    byte color = grid[col][row];
    colorCounts[color]--;
    FlyingPiece.activate(time, color, cellX[col][row], cellY[col][row]);
    grid[col][row] = 80;
    score++;
    return time + 104857;
  }

  /**
   * A full turn is 1048576, so adding 262144 shifts by a quarter turn.
   */
  public static final int cos(long angle) {
    return sin(angle + 262144L);
  }

  public static final Image newImage(int width, int height) {
    return Image.createImage(width, height);
  }

  public static final void fillBox(Graphics graphics, int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Persists only a new best score, then enters the game-over state.
   */
  public final void recordScore() {
    if (score > GameSystem.highScore) {
      GameSystem.highScore = score;
      GameSystem.save();
    }
    state = 8;
  }

  /**
   * Draws random colours until one is still on the board, so it never returns if every colour
   * count is 0. With count set, the result is also counted, for colours placed on the grid.
   */
  public final byte pickColor(boolean count) {
    byte b;
    do {
      b = (byte) GameSystem.random(4);
    } while (colorCounts[b] == 0);
    if (count)
      colorCounts[b]++;
    return b;
  }

  /**
   * Level 3 gives 4 rows and level 12 gives 6; from level 3 on it is never more than rowCount - 3.
   */
  public final int initialRows() {
    switch (level) {
      case 1:
        return 2;
      case 2:
        return 3;
      default:
        return Math.min(Math.max(level - 6, 4), rowCount - 3);
    }
  }

  /**
   * Level 3 gives 7. From level 10 on it is 0, so every shot that pops nothing drops a row.
   */
  public final byte shotsBeforeDrop() {
    return (byte) Math.max(10 - level, 0);
  }

  public final void resume() {
    GameCanvas.setFrameDelay(savedFrameDelay);
    state = previousState;
    requestRedraw();
  }

  /**
   * Advances the ball by time (1048576 per second) in steps of at most 6291. At the 40 px aim
   * length one step moves 6291 * 4 * 40 >> 20, just under 1 px, so no touching position is
   * skipped. Returns true once the ball touches a bubble or its top edge passes y 0, and false
   * when time runs out first.
   */
  public final boolean moveBall(long time) {
    do {
      if (time <= 0L)
        return false;
      long step = time;
      if (step > 6291L)
        step = 6291L;
      time -= step;
      ballXFixed += ballVelX * step >> 18;
      ballYFixed += ballVelY * step >> 18;

      // Reflects off the left wall: a centre at x 5, inside the 8 px radius, becomes 16 - 5 = 11.
      if (ballXFixed < 8388608L) {
        ballXFixed = 16777216L - ballXFixed;
        ballVelX = -ballVelX;
      }
      // Reflects the same way off the right wall, by the overshoot past width - 8.
      if (ballXFixed + 8388608L >= widthFixed) {
        ballXFixed = widthFixed - (ballXFixed + 8388608L - widthFixed) - 8388608L;
        ballVelX = -ballVelX;
      }

      shotX = (int) (ballXFixed >> 20);
      shotY = (int) (ballYFixed >> 20);
      // The shadow moves down by as much as the ball has moved up.
      shadowY = shadowStartY + (launchY - shotY);
    } while (shotY - 8 >= 0 && !findNearestCell(false));
    return true;
  }

  /**
   * Restores the frame delay that pause stored before asking to leave.
   */
  public final void quit() {
    GameCanvas.setFrameDelay(savedFrameDelay);
    cleanup();
    pendingAction = 3;
  }

  /**
   * Starts a level; full also zeroes the score. Sprites and off-screen images are loaded only on
   * first use. The grid gets initialRows of random colours, colorCounts is recounted and the board
   * image is rebuilt. HexSprite.brightness and colorShift are static and are read when a sprite is
   * built, so each is set just before the load it affects.
   */
  public final void resetLevel(boolean full) {
    if (full)
      score = 0;
    state = 0;
    stepState = 1;
    redraw = true;
    lastFrameTime = 0L;
    blinkOn = true;
    aimAngle = 2097152L;
    currentColor = (byte) GameSystem.random(4);
    nextColor = (byte) GameSystem.random(4);
    shotsLeft = shotsBeforeDrop();
    completedImage = null;

    System.gc();

    if (bubbleSprite == null) {
      for (int i = 0; i < popFrames.length; i++) {
        // Frame i gets brightness 16 + 256i/10, from 16 up to 220; the last and brightest frame
        // also serves as the normal bubble.
        HexSprite.brightness = 16 + 256 * i / 10;
        popFrames[i] = new HexSprite(4096, "/k20.hex");
      }
      softKeySprite = HexSprite.load("/z01.hex");
      nextSprite = HexSprite.load("/k21.hex");
      counterSprite = HexSprite.load("/k22.hex");
      bubbleSprite = popFrames[popFrames.length - 1];
    }
    layoutRows(10);

    int yy = initialRows();

    for (int i = 0; i < colorCounts.length; i++) {
      colorCounts[i] = 0;
    }

    for (int j = 0; j < rowCount; j++) {
      for (int i = 0; i < rowLength[j]; i++) {
        byte c;
        if (j < yy) {
          c = (byte) GameSystem.random(4);
          colorCounts[c]++;
        }
        else {
          c = 80;
        }
        grid[i][j] = c;
      }
    }

    if (boardGraphics == null) {
      boardImage = newImage(screenWidth, screenHeight);
      boardGraphics = boardImage.getGraphics();
    }
    // Dropping the old sprite before System.gc lets its memory be reclaimed before the next large
    // allocation.
    backgroundSprite = null;

    System.gc();
    if (footerGraphics == null) {
      footerImage = newImage(screenWidth, 32);
      footerGraphics = footerImage.getGraphics();
    }
    HexSprite.brightness = 24;
    HexSprite.colorShift = 48;
    backgroundSprite = new HexSprite(5184, 1 + (level - 1) % backgroundCount);
    if (shadowSprite == null)
      shadowSprite = HexSprite.loadScaled("/k23.hex", 4096);

    // The footer comes from a dimmer, colour-shifted copy of the background, drawn at y -32 into
    // the 32 px footer image; that copy is then released.
    backgroundSprite.drawFrame(footerGraphics, 0, 0, -32);
    backgroundSprite = null;
    System.gc();
    HexSprite.brightness = 51;
    HexSprite.colorShift = 0;
    backgroundSprite = HexSprite.loadBackground(1 + (level - 1) % backgroundCount, 4160);

    try {
      // Falls back to light grey when the resource is missing or is not a number.
      aimColor = Integer.parseInt(GameSystem.readResource(0, "/k24.hex"));
    }
    catch (Exception e) {
      aimColor = 0xC0C0C0;
    }

    drawBoard();

    if (promptText == null) {
      completeText = GameSystem.getText(10);
      pauseLeftText = GameSystem.getText(5);
      pauseRightText = GameSystem.getText(15);
      promptText = GameSystem.getText(7);
    }

    if (extraText == null) {
      levelLabel = GameSystem.getText(6);
      levelDoneText = GameSystem.getText(8);
      gameOverText = GameSystem.getText(9);
    }
    GameCanvas.setFrameDelay(5);
  }

  /**
   * Flipping the layout parity gives each row the old length of the row above, so copying rows
   * down keeps every bubble's layout. The old last row is discarded, and row 0 gets new colours
   * drawn from those on the board.
   */
  public final void dropRow() {
    layoutRows(rowLength[0]);
    for (int j = rowCount - 1; j > 0; j--) {
      for (int i = 0; i < 11; i++) {
        grid[i][j] = grid[i][j - 1];
      }
    }
    for (int i = 0; i < rowLength[0]; i++) {
      grid[i][0] = pickColor(true);
    }
  }

  /**
   * Soft keys are ignored in states 4 and 5. Left toggles pause and resume; right pauses, or quits
   * while paused. FIRE advances the outer state or, while aiming, launches the shot.
   */
  public final void keyPressed(int keyCode, int gameAction) {
    if (isLeftSoftKey(keyCode)) {
      if (state != 4 && state != 5) {
        if (state == 3)
          resume();
        else
          pause(true);
      }
      return;
    }
    if (isRightSoftKey(keyCode)) {
      if (state != 4 && state != 5) {
        if (state == 3)
          quit();
        else
          pause(false);
      }
      return;
    }
    switch (keyCode) {
      case Canvas.KEY_STAR:
        if (DirectionAction.cheatsEnabled)
          nextLevel();
        break;
      default:
        switch (gameAction) {
          case Canvas.LEFT:
            leftPressed = true;
            break;
          case Canvas.RIGHT:
            rightPressed = true;
            break;
          case Canvas.FIRE:
            switch (state) {
              case 0:
                state = 1;
                break;
              case 2:
                if (stepState == 2) {
                  stepState = 3;
                  redraw = true;
                }
                break;
              case 4:
                completedImage = null;
                System.gc();
                GameSystem.releaseResources();
                // nextLevel has already raised level, so level - 2 selects the finished level's
                // background.
                completedImage = HexSprite.loadBackground(1 + (level - 2) % backgroundCount, 64);
                state = 5;
                break;
              case 5:
                state = 7;
                break;
              case 8:
                state = 9;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
    }
  }

  public final boolean isLeftSoftKey(int keyCode) {
    return keyCode == GameCanvas.softKeyLeft;
  }

  public final boolean isRightSoftKey(int keyCode) {
    return keyCode == GameCanvas.softKeyRight;
  }

  /**
   * Releasing a direction zeroes its speed, so turning accelerates from rest again.
   */
  public final void keyReleased(int keyCode, int gameAction) {
    if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)) {
      switch (gameAction) {
        case Canvas.LEFT:
          leftPressed = false;
          leftSpeed = 0L;
          break;
        case Canvas.RIGHT:
          rightPressed = false;
          rightSpeed = 0L;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Also advances the queue: next becomes current and, while bubbles remain, a new next is drawn
   * from colours on the board. Returns true only when the board is empty.
   */
  public final boolean colorsExhausted() {
    int sum = 0;
    for (int i = 0; i < 4; i++) {
      sum += colorCounts[i];
    }
    currentColor = nextColor;
    if (sum > 0)
      nextColor = pickColor(false);
    return sum == 0;
  }

  /**
   * Each frame, updateGame draws the play field unless the finished-level picture is showing
   * (states 5, 6 and 7), and then the state's overlay is drawn. Blinking messages toggle blinkOn
   * and request a redraw at frame delay 200.
   */
  public final void paint(Graphics g) {
    if (state == 7) {
      completedImage.drawFrame(g, 0, 0, 0);
      GameSystem.drawText(g, completeText, 10000,
          (screenHeight - GameSystem.logo.getHeight() >> 1) - (DirectionAction.fontHeight >> 1));
      // The next paint sees state 6 and starts the new level without drawing the play field.
      state = 6;
    }
    else {
      if (state != 6) {
        if (state == 5) {
          completedImage.drawFrame(g, 0, 0, 0);
        }
        else {
          updateGame(g);
        }
      }
      switch (state) {
      case 0:
        GameCanvas.setFrameDelay(200);
        drawMessage(g, levelLabel + " " + level, null, false);
        blinkOn = !blinkOn;
        requestRedraw();
        break;

      case 1:
        GameCanvas.setFrameDelay(5);
        GameSystem.pauseRequested = false;
        state = 2;
        requestRedraw();
        break;

      case 2:
        // Stores the state and frame delay so resume can restore them.
        if (GameSystem.pauseRequested) {
          GameSystem.pauseRequested = false;

          if (state != 3) {
            previousState = state;
            savedFrameDelay = GameCanvas.getFrameDelay();
          }
          state = 3;
          leftPressed = false;
          leftSpeed = 0L;
          rightPressed = false;
          rightSpeed = 0L;
        }
        break;

      case 3: // pause
        GameCanvas.setFrameDelay(200);

        if (GameSystem.pauseRequested) {
          GameSystem.pauseRequested = false;
        }

        if (blinkOn) {
          GameSystem.drawText(g, pauseLeftText, 1, screenHeight - DirectionAction.fontHeight - 1);
          GameSystem.drawText(g, pauseRightText, screenWidth - GameSystem.drawText(null, pauseRightText, 0, 0) - 1,
              screenHeight - DirectionAction.fontHeight - 1);
        }
        blinkOn = !blinkOn;
        requestRedraw();
        break;

      case 4:
        GameCanvas.setFrameDelay(200);
        drawMessage(g, levelDoneText, null, false);
        blinkOn = !blinkOn;
        requestRedraw();
        break;

      case 5:
        drawMessage(g, "", null, true);
        blinkOn = !blinkOn;
        break;

      case 6:
        resetLevel(false);
        break;

      case 8:
        GameCanvas.setFrameDelay(200);
        drawMessage(g, gameOverText, null, false);
        blinkOn = !blinkOn;
        requestRedraw();
        break;

      case 9:
        resetLevel(true);
        break;

      default:
        break;
      }
    }
  }

  /**
   * elapsed is measured only while playing, in 1048576 units per second and capped at 104857 (0.1
   * s); for example, 50 ms gives (50 << 20) / 1000 = 52428. Other states reset lastFrameTime, so
   * the first play frame after them moves nothing.
   */
  public final void updateGame(Graphics g) {
    long time = System.currentTimeMillis();

    long elapsed = 0L;
    if (state != 2) {
      lastFrameTime = 0L;
    }
    else {
      if (lastFrameTime != 0L)
        elapsed = Math.min((time - lastFrameTime << 20) / 1000L, 104857L);

      lastFrameTime = time;
    }
    // Unless a full redraw is due, only the area last covered by the aim marker, or by the ball
    // and its shadow, is restored from boardImage.
    if (stepState == 2 && !redraw)
      clip(g, targetX - 2, targetY - 2, 5, 5);
    if (stepState == 3 && !redraw)
      clip(g, shotX - 8, shotY - 8, 16, shadowY < screenHeight ? screenHeight - shotY + 8 : 16);

    g.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    if (stepState == 2 || stepState == 3)
      clip(g, 0, 0, screenWidth, screenHeight);
    redraw = false;

    if (state == 3) {
      clip(g, 0, screenHeight - 12 - 1, 16, 13);
      drawHeader(g);
      clip(g, 0, 0, screenWidth, screenHeight);
    }
    switch (stepState) {

    case 1:
    case 2: {
      if (leftPressed) {
        // Turning speed grows by 2 * elapsed per frame up to 1048576. The angle stays between
        // 1258291 and 2936012, about 72 degrees either side of straight up.
        leftSpeed = Math.min(leftSpeed + (elapsed << 1), 1048576L);
        aimAngle = Math.min(aimAngle + (leftSpeed * elapsed >> 20), 2936012L);
      }
      if (rightPressed) {
        rightSpeed = Math.min(rightSpeed + (elapsed << 1), 1048576L);
        aimAngle = Math.max(aimAngle - (rightSpeed * elapsed >> 20), 1258291L);
      }

      // A point 40 px from the launcher along the aim, since sin and cos return -99 to 99.
      int dx = sin(aimAngle >> 2) * 40 / 100;
      int dy = cos(aimAngle >> 2) * 40 / 100;

      wavePhase += elapsed << 1;
      if (wavePhase > 1048576L)
        wavePhase = 0L;

      shotX = screenWidth >> 1;
      shotY = launchY;
      shadowY = shadowStartY;

      targetX = shotX + dx;
      targetY = shotY + dy;

      ballXFixed = shotX << 20;
      ballYFixed = shotY << 20;
      // Velocity is the 40 px aim vector in fixed point, which moveBall turns into 160 px per
      // second.
      ballVelX = (targetX - shotX) << 20;
      ballVelY = (targetY - shotY) << 20;

      // Frame 4 of the bubble sprite marks the aim point.
      bubbleSprite.drawFrame(g, 4, targetX - 2, targetY - 2);
      bubbleSprite.drawFrame(g, currentColor, shotX - 8, shotY - 8);
      shadowSprite.drawFrame(g, currentColor, shotX - 8, shadowY);

      // Levels 1 to 4 show 4 down to 1 aim dots.
      if (level < 5)
        drawAimDots(g, 5 - level);

      if (stepState == 1)
        stepState = 2;
      break;
    }

    case 3: {
      boolean done = moveBall(elapsed);
      bubbleSprite.drawFrame(g, currentColor, shotX - 8, shotY - 8);

      if (shadowY < screenHeight)
        shadowSprite.drawFrame(g, currentColor, shotX - 8, shadowY);

      if (done) {
        findNearestCell(true);

        // findNearestCell(true) only changes hitCol and hitRow when a free cell lies within 16
        // pixels. Otherwise this writes into the last cell that was hit, and its old colour is no
        // longer counted.
        if (grid[hitCol][hitRow] != 80)
          colorCounts[grid[hitCol][hitRow]]--;
        grid[hitCol][hitRow] = currentColor;
        colorCounts[currentColor]++;

        // A pop leaves shotsLeft unchanged; only shots that pop nothing count toward a row drop.
        if (popCluster(hitCol, hitRow)) {
          stepState = 4;
          drawBoard();
          if (colorsExhausted())
            stepState = 5;
          break;
        }
        if (reachedBottom()) {
          stepState = 6;
          drawBoard();
          break;
        }
        stepState = 1; // ei poistettavaa, vuoro vaihtuu
        shotsLeft--;
        if (shotsLeft < 0) {
          shotsLeft = shotsBeforeDrop();
          dropRow();
          if (reachedBottom())
            stepState = 6;
        }
        colorsExhausted();
        drawBoard();
      }
      break;
    }

    case 4:
    case 5:
      // Waits for every pop animation to finish before aiming again or, after the last bubble,
      // moving to the next level.
      if (FlyingPiece.activeList == null) {
        if (stepState == 5) {
          stepState = 0;
          nextLevel();
          break;
        }
        stepState = 1;
        drawBoard();
        break;
      }
      FlyingPiece.activeList.drawChain(g, elapsed, popFrames);
      break;

    case 6:
      stepState = 0;
      recordScore();
      break;

    default:
      break;
    }
  }

  /**
   * Must run after any change to grid, nextColor or shotsLeft, because play frames only blit this
   * image and draw the moving parts over it.
   */
  public final void drawBoard() {
    backgroundSprite.drawFrame(boardGraphics, 0, 0, 0);
    boardGraphics.drawImage(footerImage, 0, screenHeight - 32, Graphics.LEFT | Graphics.TOP);
    drawHeader(boardGraphics);
    for (int j = 0; j < rowCount; j++) {
      for (int i = 0; i < rowLength[j]; i++) {
        int x = cellX[i][j];
        int y = cellY[i][j];
        byte c = grid[i][j];
        if (c != 80)
          bubbleSprite.drawFrame(boardGraphics, c, x, y);
      }
    }
    nextSprite.drawFrame(boardGraphics, nextColor, 1, screenHeight - nextSprite.getHeight() - 1);
    // shotsLeft selects the counter frame.
    counterSprite.drawFrame(boardGraphics, shotsLeft, 10, screenHeight - counterSprite.getHeight() - 1);
  }

  /**
   * Centres one line, or two with text2, around mid-screen. The prompt is drawn only on blink-on
   * frames, either below the text or at the screen bottom.
   */
  public final void drawMessage(Graphics g, String text, String text2, boolean promptAtBottom) {
    int offset = (DirectionAction.fontHeight + DirectionAction.lineGap) / (text2 == null ? 2 : 1);
    int y = screenHeight - DirectionAction.fontHeight >> 1;
    GameSystem.drawText(g, text, 10000, y - offset);
    if (text2 != null) {
      GameSystem.drawText(g, text2, 10000, y);
    }
    if (blinkOn) {
      int promptY = y + offset;
      if (promptAtBottom)
        promptY = screenHeight - DirectionAction.fontHeight - 1;
      GameSystem.drawText(g, promptText, 10000, promptY);
    }
  }

  // dotted aiming line, drawn until it meets a bubble
  public final void drawAimDots(Graphics g, int length) {
    // There are length * 5 steps of 8 px, and only every fifth step is drawn, so dots sit 40 px
    // apart, shifted by wavePhase up to 40 px more.
    int spacing = 8;
    int n = 0;
    for (int k = 0; k < length * 5; k++) {
      n++;
      int dist = 40 + k * spacing + (int) (wavePhase * 40L >> 20);
      int x = shotX + sin(aimAngle >> 2) * dist / 100 - 1;
      int y = shotY + cos(aimAngle >> 2) * dist / 100 - 1;
      if (y < 1)
        return;
      int row = (y - 1) / 14;
      // The column estimate uses the row's 8 px offset when its first cell is not at x 0.
      int col = (x - (cellX[0][row] == 0 ? 0 : 8)) / 16;
      if (col < 0 || col >= cellX.length || col < rowLength[row] && grid[col][row] != 80)
        return;
      if (n == 5) {
        n = 0;
        g.setColor(aimColor);
        fillBox(g, x, y, 2, 2);
        // The dots lie outside the clip area, so a full redraw is requested to erase them next
        // frame.
        redraw = true;
      }
    }
  }

  public final void drawHeader(Graphics g) {
    if (softKeySprite.getFrameCount() > 0) {
      softKeySprite.drawFrame(g, 0, 0, screenHeight - softKeySprite.getHeight());
      softKeySprite.drawFrame(g, 1, screenWidth - softKeySprite.getWidth(), screenHeight - softKeySprite.getHeight());
    }
  }

  public final void requestRedraw() {
    redraw = true;
  }

  public final void cleanup() {}

  public static final void clip(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  /**
   * While already paused it keeps the state stored first, so resume does not return to pause; the
   * call is ignored while the finished-level picture shows.
   */
  public final void pause(boolean leftKey) {
    if (state == 5)
      return;
    if (state != 3) {
      previousState = state;
      savedFrameDelay = GameCanvas.getFrameDelay();
    }
    state = 3;
  }

  /**
   * Takes 256 steps per turn from bits 12 to 19 of angle. The 64-entry quarter table is mirrored
   * for the second quarter and negated for the second half; angle 786432, for example, gives index
   * 192 and -99.
   */
  public static final int sin(long angle) {
    int i = (int) (angle >> 12) & 0xff;
    if (i < 64)
      return sinTable[i];
    if (i < 128)
      return sinTable[127 - i];
    if (i < 192)
      return -sinTable[i - 128];
    return -sinTable[63 - (i - 192)];
  }

  /**
   * A quit request also empties both FlyingPiece lists.
   */
  public final int getPendingAction() {
    if (pendingAction == 3)
      FlyingPiece.clearAll();
    return pendingAction;
  }

  /**
   * Saves the raised level and shows the level-done message.
   */
  public final void nextLevel() {
    GameSystem.currentLevel++;
    level++;
    GameSystem.save();
    state = 4;
  }
}
