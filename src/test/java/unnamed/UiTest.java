/*
 * Builds an emulated device with no window, so that images, fonts and the UI pack can load in a
 * plain test. It then makes a MenuState from every layout in the "ui" data and checks that each
 * element name the game looks up exists with the right widget class. Other tests cover TextBox
 * paging and wrapping, and how far a Gauge fills.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Entries with only a screen name, such as "msgquick" or "sure", check just that their layout
 * builds; the array length must equal the number of layouts.
 */
public class UiTest {
    /** The elements the game looks up, per screen in uiScreenNames order: "st3-5" is st3..st5, "a/b" is b in a's sub-panel. */
    private static final String[] LOOKED_UP = {
        "menu st0-16", "msg st0-5 ta0", "rms st6-8/st1 st9-10 ta0", "speak st3-5 ta0", "screen st1-4 ta0",
        "world st0/st3-5 st0/st7 st0/st9-10 st0/gu0 st1-7 st8/st2-3 st8/st8-9 st8/st11-13 st9-11 st13-14 st17-18 ta0 gu0",
        "info st0 st3-19 gu0", "gunup st7 st8/st0-5 st8/st7 st8/sb0 st10/st12-15 st10/gu0-5 st11 st14-15 ta0",
        "quick st10 st12-13 gu0-1 st15/st3-5 st15/st7 st15/st9-11 st16/st2-6 st16/st11-12 st16/sb0 st17/st12-15 st17/gu1 st17/gu3 st17/gu5",
        "system st7/st1 st9-12/st1 st13 st15", "about ta0", "help st8-9 ta0", "setting st6-10/st1 st12-16 st19 ta0",
        "dead st1 st3-13", "map st1-2 st4-12", "upexp st1-6", "sucrms st5-8 st11 ta0", "infosuc st7-20 st30-35 ta0 sb0",
        "infogun st7-15 ta0 sb0", "infostat st7-22 sb0", "ready st5-9/st1 st10 st12 st14 ta0", "reblood st1-3 st5-6 gu0",
        "youwin st1-6", "msgquick", "msgevolut st1-2 st4-8 ta0", "msgblood st1-5 st8 gu0-1", "success st0-1",
        "smspoint st1 st4-5 ta0", "changebullet st0-1", "smsshop st5-7/st1 st8 ta0", "sure"};

    @BeforeClass
    public static void device() throws Exception {
        // A one-element array lets the context return a display that is only created after it,
        // because the J2SEDeviceDisplay constructor needs the context itself.
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        final J2SEFontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return new J2SEInputMethod();
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources come from the test classpath, where the game's data files sit.
            public InputStream getResourceAsStream(String name) {
                return UiTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(DeviceImpl.create(context, UiTest.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        // Images are read through the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
    }

    @Test
    public void uiLayoutBuildsTheElementsTheGameLooksUp() {
        GameRoot root = GameRoot.getInstance();
        root.loadPack("ui", 268);
        assertEquals(80, root.getImage(235).getWidth());
        assertTrue(DataLoader.getInstance().open(GameRoot.prefixes[5] + "ui", "3d"));
        short[][][] layouts = DataLoader.getInstance().readShorts3D();
        // The layouts and LOOKED_UP are matched by index, so a screen added to one but not to the
        // other fails here.
        assertEquals(LOOKED_UP.length, layouts.length);
        for (int i = 0; i < layouts.length; i++) {
            String[] names = LOOKED_UP[i].split(" ");
            MenuState screen = new MenuState();
            screen.setup(layouts[i], 640, 360);
            // Screens are registered by name so that getScreen can find them for the drawing
            // checks below.
            root.putScreen(names[0], screen);
            // Every screen is left visible for the update and paint at the end.
            screen.setVisible(true);
            for (int j = 1; j < names.length; j++) {
                String[] path = names[j].split("/");
                String[] elements = expand(path[0]);
                for (int k = 0; k < elements.length; k++) {
                    Widget e = screen.getElement(elements[k]);
                    // A null child means no sub-panel, so the element itself is checked.
                    String[] children = path.length > 1 ? expand(path[1]) : new String[] {null};
                    for (int c = 0; c < children.length; c++) {
                        Widget found = children[c] == null ? e : e.getPanel(0).getElement(children[c]);
                        String name = children[c] == null ? elements[k] : children[c];
                        assertNotNull(names[0] + " " + names[j], found);
                        // The name's prefix fixes the class: "ta" a TextBox, "gu" a Gauge, "sb" a
                        // ScrollBar; any other name only has to exist.
                        assertTrue(name, name.startsWith("ta") ? found instanceof TextBox
                                : name.startsWith("gu") ? found instanceof Gauge : !name.startsWith("sb") || found instanceof ScrollBar);
                    }
                }
            }
        }
        // Digit text in each glyph strip and the frames of every screen paint within their images.
        root.getScreen("world").getElement("st0").getPanel(0).getElement("st3").drawText(43, "0123456789/*+,->", 11, 19);
        root.getScreen("quick").getElement("st10").drawText(36, "100/100", 9, 14);
        root.getScreen("ready").getElement("st14").drawText(28, "99", 9, 14);
        root.getScreen("world").getElement("st18").drawText(225, "/5-1>2", 8, 13);
        root.update(100);
        root.paint(Image.createImage(640, 360).getGraphics());
    }

    /** "st3-5" gives st3, st4, st5. */
    private static String[] expand(String range) {
        // Counts the letters in front of the first digit; for "st3-5" this is 2, so the prefix is
        // "st".
        int digits = 0;
        while (!Character.isDigit(range.charAt(digits))) {
            digits++;
        }
        int dash = range.indexOf('-');
        int first = Integer.parseInt(range.substring(digits, dash < 0 ? range.length() : dash));
        // For "st3-5", first is 3 and the size is 5 - 3 + 1 = 3, giving st3, st4 and st5; without
        // a dash, as in "ta0", the size is 1.
        String[] names = new String[(dash < 0 ? first : Integer.parseInt(range.substring(dash + 1))) - first + 1];
        for (int i = 0; i < names.length; i++) {
            names[i] = range.substring(0, digits) + (first + i);
        }
        return names;
    }

    @Test
    public void textBoxPagesItsWrappedText() {
        int lineHeight = BaseCanvas.getFont().getHeight();
        MenuState screen = new MenuState();
        // Layout type 1 builds ta0; a height of two lines plus one pixel gives a page of 2 lines.
        screen.setup(new short[][] {{1, 0, -1, 0, 0, 600, (short) (2 * lineHeight + 1), 0, -1}}, 640, 360);
        TextBox box = (TextBox) screen.getElement("ta0");
        // Backslashes split the text into 5 lines, which makes ceil(5 / 2) = 3 pages.
        box.setText("a\\b\\c\\d\\e");
        assertEquals(5, box.getLineCount());
        assertEquals(2, box.getPageLines());
        assertEquals(3, box.getPageCount());
        box.setScrollPosition(box.getScrollPosition() + box.getPageLines());
        assertEquals(2, box.getScrollPosition());
        box.setText("wrapped words");
        // New text resets the scroll position to 0.
        assertEquals(0, box.getScrollPosition());
        // Narrowing the box to the width of "wrapped wo" pushes "words" onto a second line.
        box.setWidth(BaseCanvas.getFont().stringWidth("wrapped wo"));
        assertEquals(2, box.getLineCount());
    }

    @Test
    public void gaugeFillsValueOverMaxOfItsWidth() {
        Image image = Image.createImage(100, 10);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 10);
        MenuState screen = new MenuState();
        // Layout type 2 builds gu0, 100 pixels wide on a black image.
        screen.setup(new short[][] {{2, 0, -1, 0, 0, 100, 10, 0, -1}}, 640, 360);
        ((Gauge) screen.getElement("gu0")).setMax(200L);
        ((Gauge) screen.getElement("gu0")).setValue(50L);
        screen.paint(g);
        int[] row = new int[100];
        image.getRGB(row, 0, 100, 0, 5, 100, 1);
        // 50 out of 200 fills a quarter of the 100 pixels, so along row 5 pixel 24 is filled white
        // and pixel 25 is still black.
        assertEquals(0xFFFFFF, row[24] & 0xFFFFFF);
        assertEquals(0, row[25] & 0xFFFFFF);
    }
}
