/*
 * Runs the whole game on one full-screen MIDP canvas: the constructor loads the title art, menu
 * and music, then starts a thread whose run() ticks every frameDelay milliseconds. Each tick
 * updates the current state (loading bar, play simulation, story animation), waits out the rest of
 * the frame and requests a repaint. paint() draws that state, but it also advances many animation
 * counters and fires state changes, so drawing is part of the game logic. keyPressed turns keys
 * into keyAction codes and script steps. Play and cutscene code share the static camera, the
 * actors and pendingObjects vectors, and the phase/dialogStep script counters. startLevel must
 * run, at loadProgress 80, before PLAY can be drawn, since it creates the hero, scene and sprite
 * sheets.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extends Canvas for drawing and key events and implements Runnable for its own frame thread.
 * run() holds the object's monitor except while it waits between frames. handleAction is the only
 * other synchronized method, so hero input from keys cannot interleave with a frame's update.
 * paint and the rest of keyPressed are not synchronized.
 */
public class GameCanvas extends Canvas implements Runnable {

   /**
    * State codes held in the state field; setState stores one and zeroes stateTimer, and both
    * paint and run switch on it. Play starts in STATE_MUSIC_PROMPT, not STATE_LOGO.
    */
   public static final byte STATE_LOGO = 0;

   public static final byte STATE_MENU = 1;

   public static final byte STATE_LOADING = 2;

   public static final byte STATE_PLAY = 3;

   public static final byte STATE_GAME_MENU = 4;

   public static final byte STATE_PAUSE = 5;

   public static final byte STATE_CONTINUE_ASK = 6;

   public static final byte STATE_WIN = 7;

   public static final byte STATE_MUSIC_PROMPT = 8;

   public static final byte STATE_STORY = 9;

   public static final byte STATE_INTRO = 10;

   public static final byte STATE_EXIT = 11;

   /**
    * Values 48 to 57 are the ASCII digits '0' to '9', the codes MIDP reports for number keys, so
    * keyPressed can compare its raw keyCode with these directly.
    */
   public static final byte KEY_NUM0 = 48;

   public static final byte KEY_NUM1 = 49;

   public static final byte KEY_NUM2 = 50;

   public static final byte KEY_NUM3 = 51;

   public static final byte KEY_NUM4 = 52;

   public static final byte KEY_NUM5 = 53;

   public static final byte KEY_NUM6 = 54;

   public static final byte KEY_NUM7 = 55;

   public static final byte KEY_NUM8 = 56;

   public static final byte KEY_NUM9 = 57;

   /**
    * Negative codes for arrows, fire and soft keys, compared raw in keyPressed and handleAction. A
    * direction's number key and arrow key are always tested together, so either one works.
    */
   public static final byte KEY_UP = -1;

   public static final byte KEY_DOWN = -2;

   public static final byte KEY_LEFT = -3;

   public static final byte KEY_RIGHT = -4;

   public static final byte KEY_FIRE = -5;

   public static final byte KEY_SOFT_LEFT = -6;

   public static final byte KEY_SOFT_RIGHT = -7;

   MainMIDlet midlet;

   static boolean debugMode = true;

   /**
    * run() loops only while this stays false; it is static, so it is shared by every canvas.
    */
   static boolean stopped = false;

   /**
    * True when music is muted. The loading screen, pause resume and intro pause the player right
    * after starting a track whenever this is set. The music prompt, the main menu and the in-game
    * menu change it.
    */
   static boolean soundOff = false;

   /**
    * Screen size assumed by all layout. CENTER_X and CENTER_Y are separate literals equal to half
    * of it, so changing a size also means changing its centre.
    */
   static int SCREEN_WIDTH = 240;

   static int SCREEN_HEIGHT = 320;

   static int CENTER_X = 120;

   static int CENTER_Y = 160;

   /**
    * World-to-screen offset: actors, effects and world-anchored HUD marks are drawn at their
    * position minus these. updateCamera clamps cameraX to [mapLeft, mapRight - SCREEN_WIDTH] and
    * cameraY to [-320, -160]. Cutscenes in drawDialog move them directly.
    */
   static int cameraX;

   static int cameraY = -160;

   /**
    * Target milliseconds per frame for run(). The chapter 1 and chapter 2 endings drop it to 20 so
    * their result count-up plays faster, and set it back to 80 when they load the next stage.
    */
   long frameDelay = 80L;

   /**
    * Frames since the last setState, or since a script zeroed it. run() adds one per frame and
    * wraps it to 0 after 1000; timed cutscene steps compare it with counts such as 20, 30 or 130.
    */
   int stateTimer = 0;

   int state = STATE_MUSIC_PROMPT;

   /**
    * Code of the last direction or fire key: 2 up, 8 down, 4 left, 6 right, 5 fire; keyReleased
    * sets it to 0. updateHero reads it every frame, so holding a key keeps the hero walking until
    * release.
    */
   public int keyAction;

   Font font;

   Image logoImage;

   Image titleImage = null;

   Image musicIcon;

   Image menuBackground;

   /**
    * Ten images read from /LogoData. Index 0 is the intro backdrop, 1 to 8 are the animated pieces
    * in drawIntro, and 9 is shown on the music prompt. startLevel releases the array when the
    * first story page loads.
    */
   Image[] logoFrames = new Image[10];

   int[] tempValues = new int[6];

   MainMenuScreen menu;

   /**
    * Filled width of the loading bar in pixels, grown by 4 per frame from 0 to SCREEN_WIDTH. The
    * value 80 is the moment run() calls startLevel.
    */
   int loadProgress;

   /**
    * What the loading screen prepares: 0 a story page, 1 a level started fresh, 2 a level restored
    * from the save record. It selects the branch in startLevel and the state entered when the bar
    * is full.
    */
   int loadType;

   SoundPlayer soundPlayer;

   /**
    * ARGB colour passed to GraphicsUtil.fillTranslucent by drawFade; fadeStep selects the next
    * value each frame.
    */
   int fadeColor = 0;

   int fadeStep;

   /**
    * Story artwork sheet from /UIData, built for loadType 0 and released when the story fades into
    * a level.
    */
   AnimationSheet levelSprites;

   /**
    * Index of the story page in GameScript.dialogues. Odd pages follow a finished chapter and run
    * straight into the next page; even pages end by loading a level; 12 shows the win screen.
    */
   int stage;

   /**
    * Story text mode: -1 while run() plays the four-step picture animation, 0 while rows are
    * revealed one by one, 1 while the whole page is shown.
    */
   int subState = -1;

   /**
    * Row of textBox being revealed; textIndex / 4 * 4 is the first row of the current four-row
    * page.
    */
   int textIndex;

   WrappedText textBox;

   int introStep;

   /**
    * Clip width of each revealed row: grows by 10 up to 160, then is set to 180 to mark the row
    * finished. A fresh array is made for every page.
    */
   int[] textShift = new int[4];

   /**
    * Top of the text when a whole page is drawn. It drops by 80, four 20-pixel rows, per page, so
    * the current page lands in the 80-pixel window at y 200.
    */
   int textY = 200;

   /**
    * Chapter 0 to 6. Together with section and subStep it indexes GameScript.mapLayouts and
    * eventScripts and chooses every chapter-specific branch.
    */
   int chapter;

   int section;

   /**
    * Sheets for the current chapter, built by startLevel. Slot 2 always comes from /002Data and
    * supplies sequence 22, drawn while grenadeActive, and sequence 23, drawn for every blast.
    */
   AnimationSheet[] chapterSprites;

   /**
    * Level backdrop built by startLevel; its frameWidth and frameHeight bound the camera and the
    * cutscene pans.
    */
   ActorAnimation scene;

   ActorAnimation secondaryScene;

   Actor hero;

   /**
    * Set when fire is pressed in combo actions 13 to 15 after their first step. When the action
    * ends, updateHero chains to the next action instead of returning to idle.
    */
   boolean shotQueued;

   AnimationSheet hudSprite;

   AnimationSheet numberSprite;

   /**
    * Money on the HUD. Kills and pickups add to it, and paint turns each 5000 into a life.
    */
   int coins = 0;

   /**
    * x, y, width and height of the health bar, taken in startLevel from frame 0 of hudSprite;
    * mpBarRect holds the same for the second bar.
    */
   int[] hpBarRect;

   int[] mpBarRect;

   /**
    * In-game menu page: -1 the item list, 0 the help text, 1 the return-to-main-menu question.
    */
   int menuMode = -1;

   /**
    * Highlighted item, stored as the hudSprite frame drawn for it: 6 resume, 7 or 8 sound on or
    * off, 9 help, 10 quit to the main menu.
    */
   int menuIndex = 6;

   /**
    * Help panel: 0 opening, 1 shown and scrollable, 2 closing. helpAnim is the panel size, 0 to
    * 12.
    */
   int helpState = 0;

   int helpAnim = 0;

   WrappedText helpText = null;

   AnimationSheet sparkSprites;

   /**
    * Frame of the effect drawn above the hero in action 21, cycling 0 to 3; every landed hit in
    * updateEnemy or updateToughEnemy restarts it.
    */
   int flagFrame;

   /**
    * Actors created but not yet active. sortActors moves each one into actors once its x lies
    * strictly inside the screen.
    */
   Vector pendingObjects;

   /**
    * Active actors, updated by run() and drawn in list order by paint; sortActors keeps them
    * ordered by y.
    */
   Vector actors;

   Random random;

   /**
    * Horizontal limits of the current area, read from the mapLayouts row for subStep; updateCamera
    * widens them when the next area opens.
    */
   int mapLeft;

   int mapRight;

   /**
    * Row of mapLayouts for the area the hero is in. Rows hold left bound, right bound and the kill
    * count that opens the next row.
    */
   int subStep;

   AnimationSheet comboSprite;

   /**
    * Enemies finished in this section. It is compared with column 2 of the area row to open the
    * next area, and with fixed counts in spawnActors and the scripts.
    */
   int eventCount;

   int comboFrame;

   /**
    * Combo banner: 0 hidden, 1 sliding in, 2 sliding out.
    */
   int comboState = 0;

   int comboCount;

   /**
    * Left edge of the combo banner: SCREEN_WIDTH when hidden, SCREEN_WIDTH - 80 when fully in.
    */
   int comboX = GameCanvas.SCREEN_WIDTH;

   /**
    * Frames since the last landed hit; once it passes 5, updateHero starts the banner sliding out.
    */
   int comboTimer;

   boolean levelDone;

   int arrowFrame;

   /**
    * Step of the chapter's script. drawDialog and keyPressed read it; they advance it, as do run()
    * and updateCamera.
    */
   int phase;

   /**
    * While true, run() skips all play updates and paint calls drawDialog, so the script owns the
    * camera and the actors. It starts true, so each level opens with its intro.
    */
   boolean dialogActive = true;

   /**
    * Sub-step inside a phase, mostly for the mission box: grow, wait for keys, shrink.
    */
   int dialogStep = 0;

   /**
    * Height of the mission box, changed by 30 per frame; 10 is its resting value.
    */
   int dialogHeight = 10;

   /**
    * fadeActive makes paint draw the fade over the menu or story. drawFade sets fadeDone to 1 on
    * its last step, and the caller clears both.
    */
   boolean fadeActive;

   int fadeDone;

   /**
    * Set by updateCamera when the last area of a section is cleared; drawWipe then sweeps wipeX
    * across the screen and loads the next section.
    */
   boolean wipeActive;

   int wipeX;

   /**
    * Light hits the hero has taken. When a hurt reaction ends with this above five, the hero is
    * knocked down instead of recovering.
    */
   int bumpCount;

   Actor boss;

   /**
    * Hits landed on tough enemies; once above five, a hurt tough enemy counterattacks with action
    * 1.
    */
   int sideHitCount;

   Vector extraObjects;

   /**
    * Set by health pickups. paint floats a short label over the hero for six frames, with a
    * different middle glyph for A and for B.
    */
   boolean effectPlayA;

   boolean effectPlayB;

   int effectFrame;

   /**
    * Sheet for portraits, the lives icon, the extra-life effect and the boss name plates.
    */
   AnimationSheet dialogSprite;

   /**
    * Slide-in frame 0 to 3 of cutscene portraits. paint also uses it to time the extra-life
    * effect.
    */
   int dialogFrame;

   int unusedCounter;

   /**
    * Which line of a multi-line exchange is showing.
    */
   int dialogIndex;

   int lives = 3;

   /**
    * Weapon in hand, kept as an Actor whose action is the item code 16, 17 or 19 and whose
    * hitsLeft counts remaining uses; null when bare-handed.
    */
   Actor carriedItem;

   /**
    * Set by handleAction when a weapon pickup is taken; updateHero reads and clears them when the
    * pickup action 25 ends.
    */
   boolean hasItem17;

   boolean hasItem16;

   boolean hasItem18;

   boolean hasItem19;

   /**
    * Grenade explosion in world coordinates; paint plays its 7 frames and then clears the flag.
    */
   boolean grenadeActive;

   int grenadeX;

   int grenadeY;

   int grenadeFrame;

   /**
    * Separate frame counters for the explosions drawn in the chapter 0 ending cutscene.
    */
   int blastFrameA;

   int blastFrameB;

   int blastFrameC;

   /**
    * Tops of the upper and lower letterbox bars that close a chapter. From -160 and 320 they move
    * 10 pixels per frame and meet after 16 frames, at 0 and 160.
    */
   int wipeTop = -160;

   int wipeBottom = 320;

   boolean bigHitDone;

   /**
    * Explosion position in world coordinates; blastActive stays true while its 18 frames play.
    */
   int blastX;

   int blastY;

   boolean blastActive;

   int blastFrame;

   /**
    * Save record opened in the constructor. load() returns chapter, section, health, mp, lives and
    * coins at indices 0 to 5, the order store writes them.
    */
   SaveData save;

   /**
    * Set while the hero is knocked down; blocks enemy attacks until invincibleTimer passes 26.
    */
   boolean invincible;

   int invincibleTimer;

   boolean unusedFlag = false;

   /**
    * Real counts for the result screen: deaths come from updateHero, extra lives from the
    * 5000-coin conversion in paint.
    */
   int deathCount;

   int extraLifeCount;

   int helpScroll = 0;

   int labelLeftX;

   int labelRightX = GameCanvas.SCREEN_WIDTH;

   /**
    * Values shown on the result screen, counted up one step per frame by drawMissionResult.
    */
   int statKills;

   int statScore;

   int statExtraLives;

   int statDeaths;

   /**
    * Set by hideNotify. While true, run() skips updates and paint shows only a resume prompt.
    */
   boolean paused;

   /**
    * Builds the title, logo and menu resources, starts the title tune, then starts the frame
    * thread. The thread is started last, after every field it reads is set. The menu receives the
    * midlet argument directly, because this.midlet is assigned only afterwards.
    */
   public GameCanvas(MainMIDlet midlet) {
      this.setFullScreenMode(true);
      this.menuBackground = GraphicsUtil.loadImage("/other/MAIN.png");
      this.musicIcon = GraphicsUtil.loadImage("/other/music.png");
      this.titleImage = GraphicsUtil.loadImage("/other/006.png");
      ResourceReader logoReader = new ResourceReader();
      logoReader.open("/LogoData");

      for(int i = 0; i < this.logoFrames.length; ++i) {
         this.logoFrames[i] = logoReader.getImage(i);
      }

      ResourceReader menuReader = new ResourceReader();
      menuReader.open("/menuData");
      AnimationSheet menuSheet = new AnimationSheet(menuReader, 0);
      this.menu = new MainMenuScreen(menuSheet, midlet);
      this.soundPlayer = new SoundPlayer();
      // Passes 1 for the title tune, where level and story music pass -1; keyPressed uses the same
      // values when resuming from a pause.
      this.soundPlayer.play("/mid/tiger.mid", 1);
      // Face 0, style 0 and size 8 are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
      this.font = Font.getFont(0, 0, 8);
      this.midlet = midlet;
      this.save = new SaveData("KangRi");
      (new Thread(this)).start();
   }

   /**
    * Clears to white and draws the current state. Many branches also advance frame counters,
    * finish animations and change state here, so those effects happen once per repaint. run() asks
    * for one repaint per frame.
    */
   protected void paint(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.setFont(this.font);
      // Anchor 17 is HCENTER | TOP, centring the resume prompt on the screen. The prompt is the
      // only thing drawn while paused.
      if (this.paused) {
         graphics.setColor(0);
         graphics.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff01", CENTER_X, CENTER_Y, 17);
         return;
      }
      switch(this.state) {
      case STATE_LOGO:
         // Logo on black for 12 frames, then 12 frames of the white clear, since drawBlank draws
         // nothing. After that the music prompt takes over.
         if (this.stateTimer < 12) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.drawImage(this.logoImage, CENTER_X, CENTER_Y, 3);
            break;
         }
         if (this.stateTimer < 24) {
            this.drawBlank(graphics);
            break;
         }
         this.drawBlank(graphics);
         this.setState(STATE_MUSIC_PROMPT);
         break;
      case STATE_MENU:
         graphics.drawImage(this.menuBackground, CENTER_X, CENTER_Y, 3);
         this.menu.paint(graphics);
         // Once the fade finishes, the menu art is released, the story tune replaces the menu
         // music, and loading starts with the current loadType, which is 0 at the start of a game.
         if (this.fadeActive) {
            this.drawFade(graphics);
            if (this.fadeDone == 1) {
               this.menuBackground = null;
               this.menu = null;
               this.fadeActive = false;
               this.fadeDone = 0;
               this.soundPlayer.stop();
               this.soundPlayer.play("/mid/0.mid", -1);
               this.setState(STATE_LOADING);
            }
         }
         break;
      case STATE_LOADING: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(16777215);
         // The white 4-pixel track spans the screen. The clip limits the red drawBar to
         // loadProgress pixels, and the clip is reset before the outline and text are drawn.
         graphics.fillRect(0, SCREEN_HEIGHT - 40, SCREEN_WIDTH, 4);
         graphics.setClip(0, SCREEN_HEIGHT - 40, this.loadProgress, 4);
         GraphicsUtil.drawBar(graphics, 16711680, 0, SCREEN_HEIGHT - 40, SCREEN_WIDTH, 4, 1);
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(16446917);
         graphics.drawRect(0, SCREEN_HEIGHT - 40, SCREEN_WIDTH - 1, 4);
         // Example: loadProgress 120 of 240 gives 120 * 100 / 240 = 50 percent.
         int percent = this.loadProgress * 100 / SCREEN_WIDTH;
         graphics.drawString("\u52a0\u8f7d\u4e2d ...  " + percent + "%", SCREEN_WIDTH / 2 - 30, SCREEN_HEIGHT - 60, 0);
         // Only level loads show the chapter title, with the section numbered from 1.
         if (this.loadType != 1 && this.loadType != 2) {
            break;
         }
         graphics.setColor(16711680);
         GameScript script = new GameScript();
         String title = "\u3010 " + script.chapterTitles[this.chapter] + "  -  " + (this.section + 1) + " \u3011";
         graphics.drawString(title, CENTER_X - this.font.stringWidth(title) / 2, CENTER_Y, 0);
         break;
      }
      case STATE_PLAY:
      case STATE_GAME_MENU: {
         // Backdrop first, then actors in their y-sorted list order, then HUD, banners, boss bar,
         // menu, dialog and wipe, each on top of the one before.
         this.scene.draw(graphics);
         for(int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            actor.draw(graphics);
            // For the first three frames of an actor's hurt reaction, a spark is drawn whose sheet
            // row depends on the hero's attack: 16 row 0, 21 row 4, 12/20/26 row 3, any other row
            // 2, 10 pixels lower. Facing 0 passes 2, the value of Sprite.TRANS_MIRROR, and other
            // facings pass 0.
            if (actor.action == 5 && actor.animFrame < 3) {
               if (this.hero.action == 16) {
                  if (actor.facing == 0) {
                     this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 50, 0, actor.animFrame, 2, graphics);
                  } else {
                     this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 50, 0, actor.animFrame, 0, graphics);
                  }
               } else if (this.hero.action == 21) {
                  if (actor.facing == 0) {
                     this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 50, 4, actor.animFrame, 2, graphics);
                  } else {
                     this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 50, 4, actor.animFrame, 0, graphics);
                  }
               } else if (this.hero.action != 12 && this.hero.action != 20 && this.hero.action != 26) {
                  if (actor.facing == 0) {
                     this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 40, 2, actor.animFrame, 2, graphics);
                  } else {
                     this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 40, 2, actor.animFrame, 0, graphics);
                  }
               } else if (actor.facing == 0) {
                  this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 50, 3, actor.animFrame, 2, graphics);
               } else {
                  this.sparkSprites.drawFrame(actor.x - cameraX, actor.y - cameraY - 50, 3, actor.animFrame, 0, graphics);
               }

               // The frame counter advances here in paint, so the spark stops once animFrame
               // reaches 3.
               ++actor.animFrame;
            }

            if (actor.action == 5) {
               // Three glyphs rise 8 pixels per repaint above a hurt actor, because riseCount
               // grows every time it is drawn.
               this.numberSprite.draw(actor.x - 6 - cameraX, actor.y - cameraY - actor.riseCount * 8, 31, 0, graphics);
               this.numberSprite.draw(actor.x - 2 - cameraX, actor.y - cameraY - actor.riseCount * 8, 32, 0, graphics);
               this.numberSprite.draw(actor.x + 8 - cameraX, actor.y - cameraY - actor.riseCount * 8, 26, 0, graphics);
               ++actor.riseCount;
               // Group 2 actors get a 35-pixel health bar. Example: health 24 of 48 gives 24 * 35
               // / 48 = 17 pixels; health 2 of 48 computes 1, which is raised to the 3-pixel
               // minimum; health 0 or below draws nothing.
               if (actor.group == 2) {
                  graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                  graphics.setColor(1114112);
                  graphics.fillRect(actor.x - 20 - cameraX, actor.y - 65 - cameraY, 35, 3);
                  graphics.setColor(16711680);
                  int barWidth = 0;
                  if (actor.health > 0) {
                     barWidth = actor.health * 35 / actor.maxHealth > 3 ? actor.health * 35 / actor.maxHealth : 3;
                  }

                  graphics.fillRect(actor.x - 20 - cameraX, actor.y - 65 - cameraY, barWidth, 3);
               }
            }
         }

         // Label over the hero after a health pickup, rising 8 pixels per frame for six frames
         // (effectFrame 0 to 5). It is then cleared, so a new pickup restarts it.
         if (this.effectPlayA || this.effectPlayB) {
            this.numberSprite.draw(this.hero.x - 6 - cameraX, this.hero.y - cameraY - this.effectFrame * 8, 30, 0, graphics);
            if (this.effectPlayA) {
               this.numberSprite.draw(this.hero.x - 2 - cameraX, this.hero.y - cameraY - this.effectFrame * 8, 34, 0, graphics);
            } else if (this.effectPlayB) {
               this.numberSprite.draw(this.hero.x - 2 - cameraX, this.hero.y - cameraY - this.effectFrame * 8, 47, 0, graphics);
            }

            this.numberSprite.draw(this.hero.x + 8 - cameraX, this.hero.y - cameraY - this.effectFrame * 8, 37, 0, graphics);
            this.numberSprite.draw(this.hero.x + 12 - cameraX, this.hero.y - cameraY - this.effectFrame * 8, 35, 0, graphics);
            ++this.effectFrame;
            if (this.effectFrame > 5) {
               this.effectFrame = 0;
               this.effectPlayA = false;
               this.effectPlayB = false;
            }
         }

         // Digits are drawn right to left, 10 pixels apart, from SCREEN_WIDTH - 20. The do-while
         // draws a single 0 when coins is 0. Example: 350 draws 0 at 220, 5 at 210 and 3 at 200,
         // leaving digitX at 190 for the label.
         int value = this.coins;
         int digitX = SCREEN_WIDTH - 20;

         do {
            int digit = value % 10;
            value /= 10;
            this.numberSprite.draw(digitX, 12, digit + 10, 0, graphics);
            digitX -= 10;
         } while(value > 0);

         // The label is drawn twice in a warm colour, one pixel apart, then once in white, giving
         // it an outline.
         graphics.setColor(16510609);
         graphics.drawString("\u91d1\u94b1", digitX - 15 - 10, 8, 0);
         graphics.drawString("\u91d1\u94b1", digitX - 16 - 10, 7, 0);
         graphics.setColor(16777215);
         graphics.drawString("\u91d1\u94b1", digitX - 16 - 10, 8, 0);
         this.hudSprite.draw(0, 0, 0, 0, graphics);
         this.hudSprite.draw(this.hpBarRect[0], this.hpBarRect[1], 1, 0, graphics);
         this.hudSprite.draw(this.mpBarRect[0], this.mpBarRect[1], 2, 0, graphics);
         // Black covers the empty right part of each bar. Example: maxHealth 100, health 75, width
         // 80 gives a gap of 25 * 80 / 100 = 20 pixels at the bar's right end. A negative health
         // skips the health cover.
         graphics.setColor(0);
         if (this.hero.health >= 0) {
            int hpGap = (this.hero.maxHealth - this.hero.health) * this.hpBarRect[2] / this.hero.maxHealth;
            graphics.fillRect(this.hpBarRect[0] + this.hpBarRect[2] - hpGap, this.hpBarRect[1], hpGap, this.hpBarRect[3]);
         }

         int mpGap = (this.hero.maxMp - this.hero.mp) * this.mpBarRect[2] / this.hero.maxMp;
         graphics.fillRect(this.mpBarRect[0] + this.mpBarRect[2] - mpGap, this.mpBarRect[1], mpGap, this.mpBarRect[3]);
         this.dialogSprite.draw(0, SCREEN_HEIGHT, 8, 0, graphics);

         // One lives icon every 30 pixels, starting at x 30, above the bottom edge.
         for(int i = 0; i < this.lives; ++i) {
            this.dialogSprite.draw(30 + 30 * i, SCREEN_HEIGHT - 30, 6, 0, graphics);
         }

         // every 5000 coins buy an extra life
         if (this.coins >= 5000) {
            // Plays a 5-frame effect on the hero; on its last frame a life is added and 5000 coins
            // are taken. With 10000 or more, the effect repeats until coins drop below 5000.
            // dialogFrame is shared with cutscene portraits, which are not drawn during play.
            this.dialogSprite.drawFrame(this.hero.x - cameraX, this.hero.y - cameraY, 1, this.dialogFrame, 0, graphics);
            ++this.dialogFrame;
            if (this.dialogFrame > 4) {
               this.dialogFrame = 0;
               ++this.lives;
               this.coins -= 5000;
               ++this.extraLifeCount;
            }
         }

         // Effect over the hero during the first four steps of action 21, looping frames 0 to 3.
         if (this.hero.action == 21 && this.hero.step < 4) {
            this.sparkSprites.drawFrame(this.hero.x - cameraX, this.hero.y - cameraY - 40, 1, this.flagFrame, 0, graphics);
            ++this.flagFrame;
            if (this.flagFrame > 3) {
               this.flagFrame = 0;
            }
         }

         if (this.grenadeActive) {
            this.chapterSprites[2].drawFrame(this.grenadeX - cameraX, this.grenadeY - cameraY, 22, this.grenadeFrame, 0, graphics);
            ++this.grenadeFrame;
            if (this.grenadeFrame > 6) {
               this.grenadeActive = false;
               this.grenadeFrame = 0;
            }
         }

         // The banner slides 20 pixels per frame in to SCREEN_WIDTH - 80, then out to
         // SCREEN_WIDTH, where the combo is reset. Counts 1 to 9 draw one digit; 10 and up draw
         // the tens digit 20 pixels left of the units. The digit animation holds on frame 2.
         if (this.comboState > 0) {
            graphics.setColor(2996140);
            graphics.fillRect(this.comboX, 26, 80, 3);
            if (this.comboCount > 0 && this.comboCount < 10) {
               this.comboSprite.draw(this.comboX - 10, 70, 0, 0, graphics);
               this.comboSprite.drawFrame(this.comboX - 10, 70, this.comboCount, this.comboFrame, 0, graphics);
               ++this.comboFrame;
               if (this.comboFrame > 2) {
                  this.comboFrame = 2;
               }
            } else if (this.comboCount >= 10) {
               this.comboSprite.draw(this.comboX - 10, 70, 0, 0, graphics);
               this.comboSprite.drawFrame(this.comboX - 30, 70, this.comboCount / 10, this.comboFrame, 0, graphics);
               this.comboSprite.drawFrame(this.comboX - 10, 70, this.comboCount % 10, this.comboFrame, 0, graphics);
               ++this.comboFrame;
               if (this.comboFrame > 2) {
                  this.comboFrame = 2;
               }
            }

            if (this.comboState == 1) {
               this.comboX -= 20;
               if (this.comboX <= SCREEN_WIDTH - 80) {
                  this.comboX = SCREEN_WIDTH - 80;
               }
            } else {
               this.comboX += 20;
               if (this.comboX >= SCREEN_WIDTH) {
                  this.comboX = SCREEN_WIDTH;
                  this.comboCount = 0;
                  this.comboState = 0;
                  this.comboTimer = 0;
               }
            }
         }

         // Once the kill count for the current area row is reached, an arrow loops at the area's
         // right edge; updateCamera opens the next area when the hero gets within 40 pixels of
         // that edge.
         if (this.eventCount == GameScript.mapLayouts[this.chapter][this.section][this.subStep][2]) {
            this.hudSprite.drawFrame(this.mapRight - 20 - cameraX, CENTER_Y + 30, 1, this.arrowFrame, 0, graphics);
            ++this.arrowFrame;
            if (this.arrowFrame > 8) {
               this.arrowFrame = 0;
            }
         }

         // Boss bar: black frame, yellow border and red fill, then a clip over the lost share,
         // filled black from the left. Example: health 300 of 600 clips 196 - 98 = 98 pixels. The
         // same bar is repeated for each boss fight; the name plate frame differs.
         if (this.chapter == 0 && this.section == 2 && this.subStep == 1) {
            this.dialogSprite.draw(SCREEN_WIDTH, SCREEN_HEIGHT, 11, 0, graphics);
            graphics.setColor(0);
            graphics.fillRect(40, SCREEN_HEIGHT - 16, 200, 16);
            graphics.setColor(16776960);
            graphics.fillRect(41, SCREEN_HEIGHT - 15, 198, 14);
            graphics.setColor(16711680);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            graphics.setColor(0);
            graphics.setClip(42, SCREEN_HEIGHT - 14, 196 - this.boss.health * 196 / this.boss.maxHealth, 12);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
         } else if (this.chapter == 1 && this.section == 1 && this.subStep == 1) {
            graphics.setColor(0);
            graphics.fillRect(40, SCREEN_HEIGHT - 16, 200, 16);
            graphics.setColor(16776960);
            graphics.fillRect(41, SCREEN_HEIGHT - 15, 198, 14);
            graphics.setColor(16711680);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            graphics.setColor(0);
            graphics.setClip(42, SCREEN_HEIGHT - 14, 196 - this.boss.health * 196 / this.boss.maxHealth, 12);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            this.dialogSprite.draw(SCREEN_WIDTH, SCREEN_HEIGHT, 14, 0, graphics);
         } else if (this.chapter == 3 && this.section == 2 && this.subStep == 1) {
            graphics.setColor(0);
            graphics.fillRect(40, SCREEN_HEIGHT - 16, 200, 16);
            graphics.setColor(16776960);
            graphics.fillRect(41, SCREEN_HEIGHT - 15, 198, 14);
            graphics.setColor(16711680);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            graphics.setColor(0);
            graphics.setClip(42, SCREEN_HEIGHT - 14, 196 - this.boss.health * 196 / this.boss.maxHealth, 12);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            this.dialogSprite.draw(SCREEN_WIDTH, SCREEN_HEIGHT, 15, 0, graphics);
         } else if (this.chapter == 4 && this.section == 1 && this.subStep == 1) {
            graphics.setColor(0);
            graphics.fillRect(40, SCREEN_HEIGHT - 16, 200, 16);
            graphics.setColor(16776960);
            graphics.fillRect(41, SCREEN_HEIGHT - 15, 198, 14);
            graphics.setColor(16711680);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            graphics.setColor(0);
            graphics.setClip(42, SCREEN_HEIGHT - 14, 196 - this.boss.health * 196 / this.boss.maxHealth, 12);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            this.dialogSprite.draw(SCREEN_WIDTH, SCREEN_HEIGHT, 13, 0, graphics);
         } else if (this.chapter == 5 && this.section == 1 && this.subStep == 1) {
            graphics.setColor(0);
            graphics.fillRect(40, SCREEN_HEIGHT - 16, 200, 16);
            graphics.setColor(16776960);
            graphics.fillRect(41, SCREEN_HEIGHT - 15, 198, 14);
            graphics.setColor(16711680);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
            graphics.setColor(0);
            graphics.setClip(42, SCREEN_HEIGHT - 14, 196 - this.boss.health * 196 / this.boss.maxHealth, 12);
            graphics.fillRect(42, SCREEN_HEIGHT - 14, 196, 12);
         }

         // Resets the clip left narrow by the boss bar, which would otherwise cut off the blast,
         // menu and dialog drawn after it.
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         // Chapter 5 blast thrown by updateGrenadier: sequence 23 plays frames 0 to 17, and
         // blastFrame, which updateGrenadier reads for the hit box, is advanced here.
         if (this.chapter == 5 && this.blastActive) {
            this.chapterSprites[2].drawFrame(this.blastX - cameraX, this.blastY - cameraY, 23, this.blastFrame, 0, graphics);
            ++this.blastFrame;
            if (this.blastFrame > 17) {
               this.blastFrame = 0;
               this.blastActive = false;
            }
         }

         if (this.state == STATE_GAME_MENU) {
            this.drawMenuOverlay(graphics);
         }

         if (this.dialogActive) {
            this.drawDialog(graphics);
         }

         if (this.wipeActive) {
            this.drawWipe(graphics);
         }
         break;
      }
      // Anchor 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) put the two answers over the soft keys;
      // keyPressed maps left and right soft keys to them.
      case STATE_CONTINUE_ASK:
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(16777215);
         graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", CENTER_X, CENTER_Y, 17);
         graphics.drawString("\u5426", 0, SCREEN_HEIGHT - 4, 36);
         graphics.drawString("\u662f", SCREEN_WIDTH, SCREEN_HEIGHT - 4, 40);
         break;
      case STATE_WIN:
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(16777215);
         graphics.drawString("\u6e38\u620f\u80dc\u5229", CENTER_X, CENTER_Y, 17);
         graphics.drawString("\u8bf7\u8fd4\u56de\u4e3b\u83dc\u5355", CENTER_X, CENTER_Y + 20, 17);
         graphics.drawString("\u8fd4\u56de", SCREEN_WIDTH, SCREEN_HEIGHT - 4, 40);
         break;
      case STATE_MUSIC_PROMPT:
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.drawImage(this.logoFrames[9], 30, 20, 0);
         // Title centred horizontally and placed three quarters of the way down the free space: y
         // = (SCREEN_HEIGHT - height) * 3 / 4.
         graphics.drawImage(this.titleImage, (SCREEN_WIDTH - this.titleImage.getWidth()) / 2, (SCREEN_HEIGHT - this.titleImage.getHeight()) * 3 / 4, 0);
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.drawImage(this.musicIcon, CENTER_X, SCREEN_HEIGHT - 30, 3);
         break;
      case STATE_STORY:
         // Background frame 0, then a picture sequence chosen by page. Chapter c, from 1 to 5,
         // owns pages 2c - 1 and 2c. Its odd page uses sequence 2; its even page uses sequence 1
         // in chapter 1 and sequence 0 elsewhere. introStep, 0 to 3, is the frame, advanced by
         // run().
         this.levelSprites.draw(CENTER_X, CENTER_Y, 0, 0, graphics);
         if (this.chapter == 0) {
            this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 0, this.introStep, 0, graphics);
         } else if (this.chapter == 1) {
            if (this.stage == 1) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 2, this.introStep, 0, graphics);
            } else if (this.stage == 2) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 1, this.introStep, 0, graphics);
            }
         } else if (this.chapter == 2) {
            if (this.stage == 3) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 2, this.introStep, 0, graphics);
            } else if (this.stage == 4) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 0, this.introStep, 0, graphics);
            }
         } else if (this.chapter == 3) {
            if (this.stage == 5) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 2, this.introStep, 0, graphics);
            } else if (this.stage == 6) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 0, this.introStep, 0, graphics);
            }
         } else if (this.chapter == 4) {
            if (this.stage == 7) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 2, this.introStep, 0, graphics);
            } else if (this.stage == 8) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 0, this.introStep, 0, graphics);
            }
         } else if (this.chapter == 5) {
            if (this.stage == 9) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 2, this.introStep, 0, graphics);
            } else if (this.stage == 10) {
               this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 0, this.introStep, 0, graphics);
            }
         } else if (this.chapter == 6 && this.stage == 11) {
            this.levelSprites.drawFrame(CENTER_X, CENTER_Y, 2, this.introStep, 0, graphics);
         }

         if (this.stage < 12) {
            // Each frame, the loop runs over the finished rows of the page plus the one being
            // revealed. The revealed row widens its clip by 10 per frame; at 160 it is marked 180
            // and textIndex moves on. Finishing row 3, or running out of rows, switches to
            // whole-page mode. Example: textIndex 5 draws rows 4 and 5 of textBox.
            if (this.subState == 0) {
               // reveal up to four rows of the story text, one clip-wipe at a time
               for(int row = 0; row < this.textIndex % 4 + 1; ++row) {
                  if (this.textIndex < this.textBox.rowCount) {
                     graphics.setClip(30, 200 + 20 * row, this.textShift[row], 20);
                     if (this.textShift[row] < 160) {
                        this.textShift[row] += 10;
                     } else if (this.textShift[row] == 160) {
                        this.textShift[row] = 180;
                        if (row < 3) {
                           ++this.textIndex;
                        } else {
                           this.subState = 1;
                        }
                     }

                     // Each row is drawn three times: two dark copies, one pixel right and one
                     // pixel down, then the white and red copy on top. The colours are restored
                     // afterwards for the next row.
                     this.textBox.textColor = 5920558;
                     this.textBox.secondaryColor = 5898240;
                     this.textBox.drawRow(graphics, 31, 200 + 20 * row, this.textIndex / 4 * 4 + row);
                     this.textBox.drawRow(graphics, 30, 201 + 20 * row, this.textIndex / 4 * 4 + row);
                     this.textBox.secondaryColor = 16711680;
                     this.textBox.textColor = 16777215;
                     this.textBox.drawRow(graphics, 30, 200 + 20 * row, this.textIndex / 4 * 4 + row);
                  } else {
                     this.subState = 1;
                  }
               }
            } else if (this.subState == 1) {
               // Whole-page mode draws all text from textY, clipped to the 80-pixel window at y
               // 200, with the same shadow-then-top scheme.
               graphics.setClip(30, 200, SCREEN_WIDTH, 80);
               this.textBox.textColor = 5920558;
               this.textBox.secondaryColor = 5898240;
               this.textBox.drawAligned(graphics, 31, this.textY, 20, 0);
               this.textBox.drawAligned(graphics, 30, this.textY + 1, 20, 0);
               this.textBox.textColor = 16777215;
               this.textBox.secondaryColor = 16711680;
               this.textBox.drawAligned(graphics, 30, this.textY, 20, 0);
            }
         }

         graphics.setColor(16777215);
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         if (this.fadeActive) {
            this.drawFade(graphics);
            // When the fade ends, the story resources are released and section 0 of the current
            // chapter loads with loadType 1. dialogActive and phase are reset first so the level
            // opens on its intro box.
            if (this.fadeDone == 1) {
               this.fadeDone = 0;
               this.fadeActive = false;
               this.textY = 200;
               this.levelSprites = null;
               this.textBox = null;
               this.section = 0;
               this.dialogActive = true;
               this.phase = 0;
               this.dialogStep = 0;
               this.soundPlayer.stop();
               this.soundPlayer.play("/mid/1.mid", -1);
               this.loadType = 1;
               this.setState(STATE_LOADING);
            }
         }
         break;
      case STATE_INTRO:
         this.drawIntro(graphics);
         break;
      case STATE_EXIT:
         graphics.drawImage(this.logoImage, 0, 0, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Resolves a pause first; otherwise it sets keyAction and hands the key to the current state.
    * Dialog, menu and story steps advance only here, on key presses.
    */
   protected void keyPressed(int keyCode) {
      // hideNotify stopped the music, so resuming restarts the track belonging to the state and
      // pauses it again at once if sound is off.
      if (this.paused && keyCode == KEY_FIRE) {
         this.paused = false;
         if (this.state == STATE_MUSIC_PROMPT) {
            this.soundPlayer.play("/mid/tiger.mid", 1);
         } else if (this.state == STATE_STORY) {
            this.soundPlayer.play("/mid/0.mid", -1);
         } else {
            this.soundPlayer.play("/mid/1.mid", -1);
         }

         if (GameCanvas.soundOff) {
            this.soundPlayer.pause();
         }
         return;
      }

      // Number and arrow keys map to the same codes (2, 8, 4, 6, 5). Other keys, such as the soft
      // keys, leave keyAction as it was.
      if (keyCode != KEY_NUM2 && keyCode != KEY_UP) {
         if (keyCode != KEY_NUM8 && keyCode != KEY_DOWN) {
            if (keyCode != KEY_NUM4 && keyCode != KEY_LEFT) {
               if (keyCode != KEY_NUM6 && keyCode != KEY_RIGHT) {
                  if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
                     this.keyAction = 5;
                  }
               } else {
                  this.keyAction = 6;
               }
            } else {
               this.keyAction = 4;
            }
         } else {
            this.keyAction = 8;
         }
      } else {
         this.keyAction = 2;
      }

      switch(this.state) {
      case STATE_MENU:
         this.menu.onKey(keyCode);
         // menu.state 0 means a new game: the fade starts, and paint moves to loading when it
         // ends.
         if (this.menu.state == 0) {
            this.fadeActive = true;
            break;
         }
         // Confirming menu item 3 applies soundOff to the player at once, pausing or resuming it.
         if (this.menu.state == -1 && this.menu.menuIndex == 3 && (keyCode == KEY_FIRE || keyCode == KEY_NUM5)) {
            if (GameCanvas.soundOff) {
               this.soundPlayer.pause();
               break;
            }
            this.soundPlayer.resume();
            break;
         }
         // menu.state 1 continues from the save: chapter, section, lives and coins come from the
         // record, and loadType 2 restores the level. With no save, the menu goes back to state
         // -1.
         if (this.menu.state == 1) {
            if (!this.save.isEmpty()) {
               this.chapter = this.save.load()[0];
               this.section = this.save.load()[1];
               this.lives = this.save.load()[4];
               this.coins = this.save.load()[5];
               this.loadType = 2;
               this.setState(STATE_LOADING);
               break;
            }
            this.menu.state = -1;
         }
         break;
      case STATE_PLAY:
         // Outside cutscenes, keys go to handleAction and the left soft key opens the in-game
         // menu. Inside them, keys only advance the script steps that wait for fire.
         if (!this.dialogActive) {
            this.handleAction(keyCode);
            if (keyCode == KEY_SOFT_LEFT) {
               this.setState(STATE_GAME_MENU);
            }
            break;
         }
         if (this.chapter == 0) {
            if (this.phase == 0) {
               if (this.dialogStep != 1 && this.dialogStep != 2 || keyCode != KEY_NUM5 && keyCode != KEY_FIRE) {
                  break;
               }
               ++this.dialogStep;
               break;
            }
            // In the chapter 0 preview, fire counts only after the portrait has slid in
            // (dialogFrame 3); three lines are shown, then step 2 starts the rules box.
            if (this.phase == 1 && this.dialogStep == 1 && this.dialogFrame == 3 && (keyCode == KEY_NUM5 || keyCode == KEY_FIRE)) {
               this.dialogFrame = 0;
               ++this.dialogIndex;
               if (this.dialogIndex > 2) {
                  this.dialogIndex = 0;
                  ++this.dialogStep;
               }
            }
            break;
         }
         if (this.chapter == 1) {
            if (this.phase == 0) {
               if (this.dialogStep == 1 && (keyCode == KEY_NUM5 || keyCode == KEY_FIRE)) {
                  ++this.dialogStep;
               }
               break;
            }
            // Chapter 1 exchange: the first press shows the second line and resets the boss to
            // action 0; the second press moves to phase 3, the pan back to the hero.
            if (this.phase == 2) {
               if (this.dialogIndex == 0) {
                  if (keyCode != KEY_NUM5 && keyCode != KEY_FIRE) {
                     break;
                  }
                  this.dialogIndex = 1;
                  this.dialogFrame = 0;
                  this.boss.setAction(0);
                  break;
               }
               if (this.dialogIndex == 1 && (keyCode == KEY_NUM5 || keyCode == KEY_FIRE)) {
                  this.dialogStep = 0;
                  this.dialogIndex = 0;
                  this.phase = 3;
                  this.dialogFrame = 0;
               }
            }
            break;
         }
         if (this.chapter == 2) {
            if (this.phase == 0 && (this.dialogStep == 1 || this.dialogStep == 2) && (keyCode == KEY_NUM5 || keyCode == KEY_FIRE)) {
               ++this.dialogStep;
            }
            break;
         }
         // Chapters 3, 4 and 5 have a single waiting step: fire closes the mission box (step 1 to
         // 2).
         if (this.chapter != 3 && this.chapter != 4 && this.chapter != 5 || this.phase != 0 || this.dialogStep != 1 || keyCode != KEY_NUM5 && keyCode != KEY_FIRE) {
            break;
         }
         ++this.dialogStep;
         break;
      case STATE_GAME_MENU:
         this.handleMenuKey(keyCode);
         break;
      case STATE_CONTINUE_ASK:
         // Both answers first overwrite the save with the current chapter, section, health, mp,
         // lives and coins. The right key reloads the section from that record; the left key
         // rebuilds the main menu and resets position to chapter 0.
         if (keyCode == KEY_SOFT_RIGHT) {
            if (!this.save.isEmpty()) {
               this.save.clear();
            }

            this.save.store(this.chapter, this.section, this.hero.health, this.hero.mp, this.lives, this.coins);
            this.loadType = 2;
            this.setState(STATE_LOADING);
            break;
         }
         if (keyCode == KEY_SOFT_LEFT) {
            if (!this.save.isEmpty()) {
               this.save.clear();
            }

            this.save.store(this.chapter, this.section, this.hero.health, this.hero.mp, this.lives, this.coins);
            this.menuBackground = GraphicsUtil.loadImage("/other/MAIN.png");
            ResourceReader menuReader = new ResourceReader();
            menuReader.open("/menuData");
            AnimationSheet menuSheet = new AnimationSheet(menuReader, 0);
            new ResourceReader().open("/logoData");
            this.menu = new MainMenuScreen(menuSheet, this.midlet);
            this.chapter = 0;
            this.section = 0;
            this.subStep = 0;
            this.loadType = 0;
            this.stage = 0;
            this.dialogActive = true;
            this.setState(STATE_MENU);
         }
         break;
      case STATE_WIN:
         if (keyCode == KEY_SOFT_RIGHT) {
            this.chapter = 0;
            this.section = 0;
            this.stage = 0;
            this.dialogActive = true;
            this.menuBackground = GraphicsUtil.loadImage("/other/MAIN.png");
            ResourceReader menuReader = new ResourceReader();
            menuReader.open("/menuData");
            AnimationSheet menuSheet = new AnimationSheet(menuReader, 0);
            this.menu = new MainMenuScreen(menuSheet, this.midlet);
            this.setState(STATE_MENU);
         }
         break;
      case STATE_MUSIC_PROMPT:
         // Left soft key mutes and right soft key unmutes. Both release the title art and play the
         // logo intro next.
         if (keyCode == KEY_SOFT_LEFT) {
            if (!GameCanvas.soundOff) {
               this.soundPlayer.pause();
               GameCanvas.soundOff = true;
            }

            this.logoImage = null;
            this.musicIcon = null;
            this.titleImage = null;
            this.setState(STATE_INTRO);
            break;
         }
         if (keyCode == KEY_SOFT_RIGHT) {
            if (GameCanvas.soundOff) {
               this.soundPlayer.resume();
               GameCanvas.soundOff = false;
            }

            this.logoImage = null;
            this.musicIcon = null;
            this.titleImage = null;
            this.setState(STATE_INTRO);
         }
         break;
      case STATE_STORY:
         // On a story page, fire finishes the reveal at once (subState 0 to 1) or turns to the
         // next page. The right soft key skips the remaining pages of the current stage.
         if (keyCode != KEY_FIRE && keyCode != KEY_NUM5) {
            if (keyCode == KEY_SOFT_RIGHT) {
               if (this.stage % 2 == 0) {
                  this.loadType = 1;
                  this.fadeActive = true;
               } else {
                  ++this.stage;
                  this.subState = 0;
                  this.textIndex = 0;
                  this.textShift = new int[4];
                  this.textY = 200;
                  if (this.stage < 12) {
                     GameScript script = new GameScript();
                     this.textBox = new WrappedText(script.dialogues[this.stage], this.font, SCREEN_WIDTH - 60, 0);
                  }
               }
            }
         } else if (this.subState == 0) {
            this.subState = 1;
         } else if (this.subState == 1) {
            // Next page: textIndex goes to the next multiple of 4 (3 becomes 4, 6 becomes 8) and
            // the text scrolls up 80. When no rows remain, an even page fades into its level and
            // an odd page opens the next page.
            this.textY -= 80;
            this.subState = 0;
            this.textIndex = this.textIndex / 4 * 4 + 4;
            this.textShift = new int[4];
            if (this.textBox.rowCount - this.textIndex <= 0) {
               if (this.stage % 2 == 0) {
                  this.loadType = 1;
                  this.fadeActive = true;
               } else {
                  ++this.stage;
                  this.subState = 0;
                  this.textIndex = 0;
                  this.textShift = new int[4];
                  this.textY = 200;
                  if (this.stage < 12) {
                     GameScript script = new GameScript();
                     this.textBox = new WrappedText(script.dialogues[this.stage], this.font, SCREEN_WIDTH - 60, 0);
                  }
               }
            }
         }

         // Page 12 does not exist in the story, so reaching it ends the game on the win screen.
         if (this.stage == 12) {
            this.setState(STATE_WIN);
         }
         break;
      case STATE_EXIT:
         if (keyCode == KEY_SOFT_RIGHT) {
            this.midlet.exit();
            break;
         }
         // Opens a fixed address through the platform and exits either way; a
         // ConnectionNotFoundException is only printed.
         if (keyCode == KEY_SOFT_LEFT) {
            try {
               this.midlet.platformRequest("http://games.example/more");
            } catch (ConnectionNotFoundException e) {
               e.printStackTrace();
            }

            this.midlet.exit();
         }
         break;
      default:
         break;
      }
   }

   protected void keyReleased(int keyCode) {
      // Any key release stops walking, since updateHero returns a walking hero to idle when
      // keyAction is 0.
      this.keyAction = 0;
   }

   /**
    * Frame loop. Each pass updates the current state unless paused, waits out the rest of
    * frameDelay and requests a repaint. The wait releases the monitor so synchronized handleAction
    * can run between passes.
    */
   public synchronized void run() {
      while(!GameCanvas.stopped) {
         long frameStart = System.currentTimeMillis();
         ++this.stateTimer;
         if (this.stateTimer > 1000) {
            this.stateTimer = 0;
         }

         if (!this.paused) {
            switch(this.state) {
            case STATE_LOADING:
               // The bar grows 4 per frame, so it hits exactly 80 after 20 frames; the heavy
               // loading in startLevel runs there while the bar is already visible. It is full at
               // 240 after 60 frames, then the state becomes STORY or PLAY and the bar resets for
               // the next load.
               this.loadProgress += 4;
               if (this.loadProgress == 80) {
                  this.startLevel();
                  break;
               }
               if (this.loadProgress >= SCREEN_WIDTH) {
                  if (this.loadType == 0) {
                     if (GameCanvas.soundOff) {
                        this.soundPlayer.pause();
                     }

                     this.setState(STATE_STORY);
                  } else if (this.loadType == 1 || this.loadType == 2) {
                     if (GameCanvas.soundOff) {
                        this.soundPlayer.pause();
                     }

                     this.setState(STATE_PLAY);
                  }

                  this.loadProgress = 0;
               }
               break;
            case STATE_PLAY:
               // A play frame, skipped whenever a cutscene runs: hero, then camera, then each
               // actor by group, then the sort and chapter-specific triggers.
               if (!this.dialogActive) {
                  this.updateHero();
                  this.updateCamera();

                  for(int i = 0; i < this.actors.size(); ++i) {
                     Actor actor = (Actor)this.actors.elementAt(i);
                     // Group 2 enemies use the common AI, except chargers in chapter 2 section 0
                     // and tough types: typeId 5 in chapters 0 and 3, typeId 4 in chapter 5.
                     if (actor.group == 2) {
                        if (this.chapter != 0 && this.chapter != 3) {
                           if (this.chapter == 2 && this.section == 0) {
                              this.updateCharger(actor);
                           } else if (this.chapter == 5) {
                              if (actor.typeId == 4) {
                                 this.updateToughEnemy(actor);
                              } else {
                                 this.updateEnemy(actor);
                              }
                           } else {
                              this.updateEnemy(actor);
                           }
                        } else if (actor.typeId == 5) {
                           this.updateToughEnemy(actor);
                        } else {
                           this.updateEnemy(actor);
                        }
                     } else if (actor.group == 1) {
                        if (this.chapter == 0) {
                           this.updateTruck(actor);
                        } else if (this.chapter == 1) {
                           this.updateToughEnemy(actor);
                        } else if (this.chapter == 3) {
                           this.updateEnemy(actor);
                           // The chapter 3 boss cannot lose health until 15 kills, and is then
                           // pinned to 144 and 72 during phases 4 and 5. Dropping below 144 in
                           // phase 3, or below 72 in phase 4, freezes play and starts the next
                           // script phase.
                           if (this.eventCount < 15) {
                              actor.health = actor.maxHealth;
                           } else if (this.eventCount < 17 && this.phase == 4) {
                              actor.health = 144;
                           } else if (this.eventCount < 19 && this.phase == 5) {
                              actor.health = 72;
                           }

                           if (actor.health < 144 && this.phase == 3) {
                              actor.health = 144;
                              this.dialogActive = true;
                              this.phase = 4;
                              actor.setAction(0);
                              this.hero.setAction(0);
                              this.stateTimer = 0;
                           } else if (actor.health < 72 && this.phase == 4) {
                              actor.health = 72;
                              this.dialogActive = true;
                              this.phase = 5;
                              actor.setAction(0);
                              this.stateTimer = 0;
                              this.hero.setAction(0);
                           }
                        } else if (this.chapter == 4) {
                           this.updateEnemy(actor);
                        } else if (this.chapter == 5) {
                           this.updateGrenadier(actor);
                        }
                     } else if (actor.group == 11) {
                        this.updateItem(actor);
                     } else if (actor.group == 3) {
                        ++actor.counter;
                        if (actor.counter > 12) {
                           actor.counter = 12;
                        }

                        if (actor.counter < 6) {
                           actor.tick();
                        } else if (actor.counter < 12) {
                           actor.vy = 4;
                           actor.tick();
                        }
                     }
                  }

                  this.sortActors();
                  // For x of 516 or more, upward movement at y 56 or less is undone, moving the
                  // camera back too for the hero. An actor moving down above y 52 is pushed back
                  // to x 516.
                  if (this.chapter == 0 && this.section == 2 && this.subStep == 1) {
                     for(int i = 0; i < this.actors.size(); ++i) {
                        Actor actor = (Actor)this.actors.elementAt(i);
                        if (actor.group == 0 || actor.group == 2 || actor.group == 3) {
                           if (actor.vy < 0) {
                              if (actor.x > 516 && actor.y <= 56) {
                                 actor.y -= actor.vy;
                                 if (actor.group == 0) {
                                    cameraY -= actor.vy;
                                 }
                              }
                           } else if (actor.y < 52 && actor.x >= 516) {
                              actor.x = 516;
                           }
                        }
                     }
                  }

                  // When the boss of chapter 1 section 1 enters action 16, its first step knocks
                  // down every group 2 enemy with health 0. When its animation ends it is removed
                  // and the rescue script (phase 4) begins.
                  if (this.chapter == 1 && this.section == 1 && this.boss.action == 16) {
                     if (this.boss.step == 1) {
                        for(int i = 0; i < this.actors.size(); ++i) {
                           Actor actor = (Actor)this.actors.elementAt(i);
                           if (actor.group == 2) {
                              actor.setAction(7);
                              actor.facing = 1 - actor.dir;
                              actor.health = 0;
                           }
                        }
                     } else if (this.boss.animDone) {
                        this.phase = 4;
                        this.hero.setAction(3);
                        this.actors.removeElement(this.boss);
                        this.dialogActive = true;
                     }
                  }

                  if (this.chapter == 2) {
                     if (this.section == 0) {
                        // Any enemy that gets past x 0 is removed and costs the hero a life
                        // through action 32. The script moves on when the list is down to two
                        // entries.
                        for(int i = 0; i < this.actors.size(); ++i) {
                           Actor actor = (Actor)this.actors.elementAt(i);
                           if (actor.group == 2 && actor.x < 0) {
                              this.hero.setAction(32);
                              this.actors.removeElementAt(i);
                           }
                        }

                        if (this.actors.size() == 2 && this.hero.action != 32) {
                           this.dialogActive = true;
                           ++this.phase;
                        }
                     } else if (this.eventCount == 10 && this.phase == 2) {
                        this.dialogActive = true;
                        ++this.phase;
                     } else if (this.eventCount == 22 && this.phase == 5) {
                        this.dialogActive = true;
                        ++this.phase;
                     }
                  }

                  if (this.chapter == 3 && this.section == 2 && this.eventCount == 20) {
                     this.dialogActive = true;
                     this.phase = 6;
                  }

                  if (this.chapter == 4 && this.section == 1 && this.eventCount == 26) {
                     this.dialogActive = true;
                     this.phase = 5;
                  }

                  // In the last fight, hits on any enemy also cost the boss health, so the ending
                  // phase starts when that shared health runs out.
                  if (this.chapter == 5 && this.section == 1 && this.boss.health <= 0) {
                     this.dialogActive = true;
                     this.phase = 4;
                  }
               }
               break;
            case STATE_STORY:
               // Picture animation for a story page: introStep counts to 3, then the text reveal
               // starts.
               if (this.subState == -1) {
                  ++this.introStep;
                  if (this.introStep > 3) {
                     this.introStep = 3;
                     this.subState = 0;
                  }
               }
               break;
            default:
               break;
            }
         }

         // Only the time left in the frame is waited. Example: a 30 ms update at frameDelay 80
         // waits 50 ms; an update slower than the delay does not wait at all.
         long elapsed = System.currentTimeMillis() - frameStart;

         try {
            if (elapsed < this.frameDelay) {
               // waiting lets go of the canvas: handleAction, on the key thread, runs between passes
               this.wait(this.frameDelay - elapsed);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         // Only requests a paint; the platform calls paint on its own thread, so drawing may
         // overlap the next pass.
         this.repaint();
      }
   }

   public void drawBlank(Graphics graphics) {
   }

   /**
    * Logo intro. Three pieces cycle frames 3 to 5, each one frame ahead of the piece to its right,
    * starting at frames 11, 14 and 16. They settle on frames 6, 7 and 8 after 32, 40 and 45.
    * Example: at 20, 20 % 3 = 2 gives right 5, middle 3, left 4. After 60 frames the menu music
    * starts and the main menu opens.
    */
   public void drawIntro(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.clipRect(0, 0, SCREEN_WIDTH + 1, SCREEN_HEIGHT + 1);
      graphics.drawImage(this.logoFrames[0], SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 3);
      int rightFrame = 2;
      int middleFrame = 1;
      int leftFrame = 6;
      int leftOffset = 0;
      int middleOffset = 0;
      int rightOffset = 0;
      if (this.stateTimer > 10) {
         rightFrame = this.stateTimer % 3 + 3;
      }

      if (this.stateTimer > 13) {
         if (rightFrame == 5) {
            middleFrame = 3;
         } else {
            middleFrame = rightFrame + 1;
         }
      }

      if (this.stateTimer > 15) {
         if (middleFrame == 5) {
            leftFrame = 3;
         } else {
            leftFrame = middleFrame + 1;
         }
      }

      if (this.stateTimer > 32) {
         middleFrame = 6;
      }

      if (this.stateTimer > 40) {
         rightFrame = 7;
      }

      if (this.stateTimer > 45) {
         leftFrame = 8;
      }

      graphics.drawImage(this.logoFrames[leftFrame], (SCREEN_WIDTH >> 1) - 53, (SCREEN_HEIGHT >> 1) + leftOffset, 3);
      graphics.drawImage(this.logoFrames[middleFrame], (SCREEN_WIDTH >> 1) - 1, (SCREEN_HEIGHT >> 1) + middleOffset, 3);
      graphics.drawImage(this.logoFrames[rightFrame], (SCREEN_WIDTH >> 1) + 51, (SCREEN_HEIGHT >> 1) + rightOffset, 3);
      if (this.stateTimer > 60) {
         this.soundPlayer.resume();
         this.soundPlayer.play("/mid/1.mid", -1);
         if (GameCanvas.soundOff) {
            this.soundPlayer.pause();
         }

         this.setState(STATE_MENU);
      }
   }

   /**
    * Every state change through here zeroes stateTimer, which timed screens depend on. Code that
    * assigns state directly keeps the old count.
    */
   protected void setState(byte state) {
      this.state = state;
      this.stateTimer = 0;
   }

   /**
    * Runs once per load, from run() at loadProgress 80. Case 0 prepares a story page; case 1
    * starts a level fresh with three lives; case 2 restores one from the save record.
    */
   public void startLevel() {
      GameScript script = new GameScript();
      ResourceReader reader = new ResourceReader();
      switch(this.loadType) {
      case 0: {
         reader.open("/UIData");
         this.levelSprites = new AnimationSheet(reader, 0);
         this.textBox = new WrappedText(script.dialogues[this.stage], this.font, SCREEN_WIDTH - 60, 0);
         // The first story page is the point where the logo frames and the main menu are no longer
         // needed; weapon flags and the carried item are cleared for a new run.
         if (this.logoFrames != null) {
            for(int i = 0; i < this.logoFrames.length; ++i) {
               this.logoFrames[i] = null;
            }
         }

         this.logoFrames = null;
         this.menu = null;
         this.hasItem17 = false;
         this.hasItem16 = false;
         this.hasItem18 = false;
         this.hasItem19 = false;
         this.carriedItem = null;
         break;
      }
      case 1: {
         // Fresh level: the camera goes to 0, the actor lists are new, and every per-level
         // counter, banner and menu value returns to its start.
         this.subStep = 0;
         cameraX = 0;
         cameraY = 0;
         this.random = new Random();
         this.pendingObjects = new Vector();
         this.actors = new Vector();
         this.extraObjects = new Vector();
         this.eventCount = 0;
         this.subState = -1;
         this.textIndex = 0;
         this.introStep = 0;
         this.textShift = new int[4];
         this.textY = 200;
         this.shotQueued = false;
         this.menuMode = -1;
         this.menuIndex = 6;
         this.helpState = 0;
         this.helpAnim = 0;
         this.flagFrame = 0;
         this.comboFrame = 0;
         this.comboCount = 0;
         this.comboState = 0;
         this.comboX = SCREEN_WIDTH;
         this.comboTimer = 0;
         this.levelDone = false;
         this.arrowFrame = 0;
         this.phase = 0;
         this.lives = 3;
         reader.open("/ljData");
         this.comboSprite = new AnimationSheet(reader, 0);
         reader.open("/gameUIData");
         this.hudSprite = new AnimationSheet(reader, 0);
         reader.open("/numberData");
         this.numberSprite = new AnimationSheet(reader, 0);
         reader.open("/txData");
         this.sparkSprites = new AnimationSheet(reader, 0);
         reader.open("/diaLogData");
         this.dialogSprite = new AnimationSheet(reader, 0);
         // Bar rectangles come from corner pairs in frame 0 of the HUD sheet: columns 4 to 7 for
         // the health bar, 8 to 11 for the mp bar. Example: x1 40 and x2 120 give width 80.
         this.hpBarRect = new int[4];
         this.hpBarRect[0] = this.hudSprite.frameRects[0][4];
         this.hpBarRect[1] = this.hudSprite.frameRects[0][5];
         this.hpBarRect[2] = this.hudSprite.frameRects[0][6] - this.hudSprite.frameRects[0][4];
         this.hpBarRect[3] = this.hudSprite.frameRects[0][7] - this.hudSprite.frameRects[0][5];
         this.mpBarRect = new int[4];
         this.mpBarRect[0] = this.hudSprite.frameRects[0][8];
         this.mpBarRect[1] = this.hudSprite.frameRects[0][9];
         this.mpBarRect[2] = this.hudSprite.frameRects[0][10] - this.hudSprite.frameRects[0][8];
         this.mpBarRect[3] = this.hudSprite.frameRects[0][11] - this.hudSprite.frameRects[0][9];
         // Event script for this section: row 0 is the hero, every other row an actor. Columns
         // used here are 0 typeId, 1 and 2 tile position, 4 action, 5 dir, 6 group, 7 dropCode.
         int[][] entries = script.eventScripts[this.chapter][this.section];
         // Each chapter has its own set of sheets; slots 0 and 2 come from the same files in every
         // chapter.
         if (this.chapter == 0) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/001Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 1) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/011Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/009Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 2) {
            this.chapterSprites = new AnimationSheet[5];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/012Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 3) {
            this.chapterSprites = new AnimationSheet[6];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/013Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 4) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/014Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/005Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 5) {
            this.chapterSprites = new AnimationSheet[6];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/015Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/005Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
         }

         this.hero = new Actor(entries[0]);
         this.hero.game = this;
         this.hero.init();
         this.hero.maxMp = 100;
         this.hero.mp = 100;
         // For section 0 of each chapter the sheets are built again from the same files, replacing
         // the set above.
         if (this.chapter == 0 && this.section == 0) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/001Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 1 && this.section == 0) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/011Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/009Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 2 && this.section == 0) {
            this.chapterSprites = new AnimationSheet[5];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/012Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 3 && this.section == 0) {
            this.chapterSprites = new AnimationSheet[6];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/013Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 4 && this.section == 0) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/014Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/005Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 5 && this.section == 0) {
            this.chapterSprites = new AnimationSheet[6];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/015Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/005Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
         }

         // Scene and area limits come from the section's first mapLayouts row; later rows are
         // opened by updateCamera.
         this.scene = new ActorAnimation(1, this.chapter, this.section, 0);
         this.scene.game = this;
         this.scene.updateSize();
         this.mapLeft = GameScript.mapLayouts[this.chapter][this.section][0][0];
         this.mapRight = GameScript.mapLayouts[this.chapter][this.section][0][1];
         // Hero fields are copied from the script row, converting tile positions to pixels (times
         // 16); in chapter 0 section 0 the hero is rebuilt instead.
         if (this.chapter == 0 && this.section == 0) {
            this.hero = new Actor(entries[0]);
            this.hero.game = this;
            this.hero.init();
            this.hero.maxMp = 100;
            this.hero.mp = 100;
         } else {
            this.hero.typeId = entries[0][0];
            this.hero.x = entries[0][1] * 16;
            this.hero.y = entries[0][2] * 16;
            this.hero.action = entries[0][4];
            this.hero.dir = entries[0][5];
            this.hero.group = entries[0][6];
            this.hero.dropCode = entries[0][7];
         }

         this.pendingObjects.addElement(this.hero);

         // A row with group 1 becomes boss, so the last such row wins. Every actor starts pending
         // and becomes active once it scrolls onto the screen.
         for(int i = 1; i < entries.length; ++i) {
            if (entries[i][6] == 1) {
               this.boss = new Actor(entries[i]);
               this.boss.game = this;
               this.boss.init();
               this.pendingObjects.addElement(this.boss);
            } else {
               Actor actor = new Actor(entries[i]);
               actor.game = this;
               actor.init();
               this.pendingObjects.addElement(actor);
            }
         }

         // Camera and sort run once so actors already on screen are active before the first frame.
         this.updateCamera();
         this.sortActors();
         break;
      }
      case 2: {
         // Restored level: the same resets and sheets as a fresh level, except lives come from the
         // save record rather than being set to 3.
         this.subStep = 0;
         cameraX = 0;
         cameraY = 0;
         this.random = new Random();
         this.pendingObjects = new Vector();
         this.actors = new Vector();
         this.extraObjects = new Vector();
         this.eventCount = 0;
         this.subState = -1;
         this.textIndex = 0;
         this.introStep = 0;
         this.textShift = new int[4];
         this.textY = 200;
         this.shotQueued = false;
         this.menuMode = -1;
         this.menuIndex = 6;
         this.helpState = 0;
         this.helpAnim = 0;
         this.flagFrame = 0;
         this.comboFrame = 0;
         this.comboCount = 0;
         this.comboState = 0;
         this.comboX = SCREEN_WIDTH;
         this.comboTimer = 0;
         this.levelDone = false;
         this.arrowFrame = 0;
         this.phase = 0;
         reader.open("/ljData");
         this.comboSprite = new AnimationSheet(reader, 0);
         reader.open("/gameUIData");
         this.hudSprite = new AnimationSheet(reader, 0);
         reader.open("/numberData");
         this.numberSprite = new AnimationSheet(reader, 0);
         reader.open("/txData");
         this.sparkSprites = new AnimationSheet(reader, 0);
         reader.open("/diaLogData");
         this.dialogSprite = new AnimationSheet(reader, 0);
         this.hpBarRect = new int[4];
         this.hpBarRect[0] = this.hudSprite.frameRects[0][4];
         this.hpBarRect[1] = this.hudSprite.frameRects[0][5];
         this.hpBarRect[2] = this.hudSprite.frameRects[0][6] - this.hudSprite.frameRects[0][4];
         this.hpBarRect[3] = this.hudSprite.frameRects[0][7] - this.hudSprite.frameRects[0][5];
         this.mpBarRect = new int[4];
         this.mpBarRect[0] = this.hudSprite.frameRects[0][8];
         this.mpBarRect[1] = this.hudSprite.frameRects[0][9];
         this.mpBarRect[2] = this.hudSprite.frameRects[0][10] - this.hudSprite.frameRects[0][8];
         this.mpBarRect[3] = this.hudSprite.frameRects[0][11] - this.hudSprite.frameRects[0][9];
         int[][] entries = script.eventScripts[this.chapter][this.section];
         if (this.chapter == 0) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/001Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 1) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/011Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/009Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 2) {
            this.chapterSprites = new AnimationSheet[5];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/012Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 3) {
            this.chapterSprites = new AnimationSheet[6];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/013Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 4) {
            this.chapterSprites = new AnimationSheet[7];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/014Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/003Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/004Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/005Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
            reader.open("/008Data");
            this.chapterSprites[6] = new AnimationSheet(reader, 0);
         } else if (this.chapter == 5) {
            this.chapterSprites = new AnimationSheet[6];
            reader.open("/000Data");
            this.chapterSprites[0] = new AnimationSheet(reader, 0);
            reader.open("/015Data");
            this.chapterSprites[1] = new AnimationSheet(reader, 0);
            reader.open("/002Data");
            this.chapterSprites[2] = new AnimationSheet(reader, 0);
            reader.open("/005Data");
            this.chapterSprites[3] = new AnimationSheet(reader, 0);
            reader.open("/006Data");
            this.chapterSprites[4] = new AnimationSheet(reader, 0);
            reader.open("/007Data");
            this.chapterSprites[5] = new AnimationSheet(reader, 0);
         }

         this.hero = new Actor(entries[0]);
         this.hero.game = this;
         this.hero.init();
         // Health, mp and lives are read from the save, then health and mp are set to 100, so the
         // level starts with full health and mp; lives keep the saved value.
         this.hero.health = this.save.load()[2];
         this.hero.mp = this.save.load()[3];
         this.lives = this.save.load()[4];
         this.hero.maxMp = 100;
         this.hero.health = 100;
         this.hero.mp = 100;
         this.pendingObjects.addElement(this.hero);
         this.scene = new ActorAnimation(1, this.chapter, this.section, 0);
         this.scene.game = this;
         this.scene.updateSize();
         this.mapLeft = GameScript.mapLayouts[this.chapter][this.section][0][0];
         this.mapRight = GameScript.mapLayouts[this.chapter][this.section][0][1];

         for(int i = 1; i < entries.length; ++i) {
            if (entries[i][6] == 1) {
               this.boss = new Actor(entries[i]);
               this.boss.game = this;
               this.boss.init();
               this.pendingObjects.addElement(this.boss);
            } else {
               Actor actor = new Actor(entries[i]);
               actor.game = this;
               actor.init();
               this.pendingObjects.addElement(actor);
            }
         }

         this.updateCamera();
         this.sortActors();
         break;
      }
      default:
         break;
      }
   }

   /**
    * Hero key input, run on the key thread under the same lock as run(). In the idle actions (bare
    * 0, or holding weapon 16, 17 or 19 as 1, 30, 31), left and right turn the hero; fire picks up
    * or attacks; key 0 spins. In combo actions, fire queues the next hit.
    */
   public synchronized void handleAction(int keyCode) {
      switch(this.hero.action) {
      case 0:
      case 1:
      case 30:
      case 31:
         if (keyCode != KEY_NUM4 && keyCode != KEY_LEFT) {
            if (keyCode != KEY_NUM6 && keyCode != KEY_RIGHT) {
               if (keyCode != KEY_NUM5 && keyCode != KEY_FIRE) {
                  // The spin needs more than 30 mp and bare hands: mp 31 leaves 1, and mp 30 is
                  // refused.
                  if (keyCode == KEY_NUM0 && this.hero.mp > 30 && this.hero.action == 0) {
                     this.hero.setAction(21);
                     this.hero.mp -= 30;
                  }
                  break;
               }

               int pickedUp = 0;

               // Fire takes the first nearby pickup in the list. Clearing all four weapon flags
               // first means only the item taken now counts.
               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor item = (Actor)this.actors.elementAt(i);
                  if (item.group == 3) {
                     item.updateBounds();
                     this.hero.updateBounds();
                     if (item.isNear(this.hero)) {
                        pickedUp = 1;
                        this.hasItem16 = false;
                        this.hasItem17 = false;
                        this.hasItem18 = false;
                        this.hasItem19 = false;
                        // Item codes: 12 and 14 heal 40, 13 and 15 heal 20, 20 pays 200, 21 pays
                        // 100. Codes 16, 17 and 19 are weapons, refused when the same one is
                        // already held.
                        if (item.action == 12) {
                           this.hero.health += 40;
                           this.effectPlayA = true;
                        } else if (item.action == 13) {
                           this.hero.health += 20;
                           this.effectPlayA = true;
                        } else if (item.action == 14) {
                           this.hero.health += 40;
                           this.effectPlayB = true;
                        } else if (item.action == 15) {
                           this.hero.health += 20;
                           this.effectPlayB = true;
                        } else if (item.action == 20) {
                           this.coins += 200;
                        } else if (item.action == 21) {
                           this.coins += 100;
                        } else if (item.action == 16) {
                           if (this.carriedItem != null && this.carriedItem.action == 16) {
                              pickedUp = 0;
                           } else {
                              this.hasItem16 = true;
                           }
                        } else if (item.action == 17) {
                           if (this.carriedItem != null && this.carriedItem.action == 17) {
                              pickedUp = 0;
                           } else {
                              this.hasItem17 = true;
                           }
                        } else if (item.action == 18) {
                           this.hasItem18 = true;
                        } else if (item.action == 19) {
                           if (this.carriedItem != null && this.carriedItem.action == 19) {
                              pickedUp = 0;
                           } else {
                              this.hasItem19 = true;
                           }
                        }

                        // Healing is capped at maxHealth, and mp at maxMp.
                        if (this.hero.health > this.hero.maxHealth) {
                           this.hero.health = this.hero.maxHealth;
                        }

                        if (this.hero.mp > this.hero.maxMp) {
                           this.hero.mp = this.hero.maxMp;
                        }

                        if (pickedUp != 0) {
                           this.actors.removeElementAt(i);
                        }
                        break;
                     }
                  }
               }

               // A successful pickup plays action 25, which equips the weapon when it ends.
               // Otherwise fire attacks in the form of the current idle: bare 13, weapon 16 action
               // 20, weapon 17 action 26, weapon 19 action 12.
               if (pickedUp != 0) {
                  this.hero.setAction(25);
               } else if (this.hero.action == 0) {
                  this.hero.setAction(13);
               } else if (this.hero.action == 1) {
                  this.hero.setAction(20);
               } else if (this.hero.action == 30) {
                  this.hero.setAction(26);
               } else if (this.hero.action == 31) {
                  this.hero.setAction(12);
               }
               break;
            }
            this.hero.setPose(1);
            break;
         }
         this.hero.setPose(0);
         break;
      case 13:
      case 14:
      case 15:
         // Fire after step 1 of a combo hit queues the next hit; updateHero chains it when the
         // current one ends.
         if ((keyCode == KEY_NUM5 || keyCode == KEY_FIRE) && this.hero.step > 1) {
            this.shotQueued = true;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Per-frame hero update on the run thread: invincibility and combo timers first, then the
    * action state machine driven by keyAction and animation ends.
    */
   public void updateHero() {
      if (this.invincible) {
         ++this.invincibleTimer;
         // Invincibility lasts 27 frames from its start.
         if (this.invincibleTimer > 26) {
            this.invincibleTimer = 0;
            this.invincible = false;
         }
      }

      if (this.comboCount > 0) {
         ++this.comboTimer;
         if (this.comboTimer > 5) {
            this.comboState = 2;
         }
      }

      switch(this.hero.action) {
      case 0:
      case 1:
      case 30:
      case 31:
         // Any held direction turns each idle pose into its walking pose (0 to 3, 1 to 4, 30 to
         // 28, 31 to 29), with 6 pixels vertical and 10 horizontal velocity.
         if (this.keyAction == 2 || this.keyAction == 8 || this.keyAction == 4 || this.keyAction == 6) {
            if (this.hero.action == 0) {
               this.hero.setAction(3);
            } else if (this.hero.action == 1) {
               this.hero.setAction(4);
            } else if (this.hero.action == 30) {
               this.hero.setAction(28);
            } else if (this.hero.action == 31) {
               this.hero.setAction(29);
            }
         }

         if (this.keyAction == 2) {
            this.hero.setVelocity(0, -6);
         } else if (this.keyAction == 8) {
            this.hero.setVelocity(0, 6);
         } else if (this.keyAction == 4) {
            this.hero.setPose(0);
            this.hero.setVelocity(-10, 0);
         } else if (this.keyAction == 6) {
            this.hero.setPose(1);
            this.hero.setVelocity(10, 0);
         }
         break;
      case 3:
      case 4:
      case 28:
      case 29:
         this.hero.tick();
         // Releasing the key returns each walking pose to the idle pose it came from.
         if (this.keyAction == 0) {
            if (this.hero.action == 3) {
               this.hero.setAction(0);
            } else if (this.hero.action == 4) {
               this.hero.setAction(1);
            } else if (this.hero.action == 28) {
               this.hero.setAction(30);
            } else if (this.hero.action == 29) {
               this.hero.setAction(31);
            }
         }
         break;
      case 5:
         if (this.hero.animDone) {
            // A hurt reaction ends in a knockdown after more than five hits in a row, otherwise in
            // idle.
            if (this.bumpCount > 5) {
               this.bumpCount = 0;
               this.hero.setAction(7);
            } else {
               this.hero.setAction(0);
            }

            // drop the carried weapon when hit
            if (this.carriedItem != null) {
               // The weapon drops as a pickup row (group 3, action = item code) at the hero's
               // tile, keeping its remaining uses. counter 9 leaves only three falling frames.
               int[] dropData = new int[]{2, this.hero.x / 16, this.hero.y / 16, 0, this.carriedItem.action, 0, 3, 0, 0, 0, 0};
               Actor dropped = new Actor(dropData);
               dropped.game = this;
               dropped.init();
               dropped.hitsLeft = this.carriedItem.hitsLeft;
               dropped.counter = 9;
               this.carriedItem = null;
               this.actors.addElement(dropped);
            }
         }

         // A killing hit skips the hurt reaction and knocks the hero down at once.
         if (this.hero.health < 0) {
            this.hero.health = 0;
            this.bumpCount = 0;
            this.hero.setAction(7);
         }
         break;
      case 6:
         if (this.hero.animDone) {
            this.hero.setAction(8);
         }
         break;
      case 7:
         // Knockback slides 10 pixels per frame, stopped 20 pixels inside the screen edge.
         if (this.hero.facing == 0) {
            this.hero.x -= 10;
            if (this.hero.x - cameraX < 20) {
               this.hero.x = cameraX + 20;
            }
         } else if (this.hero.facing == 1) {
            this.hero.x += 10;
            if (this.hero.x - cameraX > SCREEN_WIDTH - 20) {
               this.hero.x = cameraX + SCREEN_WIDTH - 20;
            }
         }

         // At the end the hero gets up (actions 6, then 8, then 0). With lives left and no health,
         // action 32 spends a life instead. With no lives and no health the continue question
         // appears, set directly so stateTimer keeps counting.
         if (this.hero.animDone) {
            this.hero.setAction(6);
            if (this.lives > 0) {
               if (this.hero.health <= 0) {
                  this.hero.setAction(32);
               }
            } else if (this.hero.health <= 0) {
               this.state = STATE_CONTINUE_ASK;
            }
         }

         if (!this.invincible) {
            this.invincible = true;
            this.invincibleTimer = 0;
         }
         break;
      case 8:
         if (this.hero.animDone) {
            this.hero.setAction(0);
         }
         break;
      case 12:
         // The throw releases the blast on step 6, 120 pixels ahead of the hero; the animation end
         // spends one use of the weapon.
         if (this.hero.step == 6) {
            this.grenadeActive = true;
            if (this.hero.dir == 0) {
               this.grenadeX = this.hero.x - 120;
            } else if (this.hero.dir == 1) {
               this.grenadeX = this.hero.x + 120;
            }

            this.grenadeY = this.hero.y;
         }

         if (this.hero.animDone) {
            this.hero.setAction(31);
            --this.carriedItem.hitsLeft;
            if (this.carriedItem.hitsLeft <= 0) {
               this.hero.setAction(0);
               this.carriedItem = null;
            }
         }
         break;
      case 13:
      case 14:
      case 15:
         if (this.hero.animDone) {
            // Combo chain: each queued hit moves 13 to 14 to 15 to 16; without a queued press the
            // hero returns to idle.
            if (this.shotQueued) {
               this.hero.setAction(this.hero.action + 1);
            } else {
               this.hero.setAction(0);
            }

            this.shotQueued = false;
         }
         break;
      case 16:
         if (this.hero.animDone) {
            this.hero.setAction(0);
            this.shotQueued = false;
         }
         break;
      case 20:
         if (this.hero.animDone) {
            this.hero.setAction(1);
            if (this.carriedItem != null) {
               --this.carriedItem.hitsLeft;
               if (this.carriedItem.hitsLeft <= 0) {
                  this.hero.setAction(0);
                  this.carriedItem = null;
                  System.out.println("222");
               }
            }
         }
         break;
      case 21:
         if (this.hero.animDone) {
            this.hero.setAction(0);
         }

         // After step 3 the spin can be steered left 12 or right 8 pixels per frame, held between
         // screen x 20 and 220.
         if (this.hero.step > 3) {
            if (this.keyAction == 4) {
               this.hero.x -= 12;
               if (this.hero.x - cameraX < 20) {
                  this.hero.x = cameraX + 20;
               }
            } else if (this.keyAction == 6) {
               this.hero.x += 8;
               if (this.hero.x - cameraX > 220) {
                  this.hero.x = cameraX + 220;
               }
            }
         }
         break;
      case 25:
         // End of the pickup action. Flags are checked in order 16, 17, 19: any held weapon is
         // dropped, the new one gets 3 uses (1 for item 19), and the matching idle pose is set.
         // Without a new weapon the hero returns to the idle pose for what he holds.
         if (this.hero.animDone) {
            if (this.hasItem16) {
               if (this.carriedItem != null) {
                  int[] dropData = new int[]{2, this.hero.x / 16, this.hero.y / 16, 0, this.carriedItem.action, 0, 3, 0, 0, 0, 0};
                  Actor dropped = new Actor(dropData);
                  dropped.game = this;
                  dropped.init();
                  dropped.hitsLeft = this.carriedItem.hitsLeft;
                  dropped.counter = 9;
                  this.actors.addElement(dropped);
               }

               int[] itemData = new int[]{2, this.hero.x / 16, this.hero.y / 16, 0, 16, 0, 3, 0, 0, 0, 0};
               this.carriedItem = new Actor(itemData);
               this.carriedItem.game = this;
               this.carriedItem.init();
               this.carriedItem.hitsLeft = 3;
               this.hero.setAction(1);
               this.hasItem16 = false;
               break;
            }
            if (this.hasItem17) {
               if (this.carriedItem != null) {
                  int[] dropData = new int[]{2, this.hero.x / 16, this.hero.y / 16, 0, this.carriedItem.action, 0, 3, 0, 0, 0, 0};
                  Actor dropped = new Actor(dropData);
                  dropped.game = this;
                  dropped.init();
                  dropped.hitsLeft = this.carriedItem.hitsLeft;
                  dropped.counter = 9;
                  this.actors.addElement(dropped);
               }

               int[] itemData = new int[]{2, this.hero.x / 16, this.hero.y / 16, 0, 17, 0, 3, 0, 0, 0, 0};
               this.carriedItem = new Actor(itemData);
               this.carriedItem.game = this;
               this.carriedItem.init();
               this.carriedItem.hitsLeft = 3;
               this.hero.setAction(30);
               this.hasItem17 = false;
               break;
            }
            if (this.hasItem19) {
               if (this.carriedItem != null) {
                  int[] dropData = new int[]{2, this.hero.x / 16, this.hero.y / 16, 0, this.carriedItem.action, 0, 3, 0, 0, 0, 0};
                  Actor dropped = new Actor(dropData);
                  dropped.game = this;
                  dropped.init();
                  dropped.hitsLeft = this.carriedItem.hitsLeft;
                  dropped.counter = 9;
                  this.actors.addElement(dropped);
               }

               int[] itemData = new int[]{2, this.hero.x / 16, this.hero.y / 16, 0, 19, 0, 3, 0, 0, 0, 0};
               this.carriedItem = new Actor(itemData);
               this.carriedItem.game = this;
               this.carriedItem.init();
               this.carriedItem.hitsLeft = 1;
               this.hero.setAction(31);
               this.hasItem19 = false;
               break;
            }
            if (this.carriedItem != null) {
               if (this.carriedItem.action == 16) {
                  this.hero.setAction(1);
                  break;
               }
               if (this.carriedItem.action == 17) {
                  this.hero.setAction(30);
                  break;
               }
               if (this.carriedItem.action == 19) {
                  this.hero.setAction(31);
               }
               break;
            }
            this.hero.setAction(0);
         }
         break;
      case 26:
         if (this.hero.animDone) {
            this.hero.setAction(30);
            --this.carriedItem.hitsLeft;
            if (this.carriedItem.hitsLeft <= 0) {
               this.hero.setAction(0);
               this.carriedItem = null;
            }
         }
         break;
      case 32:
         // Losing a life: health is refilled, lives and deathCount change, and the hero stands in
         // the bare-handed pose, or in pose 1 in chapter 2 section 0.
         if (this.hero.animDone) {
            this.hero.health = this.hero.maxHealth;
            --this.lives;
            ++this.deathCount;
            if (this.chapter == 2 && this.section == 0) {
               this.hero.setAction(1);
               break;
            }
            this.hero.setAction(0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Enemy in chapter 2 section 0 that walks straight on. Touching the hero makes it hurt; hurt
    * always leads to knockback, fall and removal with its coins, whatever its health, so one
    * contact is enough.
    */
   public void updateCharger(Actor actor) {
      switch(actor.action) {
      case 3:
         actor.x += actor.vx;
         this.hero.updateBounds();
         actor.updateBounds();
         if (this.hero.overlaps(actor)) {
            actor.setAction(5);
            actor.health -= this.hero.damage;
         }
         break;
      case 5:
         if (actor.animDone) {
            actor.setAction(7);
         }
         break;
      case 6:
         if (actor.animDone) {
            this.coins += actor.coinValue;
            this.actors.removeElement(actor);
         }
         break;
      case 7:
         if (actor.animDone) {
            actor.setAction(6);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Common enemy AI: it faces the hero, picks a new action whenever idle ends, and attacks with
    * 13 or 14. The block at the end handles the hero hitting it.
    */
   public void updateEnemy(Actor actor) {
      if (actor.x > this.hero.x) {
         actor.dir = 0;
         actor.transform = Sprite.TRANS_MIRROR;
      } else {
         actor.dir = 1;
         actor.transform = Sprite.TRANS_NONE;
      }

      switch(actor.action) {
      case 0:
         if (actor.animDone) {
            // Choice when idle ends, from roll 0 to 9 and horizontal distance. Over 200: 40%
            // approach, 20% stay idle, 40% action 2. Over 80: 70% approach. Over 40: 20% idle, 30%
            // attack if within 24 pixels vertically, otherwise approach. Closer: 30% attack when
            // aligned, step vertically when not, 10% each walk right or left, otherwise idle.
            int roll = Math.abs(this.random.nextInt() % 10);
            int distance = Math.abs(actor.x - this.hero.x);
            if (distance > 200) {
               if (roll < 4) {
                  if (actor.x > this.hero.x) {
                     actor.setAction(3);
                     actor.setVelocity(-6, 0);
                  } else if (actor.x < this.hero.x) {
                     actor.setAction(3);
                     actor.setVelocity(6, 0);
                  }

                  if (actor.y > this.hero.y) {
                     actor.vy = -4;
                     break;
                  }
                  if (actor.y < this.hero.y) {
                     actor.vy = 4;
                  }
                  break;
               }
               if (roll < 6) {
                  actor.setAction(0);
                  break;
               }
               actor.setAction(2);
               break;
            }
            if (distance > 80) {
               if (roll < 7) {
                  if (actor.x > this.hero.x + 40) {
                     actor.setAction(3);
                     actor.setVelocity(-6, 0);
                  } else if (actor.x < this.hero.x - 40) {
                     actor.setAction(3);
                     actor.setVelocity(6, 0);
                  }

                  if (actor.y > this.hero.y) {
                     actor.vy = -4;
                     break;
                  }
                  if (actor.y < this.hero.y) {
                     actor.vy = 4;
                  }
                  break;
               }
               actor.setAction(0);
               break;
            }
            if (distance > 40) {
               if (roll < 2) {
                  actor.setAction(0);
                  break;
               }
               if (roll < 5 && Math.abs(actor.y - this.hero.y) < 24) {
                  actor.setAction(13);
                  break;
               }
               if (actor.x > this.hero.x) {
                  actor.setAction(3);
                  actor.setVelocity(-6, 0);
               } else if (actor.x < this.hero.x) {
                  actor.setAction(3);
                  actor.setVelocity(6, 0);
               }

               if (actor.y > this.hero.y) {
                  if (actor.action != 3) {
                     actor.setAction(3);
                  }

                  actor.vy = -4;
                  break;
               }
               if (actor.y < this.hero.y) {
                  if (actor.action != 3) {
                     actor.setAction(3);
                  }

                  actor.vy = 4;
               }
               break;
            }
            if (roll < 5) {
               if (Math.abs(actor.y - this.hero.y) < 24) {
                  if (roll < 3) {
                     actor.setAction(14);
                     break;
                  }
                  actor.setAction(0);
                  break;
               }
               actor.setAction(3);
               if (actor.y > this.hero.y) {
                  actor.vy = -4;
                  break;
               }
               if (actor.y < this.hero.y) {
                  actor.vy = 4;
               }
               break;
            }
            if (roll < 6) {
               actor.setAction(3);
               actor.setVelocity(6, 0);
               break;
            }
            if (roll < 7) {
               actor.setAction(3);
               actor.setVelocity(-6, 0);
               break;
            }
            actor.setAction(0);
         }
         break;
      case 2:
         if (actor.animDone) {
            if (Math.abs(this.random.nextInt() % 10) < 5) {
               actor.setAction(0);
               break;
            }
            actor.setAction(2);
         }
         break;
      case 3:
         actor.tick();
         actor.updateBounds();
         // While walking, an enemy near the hero attacks 40% of the frames.
         if (actor.isNear(this.hero) && Math.abs(this.random.nextInt() % 10) < 4) {
            actor.setAction(13);
         }

         if (actor.animDone) {
            actor.setAction(0);
         }
         break;
      case 5:
         // Heavy hero attacks (16 past step 4, 20, 21, 12) turn the hurt into knockback; the spin
         // also flips which way the enemy flies.
         if (this.hero.action == 16 && this.hero.step > 4 || this.hero.action == 21 || this.hero.action == 20 || this.hero.action == 12) {
            actor.setAction(7);
            if (this.hero.action == 21) {
               actor.facing = 1 - actor.dir;
            }
         }

         // The throw also takes 60 health. Since the action changes to 7 in the same frame, this
         // happens once per hurt.
         if (this.hero.action == 12) {
            actor.setAction(7);
            actor.health -= 60;
         }

         if (actor.animDone) {
            actor.setAction(0);
         }
         break;
      case 6:
         if (actor.animDone) {
            // After a fall, a living enemy gets up. A dead one pays its coins, is removed and
            // counts toward eventCount, and spawnActors checks for a new wave.
            if (actor.health > 0) {
               actor.setAction(8);
               break;
            }
            this.coins += actor.coinValue;
            this.actors.removeElement(actor);
            ++this.eventCount;
            this.levelDone = false;
            if (!this.levelDone) {
               this.spawnActors();
               this.levelDone = true;
            }
         }
         break;
      case 7:
         // Knockback slides 8 pixels per frame, held 20 pixels inside the area.
         if (actor.facing == 0) {
            actor.x -= 8;
            if (actor.x < this.mapLeft + 20) {
               actor.x = this.mapLeft + 20;
            }
         } else {
            actor.x += 8;
            if (actor.x > this.mapRight - 20) {
               actor.x = this.mapRight - 20;
            }
         }

         if (actor.animDone) {
            actor.setAction(6);
         }
         break;
      case 8:
         if (actor.animDone) {
            actor.setAction(0);
         }
         break;
      case 13:
      case 14:
         // An attack lands only on an idle or walking hero who is not invincible. It costs half
         // the enemy's damage and counts toward bumpCount.
         if ((this.hero.action == 0 || this.hero.action == 3 || this.hero.action == 1 || this.hero.action == 4 || this.hero.action == 28 || this.hero.action == 29 || this.hero.action == 30 || this.hero.action == 31) && actor.overlaps(this.hero) && !this.invincible) {
            this.hero.setAction(5);
            this.hero.facing = actor.dir;
            this.hero.animFrame = 0;
            this.hero.health -= actor.damage / 2;
            ++this.bumpCount;
         }

         if (actor.animDone) {
            actor.setAction(0);
         }
         break;
      default:
         break;
      }

      // While the enemy is idle, waiting, walking or attacking, overlapping the hero means the
      // hero hit it. It loses hero.damage, the combo grows, and the hero gains 10 mp, none for the
      // spin.
      if (actor.action == 0 || actor.action == 2 || actor.action == 3 || actor.action == 13) {
         this.hero.updateBounds();
         actor.updateBounds();
         if (this.hero.overlaps(actor)) {
            if (this.chapter == 5 && this.section == 1 && this.subStep == 1) {
               this.boss.health -= this.hero.damage;
            }

            actor.facing = this.hero.dir;
            this.flagFrame = 0;
            actor.health -= this.hero.damage;
            if (this.hero.action != 21) {
               this.hero.mp += 10;
               if (this.hero.mp > this.hero.maxMp) {
                  this.hero.mp = this.hero.maxMp;
               }
            }

            this.comboState = 1;
            ++this.comboCount;
            this.comboTimer = 0;
            this.comboFrame = 0;
            if (actor.health > 0) {
               actor.setAction(5);
            } else {
               actor.setAction(7);
               // A dropCode above 100 names an item: 113 drops item 13. The drop is thrown 8
               // pixels sideways and 4 up in the direction the enemy faces.
               if (actor.dropCode > 100) {
                  int[] dropData = new int[]{2, actor.x / 16, actor.y / 16, 0, actor.dropCode - 100, 0, 3, 0, 0, 0, 0};
                  Actor drop = new Actor(dropData);
                  drop.game = this;
                  drop.init();
                  if (actor.facing == 0) {
                     drop.setVelocity(-8, -4);
                  } else {
                     drop.setVelocity(8, -4);
                  }

                  this.actors.addElement(drop);
               }
            }
         }
      }
   }

   /**
    * Chapter 0 target, hurt only when the hero overlaps it. Each such frame of the throw action
    * costs 100. Reaching exactly 600 plays action 7 once; reaching 0 starts the explosion script
    * (phase 2).
    */
   public void updateTruck(Actor actor) {
      if (this.hero.overlaps(actor)) {
         if (this.hero.action == 12) {
            actor.health -= 100;
            actor.tookHit = true;
         }

         if (actor.health == 600 && !this.bigHitDone) {
            actor.setAction(7);
            this.bigHitDone = true;
         }

         if (actor.health <= 0) {
            this.dialogStep = 0;
            this.phase = 2;
            this.stateTimer = 0;
            this.hero.setAction(0);
            this.dialogActive = true;
         }
      }
   }

   /**
    * Tougher enemy AI. It is less aggressive from a distance but strikes more when close. Action 1
    * leads to a charging attack 15 that knocks the hero down. It counterattacks with action 1
    * after getting up, or after more than five hits landed on tough enemies.
    */
   public void updateToughEnemy(Actor actor) {
      if (actor.x > this.hero.x) {
         actor.dir = 0;
         actor.transform = Sprite.TRANS_MIRROR;
      } else {
         actor.dir = 1;
         actor.transform = Sprite.TRANS_NONE;
      }

      switch(actor.action) {
      case 0:
         if (actor.animDone) {
            int roll = Math.abs(this.random.nextInt() % 10);
            int distance = Math.abs(actor.x - this.hero.x);
            if (distance > 200) {
               if (roll < 4) {
                  if (actor.x > this.hero.x) {
                     actor.setAction(3);
                     actor.setVelocity(-6, 0);
                  } else if (actor.x < this.hero.x) {
                     actor.setAction(3);
                     actor.setVelocity(6, 0);
                  }

                  if (actor.y > this.hero.y) {
                     actor.vy = -4;
                     break;
                  }
                  if (actor.y < this.hero.y) {
                     actor.vy = 4;
                  }
                  break;
               }
               actor.setAction(0);
               break;
            }
            if (distance > 80) {
               if (roll < 7) {
                  if (actor.x > this.hero.x + 40) {
                     actor.setAction(3);
                     actor.setVelocity(-6, 0);
                  } else if (actor.x < this.hero.x - 40) {
                     actor.setAction(3);
                     actor.setVelocity(6, 0);
                  }

                  if (actor.y > this.hero.y) {
                     actor.vy = -4;
                     break;
                  }
                  if (actor.y < this.hero.y) {
                     actor.vy = 4;
                  }
                  break;
               }
               actor.setAction(0);
               break;
            }
            if (distance > 40) {
               if (roll < 5) {
                  actor.setAction(0);
                  break;
               }
               if (actor.x > this.hero.x) {
                  actor.setAction(3);
                  actor.setVelocity(-6, 0);
               } else if (actor.x < this.hero.x) {
                  actor.setAction(3);
                  actor.setVelocity(6, 0);
               }

               if (actor.y > this.hero.y) {
                  if (actor.action != 3) {
                     actor.setAction(3);
                  }

                  actor.vy = -4;
                  break;
               }
               if (actor.y < this.hero.y) {
                  if (actor.action != 3) {
                     actor.setAction(3);
                  }

                  actor.vy = 4;
               }
               break;
            }
            if (roll < 5) {
               if (Math.abs(actor.y - this.hero.y) < 24) {
                  if (roll < 2) {
                     actor.setAction(13);
                     break;
                  }
                  if (roll < 4) {
                     actor.setAction(14);
                     break;
                  }
                  actor.setAction(0);
                  break;
               }
               actor.setAction(3);
               if (actor.y > this.hero.y) {
                  actor.vy = -4;
                  break;
               }
               if (actor.y < this.hero.y) {
                  actor.vy = 4;
               }
               break;
            }
            if (roll < 6) {
               actor.setAction(3);
               actor.setVelocity(6, 0);
               break;
            }
            if (roll < 7) {
               actor.setAction(3);
               actor.setVelocity(-6, 0);
               break;
            }
            actor.setAction(0);
         }
         break;
      case 1:
         if (actor.animDone) {
            actor.setAction(15);
         }
         break;
      case 3:
         actor.tick();
         actor.updateBounds();
         if (actor.isNear(this.hero)) {
            int roll = Math.abs(this.random.nextInt() % 10);
            if (roll < 2) {
               actor.setAction(13);
            } else if (roll < 4) {
               actor.setAction(14);
            }
         }

         if (actor.animDone) {
            actor.setAction(0);
         }
         break;
      case 5:
         // Only action 16 past step 4, the spin and action 28 knock it back; other hits leave it
         // in the hurt reaction.
         if (this.hero.action == 16 && this.hero.step > 4 || this.hero.action == 21 || this.hero.action == 28) {
            actor.setAction(7);
         }

         if (actor.animDone) {
            actor.setAction(0);
         }

         if (this.sideHitCount > 5) {
            actor.setAction(1);
            this.sideHitCount = 0;
         }
         break;
      case 6:
         if (actor.animDone) {
            if (actor.health > 0) {
               actor.setAction(8);
               break;
            }
            this.coins += actor.coinValue;
            ++this.eventCount;
            this.levelDone = false;
            this.actors.removeElement(actor);
            if (!this.levelDone) {
               this.spawnActors();
               this.levelDone = true;
            }
         }
         break;
      case 7:
         if (actor.facing == 0) {
            actor.x -= 8;
            if (actor.x < this.mapLeft + 20) {
               actor.x = this.mapLeft + 20;
            }
         } else {
            actor.x += 8;
            if (actor.x > this.mapRight - 20) {
               actor.x = this.mapRight - 20;
            }
         }

         if (actor.animDone) {
            actor.setAction(6);
         }
         break;
      case 8:
         if (actor.animDone) {
            actor.setAction(1);
         }
         break;
      case 13:
      case 14:
         // Its attacks 13 and 14 hit a hero who is idle, walking, or in the first three combo
         // hits; attack 15 hits in any action, as a knockdown.
         if ((this.hero.action == 0 || this.hero.action == 3 || this.hero.action == 13 || this.hero.action == 14 || this.hero.action == 15) && actor.overlaps(this.hero) && !this.invincible) {
            this.hero.setAction(5);
            this.hero.facing = actor.dir;
            this.hero.animFrame = 0;
            this.hero.health -= actor.damage / 2;
            ++this.bumpCount;
         }

         if (actor.animDone) {
            if (actor.action == 13) {
               actor.setAction(0);
               break;
            }
            actor.setAction(0);
         }
         break;
      case 15:
         if (actor.overlaps(this.hero) && !this.invincible) {
            this.hero.setAction(7);
            this.hero.facing = actor.dir;
            this.hero.animFrame = 0;
            this.hero.health -= actor.damage / 2;
            this.bumpCount = 0;
         }

         if (actor.animDone) {
            actor.setAction(0);
         }
         break;
      default:
         break;
      }

      // Hits on it give no mp. In chapter 1 a killing hit pays coins and counts the kill at once
      // and plays action 16, which run() watches for the boss death.
      if (actor.action == 0 || actor.action == 2 || actor.action == 3 || actor.action == 13) {
         this.hero.updateBounds();
         actor.updateBounds();
         if (this.hero.overlaps(actor)) {
            if (this.chapter == 5 && this.section == 1 && this.subStep == 1) {
               this.boss.health -= this.hero.damage;
            }

            actor.facing = this.hero.dir;
            this.flagFrame = 0;
            actor.health -= this.hero.damage;
            this.comboState = 1;
            ++this.comboCount;
            this.comboTimer = 0;
            this.comboFrame = 0;
            ++this.sideHitCount;
            if (actor.health > 0) {
               actor.setAction(5);
            } else {
               actor.setAction(7);
               if (this.chapter == 1) {
                  this.coins += actor.coinValue;
                  ++this.eventCount;
                  this.levelDone = false;
                  actor.setAction(16);
               }
            }
         }
      }
   }

   /**
    * Chapter 5 thrower: actions 4 and 5 alternate, and each time 4 ends a blast is aimed where the
    * hero stands.
    */
   public void updateGrenadier(Actor actor) {
      switch(actor.action) {
      case 4:
         if (actor.animDone) {
            this.blastX = this.hero.x;
            this.blastY = this.hero.y;
            this.blastActive = true;
            this.blastFrame = 0;
            actor.setAction(5);
         }
         break;
      case 5:
         if (actor.animDone) {
            actor.setAction(4);
         }
         break;
      default:
         break;
      }

      if (this.blastActive && this.hero.action != 7) {
         this.hero.updateBounds();
         // The hit box is the current blast frame's rectangle, columns 4 to 7 of its frame, placed
         // at the blast point. The hero is hit once per blast, since a knocked-down hero (action
         // 7) is skipped.
         short frame = this.chapterSprites[2].sequences[23][this.blastFrame];
         int[] blastRect = new int[4];
         blastRect[0] = this.blastX + this.chapterSprites[2].frameRects[frame][4];
         blastRect[1] = this.blastY + this.chapterSprites[2].frameRects[frame][5];
         blastRect[2] = blastRect[0] + this.chapterSprites[2].frameRects[frame][6] - this.chapterSprites[2].frameRects[frame][4];
         blastRect[3] = blastRect[1] + this.chapterSprites[2].frameRects[frame][7] - this.chapterSprites[2].frameRects[frame][5];
         if (this.hero.rectsOverlap(this.hero.hitbox[0], this.hero.hitbox[1], this.hero.hitbox[2], this.hero.hitbox[3], blastRect[0], blastRect[1], blastRect[2], blastRect[3])) {
            this.hero.setAction(7);
            this.hero.health -= 20;
         }
      }
   }

   /**
    * Breakable group 11 objects cycle through actions in threes. A multiple of 3 waits for the
    * hero's touch, the next plays its animation, the third removes the object. Example: 9,
    * touched, goes to 10, then 11, then removal. A dropCode above 100 leaves an item that does not
    * fall (counter 12).
    */
   public void updateItem(Actor actor) {
      if (actor.action % 3 == 0) {
         actor.updateBounds();
         this.hero.updateBounds();
         if (this.hero.overlaps(actor)) {
            actor.setAction(actor.action + 1);
         }
      } else if (actor.action % 3 == 1) {
         if (actor.animDone) {
            actor.setAction(actor.action + 1);
         }
      } else if (actor.action % 3 == 2 && actor.animDone) {
         if (actor.dropCode > 100) {
            int[] dropData = new int[]{2, actor.x / 16, actor.y / 16, 0, actor.dropCode - 100, 0, 3, 0, 0, 0, 0};
            Actor drop = new Actor(dropData);
            drop.game = this;
            drop.init();
            drop.counter = 12;
            this.actors.addElement(drop);
         }

         this.actors.removeElement(actor);
      }
   }

   /**
    * In-game menu keys. In the list, up and down cycle 6, 7 or 8, 9, 10; fire resumes, toggles
    * sound, opens help or opens the quit question. In help, arrows scroll and the right soft key
    * closes. At the question, the right soft key saves and returns to the main menu and the left
    * goes back.
    */
   public void handleMenuKey(int keyCode) {
      if (this.menuMode == -1) {
         if (keyCode == KEY_NUM2 || keyCode == KEY_UP) {
            // Up runs 6, 10, 9, then the sound item (7 when sound is on, 8 when off), then 6.
            if (this.menuIndex == 6) {
               this.menuIndex = 10;
            } else if (this.menuIndex != 7 && this.menuIndex != 8) {
               if (this.menuIndex == 9) {
                  if (!soundOff) {
                     this.menuIndex = 7;
                  } else {
                     this.menuIndex = 8;
                  }
               } else if (this.menuIndex == 10) {
                  this.menuIndex = 9;
               }
            } else {
               this.menuIndex = 6;
            }
         } else if (keyCode == KEY_NUM8 || keyCode == KEY_DOWN) {
            if (this.menuIndex == 6) {
               if (!soundOff) {
                  this.menuIndex = 7;
               } else {
                  this.menuIndex = 8;
               }
            } else if (this.menuIndex != 7 && this.menuIndex != 8) {
               if (this.menuIndex == 9) {
                  this.menuIndex = 10;
               } else if (this.menuIndex == 10) {
                  this.menuIndex = 6;
               }
            } else {
               this.menuIndex = 9;
            }
         } else if ((keyCode == KEY_NUM5 || keyCode == KEY_FIRE) && this.menuIndex == 6) {
            this.setState(STATE_PLAY);
         } else if ((keyCode == KEY_NUM5 || keyCode == KEY_FIRE) && this.menuIndex == 7) {
            if (!soundOff) {
               soundOff = !soundOff;
               this.soundPlayer.pause();
            }

            this.menuIndex = 8;
         } else if ((keyCode == KEY_NUM5 || keyCode == KEY_FIRE) && this.menuIndex == 8) {
            this.menuIndex = 7;
            if (soundOff) {
               soundOff = !soundOff;
               this.soundPlayer.resume();
            }
         } else if ((keyCode == KEY_NUM5 || keyCode == KEY_FIRE) && this.menuIndex == 9) {
            GameScript script = new GameScript();
            this.helpText = new WrappedText(this.font);
            this.helpText.setText(script.controlsHelp, SCREEN_WIDTH - 20, 0);
            this.menuMode = 0;
         } else if ((keyCode == KEY_NUM5 || keyCode == KEY_FIRE) && this.menuIndex == 10) {
            this.menuMode = 1;
         }
      } else if (this.menuMode == 0) {
         if (this.helpState == 1 && keyCode == KEY_SOFT_RIGHT) {
            this.helpScroll = 0;
            this.helpState = 2;
         }

         // Up adds a row and down removes one; drawMenuOverlay shifts the text by 20 pixels per
         // row.
         if (this.helpState == 1 && keyCode == KEY_UP) {
            ++this.helpScroll;
         }

         if (this.helpState == 1 && keyCode == KEY_DOWN) {
            --this.helpScroll;
         }
      } else if (this.menuMode == 1) {
         if (keyCode == KEY_SOFT_RIGHT) {
            if (!this.save.isEmpty()) {
               this.save.clear();
            }

            this.save.store(this.chapter, this.section, this.hero.health, this.hero.mp, this.lives, this.coins);
            this.menuBackground = GraphicsUtil.loadImage("/other/MAIN.png");
            ResourceReader menuReader = new ResourceReader();
            menuReader.open("/menuData");
            AnimationSheet menuSheet = new AnimationSheet(menuReader, 0);
            new ResourceReader().open("/logoData");
            this.menu = new MainMenuScreen(menuSheet, this.midlet);
            this.chapter = 0;
            this.section = 0;
            this.subStep = 0;
            this.loadType = 0;
            this.stage = 0;
            this.dialogActive = true;
            this.setState(STATE_MENU);
         } else if (keyCode == KEY_SOFT_LEFT) {
            this.menuMode = -1;
         }
      }
   }

   /**
    * Activates pending actors that scroll into view, then orders the active list by y with a
    * pairwise swap sort, so paint draws actors lower on screen last.
    */
   public void sortActors() {
      // bring pending objects into play once they scroll on screen
      for(int i = 0; i < this.pendingObjects.size(); ++i) {
         Actor pending = (Actor)this.pendingObjects.elementAt(i);
         if (pending.x - cameraX > 0 && pending.x - cameraX < SCREEN_WIDTH) {
            this.actors.addElement(pending);
            this.pendingObjects.removeElementAt(i);
         }
      }

      // order by y so nearer actors are drawn last
      for(int i = 0; i < this.actors.size() - 1; ++i) {
         for(int j = i + 1; j < this.actors.size(); ++j) {
            Actor first = (Actor)this.actors.elementAt(i);
            Actor second = (Actor)this.actors.elementAt(j);
            if (first.y > second.y) {
               this.actors.setElementAt(second, i);
               this.actors.setElementAt(first, j);
            }
         }
      }
   }

   /**
    * Opens areas and moves the camera. Clearing an area's kill count with the hero within 40
    * pixels of its right edge opens the next row. Chapter 3 section 0 has three rows; other
    * sections have two, the last reaching to the scene's full width. Clearing the last row starts
    * the wipe to the next section.
    */
   public void updateCamera() {
      int[][] layout = GameScript.mapLayouts[this.chapter][this.section];
      if (this.chapter == 3 && this.section == 0) {
         if (this.subStep == 0) {
            if (this.eventCount == layout[0][2] && this.hero.x > this.mapRight - 40) {
               this.subStep = 1;
               this.mapLeft = layout[1][0];
               this.mapRight = layout[1][1];
            }
         } else if (this.subStep == 1) {
            if (this.eventCount == layout[1][2] && this.hero.x > this.mapRight - 40) {
               this.subStep = 2;
               this.mapLeft = layout[2][0];
               this.mapRight = this.scene.frameWidth;
               this.dialogActive = true;
               this.phase = 1;
               this.dialogStep = 0;
            }
         } else if (this.eventCount == layout[2][2] && this.hero.x > this.mapRight - 40) {
            this.wipeActive = true;
         }
      } else if (this.subStep == 0) {
         if (this.eventCount == layout[0][2] && this.hero.x > this.mapRight - 40) {
            this.subStep = 1;
            this.mapLeft = layout[1][0];
            this.mapRight = this.scene.frameWidth;
            // Sections with a boss start their scene when the final area opens.
            if (this.chapter == 0 && this.section == 2) {
               this.dialogActive = true;
               this.phase = 1;
               this.hero.setAction(0);
            } else if (this.chapter == 1 && this.section == 1) {
               this.dialogActive = true;
               this.phase = 1;
               this.hero.setAction(0);
            } else if (this.chapter == 3 && this.section == 2) {
               this.dialogActive = true;
               this.phase = 0;
               this.hero.setAction(0);
            } else if (this.chapter == 4 && this.section == 1) {
               this.dialogActive = true;
               this.phase = 0;
               this.hero.setAction(0);
            } else if (this.chapter == 5 && this.section == 1) {
               this.dialogActive = true;
               this.phase = 0;
               this.hero.setAction(0);
            }
         }
      } else if (this.eventCount == layout[1][2] && this.hero.x > this.mapRight - 40) {
         this.wipeActive = true;
      }

      // While walking, the camera moves with the hero's velocity as long as the hero is more than
      // 60 pixels from either bound. Vertical follow stops within 40 pixels of the scene's top and
      // bottom, and chapter 5 fixes cameraY at -160.
      if (this.hero.action != 0 && this.hero.action != 1 && this.hero.action != 30 && this.hero.action != 31) {
         if (this.hero.action == 3 || this.hero.action == 4 || this.hero.action == 28 || this.hero.action == 29) {
            if (this.hero.x > this.mapLeft + 60 && this.hero.x < this.mapRight - 60) {
               cameraX += this.hero.vx;
            }

            if (this.hero.y > 40 && this.hero.y < this.scene.frameHeight - 40 && this.chapter != 5) {
               cameraY += this.hero.vy;
            }

            if (this.chapter == 5) {
               cameraY = -160;
            }
         }
      } else if (this.hero.dir == 1) {
         if (cameraX < this.hero.x - 60) {
            cameraX += 24;
            if (cameraX > this.hero.x - 60) {
               cameraX = this.hero.x - 60;
            }
         } else if (cameraX > this.hero.x - 60) {
            cameraX -= 24;
            if (cameraX < this.hero.x - 60) {
               cameraX = this.hero.x - 60;
            }
         }
      } else if (this.hero.dir == 0) {
         if (cameraX < this.hero.x - 180) {
            cameraX += 24;
            if (cameraX > this.hero.x - 180) {
               cameraX = this.hero.x - 180;
            }
         } else if (cameraX > this.hero.x - 180) {
            cameraX -= 24;
            if (cameraX < this.hero.x - 180) {
               cameraX = this.hero.x - 180;
            }
         }
      }

      if (cameraX < this.mapLeft) {
         cameraX = this.mapLeft;
      } else if (cameraX > this.mapRight - SCREEN_WIDTH) {
         cameraX = this.mapRight - SCREEN_WIDTH;
      }

      if (cameraY > -160) {
         cameraY = -160;
      } else if (cameraY < -320) {
         cameraY = -320;
      }
   }

   /**
    * Called after each kill. When eventCount equals a listed count for the chapter and section, a
    * fixed wave in event-script row layout is added; otherwise nothing happens.
    */
   public void spawnActors() {
      int[][] wave = null;
      switch(this.chapter) {
      case 0:
         if (this.section == 0) {
            if (this.eventCount == 4 || this.eventCount == 10 || this.eventCount == 14) {
               wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 12, 100}, {3, -2, 9, 0, 3, 0, 2, 120, 48, 12, 100}, {4, 4, 4, 0, 3, 1, 2, 113, 48, 15, 100}, {4, 4, 9, 0, 3, 1, 2, 0, 48, 15, 100}};
            }
         } else if (this.section == 1) {
            if (this.eventCount == 6 || this.eventCount == 11) {
               wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 12, 100}, {3, -2, 9, 0, 3, 0, 2, 120, 48, 12, 100}, {4, 4, 4, 0, 3, 1, 2, 113, 48, 15, 100}, {4, 4, 9, 0, 3, 1, 2, 0, 48, 15, 100}};
            }
         } else if (this.section == 2 && (this.eventCount == 8 || this.eventCount == 12 || this.eventCount == 16)) {
            wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 119, 48, 12, 100}, {3, -2, 9, 0, 3, 0, 2, 119, 48, 12, 100}, {4, 4, 4, 0, 3, 1, 2, 119, 48, 15, 100}, {4, 4, 9, 0, 3, 1, 2, 119, 48, 15, 100}};
         }
         break;
      case 1:
         if (this.section == 0) {
            if (this.eventCount == 1 || this.eventCount == 6 || this.eventCount == 10) {
               wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 12, 100}, {3, -2, 9, 0, 3, 0, 2, 120, 48, 12, 100}, {4, 4, 4, 0, 3, 1, 2, 113, 48, 15, 100}, {4, 4, 9, 0, 3, 1, 2, 0, 48, 15, 100}};
            }
         } else if (this.section == 1 && (this.eventCount == 4 || this.eventCount == 14 || this.eventCount == 18)) {
            wave = new int[][]{{4, -2, 4, 0, 3, 0, 2, 0, 48, 12, 100}, {4, -2, 9, 0, 3, 0, 2, 120, 48, 12, 100}, {3, 4, 4, 0, 3, 1, 2, 113, 48, 15, 100}, {3, 4, 9, 0, 3, 1, 2, 0, 48, 15, 100}};
         }
         break;
      case 2:
         if (this.section == 1 && (this.eventCount == 4 || this.eventCount == 10 || this.eventCount == 12 || this.eventCount == 16)) {
            wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 15, 200}, {3, -2, 9, 0, 3, 0, 2, 0, 48, 15, 200}, {3, 4, 4, 0, 3, 1, 2, 0, 48, 15, 200}, {3, 4, 9, 0, 3, 1, 2, 115, 96, 15, 200}};
         }
         break;
      case 3:
         if (this.section == 0) {
            if (this.eventCount == 2 || this.eventCount == 10 || this.eventCount == 21) {
               wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 12, 200}, {3, -2, 9, 0, 3, 0, 2, 120, 48, 12, 200}, {3, 4, 4, 0, 3, 1, 2, 113, 48, 15, 200}, {5, 4, 9, 0, 3, 1, 2, 0, 96, 15, 300}};
            }
         } else if (this.section == 1) {
            if (this.eventCount == 4) {
               wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 12, 200}, {3, -2, 9, 0, 3, 0, 2, 120, 48, 12, 200}, {3, 4, 4, 0, 3, 1, 2, 113, 48, 15, 200}, {3, 4, 9, 0, 3, 1, 2, 0, 48, 15, 200}};
            } else if (this.eventCount == 14 || this.eventCount == 16) {
               wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 12, 200}, {3, -2, 9, 0, 3, 0, 2, 120, 48, 12, 200}, {5, 4, 9, 0, 3, 1, 2, 0, 96, 15, 300}};
            }
         } else if (this.section == 2 && (this.eventCount == 4 || this.eventCount == 6)) {
            wave = new int[][]{{3, -2, 4, 0, 3, 0, 2, 0, 48, 12, 200}, {3, -2, 9, 0, 3, 0, 2, 120, 48, 12, 200}, {5, 4, 9, 0, 3, 1, 2, 0, 96, 15, 300}};
         }
         break;
      case 4:
         if (this.section == 0) {
            if (this.eventCount == 6 || this.eventCount == 12 || this.eventCount == 18 || this.eventCount == 30 || this.eventCount == 36 || this.eventCount == 42) {
               wave = new int[][]{{6, -2, 2, 0, 3, 0, 2, 0, 12, 8, 100}, {4, -3, 4, 0, 3, 0, 2, 0, 12, 8, 100}, {6, -2, 8, 0, 3, 0, 2, 0, 12, 8, 100}, {6, 2, 3, 0, 3, 1, 2, 0, 12, 8, 100}, {4, 3, 6, 0, 3, 1, 2, 0, 12, 8, 100}, {6, 2, 8, 0, 3, 1, 2, 0, 12, 8, 100}};
            }
         } else if (this.section == 1) {
            if (this.eventCount == 4 || this.eventCount == 8) {
               wave = new int[][]{{4, -3, 2, 0, 3, 0, 2, 0, 48, 10, 100}, {4, -6, 4, 0, 3, 0, 2, 0, 48, 10, 100}, {3, 2, 4, 0, 3, 1, 2, 0, 48, 12, 100}, {3, 3, 8, 0, 3, 1, 2, 113, 48, 12, 100}};
            } else if (this.eventCount == 16 || this.eventCount == 18 || this.eventCount == 20) {
               wave = new int[][]{{5, 2, 4, 0, 3, 1, 2, 0, 60, 16, 300}, {5, 3, 8, 0, 3, 1, 2, 113, 60, 16, 300}};
            }
         }
         break;
      case 5:
         if (this.section == 0) {
            if (this.eventCount == 6 || this.eventCount == 12 || this.eventCount == 24 || this.eventCount == 30 || this.eventCount == 36) {
               wave = new int[][]{{4, -2, 2, 0, 3, 0, 2, 0, 96, 18, 400}, {4, -3, 4, 0, 3, 0, 2, 0, 96, 18, 400}, {4, -2, 8, 0, 3, 0, 2, 0, 96, 18, 400}, {3, 2, 3, 0, 3, 1, 2, 0, 60, 16, 300}, {3, 3, 6, 0, 3, 1, 2, 0, 60, 16, 300}, {3, 2, 8, 0, 3, 1, 2, 113, 60, 16, 300}};
            }
         } else if (this.section == 1 && (this.eventCount == 6 || this.eventCount == 12)) {
            wave = new int[][]{{4, -2, 2, 0, 3, 0, 2, 0, 96, 18, 400}, {4, -3, 4, 0, 3, 0, 2, 0, 96, 18, 400}, {4, -2, 8, 0, 3, 0, 2, 0, 96, 18, 400}, {3, 2, 3, 0, 3, 1, 2, 0, 60, 16, 300}, {3, 3, 6, 0, 3, 1, 2, 0, 60, 16, 300}, {3, 2, 8, 0, 3, 1, 2, 112, 60, 16, 300}};
         }
         break;
      default:
         break;
      }

      // A negative tile offset puts the enemy left of the screen, walking right; otherwise it
      // starts past the right edge, walking left. Example: -2 gives cameraX - 32; 4 gives cameraX
      // + 64 + 240.
      if (wave != null) {
         for(int i = 0; i < wave.length; ++i) {
            Actor enemy = new Actor(wave[i]);
            enemy.game = this;
            enemy.init();
            if (wave[i][1] < 0) {
               enemy.x = cameraX + wave[i][1] * 16;
               enemy.setVelocity(6, 0);
            } else {
               enemy.x = cameraX + wave[i][1] * 16 + SCREEN_WIDTH;
               enemy.setVelocity(-6, 0);
            }

            this.actors.addElement(enemy);
         }
      }
   }

   /**
    * Fills the screen with the current colour, then chooses the next. The alpha byte rises 0x22 to
    * 0xEE over seven frames; step 8 sets fadeDone for the caller. The increment after the switch
    * leaves fadeStep at 1 for the next fade.
    */
   public void drawFade(Graphics graphics) {
      GraphicsUtil.fillTranslucent(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, this.fadeColor);
      // alpha steps up in the top byte of the ARGB fill color
      switch(this.fadeStep) {
      case 0:
         this.fadeColor = 0;
         break;
      case 1:
         this.fadeColor = 570425344;
         break;
      case 2:
         this.fadeColor = 1140850688;
         break;
      case 3:
         this.fadeColor = 1711276032;
         break;
      case 4:
         this.fadeColor = -2013265920;
         break;
      case 5:
         this.fadeColor = -1442840576;
         break;
      case 6:
         this.fadeColor = -872415232;
         break;
      case 7:
         this.fadeColor = -301989888;
         break;
      case 8:
         this.fadeColor = 0;
         this.fadeStep = 0;
         this.fadeDone = 1;
         break;
      default:
         break;
      }

      ++this.fadeStep;
   }

   /**
    * Draws the in-game menu page. The list combines panel, sound state and highlight frames. Help
    * is a panel growing from the centre. The quit question covers the screen.
    */
   public void drawMenuOverlay(Graphics graphics) {
      switch(this.menuMode) {
      case -1:
         this.hudSprite.draw(CENTER_X, CENTER_Y, 3, 0, graphics);
         if (!soundOff) {
            this.hudSprite.draw(CENTER_X, CENTER_Y, 4, 0, graphics);
         } else {
            this.hudSprite.draw(CENTER_X, CENTER_Y, 5, 0, graphics);
         }

         if (this.menuIndex != 7 && this.menuMode != 8) {
            this.hudSprite.draw(CENTER_X, CENTER_Y, this.menuIndex, 0, graphics);
            break;
         }
         if (!soundOff) {
            this.hudSprite.draw(CENTER_X, CENTER_Y, 7, 0, graphics);
            break;
         }
         this.hudSprite.draw(CENTER_X, CENTER_Y, 8, 0, graphics);
         break;
      case 0:
         graphics.setColor(0);
         // The help panel grows to helpAnim / 12 of full size around the centre. Example: helpAnim
         // 6 gives x 55, y 100, 130 by 120; 12 gives 10, 40, 220 by 240, the size of the
         // translucent fill. It opens 2 per frame and closes 1 per frame.
         graphics.setClip(CENTER_X - (SCREEN_WIDTH / 2 - 30) * this.helpAnim / 12 - 20, CENTER_Y - (SCREEN_HEIGHT / 2 - 40) * this.helpAnim / 12, (SCREEN_WIDTH / 2 - 30) * this.helpAnim / 6 + 40, (SCREEN_HEIGHT / 2 - 40) * this.helpAnim / 6);
         GraphicsUtil.fillTranslucent(graphics, 10, 40, SCREEN_WIDTH - 60 + 40, SCREEN_HEIGHT - 80, -872415232);
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(16514786);
         graphics.drawRect(CENTER_X - (SCREEN_WIDTH / 2 - 30) * this.helpAnim / 12 - 20, CENTER_Y - (SCREEN_HEIGHT / 2 - 40) * this.helpAnim / 12, (SCREEN_WIDTH / 2 - 30) * this.helpAnim / 6 + 40, (SCREEN_HEIGHT / 2 - 40) * this.helpAnim / 6);
         if (this.helpState == 0) {
            this.helpAnim += 2;
            if (this.helpAnim >= 12) {
               this.helpState = 1;
            }
            break;
         }
         if (this.helpState == 1) {
            graphics.drawString("\u8fd4\u56de", SCREEN_WIDTH, SCREEN_HEIGHT - 4, 40);
            graphics.drawString("\u65b0\u5175\u624b\u518c", SCREEN_WIDTH / 2, 50, 17);
            this.helpText.drawAlignedClipped(graphics, SCREEN_WIDTH / 2, 80 + this.helpScroll * 20, 20, 60, SCREEN_HEIGHT - 100, 1);
            break;
         }
         if (this.helpState == 2) {
            --this.helpAnim;
            if (this.helpAnim < 0) {
               this.helpAnim = 0;
               this.helpState = 0;
               this.helpText = null;
               this.menuMode = -1;
            }
         }
         break;
      case 1:
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(16777215);
         graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", CENTER_X, CENTER_Y, 17);
         graphics.drawString("\u5426", 0, SCREEN_HEIGHT - 4, 36);
         graphics.drawString("\u662f", SCREEN_WIDTH, SCREEN_HEIGHT - 4, 40);
         break;
      default:
         break;
      }
   }

   /**
    * Sweeps black stripes and a 295-pixel block right by 30 pixels per frame. At 360, after 12
    * frames, the block covers the screen. The next section then loads; after section 2 the story
    * moves to the next page instead.
    */
   public void drawWipe(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(this.wipeX - 2, 0, 2, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 8, 0, 4, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 15, 0, 5, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 40, 0, 15, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 50, 0, 5, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 55, 0, 2, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 65, 0, 4, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 85, 0, 15, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 105, 0, 16, SCREEN_HEIGHT);
      graphics.fillRect(this.wipeX - 400, 0, 295, SCREEN_HEIGHT);
      this.wipeX += 30;
      if (this.wipeX > 360) {
         this.wipeX = 0;
         this.subStep = 0;
         ++this.section;
         this.eventCount = 0;
         this.wipeActive = false;
         if (this.section < 3) {
            this.loadType = 1;
            this.soundPlayer.stop();
            this.soundPlayer.play("/mid/1.mid", -1);
            this.setState(STATE_LOADING);
         } else {
            this.section = 0;
            ++this.stage;
            this.loadType = 0;
            this.soundPlayer.stop();
            this.soundPlayer.play("/mid/0.mid", -1);
            this.setState(STATE_LOADING);
         }
      }
   }

   /**
    * Runs the active cutscene for the chapter and section. It is called from paint, so every step
    * below advances once per repaint. sortActors runs first so actors scrolled into view by a pan
    * become active.
    */
   public void drawDialog(Graphics graphics) {
      this.sortActors();
      if (this.chapter == 0) {
         if (this.phase == 0) {
            // Mission box steps: grow by 30 up to SCREEN_HEIGHT / 3 (10, 40, 70, 100, then 106),
            // show text until fire, shrink to zero, then play resumes. This chapter's box is 20
            // pixels taller.
            GraphicsUtil.fillTranslucent(graphics, 30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight + 20, 1996488704);
            graphics.setColor(15329594);
            graphics.drawRect(30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight + 20);
            if (this.dialogStep == 0) {
               this.dialogHeight += 30;
               if (this.dialogHeight > SCREEN_HEIGHT / 3) {
                  this.dialogHeight = SCREEN_HEIGHT / 3;
                  this.dialogStep = 1;
               }
            } else if (this.dialogStep == 1) {
               new WrappedText("#\u3010 \u4efb\u52a1 \u3011#/ \u8c6b\u897f\u77ff\u573a\u70b8\u519b\u8f66", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 20, 40, 1);
            } else if (this.dialogStep == 2) {
               new WrappedText("#\u3010 \u6e38\u620f\u64cd\u4f5c \u3011#", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 10, 40, 1);
               new WrappedText("      \u6309\u4f4f#2#,#4#,#6#,#8#\u952e\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\uff0c\u6309#5#\u952e\u8fdb\u884c\u653b\u51fb\u3002/      \u6309#0#\u952e\u91ca\u653e\u65e0\u654c\u7684\u65cb\u98ce\u65a9\u3002", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, 40, CENTER_Y - this.dialogHeight / 2 + 30, 20, 0);
               // stateTimer is held at 0 while waiting for fire, so the 30-frame hint in step 3 is
               // counted from the press.
               this.stateTimer = 0;
            } else if (this.dialogStep == 3) {
               new WrappedText("#\u3010 \u6e38\u620f\u63d0\u793a\u3011#", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 10, 40, 1);
               new WrappedText("      \u4e94\u661f\u4ee3\u8868\u4e3b\u89d2\u7684\u751f\u547d\u4e2a\u6570\u3002", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, 40, CENTER_Y - this.dialogHeight / 2 + 50, 20, 0);
               // A highlight blinks near the HUD's top left, shown two frames out of three, for 30
               // frames.
               if (this.stateTimer % 3 < 2) {
                  graphics.setColor(255);
                  graphics.drawRect(40, 30, 20, 20);
                  graphics.drawRect(39, 29, 22, 22);
               }

               if (this.stateTimer > 30) {
                  this.dialogStep = 4;
               }
            } else if (this.dialogStep == 4) {
               this.dialogHeight -= 30;
               if (this.dialogHeight <= 0) {
                  this.dialogStep = 0;
                  this.dialogHeight = 10;
                  this.dialogActive = false;
               }
            }
         } else if (this.phase == 1) {
            this.sortActors();
            if (this.dialogStep == 0) {
               // Pans 10 per frame to the scene's right end, shows three portrait lines advanced
               // by fire, then a rules box, then pans back to the hero.
               cameraX += 10;
               if (cameraX > this.scene.frameWidth - SCREEN_WIDTH) {
                  cameraX = this.scene.frameWidth - SCREEN_WIDTH;
                  this.dialogStep = 1;
               }
            } else if (this.dialogStep == 1) {
               if (this.dialogIndex == 0) {
                  // Portraits slide in over frames 0 to 3; the text appears once frame 3 is
                  // reached and stays.
                  this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
                  ++this.dialogFrame;
                  if (this.dialogFrame > 3) {
                     this.dialogFrame = 3;
                     WrappedText text = new WrappedText("        #\u9b3c\u5b50#\u7684#\u519b\u8f66#\uff01\u6211\u8981\u60f3\u529e\u6cd5\u70b8\u6bc1\u5b83\u4eec!", this.font, SCREEN_WIDTH - 120, 0);
                     text.textColor = 16777215;
                     text.drawAligned(graphics, 80, CENTER_Y - 60, 20, 0);
                  }
               } else if (this.dialogIndex == 1) {
                  this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
                  ++this.dialogFrame;
                  if (this.dialogFrame > 3) {
                     this.dialogFrame = 3;
                     WrappedText text = new WrappedText("        #\u9b3c\u5b50#\u8eab\u4e0a\u90fd\u6709#\u624b\u69b4\u5f39#\uff0c\u6b63\u597d\u6211\u62ff\u6765\u7528\uff0c\u563f\u563f\u3002", this.font, SCREEN_WIDTH - 120, 0);
                     text.textColor = 16777215;
                     text.drawAligned(graphics, 80, CENTER_Y - 75, 20, 0);
                  }
               } else if (this.dialogIndex == 2) {
                  this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 5, this.dialogFrame, 0, graphics);
                  ++this.dialogFrame;
                  if (this.dialogFrame > 3) {
                     this.dialogFrame = 3;
                     WrappedText text = new WrappedText("        #\u597d\u5c0f\u5b50#\uff0c\u90a3\u8981\u770b\u770b\u4f60\u7684\u80fd\u8010\u5230\u5e95\u6709\u591a\u5927\u3002", this.font, SCREEN_WIDTH - 120, 0);
                     text.textColor = 0;
                     text.drawAligned(graphics, 50, CENTER_Y - 75, 20, 0);
                  }
               }

               this.stateTimer = 0;
               this.dialogHeight = 10;
            } else if (this.dialogStep == 2) {
               graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               GraphicsUtil.fillTranslucent(graphics, 30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight, 1996488704);
               graphics.setColor(15329594);
               graphics.drawRect(30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight);
               this.dialogHeight += 30;
               if (this.dialogHeight > SCREEN_HEIGHT / 3) {
                  this.dialogHeight = SCREEN_HEIGHT / 3;
                  new WrappedText("#\u3010 \u8fc7\u5173\u73a9\u6cd5 \u3011#/         \u6740\u6b7b\u654c\u4eba\uff0c\u62fe\u53d6\u624b\u69b4\u5f39\uff0c\u70b8\u6bc1\u519b\u8f66\uff0c\u4e0d\u8981\u5984\u56fe\u6740\u6b7b\u519b\u6c49\u3002", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 10, 20, 1);
               }

               if (this.stateTimer > 30) {
                  this.dialogStep = 3;
               }
            } else if (this.dialogStep == 3) {
               cameraX -= 10;
               if (cameraX < this.hero.x - 60) {
                  cameraX = this.hero.x - 60;
                  this.dialogStep = 0;
                  this.dialogActive = false;
               }
            }
         } else if (this.phase == 2) {
            // The explosion ending: at frame 3 the hero and enemies stop. Explosions grow over 40
            // frames. The target is then removed and the camera jumps to the typeId 5 enemy, which
            // speaks and then runs off.
            if (this.stateTimer == 3) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.group == 0 || actor.group == 2) {
                     actor.setAction(0);
                  }
               }
            }

            if (this.stateTimer < 20) {
               this.chapterSprites[2].drawFrame(this.boss.x - cameraX, this.boss.y - cameraY + 10, 23, this.blastFrameA, 0, graphics);
               ++this.blastFrameA;
               if (this.blastFrameA > 17) {
                  this.blastFrameA = 0;
               }
            } else if (this.stateTimer < 40) {
               this.chapterSprites[2].drawFrame(this.boss.x - cameraX, this.boss.y - cameraY + 10, 23, this.blastFrameA, 0, graphics);
               ++this.blastFrameA;
               if (this.blastFrameA > 17) {
                  this.blastFrameA = 0;
               }

               this.chapterSprites[2].drawFrame(this.boss.x - cameraX - 40, this.boss.y - cameraY + 50, 23, this.blastFrameB, 0, graphics);
               ++this.blastFrameB;
               if (this.blastFrameB > 17) {
                  this.blastFrameB = 0;
               }

               this.chapterSprites[2].drawFrame(50, 40 - cameraY, 23, this.blastFrameC, 0, graphics);
               this.chapterSprites[2].drawFrame(150, 150 - cameraY, 23, this.blastFrameC, 0, graphics);
               ++this.blastFrameC;
               if (this.blastFrameC > 17) {
                  this.blastFrameC = 0;
               }
            } else {
               this.phase = 3;
               this.stateTimer = 0;
               this.actors.removeElement(this.boss);

               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.group == 2 && actor.typeId == 5) {
                     // The camera is placed so that actor appears at screen x 160 and 240 pixels
                     // below cameraY's origin.
                     cameraX = actor.x - 160;
                     cameraY = actor.y - 240;
                     actor.setAction(0);
                  }
               }
            }
         } else if (this.phase == 3) {
            this.chapterSprites[2].drawFrame(this.boss.x - cameraX, this.boss.y - cameraY + 10, 23, this.blastFrameA, 0, graphics);
            ++this.blastFrameA;
            if (this.blastFrameA > 17) {
               this.blastFrameA = 0;
            }

            this.chapterSprites[2].drawFrame(this.boss.x - cameraX - 40, this.boss.y - cameraY + 50, 23, this.blastFrameB, 0, graphics);
            ++this.blastFrameB;
            if (this.blastFrameB > 17) {
               this.blastFrameB = 0;
            }

            this.chapterSprites[2].drawFrame(50, 80 - cameraY, 23, this.blastFrameC, 0, graphics);
            this.chapterSprites[2].drawFrame(150, 120 - cameraY, 23, this.blastFrameC, 0, graphics);
            ++this.blastFrameC;
            if (this.blastFrameC > 17) {
               this.blastFrameC = 0;
            }

            this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 5, this.dialogFrame, 0, graphics);
            ++this.dialogFrame;
            if (this.dialogFrame > 3) {
               this.dialogFrame = 3;
               WrappedText text = new WrappedText("        #\u597d\u5c0f\u5b50#\uff0c\u4f60\u7b49\u7740\uff0c\u6211\u4eec\u8d70\u7740\u77a7\u3002", this.font, SCREEN_WIDTH - 120, 0);
               text.textColor = 0;
               text.drawAligned(graphics, 50, CENTER_Y - 60, 20, 0);
            }

            // After 18 frames the typeId 5 actors start running right; phase 4 moves them 4 pixels
            // per frame until they are 40 pixels past the screen edge.
            if (this.stateTimer > 18) {
               this.phase = 4;

               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.group == 2 && actor.typeId == 5) {
                     actor.setAction(3);
                     actor.setPose(1);
                     actor.setVelocity(18, 0);
                  }
               }
            }
         } else if (this.phase == 4) {
            this.chapterSprites[2].drawFrame(this.boss.x - cameraX, this.boss.y - cameraY + 10, 23, this.blastFrameA, 0, graphics);
            ++this.blastFrameA;
            if (this.blastFrameA > 17) {
               this.blastFrameA = 0;
            }

            this.chapterSprites[2].drawFrame(this.boss.x - cameraX - 40, this.boss.y - cameraY + 50, 23, this.blastFrameB, 0, graphics);
            ++this.blastFrameB;
            if (this.blastFrameB > 17) {
               this.blastFrameB = 0;
            }

            this.chapterSprites[2].drawFrame(50, 40 - cameraY, 23, this.blastFrameC, 0, graphics);
            this.chapterSprites[2].drawFrame(150, 150 - cameraY, 23, this.blastFrameC, 0, graphics);
            ++this.blastFrameC;
            if (this.blastFrameC > 17) {
               this.blastFrameC = 0;
            }

            for(int i = 0; i < this.actors.size(); ++i) {
               Actor actor = (Actor)this.actors.elementAt(i);
               if (actor.group == 2 && actor.typeId == 5) {
                  actor.x += 4;
                  if (actor.x - cameraX >= SCREEN_WIDTH + 40) {
                     this.phase = 5;
                  }
               }
            }
         } else if (this.phase == 5) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            // Letterbox: bars from above and below close 10 pixels per frame, then all actors are
            // cleared for the result screen.
            graphics.fillRect(0, this.wipeTop, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
            graphics.fillRect(0, this.wipeBottom, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
            this.wipeTop += 10;
            this.wipeBottom -= 10;
            if (this.wipeTop >= 0) {
               this.wipeTop = 0;
               this.wipeBottom = 160;
               this.phase = 6;
               this.stateTimer = 0;
               this.actors.removeAllElements();
            }
         } else if (this.phase == 6) {
            this.drawMissionResult(graphics);
            // After 130 frames of results, the counters are reset and the next story page (1)
            // loads for chapter 1.
            if (this.stateTimer > 130) {
               this.labelLeftX = 0;
               this.labelRightX = SCREEN_WIDTH;
               this.deathCount = 0;
               this.extraLifeCount = 0;
               this.statDeaths = 0;
               this.statKills = 0;
               this.statScore = 0;
               this.section = 0;
               this.chapter = 1;
               this.loadType = 0;
               this.stage = 1;
               this.setState(STATE_LOADING);
            }
         }
      } else if (this.chapter == 1) {
         if (this.phase == 0) {
            GraphicsUtil.fillTranslucent(graphics, 30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight, 1996488704);
            graphics.setColor(15329594);
            graphics.drawRect(30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight);
            if (this.dialogStep == 0) {
               this.dialogHeight += 30;
               if (this.dialogHeight > SCREEN_HEIGHT / 3) {
                  this.dialogHeight = SCREEN_HEIGHT / 3;
                  this.dialogStep = 1;
               }
            } else if (this.dialogStep == 1) {
               new WrappedText("#\u3010 \u4efb\u52a1 \u3011#/ \u6751\u5916\u9ea6\u7530\u6551\u4eba\u8d28", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 20, 40, 1);
            } else if (this.dialogStep == 2) {
               this.dialogHeight -= 30;
               if (this.dialogHeight <= 0) {
                  this.dialogStep = 0;
                  this.dialogHeight = 10;
                  this.dialogActive = false;
               }
            }
         } else if (this.phase == 1) {
            // Chapter 1: the hero is held idle while the camera pans 10 per frame to the area's
            // right end; the hostage exchange then waits for keyPressed.
            this.hero.setAction(0);
            cameraX += 10;
            if (cameraX > this.mapRight - SCREEN_WIDTH) {
               cameraX = this.mapRight - SCREEN_WIDTH;
               this.phase = 2;
               this.dialogFrame = 0;
            }
         } else if (this.phase == 2) {
            if (this.dialogIndex == 0) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 8, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u8c01\u6765\u6551\u6551\u6211\u4eec\u554a~~~~~~~~~#\u54c7\u54c7#~~~~~~~~~~!", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 16777215;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }
            } else if (this.dialogIndex == 1) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 5, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u5435\u6b7b\u5566\uff0c\u8fd9\u5c0f\u5b50#\u96f7\u516c#\u8f6c\u4e16\u554a~\u5feb\u6765\u4eba\u628a\u4ed6\u63a5\u8d70\u5427\u3002", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }
            }
         } else if (this.phase == 3) {
            cameraX -= 10;
            if (cameraX < this.hero.x - 48) {
               cameraX = this.hero.x - 48;
               this.dialogActive = false;
            }
         } else if (this.phase == 4) {
            // Rescue: the hero walks to (mapRight - 80, 48) at 6 pixels across and 4 up. Arriving
            // sets the typeId 6 actors walking, and 8 frames later a second typeId 6 actor joins.
            this.updateCamera();
            if (this.hero.x < this.mapRight - 80) {
               this.hero.setPose(1);
               this.hero.x += 6;
               if (this.hero.x > this.mapRight - 80) {
                  this.hero.x = this.mapRight - 80;
               }
            } else {
               this.hero.setPose(0);
               this.hero.x -= 6;
               if (this.hero.x < this.mapRight - 80) {
                  this.hero.x = this.mapRight - 80;
               }
            }

            if (this.hero.y > 48) {
               this.hero.y -= 4;
               if (this.hero.y < 48) {
                  this.hero.y = 48;
               }
            }

            if (this.hero.x == this.mapRight - 80 && this.hero.y == 48) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.typeId == 6) {
                     actor.setAction(3);
                     this.phase = 5;
                     this.hero.setAction(0);
                     this.stateTimer = 0;
                  }
               }
            }

            this.updateCamera();
         } else if (this.phase == 5) {
            this.updateCamera();

            for(int i = 0; i < this.actors.size(); ++i) {
               Actor actor = (Actor)this.actors.elementAt(i);
               if (actor.typeId == 6) {
                  if (actor.animDone) {
                     actor.action = 3;
                  }

                  if (this.stateTimer == 8) {
                     actor.setAction(1);
                     // The new actor is also typeId 6; returning at once keeps this loop from
                     // setting it to action 1 in the same frame.
                     int[] rescuerData = new int[]{6, 43, 3, 0, 0, 1, 7, 0, 0, 0, 0};
                     Actor rescuer = new Actor(rescuerData);
                     rescuer.game = this;
                     rescuer.init();
                     rescuer.setAction(2);
                     this.actors.addElement(rescuer);
                     this.phase = 6;
                     return;
                  }
               }
            }
         } else if (this.phase == 6) {
            // Every typeId 6 actor walks left 7 per frame; when one is 40 pixels off screen the
            // letterbox starts.
            for(int i = 0; i < this.actors.size(); ++i) {
               Actor actor = (Actor)this.actors.elementAt(i);
               if (actor.typeId == 6) {
                  actor.x -= 7;
                  if (actor.x - cameraX < -40) {
                     this.phase = 7;
                     this.wipeTop = -CENTER_Y;
                     this.wipeBottom = SCREEN_HEIGHT;
                  }
               }
            }
         } else if (this.phase == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, this.wipeTop, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
            graphics.fillRect(0, this.wipeBottom, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
            this.wipeTop += 10;
            this.wipeBottom -= 10;
            if (this.wipeTop >= 0) {
               this.wipeTop = 0;
               this.wipeBottom = 160;
               this.phase = 8;
               this.stateTimer = 0;
               this.actors.removeAllElements();
               // Results count faster at 20 ms frames; the delay goes back to 80 when chapter 2's
               // story loads.
               this.frameDelay = 20L;
            }
         } else if (this.phase == 8) {
            this.drawMissionResult(graphics);
            if (this.stateTimer > 130) {
               this.labelLeftX = 0;
               this.labelRightX = SCREEN_WIDTH;
               this.deathCount = 0;
               this.extraLifeCount = 0;
               this.statDeaths = 0;
               this.statKills = 0;
               this.statScore = 0;
               this.section = 0;
               this.chapter = 2;
               this.loadType = 0;
               this.stage = 3;
               this.frameDelay = 80L;
               this.setState(STATE_LOADING);
            }
         }
      } else if (this.chapter == 2) {
         switch(this.section) {
         case 0:
            // Chapter 2 section 0 repeats a cycle three times. The camera pans to the boss, the
            // boss speaks and sends a column of enemies that walk in for 60 frames, then the
            // camera pans back for play. run() advances the phase once only two actors remain.
            if (this.phase == 0) {
               GraphicsUtil.fillTranslucent(graphics, 30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight, 1996488704);
               graphics.setColor(15329594);
               graphics.drawRect(30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight);
               if (this.dialogStep == 0) {
                  this.dialogHeight += 30;
                  if (this.dialogHeight > SCREEN_HEIGHT / 3) {
                     this.dialogHeight = SCREEN_HEIGHT / 3;
                     this.dialogStep = 1;
                  }
                  break;
               }
               if (this.dialogStep == 1) {
                  new WrappedText("#\u3010 \u4efb\u52a1 \u3011#/ \u8c6b\u897f\u77ff\u573a\u70b8\u519b\u8f66", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 20, 40, 1);
                  break;
               }
               if (this.dialogStep == 2) {
                  new WrappedText("#\u3010 \u6e38\u620f\u63d0\u793a \u3011#", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 10, 40, 1);
                  new WrappedText("      \u4e0d\u8981\u653e\u4efb\u4f55\u4e00\u4e2a\u654c\u4eba\u901a\u8fc7\uff01\u4f7f\u7528\u5a01\u529b\u548c\u8ddd\u79bb\u90fd\u5f88\u5927\u7684\u6b65\u67aa\u5427\u3002", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, 40, CENTER_Y - this.dialogHeight / 2 + 30, 20, 0);
                  break;
               }
               if (this.dialogStep == 3) {
                  this.dialogHeight -= 30;
                  if (this.dialogHeight <= 0) {
                     this.dialogStep = 0;
                     this.dialogHeight = 10;
                     this.phase = 1;
                  }
               }
               break;
            }
            if (this.phase == 1) {
               cameraX += 12;
               if (cameraX > this.mapRight - SCREEN_WIDTH) {
                  cameraX = this.mapRight - SCREEN_WIDTH;
                  this.phase = 2;
               }
               break;
            }
            if (this.phase == 2) {
               this.boss.x -= 6;
               if (this.boss.x < this.mapRight - 160) {
                  this.boss.x = this.mapRight - 160;
                  this.phase = 3;
                  this.stateTimer = 0;
                  this.dialogFrame = 0;
               }
               break;
            }
            if (this.phase == 3) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u524d\u9762\u5c31\u662f\u516b\u8def\u7684#\u6839\u636e\u5730#\uff0c\u7ed9\u6211\u6740\u8fdb\u53bb\uff0c\u5bf8\u8349\u4e0d\u7559\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.stateTimer = 0;
                  this.phase = 4;
                  this.boss.setAction(1);
                  // Each column enters past the right edge at 4 pixels per frame; phase 4 ticks
                  // them while play is frozen.
                  int[][] wave = new int[][]{{3, 4, 3, 0, 3, 0, 2, 0, 1, 4, 100}, {3, 4, 4, 0, 3, 0, 2, 120, 6, 4, 100}, {3, 4, 5, 0, 3, 0, 2, 113, 6, 7, 100}, {3, 4, 6, 0, 3, 0, 2, 0, 1, 6, 100}};
                  if (wave != null) {
                     for(int i = 0; i < wave.length; ++i) {
                        Actor enemy = new Actor(wave[i]);
                        enemy.game = this;
                        enemy.init();
                        enemy.x = cameraX + wave[i][1] * 16 + SCREEN_WIDTH;
                        enemy.setVelocity(-4, 0);
                        this.actors.addElement(enemy);
                     }
                  }
               }
               break;
            }
            if (this.phase == 4) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.group == 2) {
                     actor.tick();
                  }
               }

               if (this.stateTimer > 60) {
                  this.phase = 5;
               }
               break;
            }
            if (this.phase == 5) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  this.boss.setAction(0);
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 6) {
               cameraX += 12;
               if (cameraX > this.mapRight - SCREEN_WIDTH) {
                  cameraX = this.mapRight - SCREEN_WIDTH;
                  ++this.phase;
                  this.boss.setAction(2);
               }
               break;
            }
            if (this.phase == 7) {
               if (this.boss.animDone) {
                  this.boss.setAction(0);
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 8) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u51b2\uff01\u51b2\uff01\u51b2\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.stateTimer = 0;
                  ++this.phase;
                  this.boss.setAction(1);
                  int[][] wave = new int[][]{{3, 4, 2, 0, 3, 0, 2, 0, 1, 4, 100}, {3, 4, 3, 0, 3, 0, 2, 120, 6, 4, 100}, {3, 4, 4, 0, 3, 0, 2, 113, 6, 7, 100}, {3, 4, 5, 0, 3, 0, 2, 0, 1, 6, 100}, {3, 4, 6, 0, 3, 0, 2, 0, 1, 6, 100}, {3, 4, 7, 0, 3, 0, 2, 0, 1, 6, 100}};
                  if (wave != null) {
                     for(int i = 0; i < wave.length; ++i) {
                        Actor enemy = new Actor(wave[i]);
                        enemy.game = this;
                        enemy.init();
                        enemy.x = cameraX + wave[i][1] * 16 + SCREEN_WIDTH;
                        enemy.setVelocity(-4, 0);
                        this.actors.addElement(enemy);
                     }
                  }
               }
               break;
            }
            if (this.phase == 9) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.group == 2) {
                     actor.tick();
                  }
               }

               if (this.stateTimer > 60) {
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 10) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  this.boss.setAction(0);
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 11) {
               cameraX += 12;
               if (cameraX > this.mapRight - SCREEN_WIDTH) {
                  cameraX = this.mapRight - SCREEN_WIDTH;
                  ++this.phase;
                  this.boss.setAction(2);
               }
               break;
            }
            if (this.phase == 12) {
               if (this.boss.animDone) {
                  this.boss.setAction(0);
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 13) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u516b\u560e\uff01\u90fd\u662f\u996d\u6876\uff01\u522b\u505c\u4e0b\uff01\u7ed9\u6211\u51b2\uff01!", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.stateTimer = 0;
                  ++this.phase;
                  this.boss.setAction(1);
                  int[][] wave = new int[][]{{3, 4, 2, 0, 3, 0, 2, 0, 1, 4, 100}, {3, 4, 3, 0, 3, 0, 2, 120, 6, 4, 100}, {3, 4, 4, 0, 3, 0, 2, 113, 6, 7, 100}, {3, 4, 5, 0, 3, 0, 2, 0, 1, 6, 100}, {3, 4, 6, 0, 3, 0, 2, 0, 1, 6, 100}, {3, 4, 7, 0, 3, 0, 2, 0, 1, 6, 100}};
                  if (wave != null) {
                     for(int i = 0; i < wave.length; ++i) {
                        Actor enemy = new Actor(wave[i]);
                        enemy.game = this;
                        enemy.init();
                        enemy.x = cameraX + wave[i][1] * 16 + SCREEN_WIDTH;
                        enemy.setVelocity(-4, 0);
                        this.actors.addElement(enemy);
                     }
                  }
               }
               break;
            }
            if (this.phase == 14) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.group == 2) {
                     actor.tick();
                  }
               }

               if (this.stateTimer > 60) {
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 15) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  this.boss.setAction(0);
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 16) {
               cameraX += 12;
               if (cameraX > this.mapRight - SCREEN_WIDTH) {
                  cameraX = this.mapRight - SCREEN_WIDTH;
                  ++this.phase;
                  this.boss.setAction(2);
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 17) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u6b7b\u5149\u5566\uff1f\uff01\u6682\u65f6\u64a4\u9000\u3002\u4f60\u6ef4\uff0c\u8ffd\u4e0a\u6765\u6ef4\u4e0d\u8981.....", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
               }
               break;
            }
            // The boss walks off 6 per frame; at 60 pixels past the area, section 1 loads directly
            // with its own intro.
            if (this.phase == 18) {
               this.boss.x += 6;
               if (this.boss.x > this.mapRight + 60) {
                  this.loadType = 1;
                  this.section = 1;
                  this.subStep = 0;
                  this.phase = 0;
                  this.dialogStep = 0;
                  this.dialogActive = true;
                  this.setState(STATE_LOADING);
               }
            }
            break;
         case 1:
            // Chapter 2 section 1: each exchange pans to the scene end and back. run() opens the
            // later exchanges at 10 and 22 kills; the last ends with the boss leaving and the
            // chapter's result screen.
            if (this.phase == 0) {
               cameraX += 12;
               if (cameraX > this.scene.frameWidth - SCREEN_WIDTH) {
                  cameraX = this.scene.frameWidth - SCREEN_WIDTH;
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 1) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u679c\u7136\u8ffd\u4e0a\u6765\u5566\uff0c\u58eb\u5175\u4eec\uff0c\u5305\u56f4\u4ed6.....", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 2) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 3) {
               cameraX += 12;
               if (cameraX > this.scene.frameWidth - SCREEN_WIDTH) {
                  cameraX = this.scene.frameWidth - SCREEN_WIDTH;
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 4) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u4ed6\u5df2\u7ecf\u7b4b\u75b2\u529b\u5c3d\uff01\u7ed9\u6211\u62ff\u4e0b\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 5) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 6) {
               cameraX += 12;
               if (cameraX > this.scene.frameWidth - SCREEN_WIDTH) {
                  cameraX = this.scene.frameWidth - SCREEN_WIDTH;
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 7) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u641c\u5676~\u4eca\u5929\u5230\u6b64\u4e3a\u6b62~\u8bb0\u4f4f\uff01\u5927\u65e5\u672c\u7687\u519b\u7070\u80a5\u6765\u6ef4\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 8) {
               this.boss.x += 6;
               if (this.boss.x > this.scene.frameWidth + 60) {
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 9) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  ++this.phase;
                  this.wipeTop = -CENTER_Y;
                  this.wipeBottom = SCREEN_HEIGHT;
               }
               break;
            }
            if (this.phase == 10) {
               graphics.setColor(0);
               graphics.fillRect(0, this.wipeTop, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               graphics.fillRect(0, this.wipeBottom, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               this.wipeTop += 10;
               this.wipeBottom -= 10;
               if (this.wipeTop >= 0) {
                  this.wipeTop = 0;
                  this.wipeBottom = 160;
                  this.phase = 11;
                  this.stateTimer = 0;
                  this.actors.removeAllElements();
                  this.frameDelay = 20L;
               }
               break;
            }
            if (this.phase == 11) {
               this.drawMissionResult(graphics);
               if (this.stateTimer > 130) {
                  this.labelLeftX = 0;
                  this.labelRightX = SCREEN_WIDTH;
                  this.deathCount = 0;
                  this.extraLifeCount = 0;
                  this.statDeaths = 0;
                  this.statKills = 0;
                  this.statScore = 0;
                  this.section = 0;
                  this.chapter = 3;
                  this.loadType = 0;
                  this.stage = 5;
                  this.frameDelay = 80L;
                  this.setState(STATE_LOADING);
               }
            }
            break;
         default:
            break;
         }
      } else if (this.chapter == 3) {
         switch(this.section) {
         case 0:
            // Chapter 3 section 0: mission box; then, when the last area opens, the boss speaks,
            // walks out 4 per frame and is removed, and the camera returns for play.
            if (this.phase == 0) {
               GraphicsUtil.fillTranslucent(graphics, 30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight, 1996488704);
               graphics.setColor(15329594);
               graphics.drawRect(30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight);
               if (this.dialogStep == 0) {
                  this.dialogHeight += 30;
                  if (this.dialogHeight > SCREEN_HEIGHT / 3) {
                     this.dialogHeight = SCREEN_HEIGHT / 3;
                     this.dialogStep = 1;
                  }
                  break;
               }
               if (this.dialogStep == 1) {
                  new WrappedText("#\u3010 \u4efb\u52a1 \u3011#/ \u8d75\u6751\u6bbf\u540e\u9664\u5185\u5978", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 20, 40, 1);
                  break;
               }
               if (this.dialogStep == 2) {
                  this.dialogHeight -= 30;
                  if (this.dialogHeight <= 0) {
                     this.dialogStep = 0;
                     this.dialogHeight = 10;
                     this.dialogActive = false;
                  }
               }
               break;
            }
            if (this.phase == 1) {
               this.hero.setAction(0);
               cameraX += 12;
               if (cameraX > this.scene.frameWidth - SCREEN_WIDTH) {
                  cameraX = this.scene.frameWidth - SCREEN_WIDTH;
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 2) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 4, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u592a\u541b\uff0c\u5c31\u662f\u4ed6\uff01\u6700\u574f\u6700\u51f6\u72e0\u7684\u516b\u8def\u5c31\u662f\u4ed6\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 3) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 5, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u4f60\u6ef4\uff0c\u95ea\u5f00\u3002\u4ea4\u4ed6\u7ed9\u6211\u4eec\uff0c\u601d\u5bc6\u8fbe\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  this.boss.setAction(3);
                  this.boss.setVelocity(4, 0);
               }
               break;
            }
            if (this.phase == 4) {
               this.boss.x += this.boss.vx;
               if (this.boss.x > this.scene.frameWidth + 20) {
                  ++this.phase;
                  this.actors.removeElement(this.boss);
               }
               break;
            }
            if (this.phase == 5) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  this.dialogActive = false;
               }
            }
            break;
         case 2:
            // Chapter 3 section 2: three lines, then play with the phase left at 3. run() opens
            // phases 4 and 5 at boss health 144 and 72; each adds two tough enemies. 20 kills open
            // phase 6, the letterbox and results.
            if (this.phase == 0) {
               cameraX += 12;
               if (cameraX > this.scene.frameWidth - SCREEN_WIDTH) {
                  cameraX = this.scene.frameWidth - SCREEN_WIDTH;
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 1) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 4, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u8fd9\u5c0f\u5b50\u592a\u90aa\u95e8~\u592a\u541b\u6551\u547d~~~~\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 2) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 5, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u516b\u5366~~~\u538b\u8def~~~\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 3) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u5148\u5e72\u6389#\u50bb\u5927\u4e2a#\uff0c\u518d\u6536\u62fe#\u6c49\u5978#\uff0c\u4f60\u8dd1\u4e0d\u6389\u7684\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 16777215;
                  text.drawAligned(graphics, 80, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 4) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 4, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u592a\u541b~~~\u6211\u9760~~~\u5feb\u6765\u554a~~~\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  int[][] wave = new int[][]{{5, 4, 9, 0, 3, 1, 2, 0, 96, 15, 300}, {5, 4, 4, 0, 3, 1, 2, 0, 96, 15, 300}};
                  if (wave != null) {
                     for(int i = 0; i < wave.length; ++i) {
                        Actor enemy = new Actor(wave[i]);
                        enemy.game = this;
                        enemy.init();
                        if (wave[i][1] < 0) {
                           enemy.x = cameraX + wave[i][1] * 16;
                           enemy.setVelocity(6, 0);
                        } else {
                           enemy.x = cameraX + wave[i][1] * 16 + SCREEN_WIDTH;
                           enemy.setVelocity(-6, 0);
                        }

                        this.actors.addElement(enemy);
                     }
                  }

                  this.dialogActive = false;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 5) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 4, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u592a\u541b~~~\u6211\u6491\u4e0d\u4f4f\u5566~~~\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  int[][] wave = new int[][]{{5, 4, 9, 0, 3, 1, 2, 0, 96, 15, 300}, {5, 4, 4, 0, 3, 1, 2, 0, 96, 15, 300}};
                  if (wave != null) {
                     for(int i = 0; i < wave.length; ++i) {
                        Actor enemy = new Actor(wave[i]);
                        enemy.game = this;
                        enemy.init();
                        if (wave[i][1] < 0) {
                           enemy.x = cameraX + wave[i][1] * 16;
                           enemy.setVelocity(6, 0);
                        } else {
                           enemy.x = cameraX + wave[i][1] * 16 + SCREEN_WIDTH;
                           enemy.setVelocity(-6, 0);
                        }

                        this.actors.addElement(enemy);
                     }
                  }

                  this.dialogActive = false;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 6) {
               graphics.setColor(0);
               graphics.fillRect(0, this.wipeTop, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               graphics.fillRect(0, this.wipeBottom, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               this.wipeTop += 10;
               this.wipeBottom -= 10;
               if (this.wipeTop >= 0) {
                  this.wipeTop = 0;
                  this.wipeBottom = 160;
                  this.phase = 7;
                  this.stateTimer = 0;
                  this.actors.removeAllElements();
               }
               break;
            }
            if (this.phase == 7) {
               this.drawMissionResult(graphics);
               if (this.stateTimer > 130) {
                  this.labelLeftX = 0;
                  this.labelRightX = SCREEN_WIDTH;
                  this.deathCount = 0;
                  this.extraLifeCount = 0;
                  this.statDeaths = 0;
                  this.statKills = 0;
                  this.statScore = 0;
                  this.section = 0;
                  this.chapter = 4;
                  this.loadType = 0;
                  this.stage = 7;
                  this.setState(STATE_LOADING);
               }
            }
            break;
         default:
            break;
         }
      } else if (this.chapter == 4) {
         switch(this.section) {
         case 0:
            // Chapter 4 section 0: mission box, then three lines in a row, each shown for 20
            // frames, then play.
            if (this.phase == 0) {
               GraphicsUtil.fillTranslucent(graphics, 30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight, 1996488704);
               graphics.setColor(15329594);
               graphics.drawRect(30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight);
               if (this.dialogStep == 0) {
                  this.dialogHeight += 30;
                  if (this.dialogHeight > SCREEN_HEIGHT / 3) {
                     this.dialogHeight = SCREEN_HEIGHT / 3;
                     this.dialogStep = 1;
                  }
                  break;
               }
               if (this.dialogStep == 1) {
                  new WrappedText("#\u3010 \u4efb\u52a1 \u3011#/ \u5b64\u8eab\u6f5c\u5165\u8ffd\u95f4\u8c0d", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 20, 40, 1);
                  break;
               }
               if (this.dialogStep == 2) {
                  this.dialogHeight -= 30;
                  if (this.dialogHeight <= 0) {
                     this.dialogStep = 0;
                     this.dialogHeight = 10;
                     ++this.phase;
                     this.dialogFrame = 0;
                     this.stateTimer = 0;
                  }
               }
               break;
            }
            if (this.phase == 1) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("      \u53bf\u57ce\u6709\u654c\u4eba\u7684\u91cd\u5175\u628a\u5b88\uff0c\u5904\u5904\u5371\u9669\uff0c\u6211\u6700\u597d\u4e54\u88c5\u4e00\u4e0b\u3002", this.font, SCREEN_WIDTH - 110, 0);
                  text.textColor = 16777215;
                  text.drawAligned(graphics, 75, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 2) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 4, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u516b\u8def\u8fdb\u57ce\u4e86~~\u5c31\u662f\u4ed6~~\u5316\u6210\u7070\u6211\u90fd\u8ba4\u5f97\u51fa\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 100, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 3) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u54c8\u54c8\uff0c\u4e5f\u597d\uff0c\u7701\u5f97\u9ebb\u70e6\u4e86\u2026\u2026", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 16777215;
                  text.drawAligned(graphics, 80, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  this.dialogActive = false;
               }
            }
            break;
         case 1:
            // Chapter 4 section 1: pan to the area end, three lines, pan back. run() opens phase
            // 5, the letterbox and results, at 26 kills.
            if (this.phase == 0) {
               cameraX += 12;
               if (cameraX > this.mapRight - SCREEN_WIDTH) {
                  cameraX = this.mapRight - SCREEN_WIDTH;
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 1) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u7ec8\u4e8e\u8ffd\u4e0a\u4f60\u4e86\uff0c\u5feb\u628a\u60c5\u62a5\u4ea4\u51fa\u6765\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 16777215;
                  text.drawAligned(graphics, 80, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 2) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 6, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u54fc\u54fc~\u4f60\u5148\u6293\u5230\u6211\u518d\u8bf4~\uff01\uff01\uff01", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  ++this.phase;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
               }
               break;
            }
            if (this.phase == 3) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u5934\u75bc\uff0c\u5230\u5e95\u54ea\u4e2a\u624d\u662f\u6211\u8981\u627e\u7684\u5973\u95f4\u8c0d\uff1f\uff1f", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 16777215;
                  text.drawAligned(graphics, 80, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  ++this.phase;
               }
               break;
            }
            if (this.phase == 4) {
               cameraX -= 12;
               if (cameraX < this.mapLeft) {
                  cameraX = this.mapLeft;
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 5) {
               graphics.setColor(0);
               graphics.fillRect(0, this.wipeTop, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               graphics.fillRect(0, this.wipeBottom, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               this.wipeTop += 10;
               this.wipeBottom -= 10;
               if (this.wipeTop >= 0) {
                  this.wipeTop = 0;
                  this.wipeBottom = 160;
                  this.phase = 6;
                  this.stateTimer = 0;
                  this.actors.removeAllElements();
               }
               break;
            }
            if (this.phase == 6) {
               this.drawMissionResult(graphics);
               if (this.stateTimer > 130) {
                  this.labelLeftX = 0;
                  this.labelRightX = SCREEN_WIDTH;
                  this.deathCount = 0;
                  this.extraLifeCount = 0;
                  this.statDeaths = 0;
                  this.statKills = 0;
                  this.statScore = 0;
                  this.section = 0;
                  this.chapter = 5;
                  this.loadType = 0;
                  this.stage = 9;
                  this.setState(STATE_LOADING);
               }
            }
            break;
         default:
            break;
         }
      } else if (this.chapter == 5) {
         switch(this.section) {
         case 0:
            // Chapter 5 section 0 has only the mission box, with no phase check.
            GraphicsUtil.fillTranslucent(graphics, 30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight, 1996488704);
            graphics.setColor(15329594);
            graphics.drawRect(30, CENTER_Y - this.dialogHeight / 2, SCREEN_WIDTH - 60, this.dialogHeight);
            if (this.dialogStep == 0) {
               this.dialogHeight += 30;
               if (this.dialogHeight > SCREEN_HEIGHT / 3) {
                  this.dialogHeight = SCREEN_HEIGHT / 3;
                  this.dialogStep = 1;
               }
               break;
            }
            if (this.dialogStep == 1) {
               new WrappedText("#\u3010 \u4efb\u52a1 \u3011#/ \u7a81\u51fb\u9053\u573a\u65a9\u654c\u914b", this.font, SCREEN_WIDTH - 80, 0).drawAligned(graphics, CENTER_X, CENTER_Y - this.dialogHeight / 2 + 20, 40, 1);
               break;
            }
            if (this.dialogStep == 2) {
               this.dialogHeight -= 30;
               if (this.dialogHeight <= 0) {
                  this.dialogStep = 0;
                  this.dialogHeight = 10;
                  this.dialogActive = false;
               }
            }
            break;
         case 1:
            // Final fight: pan, three lines, then three enemies walk in and the boss starts
            // throwing (action 4). Play resumes once the camera is back on the hero. When the boss
            // runs out of health, run() opens phase 4: a last line, a blast at the screen centre,
            // the letterbox and results.
            if (this.phase == 0) {
               this.hero.setAction(0);
               cameraX += 12;
               if (cameraX > this.mapRight - SCREEN_WIDTH) {
                  cameraX = this.mapRight - SCREEN_WIDTH;
                  this.phase = 1;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  this.dialogIndex = 0;
               }
               break;
            }
            if (this.phase == 1) {
               if (this.dialogIndex == 0) {
                  this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
                  ++this.dialogFrame;
                  if (this.dialogFrame > 3) {
                     this.dialogFrame = 3;
                     WrappedText text = new WrappedText("        \u5466\u559c\uff0c\u7adf\u7136\u80fd\u5230\u8fbe\u8fd9\u91cc\uff0c\u4f60\u662f\u771f\u6b63\u7684\u52c7\u58eb\u3002\u548c\u4f60\u5bf9\u51b3\u662f\u79cd\u8363\u8a89!", this.font, SCREEN_WIDTH - 100, 0);
                     text.textColor = 0;
                     text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
                  }

                  if (this.stateTimer > 20) {
                     this.dialogFrame = 0;
                     this.stateTimer = 0;
                     this.dialogIndex = 1;
                  }
                  break;
               }
               if (this.dialogIndex == 1) {
                  this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 3, this.dialogFrame, 0, graphics);
                  ++this.dialogFrame;
                  if (this.dialogFrame > 3) {
                     this.dialogFrame = 3;
                     WrappedText text = new WrappedText("        \u8fc7\u5956\u8fc7\u5956\uff0c\u627f\u8ba9\u627f\u8ba9\u3002\u62d4\u5200\u5427\uff01", this.font, SCREEN_WIDTH - 120, 0);
                     text.textColor = 16777215;
                     text.drawAligned(graphics, 80, CENTER_Y - 75, 20, 0);
                  }

                  if (this.stateTimer > 20) {
                     this.dialogFrame = 0;
                     this.stateTimer = 0;
                     this.dialogIndex = 2;
                  }
                  break;
               }
               if (this.dialogIndex == 2) {
                  this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
                  ++this.dialogFrame;
                  if (this.dialogFrame > 3) {
                     this.dialogFrame = 3;
                     WrappedText text = new WrappedText("        \u8c01\u8bf4\u8981\u7528\u5200\uff0c\u6211\u662f\u7528\u624b\u96f7\u6ef4\uff01", this.font, SCREEN_WIDTH - 120, 0);
                     text.textColor = 0;
                     text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
                  }

                  if (this.stateTimer > 20) {
                     this.dialogFrame = 0;
                     this.stateTimer = 0;
                     this.dialogIndex = 0;
                     this.phase = 2;
                     int[][] wave = new int[][]{{4, 4, 2, 0, 3, 0, 2, 0, 9000, 20, 0}, {4, 3, 6, 0, 3, 0, 2, 0, 9000, 20, 0}, {3, 6, 3, 0, 3, 0, 2, 0, 9000, 16, 0}};
                     if (wave != null) {
                        for(int i = 0; i < wave.length; ++i) {
                           Actor enemy = new Actor(wave[i]);
                           enemy.game = this;
                           enemy.init();
                           enemy.x = cameraX + wave[i][1] * 16 + SCREEN_WIDTH;
                           enemy.setAction(3);
                           enemy.setVelocity(-6, 0);
                           this.actors.addElement(enemy);
                        }
                     }

                     this.boss.setAction(4);
                  }
               }
               break;
            }
            if (this.phase == 2) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  Actor actor = (Actor)this.actors.elementAt(i);
                  if (actor.group == 2) {
                     actor.tick();
                  }
               }

               if (this.stateTimer > 30) {
                  this.phase = 3;
               }
               break;
            }
            if (this.phase == 3) {
               cameraX -= 12;
               if (cameraX < this.hero.x - 48) {
                  cameraX = this.hero.x - 48;
                  this.dialogActive = false;
               }
               break;
            }
            if (this.phase == 4) {
               this.hero.setAction(0);
               cameraX += 12;
               if (cameraX > this.mapRight - SCREEN_WIDTH) {
                  cameraX = this.mapRight - SCREEN_WIDTH;
                  this.phase = 5;
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  this.dialogIndex = 0;
               }
               break;
            }
            if (this.phase == 5) {
               this.dialogSprite.drawFrame(0, SCREEN_HEIGHT, 7, this.dialogFrame, 0, graphics);
               ++this.dialogFrame;
               if (this.dialogFrame > 3) {
                  this.dialogFrame = 3;
                  WrappedText text = new WrappedText("        \u5c31\u7b97\u6b7b\u4e5f\u8981\u62d6\u7740\u4f60\u4e00\u8d77\uff01\uff01\uff01\uff01!", this.font, SCREEN_WIDTH - 120, 0);
                  text.textColor = 0;
                  text.drawAligned(graphics, 40, CENTER_Y - 75, 20, 0);
               }

               if (this.stateTimer > 20) {
                  this.dialogFrame = 0;
                  this.stateTimer = 0;
                  this.dialogIndex = 1;
                  this.phase = 6;
                  this.blastX = CENTER_X;
                  this.blastY = CENTER_Y + 80;
                  this.blastActive = true;
               }
               break;
            }
            if (this.phase == 6) {
               this.chapterSprites[2].drawFrame(this.blastX - cameraX, this.blastY - cameraY, 23, this.blastFrame, 0, graphics);
               ++this.blastFrame;
               if (this.blastFrame > 17) {
                  this.blastFrame = 0;
                  this.blastActive = false;
                  this.phase = 7;
               }
               break;
            }
            if (this.phase == 7) {
               graphics.setColor(0);
               graphics.fillRect(0, this.wipeTop, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               graphics.fillRect(0, this.wipeBottom, SCREEN_WIDTH, SCREEN_HEIGHT / 2);
               this.wipeTop += 10;
               this.wipeBottom -= 10;
               if (this.wipeTop >= 0) {
                  this.wipeTop = 0;
                  this.wipeBottom = 160;
                  this.phase = 8;
                  this.stateTimer = 0;
                  this.actors.removeAllElements();
               }
               break;
            }
            if (this.phase == 8) {
               this.drawMissionResult(graphics);
               if (this.stateTimer > 130) {
                  this.labelLeftX = 0;
                  this.labelRightX = SCREEN_WIDTH;
                  this.deathCount = 0;
                  this.extraLifeCount = 0;
                  this.statDeaths = 0;
                  this.statKills = 0;
                  this.statScore = 0;
                  this.section = 0;
                  // Chapter 6 has no level; the following story page is odd, so it leads to page
                  // 12 and the win screen.
                  this.chapter = 6;
                  this.loadType = 0;
                  this.stage = 11;
                  this.setState(STATE_LOADING);
               }
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Result screen: the two title words slide in from the edges 10 pixels per frame until the left
    * one reaches x 80, after 8 frames. Four counters then count up one step per frame. Deaths and
    * extra lives count to the real totals; kills and score count to fixed per-chapter values.
    * Example: chapter 0 reaches 88 kills and 9800 points after 98 frames.
    */
   public void drawMissionResult(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.setColor(16711680);
      graphics.drawString("\u4efb\u52a1", this.labelLeftX, CENTER_Y - 40, 0);
      graphics.drawString("\u5b8c\u6210", this.labelRightX, CENTER_Y - 40, 0);
      if (this.labelLeftX < CENTER_X - 40) {
         this.labelLeftX += 10;
         this.labelRightX -= 10;
      } else {
         graphics.setColor(16711680);
         graphics.drawString("\u6740\u6b7b\u654c\u4eba\u6570\u76ee", 40, CENTER_Y, 0);
         graphics.drawString("\u83b7\u5f97\u5956\u52b1\u79ef\u5206", 40, CENTER_Y + 20, 0);
         graphics.drawString("\u4e3b\u89d2\u6b7b\u4ea1\u6b21\u6570", 40, CENTER_Y + 40, 0);
         graphics.drawString("\u4e3b\u89d2\u7eed\u547d\u6b21\u6570", 40, CENTER_Y + 60, 0);
         graphics.setColor(16777215);
         graphics.drawString("" + this.statKills, 160, CENTER_Y, 0);
         graphics.drawString("" + this.statScore, 160, CENTER_Y + 20, 0);
         graphics.drawString("" + this.statDeaths, 160, CENTER_Y + 40, 0);
         graphics.drawString("" + this.statExtraLives, 160, CENTER_Y + 60, 0);
         if (this.statDeaths < this.deathCount) {
            ++this.statDeaths;
         }

         if (this.statExtraLives < this.extraLifeCount) {
            ++this.statExtraLives;
         }

         switch(this.chapter) {
         case 0:
            if (this.statKills < 88) {
               ++this.statKills;
            }

            if (this.statScore < 9800) {
               this.statScore += 100;
            }
            break;
         case 1:
            if (this.statKills < 57) {
               ++this.statKills;
            }

            if (this.statScore < 7700) {
               this.statScore += 100;
            }
            break;
         case 2:
            if (this.statKills < 62) {
               ++this.statKills;
            }

            if (this.statScore < 7200) {
               this.statScore += 100;
            }
            break;
         case 3:
            if (this.statKills < 85) {
               ++this.statKills;
            }

            if (this.statScore < 9500) {
               this.statScore += 100;
            }
            break;
         case 4:
            if (this.statKills < 80) {
               ++this.statKills;
            }

            if (this.statScore < 9000) {
               this.statScore += 100;
            }
            break;
         case 5:
            if (this.statKills < 78) {
               ++this.statKills;
            }

            if (this.statScore < 8800) {
               this.statScore += 100;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * When the canvas is hidden, the music stops and the game pauses; the fire key in keyPressed
    * resumes it and restarts the state's track.
    */
   protected void hideNotify() {
      super.hideNotify();
      this.soundPlayer.stop();
      this.paused = true;
   }
}
