/*
 * Drives the game's rules through the Phone helper. Each test writes fields by name, calls game
 * methods by name and reads fields back, or presses keys and waits for screens. Between them they
 * cover set scoring, the touch limit, career points and unlocks, saving and loading, and the path
 * to the ending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest
{
  @Test
  public void aSetGoesToFiveWonByTwoAndTheMatchToTwoSets() throws Exception
  {
    Phone phone = Phone.inMatch();
    // From 4–4, two awardPoint(1) calls take the first score to 5 and then 6. Only the second call
    // returns true: 5–4 reaches five without a two-point lead, while 6–4 has both.
    phone.set("Utils", "score", new int[] { 4, 4 });
    assertEquals(false, phone.call("awardPoint", 1));
    assertEquals(true, phone.call("awardPoint", 1));
    assertArrayEquals(new int[] { 6, 4 }, (int[]) phone.get("score"));
    assertEquals(true, ((boolean[]) phone.get("setWinners"))[0]);

    // The lost set leaves the match in phase 8. Only the next won set moves it to phase 7 with the
    // winning message.
    phone.call("winSet", true);
    phone.call("winSet", false);
    assertEquals(8, phone.getInt("matchPhase"));
    phone.call("winSet", true);
    assertEquals(7, phone.getInt("matchPhase"));
    assertEquals("You won the match!", phone.get("messageText"));
  }

  @Test
  public void theFourthTouchInARowLosesThePoint() throws Exception
  {
    Phone phone = Phone.inMatch();
    // Phase 5 is forced so that launchBall is tested without playing up to a rally.
    phone.set("Utils", "matchPhase", 5);
    Object[] teams = (Object[]) phone.get("players");
    Object ours = ((Object[]) Phone.field(teams[0], "players"))[0];
    Object theirs = ((Object[]) Phone.field(teams[1], "players"))[0];
    for (int touch = 0; touch < 3; touch++)
    {
      // Three touches by our side, then one by theirs, leaves touchCounts at {0, 1}: the other
      // side's touch resets our count.
      phone.call("launchBall", ours, 4, -131072, 262144);
    }
    phone.call("launchBall", theirs, 4, 131072, 262144);
    assertArrayEquals(new int[] { 0, 1 }, (int[]) phone.get("touchCounts"));
    for (int touch = 0; touch < 4; touch++)
    {
      // Four touches in a row by one side give the point to the other team (score {0, 1}) and move
      // the match to phase 6.
      phone.call("launchBall", ours, 4, -131072, 262144);
    }
    assertEquals(6, phone.getInt("matchPhase"));
    assertArrayEquals(new int[] { 0, 1 }, (int[]) phone.get("score"));
    assertEquals("Four touches! Point lost.", phone.get("messageText"));
  }

  @Test
  public void winsEarnPointsThatOpenTournamentsAndRaiseStats() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    // Each pair is {tournament, match}. Three wins give 3 points, unlock tournament 2 and lift the
    // stat levels to {1, 2}.
    int[][] wins = { { 0, 0 }, { 1, 0 }, { 1, 1 } };
    for (int[] match : wins)
    {
      phone.set("Utils", "currentTournament", match[0]);
      phone.set("Utils", "currentMatch", match[1]);
      phone.call("finishMatch", 0);
    }
    assertEquals(3, phone.getInt("points"));
    assertEquals(2, phone.getInt("unlockedTournament"));
    assertArrayEquals(new int[] { 1, 2 }, (int[]) phone.call("currentStatLevels"));
    phone.set("Utils", "currentMatch", 2);
    // A finishMatch(5) result is stored as 1 in matchResults[1][2]. It adds no points and sets
    // unlockedTournament to -1.
    phone.call("finishMatch", 5);
    assertEquals(1, ((byte[][]) phone.get("matchResults"))[1][2]);
    assertEquals(3, phone.getInt("points"));
    assertEquals(-1, phone.getInt("unlockedTournament"));
  }

  @Test
  public void theCareerIsSavedAndLoadedWhole() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    byte[][] results = (byte[][]) phone.get("matchResults");
    results[0][0] = 2;
    results[1][3] = 1;
    results[4][1] = 2;
    phone.set("Utils", "points", 5);
    phone.set("Utils", "playerCharacter", 9);
    phone.call("saveGame");
    phone.call("resetProgress");
    // playerCharacter is zeroed by hand, so the later check for 9 passes only if loadGame restores
    // it.
    phone.set("Utils", "playerCharacter", 0);
    assertEquals(1, phone.getInt("points")); // the tutorial stays won
    phone.call("loadGame");
    byte[][] loaded = (byte[][]) phone.get("matchResults");
    assertEquals(2, loaded[0][0]);
    assertEquals(1, loaded[1][3]);
    assertEquals(2, loaded[4][1]);
    assertEquals(5, phone.getInt("points"));
    assertEquals(9, phone.getInt("playerCharacter"));
  }

  @Test
  public void winningTheLastMatchShowsTheEnding() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    for (byte[] tournament : (byte[][]) phone.get("matchResults"))
    {
      java.util.Arrays.fill(tournament, (byte) 2);
    }
    ((byte[][]) phone.get("matchResults"))[4][3] = 0;
    phone.set("Utils", "points", 16);
    phone.call("selectMatch", 4, 3);
    phone.startMatch();
    // The typed code is entered only once the match reaches phase 2.
    phone.tickUntil("matchPhase", 2);
    phone.type("096662824"); // WONMATCH
    phone.playMatch();
    phone.waitFor(9); // better stats
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(11);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(12);
    assertEquals("Congratulations!", phone.get("screenTitle"));
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(3);
  }
}
