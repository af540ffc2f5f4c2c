/*
 * Writes the game's data files into the folder named by the first argument (the build runs it
 * before packaging): the .pak archives in the layout ImageArchive reads, the images the game
 * loads outside them, and its music. Every image is a plain single-colour placeholder sized to
 * the regions the game draws from it; the music is a few generated MIDI notes.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class MakeData {

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        write("logo.png", png(160, 60, 0x203080));
        write("ok.png", png(26, 13, 0xF0C000));
        write("0.mid", midi(new int[] {60, 64, 67, 72}));
        write("1.mid", midi(new int[] {57, 60, 64, 57, 62, 65}));

        Map<String, byte[]> ma = new LinkedHashMap<>();
        image(ma, "mo.png", 160, 60, 0x802020);
        image(ma, "m8.png", 160, 60, 0x208020);
        image(ma, "main.png", 240, 320, 0x102040);
        image(ma, "eft.png", 240, 80, 0x4060A0);
        image(ma, "helpbg.png", 120, 100, 0x305070);
        image(ma, "sound.png", 20, 20, 0x20C020);
        image(ma, "sound2.png", 20, 20, 0xC02020);
        pak("ma.pak", ma);

        // The player's sheet and every HUD image are opened from oe.pak when a game starts.
        Map<String, byte[]> oe = new LinkedHashMap<>();
        image(oe, "r.png", 24, 24, 0x8080A0);
        image(oe, "load.png", 160, 120, 0x603010);
        image(oe, "bar.png", 66, 10, 0x909090);
        image(oe, "num.png", 66, 7, 0xF0F0F0);
        image(oe, "head.png", 166, 16, 0xE0B080);
        image(oe, "blood.png", 72, 24, 0xC00000);
        image(oe, "food.png", 16, 16, 0xE08040);
        image(oe, "go.png", 30, 16, 0xF0F000);
        image(oe, "goods.png", 162, 20, 0x40C0C0);
        image(oe, "fire.png", 35, 27, 0x40A0FF);
        image(oe, "red.png", 30, 4, 0xFF4040);
        image(oe, "rect.png", 64, 9, 0xA0A0A0);
        image(oe, "bighead.png", 117, 30, 0xD0A070);
        image(oe, "touch.png", 240, 70, 0x303030);
        actors(oe);
        actor(oe, "hero", 0x3070F0, 40, 48, PLAYER_SEQS, PLAYER_SOLID, 67);
        pak("oe.pak", oe);

        // The shared pak: the kinds Actor reads from it, the arena background and its tileset.
        Map<String, byte[]> co = new LinkedHashMap<>();
        tileset(co, "t0.png", 0x505060, 0x303040);
        actor(co, "soldier", 0x40A040, 40, 48, ENEMY_SEQS, ENEMY_SOLID, 23);
        actor(co, "archer", 0, 40, 48, ENEMY_SEQS, ENEMY_SOLID, 23);
        image(co, "archer.png", 128, 120, 0xA0A040);
        actor(co, "jar", 0xA06030, 32, 32, BREAKABLE_SEQS, new int[0], 7);
        actor(co, "soldier2", 0, 40, 48, ENEMY_SEQS, ENEMY_SOLID, 23);
        paletted(co, "soldier2", 40, 48, 0x40A040, 0xC04040);
        paletted(co, "bg", 176, 208, 0x402020, 0x602828);
        paletted(co, "bgfire", 176, 160, 0xC06000, 0xF0A000);
        pak("co.pak", co);

        for (int scene = 1; scene <= 3; scene++) {
            Map<String, byte[]> p = new LinkedHashMap<>();
            int[] tint = {0, 0x306030, 0x604830, 0x503050};
            tileset(p, "t" + scene + ".png", tint[scene], 0x202020);
            image(p, "sky" + scene + ".png", 160, 64, 0x6090D0);
            image(p, "butterfly.png", 12, 4, 0xF0F080);
            image(p, "worm.png", 16, 3, 0xC08060);
            image(p, "wormD.png", 8, 3, 0x604030);
            image(p, "cloud1.png", 120, 20, 0xE0E0F0);
            image(p, "shine.png", 16, 16, 0xFFFFC0);
            image(p, "tree.png", 24, 40, 0x206020);
            actor(p, "general", 0x8040C0, 48, 56, ENEMY_SEQS, ENEMY_SOLID, 23);
            map(p, "arena.map", 22, null, 0);
            scenes.add(p);
        }
        Map<String, byte[]> s1 = scenes.get(0), s2 = scenes.get(1), s3 = scenes.get(2);
        image(s3, "fire.png", 52, 20, 0xFF6000);
        image(s3, "vic.png", 240, 95, 0x806020);
        actor(s3, "flame", 0xE04000, 48, 56, FIRE_BOSS_SEQS, ENEMY_SOLID, 26);

        map(s1, "m11.map", 60, "rm1.s", 4);
        map(s1, "rm1.map", 20, null, 4);
        script(s1, "1-1.s",
                "H",
                "3 /m11.map,/t1.png,/sky1.png,4,8",
                "^",
                "Z 200,90,0",
                "Z 420,84,2",
                "[ 20",
                "` 12,120",
                "W /tree.png,300,40",
                "0 2,6",
                "X 30",
                "7 ex,22",
                "< 2,left,14,9",
                "< 10,left,18,10",
                "< 3,left,24,8",
                "< 13,left,ex,11",
                "< 2,left,28,10",
                "I",
                // a space after a comma, as a hand-written line may have, before the portrait
                "4 \u897f\u8499\uff1a\u795e\u6bbf\u5c31\u5728\u524d\u65b9\u3002, 2,false,0,false");
        script(s1, "rm1.s",
                "H",
                "3 /rm1.map,/t1.png,/sky1.png,4,8",
                "0 2,6",
                "< 6,left,11,9",
                "b 2",
                "I",
                "4 \u5b88\u536b\uff1a\u6b62\u6b65\uff01,1,true,0,false");
        script(s1, "fight1.s", fight(6));

        map(s2, "m13.map", 40, "rm2.s", 4);
        map(s2, "rm2.map", 20, null, 4);
        map(s2, "m21.map", 40, "rm3.s", 4);
        map(s2, "rm3.map", 20, null, 4);
        script(s2, "1-3.s",
                "H",
                "3 /m13.map,/t2.png,/sky2.png,4,8",
                "0 2,6",
                "X 20",
                "< 2,left,12,9",
                "< 3,left,16,11",
                "< 10,left,8,11",
                "I");
        script(s2, "rm2.s",
                "H",
                "3 /rm2.map,/t2.png,/sky2.png,4,8",
                "0 2,6",
                "< 6,left,11,10",
                "b 13",
                "I");
        script(s2, "2-1.s",
                "H",
                "3 /m21.map,/t2.png,/sky2.png,4,8",
                "0 2,6",
                "< 13,left,13,9",
                "< 2,left,18,11",
                "I");
        script(s2, "rm3.s",
                "H",
                "3 /rm3.map,/t2.png,/sky2.png,4,8",
                "0 2,6",
                "I",
                "4 \u897f\u8499\uff1a\u6b64\u5730\u5df2\u7a7a\u65e0\u4e00\u4eba\u3002,0,false,0,false",
                "V",
                "a");
        script(s2, "fight2.s", fight(6));
        script(s2, "fight3.s", fight(6));

        map(s3, "m23.map", 30, null, 4);
        map(s3, "rm4.map", 20, null, 4);
        map(s3, "m32.map", 40, "b5.s", 4);
        map(s3, "b5.map", 22, null, 0);
        script(s3, "2-3.s",
                "H",
                "3 /m23.map,/t3.png,/sky3.png,4,8",
                "0 2,6",
                "I",
                "4 \u897f\u8499\uff1a\u7ee7\u7eed\u524d\u8fdb\u3002,0,false,0,false",
                "\\ 16",
                "6 /rm4.s");
        script(s3, "rm4.s",
                "H",
                "3 /rm4.map,/t3.png,/sky3.png,4,8",
                "0 2,6",
                "< 6,left,11,9",
                "b 3",
                "I");
        script(s3, "3-2.s",
                "H",
                "3 /m32.map,/t3.png,/sky3.png,4,8",
                "0 2,6",
                "< 2,left,12,9",
                "< 3,left,14,11",
                "I");
        script(s3, "b5.s",
                "H",
                "3 /b5.map,/t3.png,,0,0",
                "0 2,6",
                "< 8,left,11,9",
                "I",
                "4 \u8428\u66fc\uff1a\u5929\u5251\u4e4b\u529b\u5f52\u6211\u6240\u6709\uff01,3,true,0,false");
        script(s3, "vic.s",
                "4 \u897f\u8499\uff1a\u7ed3\u675f\u4e86\u3002,0,false,0,false",
                "_");
        script(s3, "fight5.s", fight(8));
        script(s3, "fight4.s", fight(6));
        for (int scene = 1; scene <= 3; scene++) {
            pak(scene + ".pak", scenes.get(scene - 1));
        }
    }

    static List<Map<String, byte[]>> scenes = new ArrayList<>();

    // An arena fight: the player on the left, one boss in sight, then loading ends.
    static String[] fight(int boss) {
        return new String[] {"H", "3 /arena.map,/t0.png,,0,0", "0 2,6", "< " + boss + ",left,12,9", "I"};
    }

    // Kinds in x.act order: name, file, team, health, step, reach, power, four skill damages, aggression.
    static final Object[][] KINDS = {
        {"\u897f\u8499", "hero", 0, 100, 1, 30, 10, 20, 25, 30, 40, 0},
        {"\u5175", "k1", 2, 60, 2, 30, 6, 10, 0, 0, 0, 70},
        {"\u9b54\u5175", "soldier", 2, 60, 2, 30, 6, 10, 0, 0, 0, 70},
        {"\u5f13\u624b", "archer", 3, 50, 2, 30, 5, 0, 0, 8, 0, 60},
        {"\u5175", "k4", 2, 60, 2, 30, 6, 10, 0, 0, 0, 70},
        {"\u5f13\u624b", "k5", 3, 50, 2, 30, 5, 0, 0, 8, 0, 60},
        {"\u5b88\u536b", "general", 1, 200, 2, 30, 8, 12, 0, 0, 0, 80},
        {"\u5b88\u536b", "k7", 1, 200, 2, 30, 8, 12, 0, 0, 0, 80},
        {"\u8428\u66fc", "flame", 1, 250, 2, 40, 8, 0, 0, 12, 0, 80},
        {"\u7bb1", "k9", 4, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {"\u7f50", "jar", 4, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {"\u5e7d\u7075", "k11", 5, 60, 2, 30, 6, 0, 0, 0, 0, 0},
        {"\u5175", "k12", 2, 80, 2, 30, 8, 12, 0, 0, 0, 75},
        {"\u7ea2\u5175", "soldier2", 2, 80, 2, 30, 8, 12, 0, 0, 0, 75},
        {"\u5f13\u624b", "k14", 3, 60, 2, 30, 6, 0, 0, 8, 0, 60},
        {"\u5175", "k15", 2, 80, 2, 30, 8, 12, 0, 0, 0, 75},
        {"\u5f13\u624b", "k16", 3, 60, 2, 30, 6, 0, 0, 8, 0, 60},
        {"\u7bb1", "k17", 4, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {"\u7bb1", "k18", 4, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {"\u673a\u5173", "k19", 7, 60, 0, 0, 6, 0, 0, 0, 0, 0},
        {"\u72fc", "k20", 6, 60, 2, 30, 6, 0, 0, 0, 0, 50},
    };

    static void actors(Map<String, byte[]> p) {
        ByteArrayOutputStream act = new ByteArrayOutputStream();
        StringBuilder acs = new StringBuilder();
        // x.act is stored behind the header that marks an archive entry as not compressed.
        bytes(act, '\n', 11, '\f', '.');
        short16(act, KINDS.length);
        for (Object[] k : KINDS) {
            short16(act, 0);
            for (int i = 2; i < k.length; i++) short16(act, (Integer) k[i]);
            acs.append(k[0]).append('|').append(k[1]).append('|');
        }
        data(p, "x.act", act.toByteArray());
        text(p, "x.acs", acs.toString());
    }

    // Sequences as Actor reads them for each kind, 1-based frame numbers; SOLID lists attack frames.
    static final int[][] PLAYER_SEQS = {
        {1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11}, {12, 13, 14}, {15, 16, 17}, {18, 19, 20},
        {21, 22, 23, 24}, {25, 26, 27}, {28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39},
        {40, 41, 42, 43, 44, 45}, {46, 47, 48, 49, 50}, {51}, {52, 53, 54, 55, 56, 57}, {58},
        {59, 60, 61, 62, 63, 64}, {65, 66, 67}};
    static final int[] PLAYER_SOLID = {10, 13, 16, 26, 30, 34, 48, 66};
    // idle, walk, attack, cast or charge, idle2, action (knockdown, seven frames), exit
    static final int[][] ENEMY_SEQS = {
        {1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10}, {11, 12, 13, 14, 15}, {16},
        {17, 17, 17, 17, 17, 17, 17}, {18, 19, 20, 21, 22, 23}};
    static final int[] ENEMY_SOLID = {9, 13};
    // the enemy layout plus fire (vanish) and rise (reappear)
    static final int[][] FIRE_BOSS_SEQS = {
        ENEMY_SEQS[0], ENEMY_SEQS[1], ENEMY_SEQS[2], ENEMY_SEQS[3], ENEMY_SEQS[4], ENEMY_SEQS[5],
        {24, 25}, {26, 24}};
    static final int[][] BREAKABLE_SEQS = {{1}, {2, 3, 4, 5, 6, 7}};

    /*
     * A sheet and its .crd: every frame is the whole w x h sheet, anchored at its centre, with a
     * body box over the figure and, on solid frames, an attack box reaching in front of it. The
     * header's foot box is the shadow the actor walks on.
     */
    static void actor(Map<String, byte[]> p, String name, int rgb, int w, int h, int[][] seqs, int[] solid, int frames) {
        if (rgb != 0) image(p, name + ".png", w, h, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        short16(b, w / 4);
        short16(b, h - 4);
        short16(b, w / 2);
        short16(b, 8);
        b.write(frames);
        b.write(w / 2);
        b.write(h / 2);
        b.write(0);
        b.write(0);
        for (int f = 1; f <= frames; f++) {
            boolean attack = contains(solid, f);
            short16(b, 0);
            short16(b, 0);
            bytes(b, w, h, w / 5, 4, w * 3 / 5, h - 4, w / 2, h / 2);
            if (attack) bytes(b, w * 3 / 5, h / 4, w - w / 10, h / 2, 1);
            else bytes(b, 0, 0, 0, 0, 0);
        }
        b.write(seqs.length);
        for (int[] seq : seqs) {
            b.write(seq.length);
            for (int f : seq) b.write(f);
        }
        b.write(0);
        for (int f = 0; f < frames; f++) b.write(0);
        data(p, name + ".crd", b.toByteArray());
    }

    static boolean contains(int[] values, int v) {
        for (int x : values) if (x == v) return true;
        return false;
    }

    /*
     * A map of 13 rows of 16-px tiles: rows 0-3 open sky, 4-6 a wall that blocks (negative tile),
     * 7-12 the floor the fighters walk on. A trigger names the next script in the last columns.
     */
    static void map(Map<String, byte[]> p, String name, int w, String next, int skyRows) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        bytes(b, w, 13, 16, 16);
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < w; col++) {
                int ground = row < skyRows ? 0 : row < 7 ? -(2 + (col & 1)) : 1 + ((row + col) & 1) * 4;
                int top = row == 12 && col % 6 == 0 ? 8 : 0;
                bytes(b, ground, top);
            }
        }
        b.write(0);
        b.write(0);
        if (next == null) {
            b.write(0);
        } else {
            b.write(3 * 6);
            for (int col = w - 4; col < w - 1; col++) {
                for (int row = 7; row < 13; row++) {
                    short16(b, row * w + col);
                    b.write(next.length());
                    b.writeBytes(next.getBytes(StandardCharsets.US_ASCII));
                }
            }
        }
        b.write(0);
        data(p, name, b.toByteArray());
    }

    // A tileset of eight 16-px single-colour tiles, four to a row.
    static void tileset(Map<String, byte[]> p, String name, int floor, int wall) {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int[] colours = {floor, wall, wall + 0x101010, 0x808080, floor + 0x101010, 0x606060, 0x404040, 0x207020};
        for (int t = 0; t < 8; t++)
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++) img.setRGB((t & 3) * 16 + x, (t >> 2) * 16 + y, colours[t]);
        p.put(name, entry(encode(img)));
    }

    static void image(Map<String, byte[]> p, String name, int w, int h, int rgb) {
        p.put(name, entry(png(w, h, rgb)));
    }

    /*
     * A two-colour paletted image and a .plt of the same size that swaps in other colours: the
     * PLTE chunk's data and its CRC, which ImageArchive copies over the image's own.
     */
    static void paletted(Map<String, byte[]> p, String name, int w, int h, int rgb, int swapped) {
        IndexColorModel cm = new IndexColorModel(1, 2, rgbs(rgb, 0)[0], rgbs(rgb, 0)[1], rgbs(rgb, 0)[2]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        p.put(name + ".png", entry(encode(img)));
        byte[] chunk = new byte[4 + 6];
        System.arraycopy("PLTE".getBytes(StandardCharsets.US_ASCII), 0, chunk, 0, 4);
        for (int i = 0; i < 3; i++) {
            chunk[4 + i] = rgbs(swapped, 0)[i][0];
            chunk[7 + i] = 0;
        }
        CRC32 crc = new CRC32();
        crc.update(chunk);
        byte[] plt = new byte[10];
        System.arraycopy(chunk, 4, plt, 0, 6);
        int c = (int) crc.getValue();
        plt[6] = (byte) (c >> 24);
        plt[7] = (byte) (c >> 16);
        plt[8] = (byte) (c >> 8);
        plt[9] = (byte) c;
        p.put(name + ".plt", plt);
    }

    static byte[][] rgbs(int first, int second) {
        return new byte[][] {
            {(byte) (first >> 16), (byte) (second >> 16)},
            {(byte) (first >> 8), (byte) (second >> 8)},
            {(byte) first, (byte) second}};
    }

    static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        return encode(img);
    }

    static byte[] encode(BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // An image entry is the PNG less its first 16 bytes and its IEND chunk.
    static byte[] entry(byte[] png) {
        byte[] e = new byte[png.length - 28];
        System.arraycopy(png, 16, e, 0, e.length);
        return e;
    }

    // Scripts and tables are UTF-8 text after a BOM, lines ended by CR LF.
    static void script(Map<String, byte[]> p, String name, String... lines) {
        text(p, name, String.join("\r\n", lines) + "\r\n");
    }

    static void text(Map<String, byte[]> p, String name, String s) {
        p.put(name, ("\uFEFF" + s).getBytes(StandardCharsets.UTF_8));
    }

    static void data(Map<String, byte[]> p, String name, byte[] raw) {
        p.put(name, raw);
    }

    /*
     * The archive: total size, directory size and entry count, then per entry its 4-byte size,
     * its name and byte 13, then the entries stored raw. An entry whose size holds a byte 13
     * would end its directory record early, so it is padded: an image with an ancillary chunk
     * that PNG readers skip, other entries with trailing bytes their readers never reach.
     */
    static void pak(String name, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] d = e.getValue();
            while (hasThirteen(d.length)) d = pad(e.getKey(), d);
            if (d.length >= 32768) throw new IOException(e.getKey() + " is too large");
            int n = d.length;
            bytes(dir, n >>> 24, n >>> 16, n >>> 8, n);
            dir.writeBytes(e.getKey().getBytes(StandardCharsets.US_ASCII));
            dir.write(13);
            body.writeBytes(d);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int32(b, 12 + dir.size() + body.size());
        int32(b, dir.size());
        int32(b, entries.size());
        dir.writeTo(b);
        body.writeTo(b);
        write(name, b.toByteArray());
    }

    static boolean hasThirteen(int n) {
        return (n & 255) == 13 || (n >> 8 & 255) == 13 || (n >> 16 & 255) == 13 || (n >>> 24) == 13;
    }

    static byte[] pad(String name, byte[] d) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(d);
        if (name.endsWith(".png")) {
            byte[] chunk = {'p', 'a', 'd', 'g', 0};
            int32(b, 1);
            b.writeBytes(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            int32(b, (int) crc.getValue());
        } else {
            b.write(name.endsWith(".s") || name.endsWith(".acs") ? ' ' : 0);
        }
        return b.toByteArray();
    }

    // A one-track MIDI file playing the notes as quarter notes on a piano.
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        bytes(track, 0, 0xC0, 0);
        for (int note : notes) {
            bytes(track, 0, 0x90, note, 90);
            bytes(track, 0x60, 0x80, note, 0);
        }
        bytes(track, 0, 0xFF, 0x2F, 0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        int32(b, 6);
        bytes(b, 0, 0, 0, 1, 0, 0x60);
        b.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int32(b, track.size());
        track.writeTo(b);
        return b.toByteArray();
    }

    static void bytes(ByteArrayOutputStream b, int... values) {
        for (int v : values) b.write(v);
    }

    static void short16(ByteArrayOutputStream b, int v) {
        bytes(b, v >> 8, v);
    }

    static void int32(ByteArrayOutputStream b, int v) {
        bytes(b, v >>> 24, v >>> 16, v >>> 8, v);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
