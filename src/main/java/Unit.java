import javax.microedition.lcdui.Graphics;

final class Unit {
   protected boolean serving;
   public int[] pos = new int[3];
   public Unit[] players;
   public int side;
   public int teamId;
   public int control;
   public Unit team;
   private int playerIndex;
   private int action;
   private int actionTimer;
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
   private int[] reactDelay = new int[2];
   private boolean[] keyHeld = new boolean[2];
   private int input;
   // contact box per state: x-min, y-min, x-max, y-max offsets from the body
   private static int[] hitBoxes = new int[]{
      -131072, 65536, 65536, 163840, -131072, 65536, 65536, 163840, -131072, 65536, 65536, 163840, 0, 0, 0, 0, -32768, 98304, 131072, 196608, -131072, 131072, 32768, 196608
   };
   private static int[] stateAnims = new int[]{0, 2, 6, 7, 3, 5};
   private static int[] actionAnims = new int[]{-1, 1, 5, 4, 6, 5};

   private void setup(int playerIndex, int skinIndex) {
      this.playerIndex = playerIndex;
      this.animTick = 0;
      this.animSeq = 0;
      this.skin = Main.unitSkins[skinIndex];
   }

   private void placeInSlot(int slot) {
      this.slot = slot;
      this.reset(Main.slotX(this.team.side, 1), Main.laneZ(slot));
   }

   private void reset(int x, int z) {
      this.pos[0] = x;
      this.pos[1] = 0;
      this.pos[2] = z;
      this.targetX = x;
      this.setState(0);
      this.setAction(0);
   }

   private void moveTo(int slot) {
      int x = Main.slotX(this.team.side, slot);
      if (this.state == 0 || this.state == 1 && this.targetX != x) {
         this.targetX = x;
         this.setState(1);
      }

   }

   private void retreat() {
      if (this.state == 0) {
         this.targetX = Main.slotX(this.team.side, 0);
         this.setState(2);
      }

   }

   public final void resetTarget(int ignored) {
      this.targetX = Main.slotX(this.team.side, 1);
   }

   public final void jump() {
      if (this.state == 0 || this.state == 1) {
         this.setState(4);
      }

   }

   public final void draw(Graphics g) {
      Main.project(this.pos[0], 0, this.pos[2], Main.screenPos);
      int shadow = Main.sprite(17);
      Main.drawFrame(shadow, g, Main.clamp(1 + 2 * this.pos[1] / 131070, 1, 3), Main.screenPos[0] - Main.spriteWidth(shadow) / 2, Main.screenPos[1] - Main.spriteHeight(shadow) / 2);
      Main.project(this.pos[0], this.pos[1], this.pos[2], Main.screenPos);
      int image = Main.animImage(36);
      int anim = Main.animation(38);
      int flip = this.team.side == 1 ? 0 : 2;
      int frame = Main.animFrame(anim, this.animSeq, this.animTick);
      Main.drawAnimFrame(image, g, frame, Main.screenPos[0], Main.screenPos[1], 33, flip, new byte[]{(byte)this.team.palette, 1}, frame == 8 ? 0 : 1, this.skin);
   }

   private void update() {
      switch(this.state) {
      case 1:
         if (this.pos[0] < this.targetX) {
            this.pos[0] = Main.min(this.pos[0] + 18022, this.targetX);
         } else if (this.pos[0] > this.targetX) {
            this.pos[0] = Main.max(this.pos[0] - 18022, this.targetX);
         } else {
            this.setState(0);
         }
         break;
      case 2:
         if (this.pos[0] < this.targetX) {
            this.pos[0] = Main.min(this.pos[0] + 36044, this.targetX);
         } else if (this.pos[0] > this.targetX) {
            this.pos[0] = Main.max(this.pos[0] - 36044, this.targetX);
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
      case 4:
         this.pos[1] += 26214;
         ++this.stateTicks;
         if (this.stateTicks > 5) {
            this.setState(5);
         }
         break;
      case 5:
         this.pos[1] -= 26214;
         ++this.stateTicks;
         if (this.stateTicks > 5) {
            this.setState(this.pos[0] == this.targetX?0:1);
         }
      }

      if (Main.canTouchBall(this)) {
         int hit;
         if ((hit = this.checkContact(Main.ballPos, this.pos, this.state)) != 0) {
            if (Main.chance(Main.powerStat[this.playerIndex])) {
               if (hit == 1) {
                  hit = 6;
               } else if (hit == 2) {
                  hit = 7;
               }
            }

            int z;
            int x;
            if (hit != 1 && hit != 6) {
               if (hit == 3) {
                  x = Main.slotX(Main.otherSide(Main.ballSide()), Main.controllers[this.team.side].chooseSlot(this, Main.oppositeSlot(Main.ballSlot())));
                  z = Main.laneZ(Main.oppositeSlot(Main.ballSlot()));
                  this.setAction(2);
               } else if (hit != 2 && hit != 7) {
                  if (hit == 4) {
                     x = Main.slotX(Main.ballSide(), Main.chance(30)?1:0);
                     z = Main.laneZ(Main.oppositeSlot(Main.ballSlot()));
                     this.setAction(this.state == 2?4:1);
                  } else {
                     x = Main.slotX(Main.otherSide(Main.ballSide()), 0);
                     z = Main.laneZ(Main.ballSlot());
                     this.setAction(2);
                  }
               } else {
                  this.serving = false;
                  x = Main.slotX(Main.otherSide(Main.ballSide()), Main.controllers[this.team.side].chooseSlot(this, Main.oppositeSlot(Main.ballSlot())));
                  z = Main.laneZ(Main.oppositeSlot(Main.ballSlot()));
                  this.setAction(3);
               }
            } else {
               this.serving = false;
               x = Main.slotX(Main.otherSide(Main.ballSide()), Main.controllers[this.team.side].chooseSlot(this, Main.ballSlot()));
               z = Main.laneZ(Main.ballSlot());
               this.setAction(3);
            }

            if ((hit == 6 || hit == 7) && this.team.teamId == 0) {
               Main.onSmash();
            }

            Main.hitBall(this, hit, x, z);
         }
      }

      this.animSeq = this.action != 0?actionAnims[this.action]:stateAnims[this.state];
      this.animTick = (this.animTick + 1) % Main.animLength(Main.animation(38), this.animSeq);
      if (this.action != 0 && --this.actionTimer < 0) {
         this.setAction(0);
      }

   }

   private int checkContact(int[] ball, int[] body, int checkState) {
      if (Main.sideOf(ball[0]) == this.team.side && Main.abs(body[2] - ball[2]) <= 262144) {
         int box = checkState << 2;
         int minX = Main.abs(body[0]) + hitBoxes[box++];
         int minY = body[1] + hitBoxes[box++];
         int maxX = Main.abs(body[0]) + hitBoxes[box++];
         int maxY = body[1] + hitBoxes[box];
         if (Main.between(Main.abs(ball[0]), minX, maxX) && Main.between(ball[1], minY, maxY)) {
            if (this.serving) {
               if (checkState == 4) {
                  return 1;
               }
            } else {
               if (checkState < 4) {
                  return 4;
               }

               if (checkState == 4) {
                  int hit = body[1] > 65535 ? 2 : 3;
                  if (Main.camPhase != 1 && Main.camPhase != 2 && Main.camPhase != 7 && Main.camPhase != 6 || hit != 2 && hit != 3) {
                     return hit;
                  }

                  return 4;
               }

               if (checkState == 5) {
                  if (body[0] == Main.slotX(this.team.side, 0)) {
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

   private void setState(int state) {
      this.state = state;
      this.stateTicks = 0;
      this.animSeq = stateAnims[state];
   }

   private void setAction(int action) {
      this.action = action;
      if (actionAnims[action] != -1) {
         this.actionTimer = Main.animLength(Main.animation(38), actionAnims[action]);
      } else {
         this.actionTimer = 0;
      }

   }

   private int currentSlot() {
      return Main.isSmall(this.pos[0]);
   }

   public final void initTeam(int teamId) {
      this.teamId = teamId;
      Unit first = new Unit();
      first.setup(Main.turnIndex(teamId, 0), Main.index2d(teamId, 0));
      Unit second = new Unit();
      second.setup(Main.turnIndex(teamId, 1), Main.index2d(teamId, 1));
      this.players = new Unit[]{first, second};
      first.team = this;
      second.team = this;
      this.palette = computeDelay(teamId);
   }

   public static final int computeDelay(int index) {
      int value = Main.readValue(33, ResourceCache.bytes(ResourceCache.load(39 + index)));
      ResourceCache.unload(39 + index);
      return value;
   }

   public final int getTeamId() {
      return this.teamId;
   }

   public static final int identity(int value) {
      return value;
   }

   public final void setSide(int side) {
      this.side = side;
      this.players[1].placeInSlot(1);
      this.players[0].placeInSlot(0);
   }

   public final void updatePlayers() {
      this.players[1].update();
      this.players[0].update();
   }

   public final void prepareServe() {
      this.players[1].reset(Main.serveX(this.side), Main.laneZ(1));
      this.players[1].serving = true;
      this.players[0].reset(Main.slotX(this.side, 1), Main.laneZ(0));
   }

   public final void resetPositions() {
      this.players[1].reset(Main.slotX(this.side, 1), Main.laneZ(1));
      this.players[0].reset(Main.slotX(this.side, 1), Main.laneZ(0));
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
            int maxDelay = (minDelay = Main.max(20 * (100 - Main.reactionStat[this.controlledTeam.players[i].playerIndex]) / 100 - 5, 0)) + 10;
            this.reactDelay[i] = Main.random(minDelay, maxDelay);
         }
      }

   }

   public final void serveTick() {
      if (this.control == 0) {
         if (++this.thinkTicks >= 12) {
            Main.startServe();
         }
      } else {
         if (this.input == 32) {
            this.keyHeld[1] = true;
            Main.startServe();
         }

         this.input = 0;
      }

   }

   public final void tossTick() {
      if (this.control == 0) {
         if ((this.evaluate(this.controlledTeam.players[1]) & 1) != 0 && Main.ballTime >= 32768) {
            Main.hitServe();
         }
      } else {
         if (!this.keyHeld[1] && this.input == 32) {
            this.keyHeld[1] = true;
            Main.hitServe();
         }

         this.input = 0;
      }

   }

   public final void think() {
      if (this.control == 0) {
         if (this.controlledTeam.side == Main.sideOf(Main.landingPos[0])) {
            int landingSlot = Main.slotOfZ(Main.landingPos[2]);
            Unit player = this.controlledTeam.players[landingSlot];
            ++this.thinkTicks;
            int options = this.evaluate(player);
            int moves;
            // until the reaction delay runs out, ignore the move options (32 and 64)
            if (((moves = options & ~(this.thinkTicks < this.reactDelay[player.slot] && (Main.lastHitter == null || Main.lastHitter.team != player.team)?96:0)) & 22) != 0 && (Main.touches[player.team.side] >= 2 || Main.coinFlip())) {
               if ((moves & 2) != 0 && ((moves & 20) != 0?Main.chance(Main.blockStat[player.playerIndex]):true)) {
                  if ((moves & 2) != 0) {
                     player.jump();
                  }
               } else if ((moves & 4) != 0) {
                  player.jump();
               } else if ((moves & 16) != 0) {
                  player.jump();
               }
            } else if ((moves & 104) != 0) {
               if ((moves & 8) != 0) {
                  player.jump();
               } else if ((moves & 32) != 0) {
                  int target = Main.isSmall(Main.landingPos[0]);
                  if (player.currentSlot() != target) {
                     player.moveTo(target);
                  }
               } else if ((moves & 64) != 0) {
                  player.retreat();
               }
            }

            return;
         }

         Unit first = this.controlledTeam.players[1];
         Unit second = this.controlledTeam.players[0];
         if (first.state == 0 && second.state == 0) {
            if (first.currentSlot() == second.currentSlot()) {
               first = Main.coinFlip()?first:second;
               first.moveTo(Main.mirrorSlot(first.currentSlot()));
            } else if (Main.coinFlip()) {
               first.moveTo(Main.mirrorSlot(first.currentSlot()));
               second.moveTo(Main.mirrorSlot(second.currentSlot()));
            }
         }
      } else {
         if (this.input == 32) {
            this.keyHeld[1] = true;
            this.controlledTeam.players[1].jump();
         } else if (this.input == 1) {
            this.keyHeld[0] = true;
            this.controlledTeam.players[0].jump();
         }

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

   public final void keyPressed(int key) {
      if (this.control == 1) {
         this.input = GameScreen.keyToAction(key);
      }

   }

   public final int getInput() {
      return this.input;
   }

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
         int released = GameScreen.keyToAction(key);
         if (released == 32) {
            this.keyHeld[1] = false;
         }

         if (released == 1) {
            this.keyHeld[0] = false;
         }
      }

   }

   private int chooseSlot(Unit player, int slot) {
      if (this.control == 0) {
         boolean flip = Main.chance(Main.feintStat[player.playerIndex]);
         int opponentSlot = Main.teams[Main.otherSide(this.controlledTeam.side)].players[slot].currentSlot();
         if (flip) {
            return Main.mirrorSlot(opponentSlot);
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
      if (player.state == 0 || player.state == 1) {
         int[] ball = new int[3];
         int[] body = new int[]{player.pos[0], player.pos[1], player.pos[2]};

         for(int step = 3; step < 6; ++step) {
            Main.ballPositionAt(Main.ballTime + step * Main.ballStep, ball);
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

      int landingSlot = Main.isSmall(Main.landingPos[0]);
      int landingX = Main.slotX(player.team.side, landingSlot);
      if (player.state == 1 || player.state == 0) {
         int[] ball = new int[3];
         int[] body = new int[]{player.pos[0], player.pos[1], player.pos[2]};

         for(int step = 1; step < 40; ++step) {
            Main.ballPositionAt(Main.ballTime + step * Main.ballStep, ball);
            int x = player.pos[0];
            if (player.pos[0] < landingX) {
               x = Main.min(player.pos[0] + step * 18022, landingX);
            } else if (player.pos[0] > landingX) {
               x = Main.max(player.pos[0] - step * 18022, landingX);
            }

            body[0] = x;
            if (player.checkContact(ball, body, 0) == 4) {
               options |= 32;
               break;
            }
         }
      }

      if ((player.state == 1 || player.state == 0) && this.controlledTeam.side == Main.sideOf(Main.landingPos[0]) && Main.abs(player.pos[0]) > Main.abs(landingX)) {
         options |= 64;
      }

      return options;
   }

   private void commandPlayer(int index, int slot) {
      Unit player;
      if ((player = this.controlledTeam.players[index]).pos[0] == Main.slotX(this.controlledTeam.side, 1) && Main.camPhase != 4 && slot == 0 && Main.landingPos[0] == Main.slotX(this.controlledTeam.side, 0) && Main.landingPos[2] == player.pos[2]) {
         player.retreat();
      } else {
         player.moveTo(slot);
      }

   }
}
