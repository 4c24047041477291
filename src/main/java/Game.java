/*
 * Holds the card game's shared state and starts it running. init loads the sound table, image
 * list, line texts and pages from resources, builds the deck, three TextBlock players and a pile
 * of blank placeholder cards, picks a random start player, sets the table to phase 98 and then
 * starts the loop on its own thread. init reads table and loop, which nothing here assigns, so
 * they must be set before it is called. playSound goes through the SoundPlayer created in init, so
 * it needs init to have run first.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class Game {
   public GameDisplay table;
   public GameLoop loop;
   /**
    * Volatile so a thread other than the one that ran init sees the current reference.
    */
   public volatile Thread thread = null;
   public Font font;
   public int leftCharacter;
   public int rightCharacter;
   public int frameCount;
   public boolean quitting;
   public GameState pile;
   public Deck deck;
   public TextBlock[] players;
   public Card[] kitty;
   public int choice;
   public int scrollLine;
   public int startPlayer;
   public int bidTurn;
   public int bidCount;
   public int bidChoice;
   public int dealt;
   public int menuButton;
   public boolean gameOver;
   public boolean showHints;
   public boolean soundOn;
   public boolean running;
   public String[] texts;
   public String[] infoText;
   private SoundPlayer soundPlayer;
   public Page[] pages;
   public int menuY;
   public final int[] badgeX;
   public final int[] badgeY;
   public final int[] countY;
   public int volume;
   public final int[] markerX;
   public final int[] markerY;
   public final int[] passX;
   public final int[] passY;
   public final int[] areaX;
   public final int[] areaY;
   public boolean pickOpponents;
   public int speaker;
   public int speechLine;
   public int speechFrames;
   public int speechTimer;
   public int pendingSlot;
   public int speechSide;
   public int[][][] characterSlots;
   public final int[][][] opponentSpots;
   public static final int[] menuActions;
   private static Random random;

   public Game() {
      this.font = BaseCanvas.font;
      this.leftCharacter = 0;
      this.rightCharacter = 0;
      this.frameCount = 0;
      this.quitting = false;
      this.deck = null;
      this.players = null;
      this.kitty = new Card[3];
      this.choice = 0;
      this.scrollLine = 0;
      this.startPlayer = 0;
      this.bidTurn = 0;
      this.bidCount = 0;
      this.bidChoice = 0;
      this.dealt = 0;
      this.menuButton = 0;
      this.gameOver = false;
      this.showHints = false;
      this.soundOn = false;
      this.running = true;
      this.soundPlayer = null;
      this.menuY = 310;
      this.badgeX = new int[]{145, 430};
      this.badgeY = new int[]{143, 143};
      this.countY = new int[]{30, 30};
      this.volume = 3;
      this.markerX = new int[]{520, 130, 490};
      this.markerY = new int[]{300, 235, 235};
      this.passX = new int[]{235, 130, 350};
      this.passY = new int[]{200, 79, 79};
      this.areaX = new int[]{200, 150, 460};
      this.areaY = new int[]{220, 180, 180};
      this.characterSlots = new int[][][]{{{25, 107}, {209, 147}}, {{10, 113}, {351, 145}}, {{27, 109}, {479, 143}}, {{33, 88}, {208, 237}}, {{21, 112}, {347, 244}}, {{39, 108}, {486, 243}}};
      this.opponentSpots = new int[][][]{{{24, 73}, {512, 73}}, {{23, 77}, {519, 79}}, {{26, 65}, {521, 65}}, {{0, 27}, {516, 32}}, {{27, 79}, {521, 89}}, {{19, 80}, {522, 81}}, {{-15, 75}, {181, 75}}, {{-17, 76}, {169, 76}}};
   }

   public final void init() {
      // Constructing the player starts its cleanup thread; load then fills the static sound table,
      // and play returns at once while no data has loaded.
      this.soundPlayer = new SoundPlayer();
      SoundPlayer.load("/sound.dat");
      BaseCanvas.loadImageList("data://res.dat");

      // An IOException stops the reading where it is thrown and is only printed, so texts or pages
      // can stay unset while init carries on.
      try {
         byte[] textBytes = BaseCanvas.readResource("/text.dat");
         this.texts = TextBlock.split(TextBlock.decodeUtf8(textBytes), "\n");
         String[] pageSources = TextBlock.split(TextBlock.decodeUtf8(BaseCanvas.readResource("/cs.dat")), "<br>\n");
         int pageCount = pageSources.length;
         this.pages = new Page[pageCount];

         for(int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
            String[] lines = TextBlock.split(pageSources[pageIndex], "\n");
            String[][] fields = new String[lines.length][];

            for(int line = 0; line < lines.length; ++line) {
               System.out.println(lines[line]);
               fields[line] = TextBlock.split(lines[line], "|");

               for(int field = 0; field < fields[line].length; ++field) {
                  System.out.println(fields[line][field]);
               }
            }

            this.pages[pageIndex] = new Page();
            this.pages[pageIndex].title = fields[0][0];
            if (fields[1] != null) {
               this.pages[pageIndex].entries = new String[fields[1].length];

               for(int entry = 0; entry < fields[1].length; ++entry) {
                  this.pages[pageIndex].entries[entry] = fields[1][entry];
               }
            }

            if (fields[2] != null) {
               this.pages[pageIndex].hints = new String[fields[2].length];

               for(int hint = 0; hint < fields[2].length; ++hint) {
                  this.pages[pageIndex].hints[hint] = fields[2][hint];
               }
            }

            if (fields[3] != null) {
               this.pages[pageIndex].actions = new String[fields[3].length];

               for(int action = 0; action < fields[3].length; ++action) {
                  this.pages[pageIndex].actions[action] = fields[3][action];
               }
            }
         }
      } catch (IOException ioEx) {
         ioEx.printStackTrace();
      }

      // The deck comes out in suit order; nothing here shuffles it.
      this.deck = new Deck();
      this.players = new TextBlock[3];
      this.players[0] = new TextBlock(0, "user", 0, false);
      this.players[1] = new TextBlock(1, "computer1", 0, true);
      this.players[2] = new TextBlock(2, "computer2", 0, true);
      this.pile = new GameState();

      // Fills slots 0 to 19 of each of the three players with blank placeholder cards.
      for(int player = 0; player < 3; ++player) {
         for(int slot = 0; slot < 20; ++slot) {
            this.pile.slots[player][slot] = new Card(1);
         }
      }

      Random seeded = new Random();
      seeded.setSeed(System.currentTimeMillis());
      // Math.abs of the remainder keeps the start player in 0..2; for example -7 % 3 is -1, giving
      // 1.
      this.startPlayer = Math.abs(seeded.nextInt() % 3);

      try {
         // Any exception from switching the table's phase is printed and init still goes on to
         // start the loop thread.
         this.table.setPhase(98);
      } catch (Exception selectEx) {
         selectEx.printStackTrace();
      }

      this.thread = new Thread(this.loop);
      this.thread.start();
   }

   /**
    * The setting times 20 becomes a percentage: 0 gives 0, which play treats as silent, and a
    * setting above 5 gives more than 100, which play caps at 100.
    */
   public final void playSound(int index, int repeatCount) {
      // Integer math, so with volume 3 the volume is 60.
      int volume = this.volume * 100 / 5;
      this.soundPlayer.play(index, repeatCount, volume);
   }

   /**
    * Returns 0 or 1 from the class's clock-seeded Random, drawing and discarding one value first.
    */
   public static int randomBit(int low, int high) {
      random.nextInt();
      return random.nextInt(2);
   }

   public final void stopSound() {
      SoundPlayer.stopPlayer();
   }

   static {
      // The shared Random for randomBit is seeded once from the clock when the class loads.
      menuActions = new int[]{0, 1, 2, 3, 5};
      random = new Random(System.currentTimeMillis());
   }
}
