/*
 * Supplies a display image for each product and turns a chosen photo file into compact JPEG bytes.
 * image() tries the product's own photo bytes first, then a cell of a bundled atlas picked by
 * cell(), then a drawn text placeholder. Results are kept in a static map keyed by id, photo-byte
 * hash and name. importPhoto() checks file size and pixel count before decoding, then centres the
 * picture on a white 480x480 square.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class PhotoAssets{
/**
 * Loaded lazily from the classpath on first need; if the resource is absent it stays null and
 * loading is tried again on the next call.
 */
private static BufferedImage atlas;
/**
 * Changing a product's photo bytes or name produces a new key, so stale images are not returned.
 * Once the map holds more than 300 entries, it is emptied entirely before the next image is
 * stored.
 */
private static final Map<String,BufferedImage> cache=new HashMap<>();
// Falls back to a cell of the bundled 5x4 product atlas, then to a text placeholder.
static BufferedImage image(Store.Product p){String key=p.id+":"+Arrays.hashCode(p.photoData)+":"+p.name;if(cache.containsKey(key))return cache.get(key);BufferedImage img=null;try{if(p.photoData!=null)img=ImageIO.read(new ByteArrayInputStream(p.photoData));if(img==null){if(atlas==null)try(InputStream in=PhotoAssets.class.getResourceAsStream("/assets/productos.png")){if(in!=null)atlas=ImageIO.read(in);}if(atlas!=null){int c=cell(p);int x=(c%5)*atlas.getWidth()/5,y=(c/5)*atlas.getHeight()/4,x2=((c%5)+1)*atlas.getWidth()/5,y2=((c/5)+1)*atlas.getHeight()/4;img=atlas.getSubimage(x,y,x2-x,y2-y);}}}catch(IOException ignored){}if(img==null){img=new BufferedImage(300,300,BufferedImage.TYPE_INT_RGB);Graphics2D g=img.createGraphics();g.setColor(new Color(234,241,237));g.fillRect(0,0,300,300);g.setColor(new Color(80,110,95));g.setFont(new Font("SansSerif",Font.BOLD,45));g.drawString(p.category.equals("Comidas")?"COMIDA":"BEBIDA",35,160);g.dispose();}if(cache.size()>300)cache.clear();cache.put(key,img);return img;}
/**
 * Each of the 17 listed names maps to its index (cells 0 to 16), matched ignoring case. Otherwise
 * the name decides the cell: "tortilla" gives 17, sandwich words give 18, other Comidas items give
 * 19 and anything else gives 0. Cells run row-major over 5 columns, so cell 17 is column 2 of row
 * 3. Locale.ROOT keeps lowercasing independent of the user's locale.
 */
static int cell(Store.Product p){String[] a={"Agua mineral","Agua con gas","Café solo","Café con leche","Cortado","Cerveza caña","Cerveza botella","Cerveza sin alcohol","Refresco de cola","Cola sin azúcar","Refresco de naranja","Refresco de limón","Tónica","Zumo","Vino tinto (copa)","Vino blanco (copa)","Infusión"};for(int i=0;i<a.length;i++)if(a[i].equalsIgnoreCase(p.name))return i;String n=p.name.toLowerCase(Locale.ROOT);if(n.contains("tortilla"))return 17;if(n.contains("bocadillo")||n.contains("sándwich")||n.contains("sandwich"))return 18;return p.category.equals("Comidas")?19:0;}
/**
 * File size is capped at 12 MiB before opening. Dimensions are read from the header before
 * decoding, so images over 24 million pixels are refused without allocating them. The product is
 * computed as a long to avoid int overflow, and the reader is disposed even on failure.
 */
static byte[] importPhoto(File file)throws IOException{if(file.length()>12*1024*1024L)throw new IOException("La imagen no puede superar 12 MB.");BufferedImage src;try(ImageInputStream in=ImageIO.createImageInputStream(file)){if(in==null)throw new IOException("No se puede leer esa imagen.");var it=ImageIO.getImageReaders(in);if(!it.hasNext())throw new IOException("Selecciona una imagen PNG o JPG válida.");ImageReader r=it.next();try{r.setInput(in);int w=r.getWidth(0),h=r.getHeight(0);if(w<1||h<1||(long)w*h>24_000_000L)throw new IOException("La imagen no puede superar 24 megapíxeles.");src=r.read(0);}finally{r.dispose();}}
// RGB without alpha, so transparent areas of the source end up as the white fill.
BufferedImage canvas=new BufferedImage(480,480,BufferedImage.TYPE_INT_RGB);
Graphics2D g=canvas.createGraphics();g.setColor(Color.WHITE);g.fillRect(0,0,480,480);g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
// The smaller ratio fits the whole picture inside the square. For example, a 1200x600 image gives
// s=0.4, is drawn at 480x240 with y offset 120 and leaves white bands above and below. Images
// smaller than 480 are scaled up.
double s=Math.min(480.0/src.getWidth(),480.0/src.getHeight());int w=(int)(src.getWidth()*s),h=(int)(src.getHeight()*s);g.drawImage(src,(480-w)/2,(480-h)/2,w,h,null);g.dispose();
// Encoded with ImageIO's default JPEG settings.
var out=new ByteArrayOutputStream();ImageIO.write(canvas,"jpg",out);return out.toByteArray();}}
