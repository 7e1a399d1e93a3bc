/*
 * Drives the btsim sketch through its own entry points: setup builds the state, press sets a key
 * and calls keyPressed to add or mark peers, and loop (or draw) runs one frame. Each test then
 * inspects the sketch's peers and connections lists and each peer's bit lists, knex, actBits and
 * removing flag. Transfers advance with wall-clock time, so the transfer tests repeat loop with
 * short sleeps until a condition holds or a limit runs out.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import processing.core.PGraphicsJava2D;

// Runs btsim's own setup, keyPressed and loop on a real Java2D renderer; needs an X display.
public class btsimTest {
  btsim sketch;

  @Before
  public void start() {
    sketch = new btsim();
    PGraphicsJava2D renderer = new PGraphicsJava2D();
    renderer.setParent(sketch);
    renderer.setPrimary(true);
    renderer.setSize(450, 450);
    // sketch.g must point at the renderer, and beginDraw must run, before setup, so that setup's
    // drawing calls have a canvas.
    sketch.g = renderer;
    renderer.beginDraw();
    sketch.setup();
  }

  btsim.Peer press(char key) {
    sketch.key = key;
    sketch.keyPressed();
    // Always returns the newest peer: the one just added for '+' or 's', and the candidate that
    // '-' may have marked.
    return (btsim.Peer)sketch.peers.get(sketch.peers.size()-1);
  }

  @Test
  public void hostFramesTurnTheEmptyWheel() {
    // the host's frame is draw, which hands on to loop
    sketch.draw();
    assertEquals(450, sketch.width);
    assertEquals(450, sketch.height);
    assertTrue(sketch.rot > 0);
    assertTrue(sketch.peers.isEmpty());
  }

  @Test
  public void plusAddsAnEmptyPeer() {
    btsim.Peer p = press('+');
    assertEquals(1, sketch.peers.size());
    assertTrue(p.myBits.isEmpty());
    // The whole file is 28 bits: a new peer needs all of them and a seed (next test) holds all of
    // them.
    assertEquals(28, p.needBits.size());
  }

  @Test
  public void sAddsASeed() {
    btsim.Peer p = press('s');
    assertEquals(28, p.myBits.size());
    assertTrue(p.needBits.isEmpty());
  }

  @Test
  public void minusCanMarkTheLastPeerAndDropsItWhenNoTransferTouchesIt() {
    btsim.Peer first = press('+');
    btsim.Peer last = press('+');
    // '-' does not mark on every press, so it is tried up to 50 times; first is cleared each round
    // so that only last can end up marked.
    for (int i = 0; i < 50 && last.removing == 0; i+=1) {
      first.removing = 0;
      press('-');
    }
    assertEquals(1, last.removing);
    sketch.loop();
    assertFalse(sketch.peers.contains(last));
    assertTrue(sketch.peers.contains(first));
  }

  @Test
  public void markedPeerIsDroppedOnceItsTransferEnds() throws Exception {
    btsim.Peer seed = press('s');
    btsim.Peer marked = press('+');
    btsim.Peer other = press('+');
    sketch.loop();
    // A transfer from seed to marked is started before marking it, so the drop has to wait for
    // that transfer to end.
    marked.bitRequest(seed, (btsim.Bit)seed.myBits.get(0));
    marked.removing = 1;
    for (int i = 0; i < 200 && sketch.peers.contains(marked); i+=1) {
      // other searches every frame, the one that drops marked included
      other.lastcheck = -100000;
      sketch.loop();
      Thread.sleep(10);
    }
    assertFalse(sketch.peers.contains(marked));
    assertEquals(1, marked.myBits.size());
    assertFalse(seed.knex.contains(marked));
    // Order was seed 0, marked 1, other 2; after the drop, other's index becomes 1.
    assertEquals(1, other.index);
  }

  @Test
  public void drawingPutsPeersOnTheWheel() {
    press('+');
    press('+');
    press('+');
    sketch.loop();
    for (int i = 0; i < 3; i+=1) {
      btsim.Peer p = (btsim.Peer)sketch.peers.get(i);
      // The wheel has centre (225, 225) and radius 180, and three peers sit 120 degrees apart,
      // offset by rot; with rot 0, peer 0 is at (225, 405).
      float a = (float)Math.toRadians(120*i + sketch.rot);
      assertEquals(225 - 180*Math.sin(a), p.expos, 0.01);
      assertEquals(225 + 180*Math.cos(a), p.eypos, 0.01);
    }
  }

  @Test
  public void uploadersTakeFourPeersOnceEachAndNoBitTwice() {
    btsim.Peer seed = press('s');
    press('s');
    for (int i = 0; i < 5; i+=1) {
      press('+');
    }
    sketch.loop();
    for (int i = 2; i < 7; i+=1) {
      ((btsim.Peer)sketch.peers.get(i)).findPeer();
    }
    btsim.Peer first = (btsim.Peer)sketch.peers.get(2);
    first.findPeer();
    // Seeds sit at 0 and 1 and peers at 2 to 6; eight connections means each seed capped its
    // uploads at four peers.
    assertEquals(4, seed.knex.size());
    assertEquals(8, sketch.connections.size());
    assertEquals(2, first.actBits.size());
    assertNotSame(first.actBits.get(0), first.actBits.get(1));
  }

  @Test
  public void sharingMovesABitOncePerPwait() throws Exception {
    btsim.Peer seed = press('s');
    btsim.Peer peer = press('+');
    sketch.loop();
    assertTrue(sketch.connections.isEmpty());
    btsim.Connection conn = null;
    // Allows up to 70 seconds for a single bit to arrive.
    long end = System.currentTimeMillis() + 70000;
    while (peer.myBits.isEmpty() && System.currentTimeMillis() < end) {
      if (conn == null && !sketch.connections.isEmpty()) {
        conn = (btsim.Connection)sketch.connections.get(0);
      }
      sketch.loop();
      Thread.sleep(5);
    }
    assertTrue(conn.deadkibbles > 80);
    assertEquals(1, peer.myBits.size());
    assertEquals(27, peer.needBits.size());
    assertFalse(peer.needBits.contains(peer.myBits.get(0)));
    assertTrue(seed.knex.isEmpty());
    assertTrue(peer.actBits.isEmpty());
  }
}
