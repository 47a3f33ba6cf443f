import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One script file, /NAME.scr: UTF-8 text, one command a line, words split at single spaces, a
 * text argument the rest of the line, numbers decimal or 0x hex. '#' starts a comment line. A line
 * with no prefix is a build line, run when the script is built and on restart(); "every CMD ..."
 * runs on each frame, "at N CMD ..." on frame N, and "key CMD ..." on the frame after a key press.
 *
 * set FIELD VALUE                  a GameEngine field (TEXT_FIELDS, NUMBER_FIELDS; booleans 0/1)
 * image ID NAME / layer ID W H     images[ID] from /NAME.png / a blank W x H image
 * sprite ID IMAGE X Y W H AX AY    a region of an image, anchored at (AX, AY) inside it
 * array ID V... / palettemap INDEX ARRAY ...   a runtime array or curve / tilePaletteMap
 * property NAME VALUE / string ID TEXT         putOverride / setTextEntry (ID < 0: runtime string)
 * scroll X Y                       setScrollTarget
 * draw SPRITE X Y WORLD / turn SPRITE X Y ROT SX SY A B WORLD
 * blit IMAGE X Y WORLD / picture IMAGE X Y ROT SX SY A B WORLD
 * region IMAGE X Y SRCX SRCY SRCW SRCH ROT SX SY A B WORLD
 * text CMD X Y ALIGN VALIGN INDEX VALUE WORLD / shape CMD X Y W H WORLD / thick X Y DX DY T WORLD
 * mix A B / font ID PRIMARY SECONDARY EFFECT SPACING / clipsave BIT / target IMAGE
 * wrap MODE DEST SRC WIDTH / truncate ID WIDTH
 * load LEVEL                       loads a level once the frame is done; the rest of it is skipped
 * message MS TEXT / vibrate MS / url ADDRESS / exit / save VALUE
 *
 * An unknown command or a bad number stops the game, naming the line.
 */
public class Script {

  // Argument kinds, a char each: n number, w word, t the rest of the line, * numbers to the end.
  private static final String[] COMMANDS = {
          "set", "image", "layer", "sprite", "array", "palettemap", "property", "string", "scroll", "draw",
          "turn", "blit", "picture", "region", "text", "shape", "thick", "mix", "font", "clipsave",
          "target", "wrap", "truncate", "load", "message", "vibrate", "url", "exit", "save"
  };
  private static final String[] ARGUMENTS = {
          "wt", "nw", "nnn", "nnnnnnnn", "n*", "*", "wt", "nt", "nn", "nnnn",
          "nnnnnnnnn", "nnnn", "nnnnnnnnn", "nnnnnnnnnnnnn", "nnnnnnnn", "nnnnnn", "nnnnnn", "nn", "nnnnn", "n",
          "n", "nnnn", "nn", "n", "nt", "n", "t", "", "n"
  };
  private static final String[] TEXT_FIELDS = {
          "tileSetName", "baseSetName", "tileSetOverride", "scriptName", "textFileName", "overlayLevelName",
          "overlaySetName", "overlayDetailName"
  };
  private static final String[] NUMBER_FIELDS = {
          "overlayEnabled", "overlayDetailEnabled", "viewMode", "scrollEase", "insetLeft", "insetTop", "insetRight",
          "insetBottom", "insetScaled", "insetDirty", "skewPhase", "skewLayerA", "skewLayerB", "drawSkewLayers",
          "paletteMode", "paletteId", "paletteCount", "blockState", "showTilesPending", "hideTilesPending",
          "minLoadTime", "ignoreDirty", "paintR", "paintG", "paintB", "textStyle", "wrapIndentPx", "wrapIndentHeight"
  };
  // Line kinds.
  private static final int BUILD = 0;
  private static final int EVERY = 1;
  private static final int AT = 2;
  private static final int KEY = 3;

  // Whether the last command drew in world coordinates; set by playback.
  public static boolean worldCoords;
  // The image alpha in percent that the last mix set; set by playback.
  public static byte alphaPercent = 100;

  private boolean reuse;
  // Each line: {kind, frame, command} in an int[], the numbers in an int[] and the words in a
  // String[].
  private Vector lines = new Vector();
  // Each sprite: image, x, y, w, h, anchor x, anchor y.
  private int[][] sprites = new int[0][];

  /**
   * Reads /NAME.scr and runs its build lines. reuse keeps image slots that are already loaded.
   */
  public Script(String name, boolean reuse) {
    this.reuse = reuse;
    byte[] data = GameEngine.readFileBytes("/" + name + ".scr", false);
    if (data == null) {
      GameEngine.stopWithError("Failed to load script " + name + ".scr");
      return;
    }
    String text;
    try {
      text = new String(data, "UTF-8");
    } catch (Exception ex) {
      text = new String(data);
    }
    int lineNumber = 0;
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      lineNumber++;
      String line = text.substring(start, end);
      if (line.endsWith("\r")) {
        line = line.substring(0, line.length() - 1);
      }
      start = end + 1;
      if (line.length() > 0 && !line.startsWith("#") && !parse(line)) {
        GameEngine.stopWithError("Bad script line " + lineNumber + " in " + name + ".scr: " + line);
        return;
      }
    }
    build();
  }

  // The text argument of a line is the rest of it, from the given word on.
  private static String rest(String line, int word) {
    int pos = 0;
    for (int i = 0; i < word && pos != -1; i++) {
      pos = line.indexOf(' ', pos);
      if (pos != -1) {
        pos++;
      }
    }
    return pos == -1 ? null : line.substring(pos);
  }

  // Decimal or 0x hex, either may be negative.
  static int parseNumber(String word) {
    boolean negative = word.startsWith("-");
    String digits = negative ? word.substring(1) : word;
    int value;
    if (digits.startsWith("0x")) {
      value = (int) Long.parseLong(digits.substring(2), 16);
    } else {
      value = Integer.parseInt(digits);
    }
    return negative ? -value : value;
  }

  private boolean parse(String line) {
    Vector words = new Vector();
    int pos = 0;
    while (pos <= line.length()) {
      int space = line.indexOf(' ', pos);
      if (space == -1) {
        space = line.length();
      }
      words.addElement(line.substring(pos, space));
      pos = space + 1;
    }
    try {
      int kind = BUILD;
      int frame = 0;
      int first = 0;
      String word = (String) words.elementAt(0);
      if (word.equals("every")) {
        kind = EVERY;
        first = 1;
      } else if (word.equals("key")) {
        kind = KEY;
        first = 1;
      } else if (word.equals("at")) {
        kind = AT;
        frame = parseNumber((String) words.elementAt(1));
        first = 2;
      }
      int command = -1;
      for (int i = 0; i < COMMANDS.length; i++) {
        if (COMMANDS[i].equals(words.elementAt(first))) {
          command = i;
        }
      }
      if (command == -1) {
        return false;
      }
      String args = ARGUMENTS[command];
      Vector numbers = new Vector();
      String[] texts = new String[2];
      int textCount = 0;
      int w = first + 1;
      for (int a = 0; a < args.length(); a++) {
        char arg = args.charAt(a);
        if (arg == 'n') {
          numbers.addElement(new Integer(parseNumber((String) words.elementAt(w++))));
        } else if (arg == 'w') {
          texts[textCount++] = (String) words.elementAt(w++);
        } else if (arg == 't') {
          texts[textCount++] = rest(line, w);
          if (texts[textCount - 1] == null) {
            return false;
          }
          w = words.size();
        } else {
          while (w < words.size()) {
            numbers.addElement(new Integer(parseNumber((String) words.elementAt(w++))));
          }
        }
      }
      if (w != words.size()) {
        return false;
      }
      int[] values = new int[numbers.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = ((Integer) numbers.elementAt(i)).intValue();
      }
      if (command == 0 && !checkField(texts[0], texts[1])) {
        return false;
      }
      lines.addElement(new Object[] {new int[] {kind, frame, command}, values, texts});
      return true;
    } catch (RuntimeException ex) {
      // a missing word or a bad number
      return false;
    }
  }

  private static int indexOf(String[] names, String name) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }

  // A set line names a known field, and a number field takes a number.
  private static boolean checkField(String field, String value) {
    if (indexOf(TEXT_FIELDS, field) != -1) {
      return true;
    }
    if (indexOf(NUMBER_FIELDS, field) == -1) {
      return false;
    }
    parseNumber(value);
    return true;
  }

  private void build() {
    for (int i = 0; lines != null && i < lines.size(); i++) {
      Object[] line = (Object[]) lines.elementAt(i);
      if (((int[]) line[0])[0] == BUILD) {
        run(line);
      }
    }
  }

  /**
   * Runs the frame lines for this frame. A load line skips the rest of them.
   */
  void runFrame(int frame, boolean key) {
    for (int i = 0; lines != null && i < lines.size() && CGame.pendingLevel == -1; i++) {
      Object[] line = (Object[]) lines.elementAt(i);
      int[] head = (int[]) line[0];
      if (head[0] == EVERY || head[0] == AT && head[1] == frame || head[0] == KEY && key) {
        run(line);
      }
    }
  }

  // Runs the build lines again; image slots already loaded are kept.
  public void restart() {
    reuse = true;
    build();
  }

  public void unload() {
    lines = null;
    sprites = null;
  }

  private void run(Object[] line) {
    int[] n = (int[]) line[1];
    String[] t = (String[]) line[2];
    switch (((int[]) line[0])[2]) {
      case 0:
        set(t[0], t[1]);
        break;
      case 1:
      case 2:
        growImages(n[0]);
        if (reuse && GameEngine.imageLoaded[n[0]]) {
          break;
        }
        if (n.length == 1) {
          GameEngine.images[n[0]] = GameEngine.loadImage("/" + t[0] + ".png", null);
        } else {
          GameEngine.images[n[0]] = Image.createImage(n[1], n[2]);
        }
        GameEngine.imageLoaded[n[0]] = GameEngine.images[n[0]] != null;
        break;
      case 3:
        if (n[0] >= sprites.length) {
          int[][] grown = new int[n[0] + 1][];
          System.arraycopy(sprites, 0, grown, 0, sprites.length);
          sprites = grown;
        }
        sprites[n[0]] = new int[] {n[1], n[2], n[3], n[4], n[5], n[6], n[7]};
        break;
      case 4: {
        int[] values = new int[n.length - 1];
        System.arraycopy(n, 1, values, 0, values.length);
        ScriptRuntime.setArray(n[0], values);
        break;
      }
      case 5:
        GameEngine.tilePaletteMap = n;
        break;
      case 6:
        // putOverride compares names by reference, so each name is kept as one String.
        GameEngine.putOverride(t[0].intern(), t[1]);
        break;
      case 7:
        GameEngine.setTextEntry(n[0], t[0]);
        break;
      case 8:
        GameEngine.setScrollTarget(n[0], n[1]);
        break;
      case 9:
        GameEngine.writeDrawImage(n[3] != 0, n[0], n[1], n[2]);
        break;
      case 10:
        GameEngine.writeAnimatedDraw(n[8], n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7]);
        break;
      case 11:
        GameEngine.writeCellDraw(n[3] != 0, n[0], n[1], n[2]);
        break;
      case 12:
        GameEngine.writeImageDraw(n[8], n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7]);
        break;
      case 13:
        GameEngine.writeScaledImageDraw(n[12], n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10], n[11]);
        break;
      case 14:
        GameEngine.writeTextDraw(n[7] != 0, n[0], n[1], n[2], n[3], n[4], n[5], n[6]);
        break;
      case 15:
        GameEngine.writeShapeDraw(n[5] != 0, n[0], n[1], n[2], n[3], n[4]);
        break;
      case 16:
        GameEngine.writeGradientDraw(n[5] != 0, n[0], n[1], n[2], n[3], n[4]);
        break;
      case 17:
        GameEngine.writeMix(n[0], n[1]);
        break;
      case 18:
        GameEngine.writeFontInfo(n[0], n[1], n[2], n[3], n[4]);
        break;
      case 19:
        GameEngine.writeClipToggle(n[0]);
        break;
      case 20:
        GameEngine.writeTargetSwitch(n[0]);
        break;
      case 21:
        GameEngine.wrapText(n[0], n[1], n[2], n[3]);
        break;
      case 22:
        GameEngine.truncateText(n[0], n[1]);
        break;
      case 23:
        CGame.pendingLevel = n[0];
        break;
      case 24:
        GameEngine.showLoading(n[0], t[0]);
        break;
      case 25:
        GameEngine.vibrate(0, n[0]);
        break;
      case 26:
        GameEngine.openUrl(t[0]);
        break;
      case 27:
        GameEngine.requestExit();
        break;
      default:
        GameEngine.saveRegistry(n[0]);
        break;
    }
  }

  private static void growImages(int id) {
    if (GameEngine.images == null || id >= GameEngine.images.length) {
      Image[] images = new Image[id + 1];
      boolean[] loaded = new boolean[id + 1];
      if (GameEngine.images != null) {
        System.arraycopy(GameEngine.images, 0, images, 0, GameEngine.images.length);
        System.arraycopy(GameEngine.imageLoaded, 0, loaded, 0, GameEngine.imageLoaded.length);
      }
      GameEngine.images = images;
      GameEngine.imageLoaded = loaded;
    }
  }

  private static void set(String field, String value) {
    int index = indexOf(TEXT_FIELDS, field);
    switch (index) {
      case 0:
        GameEngine.tileSetName = value;
        return;
      case 1:
        GameEngine.baseSetName = value;
        return;
      case 2:
        GameEngine.tileSetOverride = value;
        return;
      case 3:
        GameEngine.scriptName = value;
        return;
      case 4:
        GameEngine.textFileName = value;
        return;
      case 5:
        GameEngine.overlayLevelName = value;
        return;
      case 6:
        GameEngine.overlaySetName = value;
        return;
      case 7:
        GameEngine.overlayDetailName = value;
        return;
      default:
        break;
    }
    int v = parseNumber(value);
    boolean on = v != 0;
    switch (indexOf(NUMBER_FIELDS, field)) {
      case 0:
        GameEngine.overlayEnabled = on;
        break;
      case 1:
        GameEngine.overlayDetailEnabled = on;
        break;
      case 2:
        GameEngine.viewMode = v;
        break;
      case 3:
        GameEngine.scrollEase = v;
        break;
      case 4:
        GameEngine.insetLeft = (short) v;
        break;
      case 5:
        GameEngine.insetTop = (short) v;
        break;
      case 6:
        GameEngine.insetRight = (short) v;
        break;
      case 7:
        GameEngine.insetBottom = (short) v;
        break;
      case 8:
        GameEngine.insetScaled = on;
        break;
      case 9:
        GameEngine.insetDirty = on;
        break;
      case 10:
        GameEngine.skewPhase = v;
        break;
      case 11:
        GameEngine.skewLayerA = v;
        break;
      case 12:
        GameEngine.skewLayerB = v;
        break;
      case 13:
        GameEngine.drawSkewLayers = on;
        break;
      case 14:
        GameEngine.paletteMode = v;
        break;
      case 15:
        GameEngine.paletteId = v;
        break;
      case 16:
        GameEngine.paletteCount = v;
        break;
      case 17:
        GameEngine.blockState = v;
        break;
      case 18:
        GameEngine.showTilesPending = on;
        break;
      case 19:
        GameEngine.hideTilesPending = on;
        break;
      case 20:
        GameEngine.minLoadTime = v;
        break;
      case 21:
        GameEngine.ignoreDirty = (byte) v;
        break;
      case 22:
        GameEngine.paintR = (short) v;
        break;
      case 23:
        GameEngine.paintG = (short) v;
        break;
      case 24:
        GameEngine.paintB = (short) v;
        break;
      case 25:
        GameEngine.textStyle = (byte) v;
        break;
      case 26:
        GameEngine.wrapIndentPx = v;
        break;
      default:
        GameEngine.wrapIndentHeight = v;
        break;
    }
  }

  /**
   * Sets the target's clip to the rectangle cut by the clip that draw commands 13 and 16 set
   * (equal corners: no clip) and answers whether anything is left.
   */
  public static boolean clipTo(Renderer target, int x, int y, int w, int h) {
    int left = x;
    int top = y;
    int right = x + w;
    int bottom = y + h;
    if (GameEngine.clipX1 != GameEngine.clipX2 || GameEngine.clipY1 != GameEngine.clipY2) {
      left = Math.max(left, GameEngine.clipX1);
      top = Math.max(top, GameEngine.clipY1);
      right = Math.min(right, GameEngine.clipX2);
      bottom = Math.min(bottom, GameEngine.clipY2);
    }
    if (right <= left || bottom <= top) {
      return false;
    }
    target.setClip(left, top, right - left, bottom - top);
    return true;
  }

  /**
   * Draws the sprite with its anchor at (x, y); mirrored flips it left-right about the anchor.
   */
  public void drawSprite(Renderer target, int id, int x, int y, boolean mirrored) {
    int[] s = sprites[id];
    Image img = GameEngine.images[s[0]];
    int left = mirrored ? x - (s[3] - s[5]) : x - s[5];
    int top = y - s[6];
    if (!clipTo(target, left, top, s[3], s[4])) {
      return;
    }
    if (mirrored) {
      target.drawImage(img, left - (img.getWidth() - s[1] - s[3]), top - s[2], 1, true);
    } else {
      target.drawImage(img, left - s[1], top - s[2], 0, true);
    }
  }

  /**
   * Draws the sprite scaled and turned about its anchor moved by (paramA, paramB), which lands on
   * (x, y).
   */
  public void drawTransformed(Renderer target, int id, int x, int y, int rotation, int scaleX, int scaleY,
                              int paramA, int paramB, boolean mirrored) {
    int[] s = sprites[id];
    target.drawRegion(GameEngine.images[s[0]], x, y, s[1], s[2], s[3], s[4], rotation, mirrored ? -scaleX : scaleX,
            scaleY, s[5] + paramA, s[6] + paramB, 0);
  }
}
