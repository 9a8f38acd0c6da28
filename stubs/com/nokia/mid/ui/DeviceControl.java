// Stand-in for Nokia UI API's DeviceControl, which no registry serves: the
// phone's lights and vibration motor. There is no such device here, so the
// calls are accepted and do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void setLights(int num, int level)
  {
  }

  public static void startVibra(int freq, long duration)
  {
  }
}
