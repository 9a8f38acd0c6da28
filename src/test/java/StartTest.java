/*
 * Checks start-up. A new Phone opens state 1 with a type 8 widget that loads items as it ticks.
 * The tests then step from the splash through the language list and the sound question to the main
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startOpensTheLoadingScreenAndTicks() throws Exception
  {
    Phone phone = new Phone();
    assertEquals(1, phone.getInt("state"));
    int widget = phone.getInt("activeWidget");
    assertNotEquals(-1, widget);
    assertEquals(8, ((int[]) phone.get("widgetTypes"))[widget]);
    // Sixty ticks must load at least one item.
    phone.tick(60);
    assertTrue(phone.getInt("loadedCount") > 0);
  }

  @Test
  public void splashThenLanguageThenSoundThenMainMenu() throws Exception
  {
    Phone phone = new Phone();
    phone.waitFor(0);
    assertArrayEquals(new String[] { "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol" }, (String[]) phone.get("listItems"));
    // Choosing French makes the later page and menu texts French.
    phone.choose("Fran\u00e7ais");
    phone.waitFor(2);
    assertArrayEquals(new String[] { "Activer le son ?" }, (String[]) phone.get("pageTexts"));
    // Pressing SOFT_LEFT on the sound page turns on both music and effects.
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(3);
    assertEquals(true, phone.get("musicEnabled"));
    assertEquals(true, phone.get("effectsEnabled"));
    assertArrayEquals(new String[] { "Nouvelle partie", "Deux joueurs", "Options", "Aide", "Cr\u00e9dits", "Quitter" },
        (String[]) phone.get("listItems"));
  }
}
