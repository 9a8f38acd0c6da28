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
    phone.tick(60);
    assertTrue(phone.getInt("loadedCount") > 0);
  }
}
