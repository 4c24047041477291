public final class Card {
   public int rank;
   public int special;
   public int suit;
   public int index;

   public Card(int suit, int rank) {
      this.special = 0;
      this.index = 0;
      this.suit = suit;
      this.rank = rank;
   }

   /**
    * The argument is ignored. This builds a placeholder with special set to 1 and suit and rank 0.
    */
   public Card(int suit) {
      this.suit = 0;
      this.rank = 0;
      this.index = 0;
      this.special = 1;
   }

   /**
    * Only suit and rank carry over.
    */
   public final Card copy() {
      return new Card(this.suit, this.rank);
   }
}
