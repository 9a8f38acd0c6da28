/*
 * Plays whole matches with Phone.play, a scripted player on side 0. afterTutorial is the common
 * start: it begins a career and plays the tutorial to its end. The tests then check match results,
 * points and unlock notices, play the first Beach Cup match, and pause in a rally to resume or
 * quit. A last test uses typed codes to end a set and then the match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest
{
  private static Phone afterTutorial() throws Exception
  {
    Phone phone = new Phone();
    phone.startCareer();
    phone.startMatch();
    phone.playMatch();
    return phone;
  }

  @Test
  public void tutorialGuidesThroughItsStepsAndIsRecordedAsWon() throws Exception
  {
    Phone phone = afterTutorial();
    // A result of 2 in matchResults[0][0] is what a won tutorial records, and it earns one point.
    assertEquals(2, ((byte[][]) phone.get("matchResults"))[0][0]);
    assertEquals(1, phone.getInt("points"));
    phone.waitFor(10);
    assertArrayEquals(new String[] { "BEACH CUP is now open!" }, (String[]) phone.get("pageTexts"));
  }

  @Test
  public void matchAgainstTheComputerIsPlayedToItsResult() throws Exception
  {
    Phone phone = afterTutorial();
    phone.waitFor(10);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(7);
    assertEquals(1, phone.getInt("tournamentIndex"));
    phone.startMatch();
    phone.playMatch();
    int[] score = (int[]) phone.get("score");
    // The match must end by the winning rule: at least 5 and a lead of 2, so 5–3 passes while 5–4
    // would not.
    assertTrue(Math.max(score[0], score[1]) >= 5 && Math.abs(score[0] - score[1]) >= 2);
    assertEquals(2, ((byte[][]) phone.get("matchResults"))[1][0]);
    assertEquals(2, phone.getInt("points"));
    phone.waitFor(9); // better stats
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(7);
    assertEquals(1, phone.getInt("matchIndex"));
  }

  @Test
  public void pauseResumesTheMatchOrQuitsIt() throws Exception
  {
    Phone phone = Phone.inMatch();
    // At least 200 frames, then on until matchPhase is 5 (a rally), with 2000 frames as the cap.
    for (int i = 0; i < 2000 && (i < 200 || phone.getInt("matchPhase") != 5); i++)
    {
      phone.play(); // into a rally
    }
    int phase = phone.getInt("matchPhase");
    // Cloned because get returns the game's own array, which later ticks would change.
    int[] score = ((int[]) phone.get("score")).clone();
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(15);
    assertEquals(true, phone.get("paused"));
    phone.choose("Resume");
    phone.waitForMatch();
    assertEquals(false, phone.get("paused"));
    // Resuming must restore the same phase and score, and two ticks must move the ball, so the
    // match runs rather than stays frozen.
    assertEquals(phase, phone.getInt("matchPhase"));
    assertArrayEquals(score, (int[]) phone.get("score"));
    int[] ball = ((int[]) phone.get("ball")).clone();
    phone.tick(2);
    assertTrue(!java.util.Arrays.equals(ball, (int[]) phone.get("ball")));

    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor(15);
    phone.choose("Quit match");
    phone.waitFor(16);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(3);
    // Quitting from the pause menu resets matchPhase to 0.
    assertEquals(0, phone.getInt("matchPhase"));
  }

  @Test
  public void matchCodesEndSetsAndMatches() throws Exception
  {
    Phone phone = Phone.inMatch();
    phone.type("0966738"); // WONSET
    // The first code wins set 0 for side 0 and moves on to set 1. The second ends the match, which
    // playMatch then plays out until stage leaves 3.
    assertEquals(1, phone.getInt("setIndex"));
    assertEquals(true, ((boolean[]) phone.get("setWinners"))[0]);
    phone.type("096662824"); // WONMATCH
    phone.playMatch();
    assertEquals(2, ((byte[][]) phone.get("matchResults"))[1][0]);
  }
}
