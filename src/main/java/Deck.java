/*
 * Builds a 54-card deck, four suits 0 to 3 with ranks 3 to 15 plus two suit-4 cards ranked 16 and
 * 17, and shuffles it in place with a Random seeded from the clock.
 */
import java.util.Random;

public final class Deck {
   public Card[] cards = new Card[54];
   private Random random = null;
   private static int[] suitValues = new int[]{0, 1, 2, 3};
   private static int[] rankValues = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

   public Deck() {
      this.random = new Random();
      long seed = System.currentTimeMillis();
      this.random.setSeed(seed);
      int cardIndex = 0;

      for(int suit = 0; suit <= 3; ++suit) {
         for(int rank = 0; rank < 13; ++rank) {
            this.cards[cardIndex++] = new Card(suitValues[suit], rankValues[rank]);
         }
      }

      // The two suit-4 cards fill slots 52 and 53.
      this.cards[cardIndex++] = new Card(4, 16);
      this.cards[cardIndex++] = new Card(4, 17);
   }

   public final void shuffle() {
      // Each pass swaps a random pick into the last slot not yet fixed.
      for(int remaining = 54; remaining > 0; --remaining) {
         // Each pass picks from the slots not yet fixed. Math.abs keeps the remainder in
         // 0..remaining - 1.
         int pick = Math.abs(this.random.nextInt() % remaining);
         Card swapped = this.cards[pick];
         this.cards[pick] = this.cards[remaining - 1];
         this.cards[remaining - 1] = swapped;
      }

   }
}
