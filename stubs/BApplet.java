// Stand-in for BApplet, the sketch base class of Processing's alpha releases, which later releases
// call processing.core.PApplet. It hands on only the alpha members that btsim calls and PApplet
// lacks or names otherwise.
import processing.core.PApplet;

public class BApplet extends PApplet {

  // the host calls draw once per frame where the alpha called loop
  public void draw() {
    loop();
  }

  public void framerate(float fps) {
    frameRate(fps);
  }

  // push and pop keep the matrix alone, so a colorMode set between them stays in force
  public void push() {
    pushMatrix();
  }

  public void pop() {
    popMatrix();
  }

  // the Java2D renderer answers 0 for three coordinates, so these read the 2D transform; z is
  // always 0 in btsim
  public float screenX(float x, float y, float z) {
    return screenX(x, y);
  }

  public float screenY(float x, float y, float z) {
    return screenY(x, y);
  }

  // whitespace-separated integers
  public int[] splitInts(String what) {
    return parseInt(splitTokens(what));
  }
}
