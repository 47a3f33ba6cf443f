import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The archive resource /data.pak, read once: entries one after another, each a name (1-byte length,
 * then its bytes), a 4-byte little-endian size, then the data. Its files win over the JAR's. Names
 * are absolute and lower case. Without a pack every lookup misses.
 */
public class ResourcePack {

  private static Hashtable entries;

  private static Hashtable entries() {
    if (entries == null) {
      entries = new Hashtable();
      InputStream is = CGame.midlet.openResource("/data.pak");
      if (is != null) {
        try {
          int nameLength;
          while ((nameLength = is.read()) > 0) {
            byte[] name = new byte[nameLength];
            GameEngine.readFully(is, name, 0, nameLength);
            byte[] data = new byte[GameEngine.readInt(is)];
            GameEngine.readFully(is, data, 0, data.length);
            entries.put(new String(name), data);
          }
          is.close();
        } catch (Exception ex) {
          GameEngine.stopWithError("Failed to read data.pak");
        }
      }
    }
    return entries;
  }

  public static boolean contains(String name) {
    return entries().containsKey(name);
  }

  // 0 for a file that is not in the pack.
  public static int getSize(String name) {
    byte[] data = read(name);
    return data == null ? 0 : data.length;
  }

  public static InputStream open(String name) {
    byte[] data = read(name);
    return data == null ? null : new ByteArrayInputStream(data);
  }

  public static byte[] read(String name) {
    return (byte[]) entries().get(name);
  }
}
