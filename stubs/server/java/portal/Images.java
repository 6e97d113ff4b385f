/*
 * Part of the replacement for the portal server (see PortalServer.java): pictures made on the fly.
 * Every avatar, thumbnail, cover and other image path is answered with a plain PNG of one
 * colour derived from a key (for example "user:3" or "article:12"), so the same thing always
 * looks the same and different things look different.
 */
package portal;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class Images {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    private Images() {
    }

    /** A w x h PNG filled with colour(key). */
    public static byte[] png(String key, int w, int h) {
        int width = Math.max(1, Math.min(w, 2000));
        int height = Math.max(1, Math.min(h, 2000));
        return CACHE.computeIfAbsent(key + "@" + width + "x" + height, k -> make(colour(key), width, height));
    }

    /** A soft colour derived from the key: the hue from its hash, fixed saturation and brightness. */
    public static Color colour(String key) {
        int h = key.hashCode();
        h ^= (h >>> 16);
        h *= 0x45d9f3b;
        h ^= (h >>> 16);
        float hue = (h & 0xffff) / 65536f;
        float sat = 0.35f + ((h >>> 16) & 0x7f) / 127f * 0.3f;
        return Color.getHSBColor(hue, sat, 0.88f);
    }

    private static byte[] make(Color c, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        java.util.Arrays.fill(row, c.getRGB());
        for (int y = 0; y < h; y++) {
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** True for paths that name a picture file (.png .jpg .jpeg .gif .webp). */
    static boolean isImagePath(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif") || p.endsWith(".webp");
    }

    /** Size for a picture path: covers are wide banners, smileys small, anything else square. */
    static int[] sizeForPath(String path) {
        if (path.startsWith("/cover/") || path.contains("/cover")) {
            return new int[] {600, 250};
        }
        if (path.contains("/smiley/")) {
            return new int[] {24, 24};
        }
        return new int[] {120, 120};
    }
}
