/*
 * Application entry point: a midlet whose only screen is a new GameScreen handed to the
 * superclass.
 */
package com.ixtatec.jq2009;

import unnamed.AppMidlet;
import unnamed.GameScreen;

public class JQ2009 extends AppMidlet {

    public JQ2009() {
        super(new GameScreen());
    }

    public static void noOp() {
    }
}
