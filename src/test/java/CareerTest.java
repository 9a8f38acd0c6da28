/*
 * Drives a career through Phone, reading the game's statics by reflection and the save RecordStore
 * directly. A new career writes the chosen team and asks before overwriting it. Match select pages
 * across tournaments and matches and will not start a locked one. The pause menu's Continue
 * returns to match select, and typing the code twice opens every match and then shuts them again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CareerTest
{
  @Test
  public void newCareerSavesTheChosenTeamAndAsksBeforeOverwriting() throws Exception
  {
    Phone phone = new Phone();
    phone.toMainMenu();
    phone.choose("New game");
    phone.waitFor(14);
    // One DOWN from the first team picks team 1, which the save record must then hold.
    phone.press(Phone.DOWN);
    phone.tick(10);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(7);
    RecordStore store = RecordStore.openRecordStore("SaveGameStore", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    // The first 33 bytes are skipped; the int after them is expected to be 1, the team picked
    // above.
    saved.skipBytes(17 + 16);
    assertEquals(1, saved.readInt());
    store.closeRecordStore();

    // With a save present, "New game" shows screen 8 instead of going straight to team choice
    // (14). Soft right declines and returns to the main menu; soft left accepts.
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(3);
    phone.choose("New game");
    phone.waitFor(8);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(3);
    phone.choose("New game");
    phone.waitFor(8);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(14);
  }

  @Test
  public void matchSelectPagesTournamentsAndMatchesAndKeepsLockedOnesShut() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    assertEquals("Training", phone.call("matchName", 0, 0));
    // RIGHT moves to tournament 1 and DOWN to its match 1, which is still locked and so is named
    // "?????".
    phone.press(Phone.RIGHT);
    phone.tick(10);
    phone.press(Phone.DOWN);
    phone.tick(10);
    assertEquals(1, phone.getInt("tournamentIndex"));
    assertEquals(1, phone.getInt("matchIndex"));
    assertEquals("?????", phone.call("matchName", 1, 1));
    // Soft left on a locked match must not start it: stage stays 2.
    phone.press(Phone.SOFT_LEFT);
    phone.tick(10);
    assertEquals(2, phone.getInt("stage"));
    phone.press(Phone.LEFT);
    phone.tick(10);
    assertEquals(0, phone.getInt("tournamentIndex"));
  }

  @Test
  public void continueGoesBackToMatchSelect() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    // Soft right from match select opens a list whose first item is Continue, and choosing it
    // returns to match select (7).
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(3);
    assertEquals("Continue", ((String[]) phone.get("listItems"))[0]);
    phone.choose("Continue");
    phone.waitFor(7);
  }

  @Test
  public void allMatchesCodeOpensEveryMatchWithANotice() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    // Typing the code sets cheatFlags[0] and starts the notice countdown in cheatTicks, and the
    // locked match now shows its name. Typing it again clears the flag.
    phone.type("2556282437");
    assertEquals(true, ((boolean[]) phone.get("cheatFlags"))[0]);
    assertTrue(phone.getInt("cheatTicks") > 0);
    assertEquals("Italy", phone.call("matchName", 1, 1));
    phone.tick(20);
    phone.type("2556282437");
    assertFalse(((boolean[]) phone.get("cheatFlags"))[0]);
  }
}
