// Writes the game's data files, the ones Utils.resourcePaths names, into the
// root of the jar: the art as blank placeholders (one flat colour an image),
// silent sounds, the animations and frames the code reads, and the text tables
// from texts/*.txt. Run by the build: java MakeData.java <classes> <texts>
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakeData
{
  // one colour a team, for the palettes 39-55
  static final int[] TEAM_COLOURS = { 0x2060C0, 0xC02020, 0x20A040, 0xE0C020, 0x8030B0, 0xE07020, 0x20B0B0, 0xF070B0, 0x606060,
      0x804020, 0x000080, 0x008000, 0x800000, 0x40C0F0, 0xA0E040, 0xF0F0F0, 0x202020 };
  /**
   * Each language's table goes to the file named 'n' plus its index here, so en, de, fr, it and es
   * become n, o, p, q and r.
   */
  static final String[] LANGUAGES = { "en", "de", "fr", "it", "es" };

  /**
   * args[0] is the output folder, made with any missing parents; args[1] is the folder holding the
   * en.txt to es.txt text files.
   */
  public static void main(String[] args) throws IOException
  {
    File out = new File(args[0]);
    out.mkdirs();
    write(out, "a", png(96, 48, 0x1E5AA8));
    write(out, "b", png(100, 40, 0xF0C020));
    write(out, "c", png(24, 12, 0xE02020));
    write(out, "d", png(128, 160, 0x3080D0));
    write(out, "e", png(128, 160, 0x204080));
    // An image's number is its place in this list, as the comments count them; putting one in or
    // taking one out shifts every later number.
    write(out, "f", pack(
        png(40, 4, 0x303030),      // 0: ball shadow, 5x1
        png(32, 6, 0x30A030),      // 1: grass strip, 2x1
        png(64, 6, 0x303030),      // 2: player shadow, 4x1
        png(64, 24, 0xC0A080),     // 3-6: court backs
        png(64, 24, 0x909090),
        png(64, 24, 0x806040),
        png(64, 24, 0x605080),
        png(16, 8, 0xFFFFFF),      // 7: message arrow, 2x1
        png(80, 12, 0xFFE000),     // 8: score digits, 10x1
        png(64, 16, 0x60A0E0),     // 9-12: court far images
        png(64, 16, 0x80C0F0),
        png(64, 16, 0x406080),
        png(64, 16, 0x203040),
        png(8, 40, 0xE0E0E0),      // 13: net posts, 2x1
        png(64, 8, 0xE0C080),      // 14-16: court grounds
        png(64, 8, 0xD06020),
        png(64, 8, 0x50A050),
        png(72, 36, 0x202020)));   // 17: scoreboard
    write(out, "g", pack(
        png(16, 8, 0x8080FF),      // 0: 2x1
        png(32, 8, 0xC0C0C0),      // 1: match marks, 4x1
        png(24, 8, 0xFFD000),      // 2: stars, 3x1
        png(48, 8, 0xFFFFFF),      // 3: soft key icons, 6x1
        png(10, 10, 0xFFFFFF),     // 4, 5: box corners, 2x2
        png(8, 8, 0xF0C020)));
    // One 16-pixel cell for each of the 17 teams in TEAM_COLOURS.
    write(out, "h", png(17 * 16, 16, 0xD0A080)); // portraits, 17x1
    write(out, "i", png(17 * 12, 12, 0xF0F0F0)); // team icons, 17x1
    // Twelve 6-pixel columns by nine 8-pixel rows make the 108 cells that charMap and glyphWidths
    // count on.
    write(out, "j", png(12 * 6, 9 * 8, 0xFFFFFF)); // glyphs, 12x9
    write(out, "k", png(12 * 6, 9 * 8, 0x000000));
    // Entries 6 to 22 are the 17 team palettes, in TEAM_COLOURS order.
    byte[][] l = new byte[25][];
    // Five frames of 8x8 fit one row, a 40x8 image; the animation in entry 1 steps through all
    // five.
    l[0] = sprite(8, 8, 5, 0xFFFFFF);          // the ball
    l[1] = animation(new int[][] { { 0, 1, 2, 3, 4 } });
    // Nine frames take three rows of three, a 48x72 image.
    l[2] = sprite(16, 24, 9, 0x808080);        // a player, keyed by a palette
    l[3] = charMap();
    l[4] = glyphWidths();
    l[5] = sprite(8, 8, 8, 0xFFFFFF);          // outfits and stat icons
    for (int team = 0; team < 17; team++)
    {
      l[6 + team] = palette(TEAM_COLOURS[team]);
    }
    l[23] = frameSet();
    // Every frame number here is 8 or less, within the nine frames frameSet writes.
    l[24] = animation(new int[][] { { 0, 1 }, { 2, 3, 4 }, { 1, 2, 1, 0 }, { 5, 5, 6 }, { 6, 7 }, { 7, 7, 7 }, { 3, 4 }, { 8, 8, 8, 8 } });
    write(out, "l", pack(l));
    byte[][] m = new byte[11][];
    for (int i = 0; i < m.length; i++)
    {
      m[i] = silentMidi();
    }
    write(out, "m", pack(m));
    for (int i = 0; i < LANGUAGES.length; i++)
    {
      write(out, String.valueOf((char) ('n' + i)), textTable(new File(args[1], LANGUAGES[i] + ".txt")));
    }
  }

  static void write(File dir, String name, byte[] data) throws IOException
  {
    try (FileOutputStream file = new FileOutputStream(new File(dir, name)))
    {
      file.write(data);
    }
  }

  // a table of (u16 offset, u16 length) entries, then the entries
  static byte[] pack(byte[]... entries) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    int offset = 4 * entries.length;
    for (byte[] entry : entries)
    {
      data.writeShort(offset);
      data.writeShort(entry.length);
      offset += entry.length;
    }
    for (byte[] entry : entries)
    {
      data.write(entry);
    }
    // The end offset is the largest value written and is at least every length, so this one check
    // covers every u16 field in the table.
    if (offset > 0xFFFF)
    {
      throw new IOException("a packed file must stay under 64 KB");
    }
    return bytes.toByteArray();
  }

  // a palette PNG of one colour: IHDR, then PLTE (its data at byte 41), IDAT, IEND
  static byte[] png(int width, int height, int rgb) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream ihdr = new DataOutputStream(header);
    ihdr.writeInt(width);
    ihdr.writeInt(height);
    // Bit depth 8 and colour type 3, indexed, with compression, filter and interlace all 0; every
    // pixel is index 0, the palette's one colour.
    ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
    chunk(data, "IHDR", header.toByteArray());
    chunk(data, "PLTE", rgb(rgb));
    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels))
    {
      // A row is one filter byte plus one index byte a pixel: 96x48 gives 97 * 48 = 4656 bytes.
      deflater.write(new byte[(width + 1) * height]); // filter 0 and index 0 on every row
    }
    chunk(data, "IDAT", pixels.toByteArray());
    chunk(data, "IEND", new byte[0]);
    return bytes.toByteArray();
  }

  static void chunk(DataOutputStream data, String type, byte[] body) throws IOException
  {
    // PNG's length counts the body only, and its CRC covers the type and body but not the length.
    data.writeInt(body.length);
    byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
    data.write(typeBytes);
    data.write(body);
    data.writeInt(crc(typeBytes, body));
  }

  static int crc(byte[] type, byte[] body)
  {
    CRC32 crc = new CRC32();
    crc.update(type);
    crc.update(body);
    // getValue gives the unsigned 32-bit CRC in a long; the cast keeps those same 32 bits for
    // writeInt.
    return (int) crc.getValue();
  }

  static byte[] rgb(int rgb)
  {
    // Only the low 24 bits are used; anything above them is dropped.
    return new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb };
  }

  // u8 n, (n + 1) RGB entries and the CRC of the PLTE chunk they make
  static byte[] palette(int colour) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    data.writeByte(0);
    data.write(rgb(colour));
    data.writeInt(crc("PLTE".getBytes(StandardCharsets.US_ASCII), rgb(colour)));
    return bytes.toByteArray();
  }

  // "TSPR": frames in rows of three (or all in one row when fewer fit better)
  static byte[] sprite(int frameWidth, int frameHeight, int frames, int colour) throws IOException
  {
    // Nine frames give 3 columns and 3 rows, five give 5 by 1; frames must be at least 1, as 0
    // columns would divide by zero.
    int columns = frames > 8 ? 3 : frames;
    int rows = (frames + columns - 1) / columns;
    byte[] image = png(frameWidth * columns, frameHeight * rows, colour);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    data.writeInt(0x54535052);
    data.writeShort(frames);
    data.writeInt(0);
    data.writeShort(1);
    data.writeInt(0); // the one transform: none
    data.writeInt(0);
    data.writeShort(frameWidth);
    data.writeShort(frameHeight);
    // The PNG's length comes before it, so the image's end can be found without parsing it.
    data.writeInt(image.length);
    data.write(image);
    return bytes.toByteArray();
  }

  // u16 sequences, u16 data length, (u16 length, u16 offset) a sequence, the frame numbers
  static byte[] animation(int[][] sequences) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    int total = 0;
    for (int[] sequence : sequences)
    {
      total += sequence.length;
    }
    data.writeShort(sequences.length);
    data.writeShort(total);
    int offset = 0;
    for (int[] sequence : sequences)
    {
      data.writeShort(sequence.length);
      data.writeShort(offset);
      offset += sequence.length;
    }
    for (int[] sequence : sequences)
    {
      for (int frame : sequence)
      {
        data.writeByte(frame);
      }
    }
    return bytes.toByteArray();
  }

  // a player: 16x32, nine frames of two parts, a body (the keyed sprite) and an outfit (id 34)
  static byte[] frameSet() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    int frames = 9;
    data.write(new byte[] { 16, 32, 2, (byte) frames, 0, 1 });
    for (int frame = 0; frame < frames; frame++)
    {
      // Each frame is a part count and two 4-byte parts, 9 bytes in all. The body shows the sprite
      // frame equal to the frame number, so its sprite needs at least nine frames; the outfit is
      // always frame 0 at y 0, x 4.
      data.writeByte(2);
      data.write(new byte[] { 8, 0, (byte) frame, 0 }); // part y, part x, sprite frame, sprite ref
      data.write(new byte[] { 0, 4, 0, 1 });
    }
    data.write(new byte[] { 0, 0 });
    // A zero block of 8 bytes a frame, 72 for nine.
    data.write(new byte[frames * 8]);
    return bytes.toByteArray();
  }

  // a glyph for each char from 32 to 255; the space takes the cell past the last, which is blank
  static byte[] charMap()
  {
    // Index i is char i + 32. Char 33 gets glyph 0 and char 140 gets glyph 107; after that the
    // glyph numbers start again at 0. The space's 108 lies past the 12x9 grid.
    byte[] map = new byte[224];
    for (int i = 1; i < map.length; i++)
    {
      map[i] = (byte) ((i - 1) % 108);
    }
    map[0] = (byte) 108;
    return map;
  }

  static byte[] glyphWidths()
  {
    // 108 glyphs, each 6 wide like the cells of images j and k, plus entry 108 for the space, 4
    // wide.
    byte[] widths = new byte[109];
    java.util.Arrays.fill(widths, (byte) 6);
    widths[108] = 4;
    return widths;
  }

  // MThd with one track that only ends
  static byte[] silentMidi()
  {
    return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
  }

  // u8 count, then the strings as writeUTF; a line a string, "\n" in a line is a line break
  static byte[] textTable(File file) throws IOException
  {
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    // The count is one byte, so a file may hold at most 255 lines; writeUTF throws on a line over
    // 65535 encoded bytes.
    data.writeByte(lines.size());
    for (String line : lines)
    {
      // Turns the two characters backslash and n into a newline; every other backslash stays as
      // written.
      data.writeUTF(line.replace("\\n", "\n"));
    }
    return bytes.toByteArray();
  }
}
