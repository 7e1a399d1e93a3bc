import java.util.ArrayList;

// BTsim! check out and visualize how peers handle and share pieces in bittorrent swarms!
public class btsim extends BApplet {

// the angle of a waving something or other
float angle = 0;
// all the peers
ArrayList peers = new ArrayList();

ArrayList tmp = new ArrayList();

// all the active connections
ArrayList connections = new ArrayList();

// the rotation of the wheel that all the peers sit on
float rot = 0;
// a test torrent!
Torrent testTorrent = new Torrent("Some Torrent", 28);

// the setup function is what's called the first time processing's run
public void setup() {
  size(450,450);
  fill(255);
  framerate(30);
  fill(0);
}

// '+' adds an empty peer, 's' adds a seed holding every bit, '-' marks a random peer for removal
public void keyPressed() {
  if (key == '+') {
    Peer p = new Peer(random(0,1));
    peers.add(p);
  }
  if (key == 's') {
    Peer p = new Peer(random(0,1));
    peers.add(p);
    for (int i = 0; i < testTorrent.bits.size(); i+=1) {
      p.myBits.add(testTorrent.bits.get(i));
    }
    // The constructor filled needBits before the seed got its bits, so it is reset to empty here.
    p.needBits = new ArrayList();
  }
  if (key == '-') {
    if (peers.size() > 0) {
      int deader = (int)random(0,peers.size());

      Peer tmpr = (Peer)peers.get(deader);
      tmpr.removing = 1;
    }
  }
}

// loop is called once per frame: it moves the kibbles along each connection, finishes the transfers that are done, redraws the peers and lets them look for new bits.
public void loop() {
  background(0);
  if (rot < 360) {rot+=0.2;} else {rot-=360;}
  for (int c = 0; c < connections.size(); c+=1) {
    Connection conn = (Connection)connections.get(c);
    conn.manageKibbles();
    if (conn.kibbles.isEmpty()) {
      if (!conn.stream) {
        // A peer marked with removing counts up each time a finished transfer touching it ends.
        // The peer loop below drops it once the count passes 1, or at once if no transfer touches it.
        if (conn.to.removing >= 1) {conn.to.removing+=1;}
        if (conn.from.removing >= 1) {conn.from.removing+=1;}
        // This frees the uploader's slot taken in bitRequest, which caps each uploader at four
        // connections.
        conn.from.knex.remove(conn.from.knex.indexOf(conn.to));
        conn.to.myBits.add(conn.theBit);
        if (conn.to.needBits.indexOf(conn.theBit) != -1) {
          conn.to.needBits.remove(conn.to.needBits.indexOf(conn.theBit));
        }
        if (conn.to.actBits.indexOf(conn.theBit) != -1) {
          conn.to.actBits.remove(conn.to.actBits.indexOf(conn.theBit));
        }
        connections.remove(c);
        c-=1;
      }
    }
  }
 for(int r = 0; r < peers.size(); r+=1) {
   Peer m = (Peer)peers.get(r);
   m.moveSelf();
   m.drawSelf();
   m.reConfigure(r);
   if (m.removing > 1 || (m.removing == 1 && m.knex.isEmpty() && m.actBits.isEmpty())) {
     peers.remove(r);
     r-=1;
   }
 }

// the shuffle is to ensure constantly new connections for whatnot
  ArrayList shuffler = shuffle(peers);

// the following loop loops through the shuffled peers looking for new things to connect to
 for (int p = 0; p < shuffler.size(); p+=1) {
   Peer fPeer = (Peer)shuffler.get(p);
   // Each peer searches at most once per pwait, which the constructor sets to 1 to 9 seconds.
   if (fPeer.lastcheck < millis()-fPeer.pwait) {
      fPeer.findPeer();
      fPeer.lastcheck = millis();
    }
  }
}

// returns a new list holding the same elements in random order
ArrayList shuffle(ArrayList inList) {
  ArrayList copy = new ArrayList();
  for (int i = 0; i < inList.size(); i+=1) {
    copy.add(inList.get(i));
  }
  ArrayList outList = new ArrayList();
  while (copy.size() > 0) {
    // random excludes its upper bound, so the cast gives 0 to size minus 1.
    int pick = (int)random(0,copy.size());
    outList.add(copy.get(pick));
    copy.remove(pick);
  }
  return outList;
}

class Peer {
  int index;
  float pwait;
  float sxpos;
  float expos;
  float sypos;
  float eypos;
  float cxpos;
  float cypos;
  float smovetime;
  float emovetime;
  float percent;
  ArrayList knex;
  ArrayList actBits;
  float chue;
  float ehue;
  float shue;
  int ccolor;
  int removing;
  int lastcheck;
  ArrayList myBits;
  ArrayList needBits;

  void setupBits() {
    for (int i = 0; i < testTorrent.bits.size(); i+=1) {
      if (!myBits.contains(testTorrent.bits.get(i))) {
        needBits.add(testTorrent.bits.get(i));
      }
    }
  }

  void findPeer() {
    for (int b = 0; b < needBits.size(); b+=1) {
      // Reshuffling on every pass means b reads a random bit each time, so one bit can come up
      // more than once and another not at all.
      needBits = shuffle(needBits);
      Bit thisbit = (Bit)needBits.get(b);
      for (int p = 0; p < peers.size(); p+=1) {
          Peer n = (Peer)peers.get(p);
          if (n.myBits.contains(thisbit)) {
              if (n.removing <= 0 && this.removing <= 0) {
                  // This allows only one connection per uploader and downloader pair.
                  // peers.get(this.index) relies on index matching the list position, which
                  // reConfigure refreshes every frame.
                  if (!n.knex.contains(peers.get(this.index))) {
                      if (n.index != this.index) {
                        // A bit already in transit to this peer isn't requested again.
                        if (!this.actBits.contains(thisbit)) {
                           bitRequest(n,thisbit);
                        }
                     }
                 }
             }
         }
     }
  }
 }

 void bitRequest(Peer peer, Bit b) {
   if (peer.knex.size() < 4) {
   Connection NewConnection = new Connection(peer,(Peer)peers.get(this.index), b);
   peer.knex.add(peers.get(this.index));
   this.actBits.add(b);
   connections.add(NewConnection);
 }
 }

  //reConfigure calculates the new angle of the peer based on how many peers there are and its own index and rotates it.
  void reConfigure(int i) {
    push();
    translate(width/2,height/2);
    ellipseMode(CENTER);
    float a;
    int peersize;
    if (peers.size() == 0) {peersize = 1;} else {peersize = peers.size();}
    this.index = i;
    // 360/peersize is also integer division: with 7 peers each slot is 51 degrees, so peer 3 sits
    // at 153 plus rot.
    a = ((360/peersize)*i)+rot;
    rotate(radians(a));
    this.sxpos = cxpos;
    this.sypos = cypos;
    this.expos = screenX(0,180,0);
    this.eypos = screenY(0,180,0);
    this.smovetime = millis();
    // This runs every frame, so the tween restarts from the current spot each time. At 30 fps a
    // peer covers about 1% of the remaining gap per frame and slows as it nears its slot.
    this.emovetime = smovetime + 3000;
    pop();
    this.shue = this.chue;
    // The division happens before the minus one, so 5 peers give (51 - 1) * i, which is hues 0,
    // 50, ... 200.
    this.ehue = (255/peers.size() - 1 ) * (i);
    this.ccolor = color(this.chue,255,255,133);
  }

  void getConnects() {
    String[] result = loadStrings("http://peers.example/peerstuff/getconnects.php?peer=" + this.index + "&total=" + peers.size());
    int[] nums = splitInts(result[0]);
    for (int i = 0; i < nums.length; i+=1) {
      Peer frd = (Peer)peers.get(nums[i]);
      Peer nme = (Peer)peers.get(this.index);
      Connection NewConnection = new Connection(nme, frd,(Bit)testTorrent.bits.get(1));
      if (!nme.knex.contains(frd)) {
        nme.knex.add(frd);
        connections.add(NewConnection);
      }
    }
  }

  //moveSelf does the tweens from start position to end position for the Peers and includes some fangled maths.
  void moveSelf() {
    if (millis() > emovetime) {
      this.cxpos = this.expos;
      this.cypos = this.eypos;
      this.chue = this.ehue;
    } else {
      float pt = (millis() - this.smovetime)/(this.emovetime - this.smovetime);
      float cx =  (this.sxpos * (1 - pt)) + (this.expos * pt);
      float cy =  (this.sypos * (1 - pt)) + (this.eypos * pt);
      float ch =  (this.shue * (1 - pt)) + (this.ehue * pt);
      this.cxpos = cx;
      this.cypos = cy;
      this.chue = ch;
    }
  }

  //drawSelf does the actual drawing of the Peers.
  void drawSelf() {
    fill(this.ccolor);
    stroke(this.myBits.size());
    strokeWeight(1);
    ellipseMode(CENTER);
    ellipse(this.cxpos,this.cypos, 50,50);
    fill(0);
    // The bar is one pixel per bit id, so 28 bits give a 27 pixel bar with bit 27 on its right
    // edge.
    float bSize = testTorrent.bits.size()-1;
    rect(this.cxpos-(bSize/2),this.cypos-5,bSize,10);
    for (int m = 0; m < this.myBits.size(); m+=1) {
      Bit myBit = (Bit)this.myBits.get(m);
      colorMode(HSB);
      stroke(myBit.bitHue,255,255);
      line(this.cxpos-(bSize/2)+myBit.id,this.cypos-5,this.cxpos-(bSize/2)+myBit.id,this.cypos+5);
    }
  }

  Peer(float pce) {
    this.pwait = random(1,9) * 1000;
    this.knex = new ArrayList();
    this.actBits = new ArrayList();
    this.myBits = new ArrayList();
    this.needBits = new ArrayList();
    push();
    translate(width/2,height/2);
    ellipseMode(CENTER);
    rotate(radians(3));
    // New peers move from the centre toward a point 230 pixels out at 3 degrees, over 1250 ms.
    this.expos = screenX(0,230,0);
    this.eypos = screenY(0,230,0);
    this.sxpos = width/2;
    this.sypos = height/2;
    this.smovetime = millis();
    this.emovetime = smovetime + 1250;
    this.percent = pce;
    colorMode(HSB);
    this.lastcheck = millis();
    this.chue = 5;
    pop();
    setupBits();
  }
}
class Kibble {
  float starttime = 0;
  float endtime = 0;
  float big = random(0,4);
}
class Connection {
  int lastdraw;
  Peer from;
  Peer to;
  boolean stream;
  ArrayList kibbles;
  int deadkibbles;
  int speed;
  Bit theBit;

  int getIdxTo() {
    return this.to.index;
  }
  int getIdxFrom() {
    return this.from.index;
  }

  void manageKibbles() {
    // A connection with either end marked for removal stops spawning kibbles. Once the kibbles in
    // flight land, loop completes the transfer.
    if (this.from.removing >= 1 || this.to.removing >= 1) {this.stream = false;} else {
      // The transfer stops after more than 80 kibbles have landed. At one kibble every 300 to 500
      // ms, that takes roughly 24 to 40 seconds.
      if (this.deadkibbles <= 80) {
        if (this.lastdraw < millis() - this.speed) {
          newKibble();
        }
      } else {
        this.stream = false;
      }
    }
    drawKibbles();
  }

  void newKibble() {
    Kibble nK = new Kibble();
    nK.starttime = millis();
    nK.endtime = nK.starttime + 800;
    this.kibbles.add(nK);
    lastdraw = millis();
  }

  void drawKibbles() {
    for (int i = 0; i < this.kibbles.size(); i+=1) {
      Kibble k = (Kibble)this.kibbles.get(i);
      if (millis() > k.endtime) {
        this.kibbles.remove(i);
        i-=1;
        this.deadkibbles+=1;
      } else {
        float pt =  (millis() - k.starttime)/(k.endtime - k.starttime);
        float kx =  (this.from.cxpos  * (1 - pt)) + (this.to.cxpos * pt);
        float ky =  (this.from.cypos  * (1 - pt)) + (this.to.cypos * pt);
        colorMode(HSB);
        fill(this.theBit.bitHue, 255, 255);
        stroke(this.theBit.bitHue, 255, 255);
        strokeWeight(k.big);
        point(kx, ky);
      }
    }
  }

  Connection(Peer from, Peer to, Bit tb) {
    this.theBit = tb;
    this.kibbles = new ArrayList();
    this.from = from;
    this.to = to;
    this.stream = true;
    this.lastdraw = millis();
    this.deadkibbles = 0;
    this.speed = (int)random(300,500);
  }
}

class Bit {
  int id;
  int bitHue;

  Bit(int i, int b) {
    this.id = i;
    this.bitHue = b;
  }
}

class Torrent {
  String name;
  ArrayList bits;

  void describe() {
 }

  Torrent(String n, int b) {
    this.bits = new ArrayList();
    this.name = n;
    for (int i = 0; i < b; i+=1) {
      // Integer division sets the hue step, so 28 bits give 255/28 = 9 and hues 0, 9, ... 243.
      int bitHue = 255/b * i;
      Bit aBit = new Bit(i, bitHue);
      bits.add(aBit);
    }
  }
}
}
