/*
 * Models one on-screen actor whose behavior depends on an integer kind read from a short array:
 * sprite-set animations, still images, scrolling or fixed text, a falling one-pixel line and a
 * filled rectangle. load sets the fields for the kind. step moves the shown position (shownX,
 * shownY) toward the target position (posX, posY) and refreshes bounds. paint draws at the shown
 * position. Flag bit 256 marks an actor as needing a repaint: movement and bound updates set it,
 * and several draw paths clear it. Kinds 11, 23, 24 and 35 to 39 can follow a motion path copied
 * from the static paths table, which initPaths must build before beginPath runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorSprite extends Actor {
  /**
   * Colors for kind 16, indexed by colorIndex. With a single entry, only index 0 is in range.
   */
  public static final int[] LINE_COLORS = {16777215};
  /**
   * moveDirection becomes 2 when the shown X moves left and 3 when it moves right. facing becomes
   * 0 when moving up and 1 when moving down. When frame and colorIndex are 0 or more, they are
   * pushed into the panel before each default-kind paint.
   */
  public int kind = 0, serial = 0, frame = -1, colorIndex = -1, moveDirection = 3, facing = 1;
  public int speed = 0;
  public Panel sprite;
  public Image image;
  /**
   * One image field shared by all instances for kind 9. Because it is static, reset on any actor
   * sets it back to null.
   */
  public static Image sharedImage;
  /**
   * Created empty only for kind 6 and null for every other kind.
   */
  public Vector items = null;
  /**
   * frameIndex is the animation handed to setMode. stillFrame is a single frame, set by setIndex,
   * that is drawn when the Actor's frame index is negative.
   */
  private int frameIndex = -1, stillFrame = -1;
  /**
   * Copy of the last loop count given to setMode. A value of -1 makes isFinished return true.
   */
  private int loops = 0;
  /**
   * Bit flags: 256 requests a repaint, 64 hides the actor in paint, and 16 stops step from
   * refreshing bounds. The whole value is also passed to the panel's box and paint calls.
   */
  private int flags = 0;
  /**
   * Passed straight to Graphics.setColor as an RGB value for kind 17, so 0 paints black.
   * setFillColor changes it.
   */
  private int fillColorIndex = 0;
  private int rectWidth = 0, rectHeight = 0;
  /**
   * The position where the actor is drawn. posX and posY act as the target that moveToward walks
   * these values toward.
   */
  public int shownX = 0;
  public int shownY = 0;
  /**
   * Counts constructed instances so that each one receives a distinct serial.
   */
  private static int instanceCount = 0;
  public int textHeight = 0, textWidth = 0, textId = 0;
  public int textAlign = 0, textStyle = 0;
  public String text = "";
  public int strength = 0;
  /**
   * Shared result buffer for getFrameBox and getCurrentBox. Each call overwrites the box returned
   * by the previous call.
   */
  private final int[] coords = new int[4];
  /**
   * Path templates built by initPaths, indexed by the values typeToIndex returns. beginPath hands
   * one to pathFollower through the FramePlayer copy constructor or copyFrom.
   */
  public static Vector paths;
  /**
   * Per-actor path state. It is created on the first beginPath and reused afterwards, and step
   * applies its frame on each tick for path kinds.
   */
  private FramePlayer pathFollower = null;
  /**
   * Direction bits computed in beginPath and passed to applyFrame on every step.
   */
  private int moveFlags = 0;
  /**
   * Scratch box for updateBounds. Keeping it as a field means a step does not allocate.
   */
  int[] tmpBox = new int[4];

  // Builds the motion paths used by beginPath, indexed as returned by typeToIndex.
  public static void initPaths() {
    paths = new Vector();
    // Every size is a fraction of the longer board side, truncated by integer division. On a 240
    // by 320 board, max is 320, max / 8 is 40, max / 32 is 10 and max / 3 is 106.
    int max = Math.max(Board.width, Board.height);
    int min = Math.min(Board.width, Board.height);

    // The first eight templates, indices 0 to 7, are always added. Indices 5, 6 and 7 repeat index
    // 0 with one, two or three extra leading frames of (0, max / 8, 1).
    paths.addElement(new FramePlayer(new Frame[]{new Frame(0, max / 8, 1), new Frame(max / 32, max / 8, 1), new Frame(max / 16, max / 8, 1), new Frame(max / 8, max / 8, 1), new Frame(max / 8, -max / 8, 1), new Frame(max / 16, -max / 8, 1), new Frame(max / 32, -max / 8, 1), new Frame(0, -max / 3, 2)}, 1));
    paths.addElement(new FramePlayer(new Frame[]{new Frame(max / 8, max / 8, 1), new Frame(-max / 8, max / 8, 1)}, -1));
    paths.addElement(new FramePlayer(new Frame[]{new Frame(0, max * 3 / 4, 1), new Frame(0, -max / 2, 1), new Frame(0, max / 2, 1), new Frame(0, -max / 2, 1), new Frame(0, max / 2, 1), new Frame(0, -max / 2, 1), new Frame(0, max * 4 / 3, 2)}, 1));
    paths.addElement(new FramePlayer(new Frame[]{new Frame(0, min / 2, 1), new Frame(max, max, 1)}, 1));
    paths.addElement(new FramePlayer(new Frame[]{new Frame(0, max * 4 / 3, 2)}, 1));
    paths.addElement(new FramePlayer(new Frame[]{new Frame(0, max / 8, 1), new Frame(0, max / 8, 1), new Frame(max / 32, max / 8, 1), new Frame(max / 16, max / 8, 1), new Frame(max / 8, max / 8, 1), new Frame(max / 8, -max / 8, 1), new Frame(max / 16, -max / 8, 1), new Frame(max / 32, -max / 8, 1), new Frame(0, -max / 3, 2)}, 1));
    paths.addElement(new FramePlayer(new Frame[]{new Frame(0, max / 8, 1), new Frame(0, max / 8, 1), new Frame(0, max / 8, 1), new Frame(max / 32, max / 8, 1), new Frame(max / 16, max / 8, 1), new Frame(max / 8, max / 8, 1), new Frame(max / 8, -max / 8, 1), new Frame(max / 16, -max / 8, 1), new Frame(max / 32, -max / 8, 1), new Frame(0, -max / 3, 2)}, 1));
    paths.addElement(new FramePlayer(new Frame[]{new Frame(0, max / 8, 1), new Frame(0, max / 8, 1), new Frame(0, max / 8, 1), new Frame(0, max / 8, 1), new Frame(max / 32, max / 8, 1), new Frame(max / 16, max / 8, 1), new Frame(max / 8, max / 8, 1), new Frame(max / 8, -max / 8, 1), new Frame(max / 16, -max / 8, 1), new Frame(max / 32, -max / 8, 1), new Frame(0, -max / 3, 2)}, 1));

    // Index 8 is added only when the panel for sprite set 12 (on level 4) or 13 (on any other
    // level) exists. So paths holds 8 or 9 templates, and without the panel beginPath's bounds
    // check skips index 8.
    int spriteSetIndex = GameState.getLevel() == 4 ? 12 : 13;
    Panel panel = Board.sprites[spriteSetIndex];
    if (panel != null) {
      int frameWidth = panel.getFrameWidth(0);

      // The X values first center the frame and then reach the right edge. With a width of 240 and
      // a frame width of 40, the first X is 100 and the last is 200.
      paths.addElement(new FramePlayer(new Frame[]{new Frame((Board.width - frameWidth) / 2, max / 8, 0), new Frame(0, 0, 3), new Frame(Board.width - frameWidth, 0, 3)}, -1));
    }
  }

  public static void releasePaths() {
    // Until initPaths runs again, beginPath throws a NullPointerException when it reads
    // paths.size().
    paths = null;
  }

  public ActorSprite(short[] data) {
    this.serial = instanceCount++;
    load(data);
  }

  /**
   * Returns the actor to the empty kind -1 and sets the shown position equal to the target. Text
   * fields, rectangle size, fill color and strength are not touched, so they keep the previous
   * load's values unless the next kind sets them.
   */
  public void reset() {
    super.reset();
    this.kind = -1;
    this.shownX = this.posX;
    this.shownY = this.posY;
    this.frame = -1;
    this.colorIndex = -1;
    this.frameIndex = -1;
    this.stillFrame = -1;
    this.loops = 0;
    this.flags = 0;
    this.moveDirection = 3;
    this.facing = 1;
    this.speed = 0;
    this.sprite = null;
    this.image = null;
    sharedImage = null;
    this.items = null;
    this.pathFollower = null;
    this.moveFlags = 0;
  }

  /**
   * data[0] is the kind, and data[1] and data[2] are the position. Later entries depend on the
   * kind, such as a still frame, image index, text id, alignment or rectangle size. reset runs
   * first so that animation, movement and path state start fresh.
   */
  public void load(short[] data) {
    this.reset();

    this.kind = data[0];
    this.posX = data[1];
    this.posY = data[2];
    this.shownX = this.posX;
    this.shownY = this.posY;
    // Kind -1 returns here before flag 256 is set, so paint draws nothing for it.
    if (this.kind == -1) {
      return;
    }
    // fillBox fills this for the kinds that place their target off screen. Index 3 minus index 1
    // gives the frame's vertical extent.
    int[] box = new int[]{0, 0, 0, 0};
    switch (this.kind) {
      case 1:
        Board.loadSpriteSet(1);
        this.sprite = Board.sprites[1];
        break;
      case 2:
      case 3:
        Board.loadSpriteSet(3);
        this.sprite = Board.sprites[3];
        this.speed = 3;
        // The actor shows still frame 0 instead of an animation.
        this.setIndex(0);
        break;
      case 4:
        Board.loadSpriteSet(0);
        this.sprite = Board.sprites[0];
        break;
      case 5:
        Board.loadSpriteSet(2);
        this.sprite = Board.sprites[2];
        this.setIndex(data[3]);
        break;
      case 6:
        Board.loadSpriteSet(4);
        this.sprite = Board.sprites[4];
        this.items = new Vector();
        this.speed = 6;
        break;
      case 7:
        Board.loadSpriteSet(4);
        this.sprite = Board.sprites[4];
        this.frameIndex = 9;
        this.loops = -1;
        this.speed = 4;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        // The target sits just above the top edge while shownY stays at data[2], so step slides
        // the actor upward. For example, with data[2] at 100, a box height of 20 and speed 4, it
        // travels from 100 to -20 in 30 steps.
        this.posY = -(box[3] - box[1]);
        break;
      case 8:
        this.textWidth = data[3];
        this.textHeight = data[4];
        this.textId = data[5];
        String initialText = "";
        if (this.textId != -1) {
          initialText = TextScreen.getText(this.textId);
        }
        // Starts the scroll region with the looked-up text, or with an empty string when textId is
        // -1.
        TextScreen.startScrollRegion(initialText, this.textWidth, this.textHeight, this.posX, this.posY);
        break;
      case 9:
        if (sharedImage == null) {
          // The image is loaded using the index held in data[3].
          this.image = TextScreen.loadImage("/2", data[3]);
          sharedImage = this.image;
        } else {
          this.image = sharedImage;
        }
        this.addFlag(256);
        break;
      case 10:
        this.image = TextScreen.loadImage("/2", data[3]);
        this.addFlag(256);
        break;
      case 11:
        Board.loadSpriteSet(6);
        this.sprite = Board.sprites[6];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        // computeStrength reads kind, which is already set at this point.
        this.strength = this.computeStrength();
        break;
      case 12:
        Board.loadSpriteSet(15);
        this.sprite = Board.sprites[15];
        this.setIndex(1);
        break;
      case 13:
        this.textAlign = data[3];
        this.textStyle = data[4];
        this.textId = data[5];
        // A width of 0 or less falls back to the full board width.
        this.textWidth = data[6] > 0 ? data[6] : Board.width;
        break;
      case 14:
        // Unlike kind 13, data[3] holds the text id and data[4] holds the alignment.
        this.textAlign = data[4];
        this.textId = data[3];
        break;
      case 15:
        Board.loadSpriteSet(3);
        this.sprite = Board.sprites[3];
        this.setIndex(29);
        break;
      case 16:
        this.colorIndex = data[3];
        this.speed = 1;
        break;
      case 17:
        this.rectWidth = data[3];
        this.rectHeight = data[4];
        this.fillColorIndex = 0;
        this.speed = 3;
        break;
      case 19:
        Board.loadSpriteSet(14);
        this.sprite = Board.sprites[14];
        this.frameIndex = -1;
        this.loops = -1;
        break;
      case 20:
        Board.loadSpriteSet(4);
        this.sprite = Board.sprites[4];
        this.frameIndex = 10;
        this.loops = -1;
        this.speed = 4;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = -(box[3] - box[1]);
        break;
      case 21:
        Board.loadSpriteSet(4);
        this.sprite = Board.sprites[4];
        this.frameIndex = 11;
        this.loops = -1;
        this.speed = 4;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = -(box[3] - box[1]);
        break;
      case 22:
        Board.loadSpriteSet(4);
        this.sprite = Board.sprites[4];
        this.frameIndex = 12;
        this.loops = -1;
        this.speed = 4;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = -(box[3] - box[1]);
        break;
      case 23:
        Board.loadSpriteSet(7);
        this.sprite = Board.sprites[7];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.strength = this.computeStrength();
        break;
      case 24:
        Board.loadSpriteSet(8);
        this.sprite = Board.sprites[8];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.strength = this.computeStrength();
        break;
      case 25:
        Board.loadSpriteSet(5);
        this.sprite = Board.sprites[5];
        this.frameIndex = 2;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        // The target lies below the bottom edge by the frame's vertical extent, so the actor
        // slides downward from data[2] until it is off screen.
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 26:
      case 27:
        Board.loadSpriteSet(5);
        this.sprite = Board.sprites[5];
        this.frameIndex = 3;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 28:
        Board.loadSpriteSet(17);
        this.sprite = Board.sprites[17];
        this.frameIndex = 0;
        // Loops is 1 rather than -1, so isFinished depends on the Actor's frame index and isDone
        // instead of being true from the start.
        this.loops = 1;
        this.speed = 1;
        this.strength = this.computeStrength();
        break;
      case 29:
        Board.loadSpriteSet(17);
        this.sprite = Board.sprites[17];
        this.frameIndex = 7;
        this.loops = -1;
        this.speed = 4;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 30:
        Board.loadSpriteSet(17);
        this.sprite = Board.sprites[17];
        this.frameIndex = 8;
        this.loops = -1;
        this.speed = 4;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 31:
        Board.loadSpriteSet(17);
        this.sprite = Board.sprites[17];
        this.frameIndex = 6;
        this.loops = -1;
        this.speed = 4;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 32:
        Board.loadSpriteSet(16);
        this.sprite = Board.sprites[16];
        this.frameIndex = 3;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 33:
        Board.loadSpriteSet(16);
        this.sprite = Board.sprites[16];
        this.frameIndex = 5;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 34:
        Board.loadSpriteSet(16);
        this.sprite = Board.sprites[16];
        this.frameIndex = 7;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 35:
        Board.loadSpriteSet(9);
        this.sprite = Board.sprites[9];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.strength = this.computeStrength();
        break;
      case 36:
        Board.loadSpriteSet(10);
        this.sprite = Board.sprites[10];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.strength = this.computeStrength();
        break;
      case 37:
        Board.loadSpriteSet(11);
        this.sprite = Board.sprites[11];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.strength = this.computeStrength();
        break;
      case 38:
        Board.loadSpriteSet(12);
        this.sprite = Board.sprites[12];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.strength = this.computeStrength();
        break;
      case 39:
        Board.loadSpriteSet(13);
        this.sprite = Board.sprites[13];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.strength = this.computeStrength();
        break;
      case 41:
        Board.loadSpriteSet(16);
        this.sprite = Board.sprites[16];
        this.frameIndex = 4;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 42:
        Board.loadSpriteSet(16);
        this.sprite = Board.sprites[16];
        this.frameIndex = 2;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 43:
        Board.loadSpriteSet(16);
        this.sprite = Board.sprites[16];
        this.frameIndex = 1;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      case 44:
        Board.loadSpriteSet(16);
        this.sprite = Board.sprites[16];
        this.frameIndex = 0;
        this.loops = -1;
        this.speed = 2;
        this.sprite.fillBox(box, this.frameIndex, 0, 0, 0, 0);
        this.posY = Board.height + (box[3] - box[1]);
        break;
      default:
        break;
    }
    // A sprite-based actor is handed its panel and its starting frame and loops. Flag 256 is set
    // for every kind so the first paint draws it.
    if (this.sprite != null) {
      super.setSprite(this.sprite);
      this.setMode(this.frameIndex, this.loops);
    }
    this.addFlag(256);
  }

  public void setText(String newText) {
    // Restarts the scroll region at the current target position. paint for kind 8 shows the stored
    // text only when textId is -1.
    TextScreen.startScrollRegion(newText, this.textWidth, this.textHeight, this.posX, this.posY);
    this.text = newText;
  }

  /**
   * Moves the target and the shown position together, so no sliding follows.
   */
  public void setPosition(int x, int y) {
    this.posX = x;
    this.shownX = x;
    this.posY = y;
    this.shownY = y;
  }

  /**
   * Draws only when flag 256 is set and flag 64 is clear. Kinds 9, 10 and 17, and the sprite path,
   * clear 256 after drawing, so they stay unchanged until something sets it again. Kinds 8, 13, 14
   * and 16 keep the flag and redraw on every call. Only kind 17 and the sprite path add xOffset
   * and yOffset.
   */
  public void paint(Graphics g, int xOffset, int yOffset) {
    if (!this.hasFlag(64) && this.hasFlag(256)) {
      // Both branches leave drawX and drawY equal to shownX and shownY.
      int drawX = this.posX;
      int drawY = this.posY;
      if (this.shownX != this.posX) {
        drawX = this.shownX;
      }
      if (this.shownY != this.posY) {
        drawY = this.shownY;
      }
      // Resets the clip to the whole board before any kind draws.
      g.setClip(0, 0, Board.width, Board.height);
      switch (this.kind) {
        case 8:
          TextScreen.setFontIndex(0);
          // The text is drawn only on calls where updateScroll returns true.
          if (TextScreen.updateScroll()) {
            String content = this.textId != -1 ? TextScreen.getText(this.textId) : this.text;
            TextScreen.drawScrollPanelSingle(content, g, null, 0);
          }
          break;
        case 9:
        case 10:
          if (this.image != null) {
            g.drawImage(this.image, this.posX, this.posY, 0);
          }
          this.clearFlag(256);
          return;
        case 13:
          if (this.textId >= 0) {
            this.text = TextScreen.getText(this.textId);
          }
          TextScreen.setFontIndex(this.textStyle);
          TextScreen.drawText(this.text, g, this.textWidth, this.shownX, this.shownY, this.textAlign);
          return;
        case 14:
          if (this.textId >= 0) {
            this.text = TextScreen.getText(this.textId);
          }
          if (this.text != null && this.text.length() > 0) {
            g.drawString(this.text, this.shownX, this.shownY, this.textAlign);
          }
          break;
        case 16:
          // Draws a one-pixel line at the target position.
          g.setColor(LINE_COLORS[this.colorIndex]);
          g.drawLine(this.posX, this.posY, this.posX, this.posY);
          return;
        case 17:
          TextScreen.setClip(g, drawX + xOffset, drawY + yOffset, this.rectWidth, this.rectHeight);
          g.setColor(this.fillColorIndex);
          g.fillRect(drawX + xOffset, drawY + yOffset, this.rectWidth, this.rectHeight);
          this.clearFlag(256);
          return;
        default:
          Panel panel = this.getSprite();
          if (panel == null) {
            return;
          }
          // A negative frame or colorIndex leaves the panel's current value alone.
          if (this.frame >= 0) {
            panel.setFrame(this.frame);
          }
          if (this.colorIndex >= 0) {
            panel.setColorIndex(this.colorIndex);
          }
          this.drawAt(g, drawX + xOffset, drawY + yOffset);
          this.clearFlag(256);
          break;
      }
    }
  }

  /**
   * Advances the actor by one tick. Path kinds let the follower adjust the actor from moveFlags
   * before moving, and the other kinds slide the shown position toward the target. Bounds are
   * refreshed afterwards unless flag 16 is set or there is no panel.
   */
  public void step() {
    switch (this.kind) {
      case 11:
      case 24:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
        if (this.pathFollower != null) {
          this.pathFollower.applyFrame(this, this.moveFlags);
        }
        this.moveToward(this.speed, this.speed);
        break;
      case 14:
        break;
      case 16:
        // Falls 3 pixels per tick and wraps to the top once it passes Board.height. setPosition
        // moves both positions, so the moveToward that follows finds nothing left to do.
        this.setPosition(this.posX, this.posY + 3);
        if (this.posY > Board.height) {
          this.setPosition(this.posX, 0);
        }
        this.moveToward(this.speed, this.speed);
        break;
      case 23:
        if (this.pathFollower != null) {
          this.pathFollower.applyFrame(this, this.moveFlags);
        }
        // Uses proportional steps, unlike the other path kinds, which step both axes at full
        // speed.
        this.moveWithSpeed(this.speed);
        break;
      // Half of speed slides both the target and the shown X together. For example, a speed of 4
      // shifts them by 2 per step.
      case 29:
        this.shownX -= this.speed / 2;
        this.posX = this.shownX;
        this.moveToward(this.speed, this.speed);
        break;
      case 30:
        this.shownX += this.speed / 2;
        this.posX = this.shownX;
        this.moveToward(this.speed, this.speed);
        break;
      // A speed of 0 still moves at 1, so no actor stays stuck away from its target.
      default:
        this.moveWithSpeed(this.speed > 0 ? this.speed : 1);
    }
    if ((this.flags & 16) == 0 && this.sprite != null) {
      this.updateBounds();
    }
  }

  /**
   * Advances the Actor's frame, then recomputes the frame box at the target position into tmpBox.
   * It hands the box to Board.setViewport and requests a repaint. It does nothing when there is no
   * panel or no animation frame.
   */
  public void updateBounds() {
    if (this.getSprite() != null && this.getFrameIndex() >= 0) {
      this.updateFrame();
      this.tmpBox[0] = 0;
      this.tmpBox[1] = 0;
      this.tmpBox[2] = 0;
      this.tmpBox[3] = 0;
      this.sprite.fillBox(this.tmpBox, this.getFrameIndex(), this.getSpriteIndex(), this.posX, this.posY, this.flags);
      Board.setViewport(this.tmpBox);
      this.addFlag(256);
    }
  }

  /**
   * Loops of -1 count as finished straight away. Many kinds load with loops -1, so they report
   * finished from the start.
   */
  public boolean isFinished() {
    return this.getFrameIndex() < 0 || this.isDone() || this.loops == -1;
  }

  public void setMode(int index, int loops) {
    // Stores loops for isFinished before the Actor applies the mode.
    this.loops = loops;
    super.setMode(index, loops);
  }

  /**
   * Stores a still frame and clears the frame index, so the box and draw methods use the
   * still-frame branch.
   */
  public void setIndex(int index) {
    this.stillFrame = index;
    this.frameIndex = -1;
    if (this.getSprite() != null) {
      this.setFrame(this.frameIndex);
    }
  }

  public void addFlag(int flag) {
    this.flags |= flag;
  }

  public void clearFlag(int flag) {
    this.flags &= ~flag;
  }

  /**
   * Returns true when any bit of flag is set, so a multi-bit mask does not need all of its bits
   * present.
   */
  public boolean hasFlag(int flag) {
    return (this.flags & flag) != 0;
  }

  public void setFillColor(int colorIndex) {
    this.fillColorIndex = colorIndex;
  }

  /**
   * Moves the shown position at most xStep and yStep toward the target and clamps so it never
   * overshoots. For example, shownY 10, posY 3 and yStep 4 give 6 and then 3, with facing set to
   * 0. When already at the target, it returns before setting flag 256.
   */
  public void moveToward(int xStep, int yStep) {
    if (this.posX == this.shownX && this.posY == this.shownY) {
      return;
    }
    if (this.posY < this.shownY) {
      this.shownY -= yStep;
      if (this.shownY < this.posY) {
        this.shownY = this.posY;
      }
      this.facing = 0;
    } else if (this.shownY < this.posY) {
      this.shownY += yStep;
      if (this.shownY > this.posY) {
        this.shownY = this.posY;
      }
      this.facing = 1;
    }
    if (this.posX < this.shownX) {
      this.shownX -= xStep;
      if (this.shownX < this.posX) {
        this.shownX = this.posX;
      }
      this.moveDirection = 2;
    } else if (this.shownX < this.posX) {
      this.shownX += xStep;
      if (this.shownX > this.posX) {
        this.shownX = this.posX;
      }
      this.moveDirection = 3;
    }
    this.addFlag(256);
  }

  /**
   * Scales down the step on the shorter axis so diagonal moves roughly keep their slope. For
   * deltaX 12, deltaY 4 and speed 6, the ratio is 3, so X moves 6 and Y moves 2 per tick. The
   * ratio truncates: deltaX 10, deltaY 2 and speed 4 give a yStep of 0, so Y waits until X arrives
   * and then moves at full speed. minor is never zero inside this check.
   */
  public void moveWithSpeed(int speed) {
    int deltaX = Math.abs(this.posX - this.shownX);
    int deltaY = Math.abs(this.posY - this.shownY);
    int xStep = speed;
    int yStep = speed;
    if (deltaX > 0 && deltaY > 0 && deltaX != deltaY) {
      int dominant = Math.max(deltaX, deltaY);
      int minor = Math.min(deltaX, deltaY);
      int ratio = dominant / minor;
      if (deltaX == dominant) {
        yStep = speed / ratio;
      } else {
        xStep = speed / ratio;
      }
    }
    this.moveToward(xStep, yStep);
  }

  public boolean isAtTarget() {
    return this.isAtTargetStrict(true);
  }

  /**
   * With requireDone false, only the positions are compared. With it true, a running path must
   * also report finished.
   */
  public boolean isAtTargetStrict(boolean requireDone) {
    return this.posX == this.shownX && this.posY == this.shownY && (!requireDone || this.pathFollower == null || this.pathFollower.isFinished());
  }

  /**
   * Gives the box at the target position, while getCurrentBox uses the shown position. When
   * neither an animation frame nor a still frame is set, the buffer is returned holding whatever
   * it last held.
   */
  public int[] getFrameBox() {
    int[] result = this.coords;
    if (this.getFrameIndex() >= 0) {
      this.sprite.fillBox(result, this.getFrameIndex(), this.getSpriteIndex(), this.posX, this.posY, this.flags);
    } else if (this.stillFrame >= 0) {
      this.sprite.fillBoxFrame(result, this.stillFrame, this.posX, this.posY, this.flags);
    }
    return result;
  }

  public int[] getCurrentBox() {
    int[] result = this.coords;
    if (this.getFrameIndex() >= 0) {
      this.sprite.fillBox(result, this.getFrameIndex(), this.getSpriteIndex(), this.shownX, this.shownY, this.flags);
    } else if (this.stillFrame >= 0) {
      this.sprite.fillBoxFrame(result, this.stillFrame, this.shownX, this.shownY, this.flags);
    }
    return result;
  }

  public void drawAt(Graphics g, int xOffset, int yOffset) {
    if (this.getSprite() != null && this.getFrameIndex() >= 0) {
      // posX and posY are swapped for the offsets because drawFrame draws at the Actor's position.
      // They are restored right after so the target is unchanged.
      int origX = this.posX;
      int origY = this.posY;
      this.posX = xOffset;
      this.posY = yOffset;
      this.drawFrame();
      this.posX = origX;
      this.posY = origY;
    } else if (this.stillFrame >= 0) {
      this.sprite.paintFrame(g, this.stillFrame, xOffset, yOffset, this.flags, 0, 0, false);
    }
  }

  /**
   * Sets only the target, so step then slides the shown position there. Every kind takes the
   * default branch.
   */
  public void placeAt(int xOffset, int yOffset) {
    switch (this.kind) {
      default:
        this.posX = xOffset;
        this.posY = yOffset;
    }
  }

  /**
   * Maps a kind to its template index in paths, or -1 for a kind without one. Kinds 38 and 39 map
   * to index 8, which exists only when initPaths found its panel.
   */
  public int typeToIndex(int type) {
    int index = -1;
    switch (type) {
      case 11:
        index = 4;
        break;
      case 23:
        index = 0;
        break;
      case 24:
        index = 3;
        break;
      case 35:
        index = 1;
        break;
      case 36:
      case 37:
        index = 2;
        break;
      case 38:
      case 39:
        index = 8;
        break;
      default:
        break;
    }
    return index;
  }

  public void beginPath(int pathId) {
    if (pathId < 0) {
      // A negative id selects the path that belongs to the actor's kind.
      pathId = this.typeToIndex(this.kind);
    }
    if (pathId >= 0 && pathId < paths.size()) {
      FramePlayer template = (FramePlayer) paths.elementAt(pathId);
      if (this.pathFollower == null) {
        this.pathFollower = new FramePlayer(template);
      } else {
        this.pathFollower.copyFrom(template);
      }
      // Direction bits for the path, with bit 0 set on the far half of the screen.
      this.moveFlags = 0;
      // A target to the right gives 4, to the left 6, above 2, and otherwise 0. For example, a
      // target to the right of the shown position with posY 200 on a 320-high board gives 4 | 1 =
      // 5.
      if (this.posX > this.shownX) {
        this.moveFlags = 4;
        if (this.posY > Board.height / 2) {
          this.moveFlags |= 1;
        }
      } else if (this.posX < this.shownX) {
        this.moveFlags = 6;
        if (this.posY > Board.height / 2) {
          this.moveFlags |= 1;
        }
      } else if (this.posY < this.shownY) {
        this.moveFlags = 2;
        if (this.posX > Board.width / 2) {
          this.moveFlags |= 1;
        }
      } else if (this.kind != 38 && this.kind != 39 && this.posX > Board.width / 2) {
        this.moveFlags |= 1;
      }
      // The target is snapped to the shown position so that the path follower, not the old target,
      // drives movement from here on.
      this.posX = this.shownX;
      this.posY = this.shownY;
    }
  }

  public void setSprite(Panel panel) {
    // Keeps this class's sprite field in step with the Actor's panel. load calls super.setSprite
    // directly because it has already assigned sprite.
    this.sprite = panel;
    super.setSprite(panel);
  }

  /**
   * Kinds not listed get a strength of 1.
   */
  public int computeStrength() {
    // load calls this once kind is set and stores the result in strength for kinds 11, 23, 24, 28
    // and 35 to 39.
    int result = 1;
    switch (this.kind) {
      case 11:
      case 23:
        result = 3;
        break;
      case 24:
      case 35:
        result = 5;
        break;
      case 28:
        result = 400;
        break;
      case 36:
        result = 8;
        break;
      case 37:
        result = 10;
        break;
      case 38:
        result = 150;
        break;
      case 39:
        result = 200;
        break;
      default:
        break;
    }
    return result;
  }


}
