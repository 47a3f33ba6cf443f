import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The engine's rules that need no running game.
 */
public class RulesTest {

  @Test
  public void bitsCrossWordBoundariesGrowTheBufferAndSignExtend() {
    GameEngine.bitBufferCapacity = 1;
    GameEngine.initBitBuffer();
    GameEngine.resetBitState();
    GameEngine.writeBits(0xABCDEF, 28);
    GameEngine.writeBits(0xAB, 8);
    GameEngine.writeBits(-5, 20);
    GameEngine.writeBits(0x7FF, 11);
    GameEngine.writeBits(0, 32);
    GameEngine.writeBits(0, 32);
    assertEquals(0xB, GameEngine.bitBuffer[0] >>> 28);
    GameEngine.bitWordIndex = 0;
    GameEngine.bitOffset = 0;
    GameEngine.bitWord = GameEngine.bitBuffer[0];
    assertEquals(0xABCDEF, GameEngine.readBits(28));
    assertEquals(0xAB, GameEngine.readBits(8));
    assertEquals(-5, GameEngine.readSignedBits(20, true));
    assertEquals(0x7FF, GameEngine.readSignedBits(11, false));
    assertEquals(0, GameEngine.readBits(6));
  }

  @Test
  public void textEncodingMapsExtendedCharsBothWays() {
    // Polish A-ogonek is one byte, d-caron two, Cyrillic A moves to 192, and an unlisted char goes.
    assertEquals("\u0080d'\u00c0x", GameEngine.encodeText("\u0104\u010f\u0410\u4e00x"));
    // 0xBE stands for two chars; the first listed wins.
    assertEquals("\u0104\u0451x\u00e9", GameEngine.decodeText("\u0080\u00bex\u00e9"));
    assertEquals('\u20ac', GameEngine.decodeChar(GameEngine.encodeChar('\u20ac')));
    assertEquals('?', GameEngine.encodeChar('\u4e00'));
  }

  @Test
  public void tileIndexRemapsRowsOrColumnsThroughScriptArrays() {
    GameEngine.tileStride = 10;
    GameEngine.remapEnabled = true;
    GameEngine.paletteCount = 1;
    GameEngine.paletteId = 3;
    ScriptRuntime.setArray(3, new int[] {5, 0x102});
    ScriptRuntime.setArray(4, new int[] {0, 0, 9});
    GameEngine.paletteMode = 0;
    // Row 1 becomes 0x102 & 0xff.
    assertEquals(2 + 2 * 10, GameEngine.getTileIndex(2, 1, -1));
    GameEngine.paletteMode = 2;
    GameEngine.tilePaletteMap = new int[] {6, 3, 7, 4};
    assertEquals(9 + 10, GameEngine.getTileIndex(2, 1, 7));
    // No pair for palette 8: the default array, which has no column 2, gives 0.
    assertEquals(0 + 10, GameEngine.getTileIndex(2, 1, 8));
    GameEngine.remapEnabled = false;
    assertEquals(2 + 10, GameEngine.getTileIndex(2, 1, 7));
  }
}
