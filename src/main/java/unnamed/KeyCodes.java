package unnamed;

public final class KeyCodes {
    /**
     * Determine whether the given key code is the left mobile softkey.
     * <p> Method returns <code> true </code> if <code> keyCode </code> is either <code> -6 </code>, <code> 21 </code>, <code> -21 </code> or <code> -202 </code>, and <code> false </code> otherwise.
     * @param keyCode the key code to test
     * @return boolean corresponding to whether the key code is the left softkey.
     */
    public static boolean isLeftSoftKey(final int keyCode) {
        return keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == -202;
    }

    /**
     * Determine whether the given key code is the right mobile softkey.
     * <p> Method returns <code> true </code> if <code> keyCode </code> is either <code> -7 </code>, <code> 22 </code>, <code> -22 </code> or <code> -203 </code>, and <code> false </code> otherwise.
     * @param keyCode the key code to test
     * @return boolean corresponding to whether the key code is the right softkey.
     */
    public static boolean isRightSoftKey(final int keyCode) {
        return keyCode == -7 || keyCode == 22 || keyCode == -22 || keyCode == -203;
    }

    /**
     * Determine if the specified keyCode is one of the action key codes.
     * <p> Method returns <code> true </code> if <code> keyCode </code> is either <code> -8 </code>, <code> -16 </code>, <code> -23 </code>, <code> 23 </code>, <code> 80 </code> or <code> 255 </code>, and <code> false </code> otherwise.
     * @param keyCode the key code to test
     * @return boolean corresponding to whether the key code is an action key.
     */
    public static boolean isActionKey(final int keyCode) {
        return keyCode == -8 || keyCode == -16 || keyCode == -23 || keyCode == 23 || keyCode == 80 || keyCode == 255;
    }
}
