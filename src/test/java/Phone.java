import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet MM in MicroEmulator's Headless host, with its record stores in memory, and
 * stops its loop so that a test runs the frames itself: the shown game's update(), then a paint.
 */
class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static MM midlet;
  static SolitaireMenu canvas;
  private static Image screen;

  /** Starts MM; when it ran before, the emulator starts it again on the same record stores. */
  static void start() throws Exception
  {
    if (midlet == null) Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "MM" });
    else ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    midlet = DisplayInfo.midlet;
    canvas = midlet.canvas;
    Thread loop = midlet.loop;
    // Stops the MIDlet's own loop and waits for it, so update and paint run only in frames and
    // never beside a test.
    midlet.pauseApp();
    loop.join();
    screen = Image.createImage(DisplayInfo.screenWidth, DisplayInfo.screenHeight);
  }

  /** A first start with no saved games or settings, and random numbers from a fixed seed. */
  static void startClean(long seed) throws Exception
  {
    if (midlet == null) start();
    // Releases the shown game before its stores are deleted.
    midlet.destroyApp(true);
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
    set(MM.class, null, "random", new Random(seed));
    start();
  }

  static BaseScreen shown()
  {
    return canvas.activeScreen;
  }

  /** One frame of the loop: the shown game's update, then the canvas paints. */
  static void frames(int count)
  {
    for (int i = 0; i < count; i++) {
      if (canvas.activeScreen != null) canvas.activeScreen.update();
      canvas.drawScene(screen.getGraphics());
    }
  }

  /** Key presses, each followed by frames enough for any move to end. */
  static void keys(int... codes)
  {
    for (int i = 0; i < codes.length; i++) {
      canvas.keyPressed(codes[i]);
      // 80 frames at the loop's 50 ms each stand for 4 seconds.
      frames(80);
    }
  }

  static void tap(int x, int y)
  {
    canvas.pointerPressed(x, y);
    frames(80);
  }

  /** Chooses the main menu item with the given label. */
  static void mainMenu(String label)
  {
    if (canvas.activeScreen != null) keys(SOFT_LEFT);
    choose(label);
  }

  static void choose(String label)
  {
    String[] options = (String[])get(canvas, "menuOptions");
    for (int i = 0; i < options.length; i++) {
      if (options[i].equals(SolitaireMenu.localize(label))) {
        while (((Integer)get(canvas, "highlighted")).intValue() != i) keys(DOWN);
        keys(FIRE);
        return;
      }
    }
    throw new AssertionError(label + " is not in the menu");
  }

  static Object get(Object owner, String name)
  {
    try {
      Field field = field(owner.getClass(), name);
      return field.get(owner);
    }
    catch (Exception e) {
      // Any reflection failure fails the test.
      throw new RuntimeException(e);
    }
  }

  static int num(Object owner, String name)
  {
    return ((Number)get(owner, name)).intValue();
  }

  static void set(Class type, Object owner, String name, Object value) throws Exception
  {
    field(type, name).set(owner, value);
  }

  private static Field field(Class type, String name) throws NoSuchFieldException
  {
    // Walks up the superclasses, so fields declared in a superclass such as DisplayInfo are found;
    // NoSuchFieldException after the top class.
    for (Class c = type; ; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }
}
