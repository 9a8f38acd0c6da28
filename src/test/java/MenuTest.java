/*
 * Tests the menu screens. Options saved to file-backed record stores under a temporary home must
 * be in force when a second Phone starts. Turning sound effects off must leave the menu music
 * playing. Help and Credits page as expected, and Exit asks before ending the MIDlet. Each test
 * builds its own Phone and steps it screen by screen, reading list items, page texts and flags
 * from the game's statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class MenuTest
{
  /**
   * JUnit gives each test a fresh folder and removes it afterwards, so the saved options of one
   * run never reach another.
   */
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @Test
  public void optionsAreSavedAndInForceAtTheNextStart() throws Exception
  {
    // record stores in files under user.home, so that a second start reads them
    System.setProperty("user.home", home.getRoot().getPath());
    // "--rms file" goes to Headless ahead of the MIDlet name, so record stores are kept as files.
    Phone phone = new Phone("--rms", "file");
    phone.toMainMenu();
    phone.choose("Options");
    phone.waitFor(4);
    // Each choice flips its option. After the language switch, the labels read in German: effects
    // off (set in toMainMenu), music on, vibration off and German.
    phone.choose("Vibration: on");
    phone.choose("Music: off");
    phone.choose("Language: English");
    assertArrayEquals(new String[] { "Effekte: aus", "Musik: an", "Vibration: aus", "Sprache: Deutsch" }, (String[]) phone.get("listItems"));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(3);
    assertEquals("Neues Spiel", ((String[]) phone.get("listItems"))[0]);

    // A second start in the same JVM must read the saved options back: German (language 1),
    // vibration off and music on.
    Phone again = new Phone("--rms", "file");
    again.waitFor(0);
    assertEquals(1, again.getInt("language"));
    assertEquals(1, again.getInt("listSelection"));
    assertEquals(false, again.get("vibraEnabled"));
    assertEquals(true, again.get("musicEnabled"));
  }

  @Test
  public void soundEffectsToggleKeepsTheMenuMusicPlaying() throws Exception
  {
    Phone phone = new Phone();
    phone.waitFor(0);
    // At the first screen FIRE goes to screen 2, where soft left, unlike toMainMenu's soft right,
    // turns sound on.
    phone.press(Phone.FIRE);
    phone.waitFor(2);
    phone.press(Phone.SOFT_LEFT); // sound on
    phone.waitFor(3);
    phone.choose("Options");
    phone.waitFor(4);
    // The music Player is taken before the toggle, so both checks look at the same object.
    Player music = (Player) ((Object[]) phone.get("sounds"))[phone.getInt("currentMusic") - 58];
    assertEquals(Player.STARTED, music.getState());
    phone.choose("Sound effects: on");
    assertEquals("Sound effects: off", ((String[]) phone.get("listItems"))[0]);
    assertEquals(Player.STARTED, music.getState());
  }

  @Test
  public void helpHasFourPagesPagedBothWaysAndTheLongOneScrolls() throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    phone.choose("Help");
    phone.waitFor(5);
    assertEquals(4, ((String[]) phone.get("pageTitles")).length);
    assertTrue(((String[]) phone.get("pageTexts"))[0].contains("Front player: 4 and 6 move, 5 jumps."));
    // RIGHT and soft left each page forward, so from page 0 the two presses reach page 2, the one
    // long enough to scroll.
    phone.press(Phone.RIGHT);
    phone.press(Phone.SOFT_LEFT);
    assertEquals(2, phone.getInt("pageIndex"));
    assertEquals(true, phone.get("textScrollable"));
    phone.hold(Phone.DOWN, 10);
    assertTrue(phone.getInt("textScroll") > 0);
    // Three LEFTs from page 2 go to 1, to 0 and then wrap round to 3.
    phone.press(Phone.LEFT);
    phone.press(Phone.LEFT);
    phone.press(Phone.LEFT);
    assertEquals(3, phone.getInt("pageIndex"));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(3);
    // Back at the main menu, the selection is 3.
    assertEquals(3, phone.getInt("listSelection"));
  }

  @Test
  public void creditsHaveTwoPages() throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    phone.choose("Credits");
    phone.waitFor(6);
    assertArrayEquals(new String[] { "Credits", "Thanks" }, (String[]) phone.get("pageTitles"));
    phone.press(Phone.SOFT_LEFT);
    // Soft left turns to the second credits page.
    assertEquals(1, phone.getInt("pageIndex"));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(3);
  }

  @Test
  public void exitAsksAndEndsTheMidlet() throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    phone.choose("Exit");
    phone.waitFor(13);
    assertArrayEquals(new String[] { "Exit the game?" }, (String[]) phone.get("pageTexts"));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(3);
    phone.choose("Exit");
    phone.waitFor(13);
    phone.press(Phone.SOFT_LEFT);
    // Once exit is confirmed, the current MIDlet is no longer the game.
    assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet().getClass());
  }
}
