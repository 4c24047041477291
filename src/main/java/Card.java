public final class Card {
   public int rank;
   public int blank;
   public int suit;
   public int raised;

   public Card(int suit, int rank) {
      this.blank = 0;
      this.raised = 0;
      this.suit = suit;
      this.rank = rank;
   }

   /**
    * The argument is ignored. This builds a placeholder with blank set to 1 and suit and rank 0.
    */
   public Card(int suit) {
      this.suit = 0;
      this.rank = 0;
      this.raised = 0;
      this.blank = 1;
   }

   /**
    * Only suit and rank carry over.
    */
   public final Card copy() {
      return new Card(this.suit, this.rank);
   }
}
