import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;

public class Boat extends Applet {
    static final double PI = Math.PI;
    static final double PI2 = 2*PI;		// Two PI
    static final double PI_2 = PI/2;
    static final double PI_4 = PI/4;

    static final double PI_8 = PI/8;
    static final int DEFAULT_FPS = 20;
    static final int DEFAULT_BKG_SPEED = 80;

    static double INITIAL_WIND_ANGLE = PI/2.5;
    static double INITIAL_SAIL_ANGLE = PI/5;

    Dimension offDimension;
    Image offImage;
    Graphics offGraphics;

    static final String BKG_IMG_NAME = "back.gif";
    static final Point BOAT_BEAN_LOC = new Point(18,39);	// Boat bean location

    Image bkgImg;			// The background image
    BoatBean bb;			// The boat bean

    public void init() {

	// Make sure the background image is completely loaded
	bkgImg = getImage(getCodeBase(), BKG_IMG_NAME);
	MediaTracker tracker = new MediaTracker(this);
	tracker.addImage(bkgImg, 0);
	try {
	    tracker.waitForAll();
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}

	// Set the layout manager
	setLayout(null);

	// Initialize the boat bean
	bb = new BoatBean(getCodeBase(), this);

	// Set the initial wind angle
	try {
	    // The parameter is in whole degrees and is turned into radians, so 90 gives PI/2. A
	    // missing or non-numeric value throws, and the default is used instead.
	    setWindAngle(PI*Integer.parseInt(getParameter("wind_angle"))/180);
	} catch (Exception e) {
	    setWindAngle(INITIAL_WIND_ANGLE);
	}

	// Set the initial sail angle
	try {
	    setSailAngle(PI*Integer.parseInt(getParameter("sail_angle"))/180);
	} catch (Exception e) {
	    setSailAngle(INITIAL_SAIL_ANGLE);
	}

	// Set frame rates
	try {
	    // A value of 0 makes the bean divide by zero; that exception is caught here too, and
	    // DEFAULT_FPS applies.
	    setFramesPerSec(Integer.parseInt(getParameter("fps")));
	} catch (Exception e) {
	    setFramesPerSec(DEFAULT_FPS);
	}

	bb.init();
	bb.setSize(bb.getPreferredSize());
	bb.setLocation(BOAT_BEAN_LOC);
	add(bb);

    }

    public void start() {
	bb.start();
    }

    public void stop() {
	bb.stop();
    }

    public void setFramesPerSec(int framesPerSec) {
	bb.setFramesPerSec(framesPerSec);
    }

    public void setWindAngle(double windAngle) {
	bb.setWindAngle(windAngle);
    }

    public void setSailAngle(double sailAngle) {
	bb.setSailAngle(sailAngle);
    }

    /* Use double buffering to draw rather than paint directly on the
       screen.*/
    public void paint(Graphics g) {
	// Create the off-screen graphics context
	Dimension d = getSize();
	// The buffer is rebuilt only on the first paint or after a resize, and the background is drawn
	// into it only then. Later paints draw the components over that same image.
	if (offGraphics == null ||
	    (d.width != offDimension.width) ||
	    (d.height != offDimension.height)) {
	    offDimension = d;
	    offImage = createImage(d.width, d.height);
	    offGraphics = offImage.getGraphics();
	    offGraphics.drawImage(bkgImg, 0, 0, this);
	}

	// Paint all components onto the off-screen image
	super.paint(offGraphics);
	
	// Display the off-screen image
	g.drawImage(offImage, 0, 0, this);
    }

    /**
     * This skips the default clearing of the applet area, which would flicker between frames.
     */
    public void update(Graphics g) {
	paint(g);
    }
}
