package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas  {

            public static boolean isPaused;
            public static boolean isGameOver;
            public static boolean isVibrating; 
            public static boolean isSoundOn;
            public static boolean isDirty;
            public static boolean isLoaded;
            public static boolean inputLocked;
            
            /**
             * Fourteen shared bytes that nothing in this class reads or writes.
             */
            public static byte[] buttonStates = new byte[14];
            
        	/**
        	 * Empty, so this canvas on its own paints nothing.
        	 */
        	protected void paint( Graphics graphics ){
        	    
        	    
        	    
        	}

}
