/*
 * Drives the Boat applet through an in-test host made with a dynamic proxy and asserts on its
 * BoatBean's fields and on pictures the bean paints. Helpers build or start the applet, stop it,
 * send mouse events, render the bean into an image and look for colours taken from the image
 * files. Tests that need the animation thread call started(); those that only check parameters
 * call boat(), which runs init() alone. Two tests build a BoatBean with null arguments to check
 * windForce and speed directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Runs Boat as its host does. The host's part, a small AppletStub and AppletContext, gives the
 * folder of the page and images as codebase, the parameters and getImage.
 */
public class BoatTest {
    static final double PI = Math.PI;
    /**
     * One tenth of a right angle (10 degrees); the tests expect windForce to reach exactly 1 or -1
     * at this angle.
     */
    static final double MAX_FORCE_ANGLE = PI/18;
    /**
     * Tolerance for every double comparison.
     */
    static final double E = 1e-9;
    static final File PAGE = new File("src/main/applet");

    static Boat boat(Map<String, String> params) throws Exception {
	// One proxy serves as both AppletStub and AppletContext; getAppletContext returns the proxy
	// itself. Any other method that returns a primitive must get a case, because a null answer for
	// it throws NullPointerException in the caller.
	Object host = Proxy.newProxyInstance(BoatTest.class.getClassLoader(),
	    new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
		switch (method.getName()) {
		case "getCodeBase": case "getDocumentBase": return PAGE.toURI().toURL();
		case "getParameter": return params.get(args[0]);
		case "getAppletContext": return proxy;
		// Toolkit.createImage loads lazily, so widths can read -1 until something waits for the
		// image.
		case "getImage": return Toolkit.getDefaultToolkit().createImage((URL) args[0]);
		case "isActive": return true;
		default: return null;
		}
	    });
	Boat boat = new Boat();
	// The stub must be set before init(), so init() can read parameters and the codebase.
	boat.setStub((AppletStub) host);
	boat.init();
	return boat;
    }

    /** Starts the applet and waits until its thread has loaded the images and takes the mouse. */
    static Boat started(Map<String, String> params) throws Exception {
	Boat boat = boat(params);
	boat.start();
	// The test takes the drop to MIN_PRIORITY as the sign that the thread has finished loading.
	waitFor(() -> boat.bb.animatorThread.getPriority() == Thread.MIN_PRIORITY);
	return boat;
    }

    /** The host's stop(); returns the animation thread once it has ended. */
    static Thread stopped(Boat boat) throws InterruptedException {
	Thread animator = boat.bb.animatorThread;
	boat.stop();
	// Waits at most 5 seconds; callers check isAlive() themselves.
	animator.join(5000);
	return animator;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
	// Polls up to 200 times, 50 ms apart, so about 10 seconds. The final assert fails the test if
	// the condition never held.
	for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
	    Thread.sleep(50);
	}
	assertTrue(done.getAsBoolean());
    }

    static void mouse(BoatBean bb, int id, int x, int y) {
	// dispatchEvent runs the listeners on the calling thread, so the assertions after mouse()
	// already see the result.
	bb.dispatchEvent(new MouseEvent(bb, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
					x, y, 1, false, MouseEvent.BUTTON1));
    }

    static BufferedImage picture(BoatBean bb) {
	// TYPE_INT_RGB makes getRGB report alpha 0xFF, which matches Color.getRGB for opaque colours.
	BufferedImage pic = new BufferedImage(bb.getWidth(), bb.getHeight(), BufferedImage.TYPE_INT_RGB);
	bb.paint(pic.getGraphics());
	return pic;
    }

    static boolean shows(BufferedImage pic, int rgb) {
	for (int x = 0; x < pic.getWidth(); x++) {
	    for (int y = 0; y < pic.getHeight(); y++) {
		if (pic.getRGB(x, y) == rgb) {
		    return true;
		}
	    }
	}
	return false;
    }

    static int colourOf(String image) throws Exception {
	// The top-left pixel of the file stands as that image's colour.
	return ImageIO.read(new File(PAGE, image)).getRGB(0, 0);
    }

    @Test
    public void startPlacesTheBeanLoadsItsImagesAndDrawsThePane() throws Exception {
	Boat boat = started(Map.of());
	BoatBean bb = boat.bb;
	assertTrue(boat.bkgImg.getWidth(null) > 0);
	assertSame(boat, bb.getParent());
	assertEquals(new Rectangle(18, 39, 233, 200), bb.getBounds());
	assertTrue(bb.animatorThread.isAlive());
	for (Image[] images : new Image[][] { bb.boatLImg, bb.boatRImg, bb.waterImg }) {
	    for (Image image : images) {
		assertTrue(image.getWidth(null) > 0);
	    }
	}
	BufferedImage pic = picture(bb);
	// Each colour must appear somewhere in the painting; the hex string names the missing one.
	for (int rgb : new int[] { colourOf("water00.gif"), colourOf("boat-l63.gif"), BoatBean.FORCE_COLOR.getRGB(),
				   BoatBean.CIRCLE_COLOR.getRGB(), BoatBean.WIND_COLOR.getRGB(),
				   BoatBean.SPEEDBAR_BKG_COLOR.getRGB(), BoatBean.SPEEDBAR_P_COLOR.getRGB() }) {
	    assertTrue(Integer.toHexString(rgb), shows(pic, rgb));
	}
    }

    @Test
    public void parametersInDegreesAndFramesPerSecondReachTheBean() throws Exception {
	BoatBean bb = boat(Map.of("wind_angle", "90", "sail_angle", "-45", "fps", "10")).bb;
	assertEquals(PI/2, bb.windAngle, E);
	assertEquals(-PI/4, bb.sailAngle, E);
	assertEquals(100, bb.delay);
	// At 10 fps one step moves 8 pixels; at 100 fps it moves 0.8, as the later speed test shows.
	// The water therefore covers 80 pixels per second at speed 1 either way.
	assertEquals(8, bb.dist, E);
    }

    @Test
    public void missingOrBadParametersGiveTheDefaults() throws Exception {
	// A non-numeric angle, "1.5" and an fps of 0 are each expected to fall back like an empty map.
	for (Map<String, String> params : new Map[] { Map.of(), Map.of("wind_angle", "west", "sail_angle", "1.5", "fps", "0") }) {
	    BoatBean bb = boat(params).bb;
	    // Defaults are 72 and 36 degrees, and 50 ms per frame (20 fps).
	    assertEquals(PI/2.5, bb.windAngle, E);
	    assertEquals(PI/5, bb.sailAngle, E);
	    assertEquals(50, bb.delay);
	}
    }

    @Test
    public void pressDragAndReleaseOnTheRingPointTheWindAtTheCentre() throws Exception {
	BoatBean bb = started(Map.of()).bb;
	// (100, 10), (190, 100) and (10, 100) lie 90 pixels above, right of and left of (100, 100),
	// giving wind angles 0, -PI/2 and PI/2. With wind 0 the force uses sail minus wind, -PI/5, so
	// it is negative and the boat goes backward.
	mouse(bb, MouseEvent.MOUSE_PRESSED, 100, 10);
	assertEquals(0, bb.windAngle, E);
	assertEquals(bb.windForce(-PI/5), bb.force, E);
	assertTrue(bb.speed < 0);
	mouse(bb, MouseEvent.MOUSE_DRAGGED, 190, 100);
	assertEquals(-PI/2, bb.windAngle, E);
	mouse(bb, MouseEvent.MOUSE_RELEASED, 10, 100);
	assertEquals(PI/2, bb.windAngle, E);
	assertTrue(bb.speed > 0);
	// A drag after the release must not move the wind.
	mouse(bb, MouseEvent.MOUSE_DRAGGED, 100, 10);
	assertEquals(PI/2, bb.windAngle, E);
    }

    @Test
    public void pressInTheDiscTurnsTheSailAndPicksTheBoatImage() throws Exception {
	BoatBean bb = started(Map.of()).bb;
	// The point is 30 right of and 30 below (100, 90), and the expected sail angle is PI/4.
	mouse(bb, MouseEvent.MOUSE_PRESSED, 130, 120);
	assertEquals(PI/4, bb.sailAngle, E);
	mouse(bb, MouseEvent.MOUSE_RELEASED, 130, 120);
	// With the wind angle the default PI/2.5, the left-facing picture is drawn; after the wind
	// turns to 0 the right-facing one is.
	assertEquals(colourOf("boat-l68.gif"), picture(bb).getRGB(101, 62));
	mouse(bb, MouseEvent.MOUSE_PRESSED, 100, 10);
	mouse(bb, MouseEvent.MOUSE_RELEASED, 100, 10);
	assertEquals(colourOf("boat-r68.gif"), picture(bb).getRGB(101, 62));
    }

    @Test
    public void sailPressAboveThePivotOrOutsideThePaneIsIgnoredAndDragsAreClamped() throws Exception {
	BoatBean bb = started(Map.of()).bb;
	mouse(bb, MouseEvent.MOUSE_PRESSED, 100, 70);
	// Neither press may change either angle.
	mouse(bb, MouseEvent.MOUSE_PRESSED, 5, 5);
	assertEquals(PI/5, bb.sailAngle, E);
	assertEquals(PI/2.5, bb.windAngle, E);
	mouse(bb, MouseEvent.MOUSE_PRESSED, 100, 120);
	assertEquals(0, bb.sailAngle, E);
	// Drags above the pivot height are expected to clamp to plus or minus PI/2.
	mouse(bb, MouseEvent.MOUSE_DRAGGED, 190, 80);
	assertEquals(PI/2, bb.sailAngle, E);
	mouse(bb, MouseEvent.MOUSE_RELEASED, 10, 80);
	assertEquals(-PI/2, bb.sailAngle, E);
    }

    @Test
    public void speedFromTheAppletsSettersMovesTheWaterEachFrame() throws Exception {
	Boat boat = started(Map.of());
	BoatBean bb = boat.bb;
	// Stopping first keeps the animation thread from calling step() between the test's own calls.
	stopped(boat);
	boat.setFramesPerSec(10);
	boat.setSailAngle(PI/2);
	// The sail-minus-wind angle is -MAX_FORCE_ANGLE, so the force has magnitude 1 and the speed is
	// 1.
	boat.setWindAngle(PI/2 + MAX_FORCE_ANGLE);
	assertEquals(1, bb.speed, E);
	double waterPos = bb.waterPos;
	int waterPhase = bb.waterPhase;
	bb.step();
	// The water position wraps at 200, and the water frame cycles through 4.
	assertEquals((waterPos + 8) % 200, bb.waterPos, E);
	assertEquals((waterPhase + 1) % 4, bb.waterPhase);
	boat.setFramesPerSec(100);
	bb.step();
	assertEquals((waterPos + 8.8) % 200, bb.waterPos, E);
    }

    @Test
    public void windForceRisesFallsToItsFloorAndChangesSign() {
	BoatBean bb = new BoatBean(null, null);
	// Rises as a sine up to 1 at MAX_FORCE_ANGLE, falls linearly to 0.2 at PI/4 (0.6 halfway),
	// stays there to PI/2, and is mirrored about PI with a change of sign.
	assertEquals(Math.sin(PI/4), bb.windForce(MAX_FORCE_ANGLE/2), E);
	assertEquals(1, bb.windForce(MAX_FORCE_ANGLE), E);
	assertEquals(0.6, bb.windForce((MAX_FORCE_ANGLE + PI/4)/2), E);
	assertEquals(0.2, bb.windForce(PI/4), E);
	assertEquals(0.2, bb.windForce(PI/2), E);
	assertEquals(1, bb.windForce(PI - MAX_FORCE_ANGLE), E);
	assertEquals(-1, bb.windForce(PI + MAX_FORCE_ANGLE), E);
	assertEquals(-1, bb.windForce(-MAX_FORCE_ANGLE), E);
    }

    @Test
    public void calcSpeedTakesTheRootForwardAndAnEighthBackward() {
	BoatBean bb = new BoatBean(null, null);
	bb.setSailAngle(PI/2);
	bb.setWindAngle(PI);
	// Forward speed is the square root of the force, 0.2 here; backward speed is the force divided
	// by 8.
	assertEquals(Math.sqrt(0.2), bb.speed, E);
	bb.setWindAngle(PI/2 - MAX_FORCE_ANGLE);
	assertEquals(-1.0/8, bb.speed, E);
    }

    @Test
    public void speedBarFillsUpInOrangeForwardAndDownInRedBackward() throws Exception {
	Boat boat = started(Map.of());
	boat.setSailAngle(PI/2);
	boat.setWindAngle(PI/2 + MAX_FORCE_ANGLE);
	BufferedImage pic = picture(boat.bb);
	// Full forward speed fills the bar to its top; backward speed fills downward from the middle,
	// so 105 is red and 95 stays background.
	assertEquals(BoatBean.SPEEDBAR_P_COLOR.getRGB(), pic.getRGB(225, 5));
	assertEquals(BoatBean.SPEEDBAR_BKG_COLOR.getRGB(), pic.getRGB(225, 150));
	boat.setWindAngle(PI/2 - MAX_FORCE_ANGLE);
	pic = picture(boat.bb);
	assertEquals(BoatBean.SPEEDBAR_N_COLOR.getRGB(), pic.getRGB(225, 105));
	assertEquals(BoatBean.SPEEDBAR_BKG_COLOR.getRGB(), pic.getRGB(225, 95));
	assertEquals(BoatBean.SPEEDBAR_BKG_COLOR.getRGB(), pic.getRGB(225, 150));
    }

    @Test
    public void stopEndsTheThreadAndTheMouseAndStartResumesBoth() throws Exception {
	Boat boat = started(Map.of());
	BoatBean bb = boat.bb;
	assertFalse(stopped(boat).isAlive());
	// While stopped, mouse presses must leave the wind alone.
	mouse(bb, MouseEvent.MOUSE_PRESSED, 100, 10);
	assertEquals(PI/2.5, bb.windAngle, E);
	boat.start();
	// The test expects tracker to be null right after start().
	assertNull(bb.tracker);
	waitFor(() -> bb.animatorThread.getPriority() == Thread.MIN_PRIORITY);
	mouse(bb, MouseEvent.MOUSE_PRESSED, 100, 10);
	assertEquals(0, bb.windAngle, E);
    }
}
