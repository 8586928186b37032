/*
 * Checks Menu's focus movement, its right-press actions and when it draws, by reading what the
 * display prints to standard output, which each test captures. Every test starts from a three-item
 * menu that is already shown, and press sends one key and returns what was printed for it.
 */
package com.belravan.ext.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belravan.display.Display;
import com.belravan.display.Image;
import com.belravan.display.Transition;
import com.belravan.event.MenuEvent;
import com.belravan.ext.types.Alignment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MenuTest {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final Display display = new Display();
    final Menu menu = new Menu();
    PrintStream stdout;

    @BeforeEach
    void captureScreen() {
        stdout = System.out;
        // Autoflush makes each printed line reach the buffer before it is read back.
        System.setOut(new PrintStream(out, true));
        menu.add("one");
        menu.add("two");
        menu.add("three");
        menu.show(display, Transition.DEFAULT);
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    String press(char key) {
        out.reset();
        // Each key in these tests must leave this menu as the current one.
        assertSame(menu, menu.handleMenuEvent(new MenuEvent(key), display, null));
        return out.toString().trim();
    }

    @Test
    void upAndDownMoveTheFocusWithinTheItems() {
        // Up at the first item and the third down at the last item change nothing and print
        // nothing; every other press redraws the newly focused item.
        assertEquals("", press('U'));
        assertEquals("[screen] two", press('D'));
        assertEquals("[screen] three", press('D'));
        assertEquals("", press('D'));
        assertEquals("[screen] two", press('U'));
    }

    @Test
    void rightRunsTheActionsOfASelectableItemOnly() {
        Vector runs = new Vector();
        Menu.MenuAction action = (m, i) -> runs.addElement(m.getMetadata(i));
        menu.addAction(0, action);
        // The same action added twice runs twice, so one press is expected to record two runs.
        menu.addAction(0, action);
        menu.setMetadata(0, "first");
        press('R');
        assertEquals(0, runs.size());
        menu.setSelectable(0, true);
        press('R');
        assertEquals(2, runs.size());
        assertEquals("first", runs.elementAt(0));
    }

    @Test
    void showDrawsTheChangedItemOnceWithItsIcon() throws Exception {
        Image icon = Image.createImage(new ByteArrayInputStream(new byte[] {8, 8}));
        out.reset();
        menu.setText(0, "busy");
        menu.setIcon(0, icon);
        menu.setIconAlignment(0, Alignment.TRAILING);
        menu.setText(1, "not shown");
        // Changing items 0 and 1 prints nothing; show then draws only the focused item 0, with its
        // trailing icon after its new text.
        assertEquals("", out.toString());
        menu.show(display, Transition.DEFAULT);
        assertEquals("[screen] busy [icon]", out.toString().trim());
    }
}
