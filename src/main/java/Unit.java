/*
 * Models a volleyball side as a team Unit holding two player Units, each pointing back to it
 * through team. A team Unit also acts as a controller. With control 0, think, serveTick, tossTick
 * and planReactions pick moves from predicted ball positions; with control 1 they apply the last
 * key mask stored by keyPressed or setInput. Each player's update advances its movement state,
 * tests the ball against a per-state contact box, passes a hit kind and aim point to
 * Utils.launchBall, then picks the animation. pos holds x, height and z.
 */
import javax.microedition.lcdui.Graphics;

final class Unit {
   /**
    * Set by prepareServe and cleared in update when a hit of kind 1, 6, 2 or 7 is launched; while
    * true, checkContact accepts only a jump contact.
    */
   protected boolean serving;
   public int[] pos = new int[3];
   /**
    * Filled only on team Units by initTeam; index 1 is the player who serves in prepareServe.
    */
   public Unit[] players;
   public int side;
   public int teamId;
   /**
    * 0 means computer-driven and 1 means keys; keyPressed and keyReleased ignore input unless it
    * is 1.
    */
   public int control;
   public Unit team;
   private int playerIndex;
   private int action;
   private int actionTimer;
   /**
    * Player movement state: 0 idle, 1 walking to targetX, 2 fast move to targetX, 3 short
    * recovery, 4 rising jump, 5 falling; it also indexes hitBoxes and stateAnims.
    */
   private int state;
   private int stateTicks;
   private int slot;
   private int targetX;
   private int animSeq;
   private int animTick;
   private int skin;
   private int palette;
   private Unit controlledTeam;
   private int thinkTicks;
   /**
    * Per player, the number of think ticks before the computer may walk or retreat that player;
    * filled by planReactions.
    */
   private int[] reactDelay = new int[2];
   /**
    * Index 1 is the jump key of player 1 and index 0 that of player 0; chooseSlot reads it by a
    * player's slot.
    */
   private boolean[] keyHeld = new boolean[2];
   /**
    * Latest key mask; each tick method consumes it and resets it to 0, so one press acts once.
    */
   private int input;
   // contact box per state: x-min, y-min, x-max, y-max offsets from the body
   private static int[] hitBoxes = new int[]{
      -131072, 65536, 65536, 163840, -131072, 65536, 65536, 163840, -131072, 65536, 65536, 163840, 0, 0, 0, 0, -32768, 98304, 131072, 196608, -131072, 131072, 32768, 196608
   };
   private static int[] stateAnims = new int[]{0, 2, 6, 7, 3, 5};
   /**
    * -1 marks action 0, which has no animation of its own, so the state's animation shows.
    */
   private static int[] actionAnims = new int[]{-1, 1, 5, 4, 6, 5};

   private void setup(int playerIndex, int skinIndex) {
      this.playerIndex = playerIndex;
      this.animTick = 0;
      this.animSeq = 0;
      this.skin = Utils.outfitFrames[skinIndex];
   }

   private void placeInSlot(int slot) {
      this.slot = slot;
      this.reset(Utils.markerPosition(this.team.side, 1), Utils.courtHalf(slot));
   }

   /**
    * Puts the player at ground height, idle and with no action, and sets the target to the
    * position so no walk starts.
    */
   private void reset(int x, int z) {
      this.pos[0] = x;
      this.pos[1] = 0;
      this.pos[2] = z;
      this.targetX = x;
      this.setState(0);
      this.setAction(0);
   }

   private void moveTo(int slot) {
      int x = Utils.markerPosition(this.team.side, slot);
      // Reads as state 0 or (state 1 and a new marker): an idle player always takes the order, a
      // walking player only retargets to a different marker, and a jumping or recovering player
      // ignores it.
      if (this.state == 0 || this.state == 1 && this.targetX != x) {
         this.targetX = x;
         this.setState(1);
      }

   }

   private void retreat() {
      // Only an idle player can start the fast move back to marker 0.
      if (this.state == 0) {
         this.targetX = Utils.markerPosition(this.team.side, 0);
         this.setState(2);
      }

   }

   public final void resetTarget(int ignored) {
      this.targetX = Utils.markerPosition(this.team.side, 1);
   }

   public final void jump() {
      if (this.state == 0 || this.state == 1) {
         this.setState(4);
      }

   }

   public final void draw(Graphics g) {
      Utils.project(this.pos[0], 0, this.pos[2], Utils.projected);
      int shadow = Utils.ensureTile(17);
      // The shadow frame follows height: 0 gives frame 1, 65535 gives 1 + 131070 / 131070 = 2, and
      // 131070 or more is held at 3.
      Utils.drawTile(shadow, g, Utils.clamp(1 + 2 * this.pos[1] / 131070, 1, 3), Utils.projected[0] - Utils.tileWidth(shadow) / 2, Utils.projected[1] - Utils.tileHeight(shadow) / 2);
      Utils.project(this.pos[0], this.pos[1], this.pos[2], Utils.projected);
      int frames = Utils.ensureFrameSet(36);
      int anim = Utils.ensureAnimation(38);
      // Flip value 2 mirrors the sprite for the team not on side 1.
      int flip = this.team.side == 1 ? 0 : 2;
      int frame = Utils.animFrame(anim, this.animSeq, this.animTick);
      Utils.drawFrame(frames, g, frame, Utils.projected[0], Utils.projected[1], Graphics.BOTTOM | Graphics.HCENTER, flip, new byte[]{(byte)this.team.palette, 1}, frame == 8 ? 0 : 1, this.skin);
   }

   private void update() {
      switch(this.state) {
      case 1:
         // Steps 18022 per tick, clamped to land exactly on targetX; arriving drops the player to
         // idle.
         if (this.pos[0] < this.targetX) {
            this.pos[0] = Utils.min(this.pos[0] + 18022, this.targetX);
         } else if (this.pos[0] > this.targetX) {
            this.pos[0] = Utils.max(this.pos[0] - 18022, this.targetX);
         } else {
            this.setState(0);
         }
         break;
      // Twice the walking speed; arriving leads into state 3, which holds four more ticks before
      // idle.
      case 2:
         if (this.pos[0] < this.targetX) {
            this.pos[0] = Utils.min(this.pos[0] + 36044, this.targetX);
         } else if (this.pos[0] > this.targetX) {
            this.pos[0] = Utils.max(this.pos[0] - 36044, this.targetX);
         } else {
            this.setState(3);
         }
         break;
      case 3:
         ++this.stateTicks;
         if (this.stateTicks > 3) {
            this.setState(0);
         }
         break;
      // Rises 26214 per tick; after six ticks stateTicks is 6 and the fall starts at 157284 above
      // the start.
      case 4:
         this.pos[1] += 26214;
         ++this.stateTicks;
         if (this.stateTicks > 5) {
            this.setState(5);
         }
         break;
      // Falls the same six steps back to the start height, then walks on if targetX was not
      // reached.
      case 5:
         this.pos[1] -= 26214;
         ++this.stateTicks;
         if (this.stateTicks > 5) {
            this.setState(this.pos[0] == this.targetX?0:1);
         }
      }

      if (Utils.canHit(this)) {
         int hit;
         if ((hit = this.checkContact(Utils.ball, this.pos, this.state)) != 0) {
            // A power-rating roll upgrades kind 1 to 6 and kind 2 to 7; vibration only follows
            // these two.
            if (Utils.chance(Utils.powerRatings[this.playerIndex])) {
               if (hit == 1) {
                  hit = 6;
               } else if (hit == 2) {
                  hit = 7;
               }
            }

            int z;
            int x;
            // Kinds 1 and 6 aim at the other side at the ball's depth, while kinds 2, 7 and 3 aim
            // at the other side at the other depth, all at a slot picked by the team's controller.
            // Kind 4 stays on the ball's side, at marker 1 for a 30 percent roll and otherwise at
            // marker 0. Kind 5 goes to the other side's marker 0.
            if (hit != 1 && hit != 6) {
               if (hit == 3) {
                  x = Utils.markerPosition(Utils.otherSide(Utils.ballSide()), Utils.controllers[this.team.side].chooseSlot(this, Utils.otherPlayer(Utils.ballDepthSide())));
                  z = Utils.courtHalf(Utils.otherPlayer(Utils.ballDepthSide()));
                  this.setAction(2);
               } else if (hit != 2 && hit != 7) {
                  if (hit == 4) {
                     x = Utils.markerPosition(Utils.ballSide(), Utils.chance(30)?1:0);
                     z = Utils.courtHalf(Utils.otherPlayer(Utils.ballDepthSide()));
                     // A pass made during the fast move uses action 4; any other pass uses action
                     // 1.
                     this.setAction(this.state == 2?4:1);
                  } else {
                     x = Utils.markerPosition(Utils.otherSide(Utils.ballSide()), 0);
                     z = Utils.courtHalf(Utils.ballDepthSide());
                     this.setAction(2);
                  }
               } else {
                  this.serving = false;
                  x = Utils.markerPosition(Utils.otherSide(Utils.ballSide()), Utils.controllers[this.team.side].chooseSlot(this, Utils.otherPlayer(Utils.ballDepthSide())));
                  z = Utils.courtHalf(Utils.otherPlayer(Utils.ballDepthSide()));
                  this.setAction(3);
               }
            } else {
               this.serving = false;
               x = Utils.markerPosition(Utils.otherSide(Utils.ballSide()), Utils.controllers[this.team.side].chooseSlot(this, Utils.ballDepthSide()));
               z = Utils.courtHalf(Utils.ballDepthSide());
               this.setAction(3);
            }

            // Only team 0 triggers vibration.
            if ((hit == 6 || hit == 7) && this.team.teamId == 0) {
               Utils.vibrateIfEnabled();
            }

            Utils.launchBall(this, hit, x, z);
         }
      }

      // An active action's animation overrides the state's; animTick wraps at that animation's
      // length.
      this.animSeq = this.action != 0?actionAnims[this.action]:stateAnims[this.state];
      this.animTick = (this.animTick + 1) % Utils.animLength(Utils.ensureAnimation(38), this.animSeq);
      // setAction set actionTimer to the animation length L, so the action ends after L + 1
      // decrements, counting the tick that set it.
      if (this.action != 0 && --this.actionTimer < 0) {
         this.setAction(0);
      }

   }

   /**
    * Returns 0 for no contact, otherwise a hit kind: 1 serving jump, 4 pass, 2 high or 3 low jump
    * hit, 5 falling hit at marker 0. The ball must be on this team's side and within 262144 in z.
    * x is compared by absolute value, so one box table serves both sides. body and checkState are
    * parameters, so evaluate can test predicted positions.
    */
   private int checkContact(int[] ball, int[] body, int checkState) {
      if (Utils.sideOfX(ball[0]) == this.team.side && Utils.abs(body[2] - ball[2]) <= 262144) {
         // Four ints per state, so state 2 uses entries 8 to 11.
         int box = checkState << 2;
         int minX = Utils.abs(body[0]) + hitBoxes[box++];
         int minY = body[1] + hitBoxes[box++];
         int maxX = Utils.abs(body[0]) + hitBoxes[box++];
         int maxY = body[1] + hitBoxes[box];
         if (Utils.inRange(Utils.abs(ball[0]), minX, maxX) && Utils.inRange(ball[1], minY, maxY)) {
            if (this.serving) {
               if (checkState == 4) {
                  return 1;
               }
            } else {
               // Idle, walking, fast-moving or recovering players make only pass contacts.
               if (checkState < 4) {
                  return 4;
               }

               if (checkState == 4) {
                  // Above 65535 the jump contact is kind 2, otherwise kind 3; since hit is always
                  // 2 or 3 here, match phases 1, 2, 6 and 7 turn both into a pass.
                  int hit = body[1] > 65535 ? 2 : 3;
                  if (Utils.matchPhase != 1 && Utils.matchPhase != 2 && Utils.matchPhase != 7 && Utils.matchPhase != 6 || hit != 2 && hit != 3) {
                     return hit;
                  }

                  return 4;
               }

               if (checkState == 5) {
                  // A falling player gets kind 5 only when standing exactly at marker 0; anywhere
                  // else it is a pass.
                  if (body[0] == Utils.markerPosition(this.team.side, 0)) {
                     return 5;
                  }

                  return 4;
               }
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Restarts stateTicks, which the timed states 3, 4 and 5 count.
    */
   private void setState(int state) {
      this.state = state;
      this.stateTicks = 0;
      this.animSeq = stateAnims[state];
   }

   final void setAction(int action) {
      this.action = action;
      if (actionAnims[action] != -1) {
         this.actionTimer = Utils.animLength(Utils.ensureAnimation(38), actionAnims[action]);
      } else {
         this.actionTimer = 0;
      }

   }

   private int currentSlot() {
      return Utils.distanceZone(this.pos[0]);
   }

   /**
    * Called on the team Unit; builds both players from team stats and outfits, then loads the team
    * palette.
    */
   public final void initTeam(int teamId) {
      this.teamId = teamId;
      Unit first = new Unit();
      first.setup(Utils.statIndex(teamId, 0), Utils.pairIndex(teamId, 0));
      Unit second = new Unit();
      second.setup(Utils.statIndex(teamId, 1), Utils.pairIndex(teamId, 1));
      this.players = new Unit[]{first, second};
      first.team = this;
      second.team = this;
      this.palette = loadTeamSprite(teamId);
   }

   public static final int loadTeamSprite(int index) {
      // Loads block 39 + index, reads a keyed sprite from it and releases the block straight
      // after.
      int value = Utils.loadKeyedSprite(33, BlockCache.getBlock(BlockCache.loadBlock(39 + index)));
      BlockCache.releaseBlock(39 + index);
      return value;
   }

   public final int getTeamId() {
      return this.teamId;
   }

   public static final int iconFrame(int value) {
      return value;
   }

   public final void setSide(int side) {
      this.side = side;
      // Both players stand at marker 1, each at its own court half.
      this.players[1].placeInSlot(1);
      this.players[0].placeInSlot(0);
   }

   public final void updatePlayers() {
      this.players[1].update();
      this.players[0].update();
   }

   public final void prepareServe() {
      // serving stays set until a serve contact clears it, since reset leaves the flag alone.
      this.players[1].reset(Utils.servePosition(this.side), Utils.courtHalf(1));
      this.players[1].serving = true;
      this.players[0].reset(Utils.markerPosition(this.side, 1), Utils.courtHalf(0));
   }

   public final void resetPositions() {
      this.players[1].reset(Utils.markerPosition(this.side, 1), Utils.courtHalf(1));
      this.players[0].reset(Utils.markerPosition(this.side, 1), Utils.courtHalf(0));
   }

   public final void setController(int control, Unit controlledTeam) {
      this.control = control;
      this.controlledTeam = controlledTeam;
   }

   public final void planReactions() {
      if (this.control == 0) {
         this.thinkTicks = 0;

         for(int i = 0; i <= 1; ++i) {
            int minDelay;
            // A lower reflex rating gives a longer delay. Rating 50 gives max(20 * 50 / 100 - 5,
            // 0) = 5, so between 5 and 15 ticks; rating 100 gives 0 to 10.
            int maxDelay = (minDelay = Utils.max(20 * (100 - Utils.reflexRatings[this.controlledTeam.players[i].playerIndex]) / 100 - 5, 0)) + 10;
            this.reactDelay[i] = Utils.randomRange(minDelay, maxDelay);
         }
      }

   }

   public final void serveTick() {
      if (this.control == 0) {
         // The computer swings once 12 serve ticks have passed.
         if (++this.thinkTicks >= 12) {
            Utils.startSwing();
         }
      } else {
         if (this.input == 32) {
            this.keyHeld[1] = true;
            Utils.startSwing();
         }

         this.input = 0;
      }

   }

   public final void tossTick() {
      if (this.control == 0) {
         // The computer hits the toss once a serve contact is predicted and ballTime has reached
         // 32768.
         if ((this.evaluate(this.controlledTeam.players[1]) & 1) != 0 && Utils.ballTime >= 32768) {
            Utils.hitBall();
         }
      } else {
         // A human hit needs a fresh press, because the serve press set keyHeld[1] and only
         // keyReleased clears it.
         if (!this.keyHeld[1] && this.input == 32) {
            this.keyHeld[1] = true;
            Utils.hitBall();
         }

         this.input = 0;
      }

   }

   public final void think() {
      if (this.control == 0) {
         // With the ball heading to this side, the player is chosen by the z of the ball's target.
         if (this.controlledTeam.side == Utils.sideOfX(Utils.ballTarget[0])) {
            int landingSlot = Utils.sideOfZ(Utils.ballTarget[2]);
            Unit player = this.controlledTeam.players[landingSlot];
            ++this.thinkTicks;
            int options = this.evaluate(player);
            int moves;
            // until the reaction delay runs out, ignore the move options (32 and 64)
            if (((moves = options & ~(this.thinkTicks < this.reactDelay[player.slot] && (Utils.lastHitter == null || Utils.lastHitter.team != player.team)?96:0)) & 22) != 0 && (Utils.touchCounts[player.team.side] >= 2 || Utils.randomBoolean())) {
               // Jump options 2, 4 and 16 are acted on only after two or more touches by this
               // side, or on a coin flip; otherwise the pass, walk and retreat options 8, 32 and
               // 64 are tried.
               if ((moves & 2) != 0 && ((moves & 20) != 0?Utils.chance(Utils.reachRatings[player.playerIndex]):true)) {
                  if ((moves & 2) != 0) {
                     player.jump();
                  }
               } else if ((moves & 4) != 0) {
                  player.jump();
               } else if ((moves & 16) != 0) {
                  player.jump();
               }
            } else if ((moves & 104) != 0) {
               // Priority is a passing jump, then a walk to the landing zone when the player is in
               // another zone, then a retreat.
               if ((moves & 8) != 0) {
                  player.jump();
               } else if ((moves & 32) != 0) {
                  int target = Utils.distanceZone(Utils.ballTarget[0]);
                  if (player.currentSlot() != target) {
                     player.moveTo(target);
                  }
               } else if ((moves & 64) != 0) {
                  player.retreat();
               }
            }

            return;
         }

         // With the ball going to the other side, idle players spread out. When both are in the
         // same zone, a random one moves to the flipped zone; otherwise, on a coin flip, both flip
         // zones.
         Unit first = this.controlledTeam.players[1];
         Unit second = this.controlledTeam.players[0];
         if (first.state == 0 && second.state == 0) {
            if (first.currentSlot() == second.currentSlot()) {
               first = Utils.randomBoolean()?first:second;
               first.moveTo(Utils.flipSide(first.currentSlot()));
            } else if (Utils.randomBoolean()) {
               first.moveTo(Utils.flipSide(first.currentSlot()));
               second.moveTo(Utils.flipSide(second.currentSlot()));
            }
         }
      } else {
         // Key 32 jumps player 1 and key 1 jumps player 0, marking that key held.
         if (this.input == 32) {
            this.keyHeld[1] = true;
            this.controlledTeam.players[1].jump();
         } else if (this.input == 1) {
            this.keyHeld[0] = true;
            this.controlledTeam.players[0].jump();
         }

         // Keys 8 and 16 send player 1 to slot 1 or 0, and keys 2 and 4 do the same for player 0.
         if (this.input == 8) {
            this.commandPlayer(1, 1);
         } else if (this.input == 16) {
            this.commandPlayer(1, 0);
         } else if (this.input == 2) {
            this.commandPlayer(0, 1);
         } else if (this.input == 4) {
            this.commandPlayer(0, 0);
         }

         this.input = 0;
      }

   }

   /**
    * The new mask replaces any unread one.
    */
   public final void keyPressed(int key) {
      if (this.control == 1) {
         this.input = GameScreen.keyCodeMask(key);
      }

   }

   public final int getInput() {
      return this.input;
   }

   /**
    * Packs keyHeld[1] as bit 1 and keyHeld[0] as bit 2, the same layout setKeyState reads.
    */
   public final byte getKeyState() {
      return (byte)((this.keyHeld[1]?1:0) | (this.keyHeld[0]?2:0));
   }

   public final void setInput(int input) {
      this.input = input;
   }

   public final void setKeyState(byte keyState) {
      this.keyHeld[1] = (keyState & 1) != 0;
      this.keyHeld[0] = (keyState & 2) != 0;
   }

   public final void keyReleased(int key) {
      if (this.control == 1) {
         int released = GameScreen.keyCodeMask(key);
         if (released == 32) {
            this.keyHeld[1] = false;
         }

         if (released == 1) {
            this.keyHeld[0] = false;
         }
      }

   }

   /**
    * update calls this through Utils.controllers to pick the aim slot. The computer takes the zone
    * of the opposing player at the given depth and, on a speed-rating roll, its Utils.flipSide
    * value. A human aims at slot 1 while that player's jump key is held, and otherwise at slot 0.
    */
   private int chooseSlot(Unit player, int slot) {
      if (this.control == 0) {
         boolean flip = Utils.chance(Utils.speedRatings[player.playerIndex]);
         int opponentSlot = Utils.players[Utils.otherSide(this.controlledTeam.side)].players[slot].currentSlot();
         if (flip) {
            return Utils.flipSide(opponentSlot);
         }

         return opponentSlot;
      }

      if (this.keyHeld[player.slot]) {
         return 1;
      }

      return 0;
   }

   // Returns a bit set of the reactions that fit the ball's coming path.
   private int evaluate(Unit player) {
      int options = 0;
      // The first pass predicts the ball 3 to 6 ticks ahead against a jump started now. The body
      // rises 26214 per step and is tested with the rising box for steps 3 to 5 and the falling
      // box at step 6. Bit 1 is a serve contact, 2 a high hit, 4 a low hit, 8 a pass and 16 a
      // falling hit.
      if (player.state == 0 || player.state == 1) {
         int[] ball = new int[3];
         int[] body = new int[]{player.pos[0], player.pos[1], player.pos[2]};

         for(int step = 3; step < 7; ++step) {
            Utils.ballPositionAt(Utils.ballTime + step * Utils.ballSpeed, ball);
            body[1] = player.pos[1] + step * 26214;
            int contact;
            if ((contact = player.checkContact(ball, body, step > 5 ? 5 : 4)) != 1 && contact != 6) {
               if (contact == 2) {
                  options |= 2;
               } else if (contact == 3) {
                  options |= 4;
               } else if (contact == 4) {
                  options |= 8;
               } else if (contact == 5) {
                  options |= 16;
               }
            } else {
               options |= 1;
            }
         }
      }

      int landingSlot = Utils.distanceZone(Utils.ballTarget[0]);
      int landingX = Utils.markerPosition(player.team.side, landingSlot);
      if (player.state == 1 || player.state == 0) {
         int[] ball = new int[3];
         int[] body = new int[]{player.pos[0], player.pos[1], player.pos[2]};

         // The second pass walks the player toward the landing marker at 18022 per step for up to
         // 39 steps, and sets 32 at the first step where the idle box makes a pass contact.
         for(int step = 1; step < 40; ++step) {
            Utils.ballPositionAt(Utils.ballTime + step * Utils.ballSpeed, ball);
            int x = player.pos[0];
            if (player.pos[0] < landingX) {
               x = Utils.min(player.pos[0] + step * 18022, landingX);
            } else if (player.pos[0] > landingX) {
               x = Utils.max(player.pos[0] - step * 18022, landingX);
            }

            body[0] = x;
            if (player.checkContact(ball, body, 0) == 4) {
               options |= 32;
               break;
            }
         }
      }

      // Bit 64 marks a player standing farther out than the landing marker while the ball comes to
      // this side.
      if ((player.state == 1 || player.state == 0) && this.controlledTeam.side == Utils.sideOfX(Utils.ballTarget[0]) && Utils.abs(player.pos[0]) > Utils.abs(landingX)) {
         options |= 64;
      }

      return options;
   }

   private void commandPlayer(int index, int slot) {
      Unit player;
      // Retreats only for a slot 0 order when the player stands at marker 1, the phase is not 4,
      // and the ball targets marker 0 at the player's own z; otherwise it is a plain move.
      if ((player = this.controlledTeam.players[index]).pos[0] == Utils.markerPosition(this.controlledTeam.side, 1) && Utils.matchPhase != 4 && slot == 0 && Utils.ballTarget[0] == Utils.markerPosition(this.controlledTeam.side, 0) && Utils.ballTarget[2] == player.pos[2]) {
         player.retreat();
      } else {
         player.moveTo(slot);
      }

   }
}
