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
    static final int KEY_1 = 49, KEY_6 = 54, POUND = 35;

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

    /** New game from the menu, past the intro, until stage 1's opening dialog shows. */
    static Host newGame() {
        Host host = atMenu();
        host.press(FIRE);
        host.waitFor("gameState", 109, 1000);
        host.press(RIGHT_SOFT);
        host.waitFor("gameState", 14, 15000);
        return host;
    }

    Object player() {
        return get("player");
    }

    int player(String field) {
        return of(player(), field);
    }

    /** The first actor of that kind still standing, or null. */
    Object actor(int kind) {
        for (Object a : sprites())
            if (a != null && of(a, "kind") == kind && of(a, "health") > 0) return a;
        return null;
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
        delivered();
        frames(1);
    }

    void hold(int key, int frames) {
        display.keyPressed(key);
        delivered();
        frames(frames);
        display.keyReleased(key);
        delivered();
    }

    /**
     * Keys and taps reach the game on the host's event thread, after the call that sends them:
     * this waits until that thread has handed on all sent so far (it stops with the MIDlet).
     */
    void delivered() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        try {
            done.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Once the player stands idle on the ground, taps the keys in one go, again while a hit cuts
     * in (states 13 to 16); the player's state after them.
     */
    int tap(int... keys) {
        int state = 0;
        for (int attempt = 0; attempt < 5; attempt++) {
            play(() -> player("state") == 0 && player("jumpHeight") == 0, 5000);
            frames(6);
            for (int key : keys) {
                display.keyPressed(key);
                display.keyReleased(key);
            }
            delivered();
            state = player("state");
            if (state < 13 || state > 16) return state;
        }
        return state;
    }

    /** Waits until the game has run that many frames; in the pause menu, which holds frameTick still, a frame's time per frame. */
    void frames(int count) {
        int start = getInt("frameTick");
        long latest = System.currentTimeMillis() + count * 1000L;
        while (getInt("frameTick") - start < count && System.currentTimeMillis() < latest) {
            if (getInt("gameState") == 18) {
                sleep(count * 90L);
                return;
            }
            sleep(5);
        }
    }

    /** Presses the key until the game field reaches the value. */
    void pressUntil(int key, String field, Object value, int tries) {
        for (int i = 0; i < tries && !value.equals(get(field)); i++) press(key);
        waitFor(field, value, 1000);
    }

    /** Waits, without pressing anything, until the condition holds; false if it never did. */
    boolean waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(5);
        }
        return true;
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

    /** A field of an actor (sprites[i] or player), as an int (booleans as 0 or 1). */
    static int of(Object actor, String field) {
        Object v = read(actor.getClass(), actor, field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    void setOf(Object actor, String field, Object value) {
        write(actor.getClass(), actor, field, value);
    }

    Object[] sprites() {
        Object[] all = (Object[]) get("sprites");
        Object[] live = new Object[getInt("spriteCount")];
        System.arraycopy(all, 0, live, 0, Math.min(live.length, all.length));
        return live;
    }

    /**
     * Plays as a player would until done holds: confirms dialogs and the stage clear, lines up
     * with the nearest standing enemy on screen and attacks it, and otherwise walks right.
     */
    void play(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still in state " + get("gameState") + " of " + get("gameScreen", "currentScript") + describe());
            int state = getInt("gameState");
            if (state == 14 || state == 110) {
                press(FIRE);
            } else if (state != 11) {
                frames(1);
            } else {
                step();
            }
        }
    }

    /** The player's states seen right after each attack press of play(). */
    final java.util.Set<Integer> attackStates = new java.util.HashSet<>();

    /** A standing enemy lined up with the player and within a sword's reach, or null. */
    Object adjacentEnemy() {
        Object player = player();
        for (Object a : sprites()) {
            if (a == null || a == player || of(a, "health") <= 0 || of(a, "team") == 4 || of(a, "visible") == 0) continue;
            if (Math.abs(of(a, "x") - of(player, "x")) <= 40 && Math.abs(of(a, "depthY") - of(player, "depthY")) <= 4)
                return a;
        }
        return null;
    }

    private String describe() {
        StringBuilder s = new StringBuilder();
        for (Object a : sprites())
            if (a != null) s.append(" [kind ").append(of(a, "kind")).append(" x ").append(of(a, "x")).append(" depth ").append(of(a, "depthY"))
                    .append(" health ").append(of(a, "health")).append(" state ").append(of(a, "state")).append(" visible ").append(of(a, "visible")).append(']');
        return s + " camera " + get("cameraX");
    }

    private void step() {
        Object player = get("player");
        Object target = null;
        boolean hiddenBoss = false;
        int cameraX = getInt("cameraX");
        for (Object a : sprites()) {
            if (a == null || a == player || of(a, "health") <= 0 || of(a, "team") == 5 || of(a, "team") == 7) continue;
            if (of(a, "visible") == 0) {
                hiddenBoss |= of(a, "team") == 1;
                continue;
            }
            if (of(a, "x") + cameraX < -30 || of(a, "x") + cameraX > 250) continue;
            if (target == null || Math.abs(of(a, "x") - of(player, "x")) < Math.abs(of(target, "x") - of(player, "x")))
                target = a;
        }
        if (target == null) {
            if (hiddenBoss) frames(1);
            else hold(RIGHT, 2);
            return;
        }
        int dx = of(target, "x") - of(player, "x");
        int dy = of(target, "depthY") - of(player, "depthY");
        if (dy > 4) hold(DOWN, 1);
        else if (dy < -4) hold(UP, 1);
        else if (dx > 48) hold(RIGHT, 1);
        else if (dx < -48) hold(LEFT, 1);
        else {
            if ((dx >= 0) != (of(player, "faceDir") == 4)) press(dx >= 0 ? RIGHT : LEFT);
            press(FIRE);
            attackStates.add(player("state"));
            frames(2);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
