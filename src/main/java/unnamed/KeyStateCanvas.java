package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
  *
  * This class provides functionality for applications needing to poll for
  * the state of keys on a specified set of menu slots.
  *
  * In particular, it maps the number keys to menu slots and calculates whether the
  * keys are currently being held or have just been pressed. It also keeps track
  * of the items shown on the soft keys.
  */
abstract public class KeyStateCanvas extends Canvas
{
    private static int pendingReleased, pendingPressed, justPressed, heldKeys;
    /**
     * This is always 0, so every test below takes its centreSoftKey == 0 branch: location 0 is the
     * left soft key and location 1 the right.
     */
    private static final int centreSoftKey = 0;


    private static Hashtable slotValues;

    // The item displayed on the soft keys
    private static int leftSoftKeyItem = -1, leftSoftKeyImage = -1,  rightSoftKeyItem = -1, rightSoftKeyImage = -1;

    /**
      *
      * Constructs a KeyStateCanvas and sets it to fullscreen mode.
      */
    public KeyStateCanvas()
    {
        setFullScreenMode( true );
        // slotValues is static but is recreated here, so constructing another canvas discards
        // every stored slot image.
        slotValues = new Hashtable();
    }

    /**
      *
      * Returns true if the given key was pressed before updateKeyState() was last
      * called.
      *
      * @param keyCode the key to test.
      * @see unnamed.KeyStateCanvas.updateKeyState
      */
    public static final boolean isJustPressed( int keyCode )
    {
        // keyCode is a bitmask here, not a platform key code. If several bits are passed, the
        // result is true when any of them was pressed.
        return ( ( justPressed & keyCode ) != 0 );
    }

    /**
      *
      * Returns true if the given key was held down while updateKeyState() was last
      * called.
      *
      * @param keyCode the key to test.
      * @see unnamed.KeyStateCanvas.updateKeyState
      */
    public static final boolean isHeld( int keyCode )
    {
        return ( ( heldKeys & keyCode ) != 0 );
    }

    /**
      *
      * Returns the slot of a number key that was pressed before updateKeyState() was
      * last called, or -1 if there has been no such key.
      *
      * Keys 1 to 9 are checked in order before key 0; the first one found is returned.
      *
      * @see unnamed.KeyStateCanvas.updateKeyState
      */
    public static final int getPressedSlot()
    {
        if( isJustPressed( 0x100 ) )
            return 1;
        if( isJustPressed( 0x200 ) )
            return 2;
        if( isJustPressed( 0x400 ) )
            return 3;
        if( isJustPressed( 0x800 ) )
            return 4;
        if( isJustPressed( 0x1000 ) )
            return 5;
        if( isJustPressed( 0x2000 ) )
            return 6;
        if( isJustPressed( 0x4000 ) )
            return 7;
        if( isJustPressed( 0x8000 ) )
            return 8;
        if( isJustPressed( 0x10000 ) )
            return 9;
        // Key 0 is checked last, so when it arrives in the same update as another number key, the
        // other key's slot is returned.
        if( isJustPressed( 0x40 ) )
            return 0;

        return -1;
    }

    static public int getSoftKeyItem(int slot)
    {
        // Slot 0 gives the left item and slot 1 the right; any other slot gives -1.
        if(centreSoftKey == 0 && slot == 0 || centreSoftKey != 0 && slot == 1)
            return leftSoftKeyItem;
        if(centreSoftKey == 0 && slot == 1 || centreSoftKey != 0 && slot == 0)
            return rightSoftKeyItem;
        return -1;
    }

    static public void clearSoftKeys()
    {
        leftSoftKeyItem = -1;
        leftSoftKeyImage = -1;
        rightSoftKeyItem = -1;
        rightSoftKeyImage = -1;
    }

    /**
      *
      * Resets the state of all keys so that all keys are up and not held.
      */
    public static void clearKeyState()
    {
        heldKeys = justPressed = pendingPressed = pendingReleased = 0;
    }

    /**
     *
     * Updates the state of all keys.
     */
    public static final void updateKeyState()
    {
        // Create the heldKeys keypress vector

        heldKeys |= justPressed = pendingPressed;
        // Releases are applied after presses, so a key pressed and released within one frame still
        // reads as just pressed but not held. For example, pendingPressed and pendingReleased both
        // 0x100 give justPressed 0x100 and clear 0x100 from heldKeys.
        heldKeys &= ~pendingReleased;

        // The pending masks are emptied so each key event is reported in one update only.
        pendingReleased = 0;
        pendingPressed = 0;
    }

    static public void putSlotValue(int slot, int image)
    {
        // A later call for the same slot replaces the earlier image.
        Integer key = new Integer(slot);
        Integer value = new Integer(image);
        slotValues.put(key, value);

        // If this image is displayed on one of the soft keys then update the image
        if(leftSoftKeyItem == slot)
            leftSoftKeyImage = image;
        if(rightSoftKeyItem == slot)
            rightSoftKeyImage = image;
    }

    static public void setSoftKeyItem(int slot, int keyLocation)
    {
        // Just put a -1 as the slot image if not found. This allows the text
        // form to be displayed
        if(slot == -2)
            slot = -1;
        Integer key = new Integer(slot);

        Integer value;
        // A negative slot skips the lookup, and a slot with no stored value also leaves the image
        // at -1, so the text item is drawn instead.
        if(slot >= 0)
            value = (Integer)slotValues.get(key);
        else
            value = null;
        int image = -1;
        if(value != null)
            image = value.intValue();

        // A keyLocation other than 0 or 1 changes neither soft key.
        if(centreSoftKey == 0 && keyLocation == 0 || centreSoftKey != 0 && keyLocation == 1)
        {
            leftSoftKeyItem = slot;
            leftSoftKeyImage = image;
        }
        else if(centreSoftKey == 0 && keyLocation == 1 || centreSoftKey != 0 && keyLocation == 0)
        {
            rightSoftKeyItem = slot;
            rightSoftKeyImage = image;
        }
    }


    static public void paintSoftKeys(Graphics g)
    {
        boolean displayed = false;

        // The clip is reset to the full screen so that a narrower clip left by earlier drawing
        // cannot hide the soft keys.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Left soft key
        if((leftSoftKeyImage != -1) && (ImageBank.images[leftSoftKeyImage] != null))
        {
            g.drawImage(ImageBank.images[leftSoftKeyImage], 2, GameCanvas.screenHeight - ImageBank.images[leftSoftKeyImage].getHeight(), Graphics.LEFT | Graphics.TOP);
            displayed = true;
        }
        // Text from softKeyBar is drawn only when no image was drawn for this key.
        if(!displayed && (leftSoftKeyItem != -1) && (GameCanvas.softKeyBar != null))
            GameCanvas.softKeyBar.drawItem(g, 2, GameCanvas.screenHeight - GameCanvas.softKeyBar.itemHeight + 1, leftSoftKeyItem);

        displayed = false;

        // Right soft key
        if((rightSoftKeyImage != -1) && (ImageBank.images[rightSoftKeyImage] != null))
        {
            // The image is bottom-aligned and ends 2 pixels from the right edge. For example, a
            // 176-wide screen and a 40-wide image give x = 134.
            g.drawImage(ImageBank.images[rightSoftKeyImage], GameCanvas.screenWidth - ImageBank.images[rightSoftKeyImage].getWidth() - 2, GameCanvas.screenHeight - ImageBank.images[rightSoftKeyImage].getHeight(), Graphics.LEFT | Graphics.TOP);
            displayed = true;
        }
        if(!displayed && (rightSoftKeyItem != -1) && (GameCanvas.softKeyBar != null))
            GameCanvas.softKeyBar.drawItem(g, GameCanvas.screenWidth - GameCanvas.softKeyBar.itemWidth(rightSoftKeyItem) - 2, GameCanvas.screenHeight - GameCanvas.softKeyBar.itemHeight + 1, rightSoftKeyItem);
    }

    // Overrides
    /**
     *
     * Signals that a key has been depressed.
     *
     * @param keyCode the code of the key that was pressed.
     */
    public void keyPressed( int keyCode )
    {
        // Each key code sets a bitmask, and codes -1 to -5 and 1 to 5 share masks. Some number
        // keys also set one of those low bits. For example, KEY_NUM2 sets 0x201, which shares 0x1
        // with codes -1 and 1, so a test of that bit sees either key.
        switch( keyCode )
        {
            case -7:
            case 7:
                if(centreSoftKey == 0)
                    pendingPressed |= 0x40000;
                else
                    pendingPressed |= 0x20000;
                break;

            case -6:
            case 6:
                if(centreSoftKey == 0)
                    pendingPressed |= 0x20000;
                else
                    pendingPressed |= 0x40000;
                break;

            case -5:
            case 5:
                pendingPressed |= 0x10000010;
                break;

            case -4:
            case 4:
                pendingPressed |= 0x800008;
                break;

            case -3:
            case 3:
                pendingPressed |= 0x400004;
                break;

            case -2:
            case 2:
                pendingPressed |= 0x200002;
                break;

            case -1:
            case 1:
                pendingPressed |= 0x100001;
                break;

            case KEY_POUND:
                pendingPressed |= 0x80;
                break;

            case KEY_STAR:
                pendingPressed |= 0x20;
                break;

            case KEY_NUM0:
                pendingPressed |= 0x40;
                break;

            case KEY_NUM1:
                pendingPressed |= 0x100;
                break;

            case KEY_NUM2:
                pendingPressed |= 0x201;
                break;

            case KEY_NUM3:
                pendingPressed |= 0x400;
                break;

            case KEY_NUM4:
                pendingPressed |= 0x804;
                break;

            case KEY_NUM5:
                pendingPressed |= 0x1010;
                break;

            case KEY_NUM6:
                pendingPressed |= 0x2008;
                break;

            case KEY_NUM7:
                pendingPressed |= 0x4000;
                break;

            case KEY_NUM8:
                pendingPressed |= 0x8002;
                break;

            case KEY_NUM9:
                pendingPressed |= 0x10000;
                break;
        }
    }

    /**
     *
     * Signals that a key has been released.
     *
     * @param keyCode the code of the key that was released.
     */
    public void keyReleased( int keyCode )
    {
        // The conditions here are written the other way round, but each code still yields the same
        // bits as in keyPressed. A release therefore clears exactly what the press set.
        switch( keyCode )
        {
            case -7:
            case 7:
                if(centreSoftKey != 0)
                    pendingReleased |= 0x20000;
                else
                    pendingReleased |= 0x40000;
                break;

            case -6:
            case 6:
                if(centreSoftKey != 0)
                    pendingReleased |= 0x40000;
                else
                    pendingReleased |= 0x20000;
                break;

            case -5:
            case 5:
                pendingReleased |= 0x10000010;
                break;

            case -4:
            case 4:
                pendingReleased |= 0x800008;
                break;

            case -3:
            case 3:
                pendingReleased |= 0x400004;
                break;

            case -2:
            case 2:
                pendingReleased |= 0x200002;
                break;

            case -1:
            case 1:
                pendingReleased |= 0x100001;
                break;

            case KEY_POUND:
                pendingReleased |= 0x80;
                break;

            case KEY_STAR:
                pendingReleased |= 0x20;
                break;

            case KEY_NUM0:
                pendingReleased |= 0x40;
                break;

            case KEY_NUM1:
                pendingReleased |= 0x100;
                break;

            case KEY_NUM2:
                pendingReleased |= 0x201;
                break;

            case KEY_NUM3:
                pendingReleased |= 0x400;
                break;

            case KEY_NUM4:
                pendingReleased |= 0x804;
                break;

            case KEY_NUM5:
                pendingReleased |= 0x1010;
                break;

            case KEY_NUM6:
                pendingReleased |= 0x2008;
                break;

            case KEY_NUM7:
                pendingReleased |= 0x4000;
                break;

            case KEY_NUM8:
                pendingReleased |= 0x8002;
                break;

            case KEY_NUM9:
                pendingReleased |= 0x10000;
                break;
        }
    }
}
