/*
 * Animates a sailing boat over scrolling water and lets the user drag the wind direction and the
 * sail angle with the mouse. The constructor stores where images come from, init queues every
 * frame image on a MediaTracker, and start launches a thread whose run waits for those images,
 * sets isLoaded, enables mouse events and then loops step and repaint every delay milliseconds.
 * Both setters and the mouse handlers change windAngle or sailAngle and call calcSpeed, whose
 * force and speed drive the force arrow, the water scroll in step and the speed bar. stop clears
 * animatorThread, which ends the loop in run.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.MessageFormat;

public class BoatBean extends Component implements Runnable {
    static final double PI = Math.PI;
    static final double PI2 = 2*PI;	// Two PI
    static final double PI_2 = PI/2;
    static final double PI_4 = PI/4;
    static final double PI_8 = PI/8;
    /**
     * Index i gives two-digit file names, e.g. 7 becomes "boat-l07.gif".
     */
    static final String BOAT_L_IMG_NAME = "boat-l{0,number,00}.gif";
    static final String BOAT_R_IMG_NAME = "boat-r{0,number,00}.gif";
    static final String WATER_IMG_NAME = "water{0,number,00}.gif";
    /**
     * One boat frame per sail angle step across -PI/2..PI/2; paintBoat maps that range onto
     * indexes 0..90.
     */
    static final int SAIL_PHASE_CNT = 91;
    static final int WIND_PHASE_CNT = 32;
    static final int WATER_PHASE_CNT = 4;
    static final int DEFAULT_FPS = 20;
    static final int DEFAULT_BKG_SPEED = 80;

    static double INITIAL_WIND_ANGLE = PI/2.5;
    static double INITIAL_SAIL_ANGLE = PI/5;

    static final Color SPEEDBAR_BKG_COLOR = new Color(Integer.parseInt("76", 16),
						      Integer.parseInt("76", 16),
						      Integer.parseInt("76", 16));
    static final Color SPEEDBAR_P_COLOR = new Color(Integer.parseInt("ff", 16),
						       Integer.parseInt("bc", 16),
						       Integer.parseInt("00", 16));
    static final Color SPEEDBAR_N_COLOR = Color.red;
    static final Color FORCE_COLOR = new Color(Integer.parseInt("80", 16),
						      Integer.parseInt("ff", 16),
						      Integer.parseInt("20", 16));
    static final Color WIND_COLOR = Color.white;
    static final Color CIRCLE_COLOR = Color.lightGray;

    static final double SAIL_ORIG_RATIO = 0.2; // Distance between circle and sail
    static final int SPEED_BAR_WIDTH = 16; // Speed bar width
    static final int SPEED_BAR_GAP = 17; // Distance between speed bar and animation window

    static final double BACK_SPEED_RATIO = 8; // ratio between forward and backward speed

    //-------------------------------------------------------------
    // Member variables
    //-------------------------------------------------------------
    Image boatLImg[] = new Image[SAIL_PHASE_CNT];
    Image boatRImg[] = new Image[SAIL_PHASE_CNT];
    Image waterImg[] = new Image[WATER_PHASE_CNT];

    MediaTracker tracker;
    volatile Thread animatorThread;
    URL resourcePath;
    // one step in time in milliseconds
    int delay = 1000/DEFAULT_FPS;
    int bkgSpeed = DEFAULT_BKG_SPEED;
    // Distance between waves per step in pixels
    double dist = delay*bkgSpeed/1000;
    int animPaneWidth = 200;
    int animPaneHeight = 200;
    /**
     * Set to 54 in run; presses inside this radius steer the sail, presses between it and
     * animPaneWidth/2 steer the wind.
     */
    int innerRadius;
    /**
     * Gates update so nothing is drawn before run has waited for the images.
     */
    boolean isLoaded = false;

    double windAngle = 0.;	// Wind angle in radians
    double sailAngle = 0.;	// sail angle in radians
    double force = 0.;
    double speed = 0.;

    /**
     * Vertical scroll offset of the water, kept in [0, water image height) by step.
     */
    double waterPos = 0.;
    int waterPhase = 0;

    /**
     * Set on a press so motion and release events know which angle they change.
     */
    boolean windDragging = false;
    boolean sailDragging = false;

    Applet picLoader;


    //-------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------

    public BoatBean(URL resourcePath, Applet picLoader) {
	this.resourcePath = resourcePath;
	this.picLoader = picLoader;
    }

    public void init(){
	try {
	    // Each image gets its own id n, ending at 2*91 + 4 = 186 images that run waits for.
	    tracker = new MediaTracker(this);

	    int n = 0;
	    for (int i = 0; i < SAIL_PHASE_CNT; i++) {
		Object[] args = { new Integer(i) };
		boatLImg[i] = picLoader.getImage(resourcePath,
					      MessageFormat.format(BOAT_L_IMG_NAME, args));

		boatRImg[i] = picLoader.getImage(resourcePath,
						  MessageFormat.format(BOAT_R_IMG_NAME, args));

		tracker.addImage(boatLImg[i], n++);
		tracker.addImage(boatRImg[i], n++);
	    }
	    for (int i = 0; i < WATER_PHASE_CNT; i++) {
		Object[] args = { new Integer(i) };
		waterImg[i] = picLoader.getImage(resourcePath,
						  MessageFormat.format(WATER_IMG_NAME, args));

		tracker.addImage(waterImg[i], n++);
	    }

	} catch (Exception e) {
	}
    }

    public void start() {
	// After stop the field is null, so a later start builds a fresh thread.
	if (animatorThread == null) {
	    animatorThread = new Thread(this);
	}
	if (!animatorThread.isAlive()) {
	    animatorThread.start();
	}
    }

    public void stop() {
	// run compares its own thread with animatorThread on each pass, so nulling it ends the loop
	// after the current frame.
	disableEvents(AWTEvent.MOUSE_EVENT_MASK |
		      AWTEvent.MOUSE_MOTION_EVENT_MASK);
	animatorThread = null;
    }

    public void setFramesPerSec(int framesPerSec) {
	// framesPerSec must be positive: 0 throws ArithmeticException, and anything above 1000 gives a
	// zero delay. At 30 fps the delay is 33 and dist is 33*80/1000 = 2.64.
	delay=1000/framesPerSec;
	dist = delay*bkgSpeed/1000.;
    }

    /**
     * Maps the angle between wind and sail to a force in [-1, 1]. After folding, the force rises
     * as a sine from 0 to 1 at MAX_FORCE_ANGLE, falls along a cosine to MIN_FORCE at
     * MIN_FORCE_ANGLE, then stays at MIN_FORCE. Angles from PI up to 2PI give the negated value.
     */
    double windForce(double angle) {
	final double MAX_FORCE_ANGLE = PI/18;
	final double MIN_FORCE_ANGLE = PI/4;
	final double MIN_FORCE = 0.2;
	double sign = 1.0;
	double F;

	// Folds the angle into [0, 2PI). Example 3PI/2: remainder -PI/2, shifted to 3PI/2, then PI/2
	// with sign -1, giving -MIN_FORCE = -0.2.
	angle = Math.IEEEremainder(angle, PI2);
	if (angle < 0.0) {
	    angle += PI2;
	}
	if (angle >= PI) {
	    angle -= PI;
	    sign = -1.0;
	}
	if (angle > PI_2) {
	    angle = PI - angle;
	}
	// Example: PI/36, half of MAX_FORCE_ANGLE, gives sin(PI/4) ≈ 0.707.
	if (angle < MAX_FORCE_ANGLE) {
	    F = Math.sin(angle*PI/(2*MAX_FORCE_ANGLE));
	} else
	    if (angle < MIN_FORCE_ANGLE) {
		F = MIN_FORCE +
		    (Math.cos((angle - MAX_FORCE_ANGLE)*PI/(MIN_FORCE_ANGLE - MAX_FORCE_ANGLE)) + 1.0)/2.0*(1.0 - MIN_FORCE);
	    } else {
		F = MIN_FORCE;
	    }

	F *= sign;

	return F;
    }

    void calcSpeed() {
	force = windForce(windAngle - sailAngle);
	// Forward speed is sqrt(B) in [0, 1]; backward speed is scaled down by BACK_SPEED_RATIO.
	// Example: force -0.2 with sail PI/2 gives -sqrt(0.2)/8 ≈ -0.056.
	double B = force*Math.sin(sailAngle);
	if (B >= 0.0) {
	    speed = Math.sqrt(B);
	} else {
	    B = -B;
	    speed = -Math.sqrt(B)/BACK_SPEED_RATIO;
	}
    }

    /**
     * Recomputing at once keeps force and speed consistent with the angles that step and the
     * painters read.
     */
    public void setWindAngle(double windAngle) {
	this.windAngle = windAngle;
	calcSpeed();
    }

    public void setSailAngle(double sailAngle) {
	this.sailAngle = sailAngle;
	calcSpeed();
    }

    void paintBoat(Graphics g, int x1, int y1, double angle, boolean left) {
	final int horz_adj = 1;
	final int vert_adj = -8;
	// angle must lie in [-PI/2, PI/2] so n stays in 0..90. Example: PI/4 gives 45 + 22.5 = 67.5,
	// rounded to 68.
	int n = (int)Math.round(SAIL_PHASE_CNT/2 + (SAIL_PHASE_CNT - 1)*angle/PI);
	if (left) {
	    g.drawImage(boatLImg[n],
			x1 - boatLImg[n].getWidth(this)/2 + horz_adj,
			y1 - boatLImg[n].getHeight(this)/2 + vert_adj,
			this);
	} else {
	    g.drawImage(boatRImg[n],
			x1 - boatRImg[n].getWidth(this)/2 + horz_adj,
			y1 - boatRImg[n].getHeight(this)/2 + vert_adj,
			this);
	}
    }

    static void drawVector(Graphics g, double x1, double y1, double len,
			   double angle, double arr_len, double arr_ang) {
	// A negative length is drawn as a positive one turned by PI, which is how a negative force
	// shows as a reversed arrow.
	if (len < 0.0) {
	    len = -len;
	    angle += PI;
	}
	// x uses sin and y uses cos, so angle 0 points down the screen.
	double x2 = x1 + len*Math.sin(angle);
	double y2 = y1 + len*Math.cos(angle);
	g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
	arr_ang /= 2;
	// Arrowhead legs are capped at the shaft length and spread arr_ang/2 either side of the
	// reversed direction.
	double arr_len1 = Math.min(len, arr_len);
	g.drawLine((int)(x2), (int)(y2),
		   (int)(x2 + arr_len1*Math.sin(angle + PI - arr_ang)),
		   (int)(y2 + arr_len1*Math.cos(angle + PI - arr_ang)));
	g.drawLine((int)(x2), (int)(y2),
		   (int)(x2 + arr_len1*Math.sin(angle + PI + arr_ang)),
		   (int)(y2 + arr_len1*Math.cos(angle + PI + arr_ang)));
    }

    void paintForce(Graphics g, int x1, int y1, double angle) {
	final double FORCE_LEN = 40.;
	final double ARROW_LEN = 6.;
	// Paint force
	g.setColor(FORCE_COLOR);
	// The arrow starts half of FORCE_LEN along the sail from the centre, 11 pixels higher, and
	// points across the sail; its length follows force.
	drawVector(g, x1 + (int)(FORCE_LEN/2*Math.sin(angle)),
		   y1 - 11 + (int)(FORCE_LEN/2*Math.cos(angle)),
		   (int)(FORCE_LEN*force),
		   angle + PI_2,
		   ARROW_LEN,
		   PI_4);
    }

    void paintWind(Graphics g, int x1, int y1, double angle) {
	final double ARROW_STEP = 10.;
	final double FORCE_LEN = 20.;
	final double ARROW_LEN = 6.;
	final int CIRCLE_RADIUS = 80;
	// Distance from the centre to the middle of the wind arrows
	final double WIND_DIST = 88.;

	// Paint wind
	g.setColor(CIRCLE_COLOR);
	g.drawOval(x1 - CIRCLE_RADIUS, y1 - CIRCLE_RADIUS,
		   2*CIRCLE_RADIUS, 2*CIRCLE_RADIUS);
	// Offset perpendicular to the wind; five parallel arrows are drawn at -2..2 offsets, centred
	// WIND_DIST out on the upwind side (angle + PI).
	double dx = ARROW_STEP*Math.sin(angle + PI_2);
	double dy = ARROW_STEP*Math.cos(angle + PI_2);
	double x = x1 + WIND_DIST*Math.sin(angle + PI);
	double y = y1 + WIND_DIST*Math.cos(angle + PI);
	g.setColor(WIND_COLOR);
	drawVector(g, x, y, FORCE_LEN, angle, ARROW_LEN, PI_4);
	g.setColor(WIND_COLOR);
	drawVector(g, x + dx, y + dy, FORCE_LEN, angle, ARROW_LEN, PI_4);
	drawVector(g, x + 2*dx, y + 2*dy, FORCE_LEN, angle, ARROW_LEN, PI_4);
	drawVector(g, x - dx, y - dy, FORCE_LEN, angle, ARROW_LEN, PI_4);
	drawVector(g, x - 2*dx, y - 2*dy, FORCE_LEN, angle, ARROW_LEN, PI_4);
    }

    void paintWater(Graphics g, int x, int y, int pos) {
	// A second copy one image height higher fills the gap left as pos runs through the image
	// height.
	g.drawImage(waterImg[waterPhase],
		    x - waterImg[waterPhase].getWidth(this)/2,
		    y - waterImg[waterPhase].getHeight(this)/2 + pos,
		    this);
	g.drawImage(waterImg[waterPhase],
		    x - waterImg[waterPhase].getWidth(this)/2,
		    y - waterImg[waterPhase].getHeight(this)/2 + pos - waterImg[waterPhase].getHeight(this),
		    this);
    }

    void paintSpeedBar(Graphics g, int x, int y, int width, int height) {
	g.setColor(Color.black);
	g.drawRect(x, y, width - 1, height - 1);
	g.setColor(SPEEDBAR_BKG_COLOR);
	g.fillRect(x + 1, y + 1, width - 2, height - 2);
	if (speed >= 0.0) {
	    g.setColor(SPEEDBAR_P_COLOR);
	    // Grows up from the midline for positive speed and down for negative; |speed| 1 fills half
	    // the bar. Example: height 200, speed 0.5 gives 49 pixels.
	    int barHeight = (int)(((height/2) - 1)*speed);
	    g.fillRect(x + 1, y + height/2 - barHeight,
		       width - 2, barHeight);
	} else {
	    g.setColor(SPEEDBAR_N_COLOR);
	    int barHeight = (int)(((height/2) - 1)*(-speed));
	    g.fillRect(x + 1, y + height/2,
		       width - 2, barHeight);
	}
    }

    /**
     * Goes through update so nothing is painted before isLoaded.
     */
    public void paint(Graphics g) {
	update(g);
    }

    private void doPaint(Graphics g) {
	paintWater(g, animPaneWidth/2, animPaneWidth/2, (int)waterPos);
	// The left image is chosen when windAngle - sailAngle, taken modulo 2PI, lies in [0, PI).
	// Example: wind PI/2.5 and sail PI/5 differ by PI/5, so left.
	paintBoat(g, animPaneWidth/2, animPaneWidth/2, sailAngle, (windAngle >= sailAngle) ? ((windAngle - sailAngle) < PI) : ((sailAngle - windAngle) > PI));
	paintForce(g, animPaneWidth/2, animPaneWidth/2, sailAngle);
	paintWind(g, animPaneWidth/2, animPaneWidth/2, windAngle);
	// Placed against the right edge of the component's actual size.
	paintSpeedBar(g, getSize().width - SPEED_BAR_WIDTH, 0, SPEED_BAR_WIDTH, getSize().height);
    }

    public void update(Graphics g) {
	if (isLoaded) {
	    doPaint(g);
	}
    }

    public void processMouseEvent(MouseEvent e) {
	if (e.getID() == MouseEvent.MOUSE_PRESSED) {
	    // dx and dy point from the press toward the centre, so atan2(dx, dy) is the direction the
	    // wind blows in drawVector's convention.
	    double dx = animPaneWidth/2 - e.getX();
	    double dy = animPaneWidth/2 - e.getY();
	    double dist = Math.sqrt(dx*dx + dy*dy);
	    if (dist <= animPaneWidth/2) {
		if (dist >= innerRadius) {
		    setWindAngle(Math.atan2(dx, dy));
		    windDragging = true;
		    repaint();
		} else {
		    // Measured from a pivot (int)(54*0.2) = 10 pixels above the centre; a press outside
		    // [-PI/2, PI/2] is ignored, while motion and release clamp instead.
		    double newAngle = Math.atan2(e.getX() - animPaneWidth/2,
						 e.getY() - (animPaneWidth/2 - (int)(innerRadius*SAIL_ORIG_RATIO)));
		    if ((newAngle >= -PI_2) && (newAngle <= PI_2)) {
			setSailAngle(newAngle);
			sailDragging = true;
			repaint();
		    }
		}
	    }
	} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
	    if (windDragging) {
		setWindAngle(Math.atan2(animPaneWidth/2 - e.getX(),
					animPaneWidth/2 - e.getY()));
		windDragging = false;
		repaint();
	    } else if (sailDragging) {
		double newAngle = Math.atan2(e.getX() - animPaneWidth/2,
					     e.getY() - (animPaneWidth/2 - (int)(innerRadius*SAIL_ORIG_RATIO)));
		newAngle = Math.max(Math.min(newAngle, PI_2), -PI_2);
		setSailAngle(newAngle);
		sailDragging = false;
		repaint();
	    }
	}
    }

    public void processMouseMotionEvent(MouseEvent e) {
	if (windDragging) {
		setWindAngle(Math.atan2(animPaneWidth/2 - e.getX(),
					animPaneWidth/2 - e.getY()));
		repaint();
	} else if (sailDragging) {
		double newAngle = Math.atan2(e.getX() - animPaneWidth/2,
					     e.getY() - (animPaneWidth/2 - (int)(innerRadius*SAIL_ORIG_RATIO)));
		newAngle = Math.max(Math.min(newAngle, PI_2), -PI_2);
		setSailAngle(newAngle);
		repaint();
	}
    }

    public void run() {
	// The images are only waited for on the first run
	if (tracker != null) {
	    try {
		tracker.waitForAll();
	    } catch (InterruptedException e) {
		// Returning here leaves isLoaded false and mouse events off.
		return;
	    }
	}

	tracker = null;

	innerRadius = 54;

	isLoaded = true;
	// Enable mouse events
	enableEvents(AWTEvent.MOUSE_EVENT_MASK |
		     AWTEvent.MOUSE_MOTION_EVENT_MASK);

	// Lower Thread Priority so that other thread's gets a chance too
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

	Thread myThread = Thread.currentThread();
	// tm is the scheduled time of the next frame. Example with delay 50: target 1050, now 1030
	// sleeps 20; now 1070 resets tm to 1070 instead of catching up.
	long tm = System.currentTimeMillis();
	while (myThread == animatorThread) {
	    step();
	    repaint();
	    try {
		tm += delay;
		long tm1 = System.currentTimeMillis();
		if (tm1 < tm) {
		    Thread.sleep(tm - tm1);
		} else {
		    tm = tm1;
		}
	    } catch (InterruptedException e) {
		break;
	    }
	}
    }

    void step() {
	waterPos = waterPos + speed*dist;
	// Wraps into [0, image height); this needs the water images loaded, which run ensures before
	// the first step.
	waterPos = Math.IEEEremainder(waterPos, waterImg[0].getHeight(this));
	if (waterPos < 0.0) {
	    waterPos = waterPos + waterImg[0].getHeight(this);
	}
	// Cycles 0..3 through the water frames, one per step.
	waterPhase = waterPhase + 1;
	if (waterPhase == WATER_PHASE_CNT) {
	    waterPhase = 0;
	}
    }

    /**
     * 200 + 17 + 16 = 233 wide and 200 high, leaving room for the gap and speed bar.
     */
    public Dimension getPreferredSize() {
	return new Dimension(animPaneWidth + SPEED_BAR_GAP + SPEED_BAR_WIDTH, animPaneHeight);
    }

    public Dimension getMinimumSize() {
	return new Dimension(animPaneWidth + SPEED_BAR_GAP + SPEED_BAR_WIDTH, animPaneHeight);
    }
}
