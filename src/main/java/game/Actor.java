/*
 * Models one on-screen character, player or not, from its stats and frame data through its
 * per-tick drawing, animation and attacks. The constructor reads eleven 16-bit values for its kind
 * from GameMain.actBytes, loads its sprite sheet and frame record, and assigns animation lists to
 * roles according to kind. Each animation list holds 1-based frame numbers ended by a 0. setState
 * picks a list and restarts it, while paint draws the current frame and then advances a state
 * machine that calls setState again when a list runs out. tickCount, frameSlot, screenX and depthY
 * are advanced or computed in paint, so getWidth, getRightEdge and moveWithin see the values from
 * the most recent paint. Damage leaves through GameMain.hitPlayer and GameMain.hitEnemies, both on
 * frames flagged in attackFlags and from any projectile the actor has in flight.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
   Image sprite;
   Image fireSprite;
   /**
    * Current action code. setState writes it, and the big switch in paint dispatches on it.
    */
   public int state = 0;
   /**
    * Vertical offset while airborne. paint adds it to depthY and uses it to scale the shadow, and
    * setState(1) clears it.
    */
   public int jumpHeight;
   public static int jumpMaxHeight = 40;
   int frameIndex;
   public static byte baseSpeed = 6;
   /**
    * Height below which falls and rising slashes may move past their rising frames (see paint
    * states 2 and 10).
    */
   public static byte jumpThreshold = 12;
   public static byte jumpStep = 12;
   int x;
   int y;
   int screenX;
   int screenY;
   /**
    * 4 draws the sprite unmirrored with rightOffsets and sends projectiles toward positive x. Any
    * other value draws it mirrored with leftOffsets.
    */
   byte faceDir = 2;
   byte moveDir;
   /**
    * Serial 0 gets the player-only paths in setState(4), the death slide and the lives handling.
    * The serial is also the key passed to GameMain.queueRemoval.
    */
   int serial;
   /**
    * Incremented once at the start of every paint. Its parity and small thresholds (> 1, > 3) pace
    * most animations, so setState zeroes it wherever a state needs its own timing.
    */
   long tickCount;
   /**
    * Read cursor into GameMain.actBytes, advanced two bytes per readShort.
    */
   int dataPos;
   byte frameCount;
   /**
    * Per-frame arrays from here to leftOffsets are indexed by the 0-based frameSlot.
    */
   byte[] widths;
   byte[] heights;
   byte[] rightOffsets;
   byte[] yOffsets;
   byte[] leftOffsets;
   int[] sourceX;
   int[] sourceY;
   byte[] boxWidths;
   byte[] boxHeights;
   byte[] boxRightX;
   byte[] boxYs;
   byte[] boxLeftX;
   byte[] attackWidths;
   byte[] attackHeights;
   byte[] attackRightX;
   byte[] attackYs;
   byte[] attackLeftX;
   byte[] idleSeq;
   byte[] walkSeq;
   byte[] attackSeq;
   byte[] combo2Seq;
   byte[] combo3Seq;
   byte[] jumpSeq;
   byte[] fallSeq;
   byte[] airAttackSeq;
   byte[] castSeq;
   byte[] risingSlashSeq;
   byte[] chargeSeq;
   byte[] specialSeq;
   byte[] hurtSeq;
   byte[] deathSeq;
   byte[] pickupSeq;
   byte[] knockdownSeq;
   byte[] combo4Seq;
   byte[] fireSeq;
   byte[] riseSeq;
   /**
    * Sequence now playing: 1-based frame numbers followed by a 0 terminator, indexed by
    * frameIndex.
    */
   byte[] currentSeq;
   /**
    * One flag per frame. A flagged frame deals damage on every paint that shows it.
    */
   boolean[] attackFlags;
   /**
    * 0-based frame computed from currentSeq at the top of each paint. Hit, width and edge lookups
    * read it.
    */
   byte frameSlot;
   int speed = 2;
   LevelData levelData;
   /**
    * Per-frame attachment data: how many extra pieces to draw, their 1-based piece numbers, and
    * their offsets for the unmirrored and mirrored cases.
    */
   byte[] subCounts;
   byte[][] subFrames;
   byte[][] subXs;
   byte[][] subYs;
   byte[][] subMirrorXs;
   byte pieceCount;
   int[] pieceSrcX;
   int[] pieceSrcY;
   byte[] pieceW;
   byte[] pieceH;
   /**
    * Foot line used for shadows, blood, vertical hit overlap and drop placement. paint recomputes
    * it.
    */
   int depthY;
   int timer;
   int aggression;
   /**
    * True while this actor has a projectile in flight. paint moves, draws and hit-tests it until
    * it leaves the screen.
    */
   boolean spawned;
   int projectileX;
   int projectileY;
   byte projectileFacing;
   /**
    * Ticks of blinking in state 16. Each tick toggles visible before the death is resolved.
    */
   int blinkTimer = 11;
   int barTimer;

   int kind;
   int team;
   int health;
   int shownHealth;
   int maxHealth;
   int power;
   int reach;
   /**
    * From the actor table. Index 0 feeds cast, 1 the rising slash, and 2 the charge and most
    * projectiles.
    */
   int[] skillDamage = new int[4];
   byte boxX;
   byte boxY;
   byte boxWidth;
   byte boxHeight;
   int step;
   boolean airAttack;
   boolean flipped;
   /**
    * 4 means no splash. Setting it to 0 starts a four-tick blood animation in paint.
    */
   int bloodFrame = 4;
   boolean wasHit = false;
   /**
    * Damage carried by flagged attack frames. setState sets it for each attack type.
    */
   int shotPower;
   boolean visible;
   int count = 5;
   /**
    * Only the player path in state 16 spends lives.
    */
   int lives = 3;
   /**
    * Set in reset from the first idle frame. Teams 5 never get it.
    */
   byte marginWidth;

   /**
    * Loads stats, graphics and animation lists for actor kind type. serial identifies this
    * instance.
    */
   public Actor(int type, int serial) {
      this.serial = serial;
      this.kind = type;
      // Each kind has a 22-byte record (eleven shorts) after a 2-byte header. For type 3 the
      // cursor starts at 68 and ends at 90, which is the start of type 4's record.
      this.dataPos = 2 + type * 22;
      this.readShort(); // first word of the record is skipped
      // Record order after the skipped word: team, hit points, step, reach, power, four skill
      // damages, aggression.
      this.team = this.readShort();
      int hitPoints = this.readShort();
      this.shownHealth = hitPoints;
      this.maxHealth = hitPoints;
      this.health = hitPoints;
      this.step = this.readShort();
      this.reach = this.readShort();
      this.power = this.readShort();
      this.skillDamage[0] = this.readShort();
      this.skillDamage[1] = this.readShort();
      this.skillDamage[2] = this.readShort();
      this.skillDamage[3] = this.readShort();
      this.aggression = this.readShort();
      // Kinds 6, 7, 8 and 19, and kinds with kind % 11 of 1 or 4 (1, 4, 12, 15), read their sprite
      // from pakArchive. All others read from sharedPak.
      ImageArchive archive = this.kind == 8 || this.kind== 7 || this.kind == 6||this.kind % 11 == 1||this.kind==19||this.kind%11==4?GameMain.pakArchive:GameMain.sharedPak;
      String name = GameMain.actFiles[type];
      if(this.kind==0){ // player
    	  // The player sprite is always created straight from pakArchive, whatever archive was
    	  // picked above.
    	  sprite = GameMain.pakArchive.createImage("/"+name+".png");
      }else{if(this.kind>=12&&this.kind<=16){// sprites with a separate palette
    	  sprite = GameMain.loadCachedImageWithPalette(archive, "/" + name + ".png", "/" + name + ".plt");
      }else{
    	  sprite = GameMain.loadCachedImage(archive, "/" + name + ".png");
      }}
      // Frame data is looked up first in pakArchive and, if that yields null, in sharedPak.
      if(GameMain.pakArchive!=null){levelData=GameMain.loadCharData(GameMain.pakArchive,name);}
      if(levelData==null){levelData=GameMain.loadCharData(GameMain.sharedPak,name);}
      if (levelData != null) {
         // All per-frame arrays below are shared references to the loaded record's arrays, not
         // copies made here.
         this.frameCount = this.levelData.frameCount;
         this.boxX = this.levelData.hitboxX;
         this.boxY = this.levelData.hitboxY;
         this.boxWidth = this.levelData.hitWidth;
         this.boxHeight = this.levelData.hitHeight;
         this.sourceX = this.levelData.imageX;
         this.sourceY = this.levelData.imageY;
         this.widths = this.levelData.frameWidth;
         this.heights = this.levelData.frameHeight;
         this.rightOffsets = this.levelData.drawX;
         this.yOffsets = this.levelData.drawY;
         this.leftOffsets = this.levelData.flippedDrawX;
         this.boxWidths = this.levelData.box1Width;
         this.boxHeights = this.levelData.box1Height;
         this.boxRightX = this.levelData.box1X;
         this.boxYs = this.levelData.box1Y;
         this.boxLeftX = this.levelData.flippedBox1X;
         this.attackWidths = this.levelData.box2Width;
         this.attackHeights = this.levelData.box2Height;
         this.attackRightX = this.levelData.box2X;
         this.attackYs = this.levelData.box2Y;
         this.attackLeftX = this.levelData.flippedBox2X;
         this.subCounts = this.levelData.attachmentCount;
         this.subFrames = this.levelData.attachmentPiece;
         this.subXs = this.levelData.attachmentX;
         this.subYs = this.levelData.attachmentY;
         this.subMirrorXs = this.levelData.flippedAttachmentX;
         this.pieceCount = this.levelData.pieceCount;
         this.pieceSrcX = this.levelData.pieceImageX;
         this.pieceSrcY = this.levelData.pieceImageY;
         this.pieceW = this.levelData.pieceWidth;
         this.pieceH = this.levelData.pieceHeight;
      }

      this.attackFlags = new boolean[this.frameCount];

      for(int i = 0; i < this.frameCount; ++i) {
         this.attackFlags[i] = false;
      }
      byte[][] seqArr =new byte[levelData.animationCount][10];
      byte[][] sequences =levelData.animations;
      // The record's animation list order differs by kind, so this switch maps positions to roles.
      // Roles a kind doesn't list stay null, and setState must not select them for that kind.
      switch(type) {
      case 1:
      case 12:
          this.idleSeq = sequences[0];
          this.walkSeq = sequences[1];
          this.attackSeq = sequences[2];
          this.hurtSeq = sequences[3];
          this.deathSeq = sequences[4];
          this.knockdownSeq = sequences[5];
          break;
      case 2:
      case 4:
      case 6:
      case 7:
      case 13:
      case 15:
          this.idleSeq = sequences[0];
          this.walkSeq = sequences[1];
          this.attackSeq = sequences[2];
          this.castSeq = sequences[3];
          this.hurtSeq = sequences[4];
          this.deathSeq = sequences[5];
          this.knockdownSeq = sequences[6];
          break;
      case 3:
      case 5:
      case 14:
      case 16:
          this.idleSeq = sequences[0];
          this.walkSeq = sequences[1];
          this.attackSeq = sequences[2];
          this.chargeSeq = sequences[3];
          this.hurtSeq = sequences[4];
          this.deathSeq = sequences[5];
          this.knockdownSeq = sequences[6];
          break;
      case 8:
          this.idleSeq = sequences[0];
          this.walkSeq = sequences[1];
          this.attackSeq = sequences[2];
          this.chargeSeq = sequences[3];
          this.hurtSeq = sequences[4];
          this.deathSeq = sequences[5];
          this.fireSeq = sequences[6];
          this.riseSeq = sequences[7];
          // Only kind 8 loads the two-cell fire image that paint uses for its projectile.
          this.fireSprite = GameMain.pakArchive.createImage("/fire.png");
          break;
      case 9:
      case 10:
      case 17:
      case 18:
      case 21:
          this.idleSeq = sequences[0];
          this.deathSeq = sequences[1];
          break;
      case 11:
          this.walkSeq = sequences[0];
          break;
      case 19:
          this.idleSeq = sequences[0];
          break;
      case 20:
          this.idleSeq = sequences[0];
          this.walkSeq = sequences[1];
          this.attackSeq = sequences[2];
          this.hurtSeq = sequences[3];
          this.deathSeq = sequences[4];
          break;
      case 0:
          this.idleSeq = sequences[0];
          this.walkSeq = sequences[1];
          this.attackSeq = sequences[2];
          this.combo2Seq = sequences[3];
          this.combo3Seq = sequences[4];
          this.jumpSeq = sequences[5];
          this.fallSeq = sequences[6];
          this.airAttackSeq = sequences[7];
          this.castSeq = sequences[8];
          this.risingSlashSeq = sequences[9];
          this.chargeSeq = sequences[10];
          this.specialSeq = sequences[11];
          this.hurtSeq = sequences[12];
          this.deathSeq = sequences[13];
          this.pickupSeq = sequences[14];
          this.knockdownSeq = sequences[15];
          this.combo4Seq = sequences[16];
      }

      // The record's own frame flags become the attack flags, and the record reference is then
      // dropped so only the extracted arrays stay referenced by this actor.
      this.attackFlags = this.levelData.frameFlag;
      this.levelData = null;
      System.out.println(Runtime.getRuntime().freeMemory());
      try{
      // A failure in reset is logged and the constructor still returns the actor.
      this.reset();}catch(Exception ex){
          GameMain.logException(ex);
      }
   }

   // Reads a big-endian unsigned 16-bit value from the actor table.
   private int readShort() {
      byte high = GameMain.actBytes[this.dataPos];
      this.dataPos++;
      byte low = GameMain.actBytes[this.dataPos];
      this.dataPos++;
      // Masking with 255 stops sign extension of negative bytes. High 0x01 and low byte -12 (0xF4)
      // give 256 + 244 = 500.
      return (high & 255) << 8 | low & 255;
   }

   /**
    * Switches to the sequence for action and records it in state. frameIndex is zeroed first, so
    * even the early returns below leave the current sequence restarted at frame 0 with state
    * unchanged.
    */
   public void setState(byte action) {
      this.frameIndex = 0;
      switch(action) {
      case 0:
          this.currentSeq = this.idleSeq;
          // Actors with no health left idle with hurtSeq instead of idleSeq.
          if(this.health<=0){this.currentSeq=this.hurtSeq;}
          break;
      case 1:
          this.jumpHeight=0;
          this.currentSeq = this.jumpSeq;
          break;
      case 2:
          this.currentSeq = this.fallSeq;
          this.frameIndex = 0;
          this.tickCount=0;
          break;
      case 3:
          this.currentSeq = this.walkSeq;
          break;
      case 4:
      case 8:
          // The player (serial 0) starts a basic attack only from idle. Other actors may start it
          // from any state.
          if(this.serial==0&&this.state!=0){return;}
          this.currentSeq = this.attackSeq;
          // Cases 4 and 8 share one sequence and deal the table's power, with tickCount zeroed so
          // paint's "> 3" wind-up is measured from here.
          this.shotPower = this.power;
          this.tickCount = 0L;

          break;
      case 5:
          // Combo steps start only from idle.
          if(this.state!=0){return;}
          this.currentSeq = this.combo2Seq;
          break;
      case 6:
          if(this.state!=0){return;}
          this.currentSeq = this.combo3Seq;
          break;
      case 7:
          if(this.state!=0){return;}
          this.currentSeq = this.combo4Seq;
          break;
      case 9:
          this.currentSeq = this.castSeq;
          // Skill attacks set their damage from skillDamage. Only the cast also restarts
          // tickCount.
          this.shotPower = this.skillDamage[0];
          this.tickCount=0L;
          break;
      case 10:
          this.currentSeq = this.risingSlashSeq;
          this.shotPower = this.skillDamage[1];
          break;
      case 11:
          this.currentSeq = this.chargeSeq;
          this.shotPower = this.skillDamage[2];
          break;
      case 12:
          // Only the special move resets timer.
          this.timer = 0;
          this.currentSeq = this.specialSeq;
          break;
      case 13:
          this.currentSeq = this.hurtSeq;
          this.bloodFrame = 0;
          // Landing states fold the vertical offset held in jumpHeight into y, so the actor stays
          // where it was last drawn.
          this.y+=this.jumpHeight;
          this.jumpHeight = 0;
          this.tickCount = 0L;
          break;
     case 14:
          this.currentSeq = this.deathSeq;
          if(this.team!=4){
        	  this.bloodFrame = 0;
          }
          this.y+=this.jumpHeight;
          this.jumpHeight = 0;
          break;
      case 15:
          this.currentSeq = this.knockdownSeq;
          this.bloodFrame = 0;
          this.y+=this.jumpHeight;
          this.jumpHeight = 0;
          break;
      case 16:
          this.currentSeq = this.deathSeq;
          // Resumes the death sequence near its end: frame 6 for team 6, frame 5 otherwise.
          if(this.team==6){this.frameIndex=6;}else{this.frameIndex=5;}
          break;
      case 17:
          this.currentSeq = this.pickupSeq;
          this.tickCount=0L;
          break;
      case 18:this.currentSeq = this.fireSeq;break;
      case 19:
          this.currentSeq = this.riseSeq;
          // The rise sequence makes the actor visible again, undoing the hiding done at the end of
          // the fire sequence.
          this.visible=true;
          break;
      }

      // state is written last, so paint sees the new code together with the new sequence.
      this.state = action;
   }

   /**
    * Puts the actor in its starting pose and facing. The player and team 4 face 4, and team 5
    * starts in the walk state.
    */
   public void reset() {
      if(this.kind == 0 || this.team == 4) {
         this.faceDir = 4;
      }

      if(this.team != 5) {
         this.setState((byte)0);
         // marginWidth is the width of the first idle frame. The player's charge trail is placed
         // from it.
         this.marginWidth = this.widths[this.idleSeq[0] - 1];
      } else {
         this.setState((byte)3);
      }

      // Position is zeroed after the state change, so any placement has to be done after reset
      // returns.
      this.y = 0;
      this.x = 0;
      this.visible = true;
   }

   /**
    * Draws the actor at (viewX, viewY) offsets, then, outside game states 18 and 110, runs blood,
    * projectile, state and damage logic for one tick. The caller must call it once per frame for
    * animation to advance.
    */
   public void paint(Graphics graphics, int viewX, int viewY) {
      ++this.tickCount;
      // Sequence entries are 1-based, so frame number 3 selects slot 2 of every per-frame array.
      this.frameSlot = (byte)(this.currentSeq[this.frameIndex] - 1);
      this.screenY = this.y + viewY + this.yOffsets[this.frameSlot];
      // jumpHeight acts as a height offset here, so the foot line rises or falls with it.
      this.depthY = this.y + this.boxY + this.jumpHeight;
      // Off-screen actors are still drawn while showing an attack frame.
      if(this.visible && (GameMain.isSpriteOnScreen(this) || this.attackFlags[this.frameSlot])) {
        // shadow under the actor
        if(this.team!=4&&(this.state==1||this.state==2||this.state==10||this.state==14||this.state==15||this.team==5||(this.kind==8&&this.state!=14)||this.team==6)){
        	// The shadow shrinks and shifts as jumpHeight grows. At jumpHeight 20 it is 4 px narrower,
        	// 2 px lower and 2 px flatter, and moved 2 px right.
        	int shadowX = this.boxX + this.x + viewX + this.jumpHeight / 10;
            int shadowWidth = this.boxWidth - this.jumpHeight / 5;
            // During death and knockdown the shadow is doubled in width and, when facing right,
            // extends behind the actor.
            if (this.state == 14 || this.state == 15) {
               // Facing 4 with shadowX 100 and width 20 gives an ellipse from 80 spanning 40 px.
               // Otherwise it starts at 100 and spans 40 px.
               int adjusted = this.faceDir;
               if(adjusted == 4) {
                  adjusted = shadowX - shadowWidth;
               } else {
                  adjusted = shadowX;
               }

               shadowX = adjusted;
               shadowWidth <<= 1;
            }

            graphics.setColor(0);
            // The ellipse drops by jumpHeight/20 and flattens by jumpHeight/10 as the actor rises.
            graphics.fillArc(shadowX, this.depthY + viewY + this.jumpHeight / 20, shadowWidth, this.boxHeight - this.jumpHeight / 10, 0, 360);
         }

         if(this.faceDir == 4) {
            this.screenX = viewX + this.x + this.rightOffsets[this.frameSlot];
            GameMain.drawRegion(graphics, this.sprite, this.sourceX[this.frameSlot], this.sourceY[this.frameSlot], this.widths[this.frameSlot], this.heights[this.frameSlot], 0, this.screenX, this.screenY, 0);
            // Attachment pieces are placed from x and y directly, not from the frame's draw
            // offset, and use the same mirroring as the body.
            if(this.subCounts[this.frameSlot] != 0) {
               for(int piece = 0; piece < this.subCounts[this.frameSlot]; ++piece) {
                  int pieceIndex = this.subFrames[this.frameSlot][piece] - 1;
                  GameMain.drawRegion(graphics, this.sprite, this.pieceSrcX[pieceIndex], this.pieceSrcY[pieceIndex], this.pieceW[pieceIndex], this.pieceH[pieceIndex], 0, viewX + this.x + this.subXs[this.frameSlot][piece], viewY + this.y + this.subYs[this.frameSlot][piece], 0);
               }
            }
         } else {
            this.screenX = viewX + this.x + this.leftOffsets[this.frameSlot];
            // Transform 2 mirrors the region horizontally, which is why the mirrored draw offsets
            // are used here.
            GameMain.drawRegion(graphics, this.sprite, this.sourceX[this.frameSlot], this.sourceY[this.frameSlot], this.widths[this.frameSlot], this.heights[this.frameSlot], 2, this.screenX, this.screenY, 0);
            if(this.subCounts[this.frameSlot] != 0) {
               for(int piece = 0; piece < this.subCounts[this.frameSlot]; ++piece) {
                  int pieceIndex = this.subFrames[this.frameSlot][piece] - 1;
                  GameMain.drawRegion(graphics, this.sprite, this.pieceSrcX[pieceIndex], this.pieceSrcY[pieceIndex], this.pieceW[pieceIndex], this.pieceH[pieceIndex], 2, viewX + this.x + this.subMirrorXs[this.frameSlot][piece], viewY + this.y + this.subYs[this.frameSlot][piece], 0);
               }
            }
         }
      }

      // In game states 18 and 110 the actor is still drawn, but nothing below runs, so animation,
      // projectiles and damage are frozen.
      if(GameMain.gameState != 18 && GameMain.gameState != 110) {
         // bloodFrame runs from 0 to 4. Each paint draws the next 18x24 cell of bloodImage and
         // advances it, so a splash lasts four ticks and 4 means none.
         if(this.bloodFrame < 4) {
            // Height of the splash above the foot line: 42 by default, 70 for team 6, and 25 for
            // kinds with kind % 11 == 1, which takes precedence over team 6.
            int bloodOffsetY = 42;
            if(this.team == 6) {
               bloodOffsetY = 70;
            }

            if(this.kind % 11 == 1) {
               bloodOffsetY = 25;
            }

            if(this.faceDir == 4) {
               this.screenX = viewX + this.x + this.rightOffsets[this.frameSlot];
               // The mirrored splash sits 6 px right of the frame's draw position instead of 2.
               GameMain.drawRegion(graphics, GameMain.bloodImage, 18 * this.bloodFrame, 0, 18, 24, 0, this.screenX + 2, this.depthY - bloodOffsetY, 0);
            } else {
               this.screenX = viewX + this.x + this.leftOffsets[this.frameSlot];
               GameMain.drawRegion(graphics, GameMain.bloodImage, 18 * this.bloodFrame, 0, 18, 24, 2, this.screenX + 6, this.depthY - bloodOffsetY, 0);
            }

            ++this.bloodFrame;
         }

         if(this.spawned) {
        	 int projSrcX = 0;
        	 int projSrcY = 0;
        	 int projWidth = 0;
        	 int projHeight = 0;
        	 // Projectile damage is skillDamage[2], except the kind % 11 == 5 shot outside the charge
        	 // state, which uses power.
        	 int projDamage = this.skillDamage[2];
        	 int projOffsetY = 0;
             int projSpeed = 10;

            if(this.kind == 8) {
               projSpeed = 15;
               projOffsetY = -35;
               projWidth = 26;
               projHeight = 20;
               // The fire cell alternates by tickCount parity between source x 0 and 26. faceDir &
               // 2 is 0 for facing 4 (unmirrored) and 2 (mirrored) otherwise, and anchor 20 is
               // TOP|LEFT.
               GameMain.drawRegion(graphics, this.fireSprite, (int)(this.tickCount & 1L) * 26, 0, 26, 20, this.faceDir & 2, this.projectileX + viewX, this.projectileY + viewY + projOffsetY, 20);
            } else {
               // Kinds not matched below draw and hit with a zero-sized region.
               if(this.kind % 11 == 3) {
                  projSrcX = 102;
                  projSrcY = 105;
                  projWidth = 18;
                  projHeight = 9;
                  projOffsetY = -5;
               } else if(this.kind % 11 == 5) {
                  projSpeed = 18;
                  if(this.state == 11) {
                     projSrcX = 122;
                     projSrcY = 131;
                     projWidth = 40;
                     projHeight = 10;
                     projOffsetY = -23;
                  } else {
                     projSrcX = 0;
                     projSrcY = 136;
                     projWidth = 43;
                     projHeight = 6;
                     projOffsetY = -20;
                     projDamage = this.power;
                  }
               }

               GameMain.drawRegion(graphics, this.sprite, projSrcX, projSrcY, projWidth, projHeight, this.faceDir & 2, this.projectileX + viewX, this.projectileY + viewY + projOffsetY, 20);
            }

            // The hit test compares this actor's foot band with the player's, not the projectile's
            // position, so it works like a lane check before the rectangle test in hitPlayer.
            if(GameMain.overlapsVertically(this.depthY, this.boxHeight, GameMain.player.depthY, GameMain.player.boxHeight)) {
               GameMain.hitPlayer(this.projectileX, this.projectileY + projOffsetY, projWidth, projHeight, projDamage, this.team);
            }

            // Direction is fixed by projectileFacing at launch, so turning the actor does not
            // steer a shot already fired. Kind 8's fire also sinks 4 px per tick.
            this.projectileX += this.projectileFacing == 4?projSpeed:-projSpeed;
            if(this.kind == 8) {
               this.projectileY += 4;
            }

            // With a screen 240 px wide and a 43 px shot, the shot ends once its screen x passes
            // 240 or goes below -43. A charge (state 11), or a kind % 11 == 5 actor in state 8,
            // then returns to idle.
            if(this.projectileX + viewX > GameMain.screenWidth || this.projectileX + viewX < -projWidth) {
               this.spawned = false;
               if(this.state == 11 || this.kind % 11 == 5 && this.state == 8) {
                  this.setState((byte)0);
               }
            }
         }

         switch(this.state) {
         // Idle advances every fourth tick, or every tick for teams 6 and 7. Being idle also
         // clears any pending air attack.
         case 0:if(this.team != 6 && this.team != 7) {
                if((this.tickCount & 3L) == 0L) {
                   ++this.frameIndex;
                }
             } else {
                ++this.frameIndex;
             }

             this.airAttack = false;
             break;
         // Looking two entries ahead stops the jump animation on its second-to-last frame. For
         // [a,b,c,0] it holds on b, and the terminator reset below never fires.
         case 1:if(this.jumpSeq[this.frameIndex + 2] > 0) {
                ++this.frameIndex;
             }
             break;
         // While airAttack is set during a fall, the air attack sequence plays every other tick.
         // When it ends, the fall resumes at frame 2.
         case 2:if(this.airAttack && this.airAttackSeq[this.frameIndex] > 0) {
                this.currentSeq = this.airAttackSeq;
                if((this.tickCount & 1L) == 0L) {
                   if(this.airAttackSeq[this.frameIndex + 1] != 0) {
                      ++this.frameIndex;
                   } else {
                      this.airAttack = false;
                      this.frameIndex = 2;
                      this.currentSeq = this.fallSeq;
                   }
                }
             } else {
                if(this.fallSeq[this.frameIndex + 2] > 0) {
                   ++this.frameIndex;
                }

                // The fall advances past its rising frames only once jumpHeight drops below
                // jumpThreshold (12).
                if(this.fallSeq[this.frameIndex + 1] > 0 && this.jumpHeight - jumpThreshold < 0) {
                   ++this.frameIndex;
                   this.tickCount = 0L;
                }
             }
             break;
         // Walking advances every other tick and loops, except for kind 6, which goes idle at the
         // end of its walk.
         case 3:if((this.tickCount & 1L) == 0L) {
                ++this.frameIndex;
             }

             if(this.currentSeq[this.frameIndex] == 0 && this.kind == 6) {
                this.setState((byte)0);
             }
             break;
         case 4:
         case 5:
         case 6:
         case 7:
             // Pre-incrementing before the terminator test means these attacks advance every tick
             // and return to idle as soon as the next entry is 0.
             if(this.currentSeq[++this.frameIndex] == 0) {
                this.setState((byte)0);
             }
             break;
         case 8:if(this.kind % 11 == 5) {
                // This kind waits past tick 3, then steps to frame 2 and launches one shot from
                // its right edge when facing 4, or from 40 px behind x otherwise.
                if(this.frameIndex < 2 && this.tickCount > 3L) {
                   ++this.frameIndex;
                }

                if(this.frameIndex == 2 && !this.spawned) {
                   this.spawned = true;
                   this.projectileX = this.faceDir == 4?this.x + this.getRightEdge():this.x - 40;
                   this.projectileY = this.y;
                   this.projectileFacing = this.faceDir;
                }
             } else if(this.kind == 7) {
                // Kind 7 advances every tick after tick 3 and lunges 3 px on frames 5 and 6.
                if(this.tickCount > 3L) {
                   ++this.frameIndex;
                }

                if(this.frameIndex == 5 || this.frameIndex == 6) {
                   GameMidlet.gameScreen.moveActor(this, this.faceDir, 3);
                }
             } else if(this.kind == 20) {
                ++this.frameIndex;
                GameMidlet.gameScreen.moveActor(this, this.faceDir, 5);
                if(this.attackSeq[this.frameIndex] == 0) {
                   this.setState((byte)0);
                }
             } else {
                // Other kinds advance on even ticks after tick 3, or from the first even tick for
                // kind % 11 == 2.
                if((this.tickCount & 1L) == 0L && (this.tickCount > 3L || this.kind % 11 == 2)) {
                   ++this.frameIndex;
                }

                if(this.kind % 11 == 3 && this.frameIndex > 0) {
                   GameMidlet.gameScreen.moveActor(this, this.faceDir, 4);
                }

                if(this.kind % 11 == 2) {
                   // The kind % 11 == 2 lunge slows after frame 4: 5 px up to frame 4, then 5 - 2
                   // = 3 px on frame 6.
                   GameMidlet.gameScreen.moveActor(this, this.faceDir, 5 - (this.frameIndex > 4?this.frameIndex - 4:0));
                }

                if(this.attackSeq[this.frameIndex] == 0) {
                   this.setState((byte)0);
                }
             }
             break;
         case 9:if(this.kind == 0) {
                // The player ends the cast on its last frame by looking one entry ahead. Other
                // kinds advance each tick after tick 3 until they hit the terminator.
                if(this.castSeq[this.frameIndex + 1] > 0) {
                   ++this.frameIndex;
                } else {
                   this.setState((byte)0);
                }
             } else if(this.tickCount > 3L?this.castSeq[++this.frameIndex] == 0:false) {
                this.setState((byte)0);
             }
             break;
         // The first three rising-slash frames play one per tick. Later frames wait until
         // jumpHeight is below jumpThreshold.
         case 10:if(this.frameIndex < 3) {
                ++this.frameIndex;
             } else if(this.jumpHeight - jumpThreshold < 0 && this.risingSlashSeq[this.frameIndex + 1] > 0) {
                ++this.frameIndex;
                this.tickCount = 0L;
             }
             break;
         case 11:if(this.kind == 0) {
                if(this.chargeSeq[this.frameIndex + 1] > 0) {
                   ++this.frameIndex;
                   // At charge frame 4 the player starts a trail 30 px beyond marginWidth, 22 px
                   // above the foot line, stepping 12 px per tick in the facing direction.
                   if(this.frameIndex == 4) {
                      GameMain.waveActive = true;
                      GameMain.waveY = this.depthY - 22;
                      if(this.faceDir == 4) {
                         GameMain.waveX = this.x + this.marginWidth + 30;
                         GameMain.waveSpeed = 12;
                      } else {
                         GameMain.waveX = this.x - this.marginWidth - 30;
                         GameMain.waveSpeed = -12;
                      }
                   }
                } else {
                   this.setState((byte)0);
                }
             } else if(this.kind % 11 == 3 || this.kind == 8) {
                if(this.frameIndex < 2) {
                   ++this.frameIndex;
                }

                if(this.frameIndex == 2) {
                   if(!this.spawned) {
                      this.spawned = true;
                   }
                }
             } else if(this.kind % 11 == 5) {
                if(this.frameIndex < 4) {
                   ++this.frameIndex;
                }

                if(this.frameIndex == 4 && !this.spawned) {
                   this.spawned = true;
                }
             }
             break;
         case 12:if(this.currentSeq[++this.frameIndex] == 0) {
                this.setState((byte)0);
             }
             break;
         // setState(13) zeroes tickCount, so the push happens on tick 1. The first even tick (2)
         // returns to idle.
         case 13:if(this.kind != 0 && this.tickCount == 1L) {
                if(GameMain.player.faceDir == 4) {
                   GameMidlet.gameScreen.moveActor(this, 4, 5);
                } else {
                   GameMidlet.gameScreen.moveActor(this, 2, 5);
                }
             }

             if((this.tickCount & 1L) == 0L) {
                this.setState((byte)0);
             }
             break;
         case 14:
        	 // Team 6 plays death every tick, and others every third tick.
        	 if(this.team==6){
        	 ++this.frameIndex;
        	 }else if(this.tickCount % 3L == 0L) {
                ++this.frameIndex;
             }

             // While dying the player slides 2 px per tick; other actors slide 1 px.
             if(this.serial == 0) {
                if(!this.flipped) {
                   GameMidlet.gameScreen.movePlayer(4, 2);
                } else {
                   GameMidlet.gameScreen.movePlayer(2, 2);
                }
             } else {
                if(this.team == 1) {
                   // Bosses (team 1) reverse off either screen edge, but only in the first three
                   // death frames.
                   if(this.screenX < 0&&this.frameIndex<3) {
                      this.flipped = true;
                      this.faceDir = 2;
                   }

                   if(this.screenX > GameMain.screenWidth - 10&&this.frameIndex<3) {
                      this.flipped = false;
                      this.faceDir = 4;
                   }
                }

                // flipped decides which way the body slides while dying.
                if(this.flipped) {
                   GameMidlet.gameScreen.moveActor(this, 4, 1);
                } else {
                   GameMidlet.gameScreen.moveActor(this, 2, 1);
                }
             }

             if(this.deathSeq[this.frameIndex] == 0) {
                // At the end of death the actor switches to state 16, which restarts near the
                // sequence's end for blinking and removal.
                this.setState((byte)16);
                if(this.kind != 0&&this.kind != 8) {
                   if(!GameMain.fightMode) {
                      // Pickups spawned: 1 for kind 9, 10 for kind 21, maxHealth/50 for team 1 and
                      // maxHealth/30 otherwise, so 300 max health gives 6 for a boss and 10 for
                      // others.
                      int particleCount = 0;
                      if(this.kind == 9) {
                         particleCount = 1;
                      } else if(this.kind == 21) {
                         particleCount = 10;
                      } else if(this.team == 1) {
                         particleCount = this.maxHealth / 50;
                      } else {
                         particleCount = this.maxHealth / 30;
                      }

                      // Starting at 38 with 4 particles fills slots 38, 39, 0 and 1 and leaves
                      // particleIndex at 2, one past the last slot written.
                      int start = GameMain.particleIndex;

                      // particles live in a ring buffer of 40 slots
                      for(int i = start; i < start + particleCount; ++i) {
                         GameMain.particleIndex = i % 40;
                         GameMain.projectiles[GameMain.particleIndex] = new Projectile(this.x + this.boxX + this.boxWidth / 2, this.y + this.boxY - 10);
                      }

                      ++GameMain.particleIndex;
                      if(this.team != 4) {
                         ++GameMain.kills;
                         ++GameMain.killCount;
                         // A checkpoint opens when kills reaches its threshold. A 0 threshold
                         // never opens, so the index stops advancing there.
                         if(GameMain.kills >= GameMain.checkpointKills[GameMain.checkpointIndex]&&GameMain.checkpointKills[GameMain.checkpointIndex]!=0) {
                            GameMain.checkpointActive[GameMain.checkpointIndex] = true;
                            ++GameMain.checkpointIndex;
                            GameMain.goArrowTimer = 5;
                         }
                      }
                   }
                }
             }
             break;
         // Knockdown advances on even ticks but never onto the terminator, and slides the actor 1
         // px per tick during its first six frames.
         case 15:if((this.tickCount & 1L) == 0L && this.knockdownSeq[this.frameIndex + 1] != 0) {
                ++this.frameIndex;
             }

             if(this.frameIndex < 6) {
                if(this.kind == 0) {
                   if(!this.flipped) {
                      GameMidlet.gameScreen.movePlayer(4, 1);
                   } else {
                      GameMidlet.gameScreen.movePlayer(2, 1);
                   }
                } else if(this.flipped) {
                   GameMidlet.gameScreen.moveActor(this, 4, 1);
                } else {
                   GameMidlet.gameScreen.moveActor(this, 2, 1);
                }
             }

             // Knockdown waits for the terminator. Odd serials also wait for every fourth global
             // frame, which staggers their return to idle.
             if(this.knockdownSeq[this.frameIndex + 1] == 0 && ((GameMain.frameCounter & 3) == 0 || (this.serial & 1) == 0)) {
                this.setState((byte)0);
             }
             break;
         case 16:
        	 if(this.team == 1) {
        		 // While a boss is in its final state, frameDelay is set to 70 on every tick.
        		 GameMain.frameDelay = 70;
        	 }

        	 // After the blink ends, the outcome depends on who died: the player spends a life,
        	 // team 4 objects drop loot and vanish, and others are removed.
        	 if(this.blinkTimer > 0) {
        		 --this.blinkTimer;
        		 this.visible = !this.visible;
        	 } else if(this.serial == 0) {
        		 // In fight mode the player's death ends the game at once, without spending lives.
        		 if(GameMain.fightMode){
        			 GameMain.showGameOver();
        			 return;
        		 }
        		 --this.lives;
        		 this.health = this.maxHealth;
        		 this.blinkTimer = 11;
        		 // With lives left the player is restored to full health, a fresh blink count and
        		 // idle, and pendingStart is raised.
        		 if(this.lives <= 0) {
        			 GameMain.showGameOver();
        		 } else {
        			 GameMain.pendingStart = true;
        			 this.setState((byte)0);
        		 }
            }else if(this.team==4){
            	   if(this.kind==10||this.kind==17||this.kind==18){
            		   // The unsigned shift keeps the roll non-negative. Its low bit picks one of
            		   // two drop types: 2 or 3 for kind 10, 4 or 5 for kind 17, and 0 or 1 for
            		   // kind 18.
            		   int roll = GameMain.random.nextInt() >>> 1;
            		   if(this.kind==10){
            			   GameMain.dropType[GameMain.dropCount]=(roll&1)+2;
           			}
                       if(this.kind==17){
                		   GameMain.dropType[GameMain.dropCount]=(roll&1)+4;
        		   }
                       if(this.kind==18){
                    	   GameMain.dropType[GameMain.dropCount]=roll&1;
                       }
                       GameMain.dropActive[GameMain.dropCount] = true;
        			   GameMain.dropX[GameMain.dropCount] = this.x;
        			   // The drop appears at the actor's x, 16 px above its foot line.
        			   GameMain.dropY[GameMain.dropCount] = this.depthY - 16;
        			   ++GameMain.dropCount;
            	}
            	this.visible=false;
            	++GameMain.otherKillCount;
            	GameMain.queueRemoval(this.serial);
            }else{
        		// Outside fight mode an actor is removed only once shownHealth reaches 0. While it
        		// stays positive the actor remains in state 16 and this check repeats every tick.
        		if(this.shownHealth <= 0 || GameMain.fightMode) {
        			if(!GameMain.fightMode) {GameMain.queueRemoval(this.serial);}

        			// A defeated boss ends the fight-mode match or clears the stage. Kind 8
        			// instead unlocks the fifth stage.
        			if(this.team == 1) {
        				if(GameMain.fightMode){GameMidlet.gameScreen.showStageClear();return;}
        				if(this.kind == 8) {
        					GameMain.bossVisibleSet = false;
        					GameMidlet.gameScreen.unlockFifthStage();
        				}else {
        					GameMain.bossVisibleSet = false;
        					GameMain.showStageClear();
        				}
        			}
        		}
        	 }
        	 break;
        	 // setState(17) zeroes tickCount, so the pickup lasts until tick 2.
        	 case 17:if(this.tickCount > 1L) {
         		this.setState((byte)0);
         	}
         	break;
        	// The fire sequence plays every other tick and hides the actor when it ends.
        	case 18:if((this.tickCount & 1L) == 0L) {
                ++this.frameIndex;
             }

             if(this.currentSeq[this.frameIndex] == 0) {
                this.visible = false;
             }
             break;
        	case 19:
                // Rising plays every other tick and returns to idle at its terminator.
                if((this.tickCount & 1L) == 0L) {
                   ++this.frameIndex;
                }

                if(this.currentSeq[this.frameIndex] == 0) {
                   this.setState((byte)0);
                }
                break;
         }

         // Any state that pushes frameIndex to 10 or more is forced to idle. Otherwise reaching a
         // terminator wraps to frame 0, which loops idle and walk.
         if(this.frameIndex >= 10) {
            this.setState((byte)0);
         } else if(this.currentSeq[this.frameIndex] == 0) {
            this.frameIndex = 0;
         }

         // frames flagged as attacks deal damage
         if(this.attackFlags[this.frameSlot]) {
            if(this.kind != 0) {
               // Teams 5 and 7 always hit with their base power, whatever attack set shotPower.
               if(this.team == 5 || this.team == 7) {
                  this.shotPower = this.power;
               }

               // Only living non-player actors in the player's depth band can hit the player. The
               // attack box is chosen by facing, like the sprite.
               if(this.health > 0 && GameMain.overlapsVertically(this.depthY, this.boxHeight, GameMain.player.depthY, GameMain.player.boxHeight)) {
                  if(this.faceDir == 4) {
                     GameMain.hitPlayer(this.attackRightX[this.frameSlot] + this.x, this.attackYs[this.frameSlot] + this.y, this.attackWidths[this.frameSlot], this.attackHeights[this.frameSlot], this.shotPower, this.team);
                  } else {
                     GameMain.hitPlayer(this.attackLeftX[this.frameSlot] + this.x, this.attackYs[this.frameSlot] + this.y, this.attackWidths[this.frameSlot], this.attackHeights[this.frameSlot], this.shotPower, this.team);
                  }
               }
            } else if(this.faceDir == 4) {
               // The player's attack frames test its attack box against enemies.
               GameMain.hitEnemies(this.attackRightX[this.frameSlot] + this.x, this.attackYs[this.frameSlot] + this.y, this.attackWidths[this.frameSlot], this.attackHeights[this.frameSlot], false);
            } else {
               GameMain.hitEnemies(this.attackLeftX[this.frameSlot] + this.x, this.attackYs[this.frameSlot] + this.y, this.attackWidths[this.frameSlot], this.attackHeights[this.frameSlot], false);
            }
         }

      }
   }

   /**
    * Moves one step in direction dir only if it stays within the bounds. It uses screenX and width
    * from the last paint, and minY and maxY are not consulted.
    */
   public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
      switch(dir) {
      case 1:
          this.move(dir);
          break;
      // Moving toward positive x needs the right edge plus a 12 px margin to stay below maxX.
      case 2:if(this.screenX + this.getWidth() + 12 < maxX) {
             this.move(dir);
          }
          break;
      // Moving toward negative x needs 15 px clear of minX and x greater than step, so with step
      // 6, x = 6 stays put and x = 7 moves to 1.
      case 4:if(this.screenX - 15 > minX&&this.x>this.step) {
             this.move(dir);
          }
          break;
      case 6:
          this.move(dir);
      }

   }

   /**
    * Direction 1 adds step to y, 6 subtracts it, 2 adds step to x, and 4 subtracts it. Other
    * values do nothing.
    */
   public void move(int dir) {
      switch(dir) {
      case 1:this.y += this.step;
          break;
      case 2:this.x += this.step;
          break;
      case 4:this.x -= this.step;
          break;
      case 6:this.y -= this.step;
      }

   }

   /**
    * Only the codes 1, 2, 4 and 6 change moveDir. Any other value leaves it as it was.
    */
   public void setDirection(int dir) {
      switch(dir) {
      case 1:
          this.moveDir = 1;
          break;
      case 2:
          this.moveDir = 2;
          break;
      case 4:
          this.moveDir = 4;
          break;
      case 6:
          this.moveDir = 6;
      }

   }

   /**
    * Sets moveDir to the opposite of dir: 1 and 6 swap, and 2 and 4 swap.
    */
   public void turn(int dir) {
      switch(dir) {
      case 1:
          this.setDirection(6);
          break;
      case 2:
          this.setDirection(4);
          break;
      case 4:
          this.setDirection(2);
          break;
      case 6:
          this.setDirection(1);
      }

   }

   /**
    * Width of the frame drawn by the last paint, not of the current sequence's next frame.
    */
   public int getWidth() {
	   return this.widths[this.frameSlot];
   }

   /**
    * Right side of the current frame relative to x: width 30 with draw offset -10 gives 20. The
    * offset set matches the facing used for drawing.
    */
   public int getRightEdge() {
      if(this.faceDir == 4) {
    	  return this.widths[this.frameSlot] + this.rightOffsets[this.frameSlot];
      }else{
    	  return this.widths[this.frameSlot] + this.leftOffsets[this.frameSlot];
      }
   }

   // True when the given rectangle intersects this actor's hitbox.
   public boolean intersects(int left, int top, int width, int height) {
      // Edges are strict, so touching counts as no hit. With the hitbox at 100 and 20 px wide, a
      // rectangle starting at 120 fails because 120 < 120 is false.
      return left + width > this.x + this.boxX && left < this.x + this.boxX + this.boxWidth && top + height > this.y + this.boxY && top < this.y + this.boxY + this.boxHeight;
   }
}
