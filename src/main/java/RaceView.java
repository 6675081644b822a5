/*
 * Runs one race on screen, from the loading screen through the countdown, the race and the result,
 * plus a pause menu, a sound option and a help page. setupRace stores the race settings and loads
 * the minimap image, and loadRace then builds tile images, the tile grid, checkpoints, the surface
 * map and car start positions; the two must be called in that order. init starts a 150 ms Timer
 * whose ticks call updateTick, which moves the cars, advances checkpoints, ranks places, follows
 * the camera and repaints. render and handleKey both branch on the same state byte, and
 * saveState/loadState serialize the race fields in one fixed order followed by each car's own
 * state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceView implements Screen {
  /**
   * Size and vertical nudge of the rounded box drawn behind the selected pause menu item; they are
   * set once in the constructor.
   */
  private int menuHighlightWidth;
  private int menuHighlightHeight;
  private int menuHighlightOffset;
  // start column (in tiles) for each level/track combination
  private final short[] startColumns = {3, 121, 3, 4, 4, 4, 44, 63, 3, 45, 6, 6};
  /**
   * Always holds four cars, but only the first opponentCount are set up, moved and drawn, so
   * opponentCount must not exceed four.
   */
  private Car[] opponents = null;
  private RainDrop[] rainDrops = null;
  private String[] helpLines = null;
  /**
   * Each entry is an {x, y} pair that cars steer toward via setTarget; a drag race gets only two,
   * with the second at the finish.
   */
  private short[][] checkpoints = null;
  /**
   * Row-major grid of mapWidth * mapHeight cells; each cell holds a 1-based tile number plus
   * rotation bits (192 on narrow tracks, 768 on wide ones).
   */
  private short[] tiles = null;
  /**
   * First index is the tile image number, second the rotation 0..3; slot 0 is the unrotated image
   * and slots 1..3 are filled only when a cell needs them.
   */
  private Image[][] tileImages = null;
  /**
   * Low-resolution grid sized like the minimap image; nibbles in each cell mark turn signs and the
   * finish line, and it stays null in drag races.
   */
  private short[] surfaceMap = null;
  private Image mapImage = null;
  private GameMidlet midlet = null;
  private GameDisplay display = null;
  private Timer timer = null;
  private Car player = null;
  private TransformDrawer drawer = null;
  private String message = null;
  private String positionText = null;
  private Image turnImage = null;
  private Image hudImage = null;
  private Image nosImage = null;
  private Image smokeImage = null;
  private long lastTickTime;
  private int mapWidth;
  private int mapHeight;
  /**
   * World pixel shown at the screen's top-left corner, kept centred on the followed car each
   * racing tick.
   */
  private int cameraX;
  private int cameraY;
  private int tickCount;
  private int startX;
  private int startY;
  private int carType;
  public int gameAction;
  /**
   * level * 3 + trackVariant; values below 9 mean one-byte cells read with lowMask and rotation
   * bits 192, values from 9 up mean two-byte cells read with highMask and rotation bits 768.
   */
  public int trackIndex;
  private short surfaceMapWidth;
  private short surfaceMapHeight;
  /**
   * Index into opponents, or equal to opponentCount to mean the camera follows the player.
   */
  private short followedCar;
  private byte visibleColumns;
  private byte visibleRows;
  /**
   * 0 loading, 1 countdown, 2 racing, 3 result, 4 pause menu, 5 sound option, 6 help, as read from
   * render, handleKey and updateTick.
   */
  private byte state;
  private byte raceOption;
  /**
   * Counts ticks since message was set; updateTick clears the message once this passes 15.
   */
  private byte messageTicks;
  private byte lapCount;
  /**
   * Set by getSurfaceType to 15 minus the sign nibble, so nibble 0xE gives 1; getSurfaceFlag maps
   * 1..3 to draw transforms.
   */
  private byte turnSign;
  private byte menuSelection;
  /**
   * State to return to when leaving the pause menu; only 1..3 are stored here by pauseRace.
   */
  private byte previousState;
  private byte level;
  private byte trackVariant;
  private byte opponentCount;
  private byte playerCarType;
  /**
   * Percent shown by the loader bar, which is also its width in pixels since the bar outline is
   * 100 wide.
   */
  private byte loadProgress;
  private byte opponentCarType;
  /**
   * In a drag race it starts at 1 and grows for each opponent that crosses the line, so at the
   * player's finish it is the player's place.
   */
  private byte finishedCount;
  /**
   * Bit flags from getSurfaceType: 1 right sign, 2 left sign, 4 finish line; drawHud picks the
   * turn arrow from bits 1 and 2.
   */
  private byte playerTileType;
  private byte opponentTileType;
  private boolean active;
  private boolean raining;
  private boolean singleRace;
  private boolean dragRace;
  private boolean newRecord;
  /**
   * Pixel nudges for the speed and lap numbers on the HUD; wideSpeedOffsetX shifts the speed left
   * once it has three digits.
   */
  private int speedOffsetX;
  private int lapsOffsetX;
  private int wideSpeedOffsetX;
  private int hudOffsetY;

  public RaceView(GameMidlet midlet, GameDisplay display) {
    this.midlet = midlet;
    this.display = display;
    this.menuHighlightWidth = 106;
    this.menuHighlightHeight = 13;
    this.menuHighlightOffset = 1;
    this.hudOffsetY = -2;
    this.speedOffsetX = 3;
    this.lapsOffsetX = 1;
    this.wideSpeedOffsetX = -5;
    this.state = 0;
    this.loadProgress = 0;
    this.turnImage = GameUtil.loadImage("/rightTurn.png");
    this.hudImage = GameUtil.loadImage("/hud.png");
    this.nosImage = GameUtil.loadImage("/nos.png");
    this.smokeImage = GameUtil.loadImage("/smoke.png");
    GameUtil.loadImage("/wetFilter.png");
    // Drops read the screen size in their constructor, so the display must already report its size
    // here.
    this.rainDrops = new RainDrop[15];
    for(int i = 0; i < this.rainDrops.length; ++i) {
      this.rainDrops[i] = new RainDrop();
    }

    this.opponents = new Car[4];

    for(int i = 0; i < this.opponents.length; ++i) {
      this.opponents[i] = new Car(this.midlet, this, true, this.getScreenWidth(), this.getScreenHeight());
    }

    // The player is built like the opponents but with the AI flag false.
    this.player = new Car(this.midlet, this, false, this.getScreenWidth(), this.getScreenHeight());
  }

  /**
   * Stores the race settings and resets counters so the next render shows the loading screen; for
   * example level 2, variant 1 gives trackIndex 7.
   */
  public final void setupRace(byte level, byte trackVariant, byte playerCarType, int carType, byte opponentCount, byte opponentCarType, boolean raining, boolean singleRace, boolean dragRace, byte raceOption) {
    this.raining = raining;
    this.singleRace = singleRace;
    this.raceOption = raceOption;
    this.dragRace = dragRace;
    this.level = level;
    this.trackVariant = trackVariant;
    this.opponentCount = opponentCount;
    this.playerCarType = playerCarType;
    this.opponentCarType = opponentCarType;
    this.carType = carType;
    this.trackIndex = level * 3 + trackVariant;
    this.state = 0;
    this.loadProgress = 0;
    this.tickCount = 0;
    this.messageTicks = 0;
    this.playerTileType = 0;
    this.message = null;
    // The old minimap is released and garbage collected before the new one is decoded, so both
    // never need to fit in memory at once.
    this.mapImage = null;
    Runtime.getRuntime().gc();
    this.mapImage = GameUtil.loadImage("/map" + level + "_" + trackVariant + ".png");
  }

  public final void loadRace() {
    // Ceiling division so a partly visible column still counts: a width of 176 gives 11 columns, a
    // width of 180 gives 12.
    this.visibleColumns = (byte)(this.getScreenWidth() / 16);
    if(this.getScreenWidth() % 16 > 0) {
      ++this.visibleColumns;
    }

    this.visibleRows = (byte)(this.getScreenHeight() / 16);
    if(this.getScreenHeight() % 16 > 0) {
      ++this.visibleRows;
    }

    // Old arrays are dropped and collected before the new track is built, keeping peak memory
    // down.
    this.tiles = null;
    this.tileImages = null;
    this.checkpoints = null;
    this.surfaceMap = null;
    Runtime.getRuntime().gc();
    // Order matters: loadTrack needs trackIndex and the rain flag, buildRotatedTiles needs tiles
    // from loadTrack, and computeStart needs surfaceMap; loadProgress is raised between steps for
    // the loader bar.
    this.loadTileImages();
    this.loadProgress = 30;
    this.loadTrack();
    this.loadProgress = 60;
    this.buildRotatedTiles();
    this.loadProgress = 80;
    if(!this.dragRace) {
      // The surface map record is chosen by level * 2 + trackVariant, and its width and height are
      // taken from the minimap image so map cells and minimap pixels line up.
      this.surfaceMap = GameUtil.loadTileMap(null, "/maps.dat", this.level * 2 + this.trackVariant);
      this.surfaceMapWidth = (short)this.mapImage.getWidth();
      this.surfaceMapHeight = (short)this.mapImage.getHeight();
    } else {
      this.finishedCount = 1;
    }

    this.computeStart();
    if(this.dragRace) {
      // A drag race has no checkpoint file; index 1 is the target the cars drive toward, and
      // updateTick ends the race once a car's y drops below 100.
      this.checkpoints = new short[][] {{0, 0}, {(short)(this.startX + 16), 100}};
    }

    this.loadProgress = 85;

    // On circuits cars form a staggered grid: x alternates between startX + 24 and startX + 56 by
    // parity and rows are 48 px apart from startY + 64, so opponent 1 sits at (startX + 56, startY
    // + 112). In a drag race they stand side by side 24 px apart.
    for(int i = 0; i < this.opponentCount; ++i) {
      if(this.dragRace) {
        this.opponents[i].setup(this.opponentCarType, this.startX + 16 + i * 24, this.startY + 64, Car.getOpponentModel(this.carType), (byte)i, true, this.trackIndex, true);
      } else {
        this.opponents[i].setup(this.opponentCarType, this.startX + 24 + i % 2 * 32, this.startY + i * 48 + 64, Car.getOpponentModel(this.carType), (byte)i, false, this.trackIndex, true);
      }

      if(this.checkpoints != null) {
        this.opponents[i].setTarget(this.checkpoints[1]);
      }
    }

    this.loadProgress = 95;
    if(this.dragRace) {
      // The player takes the grid slot after the last opponent and the id opponentCount + 1.
      this.player.setup(this.playerCarType, this.startX + 16 + this.opponentCount * 24, this.startY + 64, this.carType, (byte)(this.opponentCount + 1), true, this.trackIndex, true);
    } else {
      this.player.setup(this.playerCarType, this.startX + 24 + this.opponentCount % 2 * 32, this.startY + this.opponentCount * 48 + 64, this.carType, (byte)(this.opponentCount + 1), false, this.trackIndex, true);
    }

    if(this.checkpoints != null) {
      this.player.setTarget(this.checkpoints[1]);
    }

    // opponentCount here means the camera follows the player.
    this.followedCar = (short)this.opponentCount;
    this.loadProgress = 100;
    this.cameraX = this.player.getX() - (this.getScreenWidth() >> 1);
    this.cameraY = this.player.getY() - (this.getScreenHeight() >> 1);
    // Countdown state with two laps; tickCount restarts so the countdown in drawHud starts at 3.
    this.state = 1;
    this.lapCount = 2;
    this.tickCount = 0;
    this.lastTickTime = System.currentTimeMillis();
  }

  public final Image getNosImage() {
    return this.nosImage;
  }

  public final Image getSmokeImage() {
    return this.smokeImage;
  }

  public final void render(Graphics graphics) {
    graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
    // A fresh drawer is made per frame because it wraps the Graphics object passed to this call.
    this.drawer = new TransformDrawer(graphics);
    switch(this.state) {
    case 0:
      graphics.setColor(3561112);
      graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
      graphics.setColor(15451397);
      graphics.setFont(GameUtil.plainFont);
      graphics.drawString(GameUtil.getText(45), this.getScreenWidth() >> 1, 5, 17);
      graphics.drawString(GameUtil.getLevelName(this.level), this.getScreenWidth() >> 1, 20, 17);
      String trackName = GameUtil.getRaceTypeName(this.trackVariant);
      // In a single race the race type name equal to text 56 is shown as text 11 instead.
      if(this.singleRace && trackName.equals(GameUtil.getText(56))) {
        trackName = GameUtil.getText(11);
      }

      graphics.drawString(trackName, this.getScreenWidth() >> 1, 20 + HudLayout.lineHeight, 17);
      GameUtil.objects[0] = GameUtil.getText(51);
      GameUtil.objects[1] = GameUtil.getText(this.raining?14:13);
      graphics.drawString(GameUtil.format("{0} {1}", GameUtil.objects), this.getScreenWidth() >> 1, 20 + HudLayout.lineHeight * 2, 17);
      GameUtil.objects[0] = GameUtil.getText(52);
      GameUtil.objects[1] = Integer.toString(this.opponentCount);
      graphics.drawString(GameUtil.format("{0} {1}", GameUtil.objects), this.getScreenWidth() >> 1, 20 + HudLayout.lineHeight * 3, 17);
      if(this.dragRace) {
        graphics.drawString(GameUtil.getText(58), this.getScreenWidth() >> 1, 20 + HudLayout.lineHeight * 4, 17);
        graphics.drawString(GameUtil.getText(59), this.getScreenWidth() >> 1, 20 + HudLayout.lineHeight * 4 + HudLayout.lineHeight, 17);
      } else if(!this.dragRace && this.mapImage != null) {
        graphics.drawImage(this.mapImage, this.getScreenWidth() >> 1, 20 + HudLayout.lineHeight * 5, 17);
      }

      // The clip width equals loadProgress, so only that many pixels of the loader image show, for
      // example the left 60 px at 60 percent; the clip is reset right after.
      graphics.setClip((this.getScreenWidth() - GameUtil.loaderImage.getWidth()) / 2, 40 + HudLayout.lineHeight * 6, this.loadProgress, 8);
      graphics.drawImage(GameUtil.loaderImage, this.getScreenWidth() / 2, 40 + HudLayout.lineHeight * 6, 17);
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
      GameUtil.objects[0] = Integer.toString(Math.min(100, this.loadProgress));
      graphics.drawString(Math.min(100, this.loadProgress) + "%", this.getScreenWidth() >> 1, 40 + HudLayout.lineHeight * 7, 17);
      graphics.drawString(GameUtil.format("{0}%", GameUtil.objects), this.getScreenWidth() >> 1, 40 + HudLayout.lineHeight * 7, 17);
      graphics.setColor(0);
      graphics.drawRect((this.getScreenWidth() - GameUtil.loaderImage.getWidth()) / 2, 40 + HudLayout.lineHeight * 6, 100, 8);
      return;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      // States 1 to 6 all draw the race world; the panels of states 3 to 6 are layered on top by
      // drawHud.
      int viewX = this.cameraX;
      int viewY = this.cameraY;
      // shake the view while the player's car is shaking during the race
      if(this.player.isBoosting() && this.state == 2) {
        viewX += GameUtil.randomInt(5);
        viewY += GameUtil.randomInt(5);
      }

      this.drawTiles(graphics, this.drawer, viewX, viewY);
      graphics.setColor(16777215);
      // The white 76 px bar 48 px below startY marks the start line; drag races add a second bar
      // at world y 110 near the finish.
      graphics.fillRect(this.startX - viewX, this.startY - viewY + 48, 76, 2);
      if(this.dragRace) {
        graphics.fillRect(this.startX - viewX, 110 - viewY, 76, 2);
      }

      // Draw order sets layering: tiles, then opponents, then the player, then rain, then the HUD
      // on top.
      for(int i = 0; i < this.opponentCount; ++i) {
        this.opponents[i].draw(graphics, this.drawer, viewX, viewY, false, 0, 0, false);
      }

      this.player.draw(graphics, this.drawer, viewX, viewY, false, 0, 0, false);
      if(this.raining) {
        graphics.setColor(10020607);

        for(byte i = 0; i < this.rainDrops.length; ++i) {
          this.rainDrops[i].draw(graphics, viewX, viewY);
        }
      }

      graphics.setFont(GameUtil.plainFont);
      graphics.setColor(16777215);
      this.drawHud(graphics, this.drawer);
      // The message banner is hidden whenever a panel for states 3 to 6 covers the screen.
      if(this.message != null && this.state != 3 && this.state != 4 && this.state != 5 && this.state != 6) {
        graphics.setColor(3561112);
        graphics.fillRect((this.getScreenWidth() - 120) / 2, 27, 120, HudLayout.lineHeight + 6);
        graphics.setColor(15451397);
        graphics.drawRect((this.getScreenWidth() - 120) / 2, 27, 120, HudLayout.lineHeight + 6);
        graphics.drawString(this.message, this.getScreenWidth() >> 1, 30, 17);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the compass needle from a centre 19 px from the right and 21 px from the bottom;
   * directions 0 to 7 pick the end point, and any other value draws a horizontal line to the
   * right.
   */
  public final void drawCompass(Graphics graphics) {
    int centerX = this.getScreenWidth() - 19;
    int centerY = this.getScreenHeight() - 21;
    switch(this.player.getDirection()) {
    case 0:
      graphics.drawLine(centerX - 14, centerY, centerX, centerY);
      return;
    case 1:
      graphics.drawLine(centerX - 12, centerY - 4, centerX, centerY);
      return;
    case 2:
      graphics.drawLine(centerX - 9, centerY - 10, centerX, centerY);
      return;
    case 3:
      graphics.drawLine(centerX - 5, centerY - 12, centerX, centerY);
      return;
    case 4:
      graphics.drawLine(centerX, centerY - 14, centerX, centerY);
      return;
    case 5:
      graphics.drawLine(centerX + 4, centerY - 12, centerX, centerY);
      return;
    case 6:
      graphics.drawLine(centerX + 9, centerY - 10, centerX, centerY);
      return;
    case 7:
      graphics.drawLine(centerX + 11, centerY - 4, centerX, centerY);
      return;
    default:
      graphics.drawLine(centerX + 11, centerY, centerX, centerY);
    }
  }

  public final void resumeRace() {
    this.state = this.previousState;
  }

  /**
   * Positive when the car has a smaller y than the player.
   */
  public final int getDistanceTo(Car car) {
    return this.player.getY() - car.getY();
  }

  public final byte getPlayerPlace() {
    return this.player.getPlace();
  }

  /**
   * Counts the cars with a smaller y and adds one; a car is never counted against itself because
   * its y is not greater than its own. For example, a car at y 500 with the player at 400 and one
   * opponent at 450 gets 3.
   */
  public final byte getPosition(Car car) {
    byte position = 1;
    if(car.getY() > this.player.getY()) {
      position = 2;
    }

    for(int i = 0; i < this.opponentCount; ++i) {
      if(car.getY() > this.opponents[i].getY()) {
        ++position;
      }
    }

    return position;
  }

  // surface map cells: 0xf00 = right turn sign, 0x0f0 = left turn sign, 0x00f = finish line
  public final byte getSurfaceType(int x, int y, boolean updateSign) {
    int type = 0;
    if(this.surfaceMap == null) {
      return 0;
    }

    try {
      int mapX = x * 100 / (this.mapWidth * 16) * this.surfaceMapWidth / 100;
      int mapY = y * 100 / (this.mapHeight * 16) * this.surfaceMapHeight / 100;
      short cell = this.surfaceMap[mapY * this.surfaceMapWidth + mapX];
      if((cell & 0xf00) > 0 && (cell & 0xff) == 0) {
        type = 1;
        if(updateSign) {
          // Only the player's probe updates turnSign, so opponents never change the HUD arrow.
          this.turnSign = (byte)(15 - ((cell & 0xf00) >> 8));
        }
      } else if((cell & 0xf0) > 0 && (cell & 0xf0f) == 0) {
        type = 2;
        if(updateSign) {
          this.turnSign = (byte)(15 - ((cell & 0xf0) >> 4));
        }
      } else if((cell & 0xf) > 0 && (cell & 0xff0) == 0) {
        type = 4;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
    }

    return (byte)type;
  }

  /**
   * With updateSign set it also probes 16 px right, left, below and above, in that order, and the
   * first nonzero type wins; without it only the exact point is checked.
   */
  public final byte getTileTypeNearby(int x, int y, boolean updateSign) {
    byte type = this.getSurfaceType(x, y, updateSign);
    if(updateSign) {
      if(type == 0) {
        type = this.getSurfaceType(x + 16, y, updateSign);
      }

      if(type == 0) {
        type = this.getSurfaceType(x - 16, y, updateSign);
      }

      if(type == 0) {
        type = this.getSurfaceType(x, y + 16, updateSign);
      }

      if(type == 0) {
        type = this.getSurfaceType(x, y - 16, updateSign);
      }
    }

    return type;
  }

  /**
   * Resetting the counter gives a new message the full 16 ticks on screen.
   */
  public final void showMessage(String message) {
    this.message = message;
    this.messageTicks = 0;
  }

  /**
   * Cells outside the map read as 0, which drawTiles draws as tile 32.
   */
  public final short getTile(int column, int row) {
    if(column >= 0 && row >= 0 && column < this.mapWidth && row < this.mapHeight) {
      return this.tiles[row * this.mapWidth + column];
    }

    return 0;
  }

  public final short getTile(int index) {
    if(index >= 0 && index < this.tiles.length) {
      return this.tiles[index];
    }

    return 0;
  }

  /**
   * Nothing happens until init sets active. Command input skips the game-action lookup, so action
   * stays 0. In a drag race, key '3' (KEY_NUM3) mapping to DOWN is turned into -1 so it does not
   * act as DOWN.
   */
  public final void handleKey(int keyCode, boolean fromCommand) {
    if(!this.active) {
      return;
    }

    int action = 0;
    if(!fromCommand) {
      try {
        action = this.display.getGameAction(keyCode);
      } catch (Throwable e) {
      }
    }

    this.gameAction = action;
    if(keyCode == 51 && this.gameAction == 6 && this.dragRace) {
      this.gameAction = -1;
    }

    switch(this.state) {
    case 1:
      // Key -7 pauses even during the countdown.
      if(keyCode == -7) {
        this.pauseRace();
        if(fromCommand) {
          this.display.setBusy(true);
          this.display.setBusy(false);
          return;
        }
      }
      break;
    case 2:
      // Keys -7 and -11 pause; game action 2 accelerates and 5 brakes; '3' (51) shows a grip
      // message when NOS is available; '1' (49) fires NOS only after the lap total passes 1.
      if(keyCode != -7 && keyCode != -11) {
        if(action == 2) {
          this.player.accelerate(0, true);
        } else if(action == 5) {
          this.player.brake(0, true);
        } else if(keyCode == 51 && this.player.canUseNos()) {
          if(this.state == 2 && this.player.hasNos()) {
            byte grip;
            // The sign of the grip state picks the message: positive gives text 101, negative text
            // 24, zero text 100.
            if((grip = this.player.getGripState()) > 0) {
              this.message = GameUtil.getText(101);
            } else if(grip < 0) {
              this.message = GameUtil.getText(24);
            } else {
              this.message = GameUtil.getText(100);
            }

            this.messageTicks = 0;
          }
        } else if(keyCode == 49 && this.player.canUseNos() && this.player.getLapTotal() > 1 && this.state == 2) {
          this.player.useNos();
        }
      } else {
        this.pauseRace();
      }

      if(fromCommand) {
        this.display.setBusy(true);
        this.display.setBusy(false);
        return;
      }
      break;
    case 4:
      // Pause menu with items 0 resume, 1 options, 2 help, 3 quit; DOWN wraps 3 back to 0 and UP
      // wraps 0 to 3; key -6 or FIRE (8) selects, and -7 or -11 resumes.
      if(keyCode != -7 && keyCode != -11) {
        if(keyCode != -6 && action != 8) {
          if(action == 6) {
            if(++this.menuSelection > 3) {
              this.menuSelection = 0;
              return;
            }
            break;
          }

          if(action == 1 && --this.menuSelection < 0) {
            this.menuSelection = 3;
            return;
          }
          break;
        }

        if(this.menuSelection == 3) {
          // Quitting reports no win, no record and time 0 to the midlet.
          this.midlet.endRace(this.level, this.trackVariant, this.singleRace, false, this.raceOption, false, 0);
        } else if(this.menuSelection == 1) {
          this.menuSelection = 0;
          this.state = 5;
        } else if(this.menuSelection == 2) {
          // The help text is loaded only on entry and cleared on exit; menuSelection is reused as
          // the index of the top visible help line.
          this.helpLines = GameUtil.readTextTable(3, this.midlet.getLanguage());
          this.menuSelection = 0;
          this.state = 6;
          this.display.setBusy(true);
          this.display.setBusy(false);
        } else {
          this.state = this.previousState;
          this.display.setBusy(true);
          this.display.setBusy(false);
        }

        if(fromCommand) {
          this.display.setBusy(true);
          this.display.setBusy(false);
          return;
        }
        break;
      }

      this.state = this.previousState;
      if(fromCommand) {
        this.display.setBusy(true);
        this.display.setBusy(false);
        return;
      }
      break;
    case 5:
      // The options page has one item, so DOWN is ignored, UP returns, select toggles sound, and
      // -7 or -11 goes back to the pause menu at item 0.
      if(action != 6) {
        if(action == 1) {
          return;
        }

        if(keyCode != -6 && action != 8) {
          if(keyCode != -7 && keyCode != -11) {
            break;
          }

          this.menuSelection = 0;
          this.state = 4;
          if(fromCommand) {
            this.display.setBusy(true);
            this.display.setBusy(false);
            return;
          }
          break;
        }

        if(this.menuSelection == 0) {
          this.midlet.setSoundEnabled(!this.midlet.isSoundEnabled());
          return;
        }
      }
      break;
    case 6:
      if(keyCode != -7 && keyCode != -11) {
        if(action == 6) {
          if(this.menuSelection + 1 < this.helpLines.length - 5) {
            ++this.menuSelection;
            return;
          }
          break;
        }

        if(action == 1 && this.menuSelection - 1 >= 0) {
          --this.menuSelection;
        }
        break;
      }

      this.menuSelection = 0;
      this.state = 4;
      this.helpLines = null;
      if(fromCommand) {
        this.display.setBusy(true);
        this.display.setBusy(false);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Only states 1 to 3 can pause, so pressing pause inside a menu leaves previousState untouched.
   */
  public final void pauseRace() {
    if(this.state < 4 && this.state > 0) {
      this.previousState = this.state;
      this.state = 4;
      this.menuSelection = 0;
    }
  }

  public final void keyReleased(int keyCode) {
    // Any key release clears the stored game action.
    this.gameAction = 0;
  }

  public final boolean isDragRace() {
    return this.dragRace;
  }

  public final boolean isRaining() {
    return this.raining;
  }

  public final void init() {
    this.active = true;
    this.startTimer();
  }

  /**
   * Stopping sets the view inactive, ends the timer and opens the pause menu, so a restart through
   * init resumes inside the menu.
   */
  public final void update() {
    this.active = false;
    this.stopTimer();
    this.pauseRace();
  }

  public final void handleCommand(int cmd) {
  }

  public final void setVolume(int volume) {
    this.midlet.setVolume(volume);
  }

  public final int getMapWidth() {
    return this.mapWidth;
  }

  public final boolean isSingleRace() {
    return this.singleRace;
  }

  public final byte getLevel() {
    return this.level;
  }

  /**
   * Field order must match loadState exactly. While a menu is open the state before the pause is
   * stored instead, so a menu state is never saved. Returns null if writing fails.
   */
  public final byte[] saveState() {
    byte[] data = null;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      out.writeInt(this.cameraX);
      out.writeInt(this.cameraY);
      out.writeInt(this.tickCount);
      out.writeInt(this.carType);
      out.writeInt(this.gameAction);
      if(this.state < 4) {
        out.writeByte(this.state);
      } else {
        out.writeByte(this.previousState);
      }

      out.writeByte(this.playerTileType);
      out.writeByte(this.opponentTileType);
      out.writeByte(this.raceOption);
      out.writeByte(this.messageTicks);
      out.writeByte(this.turnSign);
      out.writeByte(this.menuSelection);
      out.writeByte(this.level);
      out.writeByte(this.trackVariant);
      out.writeByte(this.opponentCount);
      out.writeByte(this.playerCarType);
      out.writeByte(this.opponentCarType);
      out.writeBoolean(this.raining);
      out.writeBoolean(this.singleRace);
      out.writeBoolean(this.dragRace);
      this.player.writeState(out);

      for(int i = 0; i < this.opponentCount; ++i) {
        this.opponents[i].writeState(out);
      }

      data = stream.toByteArray();
      stream.close();
    } catch (Exception e) {
    }

    return data;
  }

  /**
   * Reads fields in saveState's order, then runs loadRace to rebuild the track and grid before
   * overwriting the camera and each car with saved data. The saved state byte lands in
   * previousState and state is left at 0, so resumeRace is what brings the race back; any read
   * failure returns quietly with a partly restored race.
   */
  public final void loadState(byte[] data) {
    try {
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(stream);
      int savedCameraX = in.readInt();
      int savedCameraY = in.readInt();
      this.tickCount = in.readInt();
      this.carType = in.readInt();
      this.gameAction = in.readInt();
      this.state = 0;
      this.previousState = in.readByte();
      this.playerTileType = in.readByte();
      this.opponentTileType = in.readByte();
      this.raceOption = in.readByte();
      this.messageTicks = in.readByte();
      this.turnSign = in.readByte();
      this.menuSelection = in.readByte();
      this.level = in.readByte();
      this.trackVariant = in.readByte();
      this.mapImage = null;
      Runtime.getRuntime().gc();
      this.mapImage = GameUtil.loadImage("/map" + this.level + "_" + this.trackVariant + ".png");
      this.opponentCount = in.readByte();
      this.playerCarType = in.readByte();
      this.opponentCarType = in.readByte();
      this.trackIndex = this.level * 3 + this.trackVariant;
      this.raining = in.readBoolean();
      this.singleRace = in.readBoolean();
      this.dragRace = in.readBoolean();
      this.loadRace();
      this.state = 0;
      this.cameraX = savedCameraX;
      this.cameraY = savedCameraY;
      this.player.readState(in);

      for(int i = 0; i < this.opponentCount; ++i) {
        this.opponents[i].readState(in);
      }

      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  public final void repaintCanvas() {
    this.display.repaint();
  }

  public final void flushRepaints() {
    this.display.serviceRepaints();
  }

  public final int getScreenWidth() {
    return this.display.getWidth();
  }

  public final int getScreenHeight() {
    return this.display.getHeight();
  }

  /**
   * Reports the active flag, which is true between init and update.
   */
  public final boolean isFinished() {
    return this.active;
  }

  /**
   * Cuts 16x16 images out of two horizontal strips: base tiles into slots from 0 and the level's
   * extra tiles into slots from 32. Drawing the strip at -(i * 16) puts tile i at the origin.
   * Progress rises by about 15 for each strip, for example 32 base tiles give step 2 and reach 15.
   */
  private void loadTileImages() {
    this.tileImages = new Image[this.trackIndex < 9 ? 64 : 80][4];
    Image image = GameUtil.loadImage("/baseTiles.png");
    int count = image.getWidth() / 16;
    int step = count / 15;
    for(int i = 0; i < count; ++i) {
      this.tileImages[i][0] = Image.createImage(16, 16);
      Graphics graphics = this.tileImages[i][0].getGraphics();
      graphics.drawImage(image, -(i * 16), 0, 20);
      this.loadProgress = (byte)(i / step);
    }

    Runtime.getRuntime().gc();
    Image extraImage = GameUtil.loadImage("/extraTiles" + this.level + ".png");
    int extraCount = extraImage.getWidth() / 16;
    int extraStep = extraCount / 15;
    for(int i = 0; i < extraCount; ++i) {
      this.tileImages[i + 32][0] = Image.createImage(16, 16);
      Graphics graphics = this.tileImages[i + 32][0].getGraphics();
      graphics.drawImage(extraImage, -(i * 16), 0, 20);
      this.loadProgress = (byte)(15 + i / extraStep);
    }

    Runtime.getRuntime().gc();
  }

  /**
   * Slot 30 gets all three rotated copies up front; i << 6 or i << 8 rebuilds the rotation bits so
   * getTileVariant returns the transform for rotation i. Other tiles get a rotated copy only for
   * the (image, rotation) pairs the grid uses, and each pair is made once. Progress moves from 60
   * toward 80.
   */
  private void buildRotatedTiles() {
    for(int i = 1; i < this.tileImages[30].length; ++i) {
      this.tileImages[30][i] = Image.createImage(16, 16);
      Graphics graphics = this.tileImages[30][i].getGraphics();
      new TransformDrawer(graphics).drawTransformed(this.tileImages[30][0], 0, 0, 20, this.getTileVariant(i << (this.trackIndex < 9 ? 6 : 8)));
    }

    int step = this.tiles.length / 20;
    for(int i = 0; i < this.tiles.length; ++i) {
      boolean wide = this.trackIndex > 8;
      short tile = this.tiles[i];
      // On a narrow track, cell value 69 has rotation bits 69 & 192 = 64, so rotation 1 and
      // transform 8.
      int rotationBits = tile & (wide ? 768 : 192);
      short index = (short)((short)(tile - 1) & (wide ? GameUtil.highMask : GameUtil.lowMask));
      int rotation = rotationBits >> (wide ? 8 : 6);
      int transform = this.getTileVariant(rotationBits);
      if(transform != 0 && this.tileImages[index][rotation] == null) {
        this.tileImages[index][rotation] = Image.createImage(16, 16);
        Graphics graphics = this.tileImages[index][rotation].getGraphics();
        new TransformDrawer(graphics).drawTransformed(this.tileImages[index][0], 0, 0, 20, transform);
      }

      this.loadProgress = (byte)(60 + i / step);
    }
  }

  /**
   * tracks.dat stores tracks back to back as a width short, a height short and width * height
   * cells, with tracks from index 9 on using two bytes per cell, so their skip size doubles (40x50
   * becomes 4000 bytes). checkpoints.dat stores per track a count short and count pairs of shorts,
   * 4 bytes each. Any exception leaves tiles or checkpoints partly filled.
   */
  private void loadTrack() {
    try {
      InputStream trackStream = new Object().getClass().getResourceAsStream("/tracks.dat");
      DataInputStream in = new DataInputStream(trackStream);
      // skip the tracks stored before this one
      for(int i = 0; i < this.trackIndex; ++i) {
        int size = in.readShort() * in.readShort();
        if(i >= 9) {
          size *= 2;
        }

        GameUtil.skipFully(in, size);
      }

      this.mapWidth = in.readShort();
      this.mapHeight = in.readShort();
      this.tiles = new short[this.mapWidth * this.mapHeight];
      int step = this.tiles.length / 30;
      for(int i = 0; i < this.tiles.length; ++i) {
        if(this.trackIndex < 9) {
          this.tiles[i] = in.readByte();
        } else {
          this.tiles[i] = in.readShort();
        }

        short tileType;
        // in the rain some road tiles become puddles
        if(this.raining && ((tileType = (short)(this.tiles[i] & (this.trackIndex < 9 ? GameUtil.lowMask : GameUtil.highMask))) == 19 || tileType == 17) && GameUtil.randomInt(10) == 0) {
          this.tiles[i] = (short)(0x1f | this.tiles[i] & (this.trackIndex < 9 ? 192 : 768));
        }

        this.loadProgress = (byte)(30 + i / step);
      }

      trackStream.close();
      if(!this.dragRace) {
        InputStream checkpointStream = new Object().getClass().getResourceAsStream("/checkpoints.dat");
        DataInputStream checkpointIn = new DataInputStream(checkpointStream);
        int skipCount = this.level * 2 + this.trackVariant;
        for(int i = 0; i < skipCount; ++i) {
          GameUtil.skipFully(checkpointIn, checkpointIn.readShort() * 4);
        }

        this.checkpoints = new short[checkpointIn.readShort()][];
        for(int i = 0; i < this.checkpoints.length; ++i) {
          this.checkpoints[i] = new short[] {checkpointIn.readShort(), checkpointIn.readShort()};
        }

        checkpointStream.close();
      }

      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * updateTick runs on the Timer's own thread every 150 ms after a first 150 ms delay; car
   * movement passes the same 150 to advance.
   */
  private void startTimer() {
    this.timer = new Timer();
    this.timer.schedule(new TimerTask() {
      public final void run() {
        RaceView.tick(RaceView.this);
      }
    }, 150L, 150L);
  }

  /**
   * The timer is nulled so a later init creates a fresh one; a cancelled Timer cannot be
   * rescheduled.
   */
  private void stopTimer() {
    if(this.timer != null) {
      this.timer.cancel();
      this.timer = null;
      Runtime.getRuntime().gc();
    }
  }

  private void drawHud(Graphics graphics, TransformDrawer drawer) {
    graphics.setColor(16777215);
    graphics.setFont(GameUtil.plainFont);
    graphics.drawImage(this.hudImage, this.getScreenWidth() - 2, this.getScreenHeight() - 2, 40);
    graphics.setColor(3355443);
    // The damage bar shrinks with damage: height 11 * (200 - damage) / 200, so damage 100 gives 5
    // px and 200 gives none.
    graphics.fillRect(this.getScreenWidth() - 10, this.getScreenHeight() - 48, 7, 11 * (200 - this.player.getDamage()) / 200);
    graphics.setColor(0);
    this.drawCompass(graphics);
    graphics.setColor(16777215);
    graphics.setFont(GameUtil.titleFont);
    if(this.player.getSpeed() < 100) {
      graphics.drawString(Integer.toString(this.player.getSpeed()), this.getScreenWidth() - 33 + this.speedOffsetX, this.getScreenHeight() - 3 + this.hudOffsetY, 36);
    } else {
      graphics.drawString(Integer.toString(this.player.getSpeed()), this.getScreenWidth() - 33 + this.wideSpeedOffsetX + this.speedOffsetX, this.getScreenHeight() - 3 + this.hudOffsetY, 36);
    }

    graphics.drawString(Integer.toString(this.player.getLapTotal()), this.getScreenWidth() - 11 + this.lapsOffsetX, this.getScreenHeight() - 3 + this.hudOffsetY, 36);
    graphics.setFont(GameUtil.plainFont);
    GameUtil.drawText(graphics, this.player.getStatusText(), 1, 2);
    GameUtil.objects[0] = Integer.toString(this.player.getPlace());
    GameUtil.objects[1] = Integer.toString(this.opponentCount + 1);
    this.positionText = GameUtil.format("{0}/{1}", GameUtil.objects);
    GameUtil.drawText(graphics, this.positionText, this.getScreenWidth() - 1 - GameUtil.textWidth(this.positionText), 2);
    graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
    // A right sign uses the flag for the current turnSign, a left sign the mirrored flag with 1
    // added; with neither bit set no arrow is drawn.
    if((this.playerTileType & 1) > 0) {
      drawer.drawTransformed(this.turnImage, this.getScreenWidth() / 2, 10, 17, this.getSurfaceFlag(true));
    } else if((this.playerTileType & 2) > 0) {
      drawer.drawTransformed(this.turnImage, this.getScreenWidth() / 2, 10, 17, this.getSurfaceFlag(false) | 1);
    }

    if(!this.dragRace) {
      graphics.drawImage(this.mapImage, 2, this.getScreenHeight() - 2, 36);
      graphics.setColor(255);

      for(int i = 0; i < this.opponentCount; ++i) {
        this.drawMinimapDot(graphics, this.opponents[i].getX(), this.opponents[i].getY());
      }

      graphics.setColor(16711680);
      this.drawMinimapDot(graphics, this.player.getX(), this.player.getY());
    }

    if(this.state == 4 || this.state == 5 || this.state == 6 || this.state == 3) {
      graphics.setColor(3561112);
      graphics.fillRect((this.getScreenWidth() - HudLayout.panelWidth) / 2, HudLayout.panelTop, HudLayout.panelWidth, HudLayout.panelHeight);
      graphics.setColor(15451397);
      graphics.drawRect((this.getScreenWidth() - HudLayout.panelWidth) / 2, HudLayout.panelTop, HudLayout.panelWidth, HudLayout.panelHeight);
      graphics.drawImage(GameUtil.logoImage, this.getScreenWidth() >> 1, HudLayout.panelTop - 2, 17);
    }

    int menuLeft = (this.getScreenWidth() - HudLayout.panelWidth) / 2;
    if(this.state == 1) {
      // Countdown digit 3 - tickCount / 5: ticks 0 to 4 show 3, 5 to 9 show 2 and 10 to 14 show 1,
      // and at tick 15 updateTick starts the race.
      GameUtil.drawText(graphics, Integer.toString(3 - this.tickCount / 5), (this.getScreenWidth() >> 1) - 4, 40);
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
    } else if(this.state == 3) {
      graphics.setColor(15451397);
      graphics.setFont(GameUtil.plainFont);
      graphics.drawString(GameUtil.getText(38), this.getScreenWidth() >> 1, HudLayout.baseY + 20, 17);
      GameUtil.objects[0] = GameUtil.getText(39);
      GameUtil.objects[1] = Integer.toString(this.player.getPlace());
      GameUtil.objects[2] = Integer.toString(this.opponentCount + 1);
      graphics.drawString(GameUtil.format("{0} {1}/{2}", GameUtil.objects), this.getScreenWidth() >> 1, HudLayout.baseY + HudLayout.lineHeight + 20, 17);
      GameUtil.objects[0] = GameUtil.getText(40);
      GameUtil.objects[1] = this.player.getTimeText();
      graphics.drawString(GameUtil.format("{0} {1}", GameUtil.objects), this.getScreenWidth() >> 1, HudLayout.baseY + HudLayout.lineHeight * 2 + 20, 17);
      if(this.newRecord) {
        graphics.drawString(GameUtil.getText(94), this.getScreenWidth() >> 1, HudLayout.baseY + HudLayout.lineHeight * 3 + 20, 17);
      }
    } else if(this.state == 4) {
      graphics.setColor(0);
      // The highlight moves down one line height per menu item, so item 2 sits two lines below
      // item 0.
      graphics.fillRoundRect((this.getScreenWidth() - this.menuHighlightWidth) / 2, this.menuHighlightOffset + HudLayout.baseY + HudLayout.lineHeight - 2 + this.menuSelection * HudLayout.lineHeight, this.menuHighlightWidth, this.menuHighlightHeight, 3, 3);
      graphics.setColor(15451397);
      graphics.drawString(GameUtil.getText(1), this.getScreenWidth() >> 1, HudLayout.baseY + HudLayout.lineHeight, 17);
      graphics.drawString(GameUtil.getText(4), this.getScreenWidth() >> 1, HudLayout.baseY + HudLayout.lineHeight + HudLayout.lineHeight, 17);
      graphics.drawString(GameUtil.getText(5), this.getScreenWidth() >> 1, HudLayout.baseY + HudLayout.lineHeight + HudLayout.lineHeight + HudLayout.lineHeight, 17);
      graphics.drawString(GameUtil.getText(43), this.getScreenWidth() >> 1, HudLayout.baseY + HudLayout.lineHeight + HudLayout.lineHeight + HudLayout.lineHeight + HudLayout.lineHeight, 17);
      this.drawBottomBar(graphics, 8, 10);
    } else if(this.state == 5) {
      graphics.setColor(0);
      graphics.fillRoundRect((this.getScreenWidth() - this.menuHighlightWidth) / 2, this.menuHighlightOffset + HudLayout.baseY + HudLayout.lineHeight - 2, this.menuHighlightWidth, this.menuHighlightHeight, 3, 3);
      graphics.setColor(15451397);
      graphics.drawString(GameUtil.getText(85), menuLeft + 26, HudLayout.baseY + HudLayout.lineHeight, 20);
      int boxX = this.getScreenWidth() - menuLeft - 34;
      int boxY = HudLayout.baseY + HudLayout.lineHeight - 4 + 8;
      graphics.drawRect(boxX, boxY - 4, 8, 7);
      // The tick inside the checkbox is drawn only while sound is enabled.
      if(this.midlet.isSoundEnabled()) {
        graphics.drawLine(boxX + 2, boxY + 2 - 4, boxX + 3, boxY + 5 - 4);
        graphics.drawLine(boxX + 3, boxY + 5 - 4, boxX + 6, boxY + 2 - 4);
      }

      this.drawBottomBar(graphics, 8, 10);
    } else if(this.state == 6) {
      graphics.setColor(15451397);

      for(int i = this.menuSelection; i <= Math.min(this.helpLines.length - 1, this.menuSelection + 5); ++i) {
        graphics.drawString(this.helpLines[i], menuLeft + 10, HudLayout.baseY + 15 + (i - this.menuSelection) * HudLayout.lineHeight, 20);
      }

      // Thumb step is 82 divided by the number of scroll positions, at least 1: 12 help lines give
      // 7 positions and 11 px per step.
      int thumbSize = Math.max(1, 82 / (this.helpLines.length - 5));
      int barX = this.getScreenWidth() - menuLeft - 6;
      graphics.drawLine(barX, HudLayout.panelTop + 25 + 15, barX, HudLayout.panelTop + 25 + 15 + (this.helpLines.length - 5) * thumbSize);
      graphics.fillRect(barX - 1, HudLayout.panelTop + 25 + 15 + this.menuSelection * thumbSize, 3, thumbSize);
      this.drawBottomBar(graphics, 8, 10);
    }
  }

  /**
   * Fills a strip one line high along the bottom with a label at each corner; the left label is
   * left out on the help page, where select does nothing.
   */
  private void drawBottomBar(Graphics graphics, int leftTextId, int rightTextId) {
    graphics.setColor(3561112);
    graphics.fillRect(0, this.getScreenHeight() - HudLayout.lineHeight, this.getScreenWidth(), HudLayout.lineHeight);
    graphics.setFont(GameUtil.plainFont);
    graphics.setColor(0);
    graphics.setColor(15451397);
    if(this.state != 6) {
      graphics.drawString(GameUtil.getText(leftTextId), 1, this.getScreenHeight() - 1, 36);
    }

    graphics.drawString(GameUtil.getText(rightTextId), this.getScreenWidth() - 1, this.getScreenHeight() - 1, 40);
  }

  /**
   * Maps turnSign 1 to 3 to a draw transform, swapping 8 and 2 between right and left; sign 2
   * gives 4 both ways and any other sign gives 0.
   */
  private int getSurfaceFlag(boolean right) {
    switch(this.turnSign) {
    case 1:
      if(right) {
        return 8;
      }
      return 2;
    case 2:
      return 4;
    case 3:
      if(right) {
        return 2;
      }
      return 8;
    default:
      return 0;
    }
  }

  private void drawMinimapDot(Graphics graphics, int x, int y) {
    // Uses the same percent scaling as getSurfaceType to turn world pixels into minimap pixels,
    // drawing a 2x2 dot.
    graphics.fillRect(1 + x * 100 / (this.mapWidth * 16) * this.surfaceMapWidth / 100, 100 + y * 100 / (this.mapHeight * 16) * this.surfaceMapHeight / 100, 2, 2);
  }

  private void updateTick() {
    this.lastTickTime = System.currentTimeMillis();
    // tickCount freezes in the menu states, so the countdown and result timer pause with the game.
    if(this.state < 4) {
      ++this.tickCount;
    }

    // A message is cleared on its 16th tick, about 2.4 s at 150 ms per tick.
    if(this.message != null && ++this.messageTicks > 15) {
      this.message = null;
      this.messageTicks = 0;
    }

    if(this.state > 0 && this.raining && this.rainDrops != null && this.state != 4) {
      for(int i = this.rainDrops.length - 1; i >= 0; --i) {
        this.rainDrops[i].update(this.cameraX, this.cameraY);
      }
    }

    switch(this.state) {
    case 1:
      // During the countdown only the player is advanced; at tick 15 (2.25 s) the race starts and
      // every car is reset.
      this.player.advance(150);
      if(this.tickCount == 15) {
        this.state = 2;

        for(int i = 0; i < this.opponentCount; ++i) {
          this.opponents[i].reset();
        }

        this.player.reset();
      }
      break;
    case 2:
      this.playerTileType = this.getTileTypeNearby(this.player.getX(), this.player.getY(), true);
      if(this.dragRace) {
        // A drag race ends for the player once y drops below 100; the record is saved and the
        // result state begins with tickCount 0.
        if(this.player.getY() < 100) {
          this.player.finishRace();
          this.newRecord = this.midlet.saveRecord(this.level, this.trackVariant, this.player.getTime());
          this.state = 3;
          this.tickCount = 0;
          this.message = null;
        }
      } else if(this.playerTileType == 4 && this.player.getCheckpoint() == 0) {
        this.player.finishRace();
        this.message = GameUtil.getText(23);
        if(this.player.getLapsDone() >= this.lapCount) {
          this.newRecord = this.midlet.saveRecord(this.level, this.trackVariant, this.player.getTime());
          this.state = 3;
          this.tickCount = 0;
          this.message = null;
        }
      }

      if(!this.dragRace && this.playerTileType > 0 && this.player.isAtCheckpoint()) {
        byte next;
        // Targets wrap around: with 5 checkpoints, reaching index 4 sets the target back to 0, the
        // one before the finish line.
        if((next = (byte)(this.player.getCheckpoint() + 1)) >= this.checkpoints.length) {
          next = 0;
        }

        this.player.setCheckpointIndex(next);
        this.player.setTarget(this.checkpoints[next]);
      }

      this.player.advance(150);
      // Stopping the car in the same tick keeps it from rolling on past the line.
      if(this.state == 3) {
        this.player.stopCar();
      }

      for(int i = this.opponentCount - 1; i >= 0; --i) {
        this.opponentTileType = this.getTileTypeNearby(this.opponents[i].getX(), this.opponents[i].getY(), false);
        if(this.opponentTileType == 4 && this.opponents[i].getCheckpoint() == 0) {
          this.opponents[i].finishRace();
        }

        if(this.dragRace) {
          if(this.opponents[i].getY() < 100 && !this.opponents[i].isDone()) {
            this.opponents[i].finishRace();
            this.opponents[i].stopCar();
            ++this.finishedCount;
          }
        } else if(this.opponentTileType > 0 && this.opponents[i].isAtCheckpoint()) {
          byte next;
          if((next = (byte)(this.opponents[i].getCheckpoint() + 1)) >= this.checkpoints.length) {
            next = 0;
          }

          this.opponents[i].setCheckpointIndex(next);
          this.opponents[i].setTarget(this.checkpoints[next]);
        }

        this.opponents[i].advance(150);
      }

      // At a drag finish the place is the finisher count; otherwise computePlace ranks by laps,
      // checkpoints and progress.
      if(this.state == 3 && this.dragRace) {
        this.player.setPlace(this.finishedCount);
      } else {
        this.player.setPlace(this.computePlace());
      }

      for(int i = 0; i < this.opponentCount; ++i) {
        this.opponents[i].prepareFrame(true);
      }

      // Scans opponents from the highest index and stops at the first one the player overlaps,
      // with hit boxes shrunk by 6 px; that opponent's onCollide runs only if the player reports a
      // collision.
      int index = this.opponentCount - 1;
      while(index >= 0) {
        if(!this.player.collidesWith(this.opponents[index].getX(), this.opponents[index].getY(), this.opponents[index].getHitWidth() - 6, this.opponents[index].getHitHeight() - 6, this.opponents[index].getRadius())) {
          --index;
          continue;
        }

        if(this.player.isCollided()) {
          this.opponents[index].onCollide();
        }
        break;
      }

      for(int i = this.opponentCount - 1; i >= 0; --i) {
        // For each opponent, collidesWith is called on the other opponents, skipping itself, until
        // one reports a hit.
        for(int j = this.opponentCount - 1; j >= 0 && (i == j || !this.opponents[i].collidesWith(this.opponents[j].getX(), this.opponents[j].getY(), this.opponents[j].getHitWidth() - 6, this.opponents[j].getHitHeight() - 6, this.opponents[j].getRadius())); --j) {
        }
      }

      this.player.updateEffects();

      for(int i = this.opponentCount - 1; i >= 0; --i) {
        this.opponents[i].updateEffects();
      }

      // While the player is not racing, message 42 is re-set each tick, so its counter restarts
      // and it stays up.
      if(!this.player.isRacing()) {
        this.showMessage(GameUtil.getText(42));
      }

      if(this.followedCar == this.opponentCount) {
        this.cameraX = this.player.getX() - (this.getScreenWidth() >> 1);
        this.cameraY = this.player.getY() - (this.getScreenHeight() >> 1);
        break;
      }

      this.cameraX = this.opponents[this.followedCar].getX() - (this.getScreenWidth() >> 1);
      this.cameraY = this.opponents[this.followedCar].getY() - (this.getScreenHeight() >> 1);
      break;
    case 3:
      // The result screen lasts 21 ticks (about 3 s) before endRace, with a win flag only for
      // first place; returning here skips the final repaint.
      if(this.tickCount > 20) {
        this.midlet.endRace(this.level, this.trackVariant, this.singleRace, this.player.getPlace() == 1, this.raceOption, this.newRecord, this.player.getTime());
        return;
      }
      break;
    default:
      break;
    }

    // repaint followed by serviceRepaints makes the frame paint before the next tick.
    this.repaintCanvas();
    this.flushRepaints();
  }

  /**
   * Starts at 1 and adds one for each opponent ahead. With equal laps, a target of checkpoint 0
   * means a car has passed every other checkpoint, so a player aiming at 0 is never behind on
   * checkpoints, while an opponent aiming at 0 beats a player aiming at a higher one. With equal
   * checkpoints, the player is placed behind when its getProgress value is larger.
   */
  private byte computePlace() {
    byte place = 1;

    for(int i = 0; i < this.opponentCount; ++i) {
      if(this.player.getLapsDone() < this.opponents[i].getLapsDone()) {
        ++place;
      } else if(this.player.getLapsDone() == this.opponents[i].getLapsDone()) {
        if(this.player.getCheckpoint() < this.opponents[i].getCheckpoint()) {
          if(this.player.getCheckpoint() != 0) {
            ++place;
          }
        } else if(this.player.getCheckpoint() == this.opponents[i].getCheckpoint()) {
          if(this.player.getProgress() > this.opponents[i].getProgress()) {
            ++place;
          }
        } else if(this.opponents[i].getCheckpoint() == 0) {
          ++place;
        }
      }
    }

    return place;
  }

  /**
   * Without a surface map (drag races) startY is fixed at 1750. Otherwise the first cell whose low
   * 12 bits equal 15, a finish-only cell, gives the row, scaled to world pixels: row 45 with
   * mapHeight 120 and surfaceMapHeight 60 gives 45 * 100 * 1920 / 6000 = 1440. If no such cell
   * exists, startY keeps its old value.
   */
  private void computeStart() {
    this.startX = 2 + this.startColumns[this.level * 3 + this.trackVariant] * 16;
    if(this.surfaceMap == null) {
      this.startY = 1750;
      return;
    }

    for(int i = 0; i < this.surfaceMap.length; ++i) {
      if((this.surfaceMap[i] & 0xfff) == 15) {
        this.startY = i / this.surfaceMapWidth * 100 * this.mapHeight * 16 / (this.surfaceMapHeight * 100);
        return;
      }
    }
  }

  /**
   * Draws one extra tile ring around the screen so partial tiles at the edges are covered; viewX
   * 37 gives firstColumn 2 and offsetX -5. Empty cells draw as tile 32, cell values are 1-based so
   * they are decremented before masking, and any exception skips the rest of the frame's tiles.
   */
  private void drawTiles(Graphics graphics, TransformDrawer drawer, int viewX, int viewY) {
    try {
      int offsetX = 0 - viewX % 16;
      int offsetY = 0 - viewY % 16;
      int firstColumn = viewX / 16;
      int firstRow = viewY / 16;

      for(int column = -1; column <= this.visibleColumns; ++column) {
        for(int row = -1; row <= this.visibleRows; ++row) {
          int tile;
          if((tile = this.getTile(firstColumn + column, firstRow + row)) == 0) {
            tile = 32;
          }

          int rotationBits = tile & (this.trackIndex < 9 ? 192 : 768);
          --tile;
          int rotation = rotationBits >> (this.trackIndex < 9 ? 6 : 8);
          int mask = this.trackIndex < 9 ? GameUtil.lowMask : GameUtil.highMask;
          graphics.drawImage(this.tileImages[tile & mask][rotation], offsetX + column * 16, offsetY + row * 16, 20);
        }
      }

      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Maps rotation 1, 2 or 3 to the transform passed to TransformDrawer (8, 4, 2), and rotation 0
   * to 0, meaning no rotated copy is needed.
   */
  private final int getTileVariant(int rotationBits) {
    switch(rotationBits >> (this.trackIndex < 9 ? 6 : 8)) {
    case 1:
      return 8;
    case 2:
      return 4;
    case 3:
      return 2;
    default:
      return 0;
    }
  }

  /**
   * Static entry used by the timer task to reach the private updateTick.
   */
  static final void tick(RaceView view) {
    view.updateTick();
  }

  // a rain drop that falls down the screen and then splashes on the ground
  private final class RainDrop {
    /**
     * x and y are screen pixels; splashX and splashY hold the camera position at the moment of
     * landing.
     */
    private int x;
    private int y;
    private int splashX;
    private int splashY;
    private int groundY;
    /**
     * 0 while falling; 1 to 15 while the splash shows.
     */
    private byte ticks;

    RainDrop() {
      this.x = GameUtil.randomInt(RaceView.this.getScreenWidth());
      // The first y is spread from minus the screen height to half the screen height, so the drops
      // do not fall in step.
      this.y = GameUtil.randomInt(RaceView.this.getScreenHeight() >> 1) - GameUtil.randomInt(RaceView.this.getScreenHeight());
      this.ticks = 0;
      // Each drop lands at a random height in the lower half of the screen.
      this.groundY = (RaceView.this.getScreenHeight() >> 1) + GameUtil.randomInt(RaceView.this.getScreenHeight() >> 1);
    }

    /**
     * Falls 8 px per tick; on passing groundY it stores the camera and starts the splash, which
     * lasts until ticks passes 15, then the drop restarts above the screen.
     */
    public final void update(int cameraX, int cameraY) {
      if(this.ticks == 0 && this.y > this.groundY) {
        this.splashX = cameraX;
        this.splashY = cameraY;
        ++this.ticks;
        return;
      }

      if(this.ticks > 0) {
        if(++this.ticks > 15) {
          this.reset();
          return;
        }
      } else {
        this.y += 8;
      }
    }

    public final void reset() {
      this.x = GameUtil.randomInt(RaceView.this.getScreenWidth());
      this.y = -GameUtil.randomInt(RaceView.this.getScreenHeight());
      this.ticks = 0;
      this.groundY = (RaceView.this.getScreenHeight() >> 1) + GameUtil.randomInt(RaceView.this.getScreenHeight() >> 1);
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY) {
      if(this.ticks == 0) {
        graphics.fillRect(this.x, this.y, 1, 4);
        return;
      }

      // The splash is shifted by how far the camera has moved since landing, so it stays fixed to
      // the road while the view scrolls.
      graphics.fillRect(this.x + this.splashX - cameraX, this.y + this.splashY - cameraY, 3, 3);
    }
  }
}
