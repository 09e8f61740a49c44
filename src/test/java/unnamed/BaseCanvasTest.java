/*
 * Checks BaseCanvas input handling and its global data: key codes map to single bits, a scene set
 * on a machine canvas sees a press once and then as held, a pointer press hits a rectangle, and
 * the global tables name only non-empty texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseCanvasTest {
    /**
     * The machine receives the raw key and pointer events; the scene is attached to it with
     * setScene and reads input from it.
     */
    private final BaseCanvas machine = new BaseCanvas() { };
    private final BaseCanvas scene = new BaseCanvas() { };

    @Test
    public void keyCodesSetTheirBits() {
        // Digits map to bits 0 to 9, '*' to 10, '#' to 11 and the codes -1 to -7 to bits 12 to 18,
        // so -7 gives 1 << 18 = 262144.
        int[] codes = {'0', '9', '*', '#', -1, -2, -3, -4, -5, -6, -7};
        int[] bits = {0, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        for (int i = 0; i < codes.length; i++) {
            machine.onKeyPressed(codes[i]);
            machine.updateInput();
            assertTrue(machine.isPressed(1 << bits[i]));
            // Any mask holding every other bit answers false, so the key sets only its own bit.
            assertFalse(machine.isPressed(~(1 << bits[i])));
            // Releasing the key leaves nothing held for the next code.
            machine.onKeyReleased(codes[i]);
        }
    }

    @Test
    public void sceneSeesAPressOnceAfterTheMachineLatched() {
        machine.setScene(scene);
        machine.onKeyPressed(-7);
        machine.updateInput();
        assertTrue(machine.isPressed(262144));
        scene.updateInput();
        assertTrue(scene.isPressed(262144));
        // On the scene's second update the key is no longer new (isPressed false) but is still
        // held (pressed true); after the release keyReleased reports it.
        scene.updateInput();
        assertFalse(scene.isPressed(262144));
        assertTrue(scene.pressed(262144));
        machine.onKeyReleased(-7);
        scene.updateInput();
        assertFalse(scene.pressed(262144));
        assertTrue(scene.keyReleased(262144));
    }

    @Test
    public void touchHitsItsRectangleForOneTickAndHoldsThePadWhileDown() {
        machine.setScene(scene);
        machine.onPointerPressed(600, 340);
        // Only the scene's updateInput is called here; the point (600, 340) lies inside 580..640
        // by 332..359 and outside the rectangle at x 0.
        scene.updateInput();
        assertTrue(scene.isTouched(580, 332, 60, 27));
        assertFalse(scene.tapped(0, 332, 60, 27));
        scene.updateInput();
        assertFalse(scene.isTouched(580, 332, 60, 27));
        assertTrue(scene.tapped(580, 332, 60, 27));
        machine.onPointerReleased(600, 340);
        scene.updateInput();
        assertFalse(scene.tapped(580, 332, 60, 27));
    }

    @Test
    public void globalDataLoadsWithEveryTextTheTablesName() {
        assertTrue(BaseCanvas.initGlobal());
        assertEquals(44, BaseCanvas.tables[12].length);
        int[][] columns = {{1, 0}, {1, 18}, {4, 2}, {6, 0}, {6, 3}, {12, 0}, {12, 2}, {13, 0}};
        for (int c = 0; c < columns.length; c++) {
            short[][] table = BaseCanvas.tables[columns[c][0]];
            // Each pair is a table and a column holding text ids; for the last pair, table 13, row
            // 0 is skipped.
            for (int row = c == 7 ? 1 : 0; row < table.length; row++) {
                assertTrue(BaseCanvas.getText(table[row][columns[c][1]]).length() > 0);
            }
        }
        // Text 103 gets its two placeholders filled in order, with 5 and then 30.
        assertEquals("Здоровье: 5 из 30. Лечение за деньги.", BaseCanvas.formatString(103, new int[] {5, 30}));
    }
}
