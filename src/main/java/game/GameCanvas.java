package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas  {

            public static boolean upPressed;
            public static boolean downPressed;
            public static boolean leftPressed; 
            public static boolean rightPressed;
            public static boolean firePressed;
            public static boolean leftSoftPressed;
            public static boolean rightSoftPressed;
            
            /**
             * Fourteen shared bytes that nothing in this class reads or writes.
             */
            public static byte[] state = new byte[14];
            
        	/**
        	 * Empty, so this canvas on its own paints nothing.
        	 */
        	protected void paint( Graphics graphics ){
        	    
        	    
        	    
        	}

}
