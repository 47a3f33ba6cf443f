/**
 * The running level script's state: runtime strings with their measurement caches, the arrays and
 * curves of array lines, and the frame step.
 */
public class ScriptRuntime {

  // Runtime strings, each ending in '|', addressed by text index -id.
  public static char[][] strings = new char[64][];
  public static short[] stringWidths = new short[64];
  public static short[] stringHeights = new short[64];
  public static byte[] stringFlags = new byte[64];
  private static int[][] arrays = new int[0][];

  static {
    for (int i = 0; i < strings.length; i++) {
      setString(i, "|");
    }
  }

  // The value keeps its '|'; the cached width is marked stale.
  public static void setString(int id, String value) {
    strings[id] = value.toCharArray();
    stringWidths[id] = -1;
  }

  public static String getString(int id) {
    return new String(strings[id], 0, strings[id].length - 1);
  }

  public static void setArray(int id, int[] values) {
    if (id >= arrays.length) {
      int[][] grown = new int[id + 1][];
      System.arraycopy(arrays, 0, grown, 0, arrays.length);
      arrays = grown;
    }
    arrays[id] = values;
  }

  // 0 outside the array.
  public static int getArrayValue(int array, int index) {
    return getValue(array, index, 0);
  }

  // A curve is an array read by row; 1024, no shift, outside it.
  public static int getCurveValue(int curve, int row) {
    return getValue(curve, row, 1024);
  }

  private static int getValue(int array, int index, int outside) {
    if (array < 0 || array >= arrays.length || arrays[array] == null || index < 0 || index >= arrays[array].length) {
      return outside;
    }
    return arrays[array][index];
  }

  /**
   * Runs the level script's lines for this frame, then counts the frame. A key press is taken by
   * this frame's key lines.
   */
  public static void runFrame() {
    boolean key = GameState.keyPressed;
    if (GameEngine.levelScript != null) {
      GameEngine.levelScript.runFrame(GameState.frameCounter, key);
    }
    if (key) {
      GameState.resetInput(true);
    }
    GameState.frameCounter++;
  }
}
