package game;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless with a 240x320 screen and record stores in memory,
 * loading it through the emulator's MIDlet class loader as a player's phone would. Keys go in
 * through the host's display; the game's state is read through the MIDlet's own class loader.
 */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Object midlet;
    final ClassLoader loader;
    final DisplayAccess display;

    private Host() {
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Host start() {
        Headless.main(new String[] {"--quiet", "--resizableDevice", "240", "320",
                "--appclasspath", System.getProperty("game.classes"), "game.GameMidlet"});
        Host host = new Host();
        host.waitFor("gameState", 101, 10000);
        return host;
    }

    /** From the title to the main menu. */
    static Host atMenu() {
        Host host = start();
        host.press(FIRE);
        host.waitFor("gameState", 104, 2000);
        return host;
    }

    void stop() {
        try {
            set("gameScreen", "running", false);
        } catch (RuntimeException e) {
            // the MIDlet already ended
        }
    }

    void press(int key) {
        display.keyPressed(key);
        display.keyReleased(key);
        frames(1);
    }

    void hold(int key, int frames) {
        display.keyPressed(key);
        frames(frames);
        display.keyReleased(key);
    }

    void frames(int count) {
        sleep(count * 90L);
    }

    /** Presses the key until the game field reaches the value. */
    void pressUntil(int key, String field, Object value, int tries) {
        for (int i = 0; i < tries && !value.equals(get(field)); i++) press(key);
        waitFor(field, value, 1000);
    }

    void waitFor(String field, Object value, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!value.equals(get(field)) && System.currentTimeMillis() < end) sleep(20);
        if (!value.equals(get(field)))
            throw new AssertionError(field + " is " + get(field) + ", not " + value);
    }

    /** A static field of GameMain, read as its own type (gameState is a byte, shown as int). */
    Object get(String field) {
        Object v = read(cls("game.GameMain"), null, field);
        return v instanceof Byte ? Integer.valueOf((Byte) v) : v;
    }

    int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    /**
     * A field of an object held in a static field: of GameMain, or of GameMidlet for gameScreen;
     * with holder "GameMidlet", a static field of GameMidlet.
     */
    Object get(String holder, String field) {
        if (holder.equals("GameMidlet")) return read(cls("game.GameMidlet"), null, field);
        Object o = holder.equals("gameScreen") ? read(cls("game.GameMidlet"), null, holder) : get(holder);
        Object v = read(o.getClass(), o, field);
        return v instanceof Byte ? Integer.valueOf((Byte) v) : v;
    }

    int getInt(String holder, String field) {
        return ((Number) get(holder, field)).intValue();
    }

    void set(String field, Object value) {
        write(cls("game.GameMain"), null, field, value);
    }

    void set(String holder, String field, Object value) {
        Object o = holder.equals("gameScreen") ? read(cls("game.GameMidlet"), null, holder) : get(holder);
        write(o.getClass(), o, field, value);
    }

    Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Object read(Class<?> c, Object o, String name) {
        try {
            return field(c, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(Class<?> c, Object o, String name, Object value) {
        try {
            Field f = field(c, name);
            if (f.getType() == byte.class) value = ((Number) value).byteValue();
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
