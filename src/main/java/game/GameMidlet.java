/*
 * MIDlet entry point: the constructor records the instance, creates the GameMain screen and
 * fetches the Display, startApp shows that screen, and the static quit shuts the MIDlet down
 * through the stored instance.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

        public static GameMain gameScreen;
        public static Display display;
        public static GameMidlet instance;

        public GameMidlet() {

                instance = this;

                gameScreen = new GameMain();

                display = Display.getDisplay(this);

        }

        protected void startApp(){

                display.setCurrent( gameScreen );

        }

        protected void pauseApp(){

        }

        protected void destroyApp ( boolean unconditional ){

        }

        /**
         * Relies on instance having been set by the constructor; instance is null once this
         * returns.
         */
        public static void quit(){

                instance.destroyApp(true);
                instance.notifyDestroyed();
                instance = null;

        }

}
