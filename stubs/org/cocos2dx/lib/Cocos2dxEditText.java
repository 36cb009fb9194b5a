/*
 * Stand-in for the Cocos2d-x engine's text input view (org.cocos2dx.lib), which no registry
 * serves: the engine frame holds one, under the GL view, to carry the game's keyboard input, so it
 * draws no box of its own.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {
    public Cocos2dxEditText(Context context) {
        super(context);
        setBackground(null);
    }
}
