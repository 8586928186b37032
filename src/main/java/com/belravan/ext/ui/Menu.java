package com.belravan.ext.ui;

import com.belravan.display.Display;
import com.belravan.display.Graphics;
import com.belravan.display.Image;
import com.belravan.display.Transition;
import com.belravan.event.MenuEvent;
import com.belravan.ext.types.Alignment;
import com.belravan.ui.MediaPlayer;
import com.belravan.ui.ScrollLabel;

import java.util.Vector;

/**
 * A list of items shown one at a time on the pen's display. Up and down move the focus, right
 * runs the actions of a selectable focused item, left goes back to the parent menu.
 */
public class Menu
{
    /**
     * Run when right is pressed on a selectable item; i is the index of that item in m.
     */
    public interface MenuAction
    {
        void execute(Menu m, int i);
    }

    private static final int UP = 'U';
    private static final int DOWN = 'D';
    private static final int LEFT = 'L';
    private static final int RIGHT = 'R';

    private static int defaultIconSpacing = 0;

    /**
     * Pixels between a leading icon and the text of every menu.
     */
    public static void setDefaultIconSpacing(int spacing)
    {
        defaultIconSpacing = spacing;
    }

    private static final class Item
    {
        Object text;
        Image icon;
        Alignment iconAlignment = Alignment.LEADING;
        boolean selectable;
        final Vector actions = new Vector();
        Object metadata;
    }

    /**
     * Draws the focused item: its text, and its icon before the text or at the right edge.
     */
    private final class View extends ScrollLabel
    {
        protected void paint(Graphics g)
        {
            super.paint(g);
            Item item = focusedItem();
            if (null != item && null != item.icon)
            {
                int x = (Alignment.TRAILING == item.iconAlignment)
                        ? Display.getWidth() - item.icon.getWidth() : 0;
                g.drawImage(item.icon, x, 0);
            }
        }
    }

    private final Vector items = new Vector();
    private final View view = new View();
    private int focus = 0;

    /**
     * Adding and setting change the items only; show draws the focused one, so the screen never
     * shows a half-made item.
     */
    public void add(Object text)
    {
        Item item = new Item();
        item.text = text;
        items.addElement(item);
    }

    public void setText(int index, Object text)
    {
        item(index).text = text;
    }

    public void setIcon(int index, Image icon)
    {
        item(index).icon = icon;
    }

    public void setIconAlignment(int index, Alignment alignment)
    {
        item(index).iconAlignment = alignment;
    }

    public void setSelectable(int index, boolean selectable)
    {
        item(index).selectable = selectable;
    }

    public void addAction(int index, MenuAction action)
    {
        item(index).actions.addElement(action);
    }

    public void setMetadata(int index, Object metadata)
    {
        item(index).metadata = metadata;
    }

    public Object getMetadata(int index)
    {
        return item(index).metadata;
    }

    /**
     * No menu of this penlet is opened from another one, so none has a parent.
     */
    public Menu getParent()
    {
        return null;
    }

    public void show(Display display, Transition transition)
    {
        refresh();
        display.setTransition(transition);
        display.setCurrent(view);
    }

    /**
     * Returns the menu shown after the event: this one, or the parent after left.
     */
    public Menu handleMenuEvent(MenuEvent event, Display display, MediaPlayer player)
    {
        int id = event.getId();
        if (UP == id && focus > 0)
        {
            focus--;
            refresh();
        }
        else if (DOWN == id && focus < items.size() - 1)
        {
            focus++;
            refresh();
        }
        else if (RIGHT == id)
        {
            Item item = focusedItem();
            if (null != item && item.selectable)
            {
                int index = focus;
                for (int i = 0; i < item.actions.size(); i++)
                {
                    ((MenuAction) item.actions.elementAt(i)).execute(this, index);
                }
            }
        }
        else if (LEFT == id && null != getParent())
        {
            getParent().show(display, Transition.LEFT_TO_RIGHT);
            return getParent();
        }
        return this;
    }

    private Item item(int index)
    {
        return (Item) items.elementAt(index);
    }

    private Item focusedItem()
    {
        return (focus < items.size()) ? item(focus) : null;
    }

    /**
     * Puts the focused item's text in the view, after a leading icon and the spacing, and
     * repaints it if it is shown.
     */
    private void refresh()
    {
        Item item = focusedItem();
        String text = (null == item) ? "" : String.valueOf(item.text);
        int x = 0;
        if (null != item && null != item.icon && Alignment.TRAILING != item.iconAlignment)
        {
            x = item.icon.getWidth() + defaultIconSpacing;
        }
        view.draw(text, x, 0, true);
    }
}
