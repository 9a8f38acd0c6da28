// Stand-in for Nokia UI API's FullCanvas, which no registry serves: a plain
// MIDP 2.0 Canvas; the game sets full screen mode itself.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
}
