/*
 * Canvas subclass that holds shared input and load state in public static fields, along with a
 * 14-byte key code table; its paint method draws nothing.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas  {

            public static boolean upHeld;
            public static boolean downHeld;
            public static boolean leftHeld; 
            public static boolean rightHeld;
            public static boolean fireHeld;
            public static boolean isLoaded;
            public static boolean inputLocked;
            
            public static byte[] keyCodes = new byte[14];
            
        	protected void paint( Graphics graphics ){
        	    
        	    
        	    
        	}

}
