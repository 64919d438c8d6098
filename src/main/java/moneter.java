/*
 * Runs a fixed sequence of six software-rendered 3D scenes in an applet, drawing each frame into
 * an int pixel array and handing it to image consumers, since the applet is its own ImageProducer.
 * init loads sound, a tiled background, a text height map, palettes, sprites and models, and
 * builds every scene. start launches a thread whose run loop advances time, changes scene every 15
 * seconds, checks sound cues, renders the current scene, applies the shadow post-process, pushes
 * the frame and clears the buffer. The render helpers share pixels, scratchPixels,
 * backgroundPixels and heightMap, and read fadeValue and waveIntensityIndex, which run resets on
 * every pass. When the last scene ends or the mouse is pressed, finish stops the sound, blanks the
 * applet and loads another page.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Because the class is its own ImageProducer, frameImage is created from it, and pushFrame feeds
 * that image each frame.
 */
public class moneter extends Applet implements Runnable,ImageProducer {
 
 /**
  * Set by mouseDown or after the sixth scene; run's loop tests it and then calls finish.
  */
 public boolean finished;
 /**
  * Created once in start, and cleared in stop so a later start can create a new one.
  */
 public Thread thread;
 /**
  * 24-bit RGB masks with no alpha, so the top byte of a pixel (such as 0xFF in sprite pixels) is
  * ignored on display.
  */
 public DirectColorModel colorModel;
 /**
  * Consumers registered through addConsumer; pushFrame sends each of them every finished frame.
  */
 public Vector consumers;
 public PlaceholderWindow placeholderWindow;
 
 /**
  * 320 x 25 strip of grey text on opaque black, built in loadTextHeightMap and drawn below the end
  * logo.
  */
 public PixelBuffer titleBar;
 
 // the effects assume a 320 x 320 buffer
 public int appletWidth;
 public int appletHeight;
 public int bufferWidth; 
 public int bufferHeight;
 public int pixelCount;
 
 // pixel buffer and backgound buffer
 public int[] pixels;
 /**
  * Second render target: the box and twirl scenes render a wide-angle pass here and average it
  * into the main buffer.
  */
 public int[] scratchPixels;
 /**
  * Static tiled background, built once and copied over pixels at the start of every frame.
  */
 public int[] backgroundPixels;

 // tiles the 10 x 10 colours of blend.gif into 32 x 32 blocks
 private final synchronized void buildBackground()
 {
  // The texture is read row-major, so startIndex equals x + 10*y for the block being filled; for
  // example, block x=2, y=1 uses colour 12 and covers columns 64-95 and rows 32-63.
  backgroundPixels = new int[pixelCount];
  int startIndex = 0;

  // blend.gif needs at least 100 pixels, or the startIndex reads run past its array.
  PixelBuffer backgroundTexture = loadImage("data/blend.gif");
  for(int y=0; y<10; y++)
   for(int x=0; x<10; x++){
    for(int yi=0; yi<32; yi++)
    {
     for(int xi=0; xi<32; xi++)
     {
      backgroundPixels[xi+32*x+(yi+32*y)*320] = backgroundTexture.pixels[startIndex];
     }
    }
    startIndex++;
   }
   backgroundTexture=null;
 }
 
 // used to wait for the images to load
 public MediaTracker mediaTracker;
 
 // image fed by this producer
 public Image frameImage;
 
 // time of the last blip cue, -1 when none
 public int timeAtLastHit;
 
 // added to the height map while a blip cue is fading
 public int waveIntensityIndex;
 
 
 // this draws the background texture
 private final synchronized void drawBackground(int animTime)
 {
  // The copy replaces whatever the previous frame left, so the height map is always added to a
  // clean background.
  System.arraycopy(backgroundPixels,0,pixels ,0,pixelCount);
			
  int yOffset;
  int index;
			
  index=0;
	
  // The shift is doubled and taken modulo 320, so the text scrolls two rows per time unit and
  // wraps; for example, animTime 100 gives time 200, and row y=150 reads height-map row (350 %
  // 320) = 30.
  int time = animTime*2;
  for (int y=0; y<320; y++)
  {
   yOffset=((y+time) % 320)*320;
   for (int x=0; x<320; x++)
   {
    // The same value is added to red, green and blue, which brightens the pixel towards grey;
    // waveIntensityIndex lifts the whole field for a short time after a blip cue.
    int color=heightMap[yOffset+x] + waveIntensityIndex;
    // The sum is not clamped, so a channel that passes 255 carries into the next channel up.
    pixels[index++]+=(color<<16) + (color << 8) + color;
   }
  }
 }

 
 // used to draw sprite at custom location
 private final synchronized void drawSprite(int[] dstPixels, PixelBuffer sprite, int x, int y)
 {
  int spriteWidth;
  int spriteHeight;
 
  spriteWidth=sprite.width;
  spriteHeight=sprite.height;
  int[] sprPixels = sprite.pixels;
  int sprPtr=0;
  int dstPtr=(x+y*320);
  for (int yl=0; yl<spriteHeight; yl++)
  {
   for (int xl=0; xl<spriteWidth; xl++)
   {
    int color=sprPixels[sprPtr];
    // Opaque pure black is treated as transparent; any other value, alpha byte included, is
    // written as it is.
    if(color!=0xFF000000)dstPixels[dstPtr]=color;
    sprPtr++;
    dstPtr++;
   }
   // Skips the rest of the destination row, so dstPtr lands under the sprite's left edge on the
   // next line.
   dstPtr+=320-spriteWidth;
  }
 }

 // logo sprites
 public PixelBuffer endLogo;
 public PixelBuffer superLogo;
 
 public SurfaceApplet knotScene;
 /**
  * Sets a camera, two lights mirrored left and right, and a knot mesh using palette1;
  * allocateFaces comes last, after every mesh has been added. The logo loaded here is drawn once
  * hitCount is nonzero.
  */
 private final synchronized void initKnotScene()
 {
  knotScene = new SurfaceApplet(); 
  knotScene.addCamera("camera01");
  knotScene.camera.setPosition(0,0,100);
  knotScene.camera.setTarget(0,0,0);
  knotScene.camera.setFov(Math.PI/ 180.0* 43);
  
  knotScene.addLight("light01");
  knotScene.currentLight.setPosition(10000,0,1800);
  knotScene.currentLight.intensity=0.9;

  knotScene.addLight("light02");
  knotScene.currentLight.setPosition(-10000,0,1800);
  knotScene.currentLight.intensity=0.9;

  knotScene.buildKnot("knot_rotation01",10,50,160,480,160);
  knotScene.currentMesh.setPalette(palette1);
  knotScene.currentMesh.setOffset(0,0,0);
  knotScene.currentMesh.setTriangleGroup(1);
  knotScene.currentMesh.enableSmoothing(0.3);
  knotScene.allocateFaces();
  
  superLogo = loadImage("data//super.gif");
 }

/** endscene **/
 public SurfaceApplet endScene;
 /**
  * Four strong lights around a single box model scaled by 8; renderEndFrame then orbits the camera
  * around it behind the end logo.
  */
 private final synchronized void initEndScene()
 {
  endLogo = loadImage("data//endlogo.gif");
  endScene = new SurfaceApplet(); 
  endScene.addCamera("camera01");
  endScene.camera.setPosition(0,0,100);
  endScene.camera.setTarget(0,0,0);
 
  endScene.addLight("light01");
  endScene.currentLight.setPosition(10000,10000,1800);
  endScene.currentLight.intensity=1.75;

  endScene.addLight("light02");
  endScene.currentLight.setPosition(-10000,-10000,-1800);
  endScene.currentLight.intensity=1.75;
  
  endScene.addLight("light03");
  endScene.currentLight.setPosition(-10000,0,1800);
  endScene.currentLight.intensity=1.75;

  endScene.addLight("light04");
  endScene.currentLight.setPosition(10000,0,-1800);
  endScene.currentLight.intensity=1.75;
  
  loadModel("data/box.j3d",endScene);
  endScene.currentMesh.scaleVertices(8);
  endScene.currentMesh.setTriangleGroup(1);
  endScene.currentMesh.setPalette(palette1);
  endScene.currentMesh.markSharpEdges(0.3);
  endScene.camera.setFov(Math.PI/ 180.0* 44);
  endScene.allocateFaces();  
 }
/** sphere scene **/
 public int palette1[] = new int[256];
 public int palette2[] = new int[256];
 /**
  * The sphere and twirl meshes both use this array, and blendPalette rewrites it on every frame
  * those scenes render.
  */
 public int blendedPalette[];
 
 public SurfaceApplet sphereScene;
 private final synchronized void initSphereScene()
 {
  sphereScene = new SurfaceApplet(); 
  sphereScene.addCamera("camera01");
  sphereScene.camera.setPosition(0,0,100);
  sphereScene.camera.setTarget(0,0,0);
  sphereScene.camera.setFov(Math.PI/ 180.0* 43);
 
  sphereScene.addLight("light01");
  sphereScene.currentLight.setPosition(10000,0,1800);
  sphereScene.currentLight.intensity=0.9;

  sphereScene.addLight("light02");
  sphereScene.currentLight.setPosition(-10000,0,1800);
  sphereScene.currentLight.intensity=0.9;


  sphereScene.buildSphere("displace_sphere01",250,250,250,24,2.0);
  sphereScene.currentMesh.setPalette(blendedPalette);
  sphereScene.currentMesh.setOffset(0,0,0);
  sphereScene.currentMesh.markSharpEdges(0.3);
  sphereScene.currentMesh.setTriangleGroup(3);
  sphereScene.currentMesh.enableSmoothing(0.1);
  sphereScene.allocateFaces();
 }
/** box scene **/
 public PixelBuffer signSprites[]= new PixelBuffer[3];
 public SurfaceApplet boxScene;
 /**
  * Loads the three sign sprites, then builds a 3 x 3 x 3 grid of copies of a hidden template box.
  */
 private final synchronized void initBoxScene()
 { 
   signSprites[0] = loadImage("data//sign1.gif");
   signSprites[1] = loadImage("data//sign2.gif");
   signSprites[2] = loadImage("data//sign3.gif");

  boxScene = new SurfaceApplet();  
  boxScene.addCamera("camera01");
  boxScene.camera.setPosition(0,0,100);
  boxScene.camera.setTarget(0,0,0);
 
  boxScene.addLight("light01");
  boxScene.currentLight.setPosition(10000,10000,1800);
  boxScene.currentLight.intensity=0.75;

  boxScene.addLight("light02");
  boxScene.currentLight.setPosition(-10000,-10000,1800);
  boxScene.currentLight.intensity=0.75;
  
  boxScene.addLight("light03");
  boxScene.currentLight.setPosition(-10000,0,1800);
  boxScene.currentLight.intensity=0.75;
  
  boxScene.addLight("light04");
  boxScene.currentLight.setPosition(10000,0,-1800);
  boxScene.currentLight.intensity=0.75;

 
  loadModel("data/box.j3d",boxScene);
  boxScene.currentMesh.scaleVertices(3);
  boxScene.currentMesh.hide();
  boxScene.currentMesh.setTriangleGroup(3);
  boxScene.currentMesh.setPalette(palette1);
  boxScene.currentMesh.markSharpEdges(0.3);
  boxScene.camera.setFov(Math.PI/ 180.0* 43);

  // The copies are made in z, y, x order, and renderBoxFrame walks the mesh list from meshes.next
  // in the same order to find each box's grid position.
  int i=0;
  for(int z=0;z<3;z++)
  for(int y=0;y<3;y++)
  for(int x=0;x<3;x++)
  {
    boxScene.copyMesh("box01",Integer.toString(i));
    // Each coordinate is (index*150-150)*1.3, so index 0, 1 and 2 give -195, 0 and 195.
    boxScene.currentMesh.setOffset((x*150-150)*1.3,(y*150-150)*1.3,(z*150-150)*1.3);
    boxScene.currentMesh.enableSmoothing(0.1);
  }
  boxScene.allocateFaces();
 }

/** twirl scene **/
 public SurfaceApplet twirlScene;
 /**
  * Sets a camera, three lights and a jittered cylinder using blendedPalette; renderTwirlFrame
  * later moves both the camera position and its target.
  */
 private final synchronized void initTwirlScene()
 {
  twirlScene = new SurfaceApplet();  
  twirlScene.addCamera("camera01");
  twirlScene.camera.setPosition(0,0,100);
  twirlScene.camera.setTarget(0,0,0);
  twirlScene.camera.setFov(Math.PI/ 180.0* 43);
 
  twirlScene.addLight("light01");
  twirlScene.currentLight.setPosition(0,0,1800);
  twirlScene.currentLight.intensity=1.2;

  twirlScene.addLight("light02");
  twirlScene.currentLight.setPosition(-10000,0,1800);
  twirlScene.currentLight.intensity=1.0;
  
  twirlScene.addLight("light03");
  twirlScene.currentLight.setPosition(0,0,-1800);
  twirlScene.currentLight.intensity=1.0;

  twirlScene.buildCylinder("twirl_cylinder01",6,16,90,600);
  twirlScene.currentMesh.setPalette(blendedPalette);
  twirlScene.currentMesh.setTriangleGroup(3);
  twirlScene.currentMesh.jitterVertices(0.25,0.25,0,123789132);
  twirlScene.allocateFaces();

 }
 
/** torus scene **/
 public SurfaceApplet torusScene;
 
 /**
  * Sets a camera, three lights and a smoothed torus using palette2; renderTorusFrame fixes the
  * camera and turns the mesh instead.
  */
 private final synchronized void initTorusScene()
 {
  torusScene = new SurfaceApplet();  
  torusScene.addCamera("camera01");
  torusScene.camera.setPosition(0,0,100);
  torusScene.camera.setTarget(0,0,0);
  torusScene.camera.setFov(Math.PI/ 180.0* 46);

  torusScene.addLight("light01");
  torusScene.currentLight.setPosition(0,0,14800);
  torusScene.currentLight.intensity=0.6;

  torusScene.addLight("light02");
  torusScene.currentLight.setPosition(-10000,0,1800);
  torusScene.currentLight.intensity=0.6;

  torusScene.addLight("light03");
  torusScene.currentLight.setPosition(10000,0,1800);
  torusScene.currentLight.intensity=0.6;

  torusScene.buildTorus("separation_torus01",480,480,330,300,300,20,16);
  torusScene.currentMesh.setPalette(palette2);
  torusScene.currentMesh.setTriangleGroup(3);
  torusScene.currentMesh.enableSmoothing();
  torusScene.currentMesh.duplicateVertices();
  torusScene.allocateFaces();
 }
 
 // blends two palettes, amount is the share of the left one
 private final synchronized void blendPalette(int[] result,int[] left,int[]right,double amount)
 {
  int i=0;

  for(i=0;i<256;i++)
  {
   double r = ((left[i]>>>16 ) & 0xFF)*amount;
   double g = ((left[i]>>>8  ) & 0xFF)*amount;
   double b = ((left[i] ) & 0xFF)*amount;
   
   r+= ((right[i]>>>16 ) & 0xFF)*(1-amount);
   g+= ((right[i]>>>8  ) & 0xFF)*(1-amount);
   b+= ((right[i] ) & 0xFF)*(1-amount);

   result[i]=  ((int) r<<16)
             + ((int) g<<8)
             + ((int) b);
   }
 }

 // set up the 8bit palettes for 24bit color
	
 // int  (24bits)
 // 11111111 11111111 11111111
 // ^red     ^green   ^blue
 private final synchronized void buildPalettes()
 {
  int n=0;
  double r,g,b;

  r=0;
  g=0;
  b=0;
  double rf=0.33507853403141363;
  double gf=0.5654450261780105;
  double bf=0.9214659685863874;

  for (n=0; n<191; n++)
  {
   r+=rf;
   g+=gf;
   b+=bf;
   
   int color=( ((int)r<<16) + ((int)g<<8) + (int)b  );
   palette1[n]=color;
  }
  rf=2.984375;
  gf=2.296875;
  bf=1.234375;
  
  for (n=191; n<255; n++)
  {
   r+=rf;
   g+=gf;
   b+=bf;
   
   int color=( ((int)r<<16) + ((int)g<<8) + (int)b  );
   palette1[n]=color;
  }

  // palette 2
  double rd=0;
  double gd=0;
  double bd=0;
  rf=0.64;
  gf=0.50;
  bf=0.98;

  for (n=0; n<208; n++)
  {
   rd+=rf;
   gd+=gf;
   bd+=bf;
   int color=( ((int)rd<<16) + ((int)gd<<8) + (int)bd  );
   palette2[n] = color;
  }
 
  // The last 47 steps run on from there to 255 in each channel.
  rf=(255-rd)/47;
  gf=(255-gd)/47;
  bf=(255-bd)/47;

  for (n=208; n<255; n++)
  {
   rd+=rf;
   gd+=gf;
   bd+=bf;
   int color=( ((int)rd<<16) + ((int)gd<<8) + (int)bd  );
   palette2[n] = color;
  }
  
 }

 /**
  * Sets finished before clearing the screen, so a run loop still in progress stops at its next
  * test. It then paints the 320 x 320 area black and asks the browser to show blank.html, resolved
  * against the code base.
  */
 private final synchronized void finish()
 {
  Graphics g = getGraphics();
  finished=true;
  sequencer.stopAll();
	
  g.setColor(new Color(0,0,0));
  g.fillRect(0,0,320,320);
  g.dispose();
  if(placeholderWindow!=null)placeholderWindow.refresh();
  URL url=null;
  System.out.println("enjoy your supper");	
  try {url=new URL(getCodeBase(),"blank.html");}catch(MalformedURLException e) {}
  getAppletContext().showDocument(url);
  destroy();
 }

 /**
  * The order matters: the pixel arrays and heightMap must exist before loadTextHeightMap and
  * ShadowEffect use them, mediaTracker before any loadImage, and buildPalettes before the scenes
  * take their palettes.
  */
 public final synchronized void init(){
  
  URL url=null;
  mediaTracker = new MediaTracker(this);
  // Integer.valueOf throws NumberFormatException if a parameter is missing or not numeric, so init
  // fails.
  appletWidth=Integer.valueOf(getParameter("Width")).intValue();
  appletHeight=Integer.valueOf(getParameter("Height")).intValue();
  bufferWidth=appletWidth;
  bufferHeight=appletHeight;
  pixelCount=bufferWidth*bufferHeight;

  pixels=new int[pixelCount];
  scratchPixels=new int[pixelCount];
  	
  // Twice the frame size, to hold the 320 x 640 text image, which is 204800 entries when the frame
  // is 320 x 320.
  heightMap = new byte[pixelCount*2];	
  initMusic();
  buildBackground();
  loadTextHeightMap("data//craptext.dat");	
  for(int i=0; i<pixelCount; i++){
   pixels[i]=0;
  }
  // Built over the same pixels array that run renders into, so applyShadow works on each finished
  // frame in place.
  postProcessor = new ShadowEffect(bufferWidth,bufferHeight,pixels,0.6);
  
  
  colorModel=new DirectColorModel(24,0xff0000,0xff00,0xff);
  consumers=new Vector();
  
  // The arrow outline is resolved against the document base, while models and sounds use the code
  // base.
  try{url=new URL(getDocumentBase(),"data//arrow.2d");}catch(MalformedURLException e){}
  arrowModel = new ShapeRenderer(); arrowModel.loadPoints(url);  
  arrowModel.setTransform(100,100,.5,4);
  buildPalettes();
		
  initKnotScene();
  initSphereScene();
  initBoxScene();
  initTwirlScene();
  initTorusScene();
  initEndScene();
 }

 public int fadeValue;
 /**
  * Walks the sequencer's linked event list and counts each blip event once its scheduled time has
  * passed. Setting paused on a match keeps it from being counted again, since the test needs
  * paused to be false.
  */
 private final synchronized void checkCues()
 {
  // Both values are truncated ints; the difference stays correct as long as less than 2^31 ms has
  // passed.
  int currentTime = (int) System.currentTimeMillis() - sequencer.startTime;
  SoundEvent currentEvent = sequencer.firstEvent;
  while(currentEvent!=null)
  {
   if(currentTime>=currentEvent.time && currentEvent.paused==false)
   {
    if(currentEvent.type!=2)
     if(currentEvent.name.equals(blipSoundName)){
      currentEvent.paused=true;
      // run reads this on its next pass to start the fading wave in drawBackground.
      timeAtLastHit=(int)System.currentTimeMillis();
      hitCount++;
     }
   }
   currentEvent=currentEvent.next;
  }
 }

 /**
  * Scales every channel by fadeValue/256; for example, channel 200 with fadeValue 128 gives
  * (200*128)>>8 = 100. A value of 255 skips the work. The alpha byte is dropped.
  */
 private final synchronized void applyFade(int[] bufferToFade){
  int size = 320*320;
  if(fadeValue!=255){
   for(int i=0; i<size; i++){
    int r0 = (bufferToFade[i]>>16) & 0xff;
    int g0 = (bufferToFade[i]>>8) & 0xff;
    int b0 = bufferToFade[i]& 0xff;
    r0 = ((r0*fadeValue)>>8)<<16;
    g0 = ((g0*fadeValue)>>8)<<8;
    b0 = (b0*fadeValue)>>8;
    bufferToFade[i] = r0 + g0 + b0;
   }	
  }	
 }

private final synchronized void renderKnotFrame(float time,int[] bufferToRender)
{
 drawBackground((int) time);
 // The arguments turn time into about 6 and 3 degrees per unit, so x swings over ±900 while y
 // follows a faster and smaller figure.
 knotScene.camera.setPosition(Math.cos(time*6*3.1415/ 180.0)  * 900,
                               Math.cos(time*3*3.1415/ 180.0) * Math.sin(time*3*3.1415/ 180.0) *-900,1000);
 knotScene.animate(bufferToRender,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);
 // hitCount only ever grows, so after the first blip cue the logo stays on for the rest of the
 // knot scene.
 if(hitCount!=0)
 {
  int xc=(320-superLogo.width)/2;
  int yc=(320-superLogo.height)/2;
  drawSprite(bufferToRender,superLogo,xc,yc);
 }
 applyFade(bufferToRender);
 }

 public int hitCount=0;
 
 // draws one dash of length ll at position tp along the rectangle x1,y1 - x2,y2
 private final synchronized void drawMarchingBorder(int[] bitmapToDraw,int tp,int ll,int x1,int x2,int y1,int y2)
 {
  if(tp>=0 && tp<x2-x1)
  {
   int x=x1+(tp);
   int y=y1;
   if((x+ll)<=x2)lineDrawer.drawThickLine(bitmapToDraw,320,x<<16,y<<16,(x+ll)<<16,y<<16,0xffffff,(char)255);
   else
   {
    // For example, x1=0, x2=100, tp=95, ll=16: the dash overruns by 11, so one line goes from x 95
    // to 100 and a second line runs 11 pixels down the right edge.
    lineDrawer.drawThickLine(bitmapToDraw,320,x<<16,y<<16,(ll-(x+ll-x2)+x)<<16,y<<16,0xffffff,(char)255);
    lineDrawer.drawThickLine(bitmapToDraw,320,x2<<16,y<<16,x2<<16,(y+(x+ll-x2))<<16,0xffffff,(char)255);
   }
  }
  
  if(tp>=x2-x1 && tp<(x2-x1+(y2-y1)))
  {
   int x=x2;
   int y=y1+(tp-(x2-x1));
   if((y+ll)<=y2)lineDrawer.drawThickLine(bitmapToDraw,320,x<<16,y<<16,x<<16,(y+ll)<<16,0xffffff,(char)255);
   else
   {
    lineDrawer.drawThickLine(bitmapToDraw,320,x<<16,y<<16,x<<16,(y+(ll-(y+ll-y2)))<<16,0xffffff,(char)255);
    lineDrawer.drawThickLine(bitmapToDraw,320,(x2-(y+ll-y2))<<16,y2<<16,x2<<16,y2<<16,0xffffff,(char)255);
   }
  }

  if(tp>=(x2-x1+(y2-y1)) && tp<((x2-x1)*2+(y2-y1)))
  {
   // On the bottom edge x starts at x2 when tp equals width+height and decreases as tp grows.
   int x=x2+((x2-x1+(y2-y1)-tp));
   int y=y2;
   if((x-ll)>=x1) lineDrawer.drawThickLine(bitmapToDraw,320,(x-ll)<<16,y<<16,x<<16,y<<16,0xffffff,(char)255);
   else
   {
    lineDrawer.drawThickLine(bitmapToDraw,320,(x-(ll-(x1-(x-ll))))<<16,y<<16,x<<16,y<<16,0xffffff,(char)255);
    lineDrawer.drawThickLine(bitmapToDraw,320,x1<<16,y2<<16,x1<<16,(y2+-(x1-(x-ll)))<<16,0xffffff,(char)255);
   }
  }
  
  if(tp>=((x2-x1)*2+(y2-y1)) && tp<((x2-x1)*2+(y2-y1)*2))
  {
   int x=x1;
   // On the left edge y starts at y2 and decreases, which closes the loop back at the top-left
   // corner.
   int y=y2-(tp-((x2-x1)*2+(y2-y1)));
   if((y-ll)>=y1) lineDrawer.drawThickLine(bitmapToDraw,320,x<<16,y<<16,x<<16,(y-ll)<<16,0xffffff,(char)255);
   else
   {
    lineDrawer.drawThickLine(bitmapToDraw,320,x<<16,(y-(ll-(y1-(y-ll))))<<16,x<<16,y<<16,0xffffff,(char)255);
    lineDrawer.drawThickLine(bitmapToDraw,320,x<<16,y1<<16,(x+(y1-(y-ll)))<<16,y1<<16,0xffffff,(char)255);
   }
  }
 }

private final synchronized void renderEndFrame(float time,int[] bufferToRender)
{
 drawBackground((int) time);
 endScene.camera.setPosition(Math.cos(time*6*3.1415/ 180.0)  * 250,
                             Math.cos(time*3*3.1415/ 180.0) * Math.sin(time*3*3.1415/ 180.0) * 100 + 150,400);
 // Rolls the camera by a small angle that follows the same time curve as the y position.
 endScene.camera.edgeAngles.z = Math.sin(Math.cos(time*3*3.1415/ 180.0)*Math.sin(time*3*3.1415/ 180.0));

 endScene.animate(bufferToRender,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);
 
 int xc=(320-endLogo.width)/2;
 int yc=(320-endLogo.height)/2;
 
 drawSprite(bufferToRender,endLogo,xc,yc);
 // marching lights around the logo
 int x1=xc-8;
 int x2=xc+endLogo.width+8;
 int y1=yc-8;
 int y2=yc+endLogo.height+8;
 // The base position moves 4 pixels per time unit and wraps at the perimeter length.
 int tp=((int)time*4) % ((x2-x1)*2+(y2-y1)*2);
 int ll=16;

 // As many dashes as there are 16-pixel lengths in the perimeter.
 int num=((x2-x1)*2+(y2-y1)*2)/ll;
 for(int i=0;i<num;i++)
 {
  // tp is never reset inside the loop, so the offsets add up: i=1 adds 32 and i=2 adds another 64,
  // and each value wraps modulo the perimeter.
  tp+=i*ll*2;
  tp=tp%((x2-x1)*2+(y2-y1)*2);
  
  drawMarchingBorder(bufferToRender,tp,ll,x1,x2,y1,y2);
 }
  
 // Drawn 20 pixels right of the logo's left edge and 10 pixels below it; its black background is
 // skipped by drawSprite.
 drawSprite(bufferToRender,titleBar,  ((320-endLogo.width)/2)+20,(((320-endLogo.height)/2)+endLogo.height)+10);

 applyFade(bufferToRender);
}

private final synchronized void renderSphereFrame(float time,int[] bufferToRender)
{
 drawBackground((int) time);
 // The factor moves smoothly between 0 and 1, so the sphere's colours swing between palette2 and
 // palette1.
 blendPalette(blendedPalette,palette1,palette2,(Math.sin(time/8.0F)+1)/2.0);
 sphereScene.camera.setPosition(Math.cos(time*6*3.1415/ 180.0)  * 900,
                                Math.cos(time*3*3.1415/ 180.0) * Math.sin(time*3*3.1415/ 180.0) *-900,1000);
 sphereScene.animate(bufferToRender,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);
 
 // draw arrows on a rotating circle
 for (int n=0;n<18;n++ )
 {
  // 18 points at 20-degree steps on a circle of radius 130, rotated together by time/30 radians
  // about (160,160).
  double xl = Math.cos(n*Math.PI/9.0)*130;
  double yl = Math.sin(n*Math.PI/9.0)*130;
  double x = (xl * Math.cos(time/30.0) - yl * Math.sin(time/30.0)) + 160 ;
  double y = (xl * Math.sin(time/30.0) + yl * Math.cos(time/30.0)) + 160;
  
  // Equals the rotated angle of the point, so each arrow points outward from the centre.
  double cs = Math.atan2(y-160,x-160);
  arrowModel.setTransform(x,y,cs,0.5);
  
  int color;
  // Even arrows get 71 - 25*sin and odd arrows 70 + 25*sin, so neighbouring arrows pulse in
  // opposite directions.
  if((n%2)==0)color=(int)((1-Math.sin(time*Math.PI/8.0)*25)+70);
  else color=(int)(Math.sin(time*Math.PI/8.0)*25+70);

  // Draws into the pixels field, which is the buffer run passes in as bufferToRender.
  arrowModel.drawPolygon(pixels,bufferWidth,(color<<16)+(color<<8)+color,255);
 }
 applyFade(bufferToRender);
}

private final synchronized void renderBoxFrame(float time,int[] bufferToRender)
{
 
 drawBackground((int) time);
 
  double currentAngleX=0;
  double currentAngleY=0;
  double currentAngleZ=0;

  // Turns one layer of the cube a quarter turn at a time: angle = (time-lastTime)/4 radians, and
  // after π/2 the layer returns to rest, lastTime restarts the count, and a random layer on
  // another axis begins. At 0.95 per frame the threshold is passed after about 7 frames.
  if(spinZ!=-1)
  {
   currentAngleZ=(time-lastTime)/4;
   if(currentAngleZ>Math.PI/2) 
   {
    spinZ=-1;
    spinX=(int)(Math.random()*3);
    currentAngleZ=0;
    lastTime=time;
   } 
  }

  if(spinY!=-1)
  {
   currentAngleY=(time-lastTime)/4;
   if(currentAngleY>Math.PI/2) 
   {
    spinY=-1;
    spinX=(int)(Math.random()*3);
    currentAngleY=0;
    lastTime=time;
   } 
  }
  
  if(spinX!=-1)
  {
   currentAngleX=(time-lastTime)/4;
   if(currentAngleX>Math.PI/2) 
   {
    spinX=-1;
    // A finished x turn hands over to z, and finished z and y turns hand over to x.
    spinZ=(int)(Math.random()*3);
    currentAngleX=0;
    lastTime=time;
   } 
  }
  
  double vx1,vy1,vz1;
  double vx2,vy2,vz2;

  // start at the first mesh after the list head
  boxScene.currentMesh=boxScene.meshes.next;
  for(int z=0;z<3;z++)
  for(int y=0;y<3;y++)
  for(int x=0;x<3;x++)
  {
   // A box moves when its index on the active axis matches the chosen layer; all other boxes sit
   // at their rest offsets.
   if((spinX!=-1 && x==spinX) || (spinY!=-1 && y==spinY) || (spinZ!=-1 && z==spinZ))
   {
    vx1=boxScene.currentMesh.restOffset.x;
    vy1=boxScene.currentMesh.restOffset.y;
    vz1=boxScene.currentMesh.restOffset.z;
    // rotate around x
    vx2=vy1*Math.cos(currentAngleX) - vz1*Math.sin(currentAngleX);
    vy2=vz1*Math.cos(currentAngleX) + vy1*Math.sin(currentAngleX);
    // The temporaries are reused, so each rotation result is copied back under its axis name
    // before the next rotation.
    vy1=vx2;
    vz1=vy2;
    // rotate around y
    vx2=vz1*Math.cos(currentAngleY) - vx1*Math.sin(currentAngleY);
    vz2=vx1*Math.cos(currentAngleY) + vz1*Math.sin(currentAngleY);
    vz1=vx2;
    vx1=vz2;
    // rotate around z
    vx2=vx1*Math.cos(currentAngleZ) - vy1*Math.sin(currentAngleZ);
    vy2=vy1*Math.cos(currentAngleZ) + vx1*Math.sin(currentAngleZ);

    // vz1 holds z after the y rotation, which the z rotation leaves alone.
    boxScene.currentMesh.setCurrentOffset(vx2,vy2,vz1);
   }
   else
   {
    boxScene.currentMesh.setCurrentOffset(boxScene.currentMesh.restOffset.x,
                                  boxScene.currentMesh.restOffset.y,
                                  boxScene.currentMesh.restOffset.z);
   }

   boxScene.currentMesh = boxScene.currentMesh.next;
  }

  boxScene.camera.setPosition(Math.cos((time)*6*3.1415/ 180.0)  * 450,
                              Math.cos((time)*3*3.1415/ 180.0) * Math.sin((time)*3*3.1415/ 180.0) * 100 + 450,500);
  boxScene.camera.edgeAngles.z = Math.sin(Math.cos((time)*3*3.1415/ 180.0)*Math.sin((time)*3*3.1415/ 180.0));

  // The second pass leaves the field of view at 59 degrees, so it is set back to 43 before each
  // first pass.
  boxScene.camera.setFov(Math.PI/ 180.0* 43);
  boxScene.animate(bufferToRender,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);
  boxScene.camera.setFov(Math.PI/ 180.0* 59);
  // The wide pass draws over the plain background, without the height-map text.
  System.arraycopy(backgroundPixels,0,scratchPixels ,0,pixelCount);
  boxScene.animate(scratchPixels,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);

  // blend buffers together
  
  for(int j=0;j<pixelCount;j++)
  {
   // Averages the two renders channel by channel; for example, red 200 and 100 give 150.
   int  red = (bufferToRender[j] >>> 16) & 0xFF;
   int  grn   = (bufferToRender[j] >>> 8) & 0xFF;
   int  blu  = (bufferToRender[j] >>> 0) & 0xFF;
   
   red  += (scratchPixels[j] >>> 16) & 0xFF;
   grn    += (scratchPixels[j] >>> 8) & 0xFF;
   blu   += (scratchPixels[j] >>> 0) & 0xFF;
   
   red=red >> 1;
   grn=grn >> 1;
   blu=blu >> 1;
  
   bufferToRender[j] =  (red <<16) + (grn << 8) + blu;
 }

 applyFade(bufferToRender);
}

 /**
  * spinZ has no initialiser, so it starts at 0 and the first quarter turn rotates the z==0 layer;
  * -1 means that axis is idle.
  */
 public int spinX=-1,spinY=-1,spinZ;
 public float lastTime;

 private final synchronized void renderTwirlFrame(float time,int[] bufferToRender)
 { 
  drawBackground((int) time);
  blendPalette(blendedPalette,palette1,palette2,(Math.sin(time/8.0F)+1)/2.0);
  
  // Both the camera and its target wander along time-based curves near the cylinder, with a small
  // roll.
  twirlScene.camera.setPosition(Math.cos(time*6*3.1415/ 180.0)  * Math.sin(time*2*3.1415/ 180.0)  *   90 + 240,
                              Math.cos(time*3*3.1415/ 180.0) * Math.sin(time*3*3.1415/ 180.0) *-70 -160,140);
  twirlScene.camera.setTarget (Math.cos(time*6*3.1415/ 180.0)  * Math.sin(time*2*3.1415/ 180.0)  *  40,
                               Math.cos(time*3*3.1415/ 180.0) * Math.sin(time*3*3.1415/ 180.0) * 30,
                               Math.sin(time*3.1415/ 180.0) * 40);
  twirlScene.camera.edgeAngles.z = Math.sin(Math.cos(time*3*3.1415/ 180.0)*Math.sin(time*3*3.1415/ 180.0));
  twirlScene.camera.setFov(Math.PI/ 180.0* 43);
  twirlScene.animate(bufferToRender,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);
  // Same two-pass approach as the box scene: a 43-degree render over the textured background
  // averaged with a 59-degree render over the plain one.
  twirlScene.camera.setFov(Math.PI/ 180.0* 59);
  System.arraycopy(backgroundPixels,0,scratchPixels ,0,pixelCount);
  twirlScene.animate(scratchPixels,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);

 // blend buffers together
  for(int j=0;j<pixelCount;j++)
  {
   int  red = (bufferToRender[j] >>> 16) & 0xFF;
   int  grn   = (bufferToRender[j] >>> 8) & 0xFF;
   int  blu  = (bufferToRender[j] >>> 0) & 0xFF;
   
   red  += (scratchPixels[j] >>> 16) & 0xFF;
   grn    += (scratchPixels[j] >>> 8) & 0xFF;
   blu   += (scratchPixels[j] >>> 0) & 0xFF;
   
   red=red >> 1;
   grn=grn >> 1;
   blu=blu >> 1;
  
   bufferToRender[j] =  (red <<16) + (grn << 8) + blu;
  }
 // draw arrows on a pulsing circle
  for (int n=0;n<18;n++ )
  {
   double xl = Math.cos(n*Math.PI/9.0)*70;
   double yl = Math.sin(n*Math.PI/9.0)*70;
  
   // The scale (sin+1)/6 + 1.5 runs from 1.5 to about 1.83, so the arrow circle's radius pulses
   // between 105 and about 128.
   double x = xl * ((Math.sin(time*Math.PI/15)+1)/6+1.5);
   double y = yl * ((Math.sin(time*Math.PI/15)+1)/6+1.5);
   
   x=x+160;y=y+160;
   double cs = Math.atan2(y-160,x-160);
   arrowModel.setTransform(x,y,cs,0.5);
  
   int color;
   if((n%2)==0)color=(int)((1-Math.sin(time*Math.PI/8.0)*25)+70);
   else color=(int)(Math.sin(time*Math.PI/8.0)*25+70);
									
   arrowModel.drawPolygon(pixels,bufferWidth,(color<<16)+(color<<8)+color,255);
  }
  applyFade(bufferToRender);
 }
 
  private final synchronized void renderTorusFrame(float time,int[] bufferToRender)
 { 
 drawBackground((int) time);
 
 torusScene.camera.setPosition(460,
                                0,0);
 torusScene.camera.setTarget(200,200,0);
 torusScene.camera.edgeAngles.z = Math.sin(Math.cos(time*3*3.1415/ 180.0)*Math.sin(time*3*3.1415/ 180.0));
 torusScene.animate(bufferToRender,bufferWidth,bufferHeight,(bufferWidth/2),(bufferHeight/2),time);
 // These angles are set after animate has drawn the frame, so they can only affect the next call.
 torusScene.currentMesh.angleZ=time/10;
 torusScene.currentMesh.angleX=Math.sin(time/40.0F)*.2;
 torusScene.currentMesh.angleY=Math.cos(time/40.0F)*.2;
 applyFade(bufferToRender);
}

 public SoundPlayer sequencer;
 /**
  * Event name that checkCues compares against to start the logo and the wave effect.
  */
 public String blipSoundName = "sound/blip.au";
 public ShapeRenderer arrowModel;
 /**
  * 320 x 640 signed bytes of smoothed text brightness; drawBackground reads only the first 320
  * rows.
  */
 public byte[] heightMap; 

 public ShadowEffect postProcessor;
  
 public int startTime;
 
 /**
  * Each scene runs 15000 ms; after scene 5, scene becomes 6 and the loop ends. time advances a
  * fixed 0.95 per pass, so animation speed follows the loop rate rather than the clock.
  */
 public final synchronized void run(){
  int scene=0;
  int start=-1;
  int curr=0;
  int n=0,i=0;
  float time=0;
  finished=false;
	
  try{
   frameImage=createImage(this);
   System.gc();
   // Waits two seconds before starting the clocks and the music.
   Thread.sleep(2000);
  }catch(InterruptedException e)
  {
  }
  // The truncated int clock only ever appears in differences, which stay correct under int
  // wraparound.
  startTime=(int)System.currentTimeMillis();
  start=(int) System.currentTimeMillis();
  sequencer.startTime=(int)System.currentTimeMillis();
  sequencer.start();
			
  while(finished==false)
  {
   fadeValue=255;
   waveIntensityIndex=0;
   curr=(int) System.currentTimeMillis() - startTime;
   if(curr>=15000){startTime = (int)System.currentTimeMillis();scene++; if(scene>5) finished=true;}

   try{Thread.sleep(8);}catch(InterruptedException e){};
   time+=0.95;
   // Fades in over the first 3000 ms; for example, curr=1500 gives 255-127 = 128. The scene 5 line
   // below fades out over the last 3000 ms the same way.
   if(curr<=3000 && scene==0){fadeValue=255-(((3000-curr)*255)/3000);if(fadeValue<0)fadeValue=255;}
   if(curr>=12000 && scene==5){fadeValue=255-(((curr-12000)*255)/3000);if(fadeValue<0)fadeValue=255;}
   // Evaluated before checkCues, so a cue found on this pass shows its wave from the next pass.
   if(timeAtLastHit!=-1){
    int curr1 = (int)System.currentTimeMillis() - timeAtLastHit;
    // 523.598... ms is where curr1*6/1000 reaches PI, so the intensity fades from 14 to 0.
    if(curr1<=523.5987755982989)waveIntensityIndex=(int)(((Math.cos(((curr1*6)/1000.0))+1)/2)*14);
    else timeAtLastHit=-1;
   }
   checkCues(); 
   if(scene==0)renderKnotFrame(time,pixels);if(scene==1)renderSphereFrame(time,pixels);if(scene==2)renderBoxFrame(time,pixels);
   if(scene==3)renderTwirlFrame(time,pixels);if(scene==4)renderTorusFrame(time,pixels);if(scene==5)renderEndFrame(time,pixels);
   // Runs before the sign overlay, so the signs are drawn without the shadow.
   postProcessor.applyShadow(pixels);
   
   if(scene==2)
   {
    curr=(int)System.currentTimeMillis()-startTime;
    i=0;
    // Counts the entries whose value plus 30 is below the elapsed scene time, and the count modulo
    // 3 picks the sign; for example, at 2000 ms the first two entries pass, so sign 2 is shown.
    while((i<framenumtotime.length) && ((framenumtotime[i]+30)<curr)){i++;}
    n=i%3;
    if(n>2)n=0;
    if(n<0)n=0;
    int yc;
    int xc;
    // Centres the sprite on (245,245) rather than on the middle of the buffer.
    xc=(490-signSprites[n].width)/2;
    yc=(490-signSprites[n].height)/2;
    drawSprite(pixels,signSprites[n],xc,yc);
   }
   pushFrame();
   // Clears the buffer after it has been sent, so the next frame starts from zeros.
   for(i=0; i<pixelCount; i++){
    pixels[i]=0;
   }
  }
  finish();	
 }
	
 /**
  * Sends the whole buffer to every consumer as one complete frame, then draws frameImage directly
  * through getGraphics. update and paint are empty, so repaint neither clears nor redraws the
  * applet.
  */
 private final void pushFrame()
 {
  Enumeration e;
  ImageConsumer consumer;
		
  Graphics g = getGraphics();
  e = consumers.elements();
  while(e.hasMoreElements())
  {
   consumer=(ImageConsumer)e.nextElement();
   consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                     | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
   consumer.setPixels(0,0,bufferWidth,bufferHeight,colorModel,pixels,0,bufferWidth);
   consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }
  g.drawImage(frameImage,0,0,null);
  g.dispose();
  repaint();
 }
	
 public final void update(Graphics g){
 }
	
 public final void paint(Graphics g){
 }
 
 /**
  * Any click ends the loop, and run then calls finish.
  */
 public final boolean mouseDown(Event e,int x,int y) {finished=true; return true;}
 
 /**
  * The thread is created only when none exists, so repeated start calls do not start a second
  * loop.
  */
 public final synchronized void start(){
  if(thread==null)
  {
   thread = new Thread(this);
   thread.setPriority(Thread.MAX_PRIORITY);
   thread.start();
  }
 }
 
 public final void stop() {
  if(thread!=null){
   if(thread.isAlive())
   {
    // Stops the loop thread at once; finish is not run on this path.
    thread.stop();
   }
  }
  thread=null;
 }
 
 /**
  * Duplicates are ignored. Dimensions and colour model are sent before the consumer's first
  * setPixels.
  */
 public final void addConsumer(ImageConsumer ic)
 {
  if(consumers.contains(ic))
   return;
		
  consumers.addElement(ic);
  ic.setDimensions(bufferWidth,bufferHeight);
  ic.setColorModel(colorModel);
 }
	
 public final boolean isConsumer(ImageConsumer ic)
 {
  return consumers.contains(ic);
 }
 
 public final void removeConsumer(ImageConsumer ic)
 {
  consumers.removeElement(ic);
 }
 
 /**
  * Only registers the consumer; its pixels arrive with the next pushFrame.
  */
 public final void startProduction(ImageConsumer ic)
 {
  addConsumer(ic);
 }
 /**
  * Every frame is already sent top-down in full, so there is nothing to resend.
  */
 public final void requestTopDownLeftRightResend(ImageConsumer ic){}
 
 /**
  * The script is read against the document base, and each clip in its linked list is then loaded
  * by name from the code base.
  */
 private final void initMusic()
 {
  sequencer = new SoundPlayer();
  sequencer.loadScript(getDocumentBase(),"data//music.dat");
  sequencer.currentClip = sequencer.firstClip;
  while(sequencer.currentClip!=null)
  {
   sequencer.currentClip.clip = getAudioClip(getCodeBase(),sequencer.currentClip.name);
   sequencer.currentClip = sequencer.currentClip.next;
  }		
 }

 /**
  * Every image goes under MediaTracker ID 0; checkID(0,true) starts the load, and waitForID blocks
  * until all ID-0 images finish. The pixels are grabbed as default ARGB, so opaque black comes
  * back as 0xFF000000, the value drawSprite skips.
  */
 private final PixelBuffer loadImage(String fileName)
 {
  Image image=null;
  
  PixelBuffer buffer = new PixelBuffer();
  
  image=getImage(getDocumentBase(),fileName);
  mediaTracker.addImage(image,0);
  try
  {
   mediaTracker.checkID(0,true);
   mediaTracker.waitForID(0);
  } catch(Exception e) {};
  
  buffer.pixels = new int[image.getWidth(this)*image.getHeight(this)];
  buffer.height=image.getHeight(this);
  buffer.width=image.getWidth(this);
			
  PixelGrabber pixelGrabber = new PixelGrabber(image,
                                                0,
                                                0,
                                                image.getWidth(this),
                                                image.getHeight(this),
                                                buffer.pixels,
                                                0,
                                                image.getWidth(this));
  try{pixelGrabber.grabPixels();}catch(InterruptedException e){}
  return buffer;
 }
 private final int readLittleShort(DataInputStream stream)
 {
  int temp=0;
  try{temp=stream.readUnsignedShort();}catch(IOException e){}
  // Swaps the two bytes read big-endian and then sign-extends; for example, bytes 34 12 give
  // 0x1234, and bytes FE FF give 0xFFFE, which becomes -2. A read failure yields 0.
  temp=((temp >> 8) &0xff)+((temp &0xff) << 8);
  if(temp>=0x8000)temp-=0x10000;
  return temp;
 }

 private final int readLittleInt(DataInputStream stream)
 {
  int temp=0;
  try{temp=stream.readInt();}catch(IOException e){}
  // Reverses the byte order; for example, bytes 01 00 00 00 are read as 0x01000000 and become 1.
  // The sign comes out right because the last byte lands in the top position. A read failure
  // yields 0.
  temp=   ( ( (temp >> 24) &0xff) << 0)
		+ ( ( (temp >> 16) &0xff) << 8)  
		+ ( ( (temp >> 8) &0xff) << 16)  
		+ ((temp &0xff) << 24);
  return temp;
 }
	
 /**
  * Reads a little-endian object count, then for each mesh a zero-terminated name, vertex and face
  * counts, float x,y,z triples and signed 16-bit index triples. The data goes into
  * scene.currentMesh, so addMesh has to leave the new mesh current. An early end of file is an
  * IOException, which stops loading and prints a message.
  */
 private final void loadModel(String fileName,SurfaceApplet scene)
 {
  URL url=null;
  String  meshName;
  DataInputStream dataInput;
  char c;
  int vertexCount,faceCount;
  double vx,vy,vz;

  double centerX;
  double centerY;
  double centerZ;
  int indexA;
  int indexB;
  int indexC;
		
  try
  {
   url=new URL(getCodeBase(),fileName);
   dataInput = new DataInputStream((InputStream) url.getContent());
   int objects =  readLittleInt(dataInput);
   for(int i=0;i<objects;i++)
   {
    meshName="";

    // read mesh name, its null terminated
    c=1; // must go into loop first
    while(c!=0){
     c=(char)dataInput.readUnsignedByte();
     if(c!=0) meshName = meshName + c; 
    }

    vertexCount=readLittleInt(dataInput);
    faceCount=readLittleInt(dataInput);
    scene.addMesh(meshName,vertexCount,faceCount);
	  
    for(int j=0;j<vertexCount;j++)
    {
     // Each coordinate is a little-endian IEEE float, rebuilt from its bit pattern.
     vx=Float.intBitsToFloat(readLittleInt(dataInput));
     vy=Float.intBitsToFloat(readLittleInt(dataInput));
     vz=Float.intBitsToFloat(readLittleInt(dataInput));
		  
     scene.currentMesh.basePositions[j].x = vx;
     scene.currentMesh.basePositions[j].y = vy;
     scene.currentMesh.basePositions[j].z = vz;
		  
     scene.currentMesh.originalVertices[j].x = vx;
     scene.currentMesh.originalVertices[j].y = vy;
     scene.currentMesh.originalVertices[j].z = vz;
    }
		
    for(int j=0;j<faceCount;j++)
    { 
     // Indices are signed 16-bit, so only vertices 0 to 32767 can be referenced.
     indexA=readLittleShort(dataInput);
     scene.currentMesh.faces[j].vertex1 = indexA;			
     indexB=readLittleShort(dataInput);
     scene.currentMesh.faces[j].vertex2 = indexB;
     indexC=readLittleShort(dataInput);
     scene.currentMesh.faces[j].vertex3  = indexC;
     scene.currentMesh.faces[j].edge1Visible=true;
     scene.currentMesh.faces[j].edge2Visible=true;
     scene.currentMesh.faces[j].edge3Visible=true;
    }

    // The centre values become the mesh's offset before rebuild.
    centerX=scene.currentMesh.centerOnX();
    centerY=scene.currentMesh.centerOnY();
    centerZ=scene.currentMesh.centerOnZ();
    scene.currentMesh.setOffset(centerX,centerY,centerZ);
    scene.currentMesh.rebuild();
    scene.currentMesh.dirty=false;
   }
   dataInput.close();
  }catch(IOException ex){System.out.println(fileName+" not found!");}
 }
 
 
 public int framenumtotime[]={511,1587,2657,3732,4801,5877,6947,8022,9091,10167,11237,12312,13381,14457,15527};

 public ShapeRenderer lineDrawer;

 public moneter(){
  new Bootstrap();
  blendedPalette = new int[256];
  lineDrawer = new ShapeRenderer();
  fadeValue=255;
  waveIntensityIndex=0;
  // -1 means no blip has happened, so run computes no wave.
  timeAtLastHit=-1;
 }

 /**
  * Draws a text file in dark grey on a 320 x 640 black image, keeps its blue channel as heights,
  * and smooths them. It then renders a two-line title strip into titleBar.
  */
 private final synchronized void loadTextHeightMap(String fileName)
 {
  URL url=null;
  int imageBuffer[]=null;
  PixelGrabber pixelGrabber=null;

  // blank image to draw the text on
  Image image = createImage(320,640);
  Graphics g = image.getGraphics();
  g.setColor(new Color(0,0,0));
  g.fillRect(0,0,320,640);
  setTextStyle(g,"Tahoma",Font.PLAIN,14,45,45,45);

  // draw each line of the text file onto the image
  try
  {
   url=new URL(getCodeBase(),fileName);
   DataInputStream dataInput = new DataInputStream((InputStream) url.getContent());

   String line = "a";
   int lineNumber=0;

   while (line != null)
   {
    line = dataInput.readLine();
    // Lines are 14 pixels apart, and drawString's y is the baseline, so the first sits on 14.
    if(line!=null) g.drawString(line,0,(lineNumber+1)*(14));
    lineNumber++;
   }
   dataInput.close();
  }catch(IOException ex){
   System.out.println(fileName+" not found!");
  }

  // grab coloring information into buffer
  imageBuffer = new int[204800];
  pixelGrabber = new PixelGrabber(image,
                                  0,
                                  0,
                                  image.getWidth(this),
                                  image.getHeight(this),
                                  imageBuffer,
                                  0,
                                  image.getWidth(this));
  try
  {
   pixelGrabber.grabPixels();
  } catch(InterruptedException e) {}
  
  // Grey 45 is below 128, so the signed bytes stay positive.
  for(int i=0;i<204800;i++)
  {
   int b=imageBuffer[i] & 0xff;
   this.heightMap[i]=(byte)(b);
  }

  // smooth image a little on both x & y to make it nice and 'thick'
  for(int y1=320;y1<(204480);y1++)
  {
   int b = this.heightMap[y1-1] + this.heightMap[y1+1] + this.heightMap[y1-320] + this.heightMap[y1+320];
   b = b >> 2;
   this.heightMap[y1]=(byte)(b);
  }

  Image image1 = createImage(320,25);
  Graphics g1 = image1.getGraphics();
  g1.setColor(new Color(0,0,0));
  g1.fillRect(0,0,320,25);
 
  setTextStyle(g1,"Tahoma",Font.PLAIN,10,255,255,255);
  titleBar=new PixelBuffer();
  titleBar.width=320;
  titleBar.height=25;
  // 320 x 25 = 8000 pixels.
  titleBar.pixels = new int[8000];
 
  g1.drawString("blasphemy:purple:fudge:tpolm",3,10);
  g1.drawString("sublogic:acme:mango:blasm:sol",0,20);
  pixelGrabber = new PixelGrabber(image1,
                                  0,
                                  0,
                                  image1.getWidth(this),
                                  image1.getHeight(this),
                                  titleBar.pixels,
                                  0,
                                  image1.getWidth(this));
  try
  {
   pixelGrabber.grabPixels();
  } catch(InterruptedException e) {}

  // grey from the blue channel, opaque
  for(int i=0;i<8000;i++)
  {
   int b=titleBar.pixels[i] & 0xff;
   // The black background becomes opaque black, which drawSprite skips, so only the text appears
   // over the scene.
   titleBar.pixels[i] = (b<<16)+(b<<8)+b+0xFF000000;
  }
 }
 
 private final synchronized void setTextStyle(Graphics g,String fontName,int style,int fontSize,int r,int gr,int b)
 {
  Font f = new Font
  (fontName,style,fontSize);
  g.setFont(f);
  g.getFontMetrics();
  g.setColor(new Color(r,gr,b));
 }

}
