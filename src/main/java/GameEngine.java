/*
 * Runs a tile-map game engine through static state. loadLevel loads scripts, text, tile set images
 * and level maps in stages, and reports progress through setState, which repaints the loading
 * screen and starts or stops a LoaderThread. Tile maps are painted into a wrapping off-screen
 * buffer by drawTilesNormal, drawTilesScroll or drawTilesSkew through drawCell and drawTile, and
 * drawBackground copies that buffer to the screen around a dirty rectangle. Scripts queue drawing
 * as bit-packed commands with the write methods; resetBitState must run before a frame is queued,
 * and paint then calls runScript, which ends the queue and plays it back. Texts come from a packed
 * file or the script runtime, are measured and cached by updateTextCache, and are drawn with
 * bitmap fonts that act on inline control characters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameEngine {

  public static String exceptionMessage = "";
  public static String statusText = "";
  /**
   * When true, loadLevel keeps the images arrays and the recorded level index. updateFlags runs a
   * script frame and the scroll on each call, and getTileIndex remaps tiles through script arrays.
   * Playback shifts world coordinates by the scroll position and reads runtime strings from
   * private copies.
   */
  public static boolean remapEnabled = false;
  public static boolean flagB = false;
  public static boolean flagC = false;
  public static boolean flagD = false;
  public static int counterA = 0;
  /**
   * Set to 8 by requestExit together with stopping the main loop; starts at -1.
   */
  public static int exitCode = -1;
  /**
   * While true, paint draws nothing at all.
   */
  public static boolean stopRequested = false;
  public static int counterC = 0;
  /**
   * One-shot requests applied by updateFlags: showTilesPending makes hideTiles true and
   * hideTilesPending makes it false, and each request clears itself. When both are set in one
   * call, hideTilesPending wins because it is handled second.
   */
  public static boolean showTilesPending = false;
  public static boolean hideTilesPending = false;
  /**
   * While true, paint skips the tile background and the skew layer drawn between the two script
   * passes.
   */
  public static boolean hideTiles = false;
  public static int lastIndexD = -1;
  /**
   * Only the value 999 makes saveRegistry store a 1 in the flag byte that loadRegistry reads back
   * into registryFlagA.
   */
  public static int registryFlagE = -1;
  public static boolean registryFlagA = false;
  public static boolean registryFlagB = false;
  public static int registryValue = -1;
  public static String deviceName = "motorola k3";
  public static boolean flagK = false;
  public static long timerBase = 0L;
  public static int scaleFactor = 1;
  public int instanceCounter = 0;
  public static int counterI = 0;
  static String userAgent = "MOT-K3/99.10.00R BER2.2 Mozilla/4.0 (compatible; MSIE 6.0; 12003109) ";
  static int counterJ = 0;
  /**
   * First field of the stored record, read by loadRegistry and written back unchanged by
   * saveRegistry.
   */
  static int registryStamp = -1;
  public static int loadPhase;
  /**
   * Any non-zero value makes drawCell draw nothing, and makes drawBackground copy the whole buffer
   * at the origin without scrolling or dirty handling.
   */
  public static int blockState;
  public static boolean flagL = false;
  /**
   * Images addressed by index in played-back commands 17, 27, 29 and 31. Commands 17, 27 and 31
   * skip null entries and out-of-range indices; command 29 expects the indexed entry to exist.
   */
  public static Image[] images = null;
  public static boolean[] imageLoaded = null;
  /**
   * Script replayed by renderFrame. loadLevel restarts it instead of reloading when both the
   * script name and the text file name hash to the values already in cacheKeys.
   */
  public static Script levelScript;
  /**
   * Loaded by loadLevel from bootScriptName before the level script, and dropped again at the end
   * of the load.
   */
  public static Script bootScript;
  public static short shortCounter;
  /**
   * Makes the next setScrollTarget in view modes 1 and 5 snap the view to the target; loadLevel
   * sets it so the first position after a load snaps.
   */
  public static boolean jumpPending;
  public static Random random = new Random();
  /**
   * Forces drawTilesNormal and drawTilesSkew to repaint the buffer even when the scroll position
   * is unchanged; setScrollTarget sets it on a snap.
   */
  public static boolean redrawPending;
  public static int levelScale = 1;
  /**
   * Stage reached inside loadLevel, -1 outside of it. stopWithError appends it to the error
   * message, so a failure shows where loading stopped.
   */
  public static int loadStep = -1;
  public static int[] spareInts = new int[5];
  public static int[] spareInts2 = new int[5];
  public static boolean flagO = false;
  /**
   * Width in pixels of the left indent wrapText adds to lines while the height of the lines
   * already produced is below wrapIndentHeight. Both values are reset to 0 at the end of every
   * wrapText call.
   */
  public static int wrapIndentPx;
  public static int wrapIndentHeight;
  public static boolean flagP = false;
  public static int colorIndex;
  public static int colorR;
  public static int colorG;
  public static int colorB;
  public static int colorA;
  /**
   * Minimum time in milliseconds that loadLevel keeps the loading screen up, counted from the
   * start of the load; reset to 0 once a load finishes.
   */
  public static int minLoadTime = 0;
  public static boolean loadingActive = false;
  /**
   * Loading progress last passed to setState: 0 starts the loader thread and 101 ends it. Values
   * in between are progress steps, such as 5 to 97 from loadLevel or up to 59 from loadTextFile.
   */
  public static int currentState;
  public static boolean flagR = false;
  /**
   * setState does nothing unless loaderActive or runnerActive is true; state 101 and the end of a
   * self-started loadTextFile clear these flags together.
   */
  public static boolean runnerActive;
  public static boolean loaderBusy;
  public static boolean loaderActive;
  public static boolean pendingWait;
  public static String tempString = "";
  public static int scratchY = 0;
  public static int scratchZ = 0;
  public static int scratchA = 0;
  public static int scratchB;
  public static int scratchC;
  public static int scratchD;
  public static boolean flagW;
  public static int scratchE;
  public static int scratchF;
  public static short spareShortB;
  public static short spareShortC;
  public static short spareShortD;
  /**
   * Forces a full redraw of the tile buffer: drawTilesScroll falls back to drawTilesNormal while
   * it is set, and the full redraw clears it.
   */
  public static boolean viewportDirty;
  /**
   * Scrolling behaviour: modes 0 and 4 ease the view toward its target, 1 and 5 jump to it, and 2
   * draws an unscrolled map centred in the view. The bit with value 4 enables per-row skew when
   * skewPhase is positive.
   */
  protected static int viewMode;
  public static int colorMask = 65535;
  public static int scaleUnit = 1;
  public static boolean flagY = false;
  public static boolean flagZ = false;
  /**
   * paletteMode 0 remaps the row index through script array paletteId. Mode 2 remaps the column
   * index through a per-palette array from tilePaletteMap, or through paletteId. Both modes need
   * paletteCount to be positive, and the remap itself also needs remapEnabled.
   */
  public static int paletteCount;
  public static int paletteId;
  public static int paletteMode;
  /**
   * Base layer map in row-major order; loadLevelData fills exactly one of tileTypes and tileData,
   * and tilesAreBytes says which. A byte holds a 2-bit transform above a 6-bit tile id; a short
   * holds a 2-bit transform above a 14-bit id.
   */
  public static byte[] tileTypes;
  public static short[] tileData;
  public static boolean tilesAreBytes;
  /**
   * One flag byte per map cell, all zero when the level file has no flag block.
   */
  public static byte[] tileFlags;
  /**
   * Size of the drawing area in pixels. The clip margins are subtracted from it to get
   * visibleWidth and visibleHeight, and command 29 temporarily replaces it with an image's size.
   */
  public static int viewWidth;
  public static int viewHeight;
  public static int cfgOriginX;
  public static int cfgOriginY;
  public static int spareQ;
  public static int spareR;
  public static int spareS;
  public static int spareT;
  /**
   * True when no tile set is named or the name is "*"; loadLevel then lays out a placeholder 100
   * by 100 map of 16 pixel tiles, and no tiles are drawn.
   */
  public static boolean noTileSet = true;
  public static int visibleWidth;
  public static int visibleHeight;
  /**
   * Margins in pixels between the view edge and the visible map area, derived from the inset
   * values by computeLayout while insetDirty is set.
   */
  public static short clipLeft;
  public static short clipTop;
  public static short clipRight;
  public static short clipBottom;
  /**
   * Requested margins; when insetScaled is set they are in units of 1/64 tile, so 64 means one
   * whole tile.
   */
  public static short insetLeft;
  public static short insetTop;
  public static short insetRight;
  public static short insetBottom;
  public static boolean insetDirty;
  public static boolean insetScaled;
  /**
   * Screen rectangle, set by command 12, that the background copy leaves out and that command 17
   * draws around; all four zero means none. computeLayout clears it.
   */
  public static short dirtyLeft;
  public static short dirtyTop;
  public static short dirtyRight;
  public static short dirtyBottom;
  /**
   * When non-zero, command 17 ignores the dirty rectangle and draws the whole image.
   */
  public static byte ignoreDirty = 0;
  /**
   * Colour appended to recorded rectangle, ellipse and line commands by writeShapeDraw and
   * writeGradientDraw.
   */
  public static short paintR = 255;
  public static short paintG = 255;
  public static short paintB = 255;
  /**
   * Map size in tiles; tileStride and tileRows copy it, and tileCount is their product.
   */
  public static int levelWidth;
  public static int levelHeight;
  public static int tileStride;
  public static int tileRows;
  public static int tileCount;
  /**
   * Map size in pixels, tiles times tile size.
   */
  public static int levelPixelWidth;
  public static int levelPixelHeight;
  public static int tileWidth;
  public static int tileHeight;
  /**
   * Visible size, plus one tile when it is not a multiple of the tile size; for example 170 with
   * 16 pixel tiles gives 186, while 176 stays 176.
   */
  public static int drawWidthAligned;
  public static int drawHeightAligned;
  /**
   * Limits for the view centre in 1/128 pixel units, half the visible size in from each map edge,
   * so the view stays inside the map when the map is larger than the view.
   */
  public static int scrollMinX;
  public static int scrollMaxX;
  public static int scrollMinY;
  public static int scrollMaxY;
  /**
   * Number of whole tiles in the aligned draw area, the aligned size divided by the tile size.
   */
  public static int tilesAcross;
  public static int tilesDown;
  /**
   * Size of the wrapping tile buffer: one tile more than tilesAcross and tilesDown in each
   * direction, so a partly scrolled view still fits.
   */
  public static int bufTilesX;
  public static int bufTilesY;
  public static int bufPixelW;
  public static int bufPixelH;
  /**
   * Number of tile columns in the tile set image, the base image and the overlay image; tile n of
   * an image sits at column n modulo this count and row n divided by it.
   */
  public static int tileSetTilesAcross;
  public static int baseTilesAcross;
  /**
   * Tiles held by the base image: tile ids below this count come from the base image, and ids from
   * it upward come from the tile set image.
   */
  public static int baseTileCount;
  /**
   * Top-left of the visible map area in map pixels, derived from the view centre.
   */
  public static int scrollX;
  public static int scrollY;
  /**
   * Scroll position at the last full redraw, used to skip redraws when nothing moved.
   */
  public static int lastScrollX;
  public static int lastScrollY;
  /**
   * View centre and its target in 1/128 pixel units; deltaX and deltaY hold the remaining distance
   * during easing.
   */
  public static int curX;
  public static int curY;
  public static int targetX;
  public static int targetY;
  public static int deltaX;
  public static int deltaY;
  /**
   * Divisor for easing: each update moves the view by one eighth of the remaining distance.
   */
  public static int scrollEase = 8;
  public static int halfVisibleW;
  public static int halfVisibleH;
  /**
   * Half the visible size in 1/128 pixel units, subtracted from the centre to get the top-left
   * scroll position.
   */
  public static int centerOffX;
  public static int centerOffY;
  /**
   * Tile images: the base image holds the first baseTileCount tiles and the tile set image holds
   * the rest. When no base image exists, drawTile takes every tile from the tile set image.
   */
  public static Image baseImage;
  public static Image tileSetImage;
  /**
   * Set by setScrollTarget. updateScroll only moves the view and redraws tiles while it is set,
   * and loadLevel clears it.
   */
  public static boolean scrollChanged = false;
  /**
   * When set, paint plays the script twice around the skew layer: first with world-coordinate
   * commands skipped, then with screen-coordinate ones skipped.
   */
  public static boolean drawSkewLayers = false;
  public static boolean flagG2 = false;
  /**
   * Names of resources for the next loadLevel, without path or extension. "*" in the tile set,
   * base set, override or detail name means none. loadLevel clears tileSetName and bootScriptName
   * once used.
   */
  public static String textFileName = "text.txt";
  public static String tileSetName;
  public static String baseSetName;
  public static String scriptName;
  public static String bootScriptName;
  public static String tileSetOverride;
  public static String overlayLevelName;
  public static String extraSetName;
  public static String overlaySetName;
  public static String overlayDetailName;
  // 0 tile set name, 1 base set name, 2 script name, 5 overlay set name, 6 overlay detail name, 7 level index, 8 tile set override, 9 text file name
  public static int[] cacheKeys;
  /**
   * Clip rectangle kept by commands 13 and 16 and saved or restored by command 24; equal corners
   * mean no clip.
   */
  public static int clipX1;
  public static int clipY1;
  public static int clipX2;
  public static int clipY2;
  public static int savedClipX1;
  public static int savedClipY1;
  public static int savedClipX2;
  public static int savedClipY2;
  public static int spareAR;
  public static int spareAS;
  public static int spareAT;
  /**
   * Thread started at state 0 and finished at state 101 by setState.
   */
  public static LoaderThread loaderThread;
  /**
   * Second map layer, read with mode 1 by loadLevelData. When twoLayers and overlayEnabled are
   * set, it is drawn beneath the base tile of each cell.
   */
  public static byte[] overlayTileTypes;
  public static short[] overlayTileData;
  public static boolean overlayUsesBytes;
  public static boolean overlayEnabled;
  public static boolean overlayDetailEnabled;
  public static Image overlayImage;
  public static int overlayTilesAcross;
  /**
   * Bitmap fonts indexed by text style; text drawing falls back to font 0 for a bad index.
   */
  public static BitmapFont[] fonts;
  /**
   * Settings read by loadConfig, which sets its own defaults when no config file exists.
   */
  public static boolean cfgFlagK = false;
  public static int cfgSizeA = 10;
  public static int cfgSizeB = 70;
  public static int scrollOffset = 0;
  public static int cfgSizeD = 15000;
  public static int cfgSizeE = 500;
  public static boolean cfgFlagL = true;
  public static String gameTitle = "";
  public static boolean cfgFlagM = false;
  /**
   * 2 when the config flag read into cfgFlagM is set, otherwise 1.
   */
  public static int frameMultiplier = 1;
  /**
   * When set, the text file stores each character in two bytes instead of one mapped byte.
   */
  public static boolean wideText = false;
  /**
   * Enables the overlay layer; loadConfig reads it and turns it off when no config file exists.
   */
  public static boolean twoLayers = true;
  public static int cfgSpeedA = 60;
  public static int cfgSpeedB = 60;
  public static int cfgBufferSize = 5120;
  public static int cfgUnused = 0;
  public static int cfgRepeat = 10;
  public static int color1R = 255;
  public static int color1G = 255;
  public static int color1B = 255;
  public static int color2R = 255;
  public static int color2G = 255;
  public static int color2B = 255;
  public static int color3R = 255;
  public static int color3G = 0;
  public static int color3B = 0;
  public static int color4R = 255;
  public static int color4G = 0;
  public static int color4B = 0;
  public static boolean cfgFlagP = true;
  public static int cfgLevelA = 1;
  public static int cfgLevelB = 30;
  public static int cfgLevelC = 30;
  public static int cfgLevelD = 10;
  public static int cfgLevelE = 3;
  private static final char[] hexDigits =
          {
                  '0', '1', '2', '3', '4', '5', '6', '7',
                  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
          };
  /**
   * Fallback values for getProperty, filled from index 0 by putOverride; the first null key ends
   * the list.
   */
  public static String[] overrideKeys = new String[50];
  public static String[] overrideValues = new String[50];
  /**
   * Shown by showLoading while it waits; messageText holds the text.
   */
  public static boolean messageVisible = false;
  public static String messageText;
  public static String outOfSpaceMessage = "Not enough diskspace space.\nPlease free some memory.";
  public static String noPackageMessage = "No matching package found.";
  public static String deviceLimitsMessage = "Checking device limits now.\nIn case of freeze please restart application.\n";
  /**
   * Set when an image could not be created even after a retry; stopWithError then puts a marker in
   * front of the error.
   */
  public static boolean outOfMemory = false;
  private static boolean flagV = false;
  public static int debugCounter = 0;
  static int auxCounter = 0;
  public static boolean flagS2 = false;
  /**
   * Tile coordinates of the buffer's top-left tile now and at the previous draw; drawTilesScroll
   * compares them to find the columns and rows that came into view.
   */
  private static int curTileX;
  private static int curTileY;
  private static int prevTileX;
  private static int prevTileY;
  /**
   * Off-screen image large enough for bufTilesX by bufTilesY tiles, used as a ring: outside view
   * mode 2, map tile (x, y) lives in buffer cell (x mod bufTilesX, y mod bufTilesY). drawTarget
   * draws into it.
   */
  protected static Image drawBuffer = null;
  protected static Renderer drawTarget;
  /**
   * Raw map value last drawn into each buffer cell, -1 when the cell is empty, so drawCell can
   * skip cells that would not change. cellOverlayIds does the same for the overlay layer.
   */
  public static short[] cellTileIds;
  public static short[] cellOverlayIds;
  /**
   * Pairs of a palette index and a script array id, searched by getTileIndex in palette mode 2.
   */
  public static int[] tilePaletteMap;
  /**
   * Skew is active when skewPhase is positive and viewMode has the bit with value 4. skewLayerA
   * and skewLayerB name script arrays of rows drawn on top: A after the background, B between the
   * two script passes.
   */
  public static int skewPhase;
  public static int skewLayerA;
  public static int skewLayerB;
  public static boolean textLoaded;
  public static String currentTextFile;
  public static int textEntryCount;
  /**
   * Start of each text in textChars, with one extra entry, so text i spans textOffsets[i] up to
   * textOffsets[i + 1].
   */
  public static int[] textOffsets;
  public static char[] textChars;
  /**
   * Per-text width, height and flags cached by updateTextCache; a width of -1 means the entry must
   * be measured again.
   */
  public static short[] textWidthCache;
  private static short[] textHeightCache;
  private static byte[] textCacheFlags;
  /**
   * Font index that widths and heights are measured with; a cached entry whose low five flag bits
   * differ is measured again.
   */
  public static byte textStyle;
  /**
   * Effect selected by the last 0xAC code seen, stored as the following character minus 52.
   */
  public static byte textEffect;
  /**
   * While set, negative text indices read the private copies in overrideTexts instead of the
   * script runtime's strings; runScript sets it for playback when remapEnabled holds.
   */
  public static boolean textOverrideActive;
  /**
   * Built on first use by initCharTable: entry i is the character for byte code i + 127.
   */
  private static char[] charMap = null;
  /**
   * Parallel to extendedBytes. encodeText writes character j as the byte sequence in
   * extendedBytes[j], and decodeText maps a byte back by comparing it with the first byte of each
   * sequence.
   */
  private final static char[] extendedChars =
          {
                  0x0104, 0x0105, 0x0106, 0x0107, 0x010c, 0x010d, 0x010e, 0x010f,
                  0x0110, 0x0111, 0x0118, 0x0119, 0x011a, 0x011b, 0x011e, 0x011f,
                  0x0130, 0x0131, 0x0132, 0x0133, 0x013a, 0x013d, 0x013e, 0x0141,
                  0x0142, 0x0143, 0x0144, 0x0147, 0x0148, 0x0150, 0x0151, 0x0152,
                  0x0153, 0x0154, 0x0155, 0x0158, 0x0159, 0x015a, 0x015b, 0x015e,
                  0x015f, 0x0170, 0x0171, 0x0160, 0x0161, 0x0164, 0x0165, 0x016e,
                  0x016f, 0x0178, 0x0179, 0x017a, 0x017b, 0x017c, 0x017d, 0x017e,
                  0x0401, 0x0451, 0x2026, 0x20ac, 0x2010, 0x2011, 0x2012, 0x2013,
                  0x2014, 0x2015, 0x2018, 0x2019, 0x201a, 0x201b, 0x201c, 0x201d,
                  0x201e, 0x201f, 0x2024, 0x2025, 0x00a3, 0x00a4
          };
  private final static int extendedBytes[][] =
          {
                  {0x80},
                  {0x81},
                  {0x82},
                  {0x83},
                  {0x84},
                  {0x85},
                  {0x86},
                  {0x64, 0x27},
                  {0x87},
                  {0x88},
                  {0x89},
                  {0x8a},
                  {0x8b},
                  {0x8c},
                  {0x8d},
                  {0x8e},
                  {0xb9},
                  {0x8f},
                  {0x49, 0x4a},
                  {0x69, 0x6a},
                  {0xcd},
                  {0x4c, 0x27},
                  {0x6c, 0x27},
                  {0x90},
                  {0x91},
                  {0x92},
                  {0x93},
                  {0x94},
                  {0x95},
                  {0xd5},
                  {0xd6},
                  {0xd0},
                  {0xf0},
                  {0x96},
                  {0x97},
                  {0x98},
                  {0x99},
                  {0x9a},
                  {0x9b},
                  {0x9c},
                  {0x9d},
                  {0x9e},
                  {0x9f},
                  {0xa2},
                  {0xa3},
                  {0xa5},
                  {0x74, 0x27},
                  {0xb2},
                  {0xb3},
                  {0xb8},
                  {0xa7},
                  {0xaf},
                  {0xae},
                  {0xab},
                  {0xb5},
                  {0xb6},
                  {0xbd},
                  {0xbe},
                  {0x2e, 0x2e, 0x2e},
                  {0x7f},
                  {0x2d},
                  {0x2d},
                  {0x2d},
                  {0x2d},
                  {0x2d},
                  {0x2d},
                  {0x27},
                  {0x27},
                  {0x27},
                  {0x27},
                  {0x22},
                  {0x22},
                  {0x22},
                  {0x22},
                  {0x2e},
                  {0x2e, 0x2e},
                  {0xbe},
                  {0xbd},
          };
  /**
   * Queue of recorded draw commands, packed low bit first into 32-bit words; writeBits doubles it
   * when it is full.
   */
  public static int[] bitBuffer;
  public static int bitBufferCapacity = 2000;
  /**
   * Copies of runtime strings and their cached metrics, taken by writeTextDraw so playback draws a
   * text as it was when queued. writeTextDraw does not fill slot 0, and overrideCount is the next
   * free slot.
   */
  public static char[][] overrideTexts = new char[500][];
  public static short[] overrideWidths = new short[500];
  public static short[] overrideHeights = new short[500];
  public static byte[] overrideFlags = new byte[500];
  public static int overrideCount;
  /**
   * Read and write cursor over bitBuffer: the word index, the bit position within the word, and
   * the word being filled or read.
   */
  public static int bitWordIndex;
  public static int bitOffset;
  public static int bitWord;
  /**
   * Last mix written by writeMix, so a repeat is not queued again.
   */
  private static short lastMixA;
  private static short lastMixB;
  private static int resetMarker;
  private static short lastOpA;
  private static short lastOpB;
  /**
   * Set by paint: 0 plays every command, 1 skips world-coordinate drawing and 2 skips
   * screen-coordinate drawing.
   */
  public static int drawPass;
  /**
   * mainTarget is the renderer runScript was given; layerTarget draws into an image selected by
   * command 29.
   */
  static Renderer layerTarget;
  static Renderer mainTarget;


  /**
   * Returns true for every level and argument, so loadLevel does not reach its failure branch
   * here.
   */
  public static boolean canLoad(int levelIndex, int unusedParam) {
    return true;
  }

  /**
   * Records a loading progress state and repaints synchronously so the loading screen shows it at
   * once. State 0 starts a LoaderThread at maximum priority; state 101 finishes and drops it and
   * clears the loader flags. Every accepted call then pauses about 30 milliseconds, yielding and
   * sleeping in 15 millisecond steps so other threads get time, and an interruption ends the pause
   * early. Calls are ignored while neither loaderActive nor runnerActive is set.
   */
  public static void setState(int newState) {
    if (!loaderActive && !runnerActive) {
      return;
    }
    currentState = newState;

    // serviceRepaints blocks until the pending paint has run, so the new state is on screen before
    // loading continues.
    CGame.canvas.repaint();
    CGame.canvas.serviceRepaints();

    if (newState == 0) {
      loaderThread = new LoaderThread();
      loaderThread.setPriority(Thread.MAX_PRIORITY);
      loaderThread.start();
    } else if (newState == 101) {
      if (loaderThread != null) {
        loaderThread.finish();
        loaderThread = null;
      }
      pendingWait = false;
      runnerActive = false;
      loaderActive = false;
      loaderBusy = false;
    }

    try {
      long endTime = System.currentTimeMillis() + 30L;
      while (System.currentTimeMillis() <= endTime) {
        Thread.yield();
        Thread.sleep(15L);
      }
      return;
    } catch (Exception ex) {
    }
  }

  /**
   * Loads a level in numbered stages, each recorded in loadStep: boot script, level script and
   * text, overlay image and map, tile set image and map, base image, and the tile buffer. Progress
   * goes to setState as 0, 5, 20, 40, 80, 85, 90, 95, 97, 100 and 101. Images and scripts whose
   * names hash to the values in cacheKeys are kept. A failure goes through stopWithError, which
   * stops the main loop, and the method returns early. When done, it clears tileSetName, the boot
   * script and the loading flags.
   */
  public static void loadLevel(int levelId, int unusedParam) {
    long startTime = System.currentTimeMillis();
    loadingActive = true;
    setState(0);

    ImageRenderer.releaseCaches();
    loadStep = 0;
    GameState.frameCounter = 0;
    loadPhase = 1;
    blockState = 0;
    // The clip margins are zeroed here, and computeLayout rebuilds them only when insetDirty is
    // set.
    clipBottom = 0;
    clipLeft = 0;
    clipRight = 0;
    clipTop = 0;
    // Images loaded by scripts survive a level change only while remapEnabled holds.
    if (!remapEnabled) {
      images = null;
      imageLoaded = null;
    }
    noTileSet = false;

    loadStep = 1;
    if (bootScriptName != null) {
      if (bootScript != null) {
        bootScript.unload();
      }
      bootScript = null;
      // Saves the three loader flags around the Script constructor and restores them afterwards,
      // so the load continues with the same flags whatever the constructor does.
      boolean runnerActiveTmp = runnerActive;
      boolean loaderActiveTmp = loaderActive;
      boolean loaderBusyTmp = loaderBusy;
      bootScript = new Script(bootScriptName, true);
      runnerActive = runnerActiveTmp;
      loaderActive = loaderActiveTmp;
      loaderBusy = loaderBusyTmp;
      bootScriptName = null;
    }

    loadStep = 2;
    tilePaletteMap = null;
    setState(5);

    // Repeated garbage collection requests after references such as the palette map are dropped,
    // before the large loads below.
    System.gc();
    System.gc();
    System.gc();

    loadStep = 3;
    // The level id is recorded in cacheKeys only when images are not kept across levels.
    if (!remapEnabled) {
      if (!canLoad(levelId, 0)) {
        stopWithError("Loading scripts failed.");
        return;
      }
      cacheKeys[7] = levelId;
    }
    setState(20);

    loadStep = 4;
    GameState.gameMode = 2;
    drawBuffer = null;
    drawTarget = null;

    loadStep = 5;
    // With the same script and the same text file, the loaded script restarts. Otherwise a new
    // Script is built and told whether only the text file changed: an unchanged script with a new
    // text file passes true, a new script passes false.
    if (scriptName != null) {
      int scriptHash = scriptName.hashCode();
      int textHash = textFileName.hashCode();

      if (scriptHash == cacheKeys[2] && textHash == cacheKeys[9]) {
        levelScript.restart();
      } else {
        if (levelScript != null) {
          levelScript.unload();
        }
        levelScript = null;
        levelScript = new Script(scriptName, scriptHash == cacheKeys[2]);

        // When CGame.running has been cleared, for example by stopWithError, the load stops here.
        if (!CGame.running) {
          return;
        }

        setState(40);
        // Text is loaded only when fonts exist to draw it; the cache keys are updated in either
        // case.
        if (fonts != null && fonts.length > 0) {
          loadTextFile(textFileName);
        }
        cacheKeys[2] = scriptHash;
        cacheKeys[9] = textHash;
      }
    }

    loadStep = 6;
    setState(80);
    jumpPending = true;

    // The overlay image is reloaded only when its set name or detail name changed; a missing or
    // "*" detail name counts as -1. The overlay map itself is read on every load.
    if (twoLayers && overlayEnabled) {
      int overlayHash = overlaySetName.hashCode();
      int detailHash = -1;
      if (overlayDetailName != null && !overlayDetailName.equals("*")) {
        detailHash = overlayDetailName.hashCode();
      }

      if (overlayHash != cacheKeys[5] || detailHash != cacheKeys[6]) {
        loadStep = 7;
        overlayImage = loadImage("/" + overlaySetName + ".png",
                overlayDetailEnabled ? "/" + overlayDetailName + ".png" : null);
        if (overlayImage == null) {
          stopWithError("Failed to load botlay set. Maybe inking failed? Check palettes!");
          return;
        }
        loadStep = 8;
      }
      cacheKeys[5] = overlayHash;
      cacheKeys[6] = detailHash;

      loadLevelData(overlayLevelName, 1, 0);

      loadStep = 9;
    } else {
      overlayImage = null;
      cacheKeys[5] = -1;
      cacheKeys[6] = -1;
    }

    setState(85);

    String levelDataName;
    int tileSetHash = -1;
    int baseSetHash = -1;
    int levelDataHash = -1;

    // The override, when given, names the level map file while tileSetName still names the image;
    // the hashes of both decide whether the tile set is reloaded.
    if (tileSetOverride != null && !tileSetOverride.equals("*")) {
      levelDataName = tileSetOverride;
    } else {
      levelDataName = tileSetName;
    }
    if (tileSetName != null && !tileSetName.equals("*")) {
      tileSetHash = tileSetName.hashCode();
      noTileSet = false;
    } else {
      noTileSet = true;
    }

    if (baseSetName != null) {
      baseSetHash = baseSetName.hashCode();
    }
    if (levelDataName != null) {
      levelDataHash = levelDataName.hashCode();
    }
    boolean tileSetReloaded = false;
    if (tileSetHash != cacheKeys[0] || levelDataHash != cacheKeys[8]) {
      tileSetImage = null;

      // Only a real tile set name loads an image; with none, the cache key records -1.
      if (!noTileSet) {
        tileSetImage = loadImage("/" + tileSetName + ".png", null);
        if (tileSetImage == null) {
          stopWithError("Failed to load tileset " + tileSetName);
        }

        loadStep = 10;
        if (tileSetImage == null) {
          stopWithError("Failed to load tileset " + tileSetName);
          return;
        }
      }

      cacheKeys[0] = tileSetHash;
      cacheKeys[8] = levelDataHash;
      tileSetReloaded = true;
    }
    setState(90);

    // The map file sets the tile size, which computeLayout and the tile counts per image row below
    // depend on, so it must be read first.
    if (!noTileSet) {
      loadStep = 11;
      if (loadLevelData(levelDataName, 0, 0)) {
        loadStep = 12;
        computeLayout();
        loadStep = 13;
        tileSetTilesAcross = tileSetImage.getWidth() / tileWidth;
        if (twoLayers && overlayEnabled) {
          overlayTilesAcross = overlayImage.getWidth() / tileWidth;
        }
      }
    } else {
      // Placeholder layout when no tile set is named, so the scroll limits and view sizes are
      // still defined.
      tileWidth = 16;
      tileHeight = 16;
      levelWidth = 100;
      levelHeight = 100;
      tileStride = 100;
      tileRows = 100;
      computeLayout();
    }

    // The base image is loaded with the tile set file as its second name. It is reloaded whenever
    // the tile set was reloaded, even if its own name is unchanged.
    if (baseSetName != null && !baseSetName.equals("*")) {
      if (baseSetHash != cacheKeys[1] || tileSetReloaded) {
        String tileSetFile = null;
        if (tileSetName != null && !tileSetName.equals("*")) {
          tileSetFile = "/" + tileSetName + ".png";
        }

        loadStep = 12;
        baseImage = loadImage("/" + baseSetName + ".png", tileSetFile);
        loadStep = 13;
        if (baseImage == null) {
          stopWithError("loading of baseset failed");
          return;
        }
        // For example, a base image 64 pixels wide and 48 high with 16 pixel tiles gives 4 tiles
        // across and 4 * 48 / 16 = 12 tiles.
        baseTilesAcross = baseImage.getWidth() / tileWidth;
        baseTileCount = baseTilesAcross * baseImage.getHeight() / tileHeight;
      }
    } else {
      baseTilesAcross = 0;
      baseTileCount = 0;
    }
    cacheKeys[1] = baseSetHash;

    // A tile set image one pixel wide is treated as no tile set image, and the next level that
    // names it reads it again.
    if (tileSetImage != null && tileSetImage.getWidth() == 1) {
      tileSetImage = null;
      cacheKeys[0] = -1;
    }

    setState(95);

    // The tile buffer is sized from computeLayout's results, so it is created only after the
    // layout is known.
    if (!noTileSet) {
      loadStep = 14;
      initBuffers();
      loadStep = 15;
    } else {
      cellTileIds = null;
      cellOverlayIds = null;
      drawBuffer = null;
    }
    setState(97);
    loadStep = 20;
    scrollChanged = false;
    drawSkewLayers = false;

    loadStep = 23;

    loadStep = 24;
    // While a loader is showing, holds the loading screen until minLoadTime has passed since the
    // load began, checking every 50 milliseconds.
    if (loaderActive || runnerActive || pendingWait) {
      setState(100);
      while (System.currentTimeMillis() - startTime < minLoadTime) {
        try {
          Thread.sleep(50L);
        } catch (Exception ex) {
        }
      }
    }
    setState(101);

    if (bootScript != null) {
      bootScript = null;
    }
    tileSetName = null;
    loadingActive = false;
    runnerActive = false;
    minLoadTime = 0;
    pendingWait = false;

    // Input is ignored for 200 milliseconds after loading and the key state is reset, so a key
    // held during loading does not act on the new level.
    GameState.inputBlockedUntil = System.currentTimeMillis() + 200L;
    GameState.resetInput(false);

    loadStep = -1;
  }

  /**
   * Adds a fallback value for getProperty in the first free slot. Returns true when the value is
   * stored, or when the same String object is already a key, in which case its value stays as it
   * was. Returns false when all 50 slots are taken. Keys are compared by reference here but by
   * content in getProperty.
   */
  public static boolean putOverride(String varId, String varVal) {
    int freeSlot = -1;
    for (int offset = 0; offset < overrideKeys.length; offset++) {
      if (overrideKeys[offset] == null) {
        freeSlot = offset;
        break;
      }
      if (varId == overrideKeys[offset]) {
        return true;
      }
    }

    if (freeSlot == -1) {
      return false;
    }
    overrideKeys[freeSlot] = varId;
    overrideValues[freeSlot] = varVal;
    return true;
  }

  /**
   * Looks a name up first among the application properties, then among the putOverride fallbacks,
   * and returns the name itself when neither has a value. An empty application property counts as
   * missing. TEXT_GAME_VERSION is read as MIDlet-Version.
   */
  public static String getProperty(String varId) {
    if (varId.compareTo("TEXT_GAME_VERSION") == 0) {
      varId = "MIDlet-Version";
    }

    String varVal = CGame.midlet.getAppProperty(varId);
    if (varVal != null && varVal.length() > 0) {
      return varVal;
    }

    for (int offset = 0; offset < overrideKeys.length; offset++) {
      if (overrideKeys[offset] == null) {
        return varId;
      }
      if (varId.compareTo(overrideKeys[offset]) == 0) {
        return overrideValues[offset];
      }
    }
    return varId;
  }

  /**
   * Replaces every $(name) with getProperty(name), scanning left to right; for example
   * "v$(A).$(B)", with A giving 1 and B giving 2, becomes "v1.2". An unclosed "$(" ends the scan
   * and the rest is copied unchanged, and with no complete reference the original string is
   * returned. Replaced values are not scanned again.
   */
  public static String expandVariables(String rawValue) {
    int scanOffset = 0;

    String resultBuffer = "";
    do {
      int position;

      if ((position = rawValue.indexOf("$(", scanOffset)) == -1) {
        break;
      }
      int closingIndex;
      if ((closingIndex = rawValue.indexOf(")", position + 2)) == -1) {
        break;
      }
      String varVal = getProperty(rawValue.substring(position + 2, closingIndex));

      resultBuffer = resultBuffer + rawValue.substring(scanOffset, position) + varVal;

      scanOffset = closingIndex + 1;
    } while (true);

    if (scanOffset == 0) {
      return rawValue;
    } else {
      return resultBuffer + rawValue.substring(scanOffset);
    }
  }

  /**
   * Logs the error and keeps only the first message. It appends the current load stage while a
   * load is running, and puts an OutOfMemoryError marker in front, once, after an image failed for
   * lack of memory. It stops the main loop by clearing CGame.running. Later calls do not replace
   * the message but still append a stage line.
   */
  public static void stopWithError(String errMsg) {
    System.err.println("StopApp " + errMsg);
    if (GameState.errorMessage.length() == 0) {
      GameState.errorMessage = errMsg;
    }
    if (loadStep != -1) {
      GameState.errorMessage = GameState.errorMessage + "\nloading stage: " + loadStep;
    }
    if (outOfMemory) {
      String marker = "OutOfMemoryError";
      if (GameState.errorMessage.indexOf(marker) == -1) {
        GameState.errorMessage = marker + "\n" + GameState.errorMessage;
      }
    }
    CGame.running = false;
  }

  // A timeout of 0 waits one short tick, a negative one waits forever.
  public static void showLoading(int timeoutMs, String text) {
    long loadingStart = System.currentTimeMillis();
    messageText = text;
    messageVisible = true;
    // Repaints every 100 milliseconds until the timeout passes, and an interruption just starts
    // the next round. Afterwards the message is hidden and pending key presses and releases are
    // cleared.
    while (true) {
      try {
        CGame.canvas.repaint();
      } catch (Exception ex) {
      }

      try {
        if (timeoutMs == 0) {
          Thread.yield();
          Thread.sleep(20L);
        } else {
          Thread.yield();
          Thread.sleep(100L);
          if (timeoutMs <= 0 || System.currentTimeMillis() - loadingStart <= timeoutMs) {
            continue;
          }
        }
      } catch (InterruptedException ex) {
        continue;
      }

      messageVisible = false;
      GameState.keyPressed = false;
      GameState.keyReleased = false;
      return;
    }
  }

  /**
   * Plays back the frame's recorded commands into target with levelScript; which of them draw
   * depends on the drawPass value set by paint.
   */
  public static void renderFrame(Renderer target, boolean useSecondPass) {
    runScript(target, levelScript);
  }

  /**
   * Vibrates for at least 100 milliseconds. Returns false without vibrating when the device lacks
   * support or vibration is disabled, and otherwise returns what Display.vibrate reports.
   */
  public static boolean vibrate(int unusedParam, int duration) {
    if (duration < 100) {
      duration = 100;
    }

    if (!CGame.vibrationSupported) {
      return false;
    }
    if (!CGame.vibrationEnabled) {
      return false;
    }

    return Display.getDisplay(CGame.midlet).vibrate(duration);
  }

  /**
   * Reads engine settings from a binary file of little-endian ints and single bytes in a fixed
   * order; many fields are read only to skip them. A missing file restores built-in defaults and
   * returns false. Otherwise the method returns true even when reading fails partway, keeping
   * whatever was read before the failure.
   */
  public static boolean loadConfig(String filename) {
    try {
      InputStream is = openFile(filename);
      if (is == null) {
        cfgFlagK = false;
        bitBufferCapacity = 2000;
        cfgSizeA = 10;
        cfgSizeB = 70;
        GameState.configSpeed = 50;
        scrollOffset = 0;
        levelScale = 1;
        cfgFlagL = true;
        cfgFlagM = false;
        frameMultiplier = 1;
        twoLayers = false;
        cfgSpeedA = 60;
        cfgSpeedB = 60;
        cfgBufferSize = 5120;
        cfgRepeat = 10;
        color1R = 255;
        color1G = 255;
        color1B = 255;
        color2R = 255;
        color2G = 255;
        color2B = 255;
        color3R = 255;
        color3G = 0;
        color3B = 0;
        color4R = 255;
        color4G = 0;
        color4B = 0;
        cfgFlagP = true;
        cfgLevelA = 1;
        cfgLevelB = 30;
        cfgLevelC = 30;
        cfgLevelD = 10;
        cfgLevelE = 3;
        return false;
      }

      // Three bytes after the first flag are skipped. Every skipped read below must stay in place
      // so that later fields line up.
      cfgFlagK = is.read() != 0;
      is.read();
      is.read();
      is.read();
      bitBufferCapacity = readInt(is);
      cfgSizeA = readInt(is);
      cfgSizeB = readInt(is);
      GameState.configSpeed = readInt(is);
      is.read();
      scrollOffset = readInt(is);
      levelScale = readInt(is);
      cfgFlagL = is.read() != 0;
      is.read();
      cfgFlagM = is.read() != 0;
      // The flag doubles frameMultiplier.
      if (cfgFlagM) {
        frameMultiplier = 2;
      } else {
        frameMultiplier = 1;
      }
      is.read();
      twoLayers = is.read() != 0;
      cfgSpeedA = readInt(is);
      cfgSpeedB = readInt(is);
      cfgBufferSize = readInt(is);
      readInt(is);
      cfgRepeat = readInt(is);
      // The colour and cfgLevel block is present only when this byte is non-zero; otherwise the
      // earlier values stay.
      boolean hasColors = is.read() != 0;
      if (hasColors) {
        color1R = is.read() & 0xFF;
        color1G = is.read() & 0xFF;
        color1B = is.read() & 0xFF;
        color2R = is.read() & 0xFF;
        color2G = is.read() & 0xFF;
        color2B = is.read() & 0xFF;
        color3R = is.read() & 0xFF;
        color3G = is.read() & 0xFF;
        color3B = is.read() & 0xFF;
        color4R = is.read() & 0xFF;
        color4G = is.read() & 0xFF;
        color4B = is.read() & 0xFF;
        cfgFlagP = is.read() != 0;
        cfgLevelA = readInt(is);
        cfgLevelB = readInt(is);
        cfgLevelC = readInt(is);
        cfgLevelD = readInt(is);
        cfgLevelE = readInt(is);
      }

      wideText = is.read() != 0;
      // When this byte is non-zero, an optional block follows and is skipped: two ints, four bytes
      // and two strings with byte-length prefixes.
      if (is.read() != 0) {
        readInt(is);
        readInt(is);
        is.read();
        is.read();
        is.read();
        is.read();
        readPascalString(is, 1, 1);
        readPascalString(is, 1, 1);
      }
      is.read();
      if (is.read() != 0) {
        readInt(is);
      }
      is.read();
      readInt(is);
      readInt(is);
      readInt(is);

      cfgOriginX = readInt(is);
      cfgOriginY = readInt(is);

      cfgSizeD = readInt(is);
      cfgSizeE = readInt(is);
      is.read();

      // The title is stored with a 16-bit length and one byte per character.
      gameTitle = readPascalString(is, 2, 1);

      is.close();
    } catch (Exception ex) {
    }

    return true;
  }

  /**
   * Reads until length bytes have arrived or the stream ends, and returns the count read; a length
   * of -1 means up to the end of buffer. A short count signals end of stream. An IOException stops
   * the game and returns 0.
   */
  public static int readFully(InputStream is, byte[] buffer, int offset, int length) {
    if (length == -1) {
      length = buffer.length - offset;
    }
    try {
      int total;
      int readNow;
      for (total = 0; total < length; total += readNow) {
        readNow = is.read(buffer, offset + total, length - total);
        if (readNow <= 0) {
          return total;
        }
      }
      return total;
    } catch (IOException ex) {
      stopWithError("readByteArray failed");
      return 0;
    }
  }

  /**
   * Little-endian: bytes 0x34 then 0x12 give 0x1234. At end of stream both reads give -1, and the
   * result is -1.
   */
  public static int readUnsignedShort(InputStream is) {
    try {
      return is.read() | is.read() << 8;
    } catch (IOException ex) {
      stopWithError("readInt2 failed");
      return 0;
    }
  }

  /**
   * Sign-extends the 16-bit value, so 0xFFFE becomes -2.
   */
  public static int readShort(InputStream is) {
    return (short) readUnsignedShort(is);
  }

  /**
   * Little-endian 32-bit read. Reading past the end gives a negative result, because a -1 byte
   * sets every bit from its shift upward. An IOException returns 0 without stopping the game.
   */
  public static int readInt(InputStream is) {
    try {
      int b0 = is.read();
      int b1 = is.read();
      int b2 = is.read();
      int b3 = is.read();
      return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    } catch (IOException ex) {
      return 0;
    }
  }

  /**
   * Writes the low byte first, matching readInt; OutputStream.write keeps only the low 8 bits of
   * each shifted value.
   */
  public static boolean writeInt(OutputStream os, int value) {
    try {
      os.write(value & 0xff);
      os.write(value >> 8);
      os.write(value >> 16);
      os.write(value >> 24);
      return true;
    } catch (IOException ex) {
      stopWithError("writeInt4 failed");
      return false;
    }
  }

  /**
   * Reads a string with a length prefix of 1, 2 or 4 bytes, chosen by lengthSize, and with 1- or
   * 2-byte characters. Any other lengthSize, or a length of zero or less, gives an empty string.
   * At end of stream a zero character is stored and reading stops, and the rest of the preset
   * length stays filled with zero characters.
   */
  public static String readPascalString(InputStream is, int lengthSize, int charSize) {
    try {
      int length = 0;
      switch (lengthSize) {
        case 1:
          length = is.read();
          break;
        case 2:
          length = readUnsignedShort(is);
          break;
        case 4:
          length = readInt(is);
          break;
        default:
          break;
      }
      if (length <= 0) {
        return "";
      }
      StringBuffer buffer = new StringBuffer();
      buffer.setLength(length);
      for (int i = 0; i < length; i++) {
        int c1 = is.read();
        if (charSize >= 2) {
          c1 |= is.read() << 8;
        }
        if (c1 == -1) {
          buffer.setCharAt(i, '\0');
          break;
        }
        buffer.setCharAt(i, (char) c1);
      }

      return buffer.toString();
    } catch (IOException ex) {
      stopWithError("readPascalString failed");
      return null;
    }
  }

  /**
   * Returns the size of a resource, looking first in the resource pack and then among the
   * application resources. When available() reports 0, the stream is skipped through 1024 bytes at
   * a time and the skipped counts are summed. A missing file gives 0.
   */
  public static int getFileSize(String filename) {
    if (!filename.startsWith("/")) {
      filename = "/" + filename;
    }
    // Names are made absolute and lower case, so every lookup uses the same key.
    filename = filename.toLowerCase();
    int packedSize = ResourcePack.getSize(filename);
    if (packedSize > 0) {
      return packedSize;
    }
    InputStream is = CGame.midlet.openResource(filename);
    if (is == null) {
      is = CGame.midlet.openFallbackResource(filename);
    }
    if (is == null) {
      return 0;
    }

    int size = 0;
    try {
      size = is.available();
      if (size != 0) {
        is.close();
        return size;
      }
      // available() is not reliable everywhere, so count by skipping
      while (true) {
        long skipped = is.skip(1024L);
        if (skipped <= 0L) {
          is.close();
          return size;
        }
        size = (int) (size + skipped);
      }
    } catch (IOException ex) {
    }
    return size;
  }

  /**
   * Opens a file from the resource pack, then the application resources, then the fallback source,
   * and returns null when none has it; the name is made absolute and lower case first.
   */
  public static InputStream openFile(String filename) {
    InputStream is = null;
    if (!filename.startsWith("/")) {
      filename = "/" + filename;
    }
    filename = filename.toLowerCase();
    if (is == null) {
      is = ResourcePack.open(filename);
    }
    if (is == null) {
      is = CGame.midlet.openResource(filename);
    }
    if (is == null) {
      try {
        is = CGame.midlet.openFallbackResource(filename);
      } catch (Exception ex) {
        is = null;
      }
    }
    return is;
  }

  /**
   * Reads a whole file into memory: straight from the resource pack when the pack holds the name,
   * otherwise by sizing the file with getFileSize and reading that many bytes. A short read stops
   * the game, and any exception returns null.
   */
  public static byte[] readFileBytes(String filename, boolean silent) {
    String filenameLower = filename.toLowerCase();
    try {
      String packedName = filenameLower;
      if (!packedName.startsWith("/")) {
        packedName = "/" + packedName;
      }
      packedName = packedName.toLowerCase();
      if (ResourcePack.contains(packedName)) {
        return ResourcePack.read(packedName);
      }
      int fileSize = getFileSize(filenameLower);
      InputStream is = openFile(filenameLower);
      if (is == null) {
        return null;
      }
      byte[] buffer = new byte[fileSize];
      int totalRead = readFully(is, buffer, 0, fileSize);
      is.close();
      if (fileSize == totalRead) {
        return buffer;
      }
      stopWithError("readFile failed. readByteArray returned wrong size " + fileSize + " read " + totalRead);
      return null;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Creates an image, retrying once after an OutOfMemoryError; any other failure, or a second
   * failure, returns null.
   */
  public static Image createImageFromBytes(byte[] data) {
    try {
      return Image.createImage(data, 0, data.length);
    } catch (OutOfMemoryError oome) {
      try {
        return Image.createImage(data, 0, data.length);
      } catch (Throwable throwable) {
        return null;
      }
    } catch (Throwable t) {
    }
    return null;
  }

  /**
   * Reads and decodes an image file, returning null without an error when the file is missing. A
   * failed decode is retried once. When the retry also fails, the game is stopped with the file
   * name, and a memory failure first sets outOfMemory.
   */
  public static Image loadImage(String primaryName, String secondaryName) {
    byte[] imageData = null;
    try {
      imageData = readFileBytes(primaryName, false);
      if (imageData == null) {
        return null;
      }

      Image img = Image.createImage(imageData, 0, imageData.length);
      if (img == null) {
        // A null result is treated like a memory failure, so it goes through the retry below.
        throw new OutOfMemoryError();
      }
      return img;
    } catch (OutOfMemoryError e) {
      try {
        System.err.println("outofmem, try to load purgable now");
        Image img = Image.createImage(imageData, 0, imageData.length);
        System.err.println("loading success");
        return img;
      } catch (Throwable e2) {
        System.err.println("loading failed");
        outOfMemory = true;
        stopWithError("Could not load " + primaryName);
        return null;
      }
    } catch (Throwable e) {
      try {
        System.err.println("loading ex, try to load purgable now");
        Image img = Image.createImage(imageData, 0, imageData.length);
        System.err.println("loading success");
        return img;
      } catch (Throwable e2) {
        stopWithError("Could not load " + primaryName);
        return null;
      }
    }
  }

  /**
   * Reads a map file in this order: width and height, as bytes or, after a leading 0, as 16-bit
   * values; tile width and height bytes; a storage byte, 1 for one byte per cell and otherwise
   * two; the cells row by row; and, for the base layer, a flag byte followed by cell flags when it
   * is 1. Mode 0 fills the base layer and mode 1 the overlay, but without twoLayers everything
   * goes to the base. For example, header bytes 20, 15, 16, 16, 1 give a 20 by 15 map of 16 pixel
   * tiles with 300 one-byte cells.
   */
  protected static boolean loadLevelData(String levelName, int mode, int unusedParam) {
    InputStream is = openFile("/" + levelName + ".bin");
    if (is == null) {
      stopWithError("Unable to load level data: " + levelName + ".bin");
    }

    try {
      int firstByte = is.read();
      if (firstByte == 0) {
        levelWidth = readUnsignedShort(is);
        levelHeight = readUnsignedShort(is);
      } else {
        levelWidth = firstByte;
        levelHeight = is.read();
      }
      tileStride = levelWidth;
      tileRows = levelHeight;
      tileWidth = is.read();
      tileHeight = is.read();
      tileCount = levelWidth * levelHeight;
      if (is.read() == 1) {
        if (twoLayers) {
          if (mode == 0) {
            tileTypes = new byte[tileCount];
            tileData = null;
            tilesAreBytes = true;
          } else {
            overlayTileTypes = new byte[tileCount];
            overlayTileData = null;
            overlayUsesBytes = true;
          }
        } else {
          tileTypes = new byte[tileCount];
          tileData = null;
          tilesAreBytes = true;
        }

        byte[] buffer = tileTypes;
        if (twoLayers && mode == 1) {
          buffer = overlayTileTypes;
        }

        readFully(is, buffer, 0, tileCount);
      } else {
        if (twoLayers) {
          if (mode == 0) {
            tileData = new short[tileCount];
            tileTypes = null;
            tilesAreBytes = false;
          } else {
            overlayTileData = new short[tileCount];
            overlayTileTypes = null;
            overlayUsesBytes = false;
          }
        } else {
          tileData = new short[tileCount];
          tileTypes = null;
          tilesAreBytes = false;
        }

        tilesAreBytes = false;
        short[] shortBuffer = tileData;
        if (twoLayers && mode == 1) {
          shortBuffer = overlayTileData;
        }

        for (int i = 0; i < tileCount; i++) {
          shortBuffer[i] = (short) readUnsignedShort(is);
        }
      }
      // Cell flags belong to the base layer only. The array is recreated on each base load and
      // stays all zero when the flag byte is not 1.
      if (!twoLayers || mode == 0) {
        tileFlags = new byte[tileCount];
        if (is.read() == 1) {
          readFully(is, tileFlags, 0, tileCount);
        }
      }
      is.close();
      return true;
    } catch (Exception ex) {
      stopWithError("Failed to read: " + levelName);
      return false;
    }
  }

  /**
   * Derives the visible area, centre offsets, scroll limits and tile buffer size from the view
   * size, margins, map size and tile size. Call it whenever any of these change, and before
   * initBuffers, which uses its results. It also clears the dirty rectangle.
   */
  protected static void computeLayout() {
    if (insetDirty) {
      if (insetScaled) {
        // Scaled margins are in 1/64 tile, computed as inset * tile * 2 / 128; for example, an
        // inset of 32 with 16 pixel tiles gives 32 * 16 * 2 >> 7 = 8 pixels.
        clipLeft = (short) (insetLeft * tileWidth << 1 >> 7);
        clipTop = (short) (insetTop * tileHeight << 1 >> 7);
        clipRight = (short) (insetRight * tileWidth << 1 >> 7);
        clipBottom = (short) (insetBottom * tileHeight << 1 >> 7);
      } else {
        clipLeft = insetLeft;
        clipTop = insetTop;
        clipRight = insetRight;
        clipBottom = insetBottom;
      }
      insetDirty = false;
    }
    visibleWidth = viewWidth - clipLeft - clipRight;
    visibleHeight = viewHeight - clipTop - clipBottom;

    halfVisibleW = visibleWidth >> 1;
    halfVisibleH = visibleHeight >> 1;
    centerOffX = halfVisibleW << 7;
    centerOffY = halfVisibleH << 7;
    levelPixelWidth = levelWidth * tileWidth;
    levelPixelHeight = levelHeight * tileHeight;
    if (visibleWidth % tileWidth == 0) {
      drawWidthAligned = visibleWidth;
    } else {
      drawWidthAligned = visibleWidth + tileWidth;
    }
    if (visibleHeight % tileHeight == 0) {
      drawHeightAligned = visibleHeight;
    } else {
      drawHeightAligned = visibleHeight + tileHeight;
    }
    // Scroll limits for the view centre, in 1/128 pixel units. For example, a 176 pixel visible
    // width gives a minimum of 176 << 6 = 11264, which is 88 pixels, and a 640 pixel wide map
    // gives a maximum of 81920 - 11264 = 70656, which is 552 pixels.
    scrollMinX = visibleWidth << 6;
    scrollMaxX = (levelPixelWidth << 7) - scrollMinX;
    scrollMinY = visibleHeight << 6;
    scrollMaxY = (levelPixelHeight << 7) - scrollMinY;
    tilesAcross = drawWidthAligned / tileWidth;
    tilesDown = drawHeightAligned / tileHeight;
    dirtyBottom = 0;
    dirtyRight = 0;
    dirtyTop = 0;
    dirtyLeft = 0;
    bufTilesX = tilesAcross + 1;
    bufTilesY = tilesDown + 1;
    bufPixelW = bufTilesX * tileWidth;
    bufPixelH = bufTilesY * tileHeight;
  }

  /**
   * Clamps the target centre to the scroll limits on each axis, checking the minimum before the
   * maximum.
   */
  protected static void clampScroll() {
    if (targetX < scrollMinX) {
      targetX = scrollMinX;
    } else if (targetX > scrollMaxX) {
      targetX = scrollMaxX;
    }
    if (targetY < scrollMinY) {
      targetY = scrollMinY;
    } else if (targetY > scrollMaxY) {
      targetY = scrollMaxY;
    }
  }

  /**
   * Sets the target view centre. Both coordinates are shifted into 1/128 units, with scrollOffset
   * added to tileY before the shift. In view modes 1 and 5 the view follows at once; it snaps the
   * scroll position and forces a full redraw when the move exceeds the draw area, the viewport is
   * dirty or a jump was requested. Other modes leave the movement to updateScroll.
   */
  public static void setScrollTarget(int tileX, int tileY) {
    targetX = tileX << 7;
    targetY = tileY + scrollOffset << 7;
    clampScroll();

    if (viewMode == 1 || viewMode == 5) {
      if (Math.abs(curX - targetX) > drawWidthAligned << 7 || Math.abs(curY - targetY) > drawHeightAligned << 7 || viewportDirty) {
        jumpPending = true;
      }
      if (jumpPending) {
        scrollX = targetX - centerOffX >> 7;
        scrollY = targetY - centerOffY >> 7;
        redrawPending = true;
        viewportDirty = true;
        jumpPending = false;
      }
      curX = targetX;
      curY = targetY;
    }
    scrollChanged = true;
  }

  /**
   * In view modes 0 and 4, eases the centre toward the target by one scrollEase-th of the distance
   * per call. It then derives the scroll position and updates the buffer tiles that changed. For
   * example, a remaining distance of 1024 units, 8 pixels, moves 128 units, one pixel; a distance
   * below 8 units no longer moves the view, because of integer division.
   */
  protected static void updateScroll() {
    if (scrollChanged) {
      if (viewMode == 0 || viewMode == 4) {
        deltaX = targetX - curX;
        deltaY = targetY - curY;
        curX += deltaX / scrollEase;
        curY += deltaY / scrollEase;
      }
      scrollX = curX - centerOffX >> 7;
      scrollY = curY - centerOffY >> 7;
      if (!noTileSet) {
        drawTilesScroll();
      }
    }
  }

  /**
   * Applies pending tile visibility requests. When remapEnabled holds, it clears the command
   * queue, runs the script runtime for one frame and then updates the scroll, so the commands
   * recorded during the frame start at the beginning of the queue.
   */
  protected static void updateFlags() {
    if (showTilesPending) {
      hideTiles = true;
      showTilesPending = false;
    }
    if (hideTilesPending) {
      hideTiles = false;
      hideTilesPending = false;
    }
    if (remapEnabled) {
      resetBitState();
      ScriptRuntime.runFrame();
      updateScroll();
    }
  }

  /**
   * Ends the main loop with exit code 8.
   */
  public static void requestExit() {
    exitCode = 8;
    CGame.running = false;
  }

  /**
   * Opens a URL through the platform. It stops and drops the sound player, applies a pending sound
   * setting, asks the MIDlet to handle the request, blanks the display and waits a second. The
   * game exits when the platform says the MIDlet must close first, and also when the request
   * throws, because mustExit then stays true.
   */
  public static void openUrl(String url) {
    if (CGame.soundPlayer != null) {
      CGame.soundPlayer.stopSound();
      CGame.soundPlayer.closeSound();
      CGame.soundPlayer = null;
    }

    if (GameState.pendingSoundSetting != -1) {
      CGame.soundEnabled = GameState.pendingSoundSetting != 0;
    }
    GameState.pendingSoundSetting = -1;

    CGame.urlRequested = true;

    // platformRequest returns true when the MIDlet has to exit first
    boolean mustExit = true;
    try {
      mustExit = CGame.midlet.platformRequest(url);
      Display.getDisplay(CGame.midlet).setCurrent(null);
      Thread.sleep(1000L);
    } catch (Exception ex) {
    } catch (Throwable t) {
    }

    if (mustExit) {
      requestExit();
    }
  }

  /**
   * Draws one frame: the tile background, then the recorded commands. With skew active, the script
   * is played in two passes around skew layer B, only when drawSkewLayers is set:
   * screen-coordinate commands in the first pass and world-coordinate commands in the second.
   * Otherwise everything is played in one pass.
   */
  protected static void paint(Renderer gc) {
    if (stopRequested) {
      return;
    }
    if (!hideTiles && !noTileSet) {
      drawBackground(gc);
    }

    if ((viewMode & 4) != 0 && skewPhase > 0 && skewLayerB > 0) {
      if (drawSkewLayers) {
        drawPass = 1;
        renderFrame(gc, false);
      }
      if (!hideTiles) {
        drawSkewLayer(gc, 1);
      }
      if (drawSkewLayers) {
        drawPass = 2;
        renderFrame(gc, true);
      }
    } else {
      drawPass = 0;
      renderFrame(gc, false);
    }
  }

  /**
   * Returns the row-major index of map cell (x, y), x + y * tileStride, after an optional palette
   * remap that replaces the row or the column with a byte from a script array. For example, x 3, y
   * 2 and stride 20 give 43. In mode 2 the array comes from tilePaletteMap when paletteIndex
   * matches one of its entries, and from paletteId otherwise.
   */
  public static int getTileIndex(int x, int y, int paletteIndex) {
    if (paletteMode == 0) {
      if (paletteCount > 0 && remapEnabled) {
        y = ScriptRuntime.getArrayValue(paletteId, y) & 0xff;
      }
    } else if (paletteMode == 2 && paletteCount > 0) {
      int[] paletteMap = tilePaletteMap;
      if (paletteIndex != -1 && paletteMap != null) {
        for (int i = 0; i < paletteMap.length; i += 2) {
          if (paletteIndex == paletteMap[i]) {
            if (remapEnabled) {
              x = ScriptRuntime.getArrayValue(paletteMap[i + 1], x) & 0xff;
            }
            return x + y * tileStride;
          }
        }
      }
      if (remapEnabled) {
        x = ScriptRuntime.getArrayValue(paletteId, x) & 0xff;
      }
    }
    return x + y * tileStride;
  }

  /**
   * Reads record 1 of the "reg" record store: a little-endian int stamp, a flag byte, a value byte
   * and a second flag byte. Any failure, including a missing store, leaves the fields as they
   * were.
   */
  static void loadRegistry() {
    try {
      RecordStore rs = RecordStore.openRecordStore("reg", false);
      byte[] record = rs.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(record);
      registryStamp = readInt(bais);
      registryFlagA = bais.read() != 0;
      registryValue = bais.read();
      if (bais.read() != 0) {
        registryFlagB = true;
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Writes the same four fields that loadRegistry reads, replacing record 1 when the store has
   * records and adding it otherwise. value is stored as one byte, and failures are ignored.
   */
  static void saveRegistry(int value) {
    try {
      RecordStore rs = RecordStore.openRecordStore("reg", true);
      int numRecords = rs.getNumRecords();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      writeInt(baos, registryStamp);
      if (registryFlagE == 999) {
        baos.write(1);
      } else {
        baos.write(0);
      }
      baos.write(value);
      if (registryFlagB) {
        baos.write(1);
      } else {
        baos.write(0);
      }
      byte[] data = baos.toByteArray();
      if (numRecords > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Creates the off-screen tile buffer and the per-cell caches from the sizes computeLayout
   * produced. It marks every cell empty with -1 and the viewport dirty, so the next draw fills
   * everything.
   */
  public static void initBuffers() {
    int cols = bufTilesX;
    int rows = bufTilesY;

    cellTileIds = null;
    cellOverlayIds = null;
    viewportDirty = true;

    try {
      drawBuffer = null;
      drawTarget = null;
      if (drawBuffer == null) {
        drawBuffer = Image.createImage(drawWidthAligned + tileWidth, drawHeightAligned + tileHeight);
      }
    } catch (NullPointerException e2) {
    }

    drawTarget = new ImageRenderer(drawBuffer);

    cellTileIds = new short[cols * rows];
    if (twoLayers) {
      cellOverlayIds = new short[cols * rows];
    }

    for (int i = 0; i < cols * rows; i++) {
      cellTileIds[i] = -1;
      if (twoLayers) {
        cellOverlayIds[i] = -1;
      }
    }
  }

  /**
   * Redraws every buffer cell the current view needs, stopping at the map edge. Outside view mode
   * 2 the buffer is a ring: map tile x goes to column x modulo bufTilesX, so with 12 columns tile
   * 14 lands in column 2. Returns early when nothing moved and no redraw was requested.
   */
  static void drawTilesNormal() {
    if ((viewMode & 4) != 0 && skewPhase > 0) {
      drawTilesSkew();
      return;
    }
    int cols = bufTilesX;
    int rows = bufTilesY;
    if (!viewportDirty && !redrawPending && scrollX == lastScrollX && scrollY == lastScrollY) {
      return;
    }
    lastScrollX = scrollX;
    lastScrollY = scrollY;

    viewportDirty = false;
    curTileX = scrollX / tileWidth;
    curTileY = scrollY / tileHeight;

    int endTileX = curTileX + cols;
    if (endTileX > levelWidth) {
      endTileX = levelWidth;
    }
    int endTileY = curTileY + rows;
    if (endTileY > levelHeight) {
      endTileY = levelHeight;
    }

    int startCol;
    int startRow;
    if (viewMode != 2) {
      startCol = curTileX % cols;
      startRow = curTileY % rows;
    } else {
      startCol = 0;
      startRow = 0;
    }
    int col = startCol;
    for (int x = curTileX; x < endTileX; x++) {
      int row = startRow;
      for (int y = curTileY; y < endTileY; y++) {
        drawCell(x, y, col, row, -1, null);
        if (++row == rows) {
          row = 0;
        }
      }
      if (++col == cols) {
        col = 0;
      }
    }
    prevTileX = curTileX;
    prevTileY = curTileY;
  }

  // Redraws only the buffer columns and rows that scrolled into view.
  static void drawTilesScroll() {
    if ((viewMode & 4) != 0 && skewPhase > 0) {
      drawTilesSkew();
      return;
    }
    int rangeEndX = 0;
    int rangeStartX = -1;
    boolean movedLeft = false;
    boolean movedRight = false;
    boolean movedUp = false;
    boolean movedDown = false;
    curTileX = scrollX / tileWidth;
    curTileY = scrollY / tileHeight;
    if (curTileX < 0 || curTileY < 0) {
      return;
    }
    // A move of a whole buffer width or height, or a dirty viewport, leaves nothing reusable, so
    // everything is redrawn.
    if (curTileX - prevTileX >= bufTilesX || curTileX - prevTileX <= -bufTilesX
            || curTileY - prevTileY >= bufTilesY || curTileY - prevTileY <= -bufTilesY || viewportDirty) {
      drawTilesNormal();
      return;
    }
    int col = curTileX % bufTilesX;
    int startCol = col;
    int startRow = curTileY % bufTilesY;
    if (prevTileX != curTileX) {
      int count;
      if (prevTileX < curTileX) {
        // Moving right exposes the columns past the old buffer edge, from prevTileX + bufTilesX
        // onward, one per tile moved; for example, prev 5, current 7 and 12 buffer columns redraw
        // tiles 17 and 18. Moving left exposes the new leftmost columns, starting at curTileX.
        rangeStartX = prevTileX + bufTilesX;
        count = curTileX - prevTileX;
        movedRight = true;
      } else {
        count = prevTileX - curTileX;
        rangeStartX = curTileX;
        movedLeft = true;
      }
      if (count > bufTilesX) {
        count = bufTilesX;
      }
      rangeEndX = rangeStartX + count;
      int endRow = curTileY + bufTilesY;
      if (rangeEndX > levelWidth) {
        rangeEndX = levelWidth;
      }
      if (endRow > levelHeight) {
        endRow = levelHeight;
      }
      // The loop walks from curTileX so col stays in step with the ring, but when moving right it
      // draws only the columns from rangeStartX on.
      for (int x = curTileX; x < rangeEndX; x++) {
        if (movedRight && x >= rangeStartX || movedLeft) {
          int row = startRow;
          for (int y = curTileY; y < endRow; y++) {
            drawCell(x, y, col, row, -1, null);
            row++;
            if (row == bufTilesY) {
              row = 0;
            }
          }
        }
        col++;
        if (col == bufTilesX) {
          col = 0;
        }
      }
    }
    // New rows are drawn only over the columns the horizontal pass did not already redraw in full:
    // after rangeEndX when moving left, before rangeStartX when moving right.
    if (prevTileY != curTileY) {
      int rangeStartY;
      int count;
      if (prevTileY < curTileY) {
        rangeStartY = prevTileY + bufTilesY;
        count = curTileY - prevTileY;
        movedDown = true;
      } else {
        count = prevTileY - curTileY;
        rangeStartY = curTileY;
        movedUp = true;
      }
      int fromX = curTileX;
      if (prevTileX > curTileX) {
        fromX = rangeEndX;
      }
      int toX = curTileX + bufTilesX;
      if (prevTileX < curTileX) {
        toX = rangeStartX;
        col = startCol;
      }
      if (count > bufTilesY) {
        count = bufTilesY;
      }
      int endY = rangeStartY + count;
      if (toX > levelWidth) {
        toX = levelWidth;
      }
      if (endY > levelHeight) {
        endY = levelHeight;
      }
      for (int x = fromX; x < toX; x++) {
        int row = startRow;
        for (int y = curTileY; y < endY; y++) {
          if (movedDown && y >= rangeStartY || movedUp) {
            drawCell(x, y, col, row, -1, null);
          }
          row++;
          if (row == bufTilesY) {
            row = 0;
          }
        }
        col++;
        if (col == bufTilesX) {
          col = 0;
        }
      }
    }
    prevTileX = curTileX;
    prevTileY = curTileY;
  }

  private static int getSkewOffset(int layerY) {
    return ScriptRuntime.getCurveValue(skewPhase, layerY);
  }

  /**
   * Redraws the whole buffer with each map row shifted on its own. The row's tile start is base +
   * relX * skew / 1024, where base is the scroll position that centres the map and skew comes from
   * the script runtime's curve for that row. A skew of 1024 follows the scroll exactly, and 512
   * moves the row half as far.
   */
  private static void drawTilesSkew() {
    int cols = bufTilesX;
    int rows = bufTilesY;
    int w = visibleWidth;

    if (!viewportDirty && !redrawPending && scrollX == lastScrollX && scrollY == lastScrollY) {
      return;
    }
    lastScrollX = scrollX;
    lastScrollY = scrollY;

    viewportDirty = false;
    curTileX = scrollX / tileWidth;
    curTileY = scrollY / tileHeight;
    int endY = curTileY + rows;
    if (endY > levelHeight) {
      endY = levelHeight;
    }
    int row = curTileY % rows;
    // base centres the map: for a 640 pixel map and a 176 pixel view it is 320 - 88 = 232, so relX
    // is the scroll distance from the centred position.
    int base = (levelWidth * tileWidth >> 1) - (w >> 1);
    int relX = scrollX - base;

    for (int y = curTileY; y < endY; y++) {
      int skewShift = getSkewOffset(y);
      int tileX = (base + (relX * skewShift >> 10)) / tileWidth;
      int tileEndX = tileX + cols;
      if (tileEndX > levelWidth) {
        tileEndX = levelWidth;
      }
      int col = tileX % cols;
      for (int x = tileX; x < tileEndX; x++) {
        drawCell(x, y, col, row, skewShift, null);
        if (++col == cols) {
          col = 0;
        }
      }
      if (++row == rows) {
        row = 0;
      }
    }
    prevTileX = curTileX;
    prevTileY = curTileY;
  }

  // Tile values hold the transform in the top two bits and the tile id below.
  private static void drawCell(int tileX, int tileY, int drawX, int drawY, int paletteIndex, Renderer target) {
    // Draws one map cell, and nothing while blockState is set. With a target, the base tile is
    // drawn straight there at the given position, skipping id 0. Without one, the cell goes into
    // the tile buffer at column drawX and row drawY, overlay first and the base tile over it;
    // nothing is drawn when the cached values for that cell are unchanged.
    if (blockState != 0) {
      return;
    }

    int overlayTransform = -1;
    int overlayTileId = -1;
    int overlayValue = -1;
    int tileIndex = getTileIndex(tileX, tileY, paletteIndex);
    int row = drawY;
    if (row < 0) {
      row = 0;
    }
    int offset = drawX + row * bufTilesX;
    // A negative buffer offset is only acceptable for direct drawing, where drawX and drawY are
    // pixel positions.
    if (tileIndex < 0 || offset < 0 && target == null) {
      return;
    }

    int baseValue;
    int baseTransform;
    int baseTileId;
    if (tilesAreBytes) {
      if (tileIndex >= tileTypes.length) {
        return;
      }
      baseValue = tileTypes[tileIndex] & 0xff;
      baseTransform = baseValue >>> 6;
      baseTileId = baseValue & 0x3f;
    } else {
      if (tileIndex >= tileData.length) {
        return;
      }
      baseValue = tileData[tileIndex] & 0xffff;
      baseTransform = baseValue >>> 14;
      baseTileId = baseValue & 0x3fff;
    }

    if (target != null) {
      if (baseTileId != 0) {
        drawTile(drawX, drawY, baseTileId, baseTransform, -1, target);
      }
      return;
    }
    if (twoLayers && overlayEnabled) {
      if (overlayUsesBytes) {
        if (overlayTileTypes == null) {
          return;
        }
        if (tileIndex < 0 || tileIndex >= overlayTileTypes.length) {
          return;
        }
        overlayValue = overlayTileTypes[tileIndex] & 0xff;
        overlayTransform = overlayValue >>> 6;
        overlayTileId = overlayValue & 0x3f;
      } else {
        if (overlayTileData == null) {
          return;
        }
        if (tileIndex < 0 || tileIndex >= overlayTileData.length) {
          return;
        }
        overlayValue = overlayTileData[tileIndex] & 0xffff;
        overlayTransform = overlayValue >>> 14;
        overlayTileId = overlayValue & 0x3fff;
      }
    }
    if (cellTileIds == null) {
      return;
    }
    // The cell is redrawn only when its base or overlay value differs from the last one drawn
    // there, which makes repeated full redraws cheap.
    if (twoLayers && overlayEnabled) {
      if (cellTileIds[offset] == baseValue && cellOverlayIds[offset] == overlayValue) {
        return;
      }
      cellOverlayIds[offset] = (short) overlayValue;
    } else if (cellTileIds[offset] == baseValue) {
      return;
    }
    cellTileIds[offset] = (short) baseValue;

    int pixelX = drawX * tileWidth;
    int pixelY = drawY * tileHeight;
    if (twoLayers && overlayEnabled) {
      drawTile(pixelX, pixelY, overlayTileId, overlayTransform, 1, target);
      if (baseTileId != 0) {
        drawTile(pixelX, pixelY, baseTileId, baseTransform, 0, target);
      }
    } else {
      drawTile(pixelX, pixelY, baseTileId, baseTransform, 0, target);
    }
  }

  /**
   * Draws tile tileIndex from its source image at a pixel position, clipped to that tile.
   * renderMode 1 takes the overlay image. Other modes take ids below baseTileCount from the base
   * image, and take the rest from the tile set image, numbered from 0 there. Mode -1 also clips to
   * the visible margins, and modes 0 and -1 pass blend as true.
   */
  public static void drawTile(int pixelX, int pixelY, int tileIndex, int transform, int renderMode, Renderer target) {
    boolean blend = renderMode == 0 || renderMode == -1;
    Image image = baseImage;
    if (target == null) {
      target = drawTarget;
    }

    int tileX;
    int tileY;
    if (twoLayers && renderMode == 1) {
      image = overlayImage;
      tileX = tileIndex % overlayTilesAcross * tileWidth;
      tileY = tileIndex / overlayTilesAcross * tileHeight;
    } else {
      if (baseImage == null) {
        image = tileSetImage;
      }
      if (tileIndex >= baseTileCount) {
        int setIndex = tileIndex - baseTileCount;
        image = tileSetImage;
        tileX = setIndex % tileSetTilesAcross * tileWidth;
        tileY = setIndex / tileSetTilesAcross * tileHeight;
      } else {
        tileX = tileIndex % baseTilesAcross * tileWidth;
        tileY = tileIndex / baseTilesAcross * tileHeight;
      }
    }

    if (image == null) {
      return;
    }

    int clipX = pixelX;
    int clipY = pixelY;
    int clipWidth = tileWidth;
    int clipHeight = tileHeight;

    if (renderMode == -1) {
      if (clipX <= clipLeft) {
        clipWidth -= clipLeft - clipX;
        clipX = clipLeft;
      }
      if (clipY <= clipTop) {
        clipHeight -= clipTop - clipY;
        clipY = clipTop;
      }
      if (clipX + clipWidth > viewWidth - clipRight) {
        clipWidth = viewWidth - clipRight - clipX;
      }
      if (clipY + clipHeight > viewHeight - clipBottom) {
        clipHeight = viewHeight - clipBottom - clipY;
      }
      target.setClip(clipX, clipY, clipWidth, clipHeight);
    } else {
      target.setClip(pixelX, pixelY, tileWidth, tileHeight);
    }

    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    // For transforms 1 and 3 the x offset is measured from the image's right edge, imageWidth -
    // tileX - tileWidth, and for 2 and 3 the y offset is measured from the bottom. This places the
    // tile correctly when the whole image is drawn mirrored. For example, a 128 pixel wide image
    // with the tile at x 32 and 16 pixel tiles uses 80. Other transform values draw nothing.
    switch (transform) {
      case 0:
        target.drawImage(image, pixelX - tileX, pixelY - tileY, 0, blend);
        break;
      case 1:
        target.drawImage(image, pixelX - (imageWidth - tileX - tileWidth), pixelY - tileY, 1, blend);
        break;
      case 2:
        target.drawImage(image, pixelX - tileX, pixelY - (imageHeight - tileY - tileHeight), 2, blend);
        break;
      case 3:
        target.drawImage(image, pixelX - (imageWidth - tileX - tileWidth), pixelY - (imageHeight - tileY - tileHeight), 3, blend);
        break;
      default:
        break;
    }
  }

  // Copies the wrapping tile buffer to the screen in four quadrants, leaving out the dirty rectangle.
  protected static void drawBackground(Renderer gc) {
    // While loading is blocked, the buffer is copied whole at the origin.
    if (blockState != 0) {
      gc.setClip(0, 0, drawWidthAligned, drawHeightAligned);
      gc.drawImage(drawBuffer, 0, 0, 0, false);
      return;
    }

    if ((viewMode & 4) != 0 && skewPhase > 0) {
      drawSkewRows(gc);
      return;
    }

    int offsetX;
    int offsetY;
    // The buffer wraps, so its copy is offset by the scroll position modulo the buffer size and
    // placed up to four times: at firstX and middleX across, and at firstY and middleY down. For
    // example, scrollX 40 with a 192 pixel buffer gives an offset of -40 and copies at -40 and
    // 152. In view mode 2 the buffer is centred instead.
    if (viewMode != 2) {
      offsetX = -scrollX % bufPixelW;
      offsetY = -scrollY % bufPixelH;
    } else {
      offsetX = visibleWidth - drawWidthAligned >> 1;
      offsetY = visibleHeight - drawHeightAligned >> 1;
    }

    short startX = clipLeft;
    short startY = clipTop;
    short endX = (short) (startX + visibleWidth);
    short endY = (short) (startY + visibleHeight);

    // Nothing is copied when the dirty rectangle covers the whole visible area.
    if (dirtyLeft <= startX && dirtyTop <= startY && dirtyBottom >= endY && dirtyRight >= endX) {
      return;
    }

    short dLeft = dirtyLeft;
    short dRight = dirtyRight;
    short dTop = dirtyTop;
    short dBottom = dirtyBottom;

    if (dLeft < startX) {
      dLeft = startX;
    }
    if (dTop < startY) {
      dTop = startY;
    }
    if (dRight > endX) {
      dRight = endX;
    }
    if (dBottom > endY) {
      dBottom = endY;
    }
    int firstX = offsetX + startX;
    int firstY = offsetY + startY;
    short middleX = (short) (firstX + bufPixelW);
    short middleY = (short) (firstY + bufPixelH);
    short lastX = (short) (middleX + bufPixelW);
    short lastY = (short) (middleY + bufPixelH);

    // Each pass takes one placement: i of 4 is top left, 3 top right, 2 bottom left and 1 bottom
    // right. The piece is clipped to the visible area while the image keeps its unclipped origin.
    for (int i = 4; i != 0; i--) {
      short sourceX;
      short sourceY;
      short destX;
      short destY;
      switch (i) {
        case 1:
          sourceX = middleX;
          destX = lastX;
          sourceY = middleY;
          destY = lastY;
          break;
        case 2:
          sourceX = (short) firstX;
          destX = middleX;
          sourceY = middleY;
          destY = lastY;
          break;
        case 3:
          sourceX = middleX;
          destX = lastX;
          sourceY = (short) firstY;
          destY = middleY;
          break;
        default:
          sourceX = (short) firstX;
          destX = middleX;
          sourceY = (short) firstY;
          destY = middleY;
          break;
      }
      short originalX = sourceX;
      short originalY = sourceY;
      if (sourceX < startX) {
        sourceX = startX;
      }
      if (sourceY < startY) {
        sourceY = startY;
      }
      if (destX > endX) {
        destX = endX;
      }
      if (destY > endY) {
        destY = endY;
      }

      // When the piece overlaps the dirty rectangle, it is copied as up to four strips around it:
      // above, left, right and below.
      if (destX > dLeft && sourceX < dRight && sourceY < dBottom && destY > dTop) {
        if (destX - sourceX > 0 && dTop - sourceY > 0) {
          gc.setClip(sourceX, sourceY, destX - sourceX, dTop - sourceY);
          gc.drawImage(drawBuffer, originalX, originalY, 0, false);
        }
        if (dLeft - sourceX > 0 && destY - dTop > 0) {
          gc.setClip(sourceX, dTop, dLeft - sourceX, destY - dTop);
          gc.drawImage(drawBuffer, originalX, originalY, 0, false);
        }
        if (destX - dRight > 0 && destY - dTop > 0) {
          gc.setClip(dRight, dTop, destX - dRight, destY - dTop);
          gc.drawImage(drawBuffer, originalX, originalY, 0, false);
        }
        if (dRight - dLeft > 0 && destY - dBottom > 0) {
          gc.setClip(dLeft, dBottom, dRight - dLeft, destY - dBottom);
          gc.drawImage(drawBuffer, originalX, originalY, 0, false);
        }
      } else {
        // With no overlap, the piece is copied with a clip running from the visible area's corner
        // to the piece's far corner.
        gc.setClip(startX, startY, destX - startX, destY - startY);
        gc.drawImage(drawBuffer, originalX, originalY, 0, false);
      }
    }
  }

  /**
   * Copies the tile buffer to the screen one tile row at a time. Each row is shifted by its own
   * skew offset and copied twice side by side, so a shifted row still covers the width, and the
   * copy avoids the dirty rectangle when there is one. Afterwards it draws skew layer A on top
   * when that layer exists.
   */
  private static void drawSkewRows(Renderer target) {
    int visibleH = visibleHeight;
    int visibleW = visibleWidth;
    int startRow = curTileY;
    int endRow = startRow + bufTilesY;
    int row = curTileY % bufTilesY;
    int base = (levelWidth * tileWidth >> 1) - (visibleW >> 1);
    int relX = scrollX - base;
    int wrapOffsetY = 0;
    int bufferOffsetY = -scrollY % bufPixelH;
    int rowTop = startRow * tileHeight - scrollY;
    boolean hasDirty = !(dirtyLeft == dirtyRight && dirtyTop == dirtyTop);
    short startX;
    short startY;
    int endX;
    int endY;
    short dLeft;
    int dRight;
    short dTop;
    int dBottom;
    if (hasDirty) {
      startX = clipLeft;
      startY = clipTop;
      endX = startX + visibleW;
      endY = startY + visibleH;
      dLeft = dirtyLeft;
      dRight = dirtyRight;
      dTop = dirtyTop;
      dBottom = dirtyBottom;
      if (dLeft < startX) {
        dLeft = startX;
      }
      if (dTop < startY) {
        dTop = startY;
      }
      if (dRight > endX) {
        dRight = endX;
      }
      if (dBottom > endY) {
        dBottom = endY;
      }
    } else {
      dBottom = 0;
      dTop = 0;
      dRight = 0;
      dLeft = 0;
      startY = 0;
      startX = 0;
      endY = 0;
      endX = 0;
    }
    int rowIndex = startRow;
    int rowCount = 0;
    while (rowIndex <= endRow) {
      rowCount++;
      row++;
      if (row == bufTilesY + 1) {
        wrapOffsetY = bufPixelH;
      }
      // offsetX is the row's skewed scroll position modulo the buffer width, the same formula
      // drawTilesSkew used to fill this row.
      int offsetX = -(base + (relX * getSkewOffset(rowIndex) >> 10)) % bufPixelW;
      // The band runs from the row's top, but not above the visible area, to its bottom, but not
      // below it.
      int bandTop = rowTop < 0 ? 0 : rowTop;
      int bandBottom = rowTop + rowCount * tileHeight;
      if (bandBottom > visibleH) {
        bandBottom = visibleH;
      }
      if (hasDirty) {
        int srcTop = bufferOffsetY + startY + wrapOffsetY;
        int srcBottom = srcTop + bufPixelH;
        int x0 = offsetX + startX;
        int x1 = x0 + bufPixelW;
        int x2 = x1 + bufPixelW;
        for (int part = 2; part != 0; part--) {
          int pieceLeft;
          int pieceRight;
          int pieceTop;
          int pieceBottom;
          if (part == 2) {
            pieceLeft = x0;
            pieceRight = x1;
            pieceTop = srcTop;
            pieceBottom = srcBottom;
          } else {
            pieceLeft = x1;
            pieceRight = x2;
            pieceTop = srcTop;
            pieceBottom = srcBottom;
          }
          int imageX = pieceLeft;
          int imageY = pieceTop;
          if (pieceLeft < startX) {
            pieceLeft = startX;
          }
          if (pieceTop < startY) {
            pieceTop = startY;
          }
          if (pieceTop < bandTop) {
            pieceTop = bandTop;
          }
          if (pieceRight > endX) {
            pieceRight = endX;
          }
          if (pieceBottom > endY) {
            pieceBottom = endY;
          }
          if (pieceBottom > bandBottom) {
            pieceBottom = bandBottom;
          }
          if (dLeft < pieceRight && dTop < pieceBottom) {
            if (pieceRight - pieceLeft > 0 && dTop - pieceTop > 0) {
              target.setClip(pieceLeft, pieceTop, pieceRight - pieceLeft, dTop - pieceTop);
              target.drawImage(drawBuffer, imageX, imageY, 0, false);
            }
            if (dLeft - pieceLeft > 0 && pieceBottom - dTop > 0) {
              target.setClip(pieceLeft, dTop, dLeft - pieceLeft, pieceBottom - dTop);
              target.drawImage(drawBuffer, imageX, imageY, 0, false);
            }
            if (pieceRight - dRight > 0 && pieceBottom - dTop > 0) {
              target.setClip(dRight, dTop, pieceRight - dRight, pieceBottom - dTop);
              target.drawImage(drawBuffer, imageX, imageY, 0, false);
            }
            if (dRight - dLeft > 0 && pieceBottom - dBottom > 0) {
              target.setClip(dLeft, dBottom, dRight - dLeft, pieceBottom - dBottom);
              target.drawImage(drawBuffer, imageX, imageY, 0, false);
            }
          } else {
            target.setClip(startX, startY, pieceRight - startX, pieceBottom - startY);
            target.drawImage(drawBuffer, imageX, imageY, 0, false);
          }
        }
      } else {
        target.setClip(clipLeft, clipTop + bandTop, visibleW, bandBottom - bandTop);
        target.drawImage(drawBuffer, clipLeft + offsetX, clipTop + bufferOffsetY + wrapOffsetY, 0, false);
        target.drawImage(drawBuffer, clipLeft + offsetX + bufPixelW, clipTop + bufferOffsetY + wrapOffsetY, 0, false);
      }
      // The next band starts where this one ended; drawing stops once the visible height is
      // filled.
      rowTop = bandBottom;
      if (rowTop >= visibleH) {
        break;
      }
      rowIndex++;
      rowCount = 0;
    }
    if (skewLayerA > 0) {
      drawSkewLayer(target, 0);
    }
  }

  /**
   * Draws a whole image so that the tile at offsetX, offsetY lands at dx, dy, with blending on.
   * Like drawTile, it measures the offsets from the right or bottom edge for transforms 1, 2 and
   * 3.
   */
  private static void drawImageTransformed(Renderer target, Image img, int dx, int dy, int offsetX, int offsetY, int transform) {
    switch (transform) {
      case 0:
        target.drawImage(img, dx - offsetX, dy - offsetY, 0, true);
        break;
      case 1:
        target.drawImage(img, dx - (img.getWidth() - offsetX - tileWidth), dy - offsetY, 1, true);
        break;
      case 2:
        target.drawImage(img, dx - offsetX, dy - (img.getHeight() - offsetY - tileHeight), 2, true);
        break;
      case 3:
        target.drawImage(img, dx - (img.getWidth() - offsetX - tileWidth), dy - (img.getHeight() - offsetY - tileHeight), 3, true);
        break;
      default:
        break;
    }
  }

  /**
   * Draws one tile at a position relative to the visible area, clipped to the margins; tiles fully
   * outside the visible area are skipped. When the dirty rectangle overlaps the tile, the tile is
   * drawn as four strips around it, so the dirty area stays untouched.
   */
  private static void drawTileClipped(Renderer target, int x, int y, int tileIndex, int transform) {
    Image tileImage = baseImage;
    if (tileImage == null) {
      tileImage = tileSetImage;
    } else if (tileIndex >= baseTileCount) {
      tileIndex -= baseTileCount;
      tileImage = tileSetImage;
    }
    if (target == null) {
      target = drawTarget;
    }

    int srcX;
    int srcY;
    if (tileImage == tileSetImage) {
      srcX = tileIndex % tileSetTilesAcross * tileWidth;
      srcY = tileIndex / tileSetTilesAcross * tileHeight;
    } else {
      srcX = tileIndex % baseTilesAcross * tileWidth;
      srcY = tileIndex / baseTilesAcross * tileHeight;
    }
    int drawX = x + clipLeft;
    int drawY = y + clipTop;

    int clipX = drawX;
    int clipY = drawY;
    int clipW = tileWidth;
    int clipH = tileHeight;

    if (clipX <= clipLeft) {
      clipW -= clipLeft - clipX;
      clipX = clipLeft;
    }
    if (clipY <= clipTop) {
      clipH -= clipTop - clipY;
      clipY = clipTop;
    }
    if (clipX + clipW > viewWidth - clipRight) {
      clipW = viewWidth - clipRight - clipX;
    }
    if (clipY + clipH > viewHeight - clipBottom) {
      clipH = viewHeight - clipBottom - clipY;
    }
    if (clipW <= 0 || clipH <= 0) {
      return;
    }
    if (dirtyLeft != dirtyRight || dirtyTop != dirtyTop) {
      int clipRightBound = clipX + clipW;
      int clipBottomBound = clipY + clipH;
      int dl = dirtyLeft;
      int dr = dirtyRight;
      int dt = dirtyTop;
      int db = dirtyBottom;
      if (dl < clipRightBound && dt < clipBottomBound && dr > clipX && db > clipY) {
        if (dl < clipX) {
          dl = clipX;
        }
        if (dt < clipY) {
          dt = clipY;
        }
        if (dr > clipRightBound) {
          dr = clipRightBound;
        }
        if (db > clipBottomBound) {
          db = clipBottomBound;
        }

        target.setClip(clipX, clipY, clipW, dt - clipY);
        drawImageTransformed(target, tileImage, drawX, drawY, srcX, srcY, transform);

        target.setClip(clipX, dt, dl - clipX, clipBottomBound - dt);
        drawImageTransformed(target, tileImage, drawX, drawY, srcX, srcY, transform);

        target.setClip(dr, dt, clipRightBound - dr, clipBottomBound - dt);
        drawImageTransformed(target, tileImage, drawX, drawY, srcX, srcY, transform);

        target.setClip(dl, db, dr - dl, clipBottomBound - db);
        drawImageTransformed(target, tileImage, drawX, drawY, srcX, srcY, transform);
        return;
      }
    }
    target.setClip(clipX, clipY, clipW, clipH);
    drawImageTransformed(target, tileImage, drawX, drawY, srcX, srcY, transform);
  }

  private static int getLayerEntry(int layerArray, int entry) {
    return ScriptRuntime.getArrayValue(layerArray, entry);
  }

  // The layer array holds pairs of level row and screen row, ended by a row <= 0.
  private static void drawSkewLayer(Renderer target, int renderMode) {
    // Draws selected map rows over the screen with skew. Each pair names the map row whose tiles
    // are drawn and the row position, in map rows, where they appear, and the tiles wrap
    // horizontally around the map. Pairs whose position is outside the buffer rows, or whose map
    // row is past the map, are skipped, and tile id 0 is not drawn.
    int visibleW = visibleWidth;
    int startRow = curTileY;
    int endRow = startRow + bufTilesY;
    int layerArray = renderMode == 0 ? skewLayerA : skewLayerB;
    int base = (levelWidth * tileWidth >> 1) - (visibleW >> 1);
    int relX = scrollX - base;
    int rowTop = startRow * tileHeight - scrollY;
    int entry = 0;

    while (true) {
      int levelRow = getLayerEntry(layerArray, entry);
      int screenRow = getLayerEntry(layerArray, entry + 1);

      if (levelRow <= 0) {
        return;
      }
      if (screenRow >= startRow && screenRow < endRow && levelRow < levelHeight) {
        int offsetX = base + (relX * getSkewOffset(levelRow) >> 10);
        int tileX = offsetX / tileWidth;
        int x = tileX * tileWidth - offsetX;
        int drawY = rowTop + (screenRow - startRow) * tileHeight;
        // Steps one tile left when the first tile would start right of the screen edge, so the row
        // is covered from x <= 0.
        if (x > 0) {
          tileX--;
          x -= tileWidth;
        }

        // Negative columns wrap around the map width.
        while (tileX < 0) {
          tileX += levelWidth;
        }

        int col = tileX % levelWidth;

        while (x < visibleW) {
          if (col >= levelWidth) {
            col = 0;
          }
          int tileIndex = getTileIndex(col, levelRow, getSkewOffset(levelRow));
          if (tileIndex >= 0) {
            int tileId;
            int tileTransform;
            if (tilesAreBytes) {
              int value = tileTypes[tileIndex] & 0xff;
              tileTransform = value >> 6;
              tileId = value & 0x3f;
            } else {
              int value = tileData[tileIndex] & 0xffff;
              tileTransform = value >> 14;
              tileId = value & 0x3fff;
            }
            if (tileId > 0) {
              drawTileClipped(target, x, drawY, tileId, tileTransform);
            }
          }
          x += tileWidth;
          col++;
        }
      }
      entry += 2;
    }
  }

  /**
   * Draws map tiles straight into target, bypassing the tile buffer, for the tiles that overlap
   * the screen rectangle from x, y to endX, endY, measured from the visible area's corner. Tile
   * positions follow the current scroll position, and only cells inside the map are visited.
   */
  public static void drawTilesDirect(Renderer target, int x, int endX, int y, int endY) {
    int x1 = x + clipLeft;
    int x2 = endX + clipLeft;
    int y1 = y + clipTop;
    int y2 = endY + clipTop;

    int tileW = tileWidth;
    int tileH = tileHeight;
    int worldX = scrollX - clipLeft;
    int worldY = scrollY - clipTop;
    // For example, worldX 40 with 16 pixel tiles gives startX -8 and originX 32, so tile 2 lands
    // at -8 and tile 3 at 8.
    int startX = -(worldX % tileW);
    int startY = -(worldY % tileH);

    int originX = worldX / tileW * tileW;
    int originY = worldY / tileH * tileH;

    int firstTileX = worldX / tileW;
    if (firstTileX < 0) {
      firstTileX = 0;
    }
    int firstTileY = worldY / tileH;
    if (firstTileY < 0) {
      firstTileY = 0;
    }
    int lastTileX = firstTileX + bufPixelW / tileW + 2;
    if (lastTileX > levelWidth) {
      lastTileX = levelWidth;
    }
    int lastTileY = firstTileY + bufPixelH / tileH + 2;
    if (lastTileY > levelHeight) {
      lastTileY = levelHeight;
    }

    for (int tx = firstTileX; tx < lastTileX; tx++) {
      int px = startX + tx * tileW - originX;
      for (int ty = firstTileY; ty < lastTileY; ty++) {
        int py = startY + ty * tileH - originY;
        if (px + tileW > x1 && px < x2 && py < y2 && py + tileH > y1) {
          drawCell(tx, ty, px, py, -1, target);
        }
      }
    }
  }

  /**
   * Maps a Unicode character to the one-byte code the text data uses. Codes below 127 stay as they
   * are; others are looked up in charMap and become 127 plus their index, and characters not in
   * the table become '?'.
   */
  public static char encodeChar(char c) {
    if (c < '\u007f') {
      return c;
    }
    if (charMap == null) {
      initCharTable();
    }
    int found = -1;
    for (int i = 0; i < 129; i++) {
      if (charMap[i] == c) {
        found = i;
        break;
      }
    }
    if (found != -1) {
      return (char) (found + 127);
    }
    return '?';
  }

  /**
   * Inverse of encodeChar for codes above 126, reading charMap at the code minus 127; lower codes
   * are returned unchanged.
   */
  public static char decodeChar(char c) {
    char cresult = c;
    if (c > '~') {
      if (charMap == null) {
        initCharTable();
      }
      cresult = charMap[c - 127];
    }
    return cresult;
  }

  /**
   * Builds the 129-entry table that maps byte codes 127 to 255 to characters. Each listed code
   * gets either its index plus a fixed offset or a fixed character, and every other code maps to
   * itself, so code 200 stays 200.
   */
  private static void initCharTable() {
    charMap = new char[129];
    for (int i = 0; i < 129; i++) {
      char cresult;
      switch (i + 127) {
        case 127:
          cresult = 8364;
          break;
        case 128:
        case 129:
        case 130:
        case 131:
          cresult = (char) (i + 260);
          break;
        case 132:
        case 133:
        case 134:
          cresult = (char) (i + 264);
          break;
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
          cresult = (char) (i + 271);
          break;
        case 141:
        case 142:
          cresult = (char) (i + 273);
          break;
        case 143:
          cresult = 305;
          break;
        case 144:
        case 145:
        case 146:
        case 147:
          cresult = (char) (i + 305);
          break;
        case 148:
        case 149:
          cresult = (char) (i + 307);
          break;
        case 150:
        case 151:
          cresult = (char) (i + 318);
          break;
        case 152:
        case 153:
        case 154:
        case 155:
          cresult = (char) (i + 320);
          break;
        case 156:
        case 157:
          cresult = (char) (i + 322);
          break;
        case 158:
        case 159:
          cresult = (char) (i + 338);
          break;
        case 162:
        case 163:
          cresult = (char) (i + 318);
          break;
        case 165:
          cresult = 356;
          break;
        case 167:
          cresult = 377;
          break;
        case 171:
          cresult = 380;
          break;
        case 174:
          cresult = 379;
          break;
        case 175:
          cresult = 378;
          break;
        case 178:
        case 179:
          cresult = (char) (i + 316);
          break;
        case 181:
        case 182:
          cresult = (char) (i + 328);
          break;
        case 184:
          cresult = 376;
          break;
        case 189:
          cresult = 164;
          break;
        case 190:
          cresult = 163;
          break;
        case 208:
          cresult = 338;
          break;
        case 240:
          cresult = 339;
          break;
        default:
          cresult = (char) (i + 127);
          break;
      }
      charMap[i] = cresult;
    }
  }

  /**
   * Marks every cached width, of both the loaded texts and the runtime strings, as stale, so the
   * next measurement recomputes them.
   */
  public static void resetTextCache() {
    int i = 0;
    while (i < textEntryCount) {
      textWidthCache[i] = -1;
      i++;
    }
    if (ScriptRuntime.strings != null) {
      i = 0;
      while (i < ScriptRuntime.strings.length) {
        ScriptRuntime.stringWidths[i] = -1;
        i++;
      }
    }
  }

  // Negative indices address the script runtime's strings, others the loaded text file.
  public static void setTextEntry(int index, String value) {
    if (index < 0) {
      int len = value.length();
      if (len != 0 && value.charAt(len - 1) == '|') {
        ScriptRuntime.setString(-index, value);
      } else {
        ScriptRuntime.setString(-index, new StringBuffer().append(value).append('|').toString());
      }
      return;
    }

    // Writes in place into the loaded text's slot and appends a '|' terminator when it is missing,
    // so the text must fit before the next entry's offset. A shorter text is ended with a 0
    // character, where getStringLength stops.
    int i = textOffsets[index];
    int len = value.length();
    for (int k = 0; k < value.length(); k++) {
      textChars[i++] = value.charAt(k);
    }
    if (len == 0 || value.charAt(len - 1) != '|') {
      textChars[i++] = '|';
    }
    if (i != textOffsets[index + 1]) {
      textChars[i] = 0;
    }
    textWidthCache[index] = -1;
  }

  /**
   * Returns the length without the final terminator. For a loaded text it counts the characters up
   * to a 0 or the next entry, minus one, so "AB|" gives 2; for runtime strings it is the array
   * length minus one. Errors and empty texts give 0.
   */
  public static int getStringLength(int index) {
    try {
      if (index < 0) {
        if (textOverrideActive) {
          return overrideTexts[-index].length - 1;
        }
        return ScriptRuntime.strings[-index].length - 1;
      }

      int end = textOffsets[index + 1];
      int pos = textOffsets[index];
      int count = -1;
      while (pos < end && textChars[pos] != 0) {
        pos++;
        count++;
      }
      if (count <= 0) {
        return 0;
      }
      return count;
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Returns the cached width, measuring first when the cache is stale or was measured with a font
   * other than textStyle.
   */
  public static int getTextWidth(int stringIndex) {
    if ((stringIndex < 0 ? textOverrideActive ? overrideWidths[-stringIndex] : ScriptRuntime.stringWidths[-stringIndex] : textWidthCache[stringIndex]) == -1
            || ((stringIndex < 0 ? textOverrideActive ? overrideFlags[-stringIndex] : ScriptRuntime.stringFlags[-stringIndex] : textCacheFlags[stringIndex]) & 0x1f) != textStyle) {
      updateTextCache(stringIndex, textStyle);
    }
    return stringIndex < 0 ? textOverrideActive ? overrideWidths[-stringIndex] : ScriptRuntime.stringWidths[-stringIndex] : textWidthCache[stringIndex];
  }

  /**
   * Works like getTextWidth but returns the height, which is the line height times the number of
   * lines.
   */
  public static int getTextHeight(int stringIndex) {
    if ((stringIndex < 0 ? textOverrideActive ? overrideWidths[-stringIndex] : ScriptRuntime.stringWidths[-stringIndex] : textWidthCache[stringIndex]) == -1
            || ((stringIndex < 0 ? textOverrideActive ? overrideFlags[-stringIndex] : ScriptRuntime.stringFlags[-stringIndex] : textCacheFlags[stringIndex]) & 0x1f) != textStyle) {
      updateTextCache(stringIndex, textStyle);
    }
    return stringIndex < 0 ? textOverrideActive ? overrideHeights[-stringIndex] : ScriptRuntime.stringHeights[-stringIndex] : textHeightCache[stringIndex];
  }

  /**
   * Copies a loaded text, without its terminator, into a new String; negative indices come from
   * the script runtime.
   */
  public static String getText(int index) {
    if (index < 0) {
      return ScriptRuntime.getString(-index);
    }
    int len = getStringLength(index);
    int offset = textOffsets[index];
    char[] resultChars = new char[len];
    for (int i = 0; i < len; i++) {
      resultChars[i] = textChars[offset + i];
    }
    return new String(resultChars, 0, len);
  }

  /**
   * Loads all texts from a packed file unless that file is already loaded; an empty name means
   * text.txt, and the name's extension is replaced by .txt. The file holds the total size and the
   * entry count as little-endian ints, then count + 1 offsets, 32-bit when the total exceeds 65535
   * and 16-bit otherwise. Then come the characters, two bytes each when wideText is set, or one
   * byte mapped through decodeChar. A failure stops the game, but the method still returns true.
   */
  public static boolean loadTextFile(String textFilename) {
    if (textFilename == null || textFilename.length() == 0) {
      textFilename = "text.txt";
    }
    if (currentTextFile == null) {
      currentTextFile = "";
    }

    if (textFilename.compareTo(currentTextFile) == 0) {
      return true;
    }

    textLoaded = false;
    textWidthCache = null;
    textHeightCache = null;
    textChars = null;
    textOffsets = null;
    textStyle = 0;
    currentTextFile = textFilename;
    boolean startedLoading = false;
    // When called outside loadLevel, the method drives the loading screen itself and clears the
    // loader flags when done.
    if (!loadingActive) {
      loadingActive = true;
      startedLoading = true;
      setState(0);
    }
    String binFilename;
    int dotIndex = currentTextFile.lastIndexOf('.');
    if (dotIndex != -1) {
      binFilename = currentTextFile.substring(0, dotIndex) + ".txt";
    } else {
      binFilename = currentTextFile + ".txt";
    }
    InputStream is = openFile("/" + binFilename);

    try {
      int totalSize = readInt(is);
      textEntryCount = readInt(is);
      textOffsets = new int[textEntryCount + 1];
      textWidthCache = new short[textEntryCount];
      textHeightCache = new short[textEntryCount];
      textCacheFlags = new byte[textEntryCount];

      if (totalSize > 65535) {
        for (int i = 0; i <= textEntryCount; i++) {
          textOffsets[i] = readInt(is);
        }
      } else {
        for (int i = 0; i <= textEntryCount; i++) {
          textOffsets[i] = readUnsignedShort(is);
        }
      }

      int totalChars = textOffsets[textEntryCount];
      textChars = new char[totalChars + 2];
      // Progress is reported five times, with values from 0 up to 50 when this call started the
      // loading, or from 40 up to 60 inside loadLevel. For example, 1000 characters report at 0,
      // 201, 402, 603 and 804.
      int progressInterval = totalChars / 5 + 1;

      for (int i = 0; i < totalChars; i++) {
        char c;
        if (wideText) {
          c = (char) readUnsignedShort(is);
        } else {
          c = decodeChar((char) is.read());
        }

        textChars[i] = c;
        if (i % progressInterval == 0) {
          int progress;
          if (startedLoading) {
            progress = 50 * i / totalChars;
          } else {
            progress = 40 + 20 * i / totalChars;
          }
          setState(progress);
        }
      }
      is.close();
    } catch (Exception loadingEx) {
      stopWithError("Failed creating text " + binFilename);
    }

    textEffect = 0;
    resetTextCache();

    if (startedLoading) {
      loadingActive = false;
      runnerActive = false;
      loaderActive = false;
      loaderBusy = false;
    }

    textLoaded = true;
    return true;
  }

  // Control characters: '^' inserts the value, '|' ends a line, 0xA4 changes the line height,
  // 0xAA switches the font and 0xAC the text effect.
  public static void drawText(Renderer gc, int styleIndex, int x, int y, int align, int valign, int stringIndex, int extra) {
    // Invalid font indices fall back to font 0, and a text that is only its terminator draws
    // nothing.
    if (styleIndex < 0 || styleIndex >= fonts.length || fonts[styleIndex] == null) {
      styleIndex = 0;
    }
    textEffect = 0;
    int lineHeight = fonts[styleIndex].getHeight();
    int maxLen = getStringLength(stringIndex) + 1;
    if (maxLen == 1) {
      return;
    }

    if ((stringIndex < 0 ? textOverrideActive ? overrideWidths[-stringIndex] : ScriptRuntime.stringWidths[-stringIndex] : textWidthCache[stringIndex]) == -1
            || ((stringIndex < 0 ? textOverrideActive ? overrideFlags[-stringIndex] : ScriptRuntime.stringFlags[-stringIndex] : textCacheFlags[stringIndex]) & 0x1f) != styleIndex) {
      updateTextCache(stringIndex, styleIndex);
      // Measuring leaves textEffect at the text's last effect; drawing starts without one.
      textEffect = 0;
    }
    byte cachedFlags = stringIndex < 0 ? textOverrideActive ? overrideFlags[-stringIndex] : ScriptRuntime.stringFlags[-stringIndex] : textCacheFlags[stringIndex];
    // Fast path, drawn in one call: a single line without font, height or effect codes, and
    // without a '^' placeholder, or with one when no value is given. A leading 0xAA code still
    // picks the font, with the character after it minus 48 as the font index, so '2' selects font
    // 2.
    if ((cachedFlags & 0x80) != 0 && ((cachedFlags & 0x40) == 0 || extra == -999999) && (cachedFlags & 0x20) == 0) {
      int start = 0;
      int len = getStringLength(stringIndex);
      if (len <= 0) {
        return;
      }
      if ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][start] : ScriptRuntime.strings[-stringIndex][start] : textChars[textOffsets[stringIndex] + start]) == '\u00aa') {
        styleIndex = (stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][start + 1] : ScriptRuntime.strings[-stringIndex][start + 1] : textChars[textOffsets[stringIndex] + start + 1]) - 48;
        if (styleIndex < 0 || styleIndex >= fonts.length || fonts[styleIndex] == null) {
          styleIndex = 0;
        }
        start += 2;
        len -= 2;
        lineHeight = fonts[styleIndex].getHeight();
      }
      BitmapFont font = fonts[styleIndex];
      if (align == 1) {
        x -= (stringIndex < 0 ? textOverrideActive ? overrideWidths[-stringIndex] : ScriptRuntime.stringWidths[-stringIndex] : textWidthCache[stringIndex]) >> 1;
      } else if (align == 2) {
        x -= stringIndex < 0 ? textOverrideActive ? overrideWidths[-stringIndex] : ScriptRuntime.stringWidths[-stringIndex] : textWidthCache[stringIndex];
      }
      // Vertically the text is centred on y by its line height and baseline, then moved up by half
      // or all of its height for valign 1 or 2, or by the font's baseline offset for 4.
      int textY = y + (lineHeight >> 1) - font.baseline;
      if (valign == 1) {
        textY -= (stringIndex < 0 ? textOverrideActive ? overrideHeights[-stringIndex] : ScriptRuntime.stringHeights[-stringIndex] : textHeightCache[stringIndex]) >> 1;
      } else if (valign == 2) {
        textY -= stringIndex < 0 ? textOverrideActive ? overrideHeights[-stringIndex] : ScriptRuntime.stringHeights[-stringIndex] : textHeightCache[stringIndex];
      } else if (valign == 4) {
        textY -= font.getBaselineOffset();
      }
      font.drawChars(gc, stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex] : ScriptRuntime.strings[-stringIndex] : textChars,
              stringIndex < 0 ? start : textOffsets[stringIndex] + start, len, x, textY, false);
      return;
    }

    BitmapFont font = fonts[styleIndex];
    // The placeholder value as characters; with no value, '^' is written as itself.
    String printfString = "^";
    if (extra != -999999) {
      printfString = Integer.toString(extra);
    }
    char[] valueChars = new char[printfString.length()];
    for (int k = printfString.length() - 1; k >= 0; k--) {
      valueChars[k] = printfString.charAt(k);
    }
    int lineStart = 0;
    int lineWidth = 0;
    int lineY = y;
    if (valign == 1) {
      lineY -= (stringIndex < 0 ? textOverrideActive ? overrideHeights[-stringIndex] : ScriptRuntime.stringHeights[-stringIndex] : textHeightCache[stringIndex]) >> 1;
    } else if (valign == 2) {
      lineY -= stringIndex < 0 ? textOverrideActive ? overrideHeights[-stringIndex] : ScriptRuntime.stringHeights[-stringIndex] : textHeightCache[stringIndex];
    } else if (valign == 4) {
      lineY -= font.getBaselineOffset();
    }
    boolean baselineApplied = false;
    boolean hasCommands = false;
    int savedHeight = lineHeight;
    BitmapFont savedFont = font;
    byte savedEffect = textEffect;
    // The loop measures one line at a time. At each '|' or at the end, the line is aligned and
    // drawn, and the next line starts one line height lower.
    for (int i = 0; i < maxLen; i++) {
      int codeId = (stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][i] : ScriptRuntime.strings[-stringIndex][i] : textChars[textOffsets[stringIndex] + i]) & 0xffff;
      switch (codeId) {
        case 94:
          lineWidth += font.charsWidth(valueChars, 0, -1);
          hasCommands = true;
          break;
        case 124:
          break;
        case 164:
          // A code directly followed by '|' carries no argument, and both characters are skipped.
          if ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][i + 1] : ScriptRuntime.strings[-stringIndex][i + 1] : textChars[textOffsets[stringIndex] + i + 1]) == '|') {
            i++;
            break;
          }
          // The line height is the font height plus the argument character minus 52, so '4' keeps
          // it and '6' adds 2 pixels.
          lineHeight = font.getHeight()
                  + (stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][i + 1] : ScriptRuntime.strings[-stringIndex][i + 1] : textChars[textOffsets[stringIndex] + i + 1])
                  - 52;
          if (!baselineApplied) {
            lineY += lineHeight >> 1;
          }
          baselineApplied = true;
          hasCommands = true;
          i++;
          break;
        case 170:
          if ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][i + 1] : ScriptRuntime.strings[-stringIndex][i + 1] : textChars[textOffsets[stringIndex] + i + 1]) == '|') {
            i++;
            break;
          }
          // The argument character minus 48 is the font index, so '1' selects font 1.
          font = fonts[(stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][i + 1] : ScriptRuntime.strings[-stringIndex][i + 1] : textChars[textOffsets[stringIndex] + i + 1]) - 48];
          lineHeight = font.getHeight();
          hasCommands = true;
          i++;
          break;
        case 172:
          if ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][i + 1] : ScriptRuntime.strings[-stringIndex][i + 1] : textChars[textOffsets[stringIndex] + i + 1]) == '|') {
            i++;
            break;
          }
          textEffect = (byte) ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][i + 1] : ScriptRuntime.strings[-stringIndex][i + 1] : textChars[textOffsets[stringIndex] + i + 1]) - 52);
          hasCommands = true;
          i++;
          break;
        default:
          lineWidth += font.charWidth(codeId);
          break;
      }
      if (i == maxLen - 1 || codeId == 124) {
        if (lineWidth > 0) {
          lineWidth--;
          int lineX = x;
          int lineEnd = i;
          if (align == 1) {
            lineX -= lineWidth >> 1;
          } else if (align == 2) {
            lineX -= lineWidth;
          }
          if (!baselineApplied) {
            lineY = lineY + (lineHeight >> 1) - font.baseline;
            baselineApplied = true;
          }
          // Plain lines are drawn with a single call.
          if (!hasCommands) {
            font.drawChars(gc, stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex] : ScriptRuntime.strings[-stringIndex] : textChars,
                    stringIndex < 0 ? lineStart : textOffsets[stringIndex] + lineStart, lineEnd - lineStart, lineX, lineY, false);
          } else {
            // replay the line from the state it started with, drawing each run in its own font
            lineHeight = savedHeight;
            font = savedFont;
            textEffect = savedEffect;
            int k;
            for (k = lineStart; k < lineEnd; k++) {
              switch ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][k] : ScriptRuntime.strings[-stringIndex][k] : textChars[textOffsets[stringIndex] + k]) & 0xffff) {
                case 94: {
                  int afterText = font.drawChars(gc, stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex] : ScriptRuntime.strings[-stringIndex] : textChars,
                          stringIndex < 0 ? lineStart : textOffsets[stringIndex] + lineStart, k - lineStart, lineX, lineY, false);
                  // Drawing continues at the x returned after the value.
                  lineX = font.drawChars(gc, valueChars, 0, valueChars.length, afterText, lineY, false);
                  lineStart = k + 1;
                  break;
                }
                case 164:
                  if (k - lineStart > 0) {
                    lineX = font.drawChars(gc, stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex] : ScriptRuntime.strings[-stringIndex] : textChars,
                            stringIndex < 0 ? lineStart : textOffsets[stringIndex] + lineStart, k - lineStart, lineX, lineY, false);
                  }
                  if ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][k + 1] : ScriptRuntime.strings[-stringIndex][k + 1] : textChars[textOffsets[stringIndex] + k + 1]) == '|') {
                    k++;
                    lineStart = k + 1;
                    break;
                  }
                  lineHeight = font.getHeight()
                          + (stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][k + 1] : ScriptRuntime.strings[-stringIndex][k + 1] : textChars[textOffsets[stringIndex] + k + 1])
                          - 52;
                  k++;
                  lineStart = k + 1;
                  break;
                case 170: {
                  if (k - lineStart > 0) {
                    lineX = font.drawChars(gc, stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex] : ScriptRuntime.strings[-stringIndex] : textChars,
                            stringIndex < 0 ? lineStart : textOffsets[stringIndex] + lineStart, k - lineStart, lineX, lineY, false);
                  }
                  if ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][k + 1] : ScriptRuntime.strings[-stringIndex][k + 1] : textChars[textOffsets[stringIndex] + k + 1]) == '|') {
                    k++;
                    lineStart = k + 1;
                    break;
                  }
                  int fontIndex = (stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][k + 1] : ScriptRuntime.strings[-stringIndex][k + 1] : textChars[textOffsets[stringIndex] + k + 1]) - 48;
                  if (fontIndex >= 0 && fontIndex < fonts.length) {
                    font = fonts[fontIndex];
                  } else {
                    font = fonts[0];
                  }
                  lineHeight = font.getHeight();
                  k++;
                  lineStart = k + 1;
                  break;
                }
                case 172:
                  if (k - lineStart > 0) {
                    lineX = font.drawChars(gc, stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex] : ScriptRuntime.strings[-stringIndex] : textChars,
                            stringIndex < 0 ? lineStart : textOffsets[stringIndex] + lineStart, k - lineStart, lineX, lineY, false);
                  }
                  if ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][k + 1] : ScriptRuntime.strings[-stringIndex][k + 1] : textChars[textOffsets[stringIndex] + k + 1]) == '|') {
                    k++;
                    lineStart = k + 1;
                    break;
                  }
                  textEffect = (byte) ((stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex][k + 1] : ScriptRuntime.strings[-stringIndex][k + 1] : textChars[textOffsets[stringIndex] + k + 1]) - 52);
                  k++;
                  lineStart = k + 1;
                  break;
                default:
                  break;
              }
            }
            if (k - lineStart > 0) {
              font.drawChars(gc, stringIndex < 0 ? textOverrideActive ? overrideTexts[-stringIndex] : ScriptRuntime.strings[-stringIndex] : textChars,
                      stringIndex < 0 ? lineStart : textOffsets[stringIndex] + lineStart, k - lineStart, lineX, lineY, false);
            }
            // The state at the end of this line becomes the starting state of the next.
            savedHeight = lineHeight;
            savedFont = font;
            savedEffect = textEffect;
          }
        }
        hasCommands = false;
        lineWidth = 0;
        lineStart = i + 1;
        lineY += lineHeight;
      }
    }
  }

  /**
   * Draws a number in a field of numDigits characters, padded with '0' for paddingType 1 and with
   * spaces otherwise. The width used for alignment is the width of '0' times the number of
   * characters, minus one. For example, 42 in 5 digits with paddingType 1 draws "00042"; a number
   * longer than the field is drawn in full.
   */
  public static void drawPaddedNumber(Renderer gc, int fontStyle, int posX, int posY, int align, int alignVertical, int valueInt, int numDigits, int paddingType) {
    BitmapFont fnt = fonts[fontStyle];
    textEffect = 0;
    int charDistance = fnt.charWidth(48);
    int valueX = posX;
    String value = Integer.toString(valueInt);
    int valueStrLen = value.length();

    int numZeros = numDigits - valueStrLen;
    if (numZeros < 0) {
      numZeros = 0;
    }

    char[] valuestring = new char[valueStrLen + numZeros];

    for (int i = 0; i < numZeros; i++) {
      valuestring[i] = paddingType == 1 ? '0' : ' ';
    }
    for (int i = 0; i < valueStrLen; i++) {
      valuestring[numZeros + i] = value.charAt(i);
    }
    int textWidth;
    if (valueStrLen < numDigits) {
      textWidth = numDigits * charDistance - 1;
    } else {
      textWidth = valueStrLen * charDistance - 1;
    }
    if (align == 1) {
      valueX -= textWidth >> 1;
    } else if (align == 2) {
      valueX -= textWidth;
    }

    int fntHeight = fnt.getHeight();
    int valueY = posY + (fntHeight >> 1) - fnt.baseline;

    if (alignVertical == 1) {
      valueY -= fntHeight >> 1;
    } else if (alignVertical == 2) {
      valueY -= fntHeight;
    } else if (alignVertical == 4) {
      valueY -= fnt.getBaselineOffset();
    }
    fnt.drawChars(gc, valuestring, 0, valueStrLen + numZeros, valueX, valueY, true);
  }

  // Caches width, height and flags of a text: low five bits hold the font,
  // 0x20 marks font or effect commands, 0x40 a value placeholder, 0x80 a single line.
  private static void updateTextCache(int textId, int styleIndex) {
    // Measures a text line by line with font styleIndex, following font and height codes, and
    // stores width, height and flags in the cache that matches the index. '^' counts as three '0'
    // widths. The height is the last line height seen times the number of lines, and the width is
    // the widest line minus the font's spacing.
    if (fonts == null) {
      return;
    }
    if (styleIndex < 0 || styleIndex >= fonts.length) {
      styleIndex = 0;
    }
    BitmapFont fnt = fonts[styleIndex];
    int lines = 1;
    int lineWidth = 0;
    int fntHeight = fnt.getHeight();
    int len = getStringLength(textId);
    textEffect = 0;
    int maxWidth = 0;
    int flags = styleIndex;

    for (int k = 0; k < len; k++) {
      int ch = (textId < 0 ? textOverrideActive ? overrideTexts[-textId][k] : ScriptRuntime.strings[-textId][k] : textChars[textOffsets[textId] + k]) & 0xffff;
      switch (ch) {
        case 94:
          lineWidth += 3 * fnt.charWidth(48);
          flags |= 0x40;
          break;
        case 124:
          lines++;
          if (maxWidth < lineWidth) {
            maxWidth = lineWidth;
          }
          lineWidth = 0;
          break;
        case 164: {
          k++;
          if ((textId < 0 ? textOverrideActive ? overrideTexts[-textId][k] : ScriptRuntime.strings[-textId][k] : textChars[textOffsets[textId] + k]) == '|') {
            break;
          }
          char heightCode = textId < 0 ? textOverrideActive ? overrideTexts[-textId][k] : ScriptRuntime.strings[-textId][k] : textChars[textOffsets[textId] + k];
          fntHeight = fnt.getHeight() + heightCode - 52;
          flags |= 0x20;
          break;
        }
        case 170: {
          k++;
          if ((textId < 0 ? textOverrideActive ? overrideTexts[-textId][k] : ScriptRuntime.strings[-textId][k] : textChars[textOffsets[textId] + k]) == '|') {
            break;
          }
          int fontIndex = (textId < 0 ? textOverrideActive ? overrideTexts[-textId][k] : ScriptRuntime.strings[-textId][k] : textChars[textOffsets[textId] + k]) - 48;
          if (fontIndex >= 0 && fontIndex < fonts.length) {
            fnt = fonts[fontIndex];
          } else {
            fnt = fonts[0];
          }
          fntHeight = fnt.getHeight();
          flags |= 0x20;
          break;
        }
        case 172:
          k++;
          if ((textId < 0 ? textOverrideActive ? overrideTexts[-textId][k] : ScriptRuntime.strings[-textId][k] : textChars[textOffsets[textId] + k]) == '|') {
            break;
          }
          textEffect = (byte) ((textId < 0 ? textOverrideActive ? overrideTexts[-textId][k] : ScriptRuntime.strings[-textId][k] : textChars[textOffsets[textId] + k]) - 52);
          flags |= 0x20;
          break;
        default:
          lineWidth += fnt.charWidth(ch);
          break;
      }
    }
    if (maxWidth < lineWidth) {
      maxWidth = (short) lineWidth;
    }

    int width = maxWidth - fnt.getSpacing(0);
    if (textId < 0) {
      if (textOverrideActive) {
        overrideWidths[-textId] = (short) width;
      } else {
        ScriptRuntime.stringWidths[-textId] = (short) width;
      }
    } else {
      textWidthCache[textId] = (short) width;
    }
    if (textId < 0) {
      if (textOverrideActive) {
        overrideHeights[-textId] = (short) (fntHeight * lines);
      } else {
        ScriptRuntime.stringHeights[-textId] = (short) (fntHeight * lines);
      }
    } else {
      textHeightCache[textId] = (short) (fntHeight * lines);
    }
    if (lines == 1) {
      flags |= 0x80;
    }
    if (textId < 0) {
      if (textOverrideActive) {
        overrideFlags[-textId] = (byte) flags;
      } else {
        ScriptRuntime.stringFlags[-textId] = (byte) flags;
      }
    } else {
      textCacheFlags[textId] = (byte) flags;
    }
  }

  // Splits a text into lines no wider than maxWidth; '~' marks an optional hyphenation point.
  public static int wrapText(int mode, int destIndex, int srcIndex, int maxWidth) {
    // Mode bit 1 joins all lines into one text at destIndex, separated by '|'; otherwise each line
    // goes to its own entry from destIndex on. Mode bit 2 makes every '|' force a line break, and
    // below mode 2 a '|' inside a line becomes a space. Returns the number of lines.
    int linesCreated = 0;
    // The source gets a closing '|', and its $(name) references are expanded before wrapping.
    String sv = expandVariables(getText(srcIndex) + '|');
    String strOut = "";
    int totalWidth = 0;
    int usedHeight = 0;
    int pos = 0;
    int lastBreak = -1;
    int lastHyphen = -1;
    int charsRead = sv.length();
    int segmentStart = 0;
    BitmapFont fnt = fonts[textStyle];
    textEffect = 0;
    byte savedEffect = textEffect;

    while (pos < charsRead) {
      char charValue = sv.charAt(pos);
      switch (charValue & 0xffff) {
        // A space records a possible break and falls through to add its width.
        case 32:
          lastBreak = pos;
        default:
          totalWidth += fnt.charWidth(charValue);
          break;
        case 124:
          // A width of 9999 exceeds any limit. With no break point recorded, the line ends at this
          // character.
          if ((mode & 2) != 0) {
            lastBreak = -1;
            totalWidth = 9999;
            break;
          }
          lastBreak = pos;
          totalWidth += fnt.charWidth(32);
          break;
        case 126:
          lastBreak = pos;
          lastHyphen = pos;
          break;
        case 164:
          pos++;
          break;
        case 170: {
          pos++;
          int fontIndex = sv.charAt(pos) - 48;
          if (fontIndex >= 0 && fontIndex < fonts.length) {
            fnt = fonts[fontIndex];
          }
          break;
        }
        case 172:
          pos++;
          textEffect = (byte) (sv.charAt(pos) - 52);
          break;
      }
      pos++;
      int textLength = totalWidth;
      // A line ending at a '~' needs room for the hyphen added there.
      if (lastHyphen != -1 && lastHyphen == lastBreak) {
        textLength += fnt.charWidth(45);
      }
      if (usedHeight < wrapIndentHeight) {
        textLength += wrapIndentPx;
      }
      // The line continues while it fits; at the end of the text, the rest becomes the last line.
      if (textLength <= maxWidth && pos < charsRead) {
        continue;
      }
      int end;
      // If the line is too wide and has a break point, it is cut there. Otherwise it is cut at the
      // current position, dropping a final '|'.
      if (textLength > maxWidth && lastBreak != -1) {
        end = lastBreak;
      } else {
        end = pos;
        if (sv.charAt(pos - 1) == '|') {
          end--;
        }
        lastBreak = end;
      }
      // Indented lines get spaces until their width reaches wrapIndentPx, measured with the effect
      // that was active at the line's start.
      String indent = "";
      if (usedHeight < wrapIndentHeight) {
        byte currentEffect = textEffect;
        textEffect = savedEffect;
        int indentWidth = 0;
        while (indentWidth < wrapIndentPx) {
          indent = indent + ' ';
          indentWidth += fnt.charWidth(32);
          if (indentWidth <= 0) {
            break;
          }
        }
        textEffect = currentEffect;
        savedEffect = currentEffect;
      }
      String segment = indent + sv.substring(segmentStart, end);
      if (mode < 2) {
        segment = segment.replace('|', ' ');
      }

      StringBuffer sb = new StringBuffer(segment);
      for (int k = 0; k < sb.length(); k++) {
        if (sb.charAt(k) == '~') {
          sb.deleteCharAt(k);
          k--;
        }
      }
      if (lastBreak == lastHyphen) {
        sb.append('-');
      }
      sb.append('|');

      if ((mode & 1) != 0) {
        strOut = strOut + sb.toString();
      } else {
        setTextEntry(destIndex, sb.toString());
        destIndex++;
      }
      // The next line starts after a space or '|' at the break. At a '~' it starts on the '~'
      // itself, which is deleted when the next line is built.
      char breakChar = sv.charAt(lastBreak);
      if (breakChar == ' ' || breakChar == '|') {
        lastBreak++;
      }

      segmentStart = lastBreak;
      pos = lastBreak;
      lastHyphen = -1;
      lastBreak = -1;
      totalWidth = 0;
      linesCreated++;
      usedHeight += fnt.getHeight();
    }

    if ((mode & 1) != 0) {
      if (strOut.endsWith("|")) {
        strOut = strOut.substring(0, strOut.length() - 1);
      }
      setTextEntry(destIndex, strOut);
    }
    wrapIndentPx = 0;
    wrapIndentHeight = 0;
    return linesCreated;
  }

  /**
   * Shortens a single-line text to the characters that fit in maxWidth, measured with font
   * textStyle and its codes, and returns 1. Returns 0 when the text already fits or contains a '|'
   * before the cut.
   */
  public static int truncateText(int textId, int maxWidth) {
    if (getTextWidth(textId) <= maxWidth) {
      return 0;
    }
    String sv = getText(textId);
    int totalWidth = 0;
    int pos = 0;
    int length = sv.length();
    BitmapFont fnt = fonts[textStyle];
    textEffect = 0;
    while (pos < length) {
      char charValue = sv.charAt(pos);
      switch (charValue & 0xffff) {
        case 124:
          return 0;
        case 164:
          pos++;
          continue;
        case 170: {
          pos++;
          int fontIndex = sv.charAt(pos) - 48;
          if (fontIndex >= 0 && fontIndex < fonts.length) {
            fnt = fonts[fontIndex];
          }
          continue;
        }
        case 172:
          pos++;
          textEffect = (byte) (sv.charAt(pos) - 52);
          continue;
        default:
          totalWidth += fnt.charWidth(charValue);
          if (totalWidth > maxWidth) {
            // setTextEntry appends the '|' terminator again.
            setTextEntry(textId, sv.substring(0, pos));
            return 1;
          }
          pos++;
          continue;
      }
    }
    return 0;
  }

  /**
   * Stores value after converting it to the one-byte text encoding.
   */
  public static void setTextEntryConverted(int index, String value) {
    setTextEntry(index, encodeText(value));
  }

  /**
   * Converts characters 256 and above into text bytes: those from 1040 to 1103 become 192 to 255,
   * so 1041 becomes 193, and those listed in extendedChars become their byte sequence. A character
   * found in neither is dropped, and lower characters are kept.
   */
  public static String encodeText(String value) {
    int len = value.length();
    StringBuffer str = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      char charValue = value.charAt(i);
      if (charValue >= 256) {
        if (charValue >= 1040 && charValue < 1104) {
          str.append((char) (charValue - 1040 + 192 & 0xff));
        }
        for (int j = 0; j < extendedChars.length; j++) {
          if (charValue == extendedChars[j]) {
            for (int k = 0; k < extendedBytes[j].length; k++) {
              str.append((char) extendedBytes[j][k]);
            }
            break;
          }
        }
      } else {
        str.append(charValue);
      }
    }
    return str.toString();
  }

  /**
   * Maps text bytes back to characters. A code of 128 or above takes the character whose byte
   * sequence starts with the same byte, or otherwise stays as its low byte; other characters are
   * unchanged. The result has the same length, so multi-byte sequences are not joined.
   */
  public static String decodeText(String value) {
    char[] source = value.toCharArray();
    char[] newString = new char[source.length];
    for (int i = 0; i < source.length; i++) {
      if (source[i] >= 128) {
        boolean foundByte = false;
        int j = 0;
        while (j < extendedBytes.length) {
          if ((byte) source[i] != (byte) extendedBytes[j][0]) {
            j++;
            continue;
          }
          newString[i] = extendedChars[j];
          if (extendedBytes[j].length > 1) {
            j++;
          }
          foundByte = true;
          break;
        }
        if (!foundByte) {
          newString[i] = (char) (source[i] & 0xff);
        }
      } else {
        newString[i] = source[i];
      }
    }

    return new String(newString);
  }

  /**
   * Allocates the command queue at the configured capacity.
   */
  public static void initBitBuffer() {
    bitBuffer = new int[bitBufferCapacity];
    flushBits();
  }

  public static void flushBits() {
  }

  /**
   * Appends the low count bits of value to the queue, low bit first. When the word fills, it is
   * stored and the bits that did not fit start the next word; for example, at bit 28 a 6-bit value
   * puts its low 4 bits in bits 28 to 31 and its top 2 bits in bits 0 and 1 of the next word. A
   * count of 32 gives a mask of 0, because Java takes shift distances modulo 32, so only zero bits
   * are written; runScript uses this for its end marker.
   */
  public static void writeBits(int value, int count) {
    int maskedValue = value & (1 << count) - 1;
    int wordValue = maskedValue << bitOffset;
    bitWord |= wordValue;
    bitOffset += count;
    if (bitOffset > 31) {
      if (bitWordIndex >= bitBuffer.length) {
        int[] newBuffer = new int[bitBuffer.length * 2];
        System.arraycopy(bitBuffer, 0, newBuffer, 0, bitBuffer.length);
        bitBuffer = newBuffer;
      }
      bitBuffer[bitWordIndex] = bitWord;
      bitWordIndex++;
      bitOffset -= 32;
      bitWord = maskedValue >>> count - bitOffset;
    }
  }

  /**
   * Reads count bits and, when signed, sign-extends them from bit count - 1; for example, 20 bits
   * of 0xFFFFF give -1.
   */
  public static int readSignedBits(int count, boolean signed) {
    int valueUnsigned = readBits(count);
    if (!signed) {
      return valueUnsigned;
    }
    int signShift = 32 - count;
    return valueUnsigned << signShift >> signShift;
  }

  /**
   * Reads count bits low bit first, mirroring writeBits, and takes the remainder from the next
   * word when the field crosses a word boundary.
   */
  public static int readBits(int count) {
    int firstBits = bitWord >>> bitOffset & (1 << count) - 1;
    bitOffset += count;
    if (bitOffset > 31) {
      bitWordIndex++;
      bitOffset -= 32;
      bitWord = bitBuffer[bitWordIndex];
      int mask = (1 << bitOffset) - 1;
      firstBits = (bitWord & mask) << count - bitOffset | firstBits;
    }
    return firstBits;
  }

  /**
   * Queues command 29, which makes the following commands draw into image imageId; an id of -1,
   * read back as signed 10 bits, returns to the main target.
   */
  public static void writeTargetSwitch(int imageId) {
    writeBits(29, 6);
    writeBits(imageId, 10);
  }

  /**
   * Queues command 1, a sprite draw at x, y; imageIndex is played back as the 16-bit sprite id
   * passed to drawSprite. Coordinates must fit in signed 20 bits, -524288 to 524287, and other
   * positions are dropped silently, as in the other write methods.
   */
  public static void writeDrawImage(boolean worldCoords, int imageIndex, int x, int y) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    writeBits(1, 6);
    writeBits(worldCoords ? 1 : 0, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(imageIndex, 16);
  }

  /**
   * Queues command 28, a transformed sprite draw. Rotation is brought into 0 to 3599 to fit 12
   * bits, so -90 becomes 3510, and scales outside -1000 to 1000 drop the command.
   */
  public static void writeAnimatedDraw(int worldCoords, int spriteId, int x, int y, int rotation, int scaleX, int scaleY, int paramA, int paramB) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    if (scaleX < -1000 || scaleX > 1000 || scaleY < -1000 || scaleY > 1000) {
      return;
    }
    int normalizedRotation = rotation % 3600;
    if (normalizedRotation < 0) {
      normalizedRotation += 3600;
    }
    writeBits(28, 6);
    writeBits(worldCoords, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(spriteId, 16);
    writeBits(normalizedRotation, 12);
    writeBits(scaleX, 12);
    writeBits(scaleY, 12);
    writeBits(paramA, 20);
    writeBits(paramB, 20);
  }

  /**
   * Queues command 21, which sets the colours, effect and letter spacing of font fontIndex during
   * playback.
   */
  public static void writeFontInfo(int fontIndex, int primaryColor, int secondaryColor, int effectMode, int letterSpacing) {
    writeBits(21, 6);
    writeBits(fontIndex, 16);
    writeBits(primaryColor, 24);
    writeBits(secondaryColor, 24);
    writeBits(effectMode, 4);
    writeBits(letterSpacing, 8);
  }

  /**
   * Queues a text command, played back as command 3, 4 or 5, using the current textStyle as font;
   * value is split into two 16-bit halves.
   */
  public static void writeTextDraw(boolean worldCoords, int command, int x, int y, int align, int valign, int textIndex, int value) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    // runtime strings may change before playback, so keep a copy of them
    if (textIndex < 0 && remapEnabled) {
      // Slot 0 is skipped, so the copy's index -overrideCount is always negative; when the 500
      // slots run out, the command is dropped.
      if (overrideCount <= 0) {
        overrideCount = 1;
      }
      if (overrideCount + 1 >= overrideTexts.length) {
        return;
      }
      overrideWidths[overrideCount] = ScriptRuntime.stringWidths[-textIndex];
      overrideHeights[overrideCount] = ScriptRuntime.stringHeights[-textIndex];
      overrideFlags[overrideCount] = ScriptRuntime.stringFlags[-textIndex];
      int len = ScriptRuntime.strings[-textIndex].length;
      overrideTexts[overrideCount] = new char[len];
      System.arraycopy(ScriptRuntime.strings[-textIndex], 0, overrideTexts[overrideCount], 0, len);
      textIndex = -overrideCount;
      overrideCount++;
    }
    writeBits(command, 6);
    writeBits(worldCoords ? 1 : 0, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(align, 2);
    writeBits(valign, 3);
    writeBits(textStyle, 5);
    writeBits(textIndex, 16);
    writeBits(value, 16);
    writeBits(value >> 16, 16);
  }

  /**
   * Queues a rectangle, ellipse, line, clip or tile command with an 11-bit width and height;
   * commands 6, 7, 15, 25 and 26 also carry the current paint colour.
   */
  public static void writeShapeDraw(boolean worldCoords, int command, int x, int y, int width, int height) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    writeBits(command, 6);
    writeBits(worldCoords ? 1 : 0, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(width, 11);
    writeBits(height, 11);
    if (command == 6 || command == 7 || command == 15 || command == 25 || command == 26) {
      writeBits(paintR, 8);
      writeBits(paintG, 8);
      writeBits(paintB, 8);
    }
  }

  /**
   * Queues command 30, a thick line from x, y by dx, dy in the paint colour; dx, dy and thickness
   * are read back as signed 11-bit values, from -1024 to 1023.
   */
  public static void writeGradientDraw(boolean worldCoords, int x, int y, int dx, int dy, int thickness) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    writeBits(30, 6);
    writeBits(worldCoords ? 1 : 0, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(dx, 11);
    writeBits(dy, 11);
    writeBits(thickness, 11);
    writeBits(paintR, 8);
    writeBits(paintG, 8);
    writeBits(paintB, 8);
  }

  /**
   * Queues command 17, which draws image imageIndex around the dirty rectangle.
   */
  public static void writeCellDraw(boolean worldCoords, int imageIndex, int x, int y) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    writeBits(17, 6);
    writeBits(worldCoords ? 1 : 0, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(imageIndex, 10);
  }

  /**
   * Queues command 27, a whole image drawn with rotation and scale; the ranges match
   * writeAnimatedDraw.
   */
  public static void writeImageDraw(int worldCoords, int imageIndex, int x, int y, int rotation, int scaleX, int scaleY, int paramA, int paramB) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    if (scaleX < -1000 || scaleX > 1000 || scaleY < -1000 || scaleY > 1000) {
      return;
    }
    int normalizedRotation = rotation % 3600;
    if (normalizedRotation < 0) {
      normalizedRotation += 3600;
    }
    writeBits(27, 6);
    writeBits(worldCoords, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(imageIndex, 10);
    writeBits(normalizedRotation, 12);
    writeBits(scaleX, 12);
    writeBits(scaleY, 12);
    writeBits(paramA, 20);
    writeBits(paramB, 20);
  }

  /**
   * Queues command 31, a source region of an image drawn with rotation and scale; the region
   * position is read back as signed 12 bits and its size as unsigned 12 bits.
   */
  public static void writeScaledImageDraw(int worldCoords, int imageIndex, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight,
                                          int rotation, int scaleX, int scaleY, int paramA, int paramB) {
    if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
      return;
    }
    if (scaleX < -1000 || scaleX > 1000 || scaleY < -1000 || scaleY > 1000) {
      return;
    }
    if (srcX < -524288 || srcX > 524287 || srcY < -524288 || srcY > 524287) {
      return;
    }
    if (srcWidth < 1 || srcHeight < 1 || srcWidth > 524287 || srcHeight > 524287) {
      return;
    }
    int normalizedRotation = rotation % 3600;
    if (normalizedRotation < 0) {
      normalizedRotation += 3600;
    }
    writeBits(31, 6);
    writeBits(worldCoords, 1);
    writeBits(x, 20);
    writeBits(y, 20);
    writeBits(imageIndex, 10);
    writeBits(srcX, 12);
    writeBits(srcY, 12);
    writeBits(srcWidth, 12);
    writeBits(srcHeight, 12);
    writeBits(normalizedRotation, 12);
    writeBits(scaleX, 12);
    writeBits(scaleY, 12);
    writeBits(paramA, 20);
    writeBits(paramB, 20);
  }

  public static void writeClipToggle(int mode) {
    writeBits(24, 6);
    writeBits(mode, 1);
  }

  /**
   * Queues command 18 with mixA clamped to 0 to 100 and its complement, skipping a call whose
   * arguments equal the last mixA and complement. Playback turns the first value into alpha, so 60
   * gives 60 * 255 / 100 = 153.
   */
  public static void writeMix(int mixA, int mixB) {
    if (mixA == lastMixA && mixB == lastMixB) {
      return;
    }
    if (mixA > 100) {
      mixA = 100;
    }
    if (mixA < 0) {
      mixA = 0;
    }
    int rest = 100 - mixA;
    writeBits(18, 6);
    writeBits(mixA, 16);
    writeBits(rest, 16);
    lastMixA = (short) mixA;
    lastMixB = (short) rest;
  }

  /**
   * Commands 33, 34 and 35 set flagP, colorIndex and the RGBA colour fields during playback.
   */
  public static void writeFlagP(boolean value) {
    writeBits(33, 6);
    writeBits(value ? 1 : 0, 1);
  }

  public static void writeColorIndex(int colorId) {
    writeBits(34, 6);
    writeBits(colorId, 3);
  }

  public static void writeColorRgba(int r, int g, int b, int a) {
    writeBits(35, 6);
    writeBits(r, 8);
    writeBits(g, 8);
    writeBits(b, 8);
    writeBits(a, 8);
  }

  // Plays back the recorded draw commands; each starts with a 6-bit command id, 0 ends the list.
  public static void runScript(Renderer target, Script script) {
    // Plays back into target. Two zero words are queued as the end marker, the read cursor rewinds
    // to the start, and commands run until a 0 is read. The view size is saved and restored at the
    // end, because command 29 replaces it while drawing into an image.
    mainTarget = target;
    layerTarget = null;
    if (remapEnabled) {
      textOverrideActive = true;
    }
    // Override copies for the next frame start again from slot 1.
    overrideCount = 0;

    int savedViewWidth = viewWidth;
    int savedViewHeight = viewHeight;
    int savedVisibleW = visibleWidth;
    int savedVisibleH = visibleHeight;

    // The end marker must be queued after all of the frame's commands and before the cursor is
    // reset.
    writeBits(0, 32);
    writeBits(0, 32);

    bitWordIndex = 0;
    bitOffset = 0;
    bitWord = bitBuffer[0];

    target.setAlpha(255);

    while (true) {
      int command = readBits(6);
      if (command == 0) {
        layerTarget = null;
        viewWidth = savedViewWidth;
        viewHeight = savedViewHeight;
        visibleWidth = savedVisibleW;
        visibleHeight = savedVisibleH;
        if (remapEnabled) {
          textOverrideActive = false;
        }
        return;
      }

      if (command == 29) {
        // -1 restores the main target and the view size; any other value makes that image the
        // target, with its size as the view.
        int imgIndex = readSignedBits(10, true);
        if (imgIndex == -1) {
          layerTarget = null;
          target = mainTarget;
          viewWidth = savedViewWidth;
          viewHeight = savedViewHeight;
          visibleWidth = savedVisibleW;
          visibleHeight = savedVisibleH;
          continue;
        }
        int layerW = images[imgIndex].getWidth();
        int layerH = images[imgIndex].getHeight();
        layerTarget = null;
        layerTarget = new ImageRenderer(images[imgIndex]);
        target = layerTarget;
        viewWidth = layerW;
        viewHeight = layerH;
        visibleWidth = layerW;
        visibleHeight = layerH;
        continue;
      }
      if (command == 28) {
        Script.worldCoords = readBits(1) != 0;
        int drawX = readSignedBits(20, true);
        int drawY = readSignedBits(20, true);
        // With remapEnabled, world coordinates become screen coordinates by subtracting the scroll
        // position; every command that reads a position repeats this step.
        if (remapEnabled && Script.worldCoords) {
          drawX -= scrollX;
          drawY -= scrollY;
        }
        int spriteId = readBits(16);
        int rotation = readBits(12);
        int scaleX = readSignedBits(12, true);
        int scaleY = readSignedBits(12, true);
        int paramA = readSignedBits(20, true);
        int paramB = readSignedBits(20, true);
        if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
          script.drawTransformed(target, spriteId, drawX, drawY, rotation, scaleX, scaleY, paramA, paramB, false);
        }
        continue;
      }
      if (command == 27) {
        Script.worldCoords = readBits(1) != 0;
        int drawX = readSignedBits(20, true);
        int drawY = readSignedBits(20, true);
        if (remapEnabled && Script.worldCoords) {
          drawX -= scrollX;
          drawY -= scrollY;
        }
        int imageIndex = readBits(10);
        int rotation = readBits(12);
        int scaleX = readSignedBits(12, true);
        int scaleY = readSignedBits(12, true);
        int paramA = readSignedBits(20, true);
        int paramB = readSignedBits(20, true);
        if (images != null && imageIndex < images.length) {
          Image img = images[imageIndex];
          if (img != null) {
            int srcW = img.getWidth();
            int srcH = img.getHeight();
            if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
              target.drawRegion(img, drawX, drawY, 0, 0, srcW, srcH, rotation, scaleX, scaleY, paramA, paramB, 0);
            }
          }
        }
        continue;
      }
      if (command == 31) {
        Script.worldCoords = readBits(1) != 0;
        int drawX = readSignedBits(20, true);
        int drawY = readSignedBits(20, true);
        if (remapEnabled && Script.worldCoords) {
          drawX -= scrollX;
          drawY -= scrollY;
        }
        int imageIndex = readSignedBits(10, false);
        int srcX = readSignedBits(12, true);
        int srcY = readSignedBits(12, true);
        int srcW = readSignedBits(12, false);
        int srcH = readSignedBits(12, false);
        int rotation = readSignedBits(12, false);
        int scaleX = readSignedBits(12, true);
        int scaleY = readSignedBits(12, true);
        int paramA = readSignedBits(20, true);
        int paramB = readSignedBits(20, true);
        if (images != null && imageIndex < images.length && images[imageIndex] != null) {
          Image img = images[imageIndex];
          if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
            target.drawRegion(img, drawX, drawY, srcX, srcY, srcW, srcH, rotation, scaleX, scaleY, paramA, paramB, 0);
          }
        }
        continue;
      }
      // Commands up to 17, and 25, 26 and 30, share a header: a world flag, then x and y in 20
      // bits each.
      if (command <= 17 || command == 25 || command == 26 || command == 30) {
        Script.worldCoords = readBits(1) != 0;
        int drawX = readSignedBits(20, true);
        int drawY = readSignedBits(20, true);
        if (remapEnabled && Script.worldCoords) {
          drawX -= scrollX;
          drawY -= scrollY;
        }
        // Screen-coordinate commands other than sprites, text and direct tiles are shifted by the
        // margins, so 0, 0 is the visible area's corner.
        if (command != 1 && command != 2 && command != 3 && command != 4 && command != 5 && command != 14 && !Script.worldCoords) {
          drawX += clipLeft;
          drawY += clipTop;
        }

        switch (command) {
          case 1: {
            int spriteId = readBits(16);
            // Pass filter: the first skew pass draws only screen-coordinate commands, and the
            // second only world-coordinate ones.
            if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
              continue;
            }
            script.drawSprite(target, spriteId, drawX, drawY, false);
            continue;
          }
          case 2: {
            int spriteId = readBits(16);
            if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
              continue;
            }
            script.drawSprite(target, spriteId, drawX, drawY, true);
            continue;
          }
          case 3:
          case 4:
          case 5: {
            int align = readBits(2);
            int valign = readBits(3);
            int fontIndex = readBits(5);
            int textIndex = readBits(16);
            // The 32-bit value arrives as two 16-bit halves, low half first.
            int value = readSignedBits(16, false) | readSignedBits(16, false) << 16;
            // The 16-bit text index is sign-extended, so runtime string indices stay negative.
            if ((textIndex & 0x8000) != 0) {
              textIndex |= 0xffff0000;
            }
            if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
              continue;
            }
            switch (command) {
              case 3:
                drawText(target, fontIndex, drawX, drawY, align, valign, textIndex, -999999);
                continue;
              case 4:
                drawText(target, fontIndex, drawX, drawY, align, valign, textIndex, value);
                continue;
              case 5:
                // For padded numbers, the text index field holds the digit count in its low 4 bits
                // and the padding type above them.
                drawPaddedNumber(target, fontIndex, drawX, drawY, align, valign, value, textIndex & 0xf, textIndex >> 4);
                continue;
              default:
                continue;
            }
          }
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 16:
          case 25:
          case 26: {
            int p1 = readBits(11);
            int p2 = readBits(11);
            switch (command) {
              case 6:
              case 7:
              case 25:
              case 26: {
                int r = readBits(8);
                int g = readBits(8);
                int b = readBits(8);
                if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
                  continue;
                }
                target.setColor(r, g, b);
                if (command == 7) {
                  if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
                    target.fillRect(drawX, drawY, p1, p2);
                  }
                  continue;
                }
                if (command == 6) {
                  if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
                    // An outline rectangle of p1 by p2 covers pixels up to p1 - 1 and p2 - 1 from
                    // its corner.
                    p1--;
                    p2--;
                    target.drawLine(drawX, drawY, drawX + p1, drawY);
                    target.drawLine(drawX + p1, drawY, drawX + p1, drawY + p2);
                    target.drawLine(drawX + p1, drawY + p2, drawX, drawY + p2);
                    target.drawLine(drawX, drawY + p2, drawX, drawY);
                  }
                  continue;
                }
                if (command == 25) {
                  if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
                    target.fillEllipse(drawX - p1 / 2, drawY - p2 / 2, p1, p2);
                  }
                  continue;
                }
                if (command == 26 && Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
                  target.drawEllipse(drawX - p1 / 2, drawY - p2 / 2, p1, p2);
                }
                continue;
              }
              case 8:
              case 9: {
                // Commands 8 and 9 read a 31-bit value and 12 further bits before the colour,
                // which keeps the cursor aligned; neither is used for drawing.
                int packedValue = readBits(31) << 1 >> 1;
                readBits(12);
                int r = readBits(8);
                int g = readBits(8);
                int b = readBits(8);
                if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
                  continue;
                }
                target.setColor(r, g, b);
                if (command == 9) {
                  if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
                    target.setClip(drawX, drawY, p1, p2);
                    target.drawEllipse(drawX, drawY, p1 + 1, p2 + 1);
                  }
                  continue;
                }
                if (Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
                  p1--;
                  p2--;
                  target.fillEllipse(drawX, drawY, p1 + 1, p2 + 1);
                }
                continue;
              }
              case 12:
                if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
                  continue;
                }
                // The dirty rectangle includes its far edge pixel and is clamped to the view.
                dirtyLeft = (short) drawX;
                dirtyRight = (short) (drawX + p1 + 1);
                dirtyTop = (short) drawY;
                dirtyBottom = (short) (drawY + p2 + 1);
                if (dirtyLeft < 0) {
                  dirtyLeft = 0;
                }
                if (dirtyTop < 0) {
                  dirtyTop = 0;
                }
                if (dirtyRight > viewWidth) {
                  dirtyRight = (short) viewWidth;
                }
                if (dirtyBottom > viewHeight) {
                  dirtyBottom = (short) viewHeight;
                }
                continue;
              case 13:
                if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
                  continue;
                }
                // A zero width or height clears the clip rectangle.
                if (p1 != 0 && p2 != 0) {
                  clipX1 = drawX;
                  clipX2 = drawX + p1;
                  clipY1 = drawY;
                  clipY2 = drawY + p2;
                  continue;
                }
                clipY2 = 0;
                clipY1 = 0;
                clipX2 = 0;
                clipX1 = 0;
                continue;
              case 14:
                if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords) {
                  continue;
                }
                drawTilesDirect(target, drawX, p1, drawY, p2);
                continue;
              case 16: {
                // With no clip rectangle the new one is taken as it is; otherwise the two are
                // intersected.
                if (clipX1 == clipX2 && clipY1 == clipY2) {
                  clipX1 = drawX;
                  clipX2 = drawX + p1;
                  clipY1 = drawY;
                  clipY2 = drawY + p2;
                  continue;
                }
                int right = drawX + p1;
                int bottom = drawY + p2;
                if (drawX > clipX1) {
                  clipX1 = drawX;
                }
                if (drawY > clipY1) {
                  clipY1 = drawY;
                }
                if (right < clipX2) {
                  clipX2 = right;
                }
                if (bottom < clipY2) {
                  clipY2 = bottom;
                }
                continue;
              }
              default:
                continue;
            }
          }
          case 15: {
            int dx = readBits(11);
            int dy = readBits(11);
            // The 11-bit offsets are sign-extended, so 2047 reads as -1.
            int lineDx = dx << 21 >> 21;
            int lineDy = dy << 21 >> 21;
            int r = readBits(8);
            int g = readBits(8);
            int b = readBits(8);
            if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords || !Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
              continue;
            }
            target.setColor(r, g, b);
            target.drawLine(drawX, drawY, drawX + lineDx, drawY + lineDy);
            continue;
          }
          case 17: {
            int imageIndex = readBits(10);
            if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords || images == null || imageIndex >= images.length) {
              continue;
            }
            int width = 0;
            int height = 0;
            try {
              width = images[imageIndex].getWidth();
              height = images[imageIndex].getHeight();
            } catch (Exception ex) {
            }
            short dl = dirtyLeft;
            short dr = dirtyRight;
            short dt = dirtyTop;
            short db = dirtyBottom;
            int left = drawX;
            int top = drawY;
            int right = drawX + width;
            int bottom = drawY + height;
            if (ignoreDirty != 0) {
              db = 0;
              dt = 0;
              dr = 0;
              dl = 0;
            }
            // draw around the dirty rectangle when the image overlaps it
            if (!(dl == 0 && dr == 0 && dt == 0 && db == 0) && right > dl && left < dr && top < db && bottom > dt) {
              if (bottom > dt && top < dt && Script.clipTo(target, left, top, right - left, dt - top)) {
                try {
                  target.drawImage(images[imageIndex], drawX, drawY, 0, true);
                } catch (Exception ex) {
                }
              }
              if (top < db && bottom > db && Script.clipTo(target, left, db, right - left, bottom - db)) {
                try {
                  target.drawImage(images[imageIndex], drawX, drawY, 0, true);
                } catch (Exception ex) {
                }
              }
              if (right > dl && left < dl && Script.clipTo(target, left, top, dl - left, bottom - top)) {
                try {
                  target.drawImage(images[imageIndex], drawX, drawY, 0, true);
                } catch (Exception ex) {
                }
              }
              if (left < dr && right > dr && Script.clipTo(target, dr, top, right - dr, bottom - top)) {
                try {
                  target.drawImage(images[imageIndex], drawX, drawY, 0, true);
                } catch (Exception ex) {
                }
              }
              continue;
            }
            if (Script.clipTo(target, drawX, drawY, width, height)) {
              try {
                target.drawImage(images[imageIndex], drawX, drawY, 0, true);
              } catch (Exception ex) {
              }
            }
            continue;
          }
          case 30: {
            int rawDx = readBits(11);
            int rawDy = readBits(11);
            int rawThickness = readBits(11);
            int dx = rawDx << 21 >> 21;
            int dy = rawDy << 21 >> 21;
            int thickness = rawThickness << 21 >> 21;
            int r = readBits(8);
            int g = readBits(8);
            int b = readBits(8);
            if (drawPass == 1 && Script.worldCoords || drawPass == 2 && !Script.worldCoords || !Script.clipTo(target, 0, 0, viewWidth, viewHeight)) {
              continue;
            }
            target.setColor(r, g, b);
            target.drawThickLine(drawX, drawY, drawX + dx, drawY + dy, thickness);
            continue;
          }
          default:
            break;
        }
      }

      switch (command) {
        case 33:
          flagP = readSignedBits(1, false) != 0;
          continue;
        case 34:
          colorIndex = readSignedBits(3, false);
          continue;
        case 35:
          colorR = readSignedBits(8, false);
          colorG = readSignedBits(8, false);
          colorB = readSignedBits(8, false);
          colorA = readSignedBits(8, false);
          continue;
        default:
          switch (command) {
            case 18:
            case 19: {
              int raw1 = readBits(16);
              int raw2 = readBits(16);
              int val1 = raw1 << 16 >> 16;
              int val2 = raw2 << 16 >> 16;
              switch (command) {
                case 18:
                  // Values that do not add up to 100 are made to. When the first is at least the
                  // second and below 100, it becomes 100 minus the second; otherwise the second
                  // becomes 100 minus the first. For example, 60 and 30 become 70 and 30.
                  if (val1 + val2 != 100) {
                    if (val1 >= val2 && val1 < 100) {
                      if (val2 > 100) {
                        val2 = 100;
                      }
                      val1 = 100 - val2;
                    } else {
                      if (val1 > 100) {
                        val1 = 100;
                      }
                      val2 = 100 - val1;
                    }
                  }
                  Script.alphaPercent = (byte) val1;
                  target.setAlpha(val1 * 255 / 100);
                  continue;
                default:
                  continue;
              }
            }
            case 21: {
              int id = readBits(16);
              int primaryColor = readBits(24);
              int secondaryColor = readBits(24);
              int effectMode = readBits(4);
              int letterSpacing = readSignedBits(8, false);
              // A bad font id is ignored.
              try {
                fonts[id].primaryColor = primaryColor;
                fonts[id].effectMode = effectMode;
                fonts[id].secondaryColor = secondaryColor;
                fonts[id].letterSpacing = letterSpacing;
                continue;
              } catch (Exception e) {
                continue;
              }
            }
            case 24:
              if (readBits(1) == 1) {
                savedClipX1 = clipX1;
                savedClipY1 = clipY1;
                savedClipX2 = clipX2;
                savedClipY2 = clipY2;
                continue;
              }
              clipX1 = savedClipX1;
              clipY1 = savedClipY1;
              clipX2 = savedClipX2;
              clipY2 = savedClipY2;
              continue;
            default:
              continue;
          }
      }
    }
  }

  public static void clearState() {
  }

  /**
   * Empties the command queue for a new frame: the cursor and the first word are cleared, and the
   * last mix is set to 100 and 0 so a call of writeMix(100, 0) is not queued.
   */
  public static void resetBitState() {
    bitBuffer[0] = 0;
    bitWord = 0;
    bitWordIndex = 0;
    bitOffset = 0;
    lastMixA = 100;
    lastMixB = 0;
    resetMarker = -10;
    lastOpA = -1;
    lastOpB = 0;
  }
}
