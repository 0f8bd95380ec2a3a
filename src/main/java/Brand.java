/*
 * Draws the logo as vector shapes on a 64-unit design grid scaled to any requested square size.
 * The shapes are a green rounded square, two joined white stroked arches and a pale line beneath
 * them. icons() renders a fixed set of sizes, and main writes three of them out as PNG files.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Vector icon of the MiBar logo, drawn at any size. */
public final class Brand {
    /**
     * Scaling by s/64 maps the 64-unit grid onto s pixels; for example, s=32 halves every
     * coordinate and stroke width. Antialiasing keeps small sizes smooth.
     */
    public static BufferedImage icon(int s){BufferedImage i=new BufferedImage(s,s,BufferedImage.TYPE_INT_ARGB);Graphics2D g=i.createGraphics();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.scale(s/64.0,s/64.0);g.setColor(new Color(19,124,96));g.fill(new RoundRectangle2D.Double(1,1,62,62,18,18));g.setColor(new Color(240,255,247));g.setStroke(new BasicStroke(5.5f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));Path2D p=new Path2D.Double();p.moveTo(16,43);p.lineTo(16,29);p.curveTo(16,18,32,18,32,29);p.lineTo(32,42);p.moveTo(32,29);p.curveTo(32,18,48,18,48,29);p.lineTo(48,43);g.draw(p);g.setColor(new Color(168,229,204));g.setStroke(new BasicStroke(3f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));g.drawLine(17,51,47,51);g.dispose();return i;}
    /**
     * Renders seven sizes, from 16 to 256 pixels, each drawn fresh rather than resized from
     * another.
     */
    public static java.util.List<Image> icons(){java.util.List<Image> r=new ArrayList<>();for(int s:new int[]{16,24,32,48,64,128,256})r.add(icon(s));return r;}
    /**
     * Needs the output directory as the first argument. Existing files named mibar-logo-32.png,
     * -64.png and -256.png are overwritten.
     */
    public static void main(String[] a)throws Exception{java.nio.file.Path d=java.nio.file.Paths.get(a[0]);java.nio.file.Files.createDirectories(d);for(int s:new int[]{32,64,256})ImageIO.write(icon(s),"png",d.resolve("mibar-logo-"+s+".png").toFile());}
}
